/*
 * Lets the user draw a freehand message on a touch canvas and send it as a picture to printers
 * picked from up to five checkboxes. On start the checkboxes are bound, then the server's list of
 * printer names is fetched and written onto them. The inner drawing view keeps finished strokes in
 * an off-screen bitmap and draws them with the activity's shared paint. Sending collects the
 * ticked names, shrinks the bitmap to 200 by 270 pixels, encodes it as PNG and then Base64, and
 * posts it. The activity finishes with RESULT_OK on success, and with RESULT_CANCELED on cancel or
 * network failure.
 */
package dst.net.droid;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dst.net.wcf.Base64;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FaxPrinterAct extends Activity {
    private WcfOperations _wcf;

    /**
     * The five printer slots, numbered 1 to 5 through GetCheckBox; FillPrinters writes names into
     * them and SendFax reads their text back as printer names.
     */
    private CheckBox _chk1;
    private CheckBox _chk2;
    private CheckBox _chk3;
    private CheckBox _chk4;
    private CheckBox _chk5;

    /**
     * MyView uses this shared stroke paint both for the live path in onDraw and for strokes
     * committed to its bitmap; it is set up below as a 3-pixel black line with round joins and
     * caps.
     */
    private Paint mPaint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faxprinter);

        // Only when the app is not locked to vertical mode does the screen follow the sensor in
        // every direction.
        if (!Parameters.VerticalMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        final LinearLayout ly = findViewById(R.id.FaxPaintLayout);
        Button mBtnSendFax = findViewById(R.id.btFaxAccept);
        Button mBtnCancelFax = findViewById(R.id.btFaxCancel);
        Button mBtnClearFax = findViewById(R.id.btFaxClear);
        Button mBtnAll = findViewById(R.id.btFaxAll);
        Button mBtnNothing = findViewById(R.id.btFaxNothing);

        mBtnSendFax.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SendFax();
            }
        });

        mBtnCancelFax.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mBtnClearFax.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The clear handler relies on the MyView added below being the layout's first
                // child; it swaps in a fresh white bitmap and forces a redraw.
                MyView mv = (MyView) ly.getChildAt(0);
                mv.ClearDraw();
                mv.requestLayout();
                mv.invalidate();
            }
        });

        mBtnAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetAll();
            }
        });

        mBtnNothing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetNothing();
            }
        });

        // mPaint is assigned after the view is added, which works because the view draws only
        // after onCreate has returned and layout has run.
        ly.addView(new MyView(this));
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(3);

        // The checkboxes must be bound before FillPrinters, because its callback writes into them.
        _wcf = new WcfOperations();
        SetChecks();
        FillPrinters();
    }

    /**
     * Changes the colour of strokes drawn from now on; strokes already burned into the bitmap keep
     * their colour.
     */
    public void colorChanged(int color) {
        mPaint.setColor(color);
    }

    private void FillPrinters() {
        final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            public void CallbackOk(String jsonResponse, Object data) {
                // The response is a JSON array of names, and entry i goes to checkbox i+1, so an
                // array of three names fills slots 1 to 3.
                Type listType = new TypeToken<List<String>>() {
                }.getType();
                final List<String> printerNames = new Gson().fromJson(jsonResponse, listType);

                // runOnUiThread makes the checkbox edits happen on the UI thread, whatever thread
                // delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < printerNames.size(); i++) {
                            String printerName = printerNames.get(i);
                            CheckBox chk = GetCheckBox(i + 1);
                            chk.setChecked(false);
                            // An empty name hides its slot with INVISIBLE. The slot keeps its
                            // space in the layout, but isShown becomes false, so SetAll will not
                            // tick it.
                            if (printerName.length() > 0) {
                                chk.setText(printerName);
                                // The tag holds the 1-based slot number.
                                chk.setTag(i + 1);
                            } else
                                chk.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }

            public void CallbackFailure() {
                AndroidOperations.AppendLog("FaxPrinterAct - (FillPrinters) DISCONNECT");
                setResult(RESULT_CANCELED);
                finish();
            }
        };

        _wcf.GetFaxPrinters(callback, FaxPrinterAct.this);
    }

    /**
     * Maps a 1-based slot number to its checkbox; any number outside 1 to 5 falls back to the
     * first checkbox.
     */
    private CheckBox GetCheckBox(int number) {
        switch (number) {
            case 1:
                return _chk1;
            case 2:
                return _chk2;
            case 3:
                return _chk3;
            case 4:
                return _chk4;
            case 5:
                return _chk5;
            default:
                return _chk1;
        }
    }

    /**
     * Ticks only the slots that are visible together with all their ancestors, so slots hidden by
     * FillPrinters stay unticked.
     */
    private void SetAll() {
        if (_chk1.isShown()) _chk1.setChecked(true);
        if (_chk2.isShown()) _chk2.setChecked(true);
        if (_chk3.isShown()) _chk3.setChecked(true);
        if (_chk4.isShown()) _chk4.setChecked(true);
        if (_chk5.isShown()) _chk5.setChecked(true);
    }

    private void SetNothing() {
        _chk1.setChecked(false);
        _chk2.setChecked(false);
        _chk3.setChecked(false);
        _chk4.setChecked(false);
        _chk5.setChecked(false);
    }

    private void SetChecks() {
        _chk1 = findViewById(R.id.chkKm1);
        _chk2 = findViewById(R.id.chkKm2);
        _chk3 = findViewById(R.id.chkKm3);
        _chk4 = findViewById(R.id.chkKm4);
        _chk5 = findViewById(R.id.chkKm5);
    }

    private void SendFax() {
        ArrayList<String> printerNames = new ArrayList<>();
        CheckBox chk;

        // Walks slots 1 to 5 and collects the label text of every ticked box; that text is the
        // printer name the server receives.
        for (int i = 1; i < 6; i++) {
            chk = GetCheckBox(i);
            if (chk != null) {
                if (chk.isChecked())
                    printerNames.add(String.valueOf(chk.getText()));
            }
        }

        // When nothing is ticked, a message is shown and no request is made.
        if (printerNames.size() == 0) {
            AndroidOperations droid = new AndroidOperations(FaxPrinterAct.this);
            droid.ShowMessage(getString(R.string.FaxPrinterTitle), getString(R.string.SelectPrinter));
            return;
        }

        LinearLayout ly = findViewById(R.id.FaxPaintLayout);
        MyView mv = (MyView) ly.getChildAt(0);
        // The drawing is scaled to a fixed 200 by 270 pixels with filtering, whatever the view's
        // size, so a wider canvas is squeezed to these proportions.
        Bitmap bm = Bitmap.createScaledBitmap(mv.ReturnBitmap(), 200, 270, true);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 40 does not change the output; the bytes are
        // then turned into Base64 text for the request.
        bm.compress(Bitmap.CompressFormat.PNG, 40, outStream);
        byte[] bmpbytes = outStream.toByteArray();
        String base64 = Base64.encodeBytes(bmpbytes);

        final OkHttpStuff.CallbackResult callback = new OkHttpStuff.CallbackResult() {
            public void CallbackOk(String jsonResponse, Object data) {
                setResult(RESULT_OK);
                finish();
            }

            public void CallbackFailure() {
                AndroidOperations.AppendLog("FaxPrinterAct - (SendFax) DISCONNECT");
                setResult(RESULT_CANCELED);
                finish();
            }
        };

        _wcf.PrintFaxMessage(printerNames, base64, callback, FaxPrinterAct.this);
    }

    /**
     * Freehand drawing surface. Each finger stroke is built as a smoothed path, and when the
     * finger lifts it is burned into mBitmap through mCanvas, so the bitmap holds the whole
     * picture that SendFax reads.
     */
    public class MyView extends View {
        /**
         * The minimum movement in pixels, on either axis, before a move event extends the path.
         */
        private static final float TOUCH_TOLERANCE = 4;
        private Bitmap mBitmap;
        private Canvas mCanvas;
        private Path mPath;
        private Paint mBitmapPaint;
        private float mX, mY;

        public MyView(Context context) {
            super(context);
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Paint p = new Paint();
            Canvas c = new Canvas(mBitmap);
            p.setStyle(Paint.Style.FILL);
            RectF rectf = new RectF(0, 0, w, h);
            p.setAntiAlias(true);
            p.setColor(Color.WHITE);
            c.drawRect(rectf, p);
            mCanvas = new Canvas(mBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
        }

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        /**
         * Adds a quadratic curve that uses the last accepted point as its control point and ends
         * at the midpoint to the new point. Example: last point (10,10), new point (13,15). dx is
         * 3, below 4, but dy is 5, so the curve ends at (11.5,12.5) and (13,15) becomes the last
         * point; a move to (12,12) would be ignored.
         */
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                mX = x;
                mY = y;
            }
        }

        /**
         * Finishes the stroke at the last accepted point, draws it permanently into the bitmap,
         * and empties the path so onDraw does not paint it twice.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true claims the gesture, so the MOVE and UP events keep coming to this
            // view.
            return true;
        }

        /**
         * Replaces the bitmap with a white one of the same size. It reads the old bitmap's size,
         * so onSizeChanged must have run first.
         */
        public void ClearDraw() {
            int w = mBitmap.getWidth(), h = mBitmap.getHeight();
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Paint p = new Paint();
            Canvas c = new Canvas(mBitmap);
            p.setStyle(Paint.Style.FILL);
            RectF rectf = new RectF(0, 0, w, h);
            p.setAntiAlias(true);
            p.setColor(Color.WHITE);
            c.drawRect(rectf, p);
            mCanvas = new Canvas(mBitmap);
        }

        /**
         * Returns the live bitmap itself; SendFax scales it into a new one.
         */
        public Bitmap ReturnBitmap() {
            return mBitmap;
        }
    }
}
