package stubs.pinpad;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * STAND-IN, not part of the app: a plain replacement for the card-payment (pinpad) service that
 * PaytefStuff calls on the device at http://localhost:8887, which can't be had off the device.
 * Built only on the JDK's com.sun.net.httpserver and Gson.
 *
 * Start: java stubs.pinpad.PinpadServer. It listens on 127.0.0.1:8887 and answers PaytefStuff's six
 * POST paths with the JSON shapes PaytefStuff maps:
 * - /pinpad/status: {"result":{"success":true}}
 * - /transaction/start (requestedAmount in cents): {"info":{"started":true}}; the sale is in progress
 *   at the first /transaction/poll and approved at the next, with receipts that name the amount.
 * - /pinpad/cancel: {"info":{"success":true}}; the sale ends unapproved.
 * - /printer/status: {"result":{"success":true},"info":{"state":"ready"}}
 * - /printer/print: {"result":{"success":true}}; the content is kept in {@link #printed}.
 * State lives in memory: one sale at a time.
 */
public class PinpadServer {

    static final Gson GSON = new Gson();

    /** Texts received by /printer/print, in order. */
    public static final List<String> printed = new ArrayList<>();

    int amount;          // cents of the current sale
    int operation;       // paytefOperationNumber of the current sale
    int polls;           // polls seen since the start; -1 = no sale
    boolean cancelled;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Pinpad stand-in listening on http://127.0.0.1:8887");
    }

    public static HttpServer start() throws IOException {
        PinpadServer pinpad = new PinpadServer();
        pinpad.polls = -1;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8887), 0);
        http.createContext("/", pinpad::handle);
        http.start();
        return http;
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        JsonObject req;
        try {
            JsonElement e = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            req = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            req = new JsonObject();
        }
        Object reply;
        switch (ex.getRequestURI().getPath()) {
            case "/pinpad/status":
                reply = Map.of("result", Map.of("success", true));
                break;
            case "/transaction/start":
                amount = req.has("requestedAmount") ? req.get("requestedAmount").getAsInt() : 0;
                operation++;
                polls = 0;
                cancelled = false;
                reply = Map.of("info", Map.of("started", true));
                break;
            case "/transaction/poll":
                reply = poll();
                break;
            case "/pinpad/cancel":
                cancelled = true;
                reply = Map.of("info", Map.of("success", true));
                break;
            case "/printer/status":
                reply = Map.of("result", Map.of("success", true), "info", Map.of("state", "ready"));
                break;
            case "/printer/print":
                printed.add(req.has("content") ? req.get("content").getAsString() : "");
                System.out.println("Printed:\n" + printed.get(printed.size() - 1));
                reply = Map.of("result", Map.of("success", true));
                break;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        byte[] body = GSON.toJson(reply).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    Object poll() {
        if (polls < 0)
            return Map.of("info", Map.of("transactionStatus", "idle"));
        // The second poll always finishes the sale, approved unless it was cancelled, and no card
        // is read or authorised, whereas the real pinpad service finishes a sale only after the
        // card is presented and the payment is authorised.
        if (!cancelled && polls++ == 0)
            return Map.of("info", Map.of("transactionStatus", "inProgress"));
        // The operation number is only a counter that starts at 1 for each server run, and the
        // receipts are fixed text built from the amount, for example 1234 cents gives "SALE 12.34
        // EUR", rather than receipts issued by a payment processor.
        String total = String.format(Locale.ROOT, "%d.%02d", amount / 100, amount % 100);
        Map<String, Object> receipts = Map.of(
                "clientReceipt", "CLIENT COPY\nSALE " + total + " EUR\n" + (cancelled ? "CANCELLED" : "APPROVED"),
                "merchantReceipt", "MERCHANT COPY\nSALE " + total + " EUR\n" + (cancelled ? "CANCELLED" : "APPROVED"));
        return Map.of("info", Map.of("transactionStatus", "finished"),
                "result", Map.of("approved", !cancelled, "paytefOperationNumber", operation, "receipts", receipts));
    }
}
