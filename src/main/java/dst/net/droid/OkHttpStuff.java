/*
 * Calls a web service over HTTP through a single OkHttpClient, building each endpoint as the base
 * URL followed by a method name. The GET helpers put the parameters into a URL-encoded query
 * string, and the POST helpers send them as a flat JSON object. The async variants enqueue the
 * call, can show a progress dialog and a retry prompt, and report back through CallbackResult. The
 * sync variants block and return the body text, or null on any problem. All requests share the
 * client and the connect timeout set in the constructor, and errors are logged through
 * AndroidOperations.AppendLog.
 */
package dst.net.droid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpStuff
{
    /**
     * CallbackOk receives the raw response body text, or null when the server declares a
     * zero-length body, together with the caller's objectReturn passed through untouched. It lets
     * one handler tell several requests apart.
     */
    public interface  CallbackResult{void CallbackFailure();void CallbackOk(String jsonObject,Object object);}
    /**
     * Shared by every call on this instance. Only the connect timeout is set, so read and write
     * timeouts keep OkHttp's defaults.
     */
    OkHttpClient httpClient;
    String webServiceUrl;
    /**
     * Media type attached to every POST body, so the server always sees JSON encoded as UTF-8.
     */
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * timeOut is in milliseconds and limits only how long opening a connection may take.
     */
    public OkHttpStuff(String url, int timeOut)
    {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                .build();
        webServiceUrl=url;
    }

    public OkHttpStuff(String url)
    {
        this(url, Parameters.WcfTimeOut);
    }

    /**
     * Shows the progress and error dialogs and passes a null objectReturn.
     */
    public void asyncGet(String methodName, Map<String, String> params, final CallbackResult callBackFunc, final Context context)
    {
    /*
     * callBackFunc = The function that get called when a result come from
     * webservice
     */

        asyncGet(methodName, params, callBackFunc, context, true, null);
    }

    /**
     * Shows the progress and error dialogs and passes objectReturn through to CallbackOk.
     */
    public void asyncGet(String methodName, Map<String, String> params, final CallbackResult callBackFunc, final Context context,Object objectReturn)
    {
    /*
     * callBackFunc = The function that get called when a result come from
     * webservice
     */

        asyncGet(methodName, params, callBackFunc, context, true,objectReturn);
    }

    public void asyncGet(final String methodName, final Map<String, String> params, final CallbackResult callBackFunc, final Context context, final boolean showMessageOnError,final Object objectReturn) {
    /*
     * callBackFunc = The function that get called when a result come from
     * webservice
     */

        final ProgressDialog pDialog = new ProgressDialog(context);

        // Keys are appended as given and only values are URL-encoded, in the map's iteration
        // order. For example, {a:"1 2", b:"x"} gives base+method+"?a=1+2&b=x".
        StringBuilder requestUrl = new StringBuilder(webServiceUrl+methodName);

        int i=0;
        for (Map.Entry<String,String> entry : params.entrySet()) {
            // The first pair gets '?' and each later pair gets '&'. An empty map adds no '?' at
            // all.
            if (i++ == 0)
                requestUrl.append("?");
            else
                requestUrl.append("&");

            try
            {
                requestUrl.append(entry.getKey());
                requestUrl.append("=");
                // A null value makes URLEncoder.encode throw NullPointerException. The general
                // catch below handles it, so the call fails before any request is sent.
                requestUrl.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                AndroidOperations.AppendLog("OkHttp: asyncGet(getting URL) -> " + e.getMessage() );
                e.printStackTrace();
                // This failure is reported at once on the caller's thread, before any progress
                // dialog appears.
                callBackFunc.CallbackFailure();
                return;
            }
            catch (Exception e1)

            {
                callBackFunc.CallbackFailure();
                return;
            }
        }

        final Request request = new Request.Builder()
            .url(requestUrl.toString())
            .build();

        // showMessageOnError controls both the progress dialog and the error dialog. When it is
        // false, a transport failure in onFailure is only logged and neither callback method runs.
        if (showMessageOnError)
        {
            pDialog.setMessage(context.getText(R.string.Processing));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

       // enqueue returns at once, and OkHttp runs onFailure and onResponse on its own background
       // thread. CallbackOk and CallbackFailure therefore run off the UI thread when called from
       // onResponse.
       httpClient.newCall(request).enqueue(new Callback()
            {
                @Override
                public void onFailure(Call call, IOException e1)
                {
                    AndroidOperations.AppendLog("OkHttp: asyncGet(OnFailure) -> " + " " + e1.getMessage() + " " + requestUrl.toString());

                    if (showMessageOnError)
                    {
                        pDialog.dismiss();

                        // AlertDialog must be built and shown on the UI thread, so the dialog code
                        // is posted to the main activity.
                        MainActivity.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.Warning));

                                // Only an exception whose message is exactly "timeout", in any
                                // case, gets the single OK dialog. Any other failure gets the
                                // Yes/No retry prompt.
                                if ("timeout".equalsIgnoreCase(e1.getMessage()))
                                {
                                    builder.setMessage(context.getString(R.string.NoConnectServer2));
                                    builder.setPositiveButton("OK", (dialog, id) -> callBackFunc.CallbackFailure());
                                }
                                else    // error
                                {
                                    builder.setMessage(context.getString(R.string.NoConnectServer));
                                    builder.setCancelable(false);

                                    // Yes repeats the whole call with the same arguments,
                                    // rebuilding the URL and showing a new progress dialog. The
                                    // prompt can repeat until a request succeeds or the user picks
                                    // No.
                                    builder.setPositiveButton(context.getString(R.string.Yes), (dialog, id) -> asyncGet(methodName,params, callBackFunc,context,true,objectReturn));

                                    builder.setNegativeButton(context.getString(R.string.No), (dialog, id) -> callBackFunc.CallbackFailure());
                                }
                                builder.show();
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException
                {
                    // The progress dialog is dismissed before the outcome is checked, so it closes
                    // on both success and HTTP error.
                    if(showMessageOnError)
                        pDialog.dismiss();

                    // isSuccessful accepts only status codes 200 to 299. Any other status is
                    // logged together with its body text and reported as a failure.
                    if (!response.isSuccessful())
                    {
                        AndroidOperations.AppendLog("OkHttp: asyncGet(onResponse) -> " + response.code() + " " + response.body().string());
                        callBackFunc.CallbackFailure();
                        return;
                    }

                    // contentLength is -1 when the length is unknown, for example with a chunked
                    // reply. Only an explicit zero gives a null result, and an unknown length
                    // still goes through string().
                    if (response.body().contentLength() == 0)   // No return
                    {
                        // The body is not read on this path, so it is closed explicitly to release
                        // the connection.
                        response.close();
                        callBackFunc.CallbackOk(null,objectReturn);
                    }
                    else
                    {
                        // string() reads the whole body into memory, decodes it using the
                        // Content-Type charset or UTF-8 by default, and closes it.
                        callBackFunc.CallbackOk(response.body().string(), objectReturn);
                    }
                }
            });
    }

    /**
     * Shows the dialogs and passes a null objectReturn.
     */
    public void asyncPost(String methodName, Map<String,String> params, final CallbackResult callBackFunc, final Context context)
    {
        asyncPost(methodName, params, callBackFunc, context, true, null);
    }

    public void asyncPost(String methodName, Map<String,String> params, final CallbackResult callBackFunc, final Context context, Object objectReturn)
    {
        asyncPost(methodName, params, callBackFunc, context, true, objectReturn);
    }

    public void asyncPost(final String methodName, final Map<String,String> params, final CallbackResult callBackFunc, final Context context, final boolean showMessageOnError, final Object objectReturn)
    {
         final ProgressDialog pDialog = new ProgressDialog(context);

        JSONObject jsonParams = new JSONObject();

        for (Map.Entry<String,String> entry : params.entrySet()) {
            try
            {
                // Each entry becomes a string field, so {a:"1"} is sent as {"a":"1"}. A null key
                // throws JSONException, which is only logged, and the request still goes out
                // without that entry.
                jsonParams.put(entry.getKey(), entry.getValue());
            }
            catch (JSONException e)
            {
                AndroidOperations.AppendLog("OkHTTP: AsyncPost(JSONException) -> " + e.getMessage());
            }
        }

        // String.valueOf gives the object's compact JSON text, which is encoded as UTF-8 with the
        // JSON media type.
        RequestBody body = RequestBody.create(String.valueOf(jsonParams), JSON) ;

        // Parameters travel only in the body, so the URL is just the base plus the method name.
        final Request request = new Request.Builder()
                .url(webServiceUrl + methodName)
                .post(body)
                .build();

        if (showMessageOnError)
        {
            pDialog.setMessage(context.getText(R.string.Processing));
            pDialog.setIndeterminate(true);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        httpClient.newCall(request).enqueue(new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                AndroidOperations.AppendLog("OkHttp: asyncPost(OnFailure) -> " + " " + e.getMessage());

                if(showMessageOnError)
                {
                    pDialog.dismiss();

                    MainActivity.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(context.getString(R.string.Warning));

                            if ("timeout".equalsIgnoreCase(e.getMessage()))
                            {
                                builder.setMessage(context.getString(R.string.NoConnectServer2));
                                builder.setPositiveButton("OK", (dialog, id) -> callBackFunc.CallbackFailure());
                            }
                            else    // error
                            {
                                builder.setMessage(context.getString(R.string.NoConnectServer));
                                builder.setCancelable(false);

                                // Yes rebuilds the JSON body from the same map and sends the
                                // request again.
                                builder.setPositiveButton(context.getString(R.string.Yes), (dialog, id) -> asyncPost(methodName, params, callBackFunc, context, true, objectReturn));

                                builder.setNegativeButton(context.getString(R.string.No), (dialog, id) -> callBackFunc.CallbackFailure());
                            }
                            builder.show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                if(showMessageOnError)
                    pDialog.dismiss();

                if (!response.isSuccessful())
                {
                    AndroidOperations.AppendLog("OkHttp: asyncPos(onResponse) -> " + response.code() + " " + response.body().string());
                    callBackFunc.CallbackFailure();
                    return;
                }

                // An unknown length (-1) falls through to string(), just as in asyncGet.
                if (response.body().contentLength() == 0)   // No return
                {
                    response.close();
                    callBackFunc.CallbackOk(null,objectReturn);
                }
                else
                {
                    callBackFunc.CallbackOk(response.body().string(), objectReturn);
                }
            }
        });

    }

    /**
     * Blocks the calling thread until the reply arrives. It returns null on an encoding error, a
     * transport error, any other exception, or a declared zero-length body.
     */
    public String syncGet(String methodName, Map<String,String> params)
    {
        StringBuilder requestUrl = new StringBuilder(webServiceUrl+methodName);

        int i=0;
        for (Map.Entry<String,String> entry : params.entrySet()) {
            if (i++ == 0)
                requestUrl.append("?");
            else
                requestUrl.append("&");

            try
            {
                requestUrl.append(entry.getKey());
                requestUrl.append("=");
                // As in asyncGet, a null value throws here and ends the method with null.
                requestUrl.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            catch (UnsupportedEncodingException e)
            {
                AndroidOperations.AppendLog("OkHttp: syncGet(encoding URL) -> " + e.getMessage() );
                e.printStackTrace();
                return null;
            }
            catch (Exception e1)
            {
                AndroidOperations.AppendLog("OkHttp: syncGet(getting URL) -> " + e1.getMessage() );
                e1.printStackTrace();
                return null;
            }
        }

        Request request = new Request.Builder()
                .url(requestUrl.toString())
                .build();

        // try-with-resources closes the response on every path. The status code is not checked, so
        // the body of a non-2xx reply is returned like any other.
        try (Response response = httpClient.newCall(request).execute())
        {
            if (response.body().contentLength() == 0)   // No return
                return null;
            else
                return response.body().string();
        }

        catch (IOException e)
        {
            AndroidOperations.AppendLog("OkHttp: syncGet(response IO) -> " + e.getMessage());
            return null;
        }
        catch (Exception e1)
        {
            AndroidOperations.AppendLog("OkHttp: syncGet(response) -> " + e1.getMessage());
            return null;
        }
    }

    /**
     * Builds the same flat JSON object as asyncPost and then hands its text to the string-body
     * overload.
     */
    public String syncPost(String methodName, Map<String,String> params)
    {
        JSONObject jsonParams = new JSONObject();

        for (Map.Entry<String,String> entry : params.entrySet()) {
            try
            {
                jsonParams.put(entry.getKey(), entry.getValue());
            }
            catch (JSONException e)
            {
                AndroidOperations.AppendLog("OkHTTP: syncPost(JSONException) -> " + e.getMessage());
            }
        }
        return syncPost(methodName,jsonParams.toString(), "application/json");
    }

    /**
     * methodName is the method path appended to webServiceUrl, and jsonBody is the text sent as the
     * body. The body always goes as application/json; contentType is not used.
     */
    public String syncPost(String methodName, String jsonBody,String contentType) {

        // The body text is sent exactly as given, with no check that it is valid JSON.
        RequestBody body=RequestBody.create(jsonBody,JSON);

        final Request request = new Request.Builder()
                .url(webServiceUrl + methodName)
                .post(body)
                .build();

        // execute blocks until the reply arrives, and as in syncGet the status code is not
        // checked.
        try (Response response = httpClient.newCall(request).execute()) {
            if (response.body().contentLength() == 0)   // No return
                return null;
            else
                return response.body().string();
        } catch (SocketTimeoutException e) {
            AndroidOperations.AppendLog("OkHttp: syncPost(timeOut) -> " + e.getMessage());
            return null;
        } catch (Exception e1) {
            AndroidOperations.AppendLog("OkHttp: syncPost() -> " + e1);
            return null;
        }
    }
}
