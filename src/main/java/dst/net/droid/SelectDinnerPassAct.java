/*
 * Shows up to eight course buttons labelled from Parameters.ECDinnerPassNames, hides any whose
 * name is blank, and returns the picked course to the caller. onCreate reads the isNew extra first
 * and then builds the buttons. A pick returns RESULT_OK with the 1-based course number and the
 * isNew flag unchanged, while the cancel button returns RESULT_CANCELED with no data.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SelectDinnerPassAct extends Activity {

    /**
     * Copied from the launching intent's isNew extra, false when absent, and echoed back in every
     * RESULT_OK reply so the caller can tell which kind of request the choice answers.
     */
    private boolean _isNew;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectdinnerpass);

        // getExtras() is used directly, so the launching intent must carry an extras bundle; only
        // the isNew key inside it is optional.
        _isNew = getIntent().getExtras().getBoolean("isNew", false);

        setCourseNames();

        final Button backBtn = findViewById(R.id.btnDinnerCancel);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    /**
     * Binds button k (1 to 8) to name index k-1. Indexes 0 to 7 are read and trimmed directly, so
     * ECDinnerPassNames needs at least eight non-null entries.
     */
    private void setCourseNames() {
        final Button btnC1 = findViewById(R.id.btnSelectDin1);
        final Button btnC2 = findViewById(R.id.btnSelectDin2);
        final Button btnC3 = findViewById(R.id.btnSelectDin3);
        final Button btnC4 = findViewById(R.id.btnSelectDin4);
        final Button btnC5 = findViewById(R.id.btnSelectDin5);
        final Button btnC6 = findViewById(R.id.btnSelectDin6);
        final Button btnC7 = findViewById(R.id.btnSelectDin7);
        final Button btnC8 = findViewById(R.id.btnSelectDin8);

        btnC1.setText(Parameters.ECDinnerPassNames[0]);
        btnC2.setText(Parameters.ECDinnerPassNames[1]);
        btnC3.setText(Parameters.ECDinnerPassNames[2]);
        btnC4.setText(Parameters.ECDinnerPassNames[3]);
        btnC5.setText(Parameters.ECDinnerPassNames[4]);
        btnC6.setText(Parameters.ECDinnerPassNames[5]);
        btnC7.setText(Parameters.ECDinnerPassNames[6]);
        btnC8.setText(Parameters.ECDinnerPassNames[7]);

        // A name that is empty after trim, such as three spaces, makes its button INVISIBLE: it
        // keeps its place in the layout, so the other buttons do not shift, but it cannot be
        // tapped.
        if (Parameters.ECDinnerPassNames[0].trim().length() == 0) {
            btnC1.setVisibility(View.INVISIBLE);
        }

        if (Parameters.ECDinnerPassNames[1].trim().length() == 0) {
            btnC2.setVisibility(View.INVISIBLE);
        }

        if (Parameters.ECDinnerPassNames[2].trim().length() == 0) {
            btnC3.setVisibility(View.INVISIBLE);
        }

        if (Parameters.ECDinnerPassNames[3].trim().length() == 0) {
            btnC4.setVisibility(View.INVISIBLE);
        }

        if (Parameters.ECDinnerPassNames[4].trim().length() == 0) {
            btnC5.setVisibility(View.INVISIBLE);
        }

        if (Parameters.ECDinnerPassNames[5].trim().length() == 0) {
            btnC6.setVisibility(View.INVISIBLE);
        }

        if (Parameters.ECDinnerPassNames[6].trim().length() == 0) {
            btnC7.setVisibility(View.INVISIBLE);
        }

        if (Parameters.ECDinnerPassNames[7].trim().length() == 0) {
            btnC8.setVisibility(View.INVISIBLE);
        }

        // Course numbers are 1-based: the button showing ECDinnerPassNames[0] reports course 1.
        btnC1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetCourse(1);
            }
        });

        btnC2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetCourse(2);
            }
        });

        btnC3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetCourse(3);
            }
        });

        btnC4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetCourse(4);
            }
        });

        btnC5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetCourse(5);
            }
        });

        btnC6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetCourse(6);
            }
        });

        btnC7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetCourse(7);
            }
        });

        btnC8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetCourse(8);
            }
        });

    }

    /**
     * Ends the activity with the choice packed as newCourse and isNew; for example, tapping the
     * third button returns newCourse=3.
     */
    private void SetCourse(int course) {
        Bundle b = new Bundle();

        b.putInt("newCourse", course);
        b.putBoolean("isNew", _isNew);

        Intent i = new Intent();
        i.putExtras(b);

        setResult(RESULT_OK, i);
        finish();
    }

}
