/*
 * Wraps a local payment terminal HTTP service at localhost:8887 in blocking calls. Each public
 * method builds a fresh OkHttpStuff client, posts to one endpoint, appends the raw reply to the
 * log when Parameters.ExtendedLog is set, and maps the JSON onto a matching nested response class
 * with Gson. No state is kept between calls, so the caller sets the order: Start begins a sale,
 * Poll is called repeatedly to read its status and result, and Cancel aborts it. PrinterStatus and
 * Print work the same way against the printer endpoints.
 */
package dst.net.droid;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class PaytefStuff {
    /**
     * Base address; each method appends one endpoint path to it.
     */
    private final String URL = "http://localhost:8887";
    /**
     * The same 15000 value is handed to every client this class creates.
     */
    private final int TIMEOUT = 15000;

    /**
     * Gson fills these classes by field name, ignores JSON fields not declared here, and leaves
     * missing ones false or null.
     */
    public static class ResultResponse {
        public boolean success;
    }

    /**
     * A reply without a result object leaves result null, so callers must check it before reading
     * success.
     */
    public static class StatusResponse {
        public ResultResponse result;
    }

    /**
     * Sends pinpad=* as a parameter map, while Start sends a hand-built JSON string with an
     * explicit content type.
     */
    public StatusResponse Connect() throws IOException {
        String postResponse;
        OkHttpStuff okHttpStuff = new OkHttpStuff(URL, TIMEOUT);
        Map<String, String> postParamsStatus = new HashMap<>();
        postParamsStatus.put("pinpad", "*");
        postResponse = okHttpStuff.syncPost("/pinpad/status", postParamsStatus);
        if (Parameters.ExtendedLog) {
            AndroidOperations.AppendLog("PaytefStuff - Connect(): /pinpad/status response = " + postResponse);
        }
        // The anonymous TypeToken captures the target type; because StatusResponse is not generic,
        // passing the class directly would parse the same way.
        Type type = new TypeToken<StatusResponse>() {}.getType();
        return new Gson().fromJson(postResponse, type);
    }

    public static class TransactStartInfo {
        public boolean started;
    }

    public static class TransactStartResponse {
        public TransactStartInfo info;
    }

    /**
     * Starts a sale of amount on any pinpad. Because the method is "polling", the outcome is
     * not in this response and has to be read with Poll().
     */
    public TransactStartResponse Start(double amount) throws IOException {
        String postResponse;
        // The amount is rounded rather than truncated: 0.29 * 100 evaluates to 28.999999999999996,
        // which Math.round turns into 29, where a bare (int) cast would give 28.
        OkHttpStuff okHttpStuff = new OkHttpStuff(URL, TIMEOUT);
        // The requested amount is sent in cents
        postResponse = okHttpStuff.syncPost("/transaction/start",
                "{ \"cardNumberHashDomain\": \"branch\", \"createReceipt\": true, \"executeOptions\": " +
                        "{ \"method\": \"polling\" }, \"opType\": \"sale\", \"pinpad\": \"*\", \"requestedAmount\": " +
                        (int) Math.round(amount * 100) + ", \"requireConfirmation\": false, \"showResultSeconds\": 30 }",
                "application/json");
        if (Parameters.ExtendedLog) {
            AndroidOperations.AppendLog("PaytefStuff - Start(): /transaction/start response = " + postResponse);
        }
        Type type = new TypeToken<TransactStartResponse>() {}.getType();
        return new Gson().fromJson(postResponse, type);
    }

    public static class TransactCancelInfo {
        public boolean success;
    }

    public static class TransactCancelResponse {
        public TransactCancelInfo info;
    }

    /**
     * Sends no transaction reference, only pinpad=*; the success flag is read from info here, not
     * from result as in Connect.
     */
    public TransactCancelResponse Cancel() throws IOException {
        String postResponse;
        OkHttpStuff okHttpStuff = new OkHttpStuff(URL, TIMEOUT);
        Map<String, String> postParamsCancel = new HashMap<>();
        postParamsCancel.put("pinpad", "*");
        postResponse = okHttpStuff.syncPost("/pinpad/cancel", postParamsCancel);
        if (Parameters.ExtendedLog) {
            AndroidOperations.AppendLog("PaytefStuff - Cancel(): /pinpad/cancel response = " + postResponse);
        }
        Type type = new TypeToken<TransactCancelResponse>() {}.getType();
        return new Gson().fromJson(postResponse, type);
    }

    public static class TransactPollReceipts {
        public String clientReceipt;
        public String merchantReceipt;
    }

    public static class TransactPollResult {
        public boolean approved;
        public int paytefOperationNumber;
        public TransactPollReceipts receipts;
    }

    public static class TransactPollInfo {
        public String transactionStatus;
    }

    public static class TransactPollResponse {
        public TransactPollInfo info;
        public TransactPollResult result;
    }

    /**
     * Meant to follow Start; info.transactionStatus carries the status string, and result holds
     * approved, the operation number and the receipt texts whenever the reply includes them.
     */
    public TransactPollResponse Poll() throws IOException {
        String postResponse;
        OkHttpStuff okHttpStuff = new OkHttpStuff(URL, TIMEOUT);
        Map<String, String> postParamsPoll = new HashMap<>();
        postParamsPoll.put("pinpad", "*");
        postResponse = okHttpStuff.syncPost("/transaction/poll", postParamsPoll);
        if (Parameters.ExtendedLog) {
            AndroidOperations.AppendLog("PaytefStuff - Poll(): /transaction/poll response = " + postResponse);
        }
        Type type = new TypeToken<TransactPollResponse>() {}.getType();
        return new Gson().fromJson(postResponse, type);
    }

    public static class PrinterStatusInfo {
        public String state;
    }

    public static class PrinterStatusResponse {
        public PrinterStatusInfo info;
    }

    /**
     * The printer state arrives as a plain string in info.state and is not interpreted here.
     */
    public PrinterStatusResponse PrinterStatus() {
        String postResponse;
        OkHttpStuff okHttpStuff = new OkHttpStuff(URL, TIMEOUT);
        Map<String, String> postParamsPrinterStatus = new HashMap<>();
        postParamsPrinterStatus.put("pinpad", "*");
        postResponse = okHttpStuff.syncPost("/printer/status", postParamsPrinterStatus);
        if (Parameters.ExtendedLog) {
            AndroidOperations.AppendLog("PaytefStuff - PrinterStatus(): /printer/status response = " + postResponse);
        }
        Type type = new TypeToken<PrinterStatusResponse>() {}.getType();
        return new Gson().fromJson(postResponse, type);
    }

    public static class PrintResultResponse {
        public boolean success;
    }

    public static class PrintResponse {
        public PrintResultResponse result;
    }

    public PrintResponse Print(String postContent) {
        String postResponse;
        OkHttpStuff okHttpStuff = new OkHttpStuff(URL, TIMEOUT);
        Map<String, String> postParamsPrint = new HashMap<>();
        // Every map value is a String, so the flag below is sent as "true"; postContent is passed
        // through unchanged as HTML in UTF-8.
        postParamsPrint.put("contentCharset", "UTF-8");
        postParamsPrint.put("content", postContent);
        postParamsPrint.put("contentType", "html");
        postParamsPrint.put("pinpad", "*");
        postParamsPrint.put("usePrinter", "true");
        postResponse = okHttpStuff.syncPost("/printer/print", postParamsPrint);
        if (Parameters.ExtendedLog) {
            AndroidOperations.AppendLog("PaytefStuff - Print(): /printer/print response = " + postResponse);
        }
        Type type = new TypeToken<PrintResponse>() {}.getType();
        return new Gson().fromJson(postResponse, type);
    }

    /**
     * Plain holder for an id and two ticket texts; its capitalised field names would be matched
     * literally by Gson.
     */
    public static class PaymentGatewayData {
        public String Id;
        public String TicketPrint;
        public String TicketPrintMerchant;
    }
}
