/*
 * Shows one text field with Accept and Cancel buttons and returns the typed text to the calling
 * activity. Both buttons share the _pressed flag, so only the first tap acts. Accept goes through
 * AcceptText, which reads the field and passes it to MakeChangeText; that method sets RESULT_OK
 * with the text under the "newText" extra and finishes. Cancel finishes with RESULT_CANCELED and
 * no data. onResume opens the soft keyboard after Parameters.KeyboardWait.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * 簡單程式，要求輸入文字
 * 按下接受時以 "newText" 回傳輸入的文字
 */

public class AskTextAct extends Activity {
    private AndroidOperations _andOP;
    private TextView _txtNewText = null;
    private Button _btnAccept = null, _btnCancel = null;
    /**
     * Text read from the field when Accept is tapped; it starts empty and is only sent back by
     * MakeChangeText.
     */
    private String _selectedText;
    /**
     * Tap guard shared by both buttons; whichever button is tapped first sets it.
     */
    private boolean _pressed;

    /**
     * 系統呼叫
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.asktext);
        _txtNewText = findViewById(R.id.askTextTxtText);
        _btnAccept = findViewById(R.id.askTextBtnAccept);
        _btnCancel = findViewById(R.id.askTextBtnCancel);
        _pressed = false;
        _selectedText = "";
        _btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A repeated tap on either button is ignored while the guard is set; Cancel never
                // clears it because the activity finishes.
                if (_pressed) return;
                else _pressed = true;
                AndroidOperations.hideInputMethod(AskTextAct.this, _btnAccept);
                AcceptText();
            }
        });
        _btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_pressed) return;
                else _pressed = true;
                AndroidOperations.hideInputMethod(AskTextAct.this, _btnCancel);
                AskTextAct.this.setResult(RESULT_CANCELED);
                AskTextAct.this.finish();
            }
        });
        _andOP = new AndroidOperations(this);
        _andOP.performClickOnDone(_txtNewText, _btnAccept);
        _txtNewText.requestFocus();
    }

    protected void onResume() {
        super.onResume();

        // Posted on the field, so the keyboard request runs on the UI thread once the wait has
        // passed rather than during resume itself.
        _txtNewText.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(_txtNewText, 0);
            }
        }, Parameters.KeyboardWait);
    }

    /**
     * 確認輸入的文字
     */
    private void AcceptText() {
        // Any exception while reading or returning clears the field, refocuses it and shows a
        // message, leaving the screen open for another try.
        try {
            _selectedText = _txtNewText.getText().toString();
            MakeChangeText();
        } catch (Exception x) {
            _txtNewText.setText("");
            _txtNewText.requestFocus();
            _andOP.ShowMessage(getString(R.string.AskPrice), getString(R.string.AskPriceInvalid));
        }
        // Clearing the guard lets Accept work again after a failure; on success the activity is
        // already finishing.
        _pressed = false;
    }

    /**
     * 建立回傳的結果
     */
    private void MakeChangeText() {
        // The caller reads the result from the "newText" extra; a blank field is returned as an
        // empty string, not as a cancel.
        final Bundle newTextBundle = new Bundle();
        newTextBundle.putString("newText", _selectedText);
        Intent result = new Intent();
        result.putExtras(newTextBundle);
        setResult(RESULT_OK, result);
        finish();
    }
}
