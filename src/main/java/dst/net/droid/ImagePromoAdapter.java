package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dst.net.jsonObj.ItemDataNode;
import dst.net.jsonObj.Promotion;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows promotion articles as square image tiles. getCount, getItem and getView read only the
 * filtered list, so ApplyPromofilter must run before the adapter is bound, or that list is still
 * null.
 */
public class ImagePromoAdapter extends BaseAdapter 
{
	private Context mContext;
	private List<ItemDataNode> _promoArticles;
	private ArrayList<ItemDataNode> _promoArticlesFiltered;
	
	/**
	 * The context is later cast to Activity and to PromotionSelectAct, so it must be that
	 * activity.
	 */
	public ImagePromoAdapter(Context c, List<ItemDataNode> promoArticles) 
	{
		System.gc();
		
		mContext = c;
		_promoArticles = promoArticles;
	}
	
	/**
	 * Returns one Promotion per distinct PromotionNumber, in first-seen order, priced from the
	 * first article that carries it. For example, numbers 3, 5, 3 give promotions 3 and 5.
	 */
	public List<Promotion> GetAvailablePromos()
	{
		List<Promotion> promos = new ArrayList<Promotion>();
		List<Integer> promoNums = new ArrayList<Integer>();
		
		for(int i = 0; i < _promoArticles.size(); i ++)
		{
			if(!promoNums.contains(_promoArticles.get(i).PromotionNumber))
			{
				Promotion prom = new Promotion();
				prom.Number = _promoArticles.get(i).PromotionNumber;
				prom.Price = _promoArticles.get(i).GetPriceTariff();
				promos.add(prom);
				promoNums.add(prom.Number);
			}
		}
		
		return promos;
	}
	
	/**
	 * Replaces any earlier filter result. A number that no article carries leaves the list empty,
	 * so the grid shows no tiles.
	 */
	public void ApplyPromofilter(int promoNumber)
	{
		if(_promoArticlesFiltered == null)
			_promoArticlesFiltered = new ArrayList<ItemDataNode>();
		else
			_promoArticlesFiltered.clear();
		
		for(int i = 0; i < _promoArticles.size(); i ++)
		{
			if(promoNumber == _promoArticles.get(i).PromotionNumber)
				_promoArticlesFiltered.add(_promoArticles.get(i));
		}
	}
	
	public int getCount() {
		return _promoArticlesFiltered.size();
	}

	public Object getItem(int position) {
		return _promoArticlesFiltered.get(position);
	}

	public long getItemId(int position) {
		// The article Number is used as the row id.
		return _promoArticlesFiltered.get(position).Number;
	}
	
	public String getItemDescription(int position){
		ItemDataNode node = _promoArticlesFiltered.get(position);
		// Joins the four descriptions with spaces and keeps the trailing space.
		return node.Description1+" "+node.Description2+" "+node.Description3+" "+node.Description4+" ";
	}
	
	public double GetItemPrice(int position)
	{
		return _promoArticlesFiltered.get(position).GetPriceTariff();
	}

	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		Log.i("getView()", "GETTING VIEW_POSITION["+String.valueOf(position)+"]"+(convertView != null ? convertView.toString() : "null"));
		
		final ImageView imageView;
		final ItemDataNode it = _promoArticlesFiltered.get(position);
		
		if (convertView == null) 
		{
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(mContext);
			
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
		} 
		else 
		{
			imageView = (ImageView)convertView;
		}
		
		Bitmap displayBit = null;
		
		// Each tile is a square one column wide, less 6 pixels. For example, 720 / 4 columns =
		// 180, minus 6 = 174. Parameters.ArticleColumns must be greater than zero.
		int measuredWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth() / Parameters.ArticleColumns;
		measuredWidth -= 6;
		
		// The rendered tile is cached on disk under a name built from the number and descriptions.
		// A hit skips all the compositing below.
		byte[] data = Item.GetRenderImage(it);			// get from cache
		if(data == null)
		{
			Log.i("getView()", "Image Not in CACHE");
			
			data = Item.GetImage(it.Number);
			
			Bitmap bmFull;
			
			boolean noUserImage = false;
			
			if(data == null)
			{
				bmFull = Bitmap.createBitmap(measuredWidth, measuredWidth, Bitmap.Config.ARGB_8888);
				
				Canvas canvas = new Canvas(bmFull);
				RectF rect = new RectF(0, 0, measuredWidth, measuredWidth);
				
				Paint paint = new Paint();

				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				
				// Color.parseColor throws IllegalArgumentException on a colour string it cannot
				// parse.
				int col = Color.parseColor(it.BackColor);
				paint.setColor(col);
				canvas.drawRect(rect, paint);
				
				noUserImage = true;
			}
			else
			{
				// Scale the article image to the cell size
				bmFull = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(data, 0, data.length), measuredWidth, measuredWidth, true);
	        }
			
			// Add text to the image here
			Bitmap toRendered = null;
			
			// Without an own image all four description lines are drawn, otherwise only the first one at the bottom
			if(noUserImage){
				toRendered = drawTextToBitmap(mContext, bmFull, 
						it.Description1,
						it.Description2,
						it.Description3,
						it.Description4, 
						Color.parseColor(it.TextColor));
			}
			else{
				toRendered = drawTextToBitmapAtBottom(mContext, bmFull, 
						it.Description1);
			}
			// Rounded corners here
			toRendered = getRoundedCornerBitmap(toRendered, 8);
			
			// Save the file
            ByteArrayOutputStream boas = new ByteArrayOutputStream();

            // The same JPEG bytes are written to the render cache and decoded for display, so the
            // first showing matches later cache hits.
            toRendered.compress(Bitmap.CompressFormat.JPEG, 80, boas);
            data = boas.toByteArray();
		
            if(data != null){
            	SaveRenderImage(data, it);
            	
            	displayBit = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
		}
		else
		{
			Log.i("getView()", "Image FROM CACHE");
			data = Item.GetRenderImage(it);
			// The cached tile is rescaled to the current cell size, since it was stored at
			// whatever size it was rendered with.
			displayBit = Bitmap.createScaledBitmap( BitmapFactory.decodeByteArray(data, 0, data.length), measuredWidth, measuredWidth, true);
		}
		
		// The price goes on every bind and is not part of the cached file or its name, so a price
		// change shows without clearing the cache.
		displayBit = drawPrice(mContext, displayBit, String.valueOf(it.GetPriceTariff()));
		
		imageView.setImageBitmap(displayBit);

		// The listener is reset on every bind, so a recycled view reports the item now at this
		// position.
		imageView.setOnClickListener(new View.OnClickListener(){  
			public void onClick(final View v) 
			{
  
				final Animation fadeout = AnimationUtils.loadAnimation(mContext, R.anim.scaledown_alpha);
				fadeout.setDuration(100);
				v.startAnimation(fadeout);
  
				((PromotionSelectAct) mContext).EventDataClick(it, imageView, 1, false);
			}
		});

		return imageView;
	}
	
	/**
	 * The file name must stay identical to the path built in Item.GetRenderImage, or cached tiles
	 * are never found. '/' is removed because it would act as a directory separator. Failures are
	 * only logged, and the stream is closed in every case.
	 */
	private void SaveRenderImage(byte[] data, ItemDataNode item){
		OutputStream fOutImgBy = null;
    	try {
    		// Remove '/' from the descriptions to build the file name
    		String outNameStr = Parameters.FileImagePathRender+""+item.Number+"_"+item.Description1.replace("/", "")+item.Description2.replace("/", "")+item.Description3.replace("/", "")+item.Description4.replace("/", "")+".jpg";
    		File saveFile = new File(outNameStr);
    	    fOutImgBy = new BufferedOutputStream(new FileOutputStream(saveFile));
    	    
    		fOutImgBy.write(data, 0, data.length ); 
    	} catch(Exception ex) {
    		AndroidOperations.AppendLog("ImagePromoAdapter1:"+ex.getMessage());
    	} finally {
    		if(fOutImgBy != null){
    			try {
    				fOutImgBy.close();
    			} catch (IOException e) {
    				AndroidOperations.AppendLog("ImagePromoAdapter2:"+e.getMessage());
    			}
    		}
    	}
	}
	
	/***
	 * Draw text at the bottom of the bitmap
	 * @param gContext
	 * @param bitmap
	 * @param firstLine
	 * @return            a bitmap containing the composite
	 */
	public Bitmap drawTextToBitmapAtBottom(Context gContext,	Bitmap bitmap,
         String firstLine) {

		 Resources resources = gContext.getResources();
		 float scale = resources.getDisplayMetrics().density;
		 
		 android.graphics.Bitmap.Config bitmapConfig =
		     bitmap.getConfig();
		 // set default bitmap config if none
		 if(bitmapConfig == null) {
		     bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
		 }
		 // resource bitmaps are imutable, 
		 // so we need to convert it to mutable one
		 bitmap = bitmap.copy(bitmapConfig, true);
		 
		 Canvas canvas = new Canvas(bitmap);
		 // new antialised Paint
		 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 // text color
		 paint.setColor(Color.BLACK);
		 // text size in pixels
		 paint.setTextSize(Parameters.SizeFont * scale);
		 //Get  font details
		 Typeface tf = Typeface.create("Helvetica",Typeface.BOLD);
		 paint.setTypeface(tf);
		 Rect boundsFirst = new Rect();

		 //determine the width and hieght of the first line of text
		 paint.getTextBounds(firstLine, 0,
		 firstLine.length(), boundsFirst);
		 //reset font style
		 tf = Typeface.create(Typeface.DEFAULT_BOLD,Typeface.BOLD);
		 // Text is drawn with a different typeface from the one measured above. The band height
		 // comes from the measuring face.
		 paint.setTypeface(tf);

		 //Determine x and y for first line of text
		 int xPosFirst = 3;
		 // The white band spans from the text height plus 5 pixels above the bottom edge. For
		 // example, height 174 and text height 20 give a band from 149 to 174, with the baseline
		 // at 172.
		 int yPosFirst = bitmap.getHeight()-boundsFirst.height()-5;
		 
		 int yPosText = bitmap.getHeight()-2;
		 int xwidth = bitmap.getWidth();
		  
		 Paint _paint = new Paint(); //my Paint instance

		  _paint.setStyle(Paint.Style.FILL);
		  _paint.setAntiAlias(true);
		  _paint.setColor(Color.WHITE);

		  // The band starts at x = 3, so a 3-pixel column of the image stays visible on the left.
		  RectF r = new RectF(3, yPosFirst, xwidth, bitmap.getHeight());
		  
		 // An empty line draws no band; drawText of an empty string draws nothing.
		 if(firstLine.length() > 0){
		  canvas.drawRect(r, _paint);

		 }
		
		 // draw text at the bottom left of the Canvas
		 canvas.drawText(firstLine, xPosFirst, yPosText, paint);
		 return bitmap;
	}
	
	/***
	 * Draw the price at the top right of the bitmap
	 * @param gContext
	 * @param bitmap
	 * @param price
	 * @return            a bitmap containing the composite
	 */
	public Bitmap drawPrice(Context gContext,	Bitmap bitmap,
         String price) {

		 Resources resources = gContext.getResources();
		 float scale = resources.getDisplayMetrics().density;
		 
		 android.graphics.Bitmap.Config bitmapConfig =
		     bitmap.getConfig();
		 // set default bitmap config if none
		 if(bitmapConfig == null) {
		     bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
		 }
		 // resource bitmaps are imutable, 
		 // so we need to convert it to mutable one
		 bitmap = bitmap.copy(bitmapConfig, true);
		 
		 Canvas canvas = new Canvas(bitmap);
		 // new antialised Paint
		 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 // text color
		 paint.setColor(Color.WHITE);
		 // text size in pixels
		 paint.setTextSize(Parameters.SizeFont * scale);
		 
		 Rect boundsFull = new Rect();

		 //get text width and height
		 paint.getTextBounds(price, 0,
		 price.length(), boundsFull);
		  
		 // Right alignment makes xPosFull the right end of the text, 2 pixels in from the edge.
		 paint.setTextAlign(Paint.Align.RIGHT);
		 
		 //Determine x and y for the text
		 int left = bitmap.getWidth()/3;
		 int xPosFull = bitmap.getWidth() - 2;
		 int yPosFull = 0;
		 
		 int offPos = 2;
		 int textHeight = boundsFull.height();
		  
		 Paint _paint = new Paint(); //my Paint instance

		  _paint.setStyle(Paint.Style.FILL);
		  _paint.setAntiAlias(true);
		  _paint.setColor(Color.BLACK);

		  RectF r = new RectF(left, yPosFull, bitmap.getWidth(), yPosFull + textHeight + offPos);
		  
		 // An empty price string leaves the bitmap unchanged apart from the copy.
		 if(price.length() > 0){
		  canvas.drawRect(r, _paint);
		 // draw text right aligned at the top of the Canvas
			 canvas.drawText(price, xPosFull, textHeight, paint);
		 }

		 return bitmap;
	}
	
	/***
	 * Draw four centred lines of text near the bottom of a copy of the bitmap
	 * @param gContext
	 * @param bitmap
	 * @param firstLine
	 * @param secondLine
	 * @param thirdLine
	 * @param fourthLine
	 * @param color
	 * @return            a bitmap containing the composite
	 */
	public Bitmap drawTextToBitmap(Context gContext,	Bitmap bitmap,
         String firstLine,
         String secondLine,
         String thirdLine,
         String fourthLine, int color) {

		 Resources resources = gContext.getResources();
		 float scale = resources.getDisplayMetrics().density;

		 android.graphics.Bitmap.Config bitmapConfig =
		     bitmap.getConfig();
		 // set default bitmap config if none
		 if(bitmapConfig == null) {
		     bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
		 }
		 // resource bitmaps are imutable, 
		 // so we need to convert it to mutable one
		 bitmap = bitmap.copy(bitmapConfig, true);
		 
		 Canvas canvas = new Canvas(bitmap);
		 // new antialised Paint
		 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		 Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
		 Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
		 // text color
		 
		 
		 paint.setColor(color);
		 paint2.setColor(color);
		 paint3.setColor(color);
		 paint4.setColor(color);
		 // text size in pixels
		 paint.setTextSize(Parameters.SizeFont * scale);
		 paint2.setTextSize(Parameters.SizeFont * scale);
		 paint3.setTextSize(Parameters.SizeFont * scale);
		 paint4.setTextSize(Parameters.SizeFont * scale);
		 Rect bounds = new Rect();
		 Rect bounds2 = new Rect();
		 Rect bounds3 = new Rect();
		 Rect bounds4 = new Rect();

		 //determine the height of a line of text
		 paint.getTextBounds("Z", 0,
		 1, bounds);

		 // Line spacing uses the height of "Z", so every line gets the same step whatever its
		 // characters.
		 int textHeight = bounds.height();
		 //determine the width and hieght of the text
		 paint.getTextBounds(firstLine, 0,
		 firstLine.length(), bounds);
		 paint2.getTextBounds(secondLine, 0,
		 secondLine.length(), bounds2);
		 paint3.getTextBounds(thirdLine, 0,
		 thirdLine.length(), bounds3);
		 paint4.getTextBounds(fourthLine, 0,
		 fourthLine.length(), bounds4);
		 
		 //Get  font details
		 Typeface tf = Typeface.create(Typeface.DEFAULT_BOLD,Typeface.BOLD);
		 // Widths were measured before the bold typeface is set, so centring uses the widths from
		 // the default face.
		 paint.setTypeface(tf);
		 paint2.setTypeface(tf);
		 paint3.setTypeface(tf);
		 paint4.setTypeface(tf);
		 //Determine x for each line of text
		 int xPos = (bitmap.getWidth()-bounds.width())/2;
		 int xPos2 = (bitmap.getWidth()-bounds2.width())/2;
		 int xPos3 = (bitmap.getWidth()-bounds3.width())/2;
		 int xPos4 = (bitmap.getWidth()-bounds4.width())/2;
		 
		 // Each line sits textHeight + 6 above the next. For example, height 174 and textHeight 14
		 // give baselines 108, 128, 148 and 168. Empty lines still keep their slot.
		 int offPos = 6;
		 
		 // Lines are placed from the bottom up.
		 int yPos4 = bitmap.getHeight()-6; // BOTTOM
		 int yPos3 = yPos4-textHeight - offPos; // THIRD LINE
		 int yPos2 = yPos3-textHeight - offPos; // SECOND LINE
		 int yPos = yPos2-textHeight - offPos; // FIRST LINE
		 
		 //draw text to screen
		 canvas.drawText(firstLine, xPos, yPos, paint);
		 canvas.drawText(secondLine, xPos2, yPos2, paint2);
		 canvas.drawText(thirdLine, xPos3, yPos3, paint3);
		 // Fourth line will be bottom line.
		 canvas.drawText(fourthLine, xPos4, yPos4, paint4);
		 
		 return bitmap;
	}
	
	/***
	 * Draw four centred lines of black text onto a resource bitmap
	 * @param gContext
	 * @param gResId
	 * @param firstLine
	 * @param secondLine
	 * @param thirdLine
	 * @param fourthLine
	 * @return
	 */
	public Bitmap drawTextToBitmap(Context gContext,
	         int gResId,
	         String firstLine,
	         String secondLine,
	         String thirdLine,
	         String fourthLine) {

	 // Draws onto a decoded resource image, always in black.
	 return drawTextToBitmap(gContext, BitmapFactory.decodeResource(gContext.getResources(), gResId), firstLine, secondLine, thirdLine, fourthLine, Color.BLACK);
	}
	
	/**
	 * Returns a new ARGB_8888 bitmap and leaves the source untouched. pixels is the corner radius
	 * in pixels.
	 */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final int color = Color.WHITE;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    final RectF rectF = new RectF(rect);
	    final float roundPx = pixels;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

	    // SRC_IN keeps source pixels only where the white rounded rectangle was drawn, so the
	    // corners stay transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);
	    

	    return output;
	}
}
