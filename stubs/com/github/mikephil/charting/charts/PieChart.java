/*
 * Stand-in for MPAndroidChart's PieChart (com.github.PhilJay:MPAndroidChart, not served by Maven
 * Central). Only the members ActivityStorage calls: it draws the data set's slices with their
 * colours, the hole, the transparent circle and the values, animates the sweep on animateY and
 * reports a tapped slice to the value-selected listener. Drag rotation is not done.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private PieData data;
    private String description = "";
    private boolean usePercentValues, drawHole = true, drawCenterText, highlightPerTap, rotationEnabled;
    private int holeColor = Color.WHITE, transparentCircleColor = Color.WHITE, transparentCircleAlpha = 100;
    private float holeRadius = 50f, transparentCircleRadius = 55f, rotationAngle = 270f, frictionCoef;
    private float offsetLeft, offsetTop, offsetRight, offsetBottom;
    private float phase = 1f;
    private int highlighted = -1;
    private OnChartValueSelectedListener listener;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }
    public void setDescription(String text) { description = text; }
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left; offsetTop = top; offsetRight = right; offsetBottom = bottom;
    }
    public void setDragDecelerationFrictionCoef(float coef) { frictionCoef = coef; }
    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public void setHoleColor(int color) { holeColor = color; }
    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }
    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }
    /**
     * The flag is stored but never read, because this stub draws no centre text; in MPAndroidChart
     * it turns on drawing of the text given by setCenterText.
     */
    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }
    public void setRotationAngle(float angle) { rotationAngle = angle; }
    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }
    public void setHighlightPerTapEnabled(boolean enabled) { highlightPerTap = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { listener = l; }
    public Legend getLegend() { return legend; }
    public PieData getData() { return data; }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    /** Null clears the highlight. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs == null || highs.length == 0 ? -1 : (int) highs[0].getX();
        invalidate();
    }

    /**
     * The easing option is ignored: every call eases with AccelerateDecelerateInterpolator,
     * whereas MPAndroidChart picks the easing function named by the option. The phase it sets runs
     * 0 to 1 and scales each sweep in onDraw.
     */
    public void animateY(int durationMillis, Easing.EasingOption option) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private RectF circleBox() {
        float d = density();
        float left = offsetLeft * d, top = offsetTop * d;
        float w = getWidth() - left - offsetRight * d, h = getHeight() - top - offsetBottom * d;
        float size = Math.min(w, h);
        float shift = data == null ? 0 : data.getDataSet().getSelectionShift() * d;
        float cx = left + w / 2, cy = top + h / 2, r = size / 2 - shift;
        return new RectF(cx - r, cy - r, cx + r, cy + r);
    }

    private float total() {
        float sum = 0;
        for (PieEntry e : data.getDataSet().getValues()) {
            sum += e.getValue();
        }
        return sum;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, whereas MPAndroidChart writes its no-data text in
        // the view.
        if (data == null || data.getDataSet().getValues().isEmpty() || total() <= 0) {
            return;
        }
        PieDataSet set = data.getDataSet();
        RectF box = circleBox();
        float r = box.width() / 2, d = density(), sum = total(), angle = rotationAngle;
        for (int i = 0; i < set.getValues().size(); i++) {
            float sweep = set.getValues().get(i).getValue() / sum * 360f * phase;
            paint.setColor(set.getColor(i));
            RectF slice = box;
            if (i == highlighted) {
                float s = set.getSelectionShift() * d;
                slice = new RectF(box.left - s, box.top - s, box.right + s, box.bottom + s);
            }
            canvas.drawArc(slice, angle + set.getSliceSpace() / 2, Math.max(0, sweep - set.getSliceSpace()), true, paint);
            angle += sweep;
        }
        if (drawHole) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(box.centerX(), box.centerY(), r * transparentCircleRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(box.centerX(), box.centerY(), r * holeRadius / 100f, paint);
        }
        paint.setColor(data.getValueTextColor());
        paint.setTextSize(data.getValueTextSize() * d);
        paint.setTextAlign(Paint.Align.CENTER);
        float labelRadius = drawHole ? r * (1 + holeRadius / 100f) / 2 : r * 0.6f;
        angle = rotationAngle;
        for (PieEntry e : set.getValues()) {
            float sweep = e.getValue() / sum * 360f * phase;
            double mid = Math.toRadians(angle + sweep / 2);
            float value = usePercentValues ? e.getValue() / sum * 100f : e.getValue();
            String text = data.getValueFormatter() != null ? data.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
            if (sweep > 0) {
                canvas.drawText(text, box.centerX() + (float) (labelRadius * Math.cos(mid)),
                        box.centerY() + (float) (labelRadius * Math.sin(mid)), paint);
            }
            angle += sweep;
        }
        if (description != null && !description.isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - 5 * d, getHeight() - 5 * d, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTap || data == null || event.getAction() != MotionEvent.ACTION_UP) {
            return highlightPerTap;
        }
        RectF box = circleBox();
        float dx = event.getX() - box.centerX(), dy = event.getY() - box.centerY();
        float r = box.width() / 2;
        double dist = Math.sqrt(dx * dx + dy * dy);
        int index = -1;
        if (dist <= r && (!drawHole || dist >= r * holeRadius / 100f)) {
            float touchAngle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle + 720) % 360);
            float sum = total(), start = 0;
            for (int i = 0; i < data.getDataSet().getValues().size(); i++) {
                float sweep = data.getDataSet().getValues().get(i).getValue() / sum * 360f;
                if (touchAngle >= start && touchAngle < start + sweep) {
                    index = i;
                }
                start += sweep;
            }
        }
        if (index < 0 || index == highlighted) {
            highlightValues(null);
            if (listener != null) listener.onNothingSelected();
        } else {
            Highlight h = new Highlight(index, 0);
            highlightValues(new Highlight[]{h});
            if (listener != null) listener.onValueSelected(data.getDataSet().getValues().get(index), h);
        }
        return true;
    }
}
