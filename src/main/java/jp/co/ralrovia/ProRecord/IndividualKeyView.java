/*
 * Draws the per-key level graph for the editor fragment. It draws a framed area, a vertical axis
 * and baseline, and a dashed zero line labelled +5, 0 and -5. It then draws one vertical bar for
 * each of the 88 entries of globals.tempEachKey, a red dashed cursor at globals.keyPosi, and the
 * keyboard bitmap under the baseline. It keeps no state besides paints, the bitmap and the
 * measured size, and redraws from the shared Globals object whenever the fragment invalidates it.
 * Sizes given in dp are scaled by display density.
 */
package jp.co.ralrovia.ProRecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class IndividualKeyView extends View {

    /**
     * Shared application object read on every draw; it is set in Init.
     */
    Globals globals;

    private Paint mPaint;
    private Paint mCursor;
    private Paint mDot;
    private Paint mPaintBitmap;
    private Bitmap mBitmap;
    private Paint mBar;
    private Rect mRect;
    private Paint mText;

    private int mViewHeight;
    private int mViewWidth;
    private int mViewHeightMode;
    private int mViewWidthMode;

    public IndividualKeyView(Context context) {
        super(context);
    }

    public IndividualKeyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout inflation uses this constructor, and it is the one that runs Init to create the
        // paints and decode the bitmap.
        Init();
    }

    public IndividualKeyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void Init() {

        globals = Globals.getContext();

        // Paint Rectangle

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f);

        // Cursor
        mCursor = new Paint();
        mCursor.setStyle(Paint.Style.STROKE);
        mCursor.setColor(Color.RED);

        // Paint Dot

        mDot = new Paint();
        mDot.setStyle(Paint.Style.STROKE);
        mDot.setStrokeWidth(2f);
        mDot.setColor(Color.BLACK);


        // Bar

        mBar = new Paint();
        mBar.setStyle(Paint.Style.STROKE);
        mBar.setColor(Color.BLACK);


        // Bitmap
        mPaintBitmap = new Paint();
        mPaintBitmap.setFilterBitmap(true);
        // The keyboard image spans all 88 keys, and its pixel width sets the width of each key
        // column in onDraw.
        mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.keyboard);


        // Rect
        mRect = new Rect();


        // Text
        mText = new Paint();
        mText.setStyle(Paint.Style.FILL_AND_STROKE);
        mText.setStrokeWidth(1);
        mText.setColor(Color.BLACK);
        mText.setTextAlign(Paint.Align.RIGHT);
        mText.setAntiAlias(true);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        DisplayMetrics metrics = getResources().getDisplayMetrics();


        int bitmapWidth = mBitmap.getWidth();
        int bitmapHeight = mBitmap.getHeight();
        // This is the left x that centres the bitmap. A 1080 px view and an 880 px
        // bitmap give 100. The division is integer, so an odd difference drops half a pixel.
        float keyboardLeft = (mViewWidth - bitmapWidth) / 2;
        // Width of one key column, for example 880 / 88 = 10 px.
        float keyWidth = bitmapWidth / 88f; // 1キーの幅
        float sideMargin = metrics.density * 4f;

        // Blank
        mRect.set(
                (mViewWidth - bitmapWidth) / 4,
                (int)sideMargin,
                (mViewWidth - bitmapWidth) / 4 * 3 + bitmapWidth,
                mViewHeight - (int) sideMargin
        );
        // The frame extends past the keyboard by a quarter of the spare width on each side. With a
        // 1080 px view and an 880 px bitmap it runs from x 50 to 50 * 3 + 880 = 1030, inset 4 dp
        // from top and bottom.
        canvas.drawRect(mRect, mPaint);


        // Line

        float lineLeft = keyboardLeft - metrics.density * 2f;
        float lineRight = keyboardLeft + bitmapWidth + metrics.density * 2f;
        // The plot area starts 12 dp from the top. Its baseline leaves the bitmap's height plus 12
        // dp at the bottom, which keeps room for the keyboard below.
        float lineUp = sideMargin * 3f;
        float lineDown = mViewHeight - bitmapHeight - lineUp;

        canvas.drawLine(lineLeft, lineUp, lineLeft, lineDown, mPaint);
        canvas.drawLine(lineLeft, lineDown, lineRight, lineDown, mPaint);

        // Center Dot Line
        mDot.setPathEffect(new DashPathEffect(new float[]{metrics.density * 4f, metrics.density * 2f}, 0));

        float lineCenterHeight = (lineDown - lineUp);
        // The zero line sits halfway between the top and the baseline.
        float lineCenter = lineUp + (lineCenterHeight / 2f);
        canvas.drawLine(lineLeft, lineCenter, lineRight, lineCenter, mDot);


        // Text
        float Textsize = metrics.density * 10f;
        mText.setTextSize(Textsize);

        float TextX = lineLeft - metrics.density * 2f;
        float TextY = lineUp + Textsize;
        canvas.drawText("+5", TextX, TextY, mText);

        TextY = lineCenter + Textsize / 2f;
        canvas.drawText("0", TextX, TextY, mText);

        TextY = lineDown;
        canvas.drawText("-5", TextX, TextY, mText);


        // Pixels per level step are a tenth of the plot height less 1 px, so a bar at +5 or -5
        // stops just short of the top or the baseline. For a 400 px plot that is 39 px per step,
        // and +5 reaches 195 px above a centre that is 200 px from either end.
        float barUnits = lineCenterHeight / 10f - 1f;   // 1段階あたりのバーの長さ
        float barPadding = keyWidth / 2f;

        // Bar Line
        mBar.setStrokeWidth(metrics.density * 2f);
        int cnt = 0;
        while (cnt < 88){
            // Bar x is the centre of key cnt: with 10 px keys and a 100 px left edge, key 0 is at
            // 105 and key 87 at 975. Positive levels draw upward because canvas y grows downward.
            float xx = (keyWidth * cnt) + keyboardLeft + barPadding;
            canvas.drawLine(xx, lineCenter, xx, lineCenter - (globals.tempEachKey[cnt] * barUnits), mBar);
            cnt++;
        }


        // Cursor Dot Line
        mCursor.setPathEffect(new DashPathEffect(new float[]{metrics.density * 1f, metrics.density * 1f}, 0));
        mCursor.setStrokeWidth(metrics.density * 1f);

        // The cursor uses the same x formula as the bars, so it runs through the selected key's
        // bar.
        canvas.drawLine(
                (keyWidth * globals.keyPosi) + keyboardLeft + barPadding, lineUp,
                (keyWidth * globals.keyPosi) + keyboardLeft + barPadding, lineDown, mCursor);


        // Bitmap
        float bitmapX = keyboardLeft;
        // The keyboard sits 2 dp below the baseline, so its keys line up with the bar columns.
        float bitmapY = lineDown + metrics.density * 2f;
        canvas.drawBitmap(mBitmap, bitmapX, bitmapY, mPaintBitmap);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are taken from the specs whatever their mode, so the view takes the full size its
        // parent offers, and onDraw lays out from these values.
        mViewWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        mViewHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mViewWidth, mViewHeight);
    }
}
