/*
 * Draws a speedometer for download and upload rates in Mbps: two progress arcs, a graduated scale
 * with six labelled steps, and a needle. update sanitizes the readings, picks a scale step from
 * the larger one, and either jumps or animates the shown arc fractions to their new targets.
 * onDraw only reads these fractions and the labels. Drawing uses 280-unit coordinates centred on
 * the view and scaled to its smaller side.
 */
package com.solledor.android;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;

/** Adaptive traffic speedometer drawn with Canvas. */
final class TrafficSpeedGauge extends View {
    /**
     * Degrees clockwise from the positive x axis, Canvas's convention; with the 264° sweep this
     * leaves a 96° gap centred at the bottom.
     */
    private static final float START = 138f;
    private static final float SWEEP = 264f;
    private static final float OUTER_ARC = 119f;
    private static final float INNER_ARC = 108f;
    /**
     * Design width of the drawing; onDraw scales by the smaller view side divided by this.
     */
    private static final float SIZE = 280f;
    private static final int MAJOR_TICKS = 6;
    private static final int TICKS_PER_STEP = 4;
    private static final double MIN_STEP_MBPS = 10d;
    /**
     * Mantissas for round step sizes: 1, 2, 2.5, 5 or 10 times a power of ten.
     */
    private static final double[] SCALE_STEPS = {1d, 2d, 2.5d, 5d, 10d};
    private static final Typeface SCALE_TYPEFACE = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    private final NorthstarUi ui;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path needle = new Path();
    private final RectF bounds = new RectF();
    private final Shader needleFill;
    private final NumberFormat scaleFormat;
    private final String[] scaleLabels = new String[MAJOR_TICKS + 1];
    /**
     * Mbps per major tick, so the full scale is six times this.
     */
    private double step = MIN_STEP_MBPS;
    private ValueAnimator transition;
    /**
     * Null means no usable reading; sanitize maps negative, infinite and NaN input to null.
     */
    private Double download;
    private Double upload;
    /**
     * Fractions from 0 to 1 of the sweep currently drawn; they lag the targets while a transition
     * runs.
     */
    private float shownDownload;
    private float shownUpload;
    private float shownNeedle;

    TrafficSpeedGauge(NorthstarUi ui) {
        super(ui.context);
        this.ui = ui;
        scaleFormat = NumberFormat.getNumberInstance(
                getResources().getConfiguration().getLocales().get(0));
        scaleFormat.setMaximumFractionDigits(1);
        scaleFormat.setGroupingUsed(false);
        refreshScaleLabels();
        needle.moveTo(0f, -88f);
        needle.lineTo(5f, 5f);
        needle.quadTo(0f, 12f, -5f, 5f);
        needle.close();
        needleFill = new LinearGradient(0f, -88f, 0f, 9f,
                ui.ink, withAlpha(ui.ink, 72), Shader.TileMode.CLAMP);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void update(Double downloadMbps, Double uploadMbps) {
        Double sanitizedDownload = sanitize(downloadMbps);
        Double sanitizedUpload = sanitize(uploadMbps);
        // Repeated identical readings return here and leave any running animation alone.
        if (Objects.equals(download, sanitizedDownload) && Objects.equals(upload, sanitizedUpload)) return;
        download = sanitizedDownload;
        upload = sanitizedUpload;
        double peak = Math.max(download == null ? 0 : download,
                upload == null ? 0 : upload);
        double next = scaleStep(peak);
        boolean rescale = step != next;
        // A scale change redraws immediately without animating, because the old positions belong
        // to a different scale.
        if (rescale) {
            step = next;
            refreshScaleLabels();
        }
        float targetDownload = position(download);
        float targetUpload = position(upload);
        // The needle follows download when present, otherwise upload, or 0 when both are null.
        float targetNeedle = download == null ? targetUpload : targetDownload;
        boolean animate = !rescale && isAttachedToWindow() && isShown()
                && ValueAnimator.areAnimatorsEnabled();
        // Cancelling the previous animation before capturing the start values means the next one
        // begins where the needle is now.
        if (transition != null) transition.cancel();
        if (!animate) {
            setPositions(targetDownload, targetUpload, targetNeedle);
            return;
        }
        float startDownload = shownDownload;
        float startUpload = shownUpload;
        float startNeedle = shownNeedle;
        transition = ValueAnimator.ofFloat(0f, 1f);
        transition.setDuration(410L);
        transition.setInterpolator(new DecelerateInterpolator());
        transition.addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            setPositions(startDownload + (targetDownload - startDownload) * fraction,
                    startUpload + (targetUpload - startUpload) * fraction,
                    startNeedle + (targetNeedle - startNeedle) * fraction);
        });
        transition.start();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int ideal = ui.dp(288f);
        int width = resolveSize(ideal, widthSpec);
        // Height is capped at the resolved width, keeping the requested size square when the
        // parent allows it.
        int height = resolveSize(Math.min(ideal, width), heightSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDetachedFromWindow() {
        // A transition cut short by detaching would leave the gauge frozen mid-way, so its final
        // positions are applied directly.
        if (transition != null) {
            transition.cancel();
            transition = null;
            float targetDownload = position(download);
            float targetUpload = position(upload);
            float targetNeedle = download == null ? targetUpload : targetDownload;
            setPositions(targetDownload, targetUpload, targetNeedle);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = Math.min(getWidth(), getHeight()) / SIZE;
        // Zero before the first layout, when there is nothing to scale to.
        if (density <= 0) return;
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(density, density);

        // Full-length background tracks come first, so the coloured progress arcs below are
        // painted over them.
        track(canvas, OUTER_ARC, 6f, ui.border, 1f);
        track(canvas, INNER_ARC, 5f, ui.border, 1f);
        track(canvas, INNER_ARC - 10f, 1f, withAlpha(ui.muted, 70), 1f);
        track(canvas, OUTER_ARC, 6f, ui.chartDownload, shownDownload);
        track(canvas, INNER_ARC, 5f, ui.chartUpload, shownUpload);
        drawGraduations(canvas);

        paint.setStyle(Paint.Style.FILL);
        if (download != null || upload != null) {
            canvas.save();
            // The needle path points straight up, a quarter turn from the arc's zero angle.
            canvas.rotate(START + 90f + shownNeedle * SWEEP);
            paint.setShader(needleFill);
            canvas.drawPath(needle, paint);
            paint.setShader(null);
            canvas.restore();
        }
        paint.setColor(ui.card);
        canvas.drawCircle(0f, 0f, 8f, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.25f);
        paint.setColor(withAlpha(ui.muted, 154));
        canvas.drawCircle(0f, 0f, 8f, paint);
        paint.setStyle(Paint.Style.FILL);
        // The hub dot takes the colour of the series the needle follows, or the muted colour with
        // no reading.
        paint.setColor(download != null ? ui.chartDownload : (upload != null ? ui.chartUpload : ui.muted));
        canvas.drawCircle(0f, 0f, 3.25f, paint);
        canvas.restore();
    }

    private void track(Canvas canvas, float radius, float width, int color, float progress) {
        if (progress <= 0f) return;
        bounds.set(-radius, -radius, radius, radius);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(width);
        canvas.drawArc(bounds, START, SWEEP * progress, false, paint);
    }

    private void drawGraduations(Canvas canvas) {
        boolean reading = download != null || upload != null;
        int total = MAJOR_TICKS * TICKS_PER_STEP;
        paint.setTypeface(SCALE_TYPEFACE);
        paint.setTextSize(11f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Half of ascent plus descent is the offset that centres the text vertically on the label
        // point.
        float baseline = (paint.ascent() + paint.descent()) / 2f;
        for (int i = 0; i <= total; i++) {
            boolean major = i % TICKS_PER_STEP == 0;
            // 24 ticks span the sweep at 11° each, and every fourth one is major and labelled,
            // giving seven labels.
            float angle = START + SWEEP * i / total;
            double radians = Math.toRadians(angle);
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);
            float inner = major ? 86f : 91f;
            paint.setColor(withAlpha(ui.muted, major ? 184 : 110));
            paint.setStrokeWidth(major ? 1.45f : 1f);
            canvas.drawLine(cos * inner, sin * inner, cos * 95f, sin * 95f, paint);
            if (major) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(reading ? ui.ink : ui.muted);
                canvas.drawText(scaleLabels[i / TICKS_PER_STEP], cos * 72f,
                        sin * 72f - baseline, paint);
            }
        }
    }

    private void setPositions(float newDownload, float newUpload, float newNeedle) {
        shownDownload = newDownload;
        shownUpload = newUpload;
        shownNeedle = newNeedle;
        invalidate();
    }

    private float position(Double value) {
        if (value == null) return 0f;
        // Values beyond the top of the scale are clamped: with step 25, 100 Mbps gives 100 / 25 /
        // 6 ≈ 0.667 and 200 Mbps gives 1.
        return (float) Math.min(1d, value / step / MAJOR_TICKS);
    }

    private void refreshScaleLabels() {
        for (int index = 0; index <= MAJOR_TICKS; index++) {
            double value = step * index;
            // With step 250, index 4 is 1000 and reads "1k", index 6 reads "1.5k" with the
            // locale's decimal sign; from a million on, one-significant-digit exponent notation
            // such as 2e+06 is used.
            if (value >= 1_000_000d) {
                scaleLabels[index] = String.format(Locale.ROOT, "%.0e", value);
            } else if (value >= 1_000d) {
                scaleLabels[index] = scaleFormat.format(value / 1_000d) + "k";
            } else {
                scaleLabels[index] = scaleFormat.format(value);
            }
        }
    }

    /**
     * A peak of 130 asks for 21.67 per step; the power is 10 and the first candidate at least that
     * big is 25, so the scale reads 0 to 150. Any peak up to 60 keeps the minimum step of 10.
     */
    private static double scaleStep(double peak) {
        double requested = peak / MAJOR_TICKS;
        if (requested <= MIN_STEP_MBPS) return MIN_STEP_MBPS;
        double power = Math.pow(10d, Math.floor(Math.log10(requested)));
        for (double mantissa : SCALE_STEPS) {
            double candidate = mantissa * power;
            if (candidate >= requested) return candidate;
        }
        return requested;
    }

    private static Double sanitize(Double value) {
        return value == null || !Double.isFinite(value) || value < 0 ? null : value;
    }

    private static int withAlpha(int color, int alpha) {
        // Replaces the colour's alpha byte and keeps its RGB.
        return (alpha << 24) | (color & 0x00ffffff);
    }
}
