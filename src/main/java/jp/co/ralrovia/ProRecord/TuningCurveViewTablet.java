/*
 * Draws the same chart as TuningCurveView, but with the keyboard_tablet bitmap and larger dots: a
 * frame, an axis with a dashed zero line and labels, 88 dots from globals.tuningCurve, and a red
 * cursor at globals.keyPosi. Init prepares the paints and the bitmap, and onMeasure stores the
 * offered size. onDraw recomputes every coordinate from that size, the bitmap size and the density
 * on each draw.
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

public class TuningCurveViewTablet extends View {

    Globals globals;
    private int mViewWidth, mViewHeight;
    private Bitmap mBitmap;
    private Paint mPaint, mCursor, mDot, mBar, mPaintBitmap, mText, mPoint;
    private Rect mRect;

    public TuningCurveViewTablet(Context context) {
        super(context);
    }

    /**
     * Only this constructor calls Init, so onDraw has its paints and bitmap only when the view is
     * created this way, as it is when inflated from a layout.
     */
    public TuningCurveViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);

        Init();
    }

    public TuningCurveViewTablet(Context context, AttributeSet attrs, int defStyle) {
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
        PathEffect pe = new DashPathEffect(new float[]{1f * dm.density, 1f * dm.density}, 0);
        mCursor.setPathEffect(pe);

        mDot = new Paint();
        mDot.setStyle(Paint.Style.STROKE);
        mDot.setStrokeWidth(2f);
        mDot.setColor(Color.BLACK);
        pe = new DashPathEffect(new float[]{4f * dm.density, 2f * dm.density}, 0);
        mDot.setPathEffect(pe);

        mBar = new Paint();
        mBar.setStyle(Paint.Style.STROKE);
        mBar.setColor(Color.BLACK);

        mPaintBitmap = new Paint();
        mPaintBitmap.setFilterBitmap(true);

        mBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.keyboard_tablet);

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
        float baseLeft = (mViewWidth - kbSizeWidth) / 2;
        // Centring here is done in float, so an odd spare width keeps its half pixel: a 1001 wide
        // view with an 800 wide bitmap gives a baseLeft of 100.5.
        float baseTop = 0;
        float baseWidth = kbSizeWidth;
        float baseHeight = mViewHeight - kbSizeHeight;

        // 1鍵盤の幅
        float keyWidth = baseWidth / 88;

        float margin = 5f * dm.density;    // 画面縦高さの枠からの高さ

        // The frame sits a quarter of the spare width in from each edge; for example, a 1280 wide
        // view with a 1000 wide bitmap gives csLeft 70 and a right edge at 1210.
        int csLeft = (mViewWidth - (int) kbSizeWidth) / 4;
        mRect.set(csLeft, (int)margin, csLeft * 3 + (int) kbSizeWidth, mViewHeight - (int)margin);

        canvas.drawRect(mRect, mPaint);

        float baseY = margin * 3 + baseTop;    // ベースの高さ基準
        float lineHeight = baseHeight - baseY;       // ベースの高さ
        // A value v is drawn v / pos pixels above lineCenter, the axis midpoint, so +102 reaches
        // baseY and -102 reaches lineHeight.
        float pos = 204f / (lineHeight - baseY);     // 1位置の幅

        float lineMarginHeight = lineHeight;

        float lineX = baseLeft - (2f * dm.density);

        canvas.drawLine(lineX, baseY + baseTop, lineX, lineHeight, mPaint);
        canvas.drawLine(lineX, lineHeight, baseLeft + baseWidth + (2f * dm.density), lineHeight, mPaint);

        float lineCenter = (baseY + baseTop) + (lineMarginHeight - (baseY + baseTop)) / 2;
        canvas.drawLine(lineX, lineCenter, baseLeft + baseWidth + (2f * dm.density), lineCenter, mDot);

        float textSize = 10f * dm.density;
        mText.setTextSize(textSize);
        lineX = lineX - (2f * dm.density);
        // The top label's baseline is half a text size below baseY, the same offset the 0 label
        // has from lineCenter; the -40 label sits with its baseline on the bottom line.
        canvas.drawText("+40", lineX, baseY + baseTop + (textSize / 2), mText);
        canvas.drawText("0", lineX, lineCenter + (textSize / 2), mText);
        canvas.drawText("-40", lineX, lineHeight, mText);

        float px = baseLeft + (keyWidth / 2);

        float pw = 2f * dm.density;
        mBar.setStrokeWidth(pw);
        // With a round cap and a width of 6 dp, each drawPoint appears as a filled circle.
        pw = 6f * dm.density;
        mPoint.setStrokeWidth(pw);

        // Dot i is centred over key i, with x advancing by one keyWidth per key from half a key
        // past baseLeft.
        for (int i = 0; i < 88; i++) {
            canvas.drawPoint(px, lineCenter - (globals.tuningCurve[i] / pos), mPoint);
            px += keyWidth;
        }
        // キーポジション線
        pw = 1f * dm.density;
        mCursor.setStrokeWidth(pw);
        // Both endpoints have the same x, which makes a vertical line through the centre of key
        // keyPosi.
        px = baseLeft + (keyWidth / 2) + (globals.keyPosi * keyWidth);
        canvas.drawLine(px, baseY + baseTop, baseLeft + (globals.keyPosi * keyWidth) + (keyWidth / 2), lineHeight, mCursor);

        canvas.drawBitmap(mBitmap, baseLeft, lineHeight + (2f * dm.density), mPaintBitmap);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The offered sizes are used directly whatever the spec mode, so the view fills the space
        // it is given.
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(mViewWidth, mViewHeight);
    }

}
