/*
 * Screen with three buttons. Before starting the table or the customer screen, it clears the other
 * sale target and LineNumberRoom in the static state of AndroidOperations, so the following
 * screens see only one kind of sale. The result from either child decides whether this screen
 * closes as well.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Lets the user choose between a table sale and a customer sale. Both children are started with
 * request code 0.
 */
public class SelectTableCustomerAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selecttablecustomer);

        Button btnTables = findViewById(R.id.btnTables);
        Button btnCustomers = findViewById(R.id.btnCustomers);
        Button btnBack = findViewById(R.id.btnBack);

        btnTables.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A customer left from an earlier sale would make the register treat the table
                // sale as a customer order.
                AndroidOperations.CurrentCustomer = 0;
                // LineNumberRoom is cleared for both choices, so a value from an earlier sale is
                // not carried into this one.
                AndroidOperations.LineNumberRoom = 0;
                Intent intent = new Intent(SelectTableCustomerAct.this, SelectTableNumberAct.class);
                // Both children get caller 0, as AppTest.openTables also passes when it opens the
                // table screen.
                intent.putExtra("caller", 0);
                startActivityForResult(intent, 0);
            }
        });

        btnCustomers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This mirrors the table case: a table left from an earlier sale is cleared before
                // a customer sale.
                AndroidOperations.CurrentTable = 0;
                AndroidOperations.LineNumberRoom = 0;
                Intent intent = new Intent(SelectTableCustomerAct.this, SelectCustomerAct.class);
                intent.putExtra("caller", 0);
                startActivityForResult(intent, 0);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back answers RESULT_CANCELED, unlike the RESULT_FIRST_USER passed up from the
                // children.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return-to-main signal is passed up; any other result keeps this screen so the
        // user can choose again.
        if (resultCode == RESULT_FIRST_USER) {
            // requestCode is not checked, since both children share code 0.
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }
}
