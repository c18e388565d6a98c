/*
 * Runs the startup screen of a point-of-sale client and gates entry to the rest of the app on a
 * successful load from the server. onCreate builds the screen and starts LoadViewTask. On a
 * background thread that task reads saved preferences into the shared Parameters, registers the
 * device, checks the password, and pulls configuration, images, lists and the article tree,
 * reporting progress to a dialog. onPostExecute then enables Start and Disconnect, or shows an
 * error and arms a countdown timer that reloads, flipping Parameters.PanicMode on each retry.
 * Returning child screens are routed through onActivityResult, which can reload, open
 * configuration or answer a permission callback.
 */
package dst.net.droid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.ConfigurationData;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.ModifierInfoData;
import dst.net.jsonObj.OptionInfoData;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Main activity of the application
 */
public class MainActivity extends Activity {

    /**
     * Counts consecutive failed loads and is static, so it survives recreation of the activity.
     * onPostExecute increments it before picking a timer and resets it to 0 after a successful
     * load.
     */
    private static int TRY_RECONNECT = 0;

    /**
     * Timeout in milliseconds that is passed to every server call made during loading; the user's
     * saved timeout setting is not used for these calls.
     */
    private static int TIMEOUT_INIT = 5000;

    /**
     * Holds the most recently constructed instance, which getInstance returns; it stays null until
     * the constructor has run once.
     */
    private static MainActivity myContext;

    /**
     * Package version code, read in onPreExecute and sent to the server as "versionapk". It stays
     * 1 if the package lookup fails.
     */
    public int versionCode;

    public ProgressDialog PDialog;

    private Button _btnStart;
    private Button _btnConfig;
    private Button _btnDisconnect;

    /**
     * Both timers show a countdown in _txtRecon and start a fresh LoadViewTask when they finish;
     * cdTimer runs for 6 s and cdTimerShort for 1.5 s.
     */
    private CountDownTimer cdTimer;
    private CountDownTimer cdTimerShort;

    // --- these variables are to control exit confirmation and start button
    // clicking
    private boolean _backPressed;
    /**
     * Becomes true only when doInBackground reaches the end of a full load; every error path
     * leaves it false.
     */
    private boolean _loadOK;
    /**
     * Set when the server rejects the password check; onPostExecute then shows a warning instead
     * of scheduling a retry.
     */
    private boolean _wrongPassword;
    /**
     * Stops StartEmployee from running twice while a session check is in flight. It is cleared
     * when the session check fails, at the end of onPostExecute and on every activity result.
     */
    private boolean _pressed;
    /**
     * False after StartApplication answers 0. onPostExecute then shows the license message and
     * stops retrying.
     */
    private boolean _serialOK;
    /**
     * Set to -1 when StartApplication answers -1 (update required, no retry), to 1 when it answers
     * 2 (update available, load continues), and to 0 otherwise.
     */
    private int updateWarning;

    private TextView _txtState;
    private TextView _txtVersion;
    private TextView _txtSerialNumber;
    private TextView _txtRecon;

    /**
     * Set when a child screen returns RESULT_FIRST_USER. The next successful load clears it and
     * calls StartEmployee(true) to re-enter automatically.
     */
    private boolean _restartFromFail;

    /**
     * Recreated by each LoadViewTask in onPreExecute. Both onProgressUpdate and _handle write to
     * it, so it must exist before the background work starts.
     */
    private ProgressDialog progressDialog;

    /**
     * Created on the UI thread inside onCreate, so handleMessage runs there. The background task
     * sends messages whose "what" is a string resource id, and the handler shows that text in the
     * progress dialog.
     */
    private Handler _handle;

    public MainActivity() {
        myContext = this;
    }

    public static MainActivity getInstance() {
        return myContext;
    }

    /**
     * Creates interface
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AndroidOperations.AppendLog("Starting APP");

        // Starts with an empty article tree, so GetTotalItems returns 0 and the first load builds
        // the tree.
        Parameters.ItemNormal = new Item();
        _serialOK = true;
        _restartFromFail = false;

        if (_handle == null) {
            _handle = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    progressDialog.setMessage(getString(msg.what));
                }
            };
        }

        // onTick shows whole seconds by integer division, so 5400 ms left shows 5. onFinish runs
        // on the UI thread, where an AsyncTask must be started.
        cdTimer = new CountDownTimer(6000, 1000) {

            public void onTick(long millisUntilFinished) {
                _txtRecon.setVisibility(View.VISIBLE);
                _txtRecon.setTextColor(Color.YELLOW);
                _txtRecon.setText(getString(R.string.Reconnect) + " "
                        + millisUntilFinished / 1000);
            }

            public void onFinish() {
                // ----- Make Async task for reconection
                new LoadViewTask().execute();
            }
        };

        // With 1500 ms and 1000 ms ticks, the countdown shows 1 once before the reload starts.
        cdTimerShort = new CountDownTimer(1500, 1000) {

            public void onTick(long millisUntilFinished) {
                _txtRecon.setVisibility(View.VISIBLE);
                _txtRecon.setTextColor(Color.YELLOW);
                _txtRecon.setText(getString(R.string.Reconnect) + " "
                        + millisUntilFinished / 1000);
            }

            public void onFinish() {
                // ----- Make Async task for reconection
                new LoadViewTask().execute();
            }
        };

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.main);

        // --- controls
        _btnStart = findViewById(R.id.btnStart);
        _btnConfig = findViewById(R.id.btnConfig);
        _btnDisconnect = findViewById(R.id.btnDisconnect);

        _txtState = findViewById(R.id.textViewMainState);

        _txtRecon = findViewById(R.id.textReconn);

        // Crops a strip the size of the screen from the horizontal centre of the background. A
        // 1200 px wide image on an 800x1280 screen gives x = 600 - 400 = 200, width 800 and height
        // 1280. If the screen is wider or taller than the image, createBitmap throws and the catch
        // uses the whole image.
        android.graphics.Bitmap bm = BitmapFactory.decodeResource(
                getResources(), R.drawable.background);
        BitmapDrawable bg = null;

        try {

            int displayWidth = 0;
            int displayHeight = 0;
            Display display = getWindowManager().getDefaultDisplay();
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();

            /** Recortamos el fondo para que quepa en el tamaño de pantalla */
            android.graphics.Bitmap bm2 = android.graphics.Bitmap
                    .createBitmap(bm, (bm.getWidth() / 2) - (displayWidth / 2),
                            0, displayWidth, displayHeight);
            bg = new BitmapDrawable(bm2);
        } catch (Exception e) {
            bg = new BitmapDrawable(bm);
        }

        LinearLayout layout = findViewById(R.id.widgetMain1);
        layout.setBackgroundDrawable(bg);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        // The status text and all buttons stay hidden until the first load finishes; onPostExecute
        // makes the buttons visible in both outcomes.
        if (_txtState != null)
            _txtState.setVisibility(View.INVISIBLE);
        if (_btnStart != null) {
            _btnStart.setVisibility(View.INVISIBLE);
            _btnStart.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // --- cancel exit confirmation
                    _backPressed = false;
                    // A manual start, so autologin is false; only a restart after a failure passes
                    // true.
                    StartEmployee(false);
                }
            });
        }
        if (_btnConfig != null) {
            _btnConfig.setVisibility(View.INVISIBLE);
            _btnConfig.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // ----- Show Configuration
                    // Ask for master code if in Configure

                    cdTimer.cancel();
                    cdTimerShort.cancel();

                    // --- cancel exit confirmation
                    _backPressed = false;

                    Intent intentDis = new Intent(MainActivity.this,
                            RequestAccessPasswordAct.class);
                    intentDis.putExtra("password", "masterkey");
                    intentDis.putExtra("action", 999);

                    // Request code 2 is handled in onActivityResult, which opens Configuration
                    // only when the password screen returns RESULT_OK.
                    startActivityForResult(intentDis, 2);
                }
            });
        }
        if (_btnDisconnect != null) {
            _btnDisconnect.setVisibility(View.INVISIBLE);
            _btnDisconnect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Tells the server that this device is leaving and cancels pending reconnects.
                    // Success ends the process; failure posts a normal back action to the UI
                    // thread.
                    WcfOperations wcfUtil = new WcfOperations();
                    cdTimer.cancel();
                    cdTimerShort.cancel();

                    wcfUtil.ExitApplication(
                            new OkHttpStuff.CallbackResult() {
                                @Override
                                public void CallbackOk(String result, Object obj) {
                                    System.exit(0);
                                    MainActivity.super.onBackPressed();

                                }

                                @Override
                                public void CallbackFailure() {
                                    runOnUiThread(() -> MainActivity.super.onBackPressed());

                                }
                            }, MainActivity.this);
                }
            });
        }

        try {
            // First load. A failure inside doInBackground is handled by the task itself, so this
            // catch only covers errors raised while starting the task.
            new LoadViewTask().execute();
        } catch (Exception e) {
            AndroidOperations.AppendLog("LoadViewTask:" + e.getMessage());
            AndroidOperations util = new AndroidOperations(this);
            util.ShowMessage(getString(R.string.MainActivityInit),
                    getString(R.string.MainActivityErrorInit));
        }

    }

    /**
     * Asks the server for the current session and opens the employee selection screen only when
     * the result is at least 1. The autologin flag is forwarded to that screen as an extra.
     */
    private void StartEmployee(final boolean autologin) {

        // Any later tap returns here until _pressed is cleared, so only one session request is in
        // flight at a time.
        if (_pressed)
            return;

        /** De esta manera cualquier otro pulsado posterior detiene la ejecución */
        _pressed = true;

        WcfOperations wcfUtil = new WcfOperations();
        wcfUtil.GetCurrentSession(new OkHttpStuff.CallbackResult() {

            @Override
            public void CallbackOk(String result, Object obj) {

                // --- Check for current session
                Gson gson = new Gson();
                GenericResultInt resdata = gson.fromJson(result,
                        GenericResultInt.class);
                // A Result of 0 or below means no open session. The message and the reset of
                // _pressed run on the UI thread because ShowMessage touches views.
                if (resdata.Result < 1) {
                    runOnUiThread(() -> {
                        AndroidOperations util = new AndroidOperations(
                                MainActivity.this);
                        util.ShowMessage(
                                getString(R.string.MainActivityInit),
                                getString(R.string.MainActivitySession));
                        /** Allow pressing again */
                        _pressed = false;
                    });

                } else {
                    // ----- Make start from the beginninng

                    Intent intent;
                    // TCAccessMode comes from ReadConfFromPos, so this choice is only valid after
                    // a successful load.
                    if (Parameters.TCAccessMode)
                        intent = new Intent(MainActivity.this,
                                SelectEmployeeAct.class);
                    else

                        intent = new Intent(MainActivity.this,
                                SelectEmployeeListAct.class);
                    intent.putExtra("autologin", autologin);
                    // Request code 0 has no branch of its own in onActivityResult; only a
                    // RESULT_FIRST_USER return from it triggers a reload.
                    startActivityForResult(intent, 0);

                }

            }

            @Override
            public void CallbackFailure() {

                // --- Connection lost, reload
                AndroidOperations.AppendLog("MainActivity - (StartEmployee) DISCONNECT");
                // Marks the data as stale and reloads on the UI thread, as AsyncTask.execute
                // requires. _pressed stays true until that load's onPostExecute clears it.
                _loadOK = false;
                runOnUiThread(() -> new LoadViewTask().execute());

            }
        }, this);

    }

    /**
     * Creates directory for article images
     */
    private void createImagesDir(String url) {
        // mkdir creates only the last path element, and its return value is ignored, so a missing
        // parent leaves the directory absent without an error.
        File f = new File(url);

        if (f.exists() == false)
            f.mkdir();
    }

    /**
     * Load articles recursively
     * 
     * @param folder
     *            folder to search
     * @param task
     *            loading task used to update the progressbar
     * @param initPosition
     *            position to start progressbar
     * @throws IOException
     */
    private void LoadArticles(int folder, LoadViewTask task, int initPosition)
            throws IOException {
        // Walks the folder tree depth-first. Only the top-level call gets the task, so progress
        // moves 2 per top-level node while nested calls pass null and report nothing. Because
        // initPosition is passed by value, nested changes never reach the caller.
        ItemData itemres = Parameters.ItemNormal.GetFolder(folder);

        for (int i = 0; i < itemres.Nodes.size(); i++) {

            ItemDataNode node = itemres.Nodes.get(i);

            if (task != null) {
                initPosition = initPosition + 2;
                task.Update(initPosition);
            }

            if (node.IsFolder)
                LoadArticles(node.Number, null, initPosition);
            else {

                /* Miramos los options a ver si hay autoshow en el padre */
                for (int idOption : node.ChildOptions) {
                    for (OptionInfoData o : Parameters.OptionLists) {
                        if (o.Number == idOption) {
                            // Ponemos la propiedad al padre si encontramos un
                            // opcion que tenga autoshow
                            if (o.AutoShowOptionals)
                                node.HasOptionsAutoShow = true;
                            if (node.NumMaxOptions < o.NumMaxOptions)
                                node.NumMaxOptions = o.NumMaxOptions;
                            if (node.OptionalDescType < o.OptionalDescType)
                                node.OptionalDescType = o.OptionalDescType;
                        }
                    }
                }

                /* Miramos los modifiers a ver si hay autoshow en el padre */
                for (int idModif : node.ChildModifiers) {
                    for (ModifierInfoData m : Parameters.ModifierLists) {
                        if (m.Number == idModif) {
                            // Ponemos la propiedad al padre si encontramos un
                            // modif que tenga autoshow
                            if (m.AutoShowModifiers)
                                node.HasModifiersAutoShow = true;
                            if (node.NumMandatoryModifiers < m.NumMandatoryModifiers)
                                node.NumMandatoryModifiers = m.NumMandatoryModifiers;

                        }
                    }
                }
            }

            // Resets the progress when it lands exactly on 90. Starting from 22, the 34th node
            // reaches 90 and the count drops back to 65; an odd start such as 67 never equals 90.
            if (initPosition == 90)
                initPosition = 65;
        }
    }

    /**
     * Gets app properties and loads them.
     * 
     * @return false if load properties error
     */
    private boolean InitializeData() {
        // Copies every saved setting into Parameters, using the defaults shown when a key is
        // missing, then builds WcfUrl. Any exception, such as a key stored with a different type,
        // is swallowed and the method returns false, which doInBackground treats as a failed load.
        SharedPreferences preferences;
        boolean res = false;
        try {

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            Parameters.WCFIp = preferences.getString("ip", "127.0.0.1");
            Parameters.WCFPort = preferences.getString("port", "8081");
            Parameters.UsePaymentMethods = preferences.getBoolean(
                    "usepaymethods", true);
            Parameters.DontAllowPays = preferences.getBoolean("dontallowpay",
                    false);

            Parameters.SizeFont = preferences.getInt("sizefont", 14);
            Parameters.ArticleColumns = preferences.getInt("columns", 4);
            Parameters.Password = preferences.getString("password", "");
            AndroidOperations.CurrentExpandMode = preferences.getBoolean(
                    "expandmode", true);
            Parameters.ShowLineToolBar = preferences.getBoolean(
                    "showlinetoolbar", false);

            Parameters.WcfTimeOut = preferences.getInt("timeout", 5000);

            Parameters.VerticalMode = preferences.getBoolean("vmode", true);

            Parameters.ModeOffline = preferences.getBoolean("offlinemode",
                    false);

            Parameters.InternalPrinter = preferences.getBoolean(
                    "internalprinter", false);

            Parameters.WCFIpSec = preferences.getString("ipsec", "127.0.0.1");

            Parameters.TableCustomerSel = preferences.getBoolean(
                    "tablecustomersel", false);

            Parameters.ShowTableNames = preferences.getBoolean("showtablenames",
                    false);

            Parameters.ShowGoButton = preferences.getBoolean("showgobutton",
                    false);

            Parameters.HideMenuGoCourses = preferences.getBoolean(
                    "hidemenugocourses", false);

            Parameters.HideKitchenMessage = preferences.getBoolean(
                    "hidekitchenmessage", false);

            Parameters.ShowOfficialTip = preferences.getBoolean(
                    "showofficialtip", false);

            if (Parameters.PanicMode
                    && Parameters.WCFIpSec.trim().length() != 0)
                Parameters.WcfUrl = "http://" + Parameters.WCFIpSec + ":"
                        + Parameters.WCFPort + "/dstwcf/";
            else
                Parameters.WcfUrl = "http://" + Parameters.WCFIp + ":"
                        + Parameters.WCFPort + "/dstwcf/";

            return true;
        } catch (Exception e) {

        }

        return res;
    }

    /**
     * Stops the reconnect countdowns, so that no load starts for a closed screen
     */
    @Override
    protected void onDestroy() {
        cdTimer.cancel();
        cdTimerShort.cancel();
        super.onDestroy();
    }

    /**
     * Action and response when return pressed
     */
    @Override
    public void onBackPressed() {

        // The progress dialog is dismissed first so that it does not outlive the activity if the
        // app exits.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Exit needs two presses in a row. The first sets _backPressed and shows a toast; tapping
        // Start or Config, or starting a new load, clears it.
        if (_backPressed == true) {
            // ----- Exit application
            WcfOperations wcfUtil = new WcfOperations();
            cdTimer.cancel();
            cdTimerShort.cancel();

            // ExitApplication is only requested here. super.onBackPressed on the next statement
            // finishes the activity without waiting for the server's answer.
            wcfUtil.ExitApplication(new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String result, Object obj) {
                    System.exit(0);
                    MainActivity.super.onBackPressed();
                }

                @Override
                public void CallbackFailure() {
                    runOnUiThread(() -> MainActivity.super.onBackPressed());
                }
            }, MainActivity.this);

            MainActivity.super.onBackPressed();
        } else {
            _backPressed = true;
            Toast.makeText(this, R.string.MainActivityExit, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Reads configuration parameters from POS
     *
     * @throws IOException
     */
    private void ReadConfFromPos(LoadViewTask task, int initPosition)
            throws IOException {

        long timeIni = System.currentTimeMillis();

        /* 1. Read Configuration */

        String response;
        // Performs blocking requests, so it must be called off the UI thread; doInBackground is
        // its only caller. Any exception propagates to the catch there, which marks the load as
        // failed.
        OkHttpStuff request = new OkHttpStuff(Parameters.WcfUrl, TIMEOUT_INIT);
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", AndroidOperations.DeviceID);

        /* Read configuration **/
        response = request.syncGet("ReadConfiguration/", params);

        // Called with 5 from doInBackground, so progress goes 10 after the configuration, 15 after
        // the names and 20 after the plates.
        if (task != null) {
            initPosition = initPosition + 5;
            task.Update(initPosition);
        }

        /* Read result returned **/
        Gson gson = new Gson();

        // Every field below is copied into the global Parameters, so other screens read this
        // configuration after a successful load.
        ConfigurationData data = gson.fromJson(response, ConfigurationData.class);

        long timeFin = System.currentTimeMillis();
        Parameters.ECDinnerPassActive = data.DinnerPassActive;
        Parameters.TCRequestTableMember = data.RequestTableMember;
        Parameters.CurrentCurrencySymbol = data.CurrencySymbol;
        Parameters.CurrentCurrencyDecimals = data.CurrencyDecimals;
        Parameters.CurrentCashMethod = data.CurrentCashMethod;
        Parameters.TCAccessMode = data.AccesMode;
        Parameters.TCMenuConfig = data.MenuConfig;
        Parameters.ECDinnerMode = data.DinnerMode;
        Parameters.TCRequestTableName = data.RequestTableName;
        Parameters.TCNoLineOnNewArtMod = data.NoLineOnNewArtMod;
        Parameters.ECAskCancelTicketReason = data.AskCancelTicketReason;
        Parameters.ECAskDeleteOrderLineReason = data.AskDeleteOrderLineReason;
        Parameters.ECAskInviteReason = data.AskInviteReason;
        Parameters.ECDontPrintTicketUntilPreTicket = data.DontPrintTicketUntilPreTicket;
        Parameters.TCAskTableMembersOnTransfer = data.AskTableMembersOnTransfer;
        Parameters.CancelPredefinedTexts = data.CancelPredefinedTexts;
        Parameters.InvitePredefinedTexts = data.InvitePredefinedTexts;
        Parameters.ECShowLargeModifAndOptions = data.ShowLargeModifAndOptions;
        Parameters.QtyArticleMode = data.QtyArticleMode;
        Parameters.ECShowLimitInfo = data.ShowLimitInfo;
        Parameters.ECNoFreeTextModifier = data.NoFreeTextModifier;
        Parameters.VatIncluded = data.VatIncluded;

        /* 2. Read Dinner Mode Names and types */

        /* Read String names list from POS **/
        OkHttpStuff requestNames = new OkHttpStuff(Parameters.WcfUrl, TIMEOUT_INIT);
        Map<String, String> paramsNames = new HashMap<>();
        paramsNames.put("deviceid", AndroidOperations.DeviceID);

        // The same request object and parameters are reused for both dinner pass calls.
        String responseName = requestNames.syncGet("ReadDinnerPassNames/", paramsNames);


        Type listType = new TypeToken<List<String>>() {
        }.getType();
        List<String> dinnerPassNames = gson.fromJson(responseName, listType);

        if (task != null) {
            initPosition = initPosition + 5;
            task.Update(initPosition);
        }

        int ix = 0;
        // Copies at most the first eight names. Slots the server does not fill keep whatever an
        // earlier load left in them; the plate loop below works the same way.
        for (String name : dinnerPassNames) {
            if (ix < 8) {
                Parameters.ECDinnerPassNames[ix] = name;
                ix++;
            } else
                break;
        }

        /* Read integer Plate lists from POS **/

        String responsePlates;

        responsePlates = requestNames.syncGet("ReadDinnerPassPlates/", paramsNames);


        Type listTypeInt = new TypeToken<List<Integer>>() {
        }.getType();
        List<Integer> dinnerPassPlates = gson.fromJson(responsePlates, listTypeInt);

        if (task != null) {
            initPosition = initPosition + 5;
            task.Update(initPosition);
        }

        ix = 0;
        for (Integer i : dinnerPassPlates) {
            if (ix < 8) {
                Parameters.ECDinnerType[ix] = i;
                ix++;
            } else
                break;
        }

        /* 3. Read Currency Format to Parameters */

        try {
            // Builds patterns from the symbol and the decimal count; 2 decimals give "0.00", and
            // with a symbol S the money pattern is "S 0.00". If the symbol makes the pattern
            // invalid, DecimalFormat throws and the catch rebuilds the formats with a fixed
            // replacement symbol.
            Parameters.MoneyFormat = new DecimalFormat(
                    Parameters.CurrentCurrencySymbol + " 0."
                            + GetZeros(Parameters.CurrentCurrencyDecimals));
            Parameters.MoneyFormatNoSymbol = new DecimalFormat("0."
                    + GetZeros(Parameters.CurrentCurrencyDecimals));
            Parameters.QuantityFormat = new DecimalFormat("0."
                    + GetZeros(2));
        } catch (Exception e) {
            Parameters.CurrentCurrencySymbol = "\ufffd";
            Parameters.MoneyFormat = new DecimalFormat(
                    Parameters.CurrentCurrencySymbol + " 0."
                            + GetZeros(Parameters.CurrentCurrencyDecimals));
            Parameters.MoneyFormatNoSymbol = new DecimalFormat("0."
                    + GetZeros(Parameters.CurrentCurrencyDecimals));
            Parameters.QuantityFormat = new DecimalFormat("0."
                    + GetZeros(2));
        }
    }

    /**
     * Returns the given number of '0' characters; 0 or a negative count gives an empty string.
     */
    private String GetZeros(int decimals) {

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < decimals; i++)
            sb.append("0");

        return sb.toString();
    }

    /**
     * Load view and properties
     */
    class LoadViewTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {

            // A new dialog is made for every load because onPostExecute dismisses the previous
            // one. Its text names the host with the same PanicMode rule that InitializeData
            // applies.
            progressDialog = new ProgressDialog(MainActivity.this);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(getString(R.string.LoadingTitle));
            if (Parameters.PanicMode
                    && Parameters.WCFIpSec.trim().length() != 0)
                progressDialog.setMessage(getString(R.string.LoadingStep1)
                        + Parameters.WCFIpSec);
            else
                progressDialog.setMessage(getString(R.string.LoadingStep1)
                        + Parameters.WCFIp);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.ic_dialog_icon);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgress(0);
            progressDialog.show();

            // DeviceID must be set here, before doInBackground, because every request sends it as
            // "deviceid".
            AndroidOperations.DeviceID = android.provider.Settings.Secure
                    .getString(MainActivity.this.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID);

            Parameters.FileImagePath = getFilesDir().getParent() + "/images/";
            Parameters.FileImagePathRender = getFilesDir().getParent()
                    + "/imagesrender/";
            // Clears the result flags of the previous attempt; _serialOK and updateWarning are set
            // again by the background step.
            _backPressed = false;
            _loadOK = false;
            _wrongPassword = false;
            _txtVersion = findViewById(R.id.textViewMainVersion);
            _txtSerialNumber = findViewById(R.id.textViewSerialNumber);

            PackageManager pm = getPackageManager();
            versionCode = 1;
            PackageInfo info;
            try {

                info = pm.getPackageInfo(getPackageName(), 0);
                versionCode = info.versionCode;
                _txtVersion.setTextColor(Color.WHITE);
                _txtVersion.setText("v" + versionCode + "."
                        + AndroidOperations.versionPatch);

            } catch (PackageManager.NameNotFoundException e) {
                AndroidOperations.AppendLog("GetVersion:" + e.getMessage());
                e.printStackTrace();
            }

            _txtSerialNumber.setTextColor(Color.WHITE);
            _txtSerialNumber.setText("ID: "
                    + android.provider.Settings.Secure.getString(
                            MainActivity.this.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID));

        }

        /**
         * Runs the full load in a fixed order and publishes progress milestones of 1, 2, 5, 20, 65
         * when images load, then the article steps and finally 100. The image and option lists
         * must be read before LoadArticles, which merges them into the tree.
         */
        @Override
        protected Void doInBackground(Void... params) {

            int imagesOffSet = 20;
            boolean loadImages = false;

            System.gc();

            synchronized (this) {

                this.publishProgress(1);
                if (InitializeData() == true) {
                    this.publishProgress(2);
                    try {

                        /* start application **/
                        String startApp;
                        OkHttpStuff request = new OkHttpStuff(Parameters.WcfUrl, TIMEOUT_INIT);
                        Map<String, String> paramsStart = new HashMap<>();
                        paramsStart.put("deviceid", AndroidOperations.DeviceID);
                        paramsStart.put("versionapk", String.valueOf(versionCode));
                        startApp = request.syncPost("StartApplication", paramsStart);

                        // A non-numeric answer makes parseInt throw, and the catch below treats it
                        // as a failed load. The answers 0, -1 and 2 are handled specially; any
                        // other value lets the load continue.
                        int result = Integer.parseInt(startApp);

                        if (result == 0) {
                            _serialOK = false;
                            _loadOK = false;
                        } else {
                            updateWarning = 0;
                            if (result == -1) {
                                updateWarning = -1;
                                _serialOK = true;
                                _loadOK = false;

                            } else {

                                if (result == 2)
                                    updateWarning = 1;

                                // The background thread cannot touch the dialog, so the message
                                // text is changed through _handle on the UI thread.
                                _handle.sendEmptyMessage(R.string.LoadingStep2);

                                /* Check password if set **/
                                WcfOperations wcfUtil = new WcfOperations();
                                if (wcfUtil.CheckPassword(TIMEOUT_INIT) == false) {
                                    _loadOK = false;
                                    _wrongPassword = true;
                                } else {
                                    this.publishProgress(5);

                                    /* Read configuration parameters from POS **/
                                    ReadConfFromPos(this, 5);
                                    _handle.sendEmptyMessage(R.string.LoadingStep3);
                                    this.publishProgress(20);

                                    /* Create directories for imagen articles **/
                                    createImagesDir(Parameters.FileImagePath);
                                    createImagesDir(Parameters.FileImagePathRender);

                                    /* Check to load new image articles **/

                                    if (AndroidOperations.CacheCleared == true
                                            || wcfUtil
                                                    .CheckToLoadImages(TIMEOUT_INIT) == true) {
                                        /* Read articles images from POS **/
                                        wcfUtil.ReadArticlesImages(this, 20, true, TIMEOUT_INIT);
                                        wcfUtil.SetArticlesLoaded(TIMEOUT_INIT);
                                        _handle.sendEmptyMessage(R.string.LoadingStep4);
                                        this.publishProgress(65);
                                        imagesOffSet = 65;
                                        loadImages = true;

                                    }

                                    /* Get employee images **/
                                    if (Employee.EmployeeImageMap == null || Employee.EmployeeImageMap.size() == 0)
                                        wcfUtil.GetEmployeeImages(TIMEOUT_INIT);

                                    /* Get Shortcuts **/
                                    wcfUtil.GetShortCuts(TIMEOUT_INIT);

                                    /* Get Modifier lists **/
                                    wcfUtil.GetModifierLists(TIMEOUT_INIT);

                                    /* Get Option lists **/
                                    wcfUtil.GetOptionLists(TIMEOUT_INIT);
                                    _handle.sendEmptyMessage(R.string.LoadingStep5);
                                    imagesOffSet = imagesOffSet + 2;
                                    this.publishProgress(imagesOffSet);

                                    /* Read articles **/
                                    if (loadImages || Parameters.ItemNormal.GetTotalItems() == 0) {
                                        Parameters.ItemNormal = new Item();
                                        LoadArticles(-1, this, imagesOffSet);
                                    }

                                    /*Get currencies list from pos **/
                                    wcfUtil.GetCurrencyList(TIMEOUT_INIT);


                                    _handle.sendEmptyMessage(R.string.LoadingStep6);
                                    this.publishProgress(100);

                                    _loadOK = true;

                                }
                            }
                        }

                    } catch (Exception e) {
                        // ----- Some error loading data
                        AndroidOperations.AppendLog("LoadViewTask:" + e.getMessage());

                        // Any error during loading empties the article tree so that the next
                        // successful load rebuilds it, and clears updateWarning so no update
                        // dialog appears.
                        Parameters.ItemNormal = new Item();
                        _loadOK = false;
                        updateWarning = 0;
                    }
                } else
                    _loadOK = false;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // On failure, Config stays enabled while Start and Disconnect are disabled, so the
            // user can still change the server address.
            progressDialog.dismiss();

            if (_btnStart != null)
                _btnStart.setVisibility(View.VISIBLE);
            if (_btnConfig != null)
                _btnConfig.setVisibility(View.VISIBLE);
            if (_btnDisconnect != null)
                _btnDisconnect.setVisibility(View.VISIBLE);

            if (_loadOK == false) {

                // After the increment, the first ten failures use the 1.5 s timer and from the
                // eleventh on the 6 s timer is used.
                TRY_RECONNECT++;
                // ----- Show message and disable controls
                if (_txtState != null) {
                    _txtState.setText(R.string.MainActivityNoConnect);
                    _txtState.setTextColor(Color.RED);
                    _txtState.setVisibility(View.VISIBLE);
                }
                if (_btnStart != null)
                    _btnStart.setEnabled(false);
                if (_btnDisconnect != null)
                    _btnDisconnect.setEnabled(false);

                // Only the ordinary connection failure retries. A wrong password, a required
                // update or a rejected serial stop the timers and leave the user with a message.
                if (_wrongPassword == true) {
                    cdTimer.cancel();
                    cdTimerShort.cancel();
                    AndroidOperations util = new AndroidOperations(
                            MainActivity.this);
                    util.ShowMessage(getString(R.string.Warning),
                            getString(R.string.WrongMasterPWD));
                    _txtRecon.setText("");
                } else {

                    if (_serialOK) {
                        _txtRecon.setVisibility(View.VISIBLE);

                        if (updateWarning == -1) {
                            cdTimer.cancel();
                            cdTimerShort.cancel();
                            AndroidOperations util = new AndroidOperations(
                                    MainActivity.this);
                            util.ShowMessage(getString(R.string.Warning),
                                    getString(R.string.UpdateRequired));
                            _txtRecon.setText("");
                        } else {

                            // Flipping PanicMode makes the next InitializeData build the URL from
                            // the other host.
                            Parameters.PanicMode = !Parameters.PanicMode;

                            if (TRY_RECONNECT < 11)
                                cdTimerShort.start();
                            else
                                cdTimer.start();
                        }
                    } else {
                        // -- Cancel reconnection time an show error message
                        cdTimer.cancel();
                        cdTimerShort.cancel();
                        _txtRecon.setText("");
                        AndroidOperations util = new AndroidOperations(
                                MainActivity.this);
                        util.ShowMessage(getString(R.string.Warning),
                                getString(R.string.LicenseMax));
                    }
                }
            } else {
                // ----- Show buttons for clicking
                Parameters.SerialOk = true;
                if (_txtState != null) {
                    _txtState.setText(R.string.MainActivityConnect);
                    _txtState.setTextColor(Color.GREEN);
                    _txtState.setVisibility(View.VISIBLE);
                }
                if (_btnStart != null)
                    _btnStart.setEnabled(true);
                if (_btnDisconnect != null)
                    _btnDisconnect.setEnabled(true);
                if (_txtRecon != null)
                    _txtRecon.setVisibility(View.INVISIBLE);

                if (updateWarning == 1) {
                    AndroidOperations util = new AndroidOperations(
                            MainActivity.this);
                    util.ShowMessage(getString(R.string.Warning),
                            getString(R.string.UpdateAvailable));
                }

                TRY_RECONNECT = 0;
                // Completes the restart requested through RESULT_FIRST_USER by entering the
                // employee screen with autologin.
                if (_restartFromFail == true) {
                    _restartFromFail = false;
                    StartEmployee(true);
                }

            }

            // Runs in both outcomes, so a Start tap blocked during a reload works again.
            _pressed = false;

        }

        /**
         * Lets MainActivity methods such as LoadArticles and ReadConfFromPos report progress,
         * since publishProgress is protected and only callable from the task itself.
         */
        public void Update(int value) {
            publishProgress(value);
        }
    }

    /**
     * Result when comming back from another activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // Every return from a child screen re-enables the Start button logic.
        _pressed = false;

        // Checked before the request code, so a RESULT_FIRST_USER from any child triggers a reload
        // and a later automatic start. This happens only when _txtState was found in the layout.
        if (resultCode == RESULT_FIRST_USER) {
            // ----- Callback of failed connection
            if (_txtState != null) {
                _txtState.setText(R.string.MainActivityNoConnect);
                _txtState.setTextColor(Color.RED);
                _txtState.setVisibility(View.VISIBLE);
                _restartFromFail = true;
                AndroidOperations.AppendLog("Restarting APP");
                new LoadViewTask().execute();
            }
        } else if (requestCode == 1) {
            // A saved Configuration screen may have changed the host or the port, so the whole
            // load runs again.
            if (resultCode == Activity.RESULT_OK) {

                new LoadViewTask().execute();

            }
        } else if (requestCode == 2) {
            // ----- Password request, continue loading configuration page if
            // ok
            if (resultCode == RESULT_OK) {
                // ----- Password ok, continue to configuration
                startActivityForResult(new Intent(this, Configuration.class),
                        1);
            } else {
                // The Config tap cancelled the timers, so a cancelled password restarts the retry
                // loop when no load has succeeded. Here the short timer is used only while fewer
                // than five failures have occurred.
                if (_loadOK == false) {
                    Parameters.PanicMode = !Parameters.PanicMode;
                    if (TRY_RECONNECT < 5)
                        cdTimerShort.start();
                    else
                        cdTimer.start();
                }
            }
        } else if (requestCode == 1011) {
            // Request 1011 forwards the outcome to the callback stored in
            // AndroidOperations.PermissionResultCallBack.
            if (resultCode == RESULT_OK) {
                AndroidOperations.PermissionResultCallBack.Ok();
            } else {
                AndroidOperations.PermissionResultCallBack.NotOk();
            }
        }
    }

}
