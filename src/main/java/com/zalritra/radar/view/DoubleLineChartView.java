/*
 * Draws a line chart of a float series over a horizontal grid, with vertical grid lines, y-axis
 * labels and a few x labels. onMeasure stores the view size in the shared ChartStyle, onLayout
 * derives the plot area and paints from that size, and onDraw reads all of it, so drawing depends
 * on measure and a changed layout having run first. setData moves the current series into
 * previousData, and onDraw traces both series, filling the area under each with a tiled shader cut
 * from a shared background bitmap. valueToY maps values to pixel rows using the public valueMin
 * and valueRange fields.
 */
package com.zalritra.radar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalritra.radar.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import util.Logger;

import protocol.ByteUtils;

import chart.PaintUtils;

public class DoubleLineChartView extends View implements View.OnTouchListener {
    /**
     * Shared by every instance and decoded from the resource only by the first constructor call.
     */
    public static Bitmap lineBackground;
    /**
     * Cropped from lineBackground on the first draw and then reused, so later size changes do not
     * crop it again.
     */
    public Bitmap        gridBitmap;
    public float[]       data;
    public float[]       previousData;
    public String[]      xLabels;
    public String[]      yLabels;
    public Formatter     formatter;
    public ChartStyle    style      = new ChartStyle();
    /**
     * Together with valueMin, sets the value span that valueToY spreads over the plot height;
     * until both are set, valueToY falls back to its catch branch.
     */
    public BigDecimal    valueRange;
    public BigDecimal    valueMin;

    public DoubleLineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (lineBackground == null) {
            lineBackground = BitmapFactory.decodeResource(getResources(), R.drawable.lined_diagram);
        }
        setBackgroundColor(style.whiteColor);
        // onTouch returns true, so this view consumes every touch it receives.
        this.setOnTouchListener(this);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Paints exist only after this branch has run, so a draw before a changed layout would
        // find them null.
        if (changed) {
            // Baseline row of the chart; for example, with a height of 400 and paddingBottom of
            // 60, axisY is 340.
            style.axisY = style.height - style.paddingBottom;
            style.plotWidth = style.width - style.paddingRight - ByteUtils.dp2px(getContext(), 10);
            style.plotHeight = style.axisY - ByteUtils.dp2px(this.getContext(), 1.0F);

            Paint mPaintText = new Paint();
            mPaintText.setColor(style.scaleColor);
            mPaintText.setAntiAlias(true);
            mPaintText.setTextSize(ByteUtils.dp2px(getContext(), 10.0F));
            mPaintText.setTypeface(Typeface.DEFAULT_BOLD);
            style.textPaint = mPaintText;
            Paint mPaint = new Paint();
            mPaint.setColor(style.line1Color);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setAntiAlias(true);
            style.axisPaint = mPaint;
            //线段
            Paint mPaintPoint2 = PaintUtils.glowPaint(mPaint, 5.0F);
            mPaintPoint2.setColor(style.line2Color);
            mPaintPoint2.setStyle(Paint.Style.STROKE);
            mPaintPoint2.setAntiAlias(true);
            this.style.line2Paint = mPaintPoint2;
            Paint mPaintPoint1 = PaintUtils.glowPaint(mPaintPoint2, 5.0F);
            mPaintPoint1.setColor(style.line1Color);
            mPaintPoint1.setStyle(Paint.Style.STROKE);
            mPaintPoint1.setAntiAlias(true);
            this.style.line1Paint = mPaintPoint1;
            Paint mPaintDotted = PaintUtils.glowPaint(mPaintPoint1, 10.0F);
            mPaintDotted.setColor(style.pointLineColor);
            mPaintDotted.setStyle(Paint.Style.STROKE);
            mPaintDotted.setAntiAlias(true);
            mPaintDotted.setStrokeWidth(1);
            style.gridPaint = mPaintDotted;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Scales (value - valueMin) / valueRange to four significant digits, HALF_EVEN, over
     * plotHeight - stepY, then flips it so larger values sit higher. For example, min 0, range
     * 100, plotHeight 300, stepY 30 and value 50 give 0.5 * 270 = 135, so y = 300 - 2 - 135 = 163.
     * Before the first onDraw, stepY is still its 30dp default.
     */
    public final int valueToY(float value) {
        int y;
        try {
            y = new BigDecimal(value).subtract(valueMin).divide(valueRange, new MathContext(4, RoundingMode.HALF_EVEN)).multiply(new BigDecimal(style.plotHeight - style.stepY)).intValue();
            y = style.plotHeight - 2 - y;
        } catch (Exception e) {
            e.printStackTrace();
            y = (int) value;
        }
        return y;
    }

    public Formatter getFormatData() {
        return formatter;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until both label arrays are set.
        if (xLabels == null || yLabels == null) {
            return;
        }
        Logger.log("surface.XLength==>" + style.plotWidth);
        Logger.log("XLabels.length==>" + xLabels.length);
        // Integer division. For example, a plotWidth of 900 with 150 labels gives a step of 6
        // pixels.
        style.stepX = style.plotWidth / xLabels.length;
        Logger.log("surface.XScale==>" + style.stepX);

        style.stepY = style.plotHeight / yLabels.length;

        // With the default paddingRight of 20dp, the plot starts 10dp from the left edge.
        int startX = style.paddingRight - ByteUtils.dp2px(getContext(), 10);
        // Width of "0" plus 10dp, used as the baseline offset below the axis for x labels.
        float textSize = style.textPaint.measureText("0") + ByteUtils.dp2px(getContext(), 10);
        //背景
        Rect bgRect = new Rect(startX, style.axisY - yLabels.length * style.stepY,
                               style.paddingRight + style.plotWidth, style.plotHeight);

        //水平线
        for (int i = 0; i < yLabels.length && (i * style.stepY) < style.plotHeight; ++i) {
            // One line per y label, rising from axisY by stepY each time and running 5dp past the
            // plot's right edge.
            canvas.drawLine(startX, style.axisY - style.stepY * i, style.plotWidth + style.paddingRight + ByteUtils.dp2px(getContext(), 5),
                            style.axisY - style.stepY * i, style.gridPaint);
        }
        try {
            //背景
            if (gridBitmap == null) {
                // The crop starts at the plot's top-left corner and is 260dp tall; if that area
                // falls outside lineBackground, createBitmap throws and the catch below skips the
                // rest of the frame.
                gridBitmap = Bitmap.createBitmap(lineBackground, startX, style.axisY - yLabels.length * style.stepY,
                                                 style.plotWidth, ByteUtils.dp2px(getContext(), 260));
            }
            BitmapShader bitmapShader = new BitmapShader(gridBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            //垂直线
            for (int i = 0; i < xLabels.length && (i * style.stepX) < style.width; ++i) {
                if (i == 0) {
                    canvas.drawLine(startX, style.axisY, startX, style.axisY - style.plotHeight, style.gridPaint);
                } else {
                    // The spacing of the vertical lines is plotWidth / 7 + 11dp and does not
                    // depend on stepX; for example, a plotWidth of 900 at 3x density gives 128 +
                    // 33 = 161 pixels.
                    int valueT = style.plotWidth / 7 + ByteUtils.dp2px(getContext(), 11);
                    canvas.drawLine(startX + valueT * i, style.axisY, startX + valueT * i, style.axisY - style.plotHeight, style.gridPaint);
                }

                // Only these index positions get an x label (the first is drawn after the fill).
                // A label at an index at or beyond xLabels.length never draws, because the loop
                // stops first.
                if (i == 50 || i == 100 || i == 136) {
                    // Each label starts 20dp left of its data point, so it sits roughly centred on
                    // it.
                    canvas.drawText(xLabels[i], startX + style.stepX * i - ByteUtils.dp2px(getContext(), 20), style.axisY + textSize, style.textPaint);
                }
            }
            //测量曲线
            if (data != null && data.length > 0) {
                // The fill polygon starts at the axis origin, follows the data points and returns
                // to the baseline before closing.
                Path path = new Path();
                path.moveTo(startX, style.axisY);
                for (int i = 0; i < xLabels.length && style.stepX * i < style.width; ++i) {
                    if (i > 0) {
                        // Each segment joins the previous point to the current one; the stroke
                        // uses line2Paint.
                        canvas.drawLine(startX + (i - 1) * style.stepX, valueToY(data[i - 1]), startX + i * style.stepX, valueToY(data[i]),
                                        style.line2Paint);
                    }
                    if (data[i] == -1) {//如果测量终止 退出当前循环水平面 连接原点
                        // At index 0 the x used here is startX - stepX.
                        path.lineTo(startX + (i - 1) * style.stepX, style.axisY - 10);
                        break;
                    }
                    path.lineTo(startX + i * style.stepX, valueToY(data[i]));
                    // At the last index the path drops to 10px above the axis, so close() gives a
                    // region under the curve.
                    if (i == xLabels.length - 1) {
                        path.lineTo(startX + i * style.stepX, style.axisY - 10);
                    }
                }
                path.close();
                // The ShapeDrawable only supplies a Paint carrying the shader; the path itself is
                // drawn in canvas coordinates, so these bounds and the PathShape size do not scale
                // it.
                ShapeDrawable p = new ShapeDrawable(new PathShape(path, style.plotWidth, ByteUtils.dp2px(getContext(), 260)));
                p.getPaint().setShader(bitmapShader);
                p.setBounds(bgRect);
                canvas.drawPath(path, p.getPaint());
            }
            // Drawn after the fill so that the fill does not cover it.
            canvas.drawText(xLabels[0], startX - ByteUtils.dp2px(getContext(), 4), style.axisY + textSize, style.textPaint);
            //设定曲线
            {
                // Traces previousData the same way, stroked with axisPaint, with no -1 end marker.
                Path path = new Path();
                path.moveTo(startX, style.axisY);
                for (int i = 0; i < xLabels.length && style.stepX * i < style.width; ++i) {
                    if (i > 0) {
                        canvas.drawLine(startX + (i - 1) * style.stepX, valueToY(previousData[i - 1]), startX + i * style.stepX, valueToY(previousData[i]),
                                        (style.axisPaint));
                    }
                    // With no previous series, the loop ends at index 0, and only a sliver path is
                    // filled.
                    if (previousData == null) {//如果测量终止 退出当前循环水平面 连接原点
                        path.lineTo(startX + (i - 1) * style.stepX, style.axisY - 10);
                        break;
                    }
                    path.lineTo(startX + i * style.stepX, valueToY(previousData[i]));
                    if (i == xLabels.length - 1) {
                        path.lineTo(startX + i * style.stepX, style.axisY - 10);
                    }
                }
                path.close();
                ShapeDrawable p = new ShapeDrawable(new PathShape(path, style.plotWidth, ByteUtils.dp2px(getContext(), 260)));
                p.getPaint().setShader(bitmapShader);
                p.setBounds(bgRect);
                canvas.drawPath(path, p.getPaint());
            }

            //刻度
            for (int i = 0; i < yLabels.length && (i * style.stepY) < style.plotHeight; ++i) {

                String label = yLabels[i];
                // The formatter is applied to non-empty labels only; empty labels are drawn as
                // they are.
                if (formatter != null && !"".equals(label)) {
                    label = formatter.format(label);
                }
                // Each label sits 5px right of startX and 5px above its grid line.
                canvas.drawText(label, startX + 5, style.axisY - style.stepY * (i) - 5, style.textPaint);
            }
        } catch (Exception e) {
            // Any failure is logged, and the rest of this frame is skipped.
            e.printStackTrace();
        }
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // These sizes feed the next changed onLayout, which derives the plot area from them.
        style.height = getMeasuredHeight();
        style.width = getMeasuredWidth();
        Logger.log("width============>" + style.width);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Shifts the series: after setData(a) and then setData(b), data is b and previousData is a.
     * After the first call, previousData is null.
     */
    public void setData(float[] data) {
        previousData = this.data;
        this.data = data;
        invalidate();
    }

    public void setFormatData(Formatter formatData) {
        formatter = formatData;
    }

    public interface Formatter {
        String format(String value);
    }

    /**
     * Inner class, so its field initializers can use the view's context and resources; the default
     * sizes are in dp.
     */
    public class ChartStyle {
        public int width;
        public int height;
        public int paddingRight  = ByteUtils.dp2px(getContext(), 20);
        public int stepX         = ByteUtils.dp2px(getContext(), 27);
        public int stepY         = ByteUtils.dp2px(getContext(), 30);
        public int paddingBottom = ByteUtils.dp2px(getContext(), 20);

        public int axisY;
        public int plotWidth;
        public int plotHeight;

        public Paint textPaint;
        public Paint axisPaint;
        public Paint line2Paint;
        public Paint line1Paint;
        public Paint gridPaint;
        public int   whiteColor     = getResources().getColor(R.color.white);
        public int   line1Color     = getResources().getColor(R.color.line1);
        public int   line2Color     = getResources().getColor(R.color.line2);
        public int   scaleColor     = getResources().getColor(R.color.common_line_chartview_scal);
        public int   pointLineColor = getResources().getColor(R.color.common_point_line);
    }
}
