/*
 * Wraps one V1Printer created for the given activity. Print returns nothing to the caller.
 * Failures and exceptions reported through the printer's callback are only written to the app log.
 */
package dst.net.droid;

import android.app.Activity;

import com.sunmi.controller.ICallback;
import com.sunmi.impl.V1Printer;

/**
 * Prints server-formatted ticket text on the built-in Sunmi printer.
 */
public class PrinterOperations {

    private V1Printer _printer;

    public PrinterOperations(Activity context) {
        _printer = new V1Printer(context);
        _printer.setCallback(new ICallback() {
            @Override
            public void onRunResult(boolean isSuccess) {
                if (!isSuccess) AndroidOperations.AppendLog("PrinterOperations: print failed");
            }

            @Override
            public void onReturnString(String result) {
            }

            @Override
            public void onRaiseException(int code, String msg) {
                AndroidOperations.AppendLog("PrinterOperations: " + code + " " + msg);
            }
        });
    }

    /**
     * The text is printed as it comes from the server, line breaks included.
     */
    public void Print(String text) {
        // The printer is initialised before every text, so each call starts from its default
        // state.
        _printer.printerInit();
        _printer.printText(text);
    }
}
