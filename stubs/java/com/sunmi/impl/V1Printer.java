// Stand-in for the Sunmi built-in printer (com.sunmi.impl.V1Printer of the Sunmi printer SDK, not
// on the registries reachable here). It answers through the callback as a working printer does,
// and printText appends the text to the file printer.txt in the context's files directory.
package com.sunmi.impl;

import android.content.Context;

import com.sunmi.controller.ICallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class V1Printer {

    /**
     * Fixed values: getPrinterSerialNo and getPrinterVersion always report these, whereas a real
     * Sunmi printer reports its own serial number and firmware version.
     */
    public static final String SERIAL_NO = "STANDIN-0001";
    public static final String VERSION = "stand-in 1.0";

    private final Context context;
    private ICallback callback;

    public V1Printer(Context context) {
        this.context = context;
    }

    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    public void printerInit() {
        if (callback != null)
            callback.onRunResult(true);
    }

    public void getPrinterSerialNo() {
        if (callback != null)
            callback.onReturnString(SERIAL_NO);
    }

    public void getPrinterVersion() {
        if (callback != null)
            callback.onReturnString(VERSION);
    }

    public void printText(String text) {
        File file = new File(context.getFilesDir(), "printer.txt");
        try (OutputStream out = new FileOutputStream(file, true)) {
            if (text != null)
                out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            if (callback != null)
                callback.onRaiseException(-1, e.getMessage());
            return;
        }
        if (callback != null)
            callback.onRunResult(true);
    }
}
