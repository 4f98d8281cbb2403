/*
 * Draws an animated logo: a partial gradient ring that spins around a gradient-filled shield with
 * a white lock shape on it. A ValueAnimator runs from 0 to 360 degrees every 9 seconds. Each
 * update stores the value in angle and invalidates the view, and onDraw rotates only the ring by
 * that angle. The animation starts when the view is attached to a window and is cancelled when it
 * is detached. Every size is a fraction of the smaller view dimension, so the mark stays square
 * and centered in any bounds.
 */
package com.dradevik.najwa.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Custom-drawn brand mark: a rotating cyan/purple conic ring around a shield
 * with a lock, drawn on a Canvas.
 */
public final class LogoView extends View {

  /**
   * Shared by the shield fill and the lock: the shield sets a gradient shader, and the shader is
   * cleared before the lock's solid colour is applied.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path shield = new Path();
  private final RectF arcRect = new RectF();
  private ValueAnimator animator;
  /**
   * Current ring rotation in degrees, from 0 to 360, written by the animator listener and read by
   * onDraw.
   */
  float angle;

  public LogoView(Context context) { super(context); init(); }
  public LogoView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
  public LogoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    ringPaint.setStyle(Paint.Style.STROKE);
    ringPaint.setStrokeCap(Paint.Cap.ROUND);
    ringPaint.setStrokeWidth(Ui.dp(getContext(), 2.5f));
    // A linear interpolator with infinite repeat gives one full turn per 9000 ms at constant
    // speed, wrapping from 360 back to 0.
    animator = ValueAnimator.ofFloat(0f, 360f);
    animator.setDuration(9000);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new LinearInterpolator());
    animator.addUpdateListener(a -> {
      angle = (float) a.getAnimatedValue();
      invalidate();
    });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // After a detach cancels the animator, isStarted is false again, so reattaching restarts the
    // spin.
    if (animator != null && !animator.isStarted()) animator.start();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Cancelling stops the update callbacks, so a detached view is no longer invalidated on every
    // frame.
    if (animator != null) animator.cancel();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float w = getWidth();
    float h = getHeight();
    // For a 200 x 300 view, s = 200 and the centre is (100, 150), so the ring radius is 92 and the
    // shield is 104 wide and 120 tall.
    float s = Math.min(w, h);
    float cx = w / 2f;
    float cy = h / 2f;

    // ---- Rotating conic ring (transparent -> cyan -> violet) ----
    float r = s * 0.46f;
    arcRect.set(cx - r, cy - r, cx + r, cy + r);
    // The sweep starts transparent at 0 degrees, and the arc covers 0 to 300 degrees. The ring
    // fades in from its tail and leaves a 60 degree gap, and because the canvas is rotated, the
    // gradient turns with the arc.
    ringPaint.setShader(new SweepGradient(cx, cy,
        new int[] { 0x00000000, 0x9935E0C4, 0xFF7B6BFF },
        new float[] { 0f, 0.6f, 1f }));
    // save/restore keeps the rotation to the ring only, so the shield and lock are drawn upright.
    canvas.save();
    canvas.rotate(angle, cx, cy);
    canvas.drawArc(arcRect, 0, 300, false, ringPaint);
    canvas.restore();

    // ---- Shield ----
    float sw = s * 0.52f;     // shield width
    float sh = s * 0.60f;     // shield height
    float left = cx - sw / 2f;
    float top = cy - sh / 2f;

    // The Path field is reused on every frame, so earlier segments must be cleared before the
    // outline is rebuilt.
    shield.reset();
    shield.moveTo(cx, top);                                   // apex
    shield.lineTo(left + sw, top + sh * 0.16f);               // top-right
    shield.lineTo(left + sw, top + sh * 0.58f);               // right
    // Two mirrored cubic curves run from the straight sides at 58% height down to the bottom tip
    // at the centre.
    shield.cubicTo(left + sw, top + sh * 0.86f,               // sweep to tip
        cx + sw * 0.18f, top + sh * 0.96f, cx, top + sh);
    shield.cubicTo(cx - sw * 0.18f, top + sh * 0.96f,
        left, top + sh * 0.86f, left, top + sh * 0.58f);      // tip to left
    shield.lineTo(left, top + sh * 0.16f);
    shield.close();

    paint.setShader(new LinearGradient(left, top, left + sw, top + sh,
        0xFF35E0C4, 0xFF5B5BF0, Shader.TileMode.CLAMP));
    paint.setStyle(Paint.Style.FILL);
    canvas.drawPath(shield, paint);
    paint.setShader(null);

    // ---- Lock ----
    paint.setColor(0xF2FFFFFF);
    // The lock is a circle slightly above centre over a trapezoid stem. The stem is 2*kw = 0.044s
    // wide at the top and narrows to 0.028s at cy + 0.12sh.
    canvas.drawCircle(cx, cy - sh * 0.06f, s * 0.058f, paint);
    Path key = new Path();
    float kw = s * 0.022f;
    key.moveTo(cx - kw, cy - sh * 0.02f);
    key.lineTo(cx + kw, cy - sh * 0.02f);
    key.lineTo(cx + s * 0.014f, cy + sh * 0.12f);
    key.lineTo(cx - s * 0.014f, cy + sh * 0.12f);
    key.close();
    canvas.drawPath(key, paint);
  }
}
