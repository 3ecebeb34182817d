/*
 * Draws the same per-key level graph as IndividualKeyView, sized for larger screens. It uses a
 * tablet keyboard bitmap, bars 3 dp wide instead of 2 dp, and centres the keyboard with float
 * division. Bars are read from globals.tempEachKey and the red dashed cursor from globals.keyPosi
 * on each draw, so the fragment only needs to invalidate the view after a change.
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

public class IndividualKeyViewTablet extends View {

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

    public IndividualKeyViewTablet(Context context) {
        super(context);
    }

    /**
     * This is the constructor used by layout inflation, and the one that runs Init.
     */
    public IndividualKeyViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init();
    }

    public IndividualKeyViewTablet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void Init() {

        // Shared application object holding the levels and the cursor drawn in onDraw.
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
        // Its width fixes the 88 key columns, and its height is reserved below the baseline.
        mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.keyboard_tablet);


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

        // Bitmap Size
        int bitmapWidth = mBitmap.getWidth();
        int bitmapHeight = mBitmap.getHeight();
        // Float division keeps the half pixel: a 1280 px view and a 1001 px bitmap give 139.5.
        float keyboardLeft = (mViewWidth - bitmapWidth) / 2f;
        // One key column, for example 1001 / 88 is about 11.4 px.
        float keyWidth = bitmapWidth / 88f; // 1キーの幅
        float sideMargin = metrics.density * 4f;

        // Blank
        mRect.set(
                (mViewWidth - bitmapWidth) / 4,
                (int)sideMargin,
                (mViewWidth - bitmapWidth) / 4 * 3 + bitmapWidth,
                mViewHeight - (int) sideMargin
        );
        // The frame reaches a quarter of the spare width beyond each side of the keyboard, in
        // integer pixels, and is inset 4 dp from top and bottom.
        canvas.drawRect(mRect, mPaint);


        // Line
        float lineLeft = keyboardLeft - metrics.density * 2f;
        float lineRight = keyboardLeft + bitmapWidth + metrics.density * 2f;
        float lineUp = sideMargin * 3f;
        // The plot area runs from 12 dp below the top to a baseline that leaves the bitmap's
        // height plus 12 dp at the bottom.
        float lineDown = mViewHeight - bitmapHeight - lineUp;

        canvas.drawLine(lineLeft, lineUp, lineLeft, lineDown, mPaint);
        canvas.drawLine(lineLeft, lineDown, lineRight, lineDown, mPaint);


        // Center Dot Line
        mDot.setPathEffect(new DashPathEffect(new float[]{metrics.density * 4f, metrics.density * 2f}, 0));

        float lineCenterHeight = (lineDown - lineUp);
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


        // Pixels per level step are one tenth of the plot height less 1 px, so a full +5 or -5 bar
        // stays inside the plot. A 300 px plot gives 29 px per step, so +5 reaches 145 px against
        // a 150 px half.
        float barUnits = lineCenterHeight / 10f - 1f;   // 1段階あたりのバーの長さ
        float barPadding = keyWidth / 2f;

        // Bar
        mBar.setStrokeWidth(metrics.density * 3f);
        int cnt = 0;
        while (cnt < 88){
            // Centre of key column cnt; positive levels appear above the zero line because canvas
            // y grows downward.
            float xx = (keyWidth * cnt) + keyboardLeft + barPadding;
            canvas.drawLine(xx, lineCenter, xx, lineCenter - (globals.tempEachKey[cnt] * barUnits), mBar);
            cnt++;
        }


        // Cursor Dot Line
        mCursor.setPathEffect(new DashPathEffect(new float[]{metrics.density * 1f, metrics.density * 1f}, 0));
        mCursor.setStrokeWidth(metrics.density * 1f);
        // Same x as the selected key's bar, spanning the full plot height.
        canvas.drawLine(
                (keyWidth * globals.keyPosi) + keyboardLeft + barPadding, lineUp,
                (keyWidth * globals.keyPosi) + keyboardLeft + barPadding, lineDown, mCursor);


        // Bitmap
        float bitmapX = keyboardLeft;
        // The keyboard is drawn 2 dp under the baseline, so the bar columns line up with its keys.
        float bitmapY = lineDown + metrics.density * 2f;
        canvas.drawBitmap(mBitmap, bitmapX, bitmapY, mPaintBitmap);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes as they are, whatever the measure mode.
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mViewWidth, mViewHeight);
    }
}
