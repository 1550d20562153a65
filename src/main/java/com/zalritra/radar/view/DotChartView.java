/*
 * Draws a scatter chart of alarm points over a grid whose y axis is split into a first band of
 * fixed height and the rest of the plot. onMeasure records the view size, onLayout derives the
 * plot area and creates every paint in metrics, and onDraw, once xLabels and yLabels are set,
 * sizes the grid cells from the label counts and draws grid, labels, icons and highlight
 * rectangles. valueToY maps values to pixels using totalRange, which computeAxisLabels sets, plus
 * segmentRange and pixelScale, the latter set on each full draw. updatePoint and addPoint store
 * points and request a redraw.
 */
package com.zalritra.radar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import chart.PaintUtils;
import chart.RefreshRunnable;

import com.zalritra.radar.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import protocol.ByteUtils;

/**
 * 报警点散点图
 */
public class DotChartView extends View implements View.OnTouchListener {

    /**
     * Alarm points as [x, y] pairs, drawn with rmAlarmIcon; addPoint appends to the list and can
     * clear it.
     */
    public List<float[]> points = new ArrayList<>();

    public boolean drawing = false;
    public long lastUpdate = 0;

    public String title;

    public BigDecimal totalRange;

    public BigDecimal segmentRange;

    public float startX;

    public float startY;

    public float endX;

    public float endY;

    public BigDecimal pixelScale;

    public float[] currentPoint;

    public Drawable falseAlarmIcon = getResources().getDrawable(R.drawable.false_alarm);
    public Drawable rmAlarmIcon = getResources().getDrawable(R.drawable.rm_alarm);

    /**
     * Stores the live point shown with falseAlarmIcon and stamps lastUpdate with the current time.
     * A RefreshRunnable thread starts only while drawing is false, and the flag is set before the
     * start, so calls made while it stays true start no further thread.
     */
    public void updatePoint(float[] point) {
        lastUpdate = System.currentTimeMillis();
        if (!drawing) {
            drawing = true;
            new Thread(new RefreshRunnable(this)).start();
        }
        currentPoint = point;
        invalidate();

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs only when the layout changed and relies on the sizes stored by onMeasure: at
        // density 2, a 600-pixel-tall view gives axisY = 600 - 50 = 550, and plotHeight then also
        // subtracts the title text size and labelMargin.
        if (changed) {
            metrics.axisY = metrics.viewHeight - metrics.marginBottom;
            metrics.plotWidth = metrics.viewWidth - metrics.marginLeft - ByteUtils.dp2px(getContext(),20);

            metrics.titlePaint = new Paint();
            metrics.titlePaint.setColor(metrics.titleColor);
            metrics.titlePaint.setAntiAlias(true);
            metrics.titlePaint.setTextSize(ByteUtils.sp2px(getContext(), 15F));
            metrics.plotHeight = metrics.axisY - (int) metrics.titlePaint.getTextSize() - metrics.labelMargin;
            metrics.valuePaint = new Paint();
            metrics.valuePaint.setColor(metrics.valueColor);
            metrics.valuePaint.setAntiAlias(true);
            metrics.valuePaint.setTextSize(ByteUtils.sp2px(getContext(), 13F));


            metrics.axisLabelPaint = new Paint();
            metrics.axisLabelPaint.setColor(metrics.axisColor);
            metrics.axisLabelPaint.setAntiAlias(true);
            metrics.axisLabelPaint.setTextSize(ByteUtils.sp2px(getContext(), 10F));
            metrics.axisLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);

            metrics.gridPaint = new Paint();
            metrics.gridPaint.setColor(metrics.gridColor);
            metrics.gridPaint.setStyle(Paint.Style.STROKE);
            metrics.gridPaint.setAntiAlias(true);

            // Each PaintUtils.glowPaint call here is passed the paint built just before it, so the
            // paints must be created in this order; every result is then recoloured and restyled.
            metrics.gridGlowPaint = PaintUtils.glowPaint(metrics.gridPaint, 5);
            metrics.gridGlowPaint.setColor(metrics.lineColor);
            metrics.gridGlowPaint.setStyle(Paint.Style.STROKE);
            metrics.gridGlowPaint.setAntiAlias(true);

            metrics.axisGlowPaint = PaintUtils.glowPaint(metrics.gridGlowPaint, 10);
            metrics.axisGlowPaint.setColor(metrics.axisColor);
            metrics.axisGlowPaint.setStyle(Paint.Style.STROKE);
            metrics.axisGlowPaint.setAntiAlias(true);

            metrics.pointLinePaint = PaintUtils.glowPaint(metrics.axisGlowPaint, 4);
            metrics.pointLinePaint.setColor(metrics.pointLineColor);
            metrics.pointLinePaint.setStyle(Paint.Style.STROKE);
            metrics.pointLinePaint.setAntiAlias(true);

            metrics.axisLinePaint = PaintUtils.glowPaint(metrics.pointLinePaint, 1);
            metrics.axisLinePaint.setColor(metrics.pointLineColor);
            metrics.axisLinePaint.setStyle(Paint.Style.STROKE);
            metrics.axisLinePaint.setAntiAlias(true);

            metrics.dashedPaint = PaintUtils.glowPaint(metrics.axisLinePaint, 3);
            metrics.dashedPaint.setColor(metrics.radarLineColor);

            metrics.dashedPaint.setStyle(Paint.Style.STROKE);
            metrics.dashedPaint.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
            metrics.dashedPaint.setAntiAlias(true);

            metrics.highlightPathPaint = PaintUtils.glowPaint(metrics.dashedPaint, 2);
            metrics.highlightPathPaint.setColor(Color.parseColor("#0099ff"));
            metrics.highlightPathPaint.setStyle(Paint.Style.STROKE);
            metrics.highlightPathPaint.setAntiAlias(true);

            metrics.highlightPaint = PaintUtils.glowPaint(metrics.highlightPathPaint, 3);
            metrics.highlightPaint.setColor(Color.parseColor("#88ff0033"));
            metrics.highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            metrics.highlightPaint.setAntiAlias(true);
            metrics.highlightPaint.setStrokeWidth(1F);

        }

        super.onLayout(changed, left, top, right, bottom);
    }

    // 数值换算为纵坐标，出错时返回原值
    public final int valueToY(float t) {
        // Negative input returns -1 without reading the range fields.
        if (t < 0) {
            return -1;
        }
        try {
            if (totalRange.floatValue() == 0 || t == 0) {
                return metrics.axisY;
            }
            else if (t < segmentRange.floatValue()) {
                // Values below segmentRange fill the first band, which is yStep high: with
                // segmentRange 10, pixelScale 60 and axisY 500, t = 5 gives 0.5 × 60 = 30 and y =
                // 470.
                BigDecimal tmp = new BigDecimal(t);
                int value = tmp.divide(segmentRange, new MathContext(4, RoundingMode.HALF_EVEN)).multiply(pixelScale).intValue();
                return metrics.axisY - value;
            }
            else {
                // Larger values are scaled by totalRange over the remaining plotHeight - yStep
                // pixels: with totalRange 70, plotHeight 420 and the numbers above, t = 45 gives
                // 35 / 70 × 360 = 180 and y = 500 - 60 - 180 = 260.
                BigDecimal tmp = new BigDecimal(t).subtract(segmentRange);
                int value = tmp.divide(totalRange, new MathContext(4, RoundingMode.HALF_EVEN)).multiply(new BigDecimal(metrics.plotHeight - metrics.yStep)).intValue();
                // above the first segment, whose height is yStep
                return metrics.axisY - metrics.yStep - value;
            }
        } catch (Exception e) {
            // Any exception, such as an unset range field, returns the value cast to int.
            return (int) t;
        }
    }

    /**
     * With clear set, points is emptied before a non-null point is appended, so a null point with
     * clear true just wipes the list; both cases redraw.
     */
    public void addPoint(float[] point, boolean clear) {
        if (clear) {
            points.clear();
        }
        if (point != null) {
            points.add(point);
        }
        invalidate();

    }


    /**
     * Renders the drawable at w × h into a new bitmap, using RGB_565 only for opaque drawables so
     * that translucent icons keep their alpha; onDraw calls this once per icon on every draw.
     */
    public final Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Builds eight y-axis labels from 0 to max and sets totalRange to max, because the min
     * argument is replaced by "0" before use. The step is max / 7 to seven decimals; labels 0 to 6
     * are multiples of the step, rounded to five significant digits and then to two decimals, and
     * the last label is max itself: max "70" gives "0.00", "10.00" … "60.00", "70.00".
     */
    public String[] computeAxisLabels(String max, String min) {
        String[] d = new String[8];
        BigDecimal maxTmp = new BigDecimal(max);
        min = "0";
        BigDecimal minTmp = new BigDecimal(Double.parseDouble(min));

        totalRange = maxTmp.subtract(minTmp);

        BigDecimal istep = maxTmp.subtract(minTmp).divide(new BigDecimal(7), 7, BigDecimal.ROUND_HALF_UP);

        for (int i = 0; i < 7; i++) {
            BigDecimal k = new BigDecimal(i + "");
            BigDecimal multi = istep.multiply(k);
            BigDecimal re = minTmp.add(multi, new MathContext(5, RoundingMode.HALF_EVEN));
            BigDecimal ie = re.setScale(2, BigDecimal.ROUND_HALF_UP);
            d[i] = ie.toString();
        }
        BigDecimal me = maxTmp.setScale(2, BigDecimal.ROUND_HALF_UP);
        d[7] = me.toString();
        return d;
    }

    /**
     * Sizes, paints and colours shared by onMeasure, onLayout and onDraw; it is created in field
     * order, after the icon fields.
     */
    public ChartMetrics metrics = new ChartMetrics(null);


    public DotChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getResources().getDrawable(R.drawable.bubble_details);
        // linedBackground is static, so the bitmap is decoded once and shared by all instances.
        if (linedBackground==null){
            linedBackground = BitmapFactory.decodeResource(getResources(),R.drawable.lined_diagram);
        }
        setBackgroundColor(metrics.backgroundColor);
        // The view is its own touch listener, and onTouch consumes every event.
        setOnTouchListener(this);
    }

    public String[] xLabels;
    public String[] yLabels;

    /**
     * onDraw applies this to each non-empty y label; a label whose formatting throws is skipped.
     */
    public DataFormatter formatter;

    public DataFormatter getFormatData() {
        return formatter;
    }

    public void setFormatData(DataFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Both label arrays are needed to size the grid, so until both are set no grid, labels or
        // points are drawn.
        if (xLabels == null || yLabels == null) {
            if (!ByteUtils.isEmpty(title)&&!ByteUtils.isEmpty(null)){
                canvas.drawText(title,metrics.marginLeft-ByteUtils.dp2px(getContext(),20),metrics.labelMargin+
                        ByteUtils.dp2px(getContext(),6),metrics.titlePaint);
                canvas.drawText(null,metrics.marginLeft-
                                ByteUtils.dp2px(getContext(),18),metrics.labelMargin+
                                ByteUtils.dp2px(getContext(),22),
                        metrics.titlePaint);
                super.onDraw(canvas);
            }
            return;
        }


        // Cell sizes come from the label counts: plotWidth 500 with 10 x labels gives 50, widened
        // by 10dp in xStep; plotHeight 420 with 7 y labels gives yStep 60, which also becomes
        // pixelScale for valueToY.
        int xStep = metrics.plotWidth / xLabels.length;

        metrics.xStep = xStep+ ByteUtils.dp2px(getContext(),10);

        metrics.yStep = (metrics.plotHeight / yLabels.length);


        pixelScale = new BigDecimal(metrics.yStep);

        int startPX = metrics.marginLeft - ByteUtils.dp2px(getContext(),20);
        float labelY = metrics.axisY + (metrics.axisLabelPaint.measureText("0") + ByteUtils.dp2px(getContext(),10));

        Rect drawRect = new Rect(startPX, metrics.axisY - metrics.yStep * yLabels.length, metrics.marginLeft + metrics.plotWidth, metrics.plotHeight);

        // Limits the grid to what fits, viewWidth / xStep columns and plotHeight / yStep rows, and
        // never more than there are labels.
        int validCountX = Math.min(metrics.viewWidth / metrics.xStep, xLabels.length);
        int validCountY = Math.min(metrics.plotHeight / metrics.yStep, yLabels.length);

        // Row 0 is the axis and uses axisLinePaint; the two calls after the loop close the frame
        // along the top and along the right edge, 5dp past the plot.
        for (int i = 0; i < validCountY; i++) {
            canvas.drawLine(startPX, metrics.axisY - (metrics.yStep * i), metrics.marginLeft + metrics.plotWidth + ByteUtils.dp2px(getContext(),5), metrics.axisY - (metrics.yStep * i), i == 0 ? metrics.axisLinePaint : metrics.pointLinePaint);
        }
        canvas.drawLine(startPX, metrics.axisY - metrics.plotHeight, metrics.marginLeft + metrics.plotWidth + ByteUtils.dp2px(getContext(),5), metrics.axisY - metrics.plotHeight, metrics.axisLinePaint);
        canvas.drawLine(metrics.marginLeft + metrics.plotWidth + ByteUtils.dp2px(getContext(),5), metrics.axisY - metrics.plotHeight, metrics.marginLeft + metrics.plotWidth + ByteUtils.dp2px(getContext(),5), metrics.axisY, metrics.axisLinePaint);

        for (int i = 0; i < validCountX; i++) {

            if (i == 0) {
                canvas.drawLine(startPX + (i * metrics.xStep), metrics.axisY, startPX + (i * metrics.xStep), metrics.axisY - metrics.plotHeight, metrics.axisLinePaint);
            } else {
                canvas.drawLine(startPX + (i * metrics.xStep), metrics.axisY, startPX + (i * metrics.xStep), metrics.axisY - metrics.plotHeight, metrics.pointLinePaint);
            }

            // A failure drawing an x label is ignored so that the rest of the grid still draws.
            try {
                canvas.drawText(xLabels[i], startPX + (i * metrics.xStep)-ByteUtils.dp2px(getContext(),8), labelY, metrics.axisLabelPaint);
            } catch (Exception e) {

            }
        }

        // A point value p maps to x = (p + 2.5) × 2 × xStep from startPX, so consecutive integers
        // sit two columns apart: p = 0 with xStep 50 lands 250 pixels right of startPX. y values
        // are raised by one before valueToY, and the 4dp offsets centre the 8dp icon on the spot.
        if (currentPoint!=null){
            int y = valueToY(currentPoint[1]+1);
            float x = (float) ((currentPoint[0]+2.5)*2*metrics.xStep+startPX-ByteUtils.dp2px(getContext(),4));
            Bitmap b = drawableToBitmap(falseAlarmIcon,ByteUtils.dp2px(getContext(),8),ByteUtils.dp2px(getContext(),8));
            canvas.drawBitmap(b,x,y-ByteUtils.dp2px(getContext(),4),metrics.gridGlowPaint);
        }

        // Stored points use the same mapping with rmAlarmIcon and are drawn after the live point,
        // so they paint over it.
        for (float[] p : points) {
            int y = valueToY(p[1]+1);
            float x = (float) ((p[0]+2.5)*2*metrics.xStep+startPX-ByteUtils.dp2px(getContext(),4));
            Bitmap b = drawableToBitmap(rmAlarmIcon,ByteUtils.dp2px(getContext(),8),ByteUtils.dp2px(getContext(),8));
            canvas.drawBitmap(b,x,y-ByteUtils.dp2px(getContext(),4),metrics.gridGlowPaint);
        }

        for (int i = 0; i < yLabels.length; i++) {
            // Stops labelling once a row would reach plotHeight.
            if (metrics.yStep * i >= metrics.plotHeight) {
                break;
            }

            try {
                String label = yLabels[i];
                if (formatter != null && !"".equals(label)) {
                    label = formatter.format(label);
                }

                canvas.drawText(label, startPX + 5, metrics.axisY - metrics.yStep * i - 5, metrics.axisLabelPaint);
            } catch (Exception e) {
                continue;
            }
        }

        if (!ByteUtils.isEmpty(title)) {
            canvas.drawText(title,metrics.marginLeft-ByteUtils.dp2px(getContext(),20),metrics.labelMargin,metrics.titlePaint);
        }

        // A nonzero value at any corner draws the outlined selection rectangle, using the same x
        // and y mappings as the icons.
        if (startX != 0 || startY != 0 || endX != 0 || endY != 0) {
            canvas.drawRect((float) ((startX+2.5)*2*metrics.xStep+startPX),
                    valueToY(startY+1), (float) ((endX+2.5)*2*metrics.xStep+startPX),
                    valueToY(endY+1),
                    metrics.highlightPathPaint);
        }

        // The filled highlight has its own x bounds but shares startY and endY with the selection
        // rectangle.
        if (highlightStartX != highlightEndX) {
            canvas.drawRect((float) ((highlightStartX+2.5)*2*metrics.xStep+startPX),
                    valueToY(startY+1), (float) ((highlightEndX+2.5)*2*metrics.xStep+startPX),
                    valueToY(endY+1),
                    metrics.highlightPaint);
        }
        super.onDraw(canvas);
    }

    public float highlightStartX;
    public float highlightEndX;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size is kept for onLayout, which reads it only when the layout changes.
        metrics.viewHeight = getMeasuredHeight();
        metrics.viewWidth = getMeasuredWidth();
    }

    /**
     * An inner class, so its initialisers can convert dp with the view's context; the margins and
     * steps start as dp defaults, and xStep and yStep are overwritten on each full draw.
     */
    public class ChartMetrics {

        public int viewWidth;
        public int viewHeight;
        public int marginLeft = ByteUtils.dp2px(getContext(), 35);
        public int axisY;
        public int xStep = ByteUtils.dp2px(getContext(), 27);
        public int yStep = ByteUtils.dp2px(getContext(), 30);
        public int plotWidth;
        public int plotHeight;
        public int marginBottom = ByteUtils.dp2px(getContext(), 25);
        public int labelMargin = ByteUtils.dp2px(getContext(), 15);
        public Paint titlePaint;
        public Paint valuePaint;
        public Paint axisLabelPaint;
        public Paint gridPaint;
        public Paint gridGlowPaint;
        public Paint axisGlowPaint;
        public Paint pointLinePaint;
        public Paint axisLinePaint;
        public Paint dashedPaint;
        public Paint highlightPathPaint;
        public Paint highlightPaint;


        public int backgroundColor;
        public int titleColor;
        public int gridColor;
        public int valueColor;
        public int lineColor;
        public int axisColor;
        public int pointLineColor;
        public int radarLineColor;


        /**
         * Colours come from app resources, except that valueColor is white; gridColor and
         * lineColor share one value.
         */
        public ChartMetrics(RefreshRunnable refreshRunnable) {
            backgroundColor = getResources().getColor(R.color.white);
            titleColor = getResources().getColor(R.color.common_text_gray);

            gridColor=lineColor = getResources().getColor(R.color.common_top_bg);
            valueColor = Color.WHITE;
            axisColor = getResources().getColor(R.color.common_line_chartview_scal);
            pointLineColor = getResources().getColor(R.color.common_point_line);
            radarLineColor = getResources().getColor(R.color.common_radar_line);
        }
    }

    public interface DataFormatter {
        public String format(String label);
    }

    public static Bitmap linedBackground;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return true;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
