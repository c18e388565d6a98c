/*
 * Settings screen that loads the static Parameters values into its widgets. On Accept it writes
 * the edited values back to Parameters and saves them to the default SharedPreferences. It also
 * starts the built-in printer through V1Printer, and a failed run or a reported exception hides
 * the internal-printer checkbox and switches Parameters.InternalPrinter off. Accept, Cancel and
 * the clear-cache button check the shared _pressed flag to ignore repeated taps. The clear-cache
 * button empties the two image folders named in Parameters and sets
 * AndroidOperations.CacheCleared.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.sunmi.controller.ICallback;
import com.sunmi.impl.V1Printer;

import java.io.File;

/**
 * Configuración de la aplicación
 * Archivo de propiedades que se almacenan en el dispositivo
 * Son todos los campos de configuración
 */

public class Configuration extends Activity {
    /**
     * Tap guard that the Accept and Cancel handlers set and that the clear-cache handler checks.
     */
    private boolean _pressed;
    private ICallback callback;
    /**
     * The printer and its callback are kept as fields, so they stay referenced for as long as the
     * activity.
     */
    private V1Printer printer;

    /**
     * System call
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configuration);
        _pressed = false;
        Button btnAccept = findViewById(R.id.confAccept);
        Button btnCancel = findViewById(R.id.confCancel);
        final TextView textIp = findViewById(R.id.confTextIP);
        final TextView textPort = findViewById(R.id.confTextPort);
        final TextView textSize = findViewById(R.id.confTextFontSize);
        final TextView textColumns = findViewById(R.id.confTextColumns);
        final CheckBox chkPayMethod = findViewById(R.id.confCheckPayMethods);
        final CheckBox chkDontPay = findViewById(R.id.confCheckCanPay);
        Button btnClearCache = findViewById(R.id.contBtnClearCache);
        final TextView textPass = findViewById(R.id.confTextPassword);
        final CheckBox chkLineTool = findViewById(R.id.confCheckLineTool);
        final TextView textTimeOut = findViewById(R.id.confTextTimeOut);
        final CheckBox chkVMode = findViewById(R.id.confCheckVMode);
        final Button sendLog = findViewById(R.id.confSendLog);
        final RadioButton radioOffline = findViewById(R.id.confRadio1);
        final CheckBox checkPrinter = findViewById(R.id.confIntPrinter);
        final TextView textIpSec = findViewById(R.id.confTextIPBak);
        final CheckBox checkTableCustomerSel = findViewById(R.id.confCheckTableCustomerSel);
        final CheckBox checkShowTableNames = findViewById(R.id.confCheckShowTableNames);
        final CheckBox checkShowGoButton = findViewById(R.id.confCheckShowGoButton);
        final CheckBox checkHideMenuGoCourses = findViewById(R.id.confCheckHideMenuGoCourses);
        final CheckBox checkHideKitchenMessage = findViewById(R.id.confCheckHideKitchenMessage);
        final CheckBox checkShowOfficialTip = findViewById(R.id.confCheckShowOfficialTip);

        //Initializacion de los datos
        textIp.setText(Parameters.WCFIp);
        textPort.setText(Parameters.WCFPort);
        textSize.setText(String.valueOf(Parameters.SizeFont));
        textColumns.setText(String.valueOf(Parameters.ArticleColumns));
        chkPayMethod.setChecked(Parameters.UsePaymentMethods);
        chkDontPay.setChecked(Parameters.DontAllowPays);
        textPass.setText(Parameters.Password);
        chkLineTool.setChecked(Parameters.ShowLineToolBar);
        // Parameters.WcfTimeOut holds milliseconds, but the field shows seconds: 30000 appears as
        // 30, and integer division drops any remainder, so 2500 shows as 2.
        textTimeOut.setText(String.valueOf(Parameters.WcfTimeOut / 1000));
        chkVMode.setChecked(Parameters.VerticalMode);
        radioOffline.setChecked(Parameters.ModeOffline);
        checkPrinter.setChecked(Parameters.InternalPrinter);
        textIpSec.setText(Parameters.WCFIpSec);
        checkTableCustomerSel.setChecked(Parameters.TableCustomerSel);
        checkShowTableNames.setChecked(Parameters.ShowTableNames);
        checkShowGoButton.setChecked(Parameters.ShowGoButton);
        checkHideMenuGoCourses.setChecked(Parameters.HideMenuGoCourses);
        checkHideKitchenMessage.setChecked(Parameters.HideKitchenMessage);
        checkShowOfficialTip.setChecked(Parameters.ShowOfficialTip);

        // The send-log button is always hidden on this screen.
        sendLog.setVisibility(View.GONE);

        //Preparación de la impresora
        printer = new V1Printer(this);
        // Only failure matters here. A false run result or any raised exception hides the printer
        // option, and returned strings are ignored.
        callback = new ICallback() {
            @Override
            public void onRunResult(boolean b) {
                if (!b)
                    HideInternalPrinter();
            }

            @Override
            public void onReturnString(String s) {
            }

            @Override
            public void onRaiseException(int i, String s) {
                HideInternalPrinter();
            }
        };
        printer.setCallback(callback);
        // Initialising the printer and asking for its serial number and version act as probes;
        // their results arrive through the callback, where only a failure has an effect.
        printer.printerInit();
        printer.getPrinterSerialNo();
        printer.getPrinterVersion();

        //añadiendo Listener al boton aceptar
        btnAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    if (_pressed) return;
                    else _pressed = true;
                    //Sin conexión y el botón Go no pueden estar activos a la vez
                    if(radioOffline.isChecked()){
                        checkShowGoButton.setChecked(false);

                    }
                    // An empty port falls back to 8081. It is written into the field, so the same
                    // value is read into Parameters and saved.
                    if (textPort.getText().toString().length() == 0)
                        textPort.setText("8081");
                    //Almacen de variables en memoria
                    Parameters.WCFIp = textIp.getText().toString().trim();
                    Parameters.WCFPort = textPort.getText().toString();
                    // parseInt throws on empty or non-numeric text, and the catch below only shows
                    // a toast. Fields assigned above the failing one keep their new values in
                    // memory, but nothing is written to preferences.
                    Parameters.SizeFont = Integer.parseInt(textSize.getText().toString());
                    Parameters.ArticleColumns = Integer.parseInt(textColumns.getText().toString());
                    Parameters.Password = textPass.getText().toString();
                    // The service URL is built from the trimmed IP, the port and the fixed
                    // /dstwcf/ path. It is not saved itself, only the IP and port are, so it has
                    // to be rebuilt from those wherever they are loaded.
                    Parameters.WcfUrl = "http://" + Parameters.WCFIp + ":" + Parameters.WCFPort + "/dstwcf/";
                    Parameters.UsePaymentMethods = chkPayMethod.isChecked();
                    Parameters.DontAllowPays = chkDontPay.isChecked();
                    Parameters.ShowLineToolBar = chkLineTool.isChecked();
                    // The seconds typed by the user are converted back to milliseconds, so 30
                    // becomes 30000.
                    Parameters.WcfTimeOut = Integer.parseInt(textTimeOut.getText().toString()) * 1000;
                    Parameters.VerticalMode = chkVMode.isChecked();
                    Parameters.ModeOffline = radioOffline.isChecked();
                    Parameters.InternalPrinter = checkPrinter.isChecked();
                    Parameters.WCFIpSec = textIpSec.getText().toString().trim();
                    Parameters.TableCustomerSel = checkTableCustomerSel.isChecked();
                    Parameters.ShowTableNames = checkShowTableNames.isChecked();
                    Parameters.ShowGoButton = checkShowGoButton.isChecked();
                    Parameters.HideMenuGoCourses = checkHideMenuGoCourses.isChecked();
                    Parameters.HideKitchenMessage = checkHideKitchenMessage.isChecked();
                    Parameters.ShowOfficialTip = checkShowOfficialTip.isChecked();

                    //Se almacenan las configuraciones en un fichero de properties del dispositivo
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Configuration.this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("ip", Parameters.WCFIp);
                    editor.putString("port", Parameters.WCFPort);
                    editor.putInt("sizefont", Parameters.SizeFont);
                    editor.putInt("columns", Parameters.ArticleColumns);
                    editor.putBoolean("usepaymethods", Parameters.UsePaymentMethods);
                    editor.putString("password", Parameters.Password);
                    editor.putBoolean("showlinetoolbar", Parameters.ShowLineToolBar);
                    editor.putInt("timeout", Parameters.WcfTimeOut);
                    editor.putBoolean("dontallowpay", Parameters.DontAllowPays);
                    editor.putBoolean("vmode", Parameters.VerticalMode);
                    editor.putBoolean("offlinemode", Parameters.ModeOffline);
                    editor.putBoolean("internalprinter", Parameters.InternalPrinter);
                    editor.putString("ipsec", Parameters.WCFIpSec);
                    editor.putBoolean("tablecustomersel", Parameters.TableCustomerSel);
                    editor.putBoolean("showtablenames", Parameters.ShowTableNames);
                    editor.putBoolean("showgobutton", Parameters.ShowGoButton);
                    editor.putBoolean("hidemenugocourses", Parameters.HideMenuGoCourses);
                    editor.putBoolean("hidekitchenmessage", Parameters.HideKitchenMessage);
                    editor.putBoolean("showofficialtip", Parameters.ShowOfficialTip);

                    // apply() writes in the background. The rest of the app already sees the new
                    // values because Parameters was updated above.
                    editor.apply();

                    // RESULT_OK is set only after a successful save. Cancel finishes without
                    // setting a result, so the caller gets the default RESULT_CANCELED.
                    Configuration.this.setResult(RESULT_OK);
                    Configuration.this.finish();
                } catch (Exception x) {
                    Toast.makeText(Configuration.this, "Can not store data", Toast.LENGTH_SHORT).show();
                }
                // Clearing the guard lets Accept be retried after a parse or save failure.
                _pressed = false;
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_pressed) return;
                else _pressed = true;
                Configuration.this.finish();
            }
        });

        //Limpieza de la caché
        btnClearCache.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_pressed) return;
                // The flag is set before any file is deleted, even when neither folder exists.
                AndroidOperations.CacheCleared = true;
                File dir = null;
                String path = Parameters.FileImagePath;
                dir = new File(path);
                // Only the folder's direct entries are deleted; the folder itself is kept, and a
                // subfolder that still has content is not removed by File.delete.
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (int i = 0; i < children.length; i++)
                        new File(dir, children[i]).delete();
                }
                // The render image folder is emptied in the same way.
                path = Parameters.FileImagePathRender;
                dir = new File(path);
                if (dir.isDirectory()) {
                    String[] children = dir.list();
                    for (int i = 0; i < children.length; i++)
                        new File(dir, children[i]).delete();
                }
                Toast.makeText(Configuration.this, R.string.ClearCacheOK, Toast.LENGTH_SHORT).show();
                _pressed = false;
            }
        });
    }

    /**
     * Oculta la impresora integrada
     */
    private void HideInternalPrinter() {
        // INVISIBLE hides the box but keeps its space in the layout. Unchecking it means a later
        // Accept also stores false for InternalPrinter.
        CheckBox confIntPrinter = findViewById(R.id.confIntPrinter);
        confIntPrinter.setVisibility(View.INVISIBLE);
        confIntPrinter.setChecked(false);
        Parameters.InternalPrinter = false;
    }
}
