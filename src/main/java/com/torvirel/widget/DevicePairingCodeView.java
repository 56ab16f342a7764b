/*
 * Styles an EditText from the DevicePairingCodeView attributes: line color, text color and size,
 * and spacing between characters. It removes the background and instead draws one line along the
 * bottom between the paddings, on top of the normal text drawing.
 */
package com.torvirel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import com.obbetia.icast.mobile.R;

/**
 * The field for the TV's pairing code: its text, underlined with strokes of stokes_color, set
 * apart by space_width.
 */
public class DevicePairingCodeView extends EditText {

    private final Paint strokePaint = new Paint();

    public DevicePairingCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DevicePairingCodeView);
        strokePaint.setColor(a.getColor(R.styleable.DevicePairingCodeView_stokes_color, Color.GRAY));
        // The stroke is 2 dp in pixels; at density 3 it is 6 px wide.
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        setTextColor(a.getColor(R.styleable.DevicePairingCodeView_text_color, getCurrentTextColor()));
        // The size is set before the spacing below, because the spacing is divided by the final
        // text size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.DevicePairingCodeView_text_size, getTextSize()));
        float space = a.getDimension(R.styleable.DevicePairingCodeView_space_width, 0);
        // Letter spacing is measured in ems, so dividing the pixel gap by the text size converts
        // it. For example, a 24 px space at 48 px text gives 0.5. With no space_width the result
        // is 0.
        setLetterSpacing(space / getTextSize());
        // The TypedArray is recycled only after every attribute has been read.
        a.recycle();
        setBackground(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Raising the line by its stroke width keeps the stroke inside the view. For example,
        // height 100 with a 6 px stroke draws at y 94.
        float y = getHeight() - strokePaint.getStrokeWidth();
        canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, strokePaint);
    }
}
