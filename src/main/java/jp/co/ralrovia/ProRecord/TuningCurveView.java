/*
 * Draws a framed chart of globals.tuningCurve above a keyboard bitmap: one dot per key for 88
 * keys, a dashed zero line, axis labels, and a red dashed vertical cursor at globals.keyPosi. Init
 * builds the paints and decodes the keyboard image once, and onMeasure records the view size.
 * onDraw derives every position from that size, the bitmap size and the screen density, reading
 * the shared Globals values afresh on each draw.
 */
package jp.co.ralrovia.ProRecord;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class TuningCurveView extends View {

    Globals globals;
    private int mViewWidth, mViewWidthMode, mViewHeight, mViewHeightMode;
    private Bitmap mBitmap;
    private Paint mPaint, mCursor, mDot, mBar, mPaintBitmap, mText, mPoint;
    private PathEffect mPathEffect;
    private Rect mRect;

    public TuningCurveView(Context context) {
        super(context);
    }

    /**
     * Only this constructor calls Init, so the paints and bitmap that onDraw uses exist only when
     * the view is built this way, as it is when inflated from a layout.
     */
    public TuningCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Init();
    }

    public TuningCurveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void Init() {
        globals = Globals.getContext();

        DisplayMetrics dm = getResources().getDisplayMetrics();

        mPaint = new Paint();
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2f);

        mCursor = new Paint();
        mCursor.setStyle(Paint.Style.STROKE);
        mCursor.setColor(Color.RED);
        mPathEffect = new DashPathEffect(new float[]{1f * dm.density, 1f * dm.density}, 0);
        mCursor.setPathEffect(mPathEffect);

        mDot = new Paint();
        mDot.setStyle(Paint.Style.STROKE);
        mDot.setStrokeWidth(2f);
        mDot.setColor(Color.BLACK);
        mPathEffect = new DashPathEffect(new float[]{4f * dm.density, 2f * dm.density}, 0);
        mDot.setPathEffect(mPathEffect);

        mBar = new Paint();
        mBar.setStyle(Paint.Style.STROKE);
        mBar.setColor(Color.BLACK);

        mPaintBitmap = new Paint();
        mPaintBitmap.setFilterBitmap(true);

        mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.keyboard);

        mRect = new Rect();

        mPoint = new Paint();
        mPoint.setColor(Color.BLACK);
        mPoint.setStrokeCap(Paint.Cap.ROUND);
        mPoint.setAntiAlias(true);

        mText = new Paint();
        mText.setStyle(Paint.Style.FILL_AND_STROKE);
        mText.setStrokeWidth(1f);
        mText.setColor(Color.BLACK);
        mText.setTextAlign(Paint.Align.RIGHT);
        mText.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // 鍵盤部分の幅
        float kbSizeWidth = mBitmap.getWidth();
        float kbSizeHeight = mBitmap.getHeight();

        // 描画エリアの大きさ
        float baseLeft = (mViewWidth - (int) kbSizeWidth) / 2;
        // baseLeft centres the keyboard using an int subtraction and integer halving, so a 1001
        // wide view with an 800 wide bitmap gives 100. The chart area is the view height less the
        // keyboard height.
        float baseTop = 0;
        float baseWidth = kbSizeWidth;
        float baseHeight = mViewHeight - kbSizeHeight;

        // 1鍵盤の幅
        float keyWidth = baseWidth / 88;

        float margin = 5f * dm.density;    // 画面縦高さの枠からの高さ

        // The frame starts a quarter of the spare width in from each side, so it extends past the
        // keyboard by that amount. A 1080 wide view with an 880 wide bitmap gives csLeft 50, a
        // right edge at 1030, and the keyboard at 100..980.
        int csLeft = (mViewWidth - (int) kbSizeWidth) / 4;
        mRect.set(csLeft, (int)margin, csLeft * 3 + (int) kbSizeWidth, mViewHeight - (int)margin);

        canvas.drawRect(mRect, mPaint);

        float baseY = margin * 3 + baseTop;    // ベースの高さ基準
        float lineHeight = baseHeight - baseY;       // ベースの高さ
        // A curve value v is drawn v / pos pixels above lineCenter. lineCenter lies halfway
        // between baseY and lineHeight, so v = +102 lands on the top of the axis and v = -102 on
        // the bottom line.
        float pos = 204f / (lineHeight - baseY);     // 1位置の幅

        float lineMarginHeight = lineHeight;

        float lineX = baseLeft - (2f * dm.density);

        canvas.drawLine(lineX, baseY + baseTop, lineX, lineHeight, mPaint);
        canvas.drawLine(lineX, lineHeight, baseLeft + baseWidth + (2f * dm.density), lineHeight, mPaint);

        // This is the midpoint of the vertical axis, which runs from baseY down to lineHeight.
        float lineCenter = (baseY + baseTop) + (lineMarginHeight - (baseY + baseTop)) / 2;
        canvas.drawLine(lineX, lineCenter, baseLeft + baseWidth + (2f * dm.density), lineCenter, mDot);

        float textSize = 10f * dm.density;
        mText.setTextSize(textSize);
        lineX = lineX - (2f * dm.density);
        canvas.drawText("+40", lineX, baseY + baseTop + textSize, mText);
        canvas.drawText("0", lineX, lineCenter + (textSize / 2), mText);
        canvas.drawText("-40", lineX, lineHeight, mText);

        float px = baseLeft + (keyWidth / 2);

        float pw = 2f * dm.density;
        mBar.setStrokeWidth(pw);
        pw = 4f * dm.density;
        mPoint.setStrokeWidth(pw);

        // Dot i sits over the centre of key i: x starts half a key in from baseLeft and moves one
        // keyWidth per key.
        for (int i = 0; i < 88; i++) {
            canvas.drawPoint(px, lineCenter - (globals.tuningCurve[i] / pos), mPoint);
            px += keyWidth;
        }
        // キーポジション線
        pw = 1f * dm.density;
        mCursor.setStrokeWidth(pw);
        // Both ends share the same x, so the cursor is a vertical line through the centre of key
        // keyPosi; a keyPosi of 0 marks the leftmost key.
        px = baseLeft + (keyWidth / 2) + (globals.keyPosi * keyWidth);
        canvas.drawLine(px, baseY + baseTop, baseLeft + (globals.keyPosi * keyWidth) + (keyWidth / 2), lineHeight, mCursor);

        // The keyboard is drawn just below the bottom axis line, aligned with the dots above it.
        canvas.drawBitmap(mBitmap, baseLeft, lineHeight + (2f * dm.density), mPaintBitmap);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes from the specs become the measured size whatever the mode, so the view takes
        // all the space it is offered.
        mViewWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        mViewHeightMode = MeasureSpec.getMode(heightMeasureSpec);

        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mViewWidth, mViewHeight);
    }

}
