/*
 * Stand-in for MPAndroidChart's HorizontalBarChart (com.github.mikephil.charting, v3.0.x API),
 * which no registry here serves: only the members the app calls. It holds a BarData and draws it
 * plainly: one horizontal bar per entry, its length the entry's value, its place on the vertical
 * category axis the entry's x (bars of a group side by side, one colour per data set), the value
 * beside each bar, category labels at the left, value labels under the bars and the legend below.
 * No zooming, no touch.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws BarData as horizontal bars straight onto a plain View, whereas the library's
 * HorizontalBarChart extends BarChart, a ViewGroup-based chart with renderers and highlighting, so
 * code that casts to BarChart or Chart or calls their other members finds nothing here.
 */
public class HorizontalBarChart extends View {
    private final Description description = new Description();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DecimalFormat plainFormat = new DecimalFormat("0.##");
    private BarData data;
    private boolean drawBarShadow;
    private boolean drawValueAboveBar = true;
    private boolean pinchZoom;
    private boolean drawGridBackground;
    private boolean fitBars;
    private float extraRightOffset;
    private String noDataText = "No chart data available.";
    private float phaseY = 1f;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    /**
     * The description is kept but never drawn; the library draws an enabled description's text at
     * the chart's lower right.
     */
    public Description getDescription() {
        return description;
    }

    /** Stored only: the stand-in does not zoom. */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** With fit bars the category axis reaches half a bar beyond the first and last entry. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    /** Room kept right of the bars, in dp. */
    public void setExtraRightOffset(float offset) {
        extraRightOffset = offset;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Drops the data: the chart shows its no-data text until data is set again. */
    public void clear() {
        data = null;
        invalidate();
    }

    /** Grows the bars from zero to their values over the given milliseconds. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(animation -> {
            phaseY = (Float) animation.getAnimatedValue();
            invalidate();
        });
        phaseY = 0f;
        animator.start();
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getBarData() {
        return data;
    }

    /** Places the bars of each x side by side: see BarData.groupBars. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // With no data set, this throws a NullPointerException; the library throws its own
        // RuntimeException asking for data to be set first.
        data.groupBars(fromX, groupSpace, barSpace);
        invalidate();
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        // Axis and legend text is always gray at 12dp here, whereas the library takes axis and
        // legend text colour and size from each component, black at 10dp by default.
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(12f * dp);
        if (data == null) {
            if (noDataText != null && !noDataText.isEmpty()) {
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, textPaint);
                textPaint.setTextAlign(Paint.Align.LEFT);
            }
            return;
        }
        List<IBarDataSet> sets = data.getDataSets();
        float halfBar = data.getBarWidth() / 2f;
        // category range (x) and value range (y) over every entry
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        float yMin = 0f;
        float yMax = 0f;
        for (IBarDataSet set : sets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                xMin = Math.min(xMin, entry.getX() - (fitBars ? halfBar : 0f));
                xMax = Math.max(xMax, entry.getX() + (fitBars ? halfBar : 0f));
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 1f;
        }
        if (xAxis.isAxisMinCustom()) {
            xMin = xAxis.getAxisMinimum();
        }
        if (xAxis.isAxisMaxCustom()) {
            xMax = xAxis.getAxisMaximum();
        }
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }
        if (axisLeft.isAxisMinCustom()) {
            yMin = axisLeft.getAxisMinimum();
        }
        if (axisLeft.isAxisMaxCustom()) {
            yMax = axisLeft.getAxisMaximum();
        }
        float valueStep = niceStep((yMax - yMin) / 5f);
        if (!axisLeft.isAxisMaxCustom()) {
            yMax = (float) Math.ceil(yMax / valueStep) * valueStep;
        }
        if (yMax <= yMin) {
            yMax = yMin + valueStep;
        }

        // category labels and where they go
        List<Float> labelPositions = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : 1f;
        int labelCount = Math.max(1, xAxis.getLabelCount());
        if ((xMax - xMin) / step > labelCount) {
            step = (float) Math.ceil((xMax - xMin) / labelCount / step) * step;
        }
        float offset = xAxis.isCenterAxisLabelsEnabled() ? step / 2f : 0f;
        for (float v = (float) Math.ceil(xMin / step) * step; v + offset <= xMax + 0.0001f; v += step) {
            labelPositions.add(v + offset);
            labels.add(formatAxis(xAxis, v + offset));
        }
        float labelWidth = 0f;
        for (String label : labels) {
            labelWidth = Math.max(labelWidth, textPaint.measureText(label));
        }
        float textHeight = textPaint.getFontSpacing();
        float formSize = legend.getFormSize() * dp;
        float legendHeight = sets.isEmpty() ? 0f : Math.max(formSize, textHeight) + 8f * dp;
        float pad = 8f * dp;
        RectF content = new RectF(pad + labelWidth + 4f * dp, pad,
                getWidth() - pad - extraRightOffset * dp,
                getHeight() - pad - legendHeight - textHeight - 4f * dp);
        viewPortHandler.setContentRect(content.left, content.top, content.right, content.bottom);
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawGridBackground) {
            barPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, barPaint);
        }
        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(dp);
        // value grid lines and labels under the bars
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (float v = yMin; v <= yMax + valueStep / 1000f; v += valueStep) {
            float px = valueToPixel(v, yMin, yMax, content);
            if (axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, content.top, px, content.bottom, linePaint);
            }
            // Only one row of value labels is drawn, under the bars, using axisRight's formatter,
            // and the scale's limits come from axisLeft alone; the library scales each axis on its
            // own and draws left axis labels above the bars and right axis labels below.
            canvas.drawText(formatAxis(axisRight, v), px, content.bottom + 4f * dp + textHeight * 0.8f, textPaint);
        }
        // category grid lines and labels at the left
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < labels.size(); i++) {
            float py = categoryToPixel(labelPositions.get(i), xMin, xMax, content);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, py, content.right, py, linePaint);
            }
            canvas.drawText(labels.get(i), content.left - 4f * dp, py + textHeight * 0.3f, textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        linePaint.setColor(Color.GRAY);
        if (xAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.top, content.right, content.top, linePaint);
        }
        if (axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, linePaint);
        }

        // the bars, each with its value
        float base = Math.max(yMin, Math.min(0f, yMax));
        Paint valuePaint = new Paint(textPaint);
        valuePaint.setTextSize(data.getValueTextSize() * dp);
        IValueFormatter formatter = data.getValueFormatter();
        canvas.save();
        canvas.clipRect(content.left, content.top, getWidth(), content.bottom);
        for (int s = 0; s < sets.size(); s++) {
            IBarDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float top = categoryToPixel(entry.getX() + halfBar, xMin, xMax, content);
                float bottom = categoryToPixel(entry.getX() - halfBar, xMin, xMax, content);
                if (drawBarShadow) {
                    barPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(content.left, top, content.right, bottom, barPaint);
                }
                float value = base + (entry.getY() - base) * phaseY;
                float start = valueToPixel(Math.min(base, value), yMin, yMax, content);
                float end = valueToPixel(Math.max(base, value), yMin, yMax, content);
                barPaint.setColor(set.getColor());
                canvas.drawRect(start, top, end, bottom, barPaint);
                String text = formatter != null
                        ? formatter.getFormattedValue(entry.getY(), entry, s, viewPortHandler)
                        : plainFormat.format(entry.getY());
                float textWidth = valuePaint.measureText(text);
                float x = drawValueAboveBar ? end + 4f * dp : end - 4f * dp - textWidth;
                canvas.drawText(text, x, (top + bottom) / 2f + valuePaint.getTextSize() * 0.35f, valuePaint);
            }
        }
        canvas.restore();

        // the legend: a colour square and the label of each data set, in one row
        float x = pad;
        float y = getHeight() - pad - legendHeight / 2f;
        for (IBarDataSet set : sets) {
            barPaint.setColor(set.getColor());
            canvas.drawRect(x, y - formSize / 2f, x + formSize, y + formSize / 2f, barPaint);
            x += formSize + 4f * dp;
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, x, y + textHeight * 0.3f, textPaint);
            x += textPaint.measureText(label) + legend.getXEntrySpace() * dp;
        }
    }

    private String formatAxis(AxisBase axis, float value) {
        IAxisValueFormatter formatter = axis.getValueFormatter();
        return formatter != null ? formatter.getFormattedValue(value, axis) : plainFormat.format(value);
    }

    /** x grows upwards: the first category is at the bottom. */
    private static float categoryToPixel(float x, float xMin, float xMax, RectF content) {
        return content.bottom - (x - xMin) / (xMax - xMin) * content.height();
    }

    private static float valueToPixel(float y, float yMin, float yMax, RectF content) {
        return content.left + (y - yMin) / (yMax - yMin) * content.width();
    }

    /** 1, 2 or 5 times a power of ten, at least the raw step. */
    private static float niceStep(float raw) {
        if (raw <= 0f) {
            return 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        for (double factor : new double[]{1, 2, 5, 10}) {
            if (factor * magnitude >= raw) {
                return (float) (factor * magnitude);
            }
        }
        return (float) (10 * magnitude);
    }
}
