/*
 * Supplies adapter views for a set of optional items, each one an ImageView whose bitmap is built
 * on the fly from the item's data. The constructor loads the item set once through
 * Item.GetOptionals, and getCount, getItem, getItemId and getView all read its Nodes list by
 * position. getView picks a picture source: a prerendered image, a folder icon with text, a stored
 * image with a bottom caption, or a plain colour block with centred text. Non-folder tiles built
 * from the last two sources get rounded corners, and every non-folder tile that was built gets a
 * price label. Clicks are passed to the hosting activity, cast to MultiOptionalAct or
 * SingleOptionalAct depending on whether the option maximum is one.
 */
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
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dst.net.jsonObj.ItemDataNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OptionsAdapter extends BaseAdapter {

    /**
     * Maximum number of options that can be picked; the value 1 switches getView to a larger tile,
     * sends clicks to the single-choice activity and skips the pending free-option check.
     */
    private int _numMaxOptions;
    /**
     * Must be an Activity: getView casts it to Activity for the display size and to
     * MultiOptionalAct or SingleOptionalAct for clicks and pending free options.
     */
    private Context mContext;
    /**
     * Holds the option nodes in display order together with their stored and rendered images; it
     * is assigned only in the constructor.
     */
    private ItemData _folder;

    /**
     * Loads the options for the given article and piece before any view is drawn, so an
     * IOException raised while loading reaches the caller here rather than during drawing.
     */
    public OptionsAdapter(int article, int maxOpt, int piece, boolean fromMenu, Activity context, AndroidOperations.ResultInterface ifc) throws IOException {
        System.gc();
        mContext = context;
        _numMaxOptions = maxOpt;
        _folder = Item.GetOptionals(article, piece, fromMenu, context, ifc);
    }

    public int getCount() {
        return _folder.Nodes.size();
    }

    public Object getItem(int position) {
        return _folder.Nodes.get(position);
    }

    public long getItemId(int position) {
        // The node's Number doubles as the row id, so nodes sharing a number also share an id.
        return _folder.Nodes.get(position).Number;
    }

    /**
     * Builds a fresh bitmap on every call, even for recycled views; only the ImageView itself is
     * reused.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;

        Log.i("getView()", "GETTING VIEW_POSITION["+String.valueOf(position)+"]"+(convertView!=null?convertView.toString():"null"));

        final ItemDataNode node = _folder.Nodes.get(position);
        // New views get centre-crop scaling and 2 px padding; a recycled view keeps those
        // settings, so it is only cast back.
        if (convertView == null) {// if it's not recycled, initialize convertView
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
        } else {
            imageView = (ImageView) convertView;
        }

        Bitmap tile = null;
        Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();

        int SCALED_WIDTH, SCALED_HEIGHT;
        // Square tile side is 65% of the screen width split in three, less 4 px; a 1080 px wide
        // display gives (1080 * 0.65) / 3 - 4 = 234 - 4 = 230 px.
        SCALED_WIDTH = SCALED_HEIGHT = (int)((display.getWidth() * 0.65d) / 3 - 4);
        // Single-choice mode divides the full width by Parameters.ArticleColumns instead; with the
        // default 4 columns and 1080 px that is 270 - 4 = 266 px.
        if (_numMaxOptions==1) SCALED_WIDTH = SCALED_HEIGHT = (display.getWidth() / Parameters.ArticleColumns) - 4;

        // A prerendered image takes priority, but number 0 never uses one and falls through to
        // drawing.
        byte[] blob = _folder.GetImageRendered(node.Number);
        if (blob!=null) if (node.Number==0) blob=null;
        if (blob == null) {
            try {
                Bitmap BitmapToDraw;
                // FOLDER
                Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder);
                // Folders draw their four descriptions in black over the folder drawable; they get
                // neither rounded corners nor a price.
                if (node.IsFolder) {
                    BitmapToDraw = drawTextToBitmap(mContext, bm,
                            node.Description1, node.Description2,
                            node.Description3, node.Description4, android.graphics.Color.BLACK);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    BitmapToDraw.compress(Bitmap.CompressFormat.JPEG, 80, bao);
                    bao.toByteArray();
                    tile = BitmapToDraw;

                } else {
                    Bitmap bmp = null;
                    // an article with its own image gets only its first description, at the bottom
                    boolean hasImage = false;
                    // A stored image for number 0 is ignored in the same way as the prerendered
                    // one above.
                    byte[] imageBytes = _folder.GetImageByNumber(node.Number);
                    if (imageBytes != null) if (node.Number==0) imageBytes=null;
                    if (imageBytes == null) {
                        //DEFAULT BICOLOR ARTICLE
                        bmp = Bitmap.createBitmap(SCALED_WIDTH, SCALED_HEIGHT, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        RectF rect = new RectF(0, 0, SCALED_WIDTH, SCALED_HEIGHT);
                        Paint paint = new Paint();
                        paint.setStyle(Paint.Style.FILL);
                        paint.setAntiAlias(false);
                        paint.setColor(Color.parseColor(node.BackColor));
                        canvas.drawRect(rect, paint);
                        ByteArrayOutputStream bao1 = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bao1);
                        bao1.toByteArray();
                    } else {
                        // The stored image is decoded and stretched to the square size, without
                        // keeping its aspect ratio, before the caption is drawn.
                        bmp = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), SCALED_WIDTH, SCALED_HEIGHT, true);
                        hasImage = true;
                    }

                    // Colour-block tiles get all four descriptions centred in node.TextColor.
                    if (!hasImage)
                        tile = drawTextToBitmap(mContext, bmp, node.Description1,
                                node.Description2, node.Description3, node.Description4, Color.parseColor(node.TextColor));
                    else
                        tile = drawTextToBitmapAtBottom(mContext, bmp, node.Description1);
                    //Para aplicar las esquinas redondeadas.
                    tile = getRoundedCornerBitmap(tile, 8);
                }
            } catch (Exception ex) {
                // Any failure while composing the tile is logged, and the view is still returned,
                // without an image or price.
                AndroidOperations.AppendLog("OA_RemoveLine:"+ex.getMessage());
                ex.printStackTrace();
            }
        } else {
            // Rendered images are scaled to the tile size and shown as stored, without rounded
            // corners.
            blob = _folder.GetImageRendered(node.Number);
            tile = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(blob, 0, blob.length), SCALED_WIDTH, SCALED_HEIGHT, true);
        }
        if (!node.IsFolder && tile != null) {
            {
                double price = node.GetPriceTariff();
                String imp = Parameters.MoneyFormatNoSymbol.format(price);
                // AskPrice replaces the amount with question marks; either way the label starts
                // with a plus sign.
                imp = "+" + ((node.AskPrice) ? "??" : imp);
                // In multi-choice mode an option still covered by a pending free allowance shows
                // the literal text 0,00 instead of its tariff price; this is checked at draw time,
                // so the label follows the activity only when the view is rebound.
                if ((_numMaxOptions!=1) && (((MultiOptionalAct)mContext).PendingFreeOptionsByNumber(node.Number)))//MAION ITEM OPTIONAL FREE PENDING TO PAY
                tile = drawPrice(mContext, tile, "0,00");
                else
                tile = drawPrice(mContext, tile, imp);
            }

        }

        imageView.setImageBitmap(tile);
        // A new listener is set on each bind so it captures the current node; a recycled view
        // would otherwise report the item it showed before.
        imageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    Animation animButtonClick = AnimationUtils.loadAnimation(mContext, R.anim.scaledown_alpha);
                    // Click feedback is the scale-down animation shortened to 100 ms.
                    animButtonClick.setDuration(100);
                    if (_numMaxOptions!=1) {
                        // Multi-choice clicks are dropped entirely, with no animation, while the
                        // activity's _acceptArticleClicks flag is false.
                        if (((MultiOptionalAct)mContext)._acceptArticleClicks) {
                            imageView.startAnimation(animButtonClick);
                            ((MultiOptionalAct)mContext).EventDataClick(node, imageView);
                        }
                    }else {
                        imageView.startAnimation(animButtonClick);
                        ((SingleOptionalAct)mContext).EventDataClick(node, imageView);
                    }
                }
            });
        return imageView;
    }

    /**
     * Returns a mutable copy of bm with txt in bold black at the bottom left over a white strip;
     * the input bitmap itself is not drawn on.
     */
    public Bitmap drawTextToBitmapAtBottom(Context gContext,
                                           Bitmap bm,
                                           String txt) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap.Config bitmapConfig =    bm.getConfig();
// set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
// resource bitmaps are imutable,
// so we need to convert it to mutable one
        bm = bm.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bm);

        // Text size is Parameters.SizeFont scaled by screen density, e.g. 12 * 3.0 = 36 px.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD,
                Typeface.BOLD));
// text size in pixels
        textPaint.setTextSize(Parameters.SizeFont * scale);
        Rect bounds1  = new Rect();

        textPaint.getTextBounds(txt, 0, txt.length(), bounds1);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The strip top sits the text height plus 5 px above the bottom edge and the baseline 2 px
        // above it; on a 230 px tile with 20 px text bounds the strip spans y 205 to 230 and the
        // baseline is at 228.
        final int yPos =  bm.getHeight()-bounds1.height() - 5;
        final int yPos1 =  bm.getHeight() - 2;
        int xPos = 3;

        // set draw paint
        Paint border = new Paint();
        border.setStyle(Paint.Style.FILL);
        // antialiasing for smoothy corners
        border.setAntiAlias(true);
        // define paint color
        border.setColor(Color.WHITE);
        RectF outerRect = new RectF(xPos, yPos, bm.getWidth(), bm.getHeight());

        // An empty caption gets no white strip; a null caption already throws at the measuring
        // step above, which getView's catch absorbs.
        if (txt.length()>0)
            canvas.drawRect(outerRect,border);//Draw the rect in the bitmap.
        canvas.drawText(txt, xPos, yPos1, textPaint);
        return bm;
    }

    /**
     * Returns a copy of bm with txt right-aligned in white on a black band across the top of its
     * right two-thirds.
     */
    public Bitmap drawPrice(Context gContext,
                                           Bitmap bm,
                                           String txt) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap.Config bitmapConfig =    bm == null ?  Bitmap.Config.ARGB_8888 : bm.getConfig();
// set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
// resource bitmaps are imutable,
// so we need to convert it to mutable one
        bm = bm.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bm);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        textPaint.setColor(Color.WHITE);

// text size in pixels
        textPaint.setTextSize(Parameters.SizeFont * scale);
        Rect bounds1  = new Rect();

        textPaint.getTextBounds(txt, 0, txt.length(), bounds1);
        // Alignment is set after measuring, so bounds1 supplies only the height; with RIGHT
        // alignment xPos marks where the text ends.
        textPaint.setTextAlign(Paint.Align.RIGHT);

        final int yPos =  bounds1.height();
        final int xPos = bm.getWidth()-2;

        // set draw paint
        Paint border = new Paint();
        border.setStyle(Paint.Style.FILL);
        // antialiasing for smoothy corners
        border.setAntiAlias(true);
        // define paint color
        border.setColor(Color.BLACK);
        // On a 230 px tile the band runs from x = 230 / 3 = 76 to 230, down to the text height
        // plus 2 px, and the text ends at x = 228.
        RectF outerRect = new RectF(bm.getWidth()/3, 0, bm.getWidth(), 0+bounds1.height()+2);

        // An empty string draws neither band nor text.
        if (txt.length()>0) {
            canvas.drawRect(outerRect, border);//Draw the rect in the bitmap.
            canvas.drawText(txt, xPos, yPos, textPaint);
        }
        return bm;
    }

    /**
     * Returns a mutable copy of bm with four centred lines stacked upward from the bottom edge,
     * sized at 12 px per unit of density instead of Parameters.SizeFont.
     */
    public Bitmap drawTextToBitmap(Context gContext,
                                   Bitmap bm,
                                   String description1,
                                   String description2,
                                   String description3,
                                   String description4,
                                   int color) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap.Config bitmapConfig =    bm.getConfig();
// set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
// resource bitmaps are imutable,
// so we need to convert it to mutable one
        bm = bm.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bm);

        Paint textPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint textPaint4 = new Paint(Paint.ANTI_ALIAS_FLAG);

        final float txTextSize = (12f * scale);

// text size in pixels
        textPaint1.setTextSize(txTextSize);
        textPaint2.setTextSize(txTextSize);
        textPaint3.setTextSize(txTextSize);
        textPaint4.setTextSize(txTextSize);
        textPaint1.setColor(color);
        textPaint2.setColor(color);
        textPaint3.setColor(color);
        textPaint4.setColor(color);

        Rect txRect1 = new Rect(), txRect2 = new Rect(), txRect3 = new Rect(), txRect4 = new Rect();
        // Line pitch comes from the height of a capital Z rather than each string's own bounds, so
        // every row gets the same spacing.
        textPaint1.getTextBounds("Z", 0, 1, txRect1);
        int margen = 6;
        int maxHeight = txRect1.height();
        // A null description throws here; an empty one measures zero width and still keeps its
        // row.
        textPaint1.getTextBounds(description1, 0, description1.length(), txRect1);
        textPaint2.getTextBounds(description2, 0, description2.length(), txRect2);
        textPaint3.getTextBounds(description3, 0, description3.length(), txRect3);
        textPaint4.getTextBounds(description4, 0, description4.length(), txRect4);
        Typeface typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        textPaint1.setTypeface(typeface);
        textPaint2.setTypeface(typeface);
        textPaint3.setTypeface(typeface);
        textPaint4.setTypeface(typeface);
        // Each line is centred horizontally; a 230 px tile and a 100 px text start at x = (230 -
        // 100) / 2 = 65.
        final int txStartX1 = (bm.getWidth() - txRect1.width())/2;
        final int txStartX2 = (bm.getWidth() - txRect2.width())/2;
        final int txStartX3 = (bm.getWidth() - txRect3.width())/2;
        final int txStartX4 = (bm.getWidth() - txRect4.width())/2;

        // Baselines step up from the bottom by the Z height plus the 6 px margin; with a 230 px
        // tile and a 25 px Z height they fall at 224, 193, 162 and 131.
        final int txStartY4 = bm.getHeight()-margen;        // position of text y
        final int txStartY3 = txStartY4-maxHeight-margen;
        final int txStartY2 = txStartY3-maxHeight-margen;
        final int txStartY1 = txStartY2-maxHeight-margen;

        canvas.drawText (description1, txStartX1, txStartY1, textPaint1);
        canvas.drawText(description2, txStartX2, txStartY2, textPaint2);
        canvas.drawText(description3, txStartX3, txStartY3, textPaint3);
        canvas.drawText(description4, txStartX4, txStartY4, textPaint4);
        return bm;
    }

    /**
     * Decodes the drawable resource and hands it to the bitmap overload above.
     */
    public Bitmap drawTextToBitmap(Context gContext,
                                   int resource,
                                   String description1,
                                   String description2,
                                   String description3,
                                   String description4,
                                   int color) {
        Bitmap bitmap = BitmapFactory.decodeResource(gContext.getResources(), resource);
        return drawTextToBitmap(gContext, bitmap, description1,
                description2, description3, description4, color);
    }

    /**
     * Paints a white rounded rectangle with corner radius pixels, then draws the source through
     * SRC_IN so only pixels inside that shape remain; the result is always ARGB_8888 whatever the
     * source config.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels;
        paint.setAntiAlias(true);
        // Starts from fully transparent pixels so the area outside the rounded rectangle stays
        // empty.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return result;
    }

}
