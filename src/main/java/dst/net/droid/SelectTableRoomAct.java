/*
 * A menu that opens either table selection or room selection as a child screen, both with request
 * code 0, and closes itself only on Back or when a child reports RESULT_FIRST_USER.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SelectTableRoomAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selecttableroom);

        Button btnTables = findViewById(R.id.btnTables);
        Button btnRooms = findViewById(R.id.btnRooms);
        Button btnBack = findViewById(R.id.btnBack);

        btnTables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset to 0 before table selection so that no earlier value carries into the
                // table screen.
                AndroidOperations.LineNumberRoom = 0;
                Intent intent = new Intent(SelectTableRoomAct.this, SelectTableNumberAct.class);
                intent.putExtra("caller", 0);
                startActivityForResult(intent, 0);
            }
        });

        btnRooms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SelectTableRoomAct.this, ShowSelectRoomAct.class);
                // Room selection opens without direct payment, and order total, change and screen
                // are all 0.
                intent.putExtra("directPayment", false);
                intent.putExtra("orderTotal", 0);
                intent.putExtra("change", 0);
                intent.putExtra("screen", 0);
                startActivityForResult(intent, 0);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, including RESULT_OK, leaves this menu open.
        if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }
    }
}
