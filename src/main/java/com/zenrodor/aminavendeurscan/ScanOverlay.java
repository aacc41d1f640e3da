/*
 * Draws a dimmed frame over the screen with a clear window, corner brackets, a sweep line while
 * scanning and a short colored flash for capture or confirmation. scanning(boolean), capture() and
 * confirmed(boolean) start ValueAnimators whose listeners write progress or flash and call
 * invalidate(), and onDraw reads those fields. Attach restarts the sweep and detach cancels both
 * animators.
 */
package com.zenrodor.aminavendeurscan;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

final class ScanOverlay extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF window = new RectF();
    private final float density = getResources().getDisplayMetrics().density;
    private boolean scanning;
    /**
     * Sweep position, from 0 at the top of the window to 1 at the bottom; 0.5 keeps the line
     * mid-window until an animator updates it.
     */
    private float progress = 0.5f;
    private float flash;
    private int color = 0xffB7CBBE;
    private int feedbackColor;
    private ValueAnimator sweep;
    private ValueAnimator feedback;

    ScanOverlay(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
    }

    void scanning(boolean value) {
        if (scanning == value) {
            return;
        }
        scanning = value;
        color = value ? 0xff91ED79 : 0xffB7CBBE;
        if (sweep != null) {
            sweep.cancel();
            sweep = null;
        }
        // A detached view gets no animator; onAttachedToWindow starts it later because scanning is
        // already true.
        if (value && isAttachedToWindow()) {
            sweep = ValueAnimator.ofFloat(0f, 1f);
            sweep.setDuration(1700);
            sweep.setRepeatCount(ValueAnimator.INFINITE);
            // REVERSE makes the line go down over 1700 ms and back up over the next 1700 ms
            // instead of jumping to the top.
            sweep.setRepeatMode(ValueAnimator.REVERSE);
            sweep.setInterpolator(new LinearInterpolator());
            sweep.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            });
            sweep.start();
        }
        invalidate();
    }

    void capture() {
        flash(0xffffffff);
    }

    void confirmed(boolean accepted) {
        flash(accepted ? 0xff91ED79 : 0xffff857c);
    }

    private void flash(int value) {
        feedbackColor = value;
        // Cancelling the running fade makes a new flash replace its color and restart at full
        // strength.
        if (feedback != null) {
            feedback.cancel();
        }
        feedback = ValueAnimator.ofFloat(1f, 0f);
        feedback.setDuration(500);
        feedback.addUpdateListener(animation -> {
            flash = (float) animation.getAnimatedValue();
            invalidate();
        });
        feedback.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scanning) {
            // Clearing the flag first gets past the early return in scanning(boolean), so the
            // sweep cancelled on detach is created again.
            scanning = false;
            scanning(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (sweep != null) {
            sweep.cancel();
            sweep = null;
        }
        if (feedback != null) {
            feedback.cancel();
            feedback = null;
            // A cancelled fade leaves its partial value, which would tint the window after attach.
            flash = 0f;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float horizontal = getWidth() * .10f;
        float top = getHeight() * .24f;
        // The window spans 10% to 90% of the width and 24% to 77% of the height: on a 1000 by 2000
        // view, 100..900 by 480..1540.
        window.set(horizontal, top, getWidth() - horizontal, getHeight() * .77f);
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x6506100D);
        canvas.drawRect(0, 0, getWidth(), window.top, paint);
        canvas.drawRect(0, window.bottom, getWidth(), getHeight(), paint);
        canvas.drawRect(0, window.top, window.left, window.bottom, paint);
        canvas.drawRect(window.right, window.top, getWidth(), window.bottom, paint);
        paint.setColor(color);
        paint.setStrokeWidth(3f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        float length = 24f * density;
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                float left = x == 0 ? window.left : window.right;
                float corner = y == 0 ? window.top : window.bottom;
                // x and y pick the corner, and the sign of length turns each stroke inward along
                // the window edge.
                canvas.drawLine(left, corner, left + (x == 0 ? length : -length), corner, paint);
                canvas.drawLine(left, corner, left, corner + (y == 0 ? length : -length), paint);
            }
        }
        if (scanning) {
            // The line stays 8 dp inside the window: with density 2 and a 400 px window, progress
            // 0 gives top + 16 and progress 1 gives top + 384.
            float line = window.top + density * 8f + progress * (window.height() - density * 16f);
            // The gradient trails 24 dp above the line, and the rect top is clamped to window.top
            // so the trail never starts above the window.
            paint.setShader(new LinearGradient(0, line - density * 24f, 0, line, 0x0091ED79, 0x5591ED79, Shader.TileMode.CLAMP));
            canvas.drawRect(window.left + density * 4f, Math.max(window.top, line - density * 24f), window.right - density * 4f, line, paint);
            paint.setShader(null);
            paint.setColor(0xff91ED79);
            paint.setStrokeWidth(2f * density);
            canvas.drawLine(window.left + density * 4f, line, window.right - density * 4f, line, paint);
        }
        if (flash > 0f) {
            // flash times 90 goes into the alpha byte over the feedback RGB: flash 1 gives alpha
            // 90 of 255, flash 0.5 gives 45.
            paint.setColor(((int) (flash * 90f) << 24) | (feedbackColor & 0x00ffffff));
            canvas.drawRoundRect(window, 8f * density, 8f * density, paint);
        }
    }
}
