/*
 * Lets the user pick a promotion for one article and then a product under it, and returns that
 * choice to the calling activity. The article number and name arrive as intent extras. The
 * promotions come from the locally stored article in offline mode and from a server call
 * otherwise, and both paths wrap them in an ImagePromoAdapter. The adapter's available promotions
 * go into the shared AndroidOperations.CurrentArticlePromos list, which labels up to eight
 * buttons. Activating a promotion filters the adapter and attaches it to the grid again, and a tap
 * on a product ends the activity with its price, number and menu flag.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Promotion;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class PromotionSelectAct extends Activity {
    /**
     * The first eight children of the promotion layout, in order; button i selects promotion i of
     * CurrentArticlePromos.
     */
    private Button btnPromo1,btnPromo2,btnPromo3,btnPromo4,btnPromo5,btnPromo6,btnPromo7,btnPromo8;
    private LinearLayout promoLayout;
    private ImagePromoAdapter _promoAdapter;
    int _article, _menuID;
    private String _articleName;
    /**
     * Index of the promotion shown in the grid; it stays -1 until the first activation so that
     * ActivatePromo(0) is not skipped by its same-index check.
     */
    private int _currentPromo;
    WcfOperations _wcf;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.askpromotion);
        Bundle ob = getIntent().getExtras();
        _wcf=new WcfOperations();
        // A missing extra gives article 0, but getExtras itself must return a bundle, so the
        // caller has to supply extras.
        _article=ob.getInt("article",0);
        _articleName=ob.getString("articlename");
        _currentPromo=-1;
        TextView lblTitle = findViewById(R.id.regtxtAdSaleArticle);
        Button btnCancel=findViewById(R.id.regbtnAdSaleCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        promoLayout = findViewById(R.id.adSaleLinearPromo);
        // The layout must hold at least eight Button children; with fewer, these fields are null
        // and attaching listeners to them fails.
        btnPromo1=(Button)promoLayout.getChildAt(0);
        btnPromo2=(Button)promoLayout.getChildAt(1);
        btnPromo3=(Button)promoLayout.getChildAt(2);
        btnPromo4=(Button)promoLayout.getChildAt(3);
        btnPromo5=(Button)promoLayout.getChildAt(4);
        btnPromo6=(Button)promoLayout.getChildAt(5);
        btnPromo7=(Button)promoLayout.getChildAt(6);
        btnPromo8=(Button)promoLayout.getChildAt(7);
        lblTitle.setText(_articleName);
        // Both branches run the same sequence: build the adapter, publish its promotions, label
        // the buttons, hook their clicks, then show the first promotion. The order matters because
        // the labelling and ActivatePromo read CurrentArticlePromos and _promoAdapter.
        if(Parameters.ModeOffline){
            _promoAdapter=new ImagePromoAdapter(this,Arrays.asList(Parameters.ItemNormal.GetArticle(_article).Promotions));
            AndroidOperations.CurrentArticlePromos=_promoAdapter.GetAvailablePromos();
            SetButtonNames();
            SetButtonPromoEvents();
            ActivatePromo(0);
        }else{
            OkHttpStuff.CallbackResult cbr=new OkHttpStuff.CallbackResult() {
                @Override
                public void CallbackOk(String result, Object sender) {
                    Type listType = new TypeToken<List<ItemDataNode>>(){}.getType();
                    // The server reply is a JSON array of ItemDataNode objects, turned into a
                    // typed list through a TypeToken.
                    List<ItemDataNode> nodes = new Gson().fromJson(result, listType);
                    _promoAdapter= new ImagePromoAdapter(PromotionSelectAct.this,nodes);
                    AndroidOperations.CurrentArticlePromos=_promoAdapter.GetAvailablePromos();
                    // View changes go through runOnUiThread so they run on the UI thread, whatever
                    // thread delivers this callback.
                    runOnUiThread(()->{
                        SetButtonNames();
                        SetButtonPromoEvents();
                        ActivatePromo(0);
                    });
                }
                @Override
                public void CallbackFailure() {
                    // The screen cannot work without the promotions, so a failed call cancels back
                    // to the caller.
                    AndroidOperations.AppendLog("PromotionSelectAct:GetPromoArticles - DISCONNECT");
                    setResult(RESULT_CANCELED);
                    finish();
                }
            };
            _wcf.GetPromoArticles(_article,cbr,this);
        }
    }
    //BUTTON AREA
    private void SetButtonNames() {
        // With three promotions, buttons 0 to 2 get a price label and buttons 3 to 7 are hidden; a
        // null entry also hides its own button, while later entries keep theirs.
        for(int i=0;i<8;i++) {
            Button btnToUse=(Button)promoLayout.getChildAt(i);
            if(AndroidOperations.CurrentArticlePromos.size()>i){
                Promotion promo= AndroidOperations.CurrentArticlePromos.get(i);
                if(promo!=null){
                    btnToUse.setText(promo.Price+"\uFFFD");
                }else{
                    btnToUse.setVisibility(View.GONE);
                }
            }else{
                btnToUse.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Each listener passes a fixed index that matches the button's position in the layout.
     */
    private void SetButtonPromoEvents(){
        btnPromo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivatePromo(0);
            }
        });
        btnPromo2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivatePromo(1);
            }
        });
        btnPromo3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivatePromo(2);
            }
        });
        btnPromo4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivatePromo(3);
            }
        });
        btnPromo5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivatePromo(4);
            }
        });
        btnPromo6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivatePromo(5);
            }
        });
        btnPromo7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivatePromo(6);
            }
        });
        btnPromo8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivatePromo(7);
            }
        });

    }
    private void ActivatePromo(int promo){
        // Choosing the promotion that is already shown does nothing, so the grid is not filtered
        // and reset again.
        if(_currentPromo==promo)return;
        _currentPromo=promo;
        // The active promotion's button is disabled to mark it as chosen and to block repeat taps,
        // and every other child is enabled again, hidden ones included.
        for(int i=0;i<promoLayout.getChildCount();i++){
            Button btnToUse = (Button) promoLayout.getChildAt(i);
            if (i == _currentPromo) {
                btnToUse.setEnabled(false);
            } else {
                btnToUse.setEnabled(true);
            }
        }
        GridView gridView = findViewById(R.id.gridviewAdPromoArticles);
        // The adapter is filtered by the promotion's Number, not by its index, and set on the grid
        // again so the view redraws with the filtered items; CurrentArticlePromos must hold an
        // entry at this index.
        _promoAdapter.ApplyPromofilter(AndroidOperations.CurrentArticlePromos.get(_currentPromo).Number);
        gridView.setAdapter(_promoAdapter);
    }
    //EVENT AREA
    public void EventDataClick(ItemDataNode node,ImageView btnThis, int position, boolean currentHasMenu){
        // Ends the selection with RESULT_OK, returning the node's tariff price as newPrice, its
        // article number and its menu flag for the caller's result handler.
        Bundle data = new Bundle();
        data.putDouble("newPrice",node.GetPriceTariff());
        data.putInt("article",node.Number);
        data.putBoolean("menu",node.Menu);
        Intent intent = new Intent();
        intent.putExtras(data);
        setResult(RESULT_OK, intent);
        finish();
    }
}
