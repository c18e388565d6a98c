/*
 * Picks one of two predefined text lists from the launching intent, shows it through
 * PredefinedListAdapter, and returns the free-text field as the result. Tapping a row both
 * highlights it and overwrites the field. The returned text is therefore whatever the field holds
 * last, edited or not. Both buttons hide the keyboard before finishing.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Asks for a reason: extra "type" 1 lists the cancel texts, 2 the invite texts. A tapped text is
 * copied into the free-text field, which may also be typed in. Accept returns RESULT_OK with the
 * field in "message"; the caller rejects an empty one.
 */
public class PredefinedTextsAct extends Activity {

    private EditText _txtText;
    private PredefinedListAdapter _lstAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.predefinedtexts);

        ListView lstTexts = findViewById(R.id.predefLstTexts);
        _txtText = findViewById(R.id.predefTxtText);
        Button btnAccept = findViewById(R.id.predefBtnAccept);
        Button btnCancel = findViewById(R.id.predefBtnCancel);

        // Any type other than 2, including a missing extra, falls back to the cancel texts.
        int type = getIntent().getIntExtra("type", 1);
        // The shared parameter list is passed as it is. A null list shows as empty because of the
        // adapter's constructor.
        ArrayList<String> texts = type == 2 ? Parameters.InvitePredefinedTexts : Parameters.CancelPredefinedTexts;
        _lstAdapter = new PredefinedListAdapter(this, texts, false);
        lstTexts.setAdapter(_lstAdapter);

        lstTexts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                _lstAdapter.setSelectedPosition(position);
                // This replaces anything typed so far, but the user can still edit the text
                // afterwards.
                _txtText.setText(_lstAdapter.getSelectedString());
            }
        });

        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidOperations.hideInputMethod(PredefinedTextsAct.this, _txtText);
                Intent result = new Intent();
                // The text is trimmed, so a field holding only spaces is returned as an empty
                // string.
                result.putExtra("message", _txtText.getText().toString().trim());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidOperations.hideInputMethod(PredefinedTextsAct.this, _txtText);
                // No data intent is set, so a caller gets no message extra on cancel.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
