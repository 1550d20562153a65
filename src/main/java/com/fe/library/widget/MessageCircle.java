/*
 * Draws a badge: a filled circle, or a rounded rectangle once the text is longer than two
 * characters, with the text centered on top. onMeasure sizes the view from the text's pixel bounds
 * plus padding and stores those bounds in textBounds. onDraw then reuses textBounds for vertical
 * centering, so a text change must go through setText, which re-measures before redrawing.
 */
package com.fe.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import res.Styleable;

/**
 * 小圆点未读
 */
public class MessageCircle extends View {

    public Paint paint;

    public String text;

    public int padding;

    public int textColor;

    public int circleColor;

    public int textSize;

    public int cornerRadius = 20;

    public Rect textBounds = new Rect();

    public MessageCircle(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Attribute indices follow the Styleable.MESSAGE_CIRCLE order used here: 0 circle color, 1
        // text color, 2 text size, 3 text, 4 padding; each default applies when its attribute is
        // absent.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, Styleable.MESSAGE_CIRCLE);
        text = typedArray.getString(3);
        if (text == null) {
            text = "";
        }
        padding = typedArray.getDimensionPixelSize(4, 10);
        textSize = typedArray.getDimensionPixelSize(2, 24);
        textColor = typedArray.getColor(1, Color.WHITE);
        circleColor = typedArray.getColor(0, Color.RED);
        typedArray.recycle();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
    }

    @Override
    public void onDraw(Canvas canvas) {

        paint.setColor(circleColor);
        // Three or more characters fill the whole measured area as a rounded rectangle with the
        // fixed 20 px corner radius.
        if (text.length() > 2) {
            RectF rectF = new RectF();
            rectF.left = 0;
            rectF.top = 0;
            rectF.right = getMeasuredWidth();
            rectF.bottom = getMeasuredHeight();

            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        } else {
            // The radius is half the width and the center is (radius, radius), which relies on
            // onMeasure having made the short-text case square.
            int circleWidth = getWidth() / 2;
            canvas.drawCircle(circleWidth, circleWidth, circleWidth, paint);
        }

        if (TextUtils.isEmpty(text)) {
            return;
        }

        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);

        int x = getMeasuredWidth() / 2;
        int y = getMeasuredHeight() / 2;
        // drawText takes a baseline, so half the text height is added to the center to move the
        // glyphs to about mid-height; a height of 24 and text 14 px high give a baseline of 12 + 7
        // = 19.
        y = y + textBounds.height() / 2;

        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The parent's measure specs are ignored and the size comes only from the text. For one or
        // two characters the badge is square: bounds 10 wide and 14 high with padding 10 give 24 x
        // 24. Empty text yields a dot the size of the padding.
        paint.getTextBounds(text, 0, text.length(), textBounds);

        int width;
        int height;
        if (text.length() > 2) {
            width = textBounds.width() + padding;
            height = textBounds.height() + padding;
        } else {
            width = Math.max(textBounds.height(), textBounds.width()) + padding;
            height = width;
        }

        setMeasuredDimension(width, height);
    }

    public void setText(int number) {
        setText(String.valueOf(number));
    }

    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        this.text = text;
        // the size follows the text
        requestLayout();
        invalidate();
    }

    /**
     * The new color is used the next time the view draws.
     */
    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

}
