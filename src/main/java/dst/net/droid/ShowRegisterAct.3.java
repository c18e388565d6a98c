package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import dst.net.jsonObj.ArticleShortCut;
import dst.net.jsonObj.FreezeSalesOrderLine;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.util.List;


public class ShowRegisterAct extends Activity  {

	private AndroidOperations _andOP;
	private WcfOperations _wcf;
	private ItemDataNode _selectedItem;
	private ItemDataNode _selectedItemAux;
	private boolean _screenDelete = false;
	private Button _btnArticles,_btnExpand,_btnExpand2;
	private LinearLayout _headOptions,_lySc;
	private RelativeLayout _reLLin;
	private int _moveLayout=0;
	private boolean _expandedSC;
	private boolean _askPrice=false;
	private double _currentAmount = 1;
	
	private ListView _registerLines;

	public GridView GridviewArticles;	

	private int _currentParent;
	
	private RegisterLinesAdapter m_adapter;
	
	public boolean AcceptArticleClicks;
	private Handler _handler;
	private Runnable _runnableDisableGrid;
	private Context _context;
	private int _waitMiliSecondsToEnable;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Clears anything the superclass added, so only these entries show.
		menu.clear();
		menu.setHeaderTitle(getString(R.string.Options)); 
		// Every entry shares the view id and group 0, so selections can be told apart only by
		// their titles.
		menu.add(0, v.getId(), 0, getString(R.string.MenuPrice));		
		menu.add(0, v.getId(), 0, getString(R.string.MenuQuantity));
		menu.add(0, v.getId(), 0, getString(R.string.MenuOptions));
		menu.add(0, v.getId(), 0, getString(R.string.MenuModifiers));
		menu.add(0, v.getId(), 0, getString(R.string.ShowRegisterInvite));
		menu.add(0, v.getId(), 0, getString(R.string.MenuMenu));
		menu.add(0, v.getId(), 0, getString(R.string.MenuDelete));
		menu.add(0, v.getId(), 0, getString(R.string.Back));
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle()== getString(R.string.MenuPrice)){
			AskArticlePrice();
		}else if (item.getTitle()== getString(R.string.MenuQuantity)){
			// Quantity editing needs a line selected in the adapter. Otherwise a toast asks for
			// one.
			if (_registerLines.getItemAtPosition(m_adapter.getPosition()) !=null){
				_screenDelete = false;
				EditAmount((FreezeSalesOrderLine)_registerLines.getItemAtPosition(m_adapter.getPosition()));
			}
			else Toast.makeText(this, R.string.SelectLine, Toast.LENGTH_SHORT).show();
		}			
		else if (item.getTitle()== getString(R.string.MenuOptions)){
			AskOptions();
		}
		else if (item.getTitle()== getString(R.string.MenuModifiers)){
			AskModifiers();
		}
		else if (item.getTitle()== getString(R.string.MenuMenu)){
			AskMenu();
		}
		else if (item.getTitle()== getString(R.string.MenuDelete)){
			AskRemoveLine();
		}
		else if (item.getTitle()== getString(R.string.ShowRegisterInvite)){
			MakeInvite();
		}

		// Always reports the item as handled. Back has no branch and just closes the menu.
		return true;
	}
	
	/**
	 * _moveLayout is read lazily because the height is 0 until the layout has been measured. It is
	 * retried on each call until it is positive, then kept.
	 */
	private void ExpandCollapseSC(int timeMiliSeconds)	{		
		_headOptions.setEnabled(false);  
		if (_moveLayout <=0 ) _moveLayout = _lySc.getHeight();
		if (_expandedSC){
			AndroidOperations.CurrentExpanMode = false;
			_btnExpand.setText(getString(R.string.Expand));			
			_btnExpand2.setText(getString(R.string.Expand));
			TranslateAnimation ta = new TranslateAnimation(0, 0, 0, _moveLayout*-1);
			ta.setFillEnabled(true);
			ta.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					// A TranslateAnimation only moves the drawing. The margin is reset at the end
					// so the real layout matches where the view ends up.
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)_reLLin.getLayoutParams();
	                layoutParams.setMargins(0, 0, 0,0);
	                _reLLin.setLayoutParams(layoutParams); 					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}				
				
			});
			ta.setDuration(timeMiliSeconds);
			_reLLin.startAnimation(ta);	
		}
		else  {
			AndroidOperations.CurrentExpanMode = true;
			_btnExpand.setText(getString(R.string.Collapse));
			_btnExpand2.setText(getString(R.string.Collapse));
			TranslateAnimation ta = new TranslateAnimation(0, 0, 0, _moveLayout);
			ta.setDuration(350);
			ta.setFillEnabled(true);  
			ta.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)_reLLin.getLayoutParams();
	                // Moves the layout down by the measured height so the shortcut panel stays
	                // uncovered after the animation.
	                layoutParams.setMargins(0, _moveLayout, 0,0);
	                _reLLin.setLayoutParams(layoutParams); 					
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}				
				
			});
			_reLLin.startAnimation(ta);
			_headOptions.setEnabled(true);
		}
	 }
	
	/**
	 * In online mode, a non-empty availability error within 5000 ms aborts the navigation. An
	 * IOException is only printed, and the courses screen (request 11) still opens.
	 */
	private void AskGoCourses(){
		if (!Parameters.ModeOffline){
			int timeoutReply=5000;
			try {
				String availError=_wcf.CheckAvailability(timeoutReply);
				if (availError!=null&&availError.length()>0){
					_andOP.ShowMessage(ShowRegisterAct.this,  getString(R.string.Warning) +":", availError);
					return;
				}			
			} catch (IOException e) { e.printStackTrace();}
		}
		Intent intent = new Intent(this,GoCoursesAct.class);    			
        startActivityForResult(intent, 11);	
	}
	
	/**
	 * A null list leaves the buttons untouched. An empty list removes all four rows and hides both
	 * expand buttons.
	 */
	private void LoadBottomShortCuts(){
		List<ArticleShortCut> shortCuts= Parameters.ShortCutsList;
		if (shortCuts==null) return;		
		int line1=0;
		int line2=0;
		int line3=0;
		int line4=0;
		// All 20 buttons are disabled first, so only positions that have a shortcut end up
		// enabled.
		for(int i=0;i<20;i++)GetButton(i).setEnabled(false);
		for (final ArticleShortCut shortCut:shortCuts){			
			// Position must be 0 to 19. GetButton returns null for anything else.
			final Button button= GetButton(shortCut.Position);
			button.setEnabled(true);
			String description = shortCut.Description1 + " " + shortCut.Description2;
			button.setText(description);			
			button.setOnClickListener(new View.OnClickListener(){				
				@Override
				public void onClick(View v) {
					if (!AcceptArticleClicks)return;
					// A folder shortcut also brings up the article grid, then EventDataClick loads
					// that folder's children into it.
					if (shortCut.Article.IsFolder){						
						if (_btnArticles.isEnabled())ShowArticles();
					}
					 Animation animation = AnimationUtils.loadAnimation(ShowRegisterAct.this, R.anim.scaledown_alpha);
					 animation.setDuration(200);
					 button.startAnimation(animation);
					EventDataClick(shortCut.Article,null,true,0,null);
				}
				
			});		
			if (shortCut.Article.IsFolder){
				button.setTextColor(0xFF000000);
				button.setBackgroundResource(R.drawable.folder);
			}
			
			// Rows hold five buttons each. For example, Position 7 falls in 5 to 9, so it marks
			// row 2, and GetButton(7) returns regbtnBut8.
			if (shortCut.Position < 5) line1=1;
			else if (shortCut.Position < 10) line2=1;
			else if (shortCut.Position < 15) line3=1;
			else if (shortCut.Position < 20) line4=1;
		}
		// Rows with no shortcut are removed from _lySc, so its height, and with it the expand
		// distance, counts only rows that are used.
		if (line1==0) {
			LinearLayout ly1=(LinearLayout)findViewById(R.id.shortLine1);
			 ly1.setVisibility(View.INVISIBLE);
			 _lySc.removeView(ly1);
		}
		if (line2==0) {
			LinearLayout ly1=(LinearLayout)findViewById(R.id.shortLine2);
			 ly1.setVisibility(View.INVISIBLE);
			 _lySc.removeView(ly1);
		}
		if (line3==0) {
			LinearLayout ly1=(LinearLayout)findViewById(R.id.shortLine3);
			 ly1.setVisibility(View.INVISIBLE);
			 _lySc.removeView(ly1);
		}
		if (line4==0) {
			LinearLayout ly1=(LinearLayout)findViewById(R.id.shortLine4);
			 ly1.setVisibility(View.INVISIBLE);
			 _lySc.removeView(ly1);
		}
		_lySc.requestLayout();
		
		if (shortCuts.size()==0){
			_btnExpand.setVisibility(View.GONE);
			_btnExpand2.setVisibility(View.GONE);
		}
	}
	

	/**
	 * Maps zero-based positions to one-based button ids: 0 gives regbtnBut1 and 19 gives
	 * regbtnBut20.
	 */
	private Button GetButton(int pos){
		switch (pos){
		 case 0:  return (Button)findViewById(R.id.regbtnBut1);
		 case 1:  return (Button)findViewById(R.id.regbtnBut2);
		 case 2:  return (Button)findViewById(R.id.regbtnBut3);
		 case 3:  return (Button)findViewById(R.id.regbtnBut4);
		 case 4:  return (Button)findViewById(R.id.regbtnBut5);
		 case 5:  return (Button)findViewById(R.id.regbtnBut6);
		 case 6:  return (Button)findViewById(R.id.regbtnBut7);
		 case 7:  return (Button)findViewById(R.id.regbtnBut8);
		 case 8:  return (Button)findViewById(R.id.regbtnBut9);
		 case 9:  return (Button)findViewById(R.id.regbtnBut10);
		 case 10: return (Button)findViewById(R.id.regbtnBut11);
		 case 11: return (Button)findViewById(R.id.regbtnBut12);
		 case 12: return (Button)findViewById(R.id.regbtnBut13);
		 case 13: return (Button)findViewById(R.id.regbtnBut14);
		 case 14: return (Button)findViewById(R.id.regbtnBut15);
		 case 15: return (Button)findViewById(R.id.regbtnBut16);
		 case 16: return (Button)findViewById(R.id.regbtnBut17);
		 case 17: return (Button)findViewById(R.id.regbtnBut18);
		 case 18: return (Button)findViewById(R.id.regbtnBut19);
		 case 19: return (Button)findViewById(R.id.regbtnBut20);
		}
		return null;
	}
	
	public void EventLongDataClick(final ItemDataNode item, final ImageView view){
		_andOP.ShowMessage(ShowRegisterAct.this,  "LONGCLICK", "FICHA ARTICULO");
	}
	
	interface EventDataClickResult {
		   void ResultOk(int orderLine);
	}
	
	public void EventDataClick(final ItemDataNode item, final ImageView view,boolean changeQuantity,final int orderLine, EventDataClickResult resultFunc){
		// This overload uses the current amount (starting at 1) as the quantity.
		EventDataClick(item,view,_currentAmount,changeQuantity, orderLine, resultFunc);
	}
	/**
	 * Handles only the first matching flag, in this order: folder, ask price, pieces, price per
	 * kg, price per litre, menu, auto options, auto modifiers, dinner pass, text. Anything else
	 * adds a line directly. resultFunc runs as soon as a screen is launched, not when that screen
	 * returns.
	 */
	public void EventDataClick(final ItemDataNode item, final ImageView view, double amount,boolean changeQuantity,final int orderLine, final EventDataClickResult resultFunc){
		
		// While clicks are blocked, every article and shortcut click is dropped, including ones
		// that would open folders.
		if (!AcceptArticleClicks)return;
		_selectedItemAux=item;
		_askPrice = false;
		
		if (item.IsFolder) {
			_currentParent=item.Number;
			new LoadImageAsync(_context,GridviewArticles,item.Number).execute(new Void[]{null});	
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.AskPrice) {
			// Blocks further clicks and schedules _runnableDisableGrid after
			// _waitMiliSecondsToEnable, so a double tap cannot launch the price screen twice.
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			AskArticlePrice(item);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.HasPieces) {
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			AskArticlePieces(item);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.PricePerKg) {
			AskArticleKG(item);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.PricePerLt) {
			AskArticleLT(item);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.Menu) {
			// No delayed re-enable is scheduled here, so clicks stay blocked until something else
			// sets AcceptArticleClicks again.
			AcceptArticleClicks=false;
			// A clone is kept because the answer arrives later, through the request code, after
			// this method has returned.
			_selectedItem = item.clone();
			dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;
			// Outside quantity-article mode, the quantity is asked first (request 1100). Otherwise
			// the menu opens directly with _currentAmount.
			if (!Parameters.QtyArticleMode){
				Intent intent = new Intent(this,AskQuantityAct.class);
		        intent.putExtra("quantity", _currentAmount); 
		        intent.putExtra("isArticle",false);
		        startActivityForResult(intent, 1100);   		
			}
			else ShowMenu(-1,item,_currentAmount);
			 if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.HasOptionsAutoShow && (item.ChildOptions!=null && item.ChildOptions.length > 0)) {
			AcceptArticleClicks=false;
			AskArticleOptionals(item);
			if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.HasModifiersAutoShow) {
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			AskArticleModifiers(item);
			if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.AskDinnerPass) {
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			_selectedItem = new ItemDataNode();
			// Unlike the other branches, the item itself is kept rather than a clone.
			_selectedItem= item;
			DoChangeCourse(true);
			if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		else if (item.AskText) {
			AcceptArticleClicks=false;
			ActivateGridDelayed();
			AskArticleText(item);
			if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			return;
		}
		// Promotions are asked only after the line has been added, from the add callback, so they
		// apply to an existing line.
		MakeAddLine(item, amount, -1, changeQuantity, false,new AndroidOperations.ResultInterface()
		{			
			@Override
			public void ResultOk() {
				if (item.HasPromotions){
					AcceptArticleClicks=false;
					AskArticlePromotion(item);
				}
				if (resultFunc!=null)resultFunc.ResultOk(orderLine);
			}
		});
	}
	
	/**
	 * Each call posts another run. Calls made close together re-enable the grid once per call.
	 */
	public void ActivateGridDelayed(){			
		_handler.postDelayed(_runnableDisableGrid, _waitMiliSecondsToEnable);
	}

	private void AskArticleKG(ItemDataNode item){
		Intent intent = new Intent(this,AskKilogramSelectAct.class);
		_selectedItem = item.clone(); 
		 dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;	        
        startActivityForResult(intent, 14);   
	}
	
	private void AskArticleLT(ItemDataNode item){
		Intent intent = new Intent(this,AskLitreSelectAct.class);
		_selectedItem =item.clone();
		 dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;			       
        startActivityForResult(intent, 22);  
	}
	
	private void ShowMenu(int orderLineId,ItemDataNode item,double quantity){	
		String articleN = item.Description1 + " " +item.Description2 + " " +item.Description3 +" "+item.Description4;   
		Intent intent;
		// TCMenuConfig 0 selects MenuActionAct, and any other value selects the helper screen.
		// idline -1 means a new line rather than an existing one.
		if (Parameters.TCMenuConfig == 0)intent = new Intent(this,MenuActionAct.class);
		else intent = new Intent(this,MenuActionHelperAct.class);  
		intent.putExtra("article", item.Number);   
		intent.putExtra("articleName", articleN);  		        
		intent.putExtra("menuType", item.MenuType);
		intent.putExtra("idline", orderLineId);
		intent.putExtra("quantity", quantity);			        
		startActivityForResult(intent, 9);  		
	}
	
	private void AskArticleModifiers(ItemDataNode item){		
		Intent intent = new Intent(this,ModifiersSelectAct.class);
		_selectedItem = item.clone();
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;
        // idLine -1 marks a new article rather than an existing order line. The answer comes back
        // under request code 7.
        intent.putExtra("idLine",-1); 
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename",_selectedItem.Description1 + " " +_selectedItem.Description2 + " " +_selectedItem.Description3 +" "+_selectedItem.Description4);
        intent.putExtra("mandatoryModifiers",item.NumMandatoryModifiers);
        startActivityForResult(intent, 7);
	}	
	
	private void AskArticlePromotion(ItemDataNode item){		
		Intent intent = new Intent(this,PromotionSelectAct.class);
		_selectedItem = item.clone();
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;
        intent.putExtra("idLine",-1); 
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("articlename",_selectedItem.Description1 + " " +_selectedItem.Description2 + " " +_selectedItem.Description3 +" "+_selectedItem.Description4);
        startActivityForResult(intent, 13);
	}	
	
	private void AskArticleOptionals(ItemDataNode article){
		int numMaxOpt = AndroidOperations.GetNumMaxOptions(article);
		Intent intent;
		// Exactly one allowed option opens the single-choice screen. Any other count, including 0,
		// opens the multi-choice screen.
		if(numMaxOpt!=1) intent = new Intent(this,MultiOptionalAct.class);
		else intent = new Intent(this,SingleOptionalAct.class);
		_selectedItem = article.clone(); 
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;
        intent.putExtra("idLine",-1); 
        intent.putExtra("article", _selectedItem.Number);
        intent.putExtra("price",_selectedItem.Price);
        intent.putExtra("piece",article.Piece);
        intent.putExtra("articleDescription",_selectedItem.TicketText);        
        intent.putExtra("numMaxOptions",numMaxOpt);    
        intent.putExtra("frommenu",false);
        startActivityForResult(intent, 8);
	}
	

	
	private void AskArticlePieces(ItemDataNode article){
		Intent intent = new Intent(this,AskPiecesAct.class); 
		_selectedItem = article.clone(); 
		dst.net.jsonObj.Tar = dst.net.jsonObj.Tar;
		intent.putExtra("idLine",-1);  
        intent.putExtra("article", _selectedItem.Number);
        // A price of -1 means the pieces screen asks for no price. Otherwise the tariff price is
        // passed.
        if (article.AskPrice) intent.putExtra("price",article.GetPriceTariff());
        else intent.putExtra("price",-1);
        intent.putExtra("tickettext", article.TicketText);
        intent.putExtra("frommenu",false);
        intent.putExtra("articleDescription",_selectedItem.Description1 + " " +_selectedItem.Description2 + " " +_selectedItem.Description3 +" "+_selectedItem.Description4); 
        startActivityForResult(intent, 12);
	}
}
