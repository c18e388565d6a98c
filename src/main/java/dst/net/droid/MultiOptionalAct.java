/*
 * Lets the user pick options for one article, arranged in option groups, and returns the choice to
 * the calling activity. onCreate reads the article, base price and line id from the intent, builds
 * the group rules from the article, and seeds the selection from Parameters.OptionsArticle when an
 * existing line is edited. Grid taps go through EventDataClick and AddOptions, which append to two
 * parallel lists and raise a per-group count: _lines for display and Parameters.OptionsArticle for
 * the order. RemoveLine undoes that. The counts drive the maximum, minimum and free-option rules,
 * and UpdatePrice recomputes the shown total after every change.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dst.net.jsonObj.FreezeSalesOrderLineOption;
import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.MultiOptionalInfoData;
import dst.net.jsonObj.Tar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiOptionalAct extends Activity {


    /**
     * _idLine is -1 for a new line. Any other value means an existing line whose options are
     * already in Parameters.OptionsArticle, and it goes back unchanged to the caller in both
     * results.
     */
    private int _article, _idLine;
    private String _articleDescription;
    private double _price;
    private double _totalPrice;
    AndroidOperations _andOP;
    /**
     * Selected options in display order. Index i here and index i in Parameters.OptionsArticle
     * describe the same option, so additions append to both lists and removals drop the same index
     * from both.
     */
    private ArrayList<ItemDataNode> _lines;
    private OptionsSelectedAdapter _adapter;
 
    /**
     * Option rules of each group for the article (group id, option number, min, max and free
     * counts), rebuilt in onCreate from _item.
     */
    private List<MultiOptionalInfoData> _mList = new ArrayList<>();  
    /**
     * Cleared on each grid click and set again 400 ms later by _runnableEnableGrid, so quick
     * repeated taps add only one option.
     */
    public boolean _acceptArticleClicks;  

    private Runnable _runnableEnableGrid;
    private Handler  _handler;
    /**
     * Number of selected options per group id. Every group in _mList starts at 0 in onCreate, and
     * AddOptions and RemoveLine keep it in step with that group's entries in _lines.
     */
    public Map<Integer,Integer> _selByGrp = new HashMap<>();
    private ListView listOptions;

    private ItemDataNode _item;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multioptionals);

        Bundle extras = getIntent().getExtras();

        _andOP=new AndroidOperations(this);

        // Obtain Article, price and type product (menu normal/itemTarif)

        _article = extras.getInt("article", 0);
        _price = extras.getDouble("price");
        _idLine = extras.getInt("idLine", -1);
        _articleDescription = extras.getString("articleDescription");
        int piece= extras.getInt("piece",-1);


        listOptions = findViewById(R.id.multiOptList);
        Boolean frommenu = extras.getBoolean("frommenu", false);
        // Menu and normal articles are looked up in different catalogs. The same flag later
        // decides whether setup finishes at once or through the adapter callback.
        if (frommenu)
            _item = Parameters.ItemMenu.GetArticle(_article);
        else
            _item = Parameters.ItemNormal.GetArticle(_article);

        // numMaxOptions and piece are only passed on to the grid adapter.
        int numMaxOptions = extras.getInt("numMaxOptions", 0);
            _totalPrice = _price;
        _acceptArticleClicks=true;

        //Load Optional Groups 
        _handler=new Handler();       
         
        _mList= MultiOptionalInfoData.FillMultiOptionalInfoData(_item);

        // For an edited line, the display list is rebuilt from the saved options in the same
        // order, which sets up the index pairing with Parameters.OptionsArticle. A new line
        // instead replaces the shared list with an empty one.
        _lines=new ArrayList<>();

            // New line: start with an empty options list
            if (_idLine==-1)
                Parameters.OptionsArticle=new ArrayList<>();
            else
                // Modify line: load the already selected options
                for (int j = 0; j < Parameters.OptionsArticle.size(); j++) {
                ItemDataNode item = new ItemDataNode();
                item.Number = Parameters.OptionsArticle.get(j).Article;
                item.TicketText = Parameters.OptionsArticle.get(j).Description;
                item.Price=Parameters.OptionsArticle.get(j).Price;
                _lines.add(item);
            }

        // Count number of selected items by group of options
        // initialice groups
        for (MultiOptionalInfoData  optData:_mList)
        {
            _selByGrp.put(optData.GroupId,0);
        }
        // Each line counts once, toward the first group whose option number matches it. Lines that
        // match no group are not counted.
        for (ItemDataNode node: _lines)
        {
            for (MultiOptionalInfoData  optData:_mList)
            {
                if (node.Number==optData.OptNumber)
                {
                    _selByGrp.put(optData.GroupId,_selByGrp.get(optData.GroupId)+1);
                    break;
                }
            }
        }

        // Cancel Button
        Button btnCancel = findViewById(R.id.multiOptBtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops every option chosen here from the shared list before returning,
                // including those loaded for an edited line.
                Parameters.OptionsArticle.clear();
                Bundle bundleResult = new Bundle();
                bundleResult.putInt("idLine", _idLine);

                Intent mIntent = new Intent();
                mIntent.putExtras(bundleResult);
                setResult(RESULT_CANCELED, mIntent);
                finish();
            }
        });

        TextView desc = findViewById(R.id.multiOptTxtArticle);
        desc.setText(_articleDescription);
                
        GridView gv = findViewById(R.id.multiOptGridView);
        // Completes setup: shows the selected list and price, wires Delete and OK, and creates the
        // runnable that ActivateGridDelayed posts, so this has to run before grid clicks are
        // handled.
        AndroidOperations.ResultInterface resultInterface=new AndroidOperations.ResultInterface(){
             @Override
             public void ResultOk() {
                 LoadSelectedOptions();
                 Button btnDel = findViewById(R.id.multiOptBtnDelete);
                 btnDel.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         RemoveLine();
                     }
                 });

                 Button btnOk = findViewById(R.id.multiOptBtnOk);
                 btnOk.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                          boolean pending=false;
                         int[]groups=_item.ChildOptions;
                         // OK is refused at the first child group whose selected count is below
                         // its minimum, and groups with no rule in _mList are skipped. Example:
                         // NumMinOptions 2 with one option selected shows the warning and keeps
                         // the activity open.
                         for (int group:groups) {
                             MultiOptionalInfoData m=MultiOptionalInfoData.GetInfoByGroup(group, _mList);
                             if (m!=null)
                             if (m.NumMinOptions> _selByGrp.get(m.GroupId))
                             {
                                 pending=true;
                                _andOP.ShowMessage(getString(R.string.Warning),getString(R.string.NumMinOptions) + " " +m.NumMinOptions+" "+getString(R.string.Ingredients));
                                 break;
                             }
                         }
                         if (!pending) {
                             Bundle bundleResult = new Bundle();
                             bundleResult.putInt("idLine", _idLine);
                             bundleResult.putString("newDescription", _articleDescription);
                             Intent mIntent = new Intent();
                             mIntent.putExtras(bundleResult);
                             setResult(RESULT_OK, mIntent);
                             finish();
                         }
                     }
                 });
                 _runnableEnableGrid =new Runnable() {
                     @Override
                     public void run() {
                         _acceptArticleClicks=true;
                     }
                 };
             }
        };
        // operations with optionals articles
        if (frommenu) {
            // No callback for menu items: finish the setup right away
            try {
                // If the adapter throws, the error is only printed and setup still completes
                // below.
                gv.setAdapter(new OptionsAdapter(_article, numMaxOptions,piece, true, this,null));
            } catch (IOException e) {
                e.printStackTrace();
            }
            resultInterface.ResultOk();
        }
        else
        {
             try {
                // The callback is handed to the adapter, so the buttons and the selected list are
                // wired only once ResultOk is invoked through it.
                gv.setAdapter(new OptionsAdapter(_article, numMaxOptions,piece, false, this,resultInterface));
            } catch (IOException e) {
                e.printStackTrace();
            }
         }
    }

    private void RemoveLine() {
        // Position highlighted in the selected list, which indexes both _lines and
        // Parameters.OptionsArticle. Values not above -1 mean nothing is highlighted.
        int p=_adapter.getPosition();
        if (p>-1) {
            MultiOptionalInfoData m=MultiOptionalInfoData.GetInfoByNumber(_lines.get(p).Number,_mList);
            _selByGrp.put(m.GroupId,_selByGrp.get(m.GroupId)-1);
            boolean freeOption=PendingFreeOptions(m.GroupId);
            _lines.remove(p);
            Parameters.OptionsArticle.remove(p);
            // The group's first NumFreeOptions options left are free, as UpdatePrice counts them.
            int free=0;
            // Example: NumFreeOptions 2 and group lines A, B, C priced 0, 0, 1.50. Removing A
            // leaves B and C as the first two, so C drops to 0. The counter only advances for
            // lines of this group because of the short-circuit &&.
            for (int i=0;i<_lines.size();i++)
                if (MultiOptionalInfoData.GetInfoByNumber(_lines.get(i).Number,_mList).GroupId==m.GroupId && free++<m.NumFreeOptions)
                    Parameters.OptionsArticle.get(i).Price=0.0;
            LoadSelectedOptions();
            _adapter.setSelectedPosition(_adapter.getCount() -1);
            _adapter.notifyDataSetChanged();
            listOptions.setSelection(listOptions.getCount()-1);
            if (freeOption!=PendingFreeOptions(m.GroupId)) {
                // Free status pending change for all options in this group
                GridView gv = findViewById(R.id.multiOptGridView);
                gv.requestLayout();
                gv.invalidateViews();
            }
        }
         else
        {
            // Lines exist but none is highlighted, so the user is asked to pick one. With an empty
            // list nothing happens.
            if (_lines.size()>0)
                // There are options, but not selected exactly
                _andOP.ShowMessage(getString(R.string.MultiOptional),getString(R.string.MultiOptionalRemoveInvalid));
        }

    }

    private void LoadSelectedOptions()
    {
        // A new adapter is built on every call, so callers that want a row highlighted set the
        // position afterwards, as AddOptions and RemoveLine do.
        _adapter=new OptionsSelectedAdapter(this, _article,_lines);
        listOptions.setAdapter(_adapter);
        listOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                _adapter.setSelectedPosition(i);
            }
        });
        UpdatePrice();
    }

    private void UpdatePrice()
    {
        Map<Integer,Integer> countGroup = new HashMap<>();
        // Rebuilt from the base price each time. Within each group, in list order, the first
        // NumFreeOptions lines add nothing and later ones add their Price plus GetPriceTariff().
        // Example: base 5.00, one free option, and group lines priced 1.00 and 2.00 with no tariff
        // part gives 5.00 + 2.00 = 7.00.
        _totalPrice=_price;
       TextView tvPrice= findViewById(R.id.multiOptTxtTotalPrice);
        Iterator<ItemDataNode> iter=_lines.iterator();
        // The index loop only bounds the count. The items themselves come from the iterator, in
        // list order.
        for (int i=0;i<_lines.size();i++) {
            ItemDataNode item=iter.next();
            MultiOptionalInfoData m=MultiOptionalInfoData.GetInfoByNumber(item.Number,_mList);
            int count=0;
            if (countGroup.get(m.GroupId)!=null)
            count=countGroup.get(m.GroupId);
            // Free options add nothing to the total
            if (m.NumFreeOptions<=count)
                _totalPrice=_totalPrice+item.Price+item.GetPriceTariff();
            countGroup.put(m.GroupId,count+1);
        }
        tvPrice.setText(Parameters.MoneyFormatNoSymbol.format(_totalPrice));
    }

    public void EventDataClick(ItemDataNode item, ImageView img )
    {
        if (!_acceptArticleClicks)
            return;
        _acceptArticleClicks=false;
        MultiOptionalInfoData m=MultiOptionalInfoData.GetInfoByNumber(item.Number,_mList);
        // Free status is taken before and after the add. When the add uses up the group's last
        // free slot, the whole grid is invalidated rather than only the tapped cell.
        boolean freeOption=PendingFreeOptions(m.GroupId);
        AddOptions(item);
        if (freeOption!=PendingFreeOptions(m.GroupId)) {
            // Free status pending change for all options in this group
            GridView gv = findViewById(R.id.multiOptGridView);
            gv.requestLayout();
            gv.invalidateViews();
        }

        // Runs even when AddOptions refused the option, so the grid reopens 400 ms after every
        // accepted tap.
        ActivateGridDelayed();

    }

    private void AddOptions(ItemDataNode it)
    {
        MultiOptionalInfoData m=MultiOptionalInfoData.GetInfoByNumber(it.Number,_mList);
        FreezeSalesOrderLineOption lineValue=new FreezeSalesOrderLineOption();
        ItemDataNode item=new ItemDataNode();
        item.Number=it.Number;
        item.TicketText=it.TicketText;
        item.Tar=it.Tar;
        lineValue.Article=it.Number;
        lineValue.Description=it.TicketText;
        lineValue.tariff=it.Tar;
        // The price comes from the first tariff whose Number equals the table's current tariff.
        // With no match, it is left as created.
        for (Tar t:it.Tar) {
            if (t.Number==AndroidOperations.CurrentTableTariff)
            {
                lineValue.Price=t.Price;
                break;
            }
        }


        // A NumMaxOptions of 0 means no limit. Otherwise a full group gets a warning and nothing
        // is added. The equality test relies on the count never passing the maximum.
        if ((_selByGrp.get(m.GroupId)==m.NumMaxOptions) && (m.NumMaxOptions>0))
        {
            _andOP.ShowMessage(getString(R.string.Warning),getString(R.string.NumMaxOptions));
            return;
        }
        // Check if it is a free Option
        if (m.NumFreeOptions>_selByGrp.get(m.GroupId))
            lineValue.Price=0.0;
        // The free check above uses the count before this add: with NumFreeOptions 2, the first
        // and second options get price 0 and the third keeps its tariff price. Both lists grow
        // together to keep their indexes paired.
        _lines.add(item);
        _selByGrp.put(m.GroupId, _selByGrp.get(m.GroupId) + 1);
        Parameters.OptionsArticle.add(lineValue);
        LoadSelectedOptions();
        _adapter.setSelectedPosition(_adapter.getCount() -1);
        _adapter.notifyDataSetChanged();
        listOptions.setSelection(listOptions.getCount()-1);
    }
    //Allows to know if any article must be free
    public boolean PendingFreeOptions(int group)
    {
        // True while the group has fewer selections than free options, meaning the next option
        // added to it would be free.
        MultiOptionalInfoData m=MultiOptionalInfoData.GetInfoByGroup(group,_mList);
        if (m.NumFreeOptions>_selByGrp.get(m.GroupId))
            return true;
        else
            return false;
    }
    /**
     * Same test as PendingFreeOptions, with the group found from an option number.
     */
    public boolean PendingFreeOptionsByNumber(int number)
    {
        MultiOptionalInfoData m=MultiOptionalInfoData.GetInfoByNumber(number,_mList);
        if (m.NumFreeOptions>_selByGrp.get(m.GroupId))
            return true;
        else
            return false;
    }

    public void ActivateGridDelayed()
    {
        // Re-enables grid clicks 400 ms later through the runnable set up in ResultOk.
        _handler.postDelayed(_runnableEnableGrid,400);

    }

}
