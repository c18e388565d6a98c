package dst.net.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.FreezeSalesOrderLineModifier;
import dst.net.jsonObj.GenericResult;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the current sale's lines and runs the register menu actions. Disconnect and empty-response
 * paths finish with result code 1; a completed cancellation finishes with RESULT_OK.
 */
public class ShowRegisterAct extends Activity {
    private RegisterLinesAdapter m_adapter;
    private ListView _registerLines;
    private boolean _pressed;
    private WcfOperations _wcf;
    private AndroidOperations _andOP;
    private ItemDataNode _selectedItem;
    private boolean _screenDelete = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rebuilt on every menu selection, before any of the actions below use it.
        _andOP = new AndroidOperations(this);
        switch (item.getItemId()){
            case R.id.regOpt1CancelSale:{
                removeSale_Step1();
                return true;
            }
            case R.id.regOpt5ChangeSale:{
                AskDoChangeTableSale();
                return true;
            }
            case R.id.regOpt6DinersNums:{
                AskTableMembers(false);
                return true;
            }
            case R.id.regOpt8SubOrder:{
               AskCreateSubOrder();
                return true;
            }
            case R.id.regOpt9Fax:{
                AskFaxPrinter();
                return true;
            }
            case R.id.regOpt10KitchenMessage:{
                AskKitchenMessage();
                return true;
            }
            // Returning true marks the selection as handled; this option does nothing else.
            case R.id.regOpt11Back:{
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void AskMenu(){
        // Returns silently when there is no line at the selected position.
        if(_registerLines.getItemAtPosition(m_adapter.getPosition()) == null){
            return;
        }
        FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
        // Only a menu header line (Menu > 0 and not MenuPart) can be edited as a menu. Menu parts
        // and plain articles get an error message instead.
        if ((line.Menu > 0) && !line.MenuPart) {
            ItemDataNode itemNode = Parameters.ItemNormal.GetArticle(line.Article);
            ShowMenu(line.IdLine, itemNode, line.Quantity);
        } else {
            _andOP.ShowMessage(this, getString(R.string.EditMenuTitle), getString(R.string.EditMenuTitleError));
        }
    }

    private void AskFaxPrinter(){
        Intent i = new Intent(ShowRegisterAct.this, FaxPrinterAct.class);
        // Request code 12 identifies the fax printer result.
        startActivityForResult(i, 12);
    }

    private void AskSaleNumber(){
        Intent i = new Intent(ShowRegisterAct.this, RecoverSaleAct.class);
        startActivityForResult(i, 15);
    }

    private void AskKitchenMessage(){
        // The availability check runs only online. A non-empty answer is shown as a warning and
        // stops the action. An IOException is only printed, and the flow goes on.
        if(!Parameters.ModeOffline){
            try{
                String res = _wcf.CheckAvailability(5000);
                if(res != null && res.length() > 0){
                    _andOP.ShowMessage(this, getString(R.string.Warning) + ":",res);
                    return;
                }
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }

        OkHttpStuff.CallbackResult cr = new OkHttpStuff.CallbackResult() {
            @Override
            public void CallbackOk(String r, Object data) {
                // The response is a JSON boolean. False opens the kitchen message screen; true
                // shows the license message instead.
                boolean lic = new Gson().fromJson(r, boolean.class);
                if(!lic){
                    Intent i = new Intent(ShowRegisterAct.this, KitchenMessageAct.class);
                    startActivityForResult(i, 11);
                } else {
                    // Posted with runOnUiThread so the dialog is shown on the UI thread.
                    runOnUiThread(() -> _andOP.ShowMessage(ShowRegisterAct.this,
                            getString(R.string.LicenseTitle), getString(R.string.LicenseDescription)));
                }
            }

            @Override
            public void CallbackFailure() {
                // On failure the activity closes with result code 1, the same code used on the
                // other disconnect paths.
                AndroidOperations.AppendLog("ShowRegisterAct - DISCONNECT");
                ShowRegisterAct.this.setResult(1);
                ShowRegisterAct.this.finish();
            }
        };
        _wcf.IsLite(cr, ShowRegisterAct.this);
    }

    private void AskModifiers() {
        // A position equal to or past the count means no line is selected.
        if ((m_adapter.getPosition() >= m_adapter.getCount()) || (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)) {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        } else {
            if(_registerLines.getItemAtPosition(m_adapter.getPosition()) == null){
                return;
            }
            final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
            // A menu header cannot take modifiers. A menu part is resolved against its own menu's
            // article list, not the normal catalogue.
            if ((line.Menu > 0) && !line.MenuPart) {
                _andOP.ShowMessage(this, getString(R.string.EditModifiers), getString(R.string.EditModifiersMenu));
            } else if (line.Menu > 0) {
                // Find the header line of the menu this part belongs to
                FreezeSalesOrderLine menuHeader = null;
                // Takes the first non-part line with the same Menu number as the header and starts
                // a menu transaction on its IdLine. If no header is found, nothing further
                // happens.
                for (int i = 0; i < _registerLines.getCount(); i++) {
                    FreezeSalesOrderLine menuLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);
                    if (menuLine.Menu == line.Menu && !menuLine.MenuPart) {
                        AndroidOperations.StartMenuTransaction(menuLine.IdLine);
                        menuHeader = menuLine;
                        break;
                    }
                }
                if (menuHeader != null) {
                    // Offline, the menu articles come from the cached header article's MenuLines.
                    // Online, they are fetched from the server. Either way Parameters.ItemMenu is
                    // replaced before the part's article is looked up in it.
                    if (Parameters.ModeOffline) {
                        try {
                            Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(menuHeader.Article).MenuLines));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ItemDataNode nodeItem = Parameters.ItemMenu.GetArticle(line.Article);
                        AskModifiers_Step2(nodeItem, line, true);
                    } else {
                        OkHttpStuff.CallbackResult cr = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String resultELM, Object data) {
                                Type t = new TypeToken<List<ItemDataNode>>() {
                                }.getType();
                                final List<ItemDataNode> list = new Gson().fromJson(resultELM, t);
                                // Applied to the fetched list before it is wrapped in an Item.
                                AndroidOperations.getOptModInfo(list);
                                try {
                                    Parameters.ItemMenu = new Item(list);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ItemDataNode nodeItem = Parameters.ItemMenu.GetArticle(line.Article);
                                        AskModifiers_Step2(nodeItem, line, true);
                                    }
                                });
                            }

                            @Override
                            public void CallbackFailure() {
                                AndroidOperations.AppendLog("ShowRegisterAct: AskModifiers - DISCONNECT");
                            }
                        };
                        _wcf.GetMenuArticles(menuHeader.Article, cr, this);
                    }
                }
            } else {
                // A plain line is looked up in the normal catalogue, with fromMenu set to false.
                AskModifiers_Step2(Parameters.ItemNormal.GetArticle(line.Article), line, false);
            }
        }
    }

    private void AskModifiers_Step2(ItemDataNode node, FreezeSalesOrderLine line, boolean fromMenu) {
        Intent intent = new Intent(this, ModifiersSelectAct.class);
        // _selectedItem is reset and holds only the article number for this screen.
        _selectedItem = new ItemDataNode();
        _selectedItem.Number = line.Article;
        intent.putExtra("idLine", line.IdLine);
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename", line.Description);
        intent.putExtra("fromMenu", fromMenu);
        // The mandatoryModifiers extra is left out when the article is not in the catalogue.
        if(node != null){
            intent.putExtra("mandatoryModifiers", node.NumMandatoryModifiers);
        }
        // The line's current modifiers are passed as two parallel lists in the same order, so
        // index i of each describes the same modifier.
        ArrayList<Integer> numbers = new ArrayList<>();
        ArrayList<String> desc = new ArrayList<>();
        for(FreezeSalesOrderLineModifier mod : line.Modifiers){
            numbers.add(mod.Modifier);
            desc.add(mod.Description);
        }
        intent.putExtra("lineModifiersNumber", numbers);
        intent.putExtra("lineModifiersDesc", desc);
        // Reset to an empty list before the selection screen opens, so no earlier selection is
        // carried over.
        Parameters.ModifiersArticle = new ArrayList<>();
        startActivityForResult(intent, 7);
    }

    private void AskOptions() {
        if ((m_adapter.getPosition() >= m_adapter.getCount()) || (_registerLines.getItemAtPosition(m_adapter.getPosition()) == null)) {
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        } else {
            if(_registerLines.getItemAtPosition(m_adapter.getPosition()) == null){
                return;
            }

            final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
            // Same header rule as for modifiers: options are edited per menu part, never on the
            // header.
            if ((line.Menu > 0) && !line.MenuPart) {
                _andOP.ShowMessage(this, getString(R.string.EditOptionals), getString(R.string.EditOptionalsMenu));
            } else if (line.Menu > 0) {
                // Find the header line of the menu this part belongs to
                FreezeSalesOrderLine menuHeader = null;
                for (int i = 0; i < _registerLines.getCount(); i++) {
                    FreezeSalesOrderLine menuLine = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(i);
                    if (menuLine.Menu == line.Menu && !menuLine.MenuPart) {
                        AndroidOperations.StartMenuTransaction(menuLine.IdLine);
                        menuHeader = menuLine;
                        break;
                    }
                }

                if (menuHeader != null) {
                    if (Parameters.ModeOffline) {
                        try {
                            Parameters.ItemMenu = new Item(Arrays.asList(Parameters.ItemNormal.GetArticle(menuHeader.Article).MenuLines));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        ItemDataNode nodeItem = Parameters.ItemMenu.GetArticle(line.Article);
                        AskOptions_Step2(nodeItem, line, true);
                    } else {
                        OkHttpStuff.CallbackResult cr = new OkHttpStuff.CallbackResult() {
                            @Override
                            public void CallbackOk(String resultELM, Object data) {
                                Type t = new TypeToken<List<ItemDataNode>>() {
                                }.getType();
                                final List<ItemDataNode> list = new Gson().fromJson(resultELM, t);
                                AndroidOperations.getOptModInfo(list);
                                try {
                                    Parameters.ItemMenu = new Item(list);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                ItemDataNode nodeItem = Parameters.ItemMenu.GetArticle(line.Article);
                                ShowRegisterAct.this.runOnUiThread(()-> AskOptions_Step2(nodeItem, line, true));
                            }

                            @Override
                            public void CallbackFailure() {
                                AndroidOperations.AppendLog("ShowRegisterAct: AskOptions - DISCONNECT");
                            }
                        };
                        _wcf.GetMenuArticles(menuHeader.Article, cr, this);
                    }
                }
            } else {
                AskOptions_Step2(Parameters.ItemNormal.GetArticle(line.Article), line, false);
            }
        }
    }

    private void AskOptions_Step2(ItemDataNode node, FreezeSalesOrderLine line, boolean fromMenu) {
        // Options are offered only when the article exists and has at least one ChildOptions
        // entry; otherwise a message is shown.
        if ((node != null) && (node.ChildOptions != null) && (node.ChildOptions.length != 0)) {
            Intent intent;
            int maxOpts = AndroidOperations.GetNumMaxOptions(node);
            // A maximum of exactly 1 opens the single-choice screen. Any other value, including 0,
            // opens the multi-choice screen.
            if (maxOpts != 1) {
                intent = new Intent(this, MultiOptionalAct.class);
            } else {
                intent = new Intent(this, SingleOptionalAct.class);
            }
            this._selectedItem = new ItemDataNode();
            _selectedItem.Number = line.Article;
            _selectedItem.Price = line.Price;
            _selectedItem.Piece = line.Piece;
            this._selectedItem.NumMaxOptions = maxOpts;
            intent.putExtra("idLine", line.IdLine);
            intent.putExtra("article", _selectedItem.Number);
            intent.putExtra("price", _selectedItem.Price);

            // Strip the options suffix from the description when the line has options
            int indLast = line.Description.lastIndexOf("/ ");
            String tmpArtDesc = line.Description;
            // Example: "Cola / Ice" with options becomes "Cola ", keeping the space before the
            // slash. A line with no options keeps its full description even if it contains "/ ".
            if(indLast > -1){
                if(line.Options.length > 0){
                    tmpArtDesc = line.Description.substring(0, indLast);
                }
            }
            intent.putExtra("articleDescription", tmpArtDesc);
            intent.putExtra("numMaxOptions", maxOpts);
            intent.putExtra("frommenu", fromMenu);
            intent.putExtra("piece", line.Piece);
            // The shared list is reused: it is cleared and refilled with the line's current
            // options, so the screen starts from them.
            if(Parameters.OptionsArticle == null) {
                Parameters.OptionsArticle = new ArrayList<>();
            }
            Parameters.OptionsArticle.clear();
            Parameters.OptionsArticle.addAll(Arrays.asList(line.Options));
            startActivityForResult(intent, 8);
        } else {
            _andOP.ShowMessage(this, getString(R.string.Options), getString(R.string.OptionsNoArticle));
        }
    }

    private void removeSale_Step1(){
        // Needs permission 44. The first cancellation step runs before _andOP is rebuilt.
        AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                RemoveSaleActionStep1();
                _andOP = new AndroidOperations(ShowRegisterAct.this);
            }

            @Override
            public void NotOk() {

            }
        }, 44);
    }

    private void RemoveSaleActionStep1(){
        OkHttpStuff http = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deviceid", AndroidOperations.DeviceID);
        String r;
        try{
            r = http.syncGet("CancelSaleStep1/",
                    parameters);
            // An empty or null response is logged and finishes with result code 1.
            if(r == null || r.equals("")){
                AndroidOperations.AppendLog("Restarting from RemoveSale Step1");
                ShowRegisterAct.this.setResult(1);
                ShowRegisterAct.this.finish();
            }
            GenericResult result = new Gson().fromJson(r, GenericResult.class);
            // Result 0 asks for confirmation. Result 1 finishes with RESULT_OK. Any other value
            // leaves the screen as it is.
            if(result.Result == 0){
                RemoveSaleAsk();
            }else if(result.Result == 1){
                ShowRegisterAct.this.setResult(RESULT_OK);
                ShowRegisterAct.this.finish();
            }
        }catch(Exception e){
            AndroidOperations.AppendLog("RemoveSale Step1:" + e.getMessage());
            ShowRegisterAct.this.setResult(1);
            ShowRegisterAct.this.finish();
        }
    }

    private void RemoveSaleActionStep2(){
        // When a cancel reason is required, it is picked in PredefinedTextsAct (type 1, request
        // 17). Otherwise the second step is sent with an empty reason.
        if(Parameters.ECAskCancelTicketReason){
            Intent intent = new Intent(ShowRegisterAct.this, PredefinedTextsAct.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, 17);
        }else{
            RemoveSaleActionStep3("");
        }
    }

    private void RemoveSaleActionStep3(String reason){
        OkHttpStuff http = new OkHttpStuff(Parameters.WcfUrl);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("deviceid", AndroidOperations.DeviceID);
        parameters.put("reason", reason);
        String r;
        try{
            r = http.syncGet("CancelSaleStep2/",
                    parameters);
            if(r == null || r.equals("")){
                AndroidOperations.AppendLog("Restart from RemoveSaleStep2");
                ShowRegisterAct.this.setResult(1);
                ShowRegisterAct.this.finish();
            }
            GenericResult result = new Gson().fromJson(r, GenericResult.class);
            // Only Result 1 closes the activity. Any other value keeps the sale on screen.
            if(result.Result == 1){
                ShowRegisterAct.this.setResult(RESULT_OK);
                finish();
            }
        }catch(Exception e){
            AndroidOperations.AppendLog("RemoveSaleStep2:" + e.getMessage());
            ShowRegisterAct.this.setResult(1);
            ShowRegisterAct.this.finish();
        }
    }

    private void RemoveSaleAsk(){
        DialogInterface.OnClickListener ACDialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        RemoveSaleActionStep2();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_dialog_icon);
        // Not cancelable, so the user has to answer. No does nothing.
        builder.setMessage(R.string.ShowRegisterAskCancel).
                setPositiveButton(R.string.Yes, ACDialogClickListener).setNegativeButton(R.string.No, ACDialogClickListener).
                setCancelable(false).
                show();
    }

    private void AskDoChangeTableSale() {
        // Moving the sale to another table needs permission 48.
        AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
            @Override
            public void Ok() {
                DoChangeTableSale_Action();
            }

            @Override
            public void NotOk() {

            }
        }, 48);
    }

    private void DoChangeTableSale_Action(){
        // The transfer is offered only when the sale has at least one line.
        if (AndroidOperations.OrderData.SaleLines.size() > 0) {
            if (!Parameters.ModeOffline) {
                try {
                    String res = _wcf.CheckAvailability(5000);
                    if (res != null && res.length() > 0) {
                        _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning) + ":", res);
                        return;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Intent i = new Intent(ShowRegisterAct.this, TableTransferAct.class);
            startActivityForResult(i, 3);
        } else {
            _andOP.ShowMessage(ShowRegisterAct.this, getString(R.string.Warning), getString(R.string.EmptyLines));
        }
    }

    private void AskRemoveLine(){
        if ((m_adapter.getPosition() < m_adapter.getCount()) && (_registerLines.getItemAtPosition(m_adapter.getPosition()) != null)) {
            final FreezeSalesOrderLine line = (FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition());
            // Menu parts cannot be removed on their own; _pressed is cleared so another press is
            // accepted.
            if(line.MenuPart){
                Toast.makeText(this, R.string.CannotEditMenuPart, Toast.LENGTH_LONG).show();
                this._pressed = false;
                return;
            }
            // Captured before any editing, so RemoveLineAction gets the quantity the line had when
            // removal started.
            final double qtyOriginal = line.Quantity;

            _screenDelete = false;
            // A line already printed in kitchen needs permission 46. If the adapter's count is
            // exactly 1, it also needs 44, and a line with Printed set also needs 47. The checks
            // run nested in that order, and a NotOk at any level stops the removal.
            if(line.PrintedInKitchen){
                AndroidOperations.CheckPermission(this, new AndroidOperations.PermissionResult() {
                    @Override
                    public void Ok() {
                        if(m_adapter.getCountNoMenuPartsAndPrintedInKitchen() == 1){
                            AndroidOperations.PermissionResult fnc = new AndroidOperations.PermissionResult() {
                                @Override
                                public void Ok() {
                                    if(line.Printed){
                                        AndroidOperations.PermissionResult fnc = new AndroidOperations.PermissionResult() {
                                            @Override
                                            public void Ok() {
                                                // Quantity 1 removes the line directly. Above 1, the
                                                // amount editor opens in delete mode
                                                // (_screenDelete). In these permission branches, a
                                                // quantity below 1 does neither.
                                                if(line.Quantity == 1){
                                                    RemoveLineAction(line.Quantity, qtyOriginal);
                                                }else if(line.Quantity > 1) {
                                                    _pressed = false;
                                                    _screenDelete = true;
                                                    EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                                                }
                                            }

                                            @Override
                                            public void NotOk() {

                                            }
                                        };
                                        AndroidOperations.CheckPermission(ShowRegisterAct.this, fnc, 47);
                                    }else{
                                        if(line.Quantity == 1){
                                            RemoveLineAction(line.Quantity, qtyOriginal);
                                        }else if(line.Quantity > 1) {
                                            _pressed = false;
                                            _screenDelete = true;
                                            EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                                        }
                                    }
                                }

                                @Override
                                public void NotOk() {

                                }
                            };
                            AndroidOperations.CheckPermission(ShowRegisterAct.this, fnc, 44);
                        }else{
                            if(line.Printed){
                                AndroidOperations.PermissionResult fnc = new AndroidOperations.PermissionResult() {
                                    @Override
                                    public void Ok() {
                                        if(line.Quantity == 1){
                                            RemoveLineAction(line.Quantity, qtyOriginal);
                                        }else if(line.Quantity > 1) {
                                            _pressed = false;
                                            _screenDelete = true;
                                            EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                                        }
                                    }

                                    @Override
                                    public void NotOk() {

                                    }
                                };
                                AndroidOperations.CheckPermission(ShowRegisterAct.this, fnc, 47);
                            }else{
                                if(line.Quantity == 1){
                                    RemoveLineAction(line.Quantity, qtyOriginal);
                                }else if(line.Quantity > 1) {
                                    _pressed = false;
                                    _screenDelete = true;
                                    EditAmount((FreezeSalesOrderLine) _registerLines.getItemAtPosition(m_adapter.getPosition()));
                                }
                            }
                        }
                    }

                    @Override
                    public void NotOk() {

                    }
                }, 46);
            }else{
                // Without kitchen printing no permission is asked. Any quantity other than 1,
                // including fractions, goes to the amount editor in delete mode.
                if(line.Quantity == 1){
                    RemoveLineAction(line.Quantity, qtyOriginal);
                }else{
                    _pressed = false;
                    _screenDelete = true;
                    EditAmount((FreezeSalesOrderLine)_registerLines.getItemAtPosition(m_adapter.getPosition()));
                }
            }
        } else {
            // Shown when the position is past the end or no line is at it.
            Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
        }
    }
}
