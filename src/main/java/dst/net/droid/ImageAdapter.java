/*
 * Builds the square tiles of an article grid: for each node of one folder it draws a picture (a
 * colored folder drawable, the article's own image, or a plain color fill) with its description
 * text and shows it in an ImageView. A fresh render is compressed to JPEG, written to a file by
 * SaveRenderImage and decoded back, while a rendering the folder already holds is reused instead.
 * Price, remaining-quantity and forbidden overlays are then drawn on every getView call, so they
 * are never part of the saved bytes. The Context must be a ShowRegisterAct, since getView casts it
 * to Activity for the display width and clicks are forwarded to it.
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
import android.view.Display;
import android.view.View;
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
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Date;

public class ImageAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Folder whose Nodes list backs every position; getCount, getItem, getItemId and getView all
     * index into it.
     */
    private ItemData _folder;

    /**
     * Looks the folder up by number; if GetFolder throws, the message is only logged, construction
     * still returns, and _folder stays null.
     */
    public ImageAdapter(int FolderNum, Context c) throws UnsupportedEncodingException {
        System.gc();
        mContext = c;
        try {
            _folder = Parameters.ItemNormal.GetFolder(FolderNum);
        } catch (Exception ex) { AndroidOperations.AppendLog("LoadImage: " + ex.getMessage()); }
    }
    @Override
    public int getCount() { return _folder.Nodes.size(); }

    @Override
    public Object getItem(int position) { return _folder.Nodes.get(position); }

    @Override
    public long getItemId(int position) { return _folder.Nodes.get(position).Number; }

    /**
     * Joins the four description lines with single spaces and leaves a trailing space; empty lines
     * still add their separator.
     */
    public String getItemDescription(int Position) {
        ItemDataNode nd = _folder.Nodes.get(Position);
        return nd.Description1 + " " + nd.Description2 + " " + nd.Description3 + " " + nd.Description4 + " ";
    }
    @Override
    public View getView(int pos, View view, ViewGroup lparam) {
        final ItemDataNode item = _folder.Nodes.get(pos);
        ImageView imageView;
        // Only a newly created ImageView gets center-crop scaling and 2 px padding; a recycled
        // view is assumed to already be an ImageView set up this way.
        if (view == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(2, 2, 2, 2);
        } else { imageView = (ImageView) view; }

        // Final copy so the click listener below can capture the view.
        final ImageView imgView = imageView;

        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        // Tile edge in pixels, used for both width and height: screen width split across the
        // configured columns, minus 6. For example 1080 px and 4 columns give 1080 / 4 - 6 = 264.
        int height = width / Parameters.ArticleColumns - 6;
        byte[] imageBytes;
        Bitmap img;

        // No stored rendering for this number yet, so one is rendered here, then saved and decoded
        // below.
        if (_folder.GetImageRendered(item.Number) == null) {
            img = null;
            Bitmap Resbmp, imgScaled ;
            Resbmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder);
            imgScaled = Bitmap.createScaledBitmap(Resbmp,  height, height, true);
            imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.BLACK);
            byte[] renderBytes = null;
            if (item.IsFolder) {
                // folder image is chosen by the back color code without its leading character
                switch ( item.BackColor.toString().substring(1, item.BackColor.toString().length())) {
                    // Each listed code selects its own folder drawable and draws the descriptions
                    // in the item's TextColor; Color.parseColor throws on a TextColor it cannot
                    // parse.
                    case "010000": imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.yellowfolder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    case "020000": imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bluefolder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    case "030000": imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blue2folder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    case "040000": imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.greasefolder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    case "050000": imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.redfolder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    case "060000": imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pinkfolder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    case "070000": imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.greenfolder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    case "080000": imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.red2folder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    case "090000": imgScaled =Bitmap.createScaledBitmap( BitmapFactory.decodeResource(mContext.getResources(), R.drawable.purplefolder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    case "0A0000": imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.green2folder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                        break;
                    // Any other code falls back to the plain folder drawable with black text, and
                    // TextColor is not used.
                    default: imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.folder),  height, height, true);
                        imgScaled = drawTextToBitmap(mContext, imgScaled, item.Description1, item.Description2, item.Description3, item.Description4, Color.BLACK);
                        break;
                }

                // Folder tiles skip the rounded-corner step and go straight to JPEG at quality 80.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                imgScaled.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                renderBytes = stream.toByteArray();

            } else {

                // Article tile: the folder's stored image for this number is used when there is
                // one.
                imageBytes = _folder.GetImageByNumber(item.Number);

                Bitmap bmp = null;
                boolean artImage = false;
                // Without an image, a square filled with BackColor becomes the background.
                if (imageBytes == null) {
                    bmp = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bmp);
                    RectF rect = new RectF(0, 0, height, height);
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setAntiAlias(true);
                    paint.setColor(Color.parseColor(item.BackColor));
                    c.drawRect(rect, paint);
                } else {
                    // The decoded image is scaled to the square tile without keeping its aspect
                    // ratio, so a non-square picture is stretched.
                    imgScaled = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), height, height, true);
                    bmp = imgScaled;
                    artImage = true;
                }

                // A color tile gets all four description lines stacked near the bottom. An image
                // tile gets only Description1, as a caption strip along its lower edge, which
                // leaves the rest of the picture uncovered.
                if (artImage == false) {
                    bmp = drawTextToBitmap(mContext, bmp, item.Description1, item.Description2, item.Description3, item.Description4, Color.parseColor(item.TextColor));
                } else {
                    bmp = drawTextToBitmapAtBottom(mContext, bmp, item.Description1);
                }

                // Rounds the corners with an 8 px radius before compression.
                bmp = getRoundedCornerBitmap(bmp, 8);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                renderBytes = stream.toByteArray();

            }
            // The bytes are saved to a file and then decoded back, so the image shown is the
            // JPEG-compressed version.
            if (renderBytes != null) {
                SaveRenderImage(renderBytes, item);
                img = BitmapFactory.decodeByteArray(renderBytes, 0, renderBytes.length);
            }

        } else {

            // Reuse path: the stored bytes are decoded and rescaled to the current tile edge, so a
            // rendering made at another size still fits the grid.
            imageBytes = _folder.GetImageRendered(item.Number);
            img = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length), height, height, true);

        }
        // Article overlays are applied after saving and on every call, so price, remaining
        // quantity and the forbidden mark are never baked into the stored rendering.
        if (!item.IsFolder) {

            double Price = item.GetPriceTariff();
            String formattedPrice = Parameters.MoneyFormatNoSymbol.format(Price);
            // Items with AskPrice show "??" instead of their tariff price.
            if (item.AskPrice) {
                formattedPrice = "??";
            }
            img = drawPrice(mContext, img, formattedPrice);

            // The remaining-quantity badge appears only when the app is not offline,
            // ECShowLimitInfo is set and the item has a SalesCount above zero.
            if (!Parameters.ModeOffline) {
                if (Parameters.ECShowLimitInfo) {
                    if (item.SalesCount > 0) {
                        // Tells drawLimitInfo whether this item has an image, because image tiles
                        // carry a bottom caption strip that the badge must sit above.
                        boolean IsImagePresent = _folder.GetImageByNumber(item.Number) == null ? false : true;
                        img = drawLimitInfo(mContext, img, item.SoldAmount, item.SalesCount, IsImagePresent);
                    }
                }
            }
            // The forbidden overlay is drawn last, so it covers the price and the badge.
            if (item.Forbidden) { img = drawForbiddenToBitmap(mContext, img); }
        }
        imgView.setImageBitmap(img);
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {

                // Clicks are ignored while the activity's AcceptArticleClicks flag is false.
                // Otherwise the view plays the scale-down animation shortened to 100 ms, the node
                // goes to EventDataClick, and LastArticleAdded is set to the current time.
                if (((ShowRegisterAct) mContext).AcceptArticleClicks) {
                    final Animation myAnim = AnimationUtils.loadAnimation(mContext, R.anim.scaledown_alpha);
                    myAnim.setDuration(100);
                    v.startAnimation(myAnim);

                    ((ShowRegisterAct) mContext).EventDataClick(item, imgView, false, 0, null);

                    ((ShowRegisterAct) mContext).LastArticleAdded = new Date();
                }
            }
        });
        return imgView;
    }

    /**
     * Writes the rendered JPEG under FileImagePathRender, named from the number and the four
     * descriptions with '/' removed so no path separator enters the name. For example Number 12
     * with "Cola", "1/2", "", "" gives "12_Cola12.jpg". FileOutputStream replaces an existing file
     * of that name.
     */
    private void SaveRenderImage(byte[] Pic, ItemDataNode item) {
        OutputStream Outputstream = null;
        try {
            String FileName = Parameters.FileImagePathRender + item.Number + "_" +
                    item.Description1.replace("/", "") + item.Description2.replace("/", "") +
                    item.Description3.replace("/", "") + item.Description4.replace("/", "") + ".jpg";

            File file = new File(FileName);
            Outputstream = new BufferedOutputStream(new FileOutputStream(file));
            Outputstream.write(Pic, 0, Pic.length);
        } catch (Exception imgE) {
            // Write failures are only logged. The finally block still closes the stream, and a
            // failed close is logged under a separate prefix.
            AndroidOperations.AppendLog("ImageAdapter1:" + imgE.getMessage());
        } finally {
            if (Outputstream != null) {
                try {
                    Outputstream.close();
                } catch (IOException ex) {
                    AndroidOperations.AppendLog("ImageAdapter2:" + ex.getMessage());
                }
            }
        }
    }

    /**
     * Draws a single black bold caption on a white strip across the bottom of a copy of the bitmap
     * and returns that copy.
     */
    public Bitmap drawTextToBitmapAtBottom(Context gContext, Bitmap bitmap, String bottomtext) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) { bitmapConfig = Bitmap.Config.ARGB_8888; }
        // Canvas needs a mutable bitmap, and decoded or scaled bitmaps may be immutable, so each
        // draw method works on a mutable copy. getConfig can return null, in which case ARGB_8888
        // is used.
        bitmap = bitmap.copy(bitmapConfig, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.BLACK); // text color
        paint.setTextSize(Parameters.SizeFont * scale);
        Typeface typeFace = Typeface.create("Helvetica", Typeface.BOLD);
        paint.setTypeface(typeFace);
        Rect bounds1 = new Rect();
        paint.getTextBounds(bottomtext, 0, bottomtext.length(), bounds1);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
        int x1 = 3;
        // The strip starts text height plus 5 px above the bottom, and the baseline sits 2 px
        // above the bottom edge. On a 264 px tile with 20 px text the strip spans y 239 to 264 and
        // the baseline is at 262.
        int y1 = (bitmap.getHeight() - bounds1.height() - 5);
        int y2 = bitmap.getHeight() - 2;
        Canvas canvas = new Canvas(bitmap);

        Paint backPaint = new Paint();
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);
        backPaint.setColor(Color.WHITE);
        RectF rect = new RectF(x1, y1, bitmap.getWidth(), bitmap.getHeight());
        // An empty caption draws no strip; drawing empty text has no visible effect.
        if (bottomtext.length() > 0) { canvas.drawRect(rect, backPaint); }
        canvas.drawText(bottomtext, x1, y2, paint);
        return bitmap;
    }

    /**
     * Returns a new bitmap of the same size and config, with the forbidden drawable scaled to
     * cover the whole tile and drawn over the original.
     */
    public Bitmap drawForbiddenToBitmap(Context gContext, Bitmap bmpLeft) {
        Bitmap img;
        Resources resources = gContext.getResources();
        img = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.forbidden_small), bmpLeft.getWidth(), bmpLeft.getHeight(), true);
        Bitmap bmOverlay = Bitmap.createBitmap(bmpLeft.getWidth(), bmpLeft.getHeight(), bmpLeft.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmpLeft, 0, 0, null);
        canvas.drawBitmap(img, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Draws "remaining/total" in white on a black band in the lower-left area. The remaining
     * amount is SalesCount minus AmountSold.
     */
    public Bitmap drawLimitInfo(Context gContext, Bitmap bitmap, double AmountSold, int SalesCount, boolean HasImage) {
        Resources resources = gContext.getResources();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String Text = "";
        // A whole AmountSold prints the remainder as an integer: AmountSold 3.0 with SalesCount 10
        // gives "7/10". A fractional one goes through DecimalFormat with at most two decimals: 2.5
        // gives "7.5/10".
        if ((int) AmountSold == AmountSold) {
            Text = (int) (SalesCount - AmountSold) + "/" + SalesCount;
        } else {
            Text = decimalFormat.format(SalesCount - AmountSold) + "/" + SalesCount;
        }

        float scale = resources.getDisplayMetrics().density;
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) { bitmapConfig = Bitmap.Config.ARGB_8888; }

        bitmap = bitmap.copy(bitmapConfig, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE); // text color
        paint.setTextSize(Parameters.SizeFont * scale);
        Rect bounds1 = new Rect();
        paint.getTextBounds(Text, 0, Text.length(), bounds1);
        // Right alignment makes x1 the right edge of the text, not its left edge.
        paint.setTextAlign(Paint.Align.RIGHT);

        // The text ends 2 px short of the two-thirds mark: a 264 px tile gives 264 - 88 - 2 = 174.
        int x1 = (bitmap.getWidth() - bitmap.getWidth() / 3 - 2);
        int y1, y2;
        // With an image, band and baseline are lifted by one extra text height plus 2 px so they
        // clear the caption strip. Without one, the band sits 2 px above the bottom and the
        // baseline 2 px above the bottom edge.
        if (HasImage) {
            y1 = (bitmap.getHeight() - (bounds1.height() * 2) - 4);
            y2 = (bitmap.getHeight() - bounds1.height() - 4);
        } else {
            y1 = (bitmap.getHeight() - bounds1.height() - 2);
            y2 = (bitmap.getHeight() - 2);
        }

        // The band covers the left two thirds of the width, which leaves the right third clear.
        RectF rect = new RectF(0, y1, (bitmap.getWidth() - (float) bitmap.getWidth() / 3), (y1 + bounds1.height() + 2));
        Canvas canvas = new Canvas(bitmap);
        Paint backPaint = new Paint();
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);
        backPaint.setColor(Color.BLACK);

        if (Text.length() > 0) {
            canvas.drawRect(rect, backPaint);
            canvas.drawText(Text, x1, y2, paint);
        }
        return bitmap;
    }


    /**
     * Draws the price text in white, right-aligned, on a black band across the top of the right
     * two thirds of a copy of the bitmap.
     */
    public Bitmap drawPrice(Context gContext, Bitmap bitmap, String Text) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;

        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        bitmap = bitmap.copy(bitmapConfig, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE); // text color
        paint.setTextSize(Parameters.SizeFont * scale);
        Rect bounds1 = new Rect();
        paint.getTextBounds(Text, 0, Text.length(), bounds1);
        paint.setTextAlign(Paint.Align.RIGHT);

        // On a 264 px tile the band runs from x 88 to 264, and the text's right edge is at 262.
        int x1 = (bitmap.getWidth() / 3);

        int x2 = (bitmap.getWidth() - 2);
        // The baseline is one text height below the top and the band is 2 px taller than the text,
        // so glyph descenders can spill below the band.
        int y2 = (0 + bounds1.height());

        RectF rect = new RectF(x1, 0, bitmap.getWidth(), 0 + bounds1.height() + 2);
        Canvas canvas = new Canvas(bitmap);

        Paint backPaint = new Paint();
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setAntiAlias(true);
        backPaint.setColor(Color.BLACK);

        // An empty price string leaves the bitmap unchanged apart from the copy.
        if (Text.length() > 0) {
            canvas.drawRect(rect, backPaint);
            canvas.drawText(Text, x2, y2, paint);
        }
        return bitmap;
    }

    /**
     * Draws up to four centered lines of bold text in one color near the bottom of a copy of the
     * bitmap, with the last line lowest.
     */
    public Bitmap drawTextToBitmap(Context gContext, Bitmap bitmap, String Text1, String Text2, String Text3, String Text4, int textcolor) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) { bitmapConfig = Bitmap.Config.ARGB_8888; }
        bitmap = bitmap.copy(bitmapConfig, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Paint paint2= new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint3= new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint4= new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textcolor);
        paint2.setColor(textcolor);
        paint3.setColor(textcolor);
        paint4.setColor(textcolor);

        paint.setTextSize(Parameters.SizeFont * scale);
        paint2.setTextSize(Parameters.SizeFont * scale);
        paint3.setTextSize(Parameters.SizeFont * scale);
        paint4.setTextSize(Parameters.SizeFont * scale);

        Rect bounds1 = new Rect();
        Rect bounds2 = new Rect();
        Rect bounds3 = new Rect();
        Rect bounds4 = new Rect();

        int textheight;

        // line height is taken from a capital letter so that all lines are evenly spaced
        paint.getTextBounds("Z", 0, "Z".length(), bounds1);
        textheight = bounds1.height();

        // Line widths are measured here, before the bold typeface is set below, and are used only
        // for centering.
        paint.getTextBounds(Text1, 0, Text1.length(), bounds1);
        paint2.getTextBounds(Text2, 0, Text2.length(), bounds2);
        paint3.getTextBounds(Text3, 0, Text3.length(), bounds3);
        paint4.getTextBounds(Text4, 0, Text4.length(), bounds4);

        Typeface typeFace = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);

        paint.setTypeface(typeFace);
        paint2.setTypeface(typeFace);
        paint3.setTypeface(typeFace);
        paint4.setTypeface(typeFace);

        // Each line is centered on its own measured width: a 100 px wide line on a 264 px tile
        // starts at x 82.
        int x1 = (bitmap.getWidth() - bounds1.width()) / 2;
        int x2 = (bitmap.getWidth() - bounds2.width()) / 2;
        int x3 = (bitmap.getWidth() - bounds3.width()) / 2;
        int x4 = (bitmap.getWidth() - bounds4.width()) / 2;

        // The lines stack upward from a baseline 12 px above the bottom, each one text height plus
        // 6 px above the next. With a 264 px tile and 20 px text the baselines are 174, 200, 226
        // and 252, so empty leading lines leave their gap.
        int y4 = bitmap.getHeight() - 12;
        int y3 = y4 - textheight-6;
        int y2 = y3 - textheight-6;
        int y1 = y2 - textheight - 6;

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(Text1, x1, y1, paint);
        canvas.drawText(Text2, x2, y2, paint2);
        canvas.drawText(Text3, x3, y3, paint3);
        canvas.drawText(Text4, x4, y4, paint4);
        return bitmap;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size in which only the pixels inside a rounded
     * rectangle of the given radius keep the source image. The corners are left transparent.
     */
    public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
       Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = radius;

        paint.setAntiAlias(true);
        // Clears the output to fully transparent so the corner areas start with zero alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the white rounded rectangle was drawn, which trims
        // the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
