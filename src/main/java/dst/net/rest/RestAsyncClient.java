/*
 * Calls a web service by method name, either as a GET with the string map turned into a
 * URL-encoded query string or as a POST with the same map sent as a JSON body. Both paths give the
 * shared async client a handler that, when showMessageOnError is true, shows a blocking progress
 * dialog from the start of the request until it ends. On failure the handler picks an alert by
 * exception class, and one of these alerts lets the user reissue the identical call. The caller
 * learns the outcome only through CallbackResult, after the request method has already returned.
 * The shorter overloads fill in showMessageOnError as true and the object to hand back as null.
 */
package dst.net.rest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import dst.net.droid.AndroidOperations;
import dst.net.droid.Parameters;
import dst.net.droid.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RestAsyncClient {

    /**
     * Base address joined to each method name by plain concatenation with no separator added, so a
     * base ending in "/svc/" and method "M" give ".../svc/M".
     */
    String webServiceUrl;

    /**
     * One client per instance, shared by every request this object sends, so the retry and timeout
     * settings made in the constructor apply to all of them.
     */
    AsyncHttpClient httpClient;

    /**
     * CallbackOk receives the raw response text and the objectReturn given to the request, passed
     * back unchanged so the caller can tell requests apart. CallbackFailure carries no detail
     * about the cause.
     */
    public interface CallbackResult {
        void CallbackOk(String result, Object objectReturn);

        void CallbackFailure();
    }

    public RestAsyncClient(String webServiceUrl, int connectionTimeout)
    {
        httpClient = new AsyncHttpClient();
        // Zero automatic retries, with 500 ms being the pause the library would leave between
        // them. The only way a request is repeated is the user's Yes in the connection-failure
        // dialog.
        httpClient.setMaxRetriesAndTimeout(0, 500);
        // The value is in milliseconds and sets both the connect and the socket timeout of the
        // client.
        httpClient.setTimeout(connectionTimeout);

        this.webServiceUrl = webServiceUrl;
    }

    public RestAsyncClient(String webServiceUrl)
    {
        // Falls back to the application-wide timeout held in Parameters.
        this(webServiceUrl, Parameters.WcfTimeOut);
    }

    public void webGet(final String methodName, final Map<String, String> params, final CallbackResult callBackFunc, final Context context)
    {
        // Dialogs on, and null is handed back to CallbackOk.
        webGet( methodName,  params,  callBackFunc,  context, true, null);
    }

    public void webGet(final String methodName, final Map<String, String> params, final CallbackResult callBackFunc, final Context context, Object objectReturn)
    {
        // Dialogs on, and objectReturn is handed back to CallbackOk when the request succeeds.
        webGet( methodName,  params,  callBackFunc,  context, true, objectReturn);
    }

    /**
     * Builds the full URL and then starts the GET. The method returns before the response arrives,
     * and the outcome reaches callBackFunc later through the handler.
     */
    public void webGet(final String methodName, final Map<String, String> params,
                final CallbackResult callBackFunc, final Context context, final boolean showMessageOnError, final Object objectReturn) {
        String url = webServiceUrl + methodName;

        // first chooses "?" for the first pair and "&" for each later one. Pairs follow the map's
        // iteration order, and an empty map sends the bare url. Only values are URL-encoded, while
        // keys go in as given, so {a: "x y"} becomes url + "?a=x+y".
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each pair is appended to a copy, so url changes only after the encode succeeds.
            String param = url;
            if (first)
                param += "?";
            else
                param += "&";
            try {
                String value = entry.getValue();

                param += entry.getKey() + "=" + URLEncoder.encode(value, "UTF-8");
                url = param;
                first = false;
            } catch (UnsupportedEncodingException e) {
                AndroidOperations.AppendLog("REST:Webget1-"+e.getMessage());
                e.printStackTrace();
                callBackFunc.CallbackFailure();
                return;
            }
            catch (Exception ex){
                // A null value makes URLEncoder.encode throw and ends up here. The request is then
                // never sent, and failure is reported without any dialog.
                callBackFunc.CallbackFailure();
                return;
            }
        }

        httpClient.get(url, new TextHttpResponseHandler() {
            // Set only when showMessageOnError is true. Each dismiss below sits behind the same
            // test, so it is not touched when the dialog was never created.
            ProgressDialog pDialog;
            @Override
            public void onStart() {
                if (showMessageOnError) {
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage(context.getText(R.string.Processing));
                    pDialog.setIndeterminate(true);
                    // With the dialog not cancelable, the back key cannot close it while the
                    // request is running.
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // Any retry the library reports is passed to the caller as a failure.
                callBackFunc.CallbackFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                if (showMessageOnError) {
                    pDialog.dismiss();
                    // Cases are chosen by exact runtime class name, so a subclass of a listed
                    // exception does not match and falls to the last branch.
                    String exclass = error.getClass().getName();

                    if(exclass.equals("org.apache.http.conn.ConnectTimeoutException")||exclass.equals("org.apache.http.conn.HttpHostConnectException"))
                    {
                        // Server unreachable: let the user retry the same request
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.Warning));
                        builder.setMessage(context.getString(R.string.NoConnectServer));
                        // The dialog can only end through Yes or No, so exactly one of the two
                        // paths runs.
                        builder.setCancelable(false);
                        builder.setPositiveButton(context.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reissues the whole call with the original arguments. This
                                // rebuilds the URL and shows a new progress dialog, and
                                // callBackFunc hears nothing until that new request ends.
                                webGet(methodName, params, callBackFunc, context, showMessageOnError, objectReturn);
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.No), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callBackFunc.CallbackFailure();
                            }
                        });
                        builder.show();
                    }
                    else if(exclass.equals("org.apache.http.client.HttpResponseException"))
                    {
                        // In this library an HttpResponseException marks a reply whose status is
                        // not a success. Its body is logged before the alert is shown.
                        AndroidOperations.AppendLog("REST:"+responseString);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.Warning));
                        builder.setMessage("Error in JSON. Contact your dealer");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // CallbackFailure runs only when OK is pressed, not when the alert
                                // first appears.
                                callBackFunc.CallbackFailure();
                            }
                        });
                        builder.show();
                    }
                    else if(exclass.equals("java.net.SocketTimeoutException")||exclass.equals("java.net.SocketException")) {
                        // Timeouts and socket errors get a plain notice with no offer to retry.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                        builder2.setTitle(context.getString(R.string.Warning));
                        builder2.setMessage(context.getString(R.string.NoConnectServer2));
                        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callBackFunc.CallbackFailure();
                            }
                        });
                        builder2.show();
                    }
                    else {
                        // Any other exception is logged with its class name and the response text.
                        AndroidOperations.AppendLog("REST:TEST1-" + exclass +" "+ responseString);

                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                        builder2.setTitle(context.getString(R.string.Warning));
                        builder2.setMessage(context.getString(R.string.NoConnectServer2));
                        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callBackFunc.CallbackFailure();
                            }
                        });
                        builder2.show();
                    }
                } else {
                    // With dialogs off, every failure goes straight to the callback with no alert
                    // and no log entry.
                    callBackFunc.CallbackFailure();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {

                if (showMessageOnError)
                    pDialog.dismiss();

                // A null body counts as failure, but an empty string still reaches CallbackOk.
                if (responseString == null) callBackFunc.CallbackFailure();
                else
                    callBackFunc.CallbackOk(responseString, objectReturn);
            }
        });
    }

    public void webInvoke(final String methodName, final Map<String, String> params,final CallbackResult callBackFunc, final Context context) {
         // Dialogs on, and null is handed back to CallbackOk.
         webInvoke( methodName,  params, callBackFunc,  context, true, null);
    }

    public void webInvoke(final String methodName, final Map<String, String> params,final CallbackResult callBackFunc, final Context context, final Object objectReturn) {
        // Dialogs on, and objectReturn is handed back to CallbackOk when the request succeeds.
        webInvoke( methodName,  params, callBackFunc,  context, true, objectReturn);
    }

    /**
     * This is the POST form of webGet: the params become the fields of one JSON object sent as the
     * body instead of a query string. The progress and failure handling below matches webGet
     * branch for branch.
     */
    public void webInvoke(final String methodName, final Map<String, String> params,
                final CallbackResult callBackFunc, final Context context, final boolean showMessageOnError, final Object objectReturn) {

        JSONObject paramsObject = new JSONObject();

        // Every value goes in as a JSON string, so {n: "5"} is sent as {"n":"5"}. A put that
        // throws, as it does for a null key, is logged and that entry is skipped. A null value
        // leaves its key out of the object.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                paramsObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                AndroidOperations.AppendLog("REST:JSONException-"+e.getMessage());
            }
        }

        // If the entity cannot be built, se stays null and the request is posted without a body.
        StringEntity se = null;
        try {
            // The body is sent as UTF-8 text labelled application/json: the entity's own content
            // type is what goes out, the client ignores the one passed to post() below.
            se = new StringEntity(paramsObject.toString(), "UTF-8");
            se.setContentType("application/json");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            AndroidOperations.AppendLog("REST:HttpUtils : UnsupportedCharsetException : " + e);
        }

        // The URL carries no query string here, since all parameters travel in the body.
        String url = webServiceUrl + methodName;

        // Passing null for headers leaves only the library's default headers on the request.
        httpClient.post(context, url, null, se, "application/json", new TextHttpResponseHandler() {
            // Created in onStart only when dialogs are on, and each dismiss below checks the same
            // flag.
            ProgressDialog pDialog;

            @Override
            public void onStart() {
                if(showMessageOnError) {
                    pDialog = new ProgressDialog(context);
                    pDialog.setMessage(context.getText(R.string.Processing));
                    pDialog.setIndeterminate(true);
                    pDialog.setCancelable(false);
                    pDialog.show();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // Any retry the library reports is passed to the caller as a failure.
                callBackFunc.CallbackFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                if(showMessageOnError) {
                    pDialog.dismiss();
                    // Matching is by exact class name, the same as in webGet.
                    String exclass = error.getClass().getName();

                    if(exclass.equals("org.apache.http.conn.ConnectTimeoutException")||exclass.equals("org.apache.http.conn.HttpHostConnectException"))
                    {
                        // Server unreachable: let the user retry the same request
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.Warning));
                        builder.setMessage(context.getString(R.string.NoConnectServer));
                        // The dialog can only end through Yes or No, so exactly one of the two
                        // paths runs.
                        builder.setCancelable(false);
                        builder.setPositiveButton(context.getString(R.string.Yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retrying rebuilds the JSON body from params, so any change made
                                // to the map since the first call is included in the new request.
                                webInvoke(methodName, params, callBackFunc, context, showMessageOnError, objectReturn);
                            }
                        });
                        builder.setNegativeButton(context.getString(R.string.No), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callBackFunc.CallbackFailure();
                            }
                        });
                        builder.show();
                    }
                    else if(exclass.equals("org.apache.http.client.HttpResponseException"))
                    {
                        // The body of the reply with a failure status is logged before the alert
                        // is shown.
                        AndroidOperations.AppendLog("REST:"+responseString);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getString(R.string.Warning));
                        builder.setMessage("Error in JSON. Contact your dealer");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callBackFunc.CallbackFailure();
                            }
                        });
                        builder.show();
                    }
                    else if(exclass.equals("java.net.SocketTimeoutException")||exclass.equals("java.net.SocketException")) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                        builder2.setTitle(context.getString(R.string.Warning));
                        builder2.setMessage(context.getString(R.string.NoConnectServer2));
                        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // As in the other branches, the failure reaches the caller only
                                // once OK is pressed.
                                callBackFunc.CallbackFailure();
                            }
                        });
                        builder2.show();
                    }
                    else {
                        // Any other exception is logged with its class name and the response text.
                        AndroidOperations.AppendLog("REST:TEST1-" + exclass +" "+ responseString);

                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                        builder2.setTitle(context.getString(R.string.Warning));
                        builder2.setMessage(context.getString(R.string.NoConnectServer2));
                        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callBackFunc.CallbackFailure();
                            }
                        });
                        builder2.show();
                    }
                }
                else {
                    // With dialogs off, the failure is reported at once with no alert and no log
                    // entry.
                    callBackFunc.CallbackFailure();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if(showMessageOnError)
                    pDialog.dismiss();
                // A null body counts as failure, but an empty string still reaches CallbackOk
                // together with objectReturn.
                if (responseString == null) callBackFunc.CallbackFailure();
                else
                    callBackFunc.CallbackOk(responseString, objectReturn);
            }

        });

    }

}
