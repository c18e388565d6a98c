package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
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
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dst.net.jsonObj.ItemDataNode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The adapter shows menu articles as square image tiles. Only the filtered list is shown, so
 * ApplyDinerfilter must run before the adapter is used.
 */
public class ImageMenuAdapter extends BaseAdapter
{

    private Context mContext;
    private List<ItemDataNode> _menuArticles;
    private ArrayList<ItemDataNode> _menuArticlesFiltered;
    private boolean _menuHelper;

    public ImageMenuAdapter(boolean menuHelper,Context c, List<ItemDataNode> menuArticles)
    {
    	System.gc();
        mContext = c;
        _menuHelper=menuHelper;
        _menuArticles=menuArticles;
    }
    
    /**
     * This returns the distinct CourseNumber values in order of first appearance. An empty article
     * list gives an empty result.
     */
    public List<Integer> GetAvailableDiners()
    {
    	List<Integer> lstInt = new ArrayList<Integer>();
    	
    	for(int i=0;i<this._menuArticles.size();i++)
    	{
    		if (!lstInt.contains(this._menuArticles.get(i).CourseNumber))
    			lstInt.add(this._menuArticles.get(i).CourseNumber);
    	}
    	
    	return lstInt;
    }
    
    /**
     * The same list instance is cleared and reused. A number that no article has leaves it empty.
     */
    public void ApplyDinerfilter(int dinerNumber)
    {
    	if (this._menuArticlesFiltered==null)
    		this._menuArticlesFiltered= new ArrayList<ItemDataNode>();
    	else
    		this._menuArticlesFiltered.clear();

    	for(int i=0;i<this._menuArticles.size();i++)
    	{
    		if (dinerNumber==this._menuArticles.get(i).CourseNumber)
    			this._menuArticlesFiltered.add(this._menuArticles.get(i));
    	}
    }
    	
    public int getCount() 
    {
        // This throws NullPointerException if ApplyDinerfilter has never been called.
        return this._menuArticlesFiltered.size();
    }

    public Object getItem(int position) 
    {
        return this._menuArticlesFiltered.get(position);
    }

    public long getItemId(int position) 
    {
       // The id is the article Number, not the position.
       return this._menuArticlesFiltered.get(position).Number;
    }
    
    public String getItemDescription(int position) 
    {
    	ItemDataNode itemData=this._menuArticlesFiltered.get(position);
    	// Each part, including the last, is followed by one space.
    	return itemData.Description1+" "+itemData.Description2+" "+itemData.Description3+" "+itemData.Description4+" ";
    }
    
    public double GetItemPrice(int position)
    {
    	ItemDataNode itemData=this._menuArticlesFiltered.get(position);
    	return itemData.GetPriceTariff();
    }

    @SuppressWarnings("unused")
	public View getView(int position, View convertView, ViewGroup parent) 
    {
		Log.i("getView()","GETTING VIEW_POSITION["+String.valueOf(position)+"]"+(convertView!=null?convertView.toString():"null"));
		
		final ItemDataNode item=this._menuArticlesFiltered.get(position);
		ImageView imageView;
	    byte[] renderImage=null;
	    
        if (convertView == null) 
        {
            // if it's not recycled, initialize some attributes
            imageView = new ImageView(mContext);
            
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
           
        } 
        else 
        {
            imageView = (ImageView) convertView;
        }
      
        
        //Calculo del tamaño de las imagenes
    	Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay(); 
    	// This is an integer tile size: the screen width is split evenly across
    	// Parameters.ArticleColumns, minus 6 for the 2 px padding on each side plus spacing. For
    	// example, 720 / 3 = 240, then 240 - 6 = 234.
    	int width = (display.getWidth()/Parameters.ArticleColumns);
    	width=width-6;//<----- Espaciado del padding
    	
        //Codigo para manejo de la imagen del articulo seleccionado:
    	Bitmap tile=null;
    	
    	
    	renderImage=Item.GetRenderImage(item);
    	if (renderImage==null)//NO ESTABA EN CACHE
    	{
    		Log.i("getView()","Image Not in CACHE");
	        //Construcion de imagen final...
	    	boolean noImage=false;
	    	Bitmap finalImage;
	    	// A null image means the article has no picture. The tile is then filled with
	    	// BackColor, and all four descriptions are centered in TextColor.
	    	byte[] img=Item.GetImage(item.Number);

	    	if (img==null)
	    	{
	    		//Esto para cuando no hay imagen en el articulo... 
	    		finalImage = Bitmap.createBitmap(width, width, Config.ARGB_8888);
	    		Canvas c=new Canvas(finalImage);
	    		RectF rect=new RectF(0, 0, width, width);
	        
	    		Paint backgroundPaint =new Paint();
	    		backgroundPaint.setStyle(Paint.Style.FILL);
	    		backgroundPaint.setAntiAlias(true);
	            // Color.parseColor throws IllegalArgumentException for a color string it cannot
	            // parse.
	            backgroundPaint.setColor(Color.parseColor(item.BackColor));
	            c.drawRect(rect, backgroundPaint);
	    		noImage=true;
	    	}
	    	else
	    	{
	            finalImage=BitmapFactory.decodeByteArray(img, 0, img.length);
	            //Ajustar la imagen para que no salga distorsionada:
	            finalImage = Bitmap.createScaledBitmap(finalImage, width, width, true);
	    	}
	    	//Colocar el texto: centrado si no hay imagen, abajo si la hay
	    	if (noImage)
	    		tile=drawTextToBitmap(mContext,finalImage,item.Description1,item.Description2,item.Description3,item.Description4,Color.parseColor(item.TextColor));
	    	else
	    		tile=drawTextToBitmapAtBottom(mContext,finalImage,item.Description1);
	    	
	    	//Colocar bordes suavizados:
	    	tile=getRoundedCornerBitmap(tile, 8);
    		
	    	//Guardar en cache para futuras ocasiones...
	    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    	// JPEG has no alpha channel, so the transparent rounded corners do not survive this
	    	// encoding. The bytes are decoded again below so that the first display looks the same
	    	// as every later display from the cache.
	    	tile.compress(Bitmap.CompressFormat.JPEG, 80, stream);
	    	renderImage=stream.toByteArray();
	    	if (renderImage!=null)
	    	{
	    		// A failed save is only logged, and the tile is still shown.
	    		SaveRenderImage(renderImage,item);
	    		tile=BitmapFactory.decodeByteArray(renderImage, 0, renderImage.length);
	    	}
    	}
    	else//EXITO, SI ESTABA EN CACHE...
    	{
    		//Codigo de Recuperacion...
    		Log.i("getView()","Image FROM CACHE");
    		renderImage=Item.GetRenderImage(item);
    		// Cached images are rescaled to the current tile width, because the width may differ
    		// from the one used when the file was saved.
    		tile=BitmapFactory.decodeByteArray(renderImage, 0, renderImage.length);
    		//Ajustar la imagen para que no salga distorsionada:
    		tile = Bitmap.createScaledBitmap(tile, width, width, true);
    	}
    	
    	// The price is drawn after the cache step, so it is never part of the stored image. A
    	// price change shows without rebuilding the cached file.
    	tile=drawPrice(mContext,tile,String.valueOf(item.GetPriceTariff()));
    	imageView.setImageBitmap(tile);
        
    	// image view click listener
		imageView.setOnClickListener(new OnClickListener() 
        {
 			@Override
 			public void onClick(View v) 
 			{
 				// The context must be a MenuActionHelperAct when _menuHelper is true and a
 				// MenuActionAct otherwise, or these casts throw. Clicks are dropped while that
 				// activity's AcceptArticleClicks is false.
 				if (_menuHelper)
 				{
 					if (!((MenuActionHelperAct)mContext).AcceptArticleClicks)
 						return;
 				}
 				else
 				{
 					if (!((MenuActionAct)mContext).AcceptArticleClicks)
 						return;
 				}
 				
 				
 				final Animation animAlpha = AnimationUtils.loadAnimation(mContext, R.anim.scaledown_alpha);
 				animAlpha.setDuration(100);
 				v.startAnimation(animAlpha);
 				
 				if (!_menuHelper)
 				{
 					((MenuActionAct)mContext).EventDataClick(item,imageView,false);
 					((MenuActionAct)mContext).LastArticleAdded= new Date();
 				}
 				else
 				{
 					((MenuActionHelperAct)mContext).EventDataClick(item,imageView,false);
 					((MenuActionHelperAct)mContext).LastArticleAdded= new Date();
 				}
 			}
         });
		
		return imageView;
    }
    
    //Rutina para guardar una imagen renderizada... (la devuelta por getView)
    private void SaveRenderImage(byte[] renderImage,ItemDataNode item)
    {
		OutputStream outputStream = null;
		
    	try 
    	{
    		// The file name is Number, "_" and the four descriptions with "/" removed, so no text
    		// can form a subdirectory. For example, 12 with "Cafe/Te", "Solo", "" and "" gives
    		// "12_CafeTeSolo.jpg". Changing a description gives a different file.
    		String ruta = Parameters.FileImagePathRender+item.Number+"_"+item.Description1.replace("/","")+item.Description2.replace("/","")+item.Description3.replace("/","")+item.Description4.replace("/","")+".jpg";
    		File f = new File(ruta);
    	    outputStream = new BufferedOutputStream(new FileOutputStream(f));
    	    outputStream.write(renderImage, 0, renderImage.length);
    	}
    	catch (Exception e) 
    	{
    		// Any failure while building the path or writing the file is logged and swallowed. The
    		// file may be left partly written.
    		AndroidOperations.AppendLog("ImageMenuAdapter1:"+e.getMessage());
    	}
     	finally
     	{
            if (outputStream != null) 
            {
               try 
               {
                  // Close the stream
            	  outputStream.close();
               }
               catch (IOException e) 
               {
            	  AndroidOperations.AppendLog("ImageMenuAdapter2:"+e.getMessage());
               }
       		}
     	}	
    	
    }
    
    public Bitmap drawTextToBitmapAtBottom(Context mContext,Bitmap bitmap,String description1) 
    {
        Resources resources = mContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Config bitmapConfig =  bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) 
        {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable, 
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color - black
        paint.setColor(Color.BLACK);
        // text size in pixels
        paint.setTextSize(Parameters.SizeFont*scale);
        //Tipo de letra...
        paint.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));
        
        Rect bounds1 = new Rect();
		paint.getTextBounds(description1, 0, description1.length(), bounds1);
        
        //Tipo de letra...
        paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        
        // The white strip spans from the text height plus 5 px above the bottom down to the bottom
        // edge, with the baseline 2 px above the bottom. For example, height 234 and text height
        // 20 give a strip from 209 to 234 and a baseline at 232.
        int finalTop=bitmap.getHeight()-bounds1.height()-5;
        int finalBottom=(bitmap.getHeight()-2);
        
        
        
        
        Canvas canvas2 = new Canvas(bitmap);
        Paint paint2 =new Paint();
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE);
        int textLeft=3;
        
        //Fondo blanco detras del texto, en la parte inferior
        RectF rectF = new RectF(textLeft,finalTop,bitmap.getWidth(),bitmap.getHeight());
        // The strip is drawn only for non-empty text, so a tile without a first description keeps
        // its picture uncovered.
        if (description1.length()>0)
        	canvas2.drawRect(rectF, paint2);

        canvas.drawText(description1, textLeft, finalBottom, paint);

        return bitmap;
    }    
    
    //Colocar el precio dentro del bitmap... 
    public Bitmap drawPrice(Context mContext,Bitmap bitmap,String price) 
    {
        Resources resources = mContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Config bitmapConfig =  bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) 
        {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable, 
        // so we need to convert it to mutable one
        bitmap = bitmap.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color - white
		paint.setColor(Color.WHITE);
        // text size in pixels
		paint.setTextSize(Parameters.SizeFont*scale);
        
        //NUEVO MANEJO DE BORDES...
		Rect bounds1 = new Rect();
		paint.getTextBounds(price, 0, price.length(), bounds1);
        
        // The black price band covers the right two thirds of the top edge and is the text height
        // plus 2 px tall. For example, width 234 gives a band from x=78 to x=234.
        int finalPriceLeft=bitmap.getWidth()/3;//Región reservada para el texto.
        int finalPriceRight=bitmap.getWidth()-2;//Final del texto...
        int finalPriceBottom=0+bounds1.height()+2;//Espacio disponible para el texto
        int finalPriceMiddle=0+(bounds1.height());
        
        // With RIGHT alignment, x is where the text ends, so the price sits 2 px from the right
        // edge.
        paint.setTextAlign(Paint.Align.RIGHT);
        
        RectF rectF = new RectF(finalPriceLeft,0,bitmap.getWidth(),finalPriceBottom);
        Canvas canvas2 = new Canvas(bitmap);
        Paint paint2 =new Paint();
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        
        paint2.setColor(Color.BLACK);
        if (price.length()>0)
       	{
        	canvas2.drawRect(rectF, paint2);
        	//Dibujo del valor al final...
        	canvas.drawText(price, finalPriceRight, finalPriceMiddle, paint);
       	}    
        
        return bitmap;
    }    
	
    /**
     * Draws the four description lines centered near the bottom of the bitmap.
     *
     * @param mContext
     *            Context for getting the graphic resources.
     * @param bitmap
     *            The bitmap to draw on (a mutable copy is returned).
     * @param description1
     *            First line of text.
     * @param description2
     *            Second line of text.
     * @param description3
     *            Third line of text.
     * @param description4
     *            Fourth line of text.
     * @param textColor
     *            Color of the text.
     * @return The composed bitmap with the drawn text.
     */
    public Bitmap drawTextToBitmap(Context mContext,Bitmap bitmap,String description1,String description2,String description3,String description4,int textColor) 
    {
        Resources resources = mContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Config bitmapConfig =  bitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) 
        {
            bitmapConfig = Bitmap.Config.ARGB_8888;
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
        paint.setColor(textColor);
        paint2.setColor(textColor);
        paint3.setColor(textColor);
        paint4.setColor(textColor);
        
        // text size in pixels
        paint.setTextSize(Parameters.SizeFont*scale);
        paint2.setTextSize(Parameters.SizeFont*scale);
        paint3.setTextSize(Parameters.SizeFont*scale);
        paint4.setTextSize(Parameters.SizeFont*scale);
        
        
		Rect bounds1 = new Rect();
		Rect bounds2 = new Rect();
		Rect bounds3 = new Rect();
		Rect bounds4 = new Rect();

		//Alto de renglon: la Z es la letra mas alta del alfabeto
		paint.getTextBounds("Z", 0, 1, bounds1);
		int textHeightZ=bounds1.height();
		
		//Tipo de letra...
		paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
		paint2.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
		paint3.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
		paint4.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
		
		paint.getTextBounds(description1, 0, description1.length(), bounds1);
		paint2.getTextBounds(description2, 0, description2.length(), bounds2);
		paint3.getTextBounds(description3, 0, description3.length(), bounds3);
		paint4.getTextBounds(description4, 0, description4.length(), bounds4);
        
        //Colocar todos los textos al centro, de abajo hacia arriba...
        int finalBottom4=bitmap.getHeight()-6;
        int finalBottom3=finalBottom4-textHeightZ-6;
        int finalBottom2=finalBottom3-textHeightZ-6;
        int finalBottom1=finalBottom2-textHeightZ-6;
        
        int finalLeft;
        
		//Centrar Texto 1
        finalLeft=(bitmap.getWidth()-bounds1.width())/2;
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(description1, finalLeft, finalBottom1, paint);
        
        //Centrar Texto 2
        finalLeft=(bitmap.getWidth()-bounds2.width())/2;
        paint2.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(description2, finalLeft, finalBottom2, paint2);
        
        //Centrar Texto 3
        finalLeft=(bitmap.getWidth()-bounds3.width())/2;
        paint3.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(description3, finalLeft, finalBottom3, paint3);
        
        //Centrar Texto 4
        finalLeft=(bitmap.getWidth()-bounds4.width())/2;
        paint4.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(description4, finalLeft, finalBottom4, paint4);
        
        return bitmap;
    }

    /**
     * This overload decodes a drawable resource id and draws the text in black.
     */
    public Bitmap drawTextToBitmap(Context mContext, int resId, String description1,String description2,String description3, String description4) 
    {
    	Resources resources = mContext.getResources();
        Bitmap tempImage = BitmapFactory.decodeResource(resources, resId);
        return drawTextToBitmap(mContext,tempImage,description1, description2, description3,description4,Color.BLACK);
        
    }
    /**
     * This returns a new ARGB_8888 bitmap and leaves the input untouched. A white rounded rect is
     * drawn onto a transparent canvas, and SRC_IN keeps source pixels only where that rect is
     * opaque, so the corners stay transparent. The radius is in raw pixels.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) 
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
  }
    

}
