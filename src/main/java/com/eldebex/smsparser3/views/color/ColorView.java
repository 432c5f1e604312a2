/*
 * The colour field is shared by drawing and touch: onSizeChanged rebuilds both gradients to span
 * the current width, and onDraw paints the two halves and places the marker from the colour's HSV.
 * onTouchEvent turns the touch x into a fraction of the width and then into a hue or a grey. Only
 * touch notifies the listener, and only when the picked colour differs from the stored one.
 */
package com.eldebex.smsparser3.views.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour strip the user taps or drags on: the upper half holds the hues, the lower half the
 * greys from black to white. The picked colour is opaque and goes to the listener; setColor only
 * moves the marker and does not call the listener back.
 */
public class ColorView extends View {

    /**
     * Red sits at both ends so the strip wraps the hue circle; seven evenly spaced stops put
     * yellow at one sixth of the width, green at one third, and red again at the right edge.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private static final int[] GREYS = {Color.BLACK, Color.WHITE};

    private final Paint huePaint = new Paint();
    private final Paint greyPaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    private OnColorChangedListener listener;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public ColorView(Context context) {
        super(context);
        init();
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 64dp is the height asked for when the parent leaves it open; resolveSize lets an exact
        // spec, or a smaller at-most spec, win.
        int defaultHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A null positions array spreads the stops evenly across the width, and CLAMP keeps the
        // end colours beyond it.
        huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        greyPaint.setShader(new LinearGradient(0, 0, w, 0, GREYS, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int half = getHeight() / 2;
        canvas.drawRect(0, 0, w, half, huePaint);
        canvas.drawRect(0, half, w, getHeight(), greyPaint);

        // The marker sits on the hue of a saturated colour, else on the grey of its brightness.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Saturation below one half counts as grey. For example, 0xFF808080 has saturation 0 and
        // brightness about 0.5, so the marker goes to the middle of the lower half at about half
        // the width.
        boolean grey = hsv[1] < 0.5f;
        float x = grey ? hsv[2] * w : hsv[0] / 360f * w;
        float y = grey ? half + half / 2f : half / 2f;
        // The marker is white over dark greys and black otherwise, so it stays visible against the
        // strip.
        markerPaint.setColor(grey && hsv[2] < 0.5f ? Color.WHITE : Color.BLACK);
        canvas.drawCircle(x, y, half / 3f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Cancel and any other action fall back to View's default handling.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        // This guards the division below before the first layout has given the view a width.
        if (getWidth() == 0) {
            return true;
        }
        // Clamping keeps a drag that leaves the view at the nearest end of the strip.
        float fraction = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        int picked;
        if (event.getY() < getHeight() / 2) {
            // The modulo folds fraction 1 (hue 360) back to hue 0, which is the same red. A touch
            // a quarter of the way across gives hue 90.
            picked = Color.HSVToColor(new float[]{fraction * 360f % 360f, 1f, 1f});
        } else {
            // With zero saturation the hue has no effect, so fraction alone sets the brightness: 0
            // is black and 1 is white.
            picked = Color.HSVToColor(new float[]{0f, 0f, fraction});
        }
        // An equal colour is skipped, so dragging across one shade calls the listener only once.
        if (picked != color) {
            color = picked;
            invalidate();
            if (listener != null) {
                listener.onColorChanged(color);
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            // This method consumes every touch, so performClick is called on release to let click
            // listeners and accessibility see the tap.
            performClick();
        }
        return true;
    }
}
