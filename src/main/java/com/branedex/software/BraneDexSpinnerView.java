/*
 * Draws an animated loading indicator: a faint ring under a rotating gradient arc, a second arc
 * turning the other way, a pulsing logo in the center, and a label followed by three bouncing
 * dots. Animators start when the view is attached or shown and are cancelled when it is detached
 * or hidden. Each update writes a rotation, scale, alpha or dot-time field and invalidates the
 * view, and onDraw reads those fields to paint the frame. When system animators are disabled, only
 * a fade of the whole view's alpha runs and the rings and dots stay still.
 */
package com.branedex.software;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BraneDexSpinnerView extends View {

    /**
     * Declared first because the size fields below are computed from it in declaration order.
     */
    private final float density = getResources().getDisplayMetrics().density;

    /**
     * Sizes are given in dp and converted to pixels, e.g. 76 dp at density 2 gives a 152 px ring.
     */
    private final float outerDiameter = 76 * density;
    private final float outerStroke = 4 * density;

    private final float innerDiameter = 54 * density;
    private final float innerStroke = 2.5f * density;

    private final float centerLogoSize = 38 * density;

    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint outerBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint innerArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Nullable
    private Bitmap logoBitmap;
    private final Paint logoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF outerRect = new RectF();
    private final RectF innerRect = new RectF();
    private final RectF logoDestRect = new RectF();

    private float outerRotation = 0f;
    private float innerRotation = 0f;

    private float centerScale = 1f;
    private float centerAlpha = 0.9f;

    private long dotTimeMs = 0L;

    @NotNull
    private String labelText = "Loading";

    private boolean animatorsRunning = false;

    @Nullable
    private ValueAnimator outerAnimator;
    @Nullable
    private ValueAnimator innerAnimator;
    @Nullable
    private ValueAnimator centerAnimator;
    @Nullable
    private ValueAnimator dotAnimator;
    @Nullable
    private ValueAnimator calmPulseAnimator;

    public BraneDexSpinnerView(Context context) {
        this(context, null);
    }

    public BraneDexSpinnerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BraneDexSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        outerBasePaint.setStyle(Paint.Style.STROKE);
        outerBasePaint.setStrokeWidth(outerStroke);
        outerBasePaint.setColor(0x142563EB);

        outerArcPaint.setStyle(Paint.Style.STROKE);
        outerArcPaint.setStrokeWidth(outerStroke);
        outerArcPaint.setStrokeCap(Paint.Cap.ROUND);

        innerArcPaint.setStyle(Paint.Style.STROKE);
        innerArcPaint.setStrokeWidth(innerStroke);
        innerArcPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setColor(0xFF475569);
        textPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                14f,
                getResources().getDisplayMetrics()
        ));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setFakeBoldText(true);

        dotPaint.setColor(0xFF2563EB);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Any decode failure is swallowed and logoBitmap stays null, so onDraw just skips the
        // logo. With inScaled off, the resource is decoded at its stored pixel size rather than
        // rescaled for the screen density.
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inScaled = false;
            Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.ic_app_logo, opts);
            if (source != null) {
                // The bitmap is made twice the size it is drawn at, e.g. 38 dp at density 3 draws
                // 114 px from a 228 px bitmap. It is clamped to at least 1 because
                // createScaledBitmap rejects a zero size.
                int drawSize = (int) (centerLogoSize * 2f);
                if (drawSize < 1) {
                    drawSize = 1;
                }
                logoBitmap = Bitmap.createScaledBitmap(source, drawSize, drawSize, true);
            }
        } catch (Exception ignored) {
        }

        int[] outerColors = new int[] {
                0x002563EB,
                0xFF2563EB,
                0xFF7C3AED,
                0x007C3AED
        };
        float[] outerPos = new float[] {0f, 0.45f, 0.85f, 1f};
        // The gradient is centered on the origin because onDraw translates the canvas to the ring
        // center before drawing, so the gradient turns together with the arc.
        outerArcPaint.setShader(new SweepGradient(0, 0, outerColors, outerPos));

        int[] innerColors = new int[] {
                0x007C3AED,
                0x447C3AED,
                0xFF7C3AED,
                0x007C3AED
        };
        float[] innerPos = new float[] {0f, 0.35f, 0.75f, 1f};
        innerArcPaint.setShader(new SweepGradient(0, 0, innerColors, innerPos));
    }

    private boolean areSystemAnimatorsEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * The flag keeps repeated attach and visibility callbacks from starting a second set of
     * animators over the first.
     */
    private void startAnimations() {
        if (animatorsRunning) {
            return;
        }

        animatorsRunning = true;

        // ValueAnimator.areAnimatorsEnabled is false when the system animator duration scale is
        // zero. In that case only the alpha pulse is created, and the other animator fields keep
        // whatever they held before.
        if (!areSystemAnimatorsEnabled()) {
            ValueAnimator pulse = ValueAnimator.ofFloat(0.7f, 1f);
            pulse.setDuration(1000L);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.addUpdateListener((ValueAnimator updater) -> {
                setAlpha((Float) updater.getAnimatedValue());
            });
            pulse.start();
            calmPulseAnimator = pulse;
            return;
        }

        // The outer arc turns clockwise once every 900 ms. The inner one runs from 360 down to 0
        // over 1400 ms, so it turns the other way at a slower rate.
        ValueAnimator outer = ValueAnimator.ofFloat(0f, 360f);
        outer.setDuration(900L);
        outer.setInterpolator(new LinearInterpolator());
        outer.setRepeatCount(ValueAnimator.INFINITE);
        outer.addUpdateListener((ValueAnimator updater) -> {
            outerRotation = (Float) updater.getAnimatedValue();
            invalidate();
        });
        outer.start();
        outerAnimator = outer;

        ValueAnimator inner = ValueAnimator.ofFloat(360f, 0f);
        inner.setDuration(1400L);
        inner.setInterpolator(new LinearInterpolator());
        inner.setRepeatCount(ValueAnimator.INFINITE);
        inner.addUpdateListener((ValueAnimator updater) -> {
            innerRotation = (Float) updater.getAnimatedValue();
            invalidate();
        });
        inner.start();
        innerAnimator = inner;

        ValueAnimator center = ValueAnimator.ofFloat(0f, 1f);
        center.setDuration(1500L);
        center.setInterpolator(new AccelerateDecelerateInterpolator());
        center.setRepeatCount(ValueAnimator.INFINITE);
        center.setRepeatMode(ValueAnimator.REVERSE);
        center.addUpdateListener((ValueAnimator updater) -> {
            float progress = (Float) updater.getAnimatedValue();
            // Progress 0 to 1 maps scale 0.95 to 1.08 and alpha 0.85 to 1.0. For example, progress
            // 0.5 gives scale 1.015 and alpha 0.925.
            centerScale = 0.95f + 0.13f * progress;
            centerAlpha = 0.85f + 0.15f * progress;
            invalidate();
        });
        center.start();
        centerAnimator = center;

        // The value range matches the duration, so the animated value is the elapsed milliseconds
        // within each 1200 ms cycle.
        ValueAnimator dots = ValueAnimator.ofFloat(0f, 1200f);
        dots.setDuration(1200L);
        dots.setInterpolator(new LinearInterpolator());
        dots.setRepeatCount(ValueAnimator.INFINITE);
        dots.addUpdateListener((ValueAnimator updater) -> {
            float time = (Float) updater.getAnimatedValue();
            dotTimeMs = (long) time;
            invalidate();
        });
        dots.start();
        dotAnimator = dots;
    }

    /**
     * Clearing the flag lets the next start call build fresh animators. Each field is null-checked
     * because the calm path creates only one of them.
     */
    private void stopAnimations() {
        animatorsRunning = false;

        if (outerAnimator != null) {
            outerAnimator.cancel();
        }
        if (innerAnimator != null) {
            innerAnimator.cancel();
        }
        if (centerAnimator != null) {
            centerAnimator.cancel();
        }
        if (dotAnimator != null) {
            dotAnimator.cancel();
        }
        if (calmPulseAnimator != null) {
            calmPulseAnimator.cancel();
        }
    }

    public final String getLabelText() {
        return labelText;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimations();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimations();
    }

    @Override
    public void onVisibilityChanged(@NotNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The change may be an ancestor's, so the view's own shown state decides.
        if (isShown()) {
            startAnimations();
        } else {
            stopAnimations();
        }
    }

    /**
     * The view asks for 160 by 130 dp. resolveSize keeps that size unless the parent's spec is
     * exact or smaller, and then the spec's size wins.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (160 * density);
        int height = (int) (130 * density);

        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);

        // The vertical center is fixed from the top edge rather than taken from the view height.
        // At density 1 it is 38 + 10 = 48 px.
        float cx = getWidth() / 2f;
        float cy = outerDiameter / 2f + 10f * density;

        // The glow shader is rebuilt on every draw because its center depends on the current
        // width.
        float glowRadius = outerDiameter * 0.85f;
        int[] glowColors = new int[] {
                0x222563EB,
                0x117C3AED,
                0x00000000
        };
        float[] glowPos = new float[] {0f, 0.55f, 1f};
        RadialGradient radial = new RadialGradient(
                cx,
                cy,
                glowRadius,
                glowColors,
                glowPos,
                Shader.TileMode.CLAMP
        );
        glowPaint.setShader(radial);
        canvas.drawCircle(cx, cy, glowRadius, glowPaint);

        float outerRadius = outerDiameter / 2f;
        outerRect.set(
                cx - outerRadius,
                cy - outerRadius,
                cx + outerRadius,
                cy + outerRadius
        );

        // The full base circle is drawn unrotated beneath the rotating arc.
        canvas.drawCircle(cx, cy, outerRadius, outerBasePaint);

        canvas.save();
        canvas.translate(cx, cy);
        // Rotating after the translate turns the arc about the ring center instead of the view's
        // corner. Restoring afterwards keeps this transform off the later drawing.
        canvas.rotate(outerRotation);
        canvas.drawArc(
                -outerRadius,
                -outerRadius,
                outerRadius,
                outerRadius,
                0f,
                270f,
                false,
                outerArcPaint
        );
        canvas.restore();

        float innerRadius = innerDiameter / 2f;
        innerRect.set(
                cx - innerRadius,
                cy - innerRadius,
                cx + innerRadius,
                cy + innerRadius
        );

        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(innerRotation);
        canvas.drawArc(
                -innerRadius,
                -innerRadius,
                innerRadius,
                innerRadius,
                0f,
                240f,
                false,
                innerArcPaint
        );
        canvas.restore();

        // Reading the field into a local means the null and recycled checks apply to the same
        // bitmap that is then drawn.
        Bitmap logo = logoBitmap;
        if (logo != null && !logo.isRecycled()) {
            canvas.save();
            canvas.translate(cx, cy);
            // Scaling after the translate grows and shrinks the logo about its own center.
            canvas.scale(centerScale, centerScale);

            // centerAlpha peaks at 1.0, so this is at most 255. The min guards against
            // floating-point overshoot.
            int alphaInt = (int) (255f * centerAlpha);
            alphaInt = Math.min(alphaInt, 255);
            logoPaint.setAlpha(alphaInt);

            float half = centerLogoSize / 2f;
            logoDestRect.set(-half, -half, half, half);
            canvas.drawBitmap(logo, null, logoDestRect, logoPaint);

            canvas.restore();
        }

        float textY = cy + outerRadius + 22f * density;
        String label = labelText;

        float textLength = textPaint.measureText(label);
        // The label and the 16 dp reserved for the dots are centered together as one group. For
        // example, a 100 px label at density 1 with cx 80 starts at 80 - 116/2 = 22.
        float startX = cx - (textLength + 16f * density) / 2f;

        canvas.drawText(label, startX, textY, textPaint);

        float dotRadius = 2.2f * density;
        float dotGap = 5.5f * density;
        // The dots begin 3 dp after the end of the measured text and are spaced 5.5 dp apart.
        float startDotsX = startX + textLength + 3f * density;

        // Each dot bounces during the first half of its staggered 1200 ms cycle.
        for (int i = 0; i < 3; ++i) {
            // Dot i lags by i × 200 ms. Adding 1200 keeps the value non-negative before the
            // modulo, because Java's % keeps the sign of a negative left side. For example, with
            // dotTimeMs 100 and i = 2: 100 - 400 + 1200 = 900, which gives progress 0.75, so that
            // dot is resting.
            long time = dotTimeMs - i * 200L + 1200L;
            float progress = (time % 1200L) / 1200f;

            float offset;
            float alphaF;

            // The sine rises from 0 to 1 at progress 0.25 and falls back by 0.5. The dot lifts by
            // up to 2.5 dp, and its alpha goes from 0.3 up to 1.0 and back down.
            if (progress < 0.5f) {
                float bounceHeight = 2.5f * density;
                double theta = (progress / 0.5f) * Math.PI;
                float dy = bounceHeight * (float) Math.sin(theta);
                offset = -dy;
                alphaF = 0.3f + 0.7f * (float) Math.sin(theta);
            } else {
                offset = 0f;
                alphaF = 0.3f;
            }

            int alpha = (int) (255f * alphaF);
            alpha = Math.min(alpha, 255);
            dotPaint.setAlpha(alpha);

            float dx = startDotsX + i * dotGap;
            // The offset is negative during a bounce, so the dot moves up from its resting point 4
            // dp above the text baseline.
            float dy = textY - 4f * density + offset;

            canvas.drawCircle(dx, dy, dotRadius, dotPaint);
        }
    }

    /**
     * The label is measured again on the next draw, so changing it re-centers the label-and-dots
     * group.
     */
    public final void setLabelText(@NotNull String value) {
        labelText = value;
        requestLayout();
        invalidate();
    }
}
