/*
 * Wraps the WebView in a frame with a small ring view parked above the top edge. A one-finger,
 * mostly vertical downward drag that starts while the page is at the top is taken from the WebView
 * and moves the ring down. Releasing past the trigger distance starts the spinner and calls
 * Listener.onPull once; the owner must then call done to stop the spinner and slide the ring away.
 * pageAtTop is volatile, so a write from another thread is seen by the touch code.
 */
package net.obtavik.panel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** Native pull-down refresh gesture over the WebView. */
final class PullRefresh extends FrameLayout {
  interface Listener { void onPull(); }

  private static final int GREEN = 0xFF0D7D63;
  private final WebView web;
  private final Ring ring;
  private final int slop;
  private final float trigger;
  private final float max;
  Listener listener;
  volatile boolean pageAtTop = true;
  boolean enabled = true;
  private boolean refreshing, dragging;
  private float downY, downX;

  PullRefresh(Context context, WebView webView) {
    super(context);
    web = webView;
    float dp = context.getResources().getDisplayMetrics().density;
    ViewConfiguration cfg = ViewConfiguration.get(context);
    slop = cfg.getScaledTouchSlop();
    // The ring follows the finger at 0.55 of its travel. Reaching trigger (72dp) needs about 131dp
    // of drag, and the ring stops at max (120dp) after about 218dp.
    trigger = 72 * dp;
    max = 120 * dp;
    addView(webView, new LayoutParams(-1, -1));
    ring = new Ring(context, dp);
    int size = (int) (40 * dp);
    LayoutParams lp = new LayoutParams(size, size);
    lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    addView(ring, lp);
    // Starts one ring height above the top edge so it slides into view as the drag grows.
    ring.setTranslationY(-size);
    ring.setVisibility(INVISIBLE);
  }

  /**
   * A pull can start only when it is enabled, no refresh is running, and both the page's flag and
   * the WebView agree that it cannot scroll further up.
   */
  private boolean atTop() {
    return enabled && !refreshing && pageAtTop && !web.canScrollVertically(-1);
  }

  /**
   * Claims the gesture only after the movement passes touch slop and is more than twice as
   * vertical as horizontal. downY is reset at that point so the ring starts from zero instead of
   * jumping by the slop.
   */
  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downY = event.getY(); downX = event.getX(); dragging = false; break;
      case MotionEvent.ACTION_MOVE:
        float dy = event.getY() - downY, dx = Math.abs(event.getX() - downX);
        if (!dragging && dy > slop && dy > dx * 2 && event.getPointerCount() == 1 && atTop()) {
          dragging = true; downY = event.getY(); ring.setVisibility(VISIBLE); return true;
        }
        break;
      default: break;
    }
    return false;
  }

  /**
   * Handles the rest of a gesture claimed by onInterceptTouchEvent. progress runs from 0 to 1 as
   * the ring travels to trigger.
   */
  @Override public boolean onTouchEvent(MotionEvent event) {
    if (!dragging) return false;
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        float where = Math.max(0, Math.min((event.getY() - downY) * 0.55f, max));
        ring.setTranslationY(where - ring.getHeight());
        ring.progress = Math.min(1, where / trigger);
        ring.invalidate(); return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        // Only an UP with full progress starts a refresh, and a CANCEL always hides the ring.
        // While spinning, the ring settles at 0.6 of trigger, about 43dp.
        if (ring.progress >= 1 && event.getActionMasked() == MotionEvent.ACTION_UP) {
          refreshing = true; ring.spin(true); settle(trigger * 0.6f);
          if (listener != null) listener.onPull();
        } else hide();
        return true;
      default: return true;
    }
  }

  /**
   * Does nothing when no refresh is running and the ring is already invisible, so it can be called
   * repeatedly.
   */
  void done() {
    if (!refreshing && ring.getVisibility() != VISIBLE) return;
    refreshing = false; ring.spin(false); hide();
  }

  private void settle(float where) {
    ring.animate().translationY(where - ring.getHeight()).setDuration(150).start();
  }

  /**
   * The end action keeps the ring visible if a new refresh began during the 180ms slide, but it
   * always resets progress.
   */
  private void hide() {
    ring.animate().translationY(-ring.getHeight()).setDuration(180)
        .withEndAction(new Runnable() {
      @Override public void run() {
        if (!refreshing) ring.setVisibility(INVISIBLE);
        ring.progress = 0;
      }
    }).start();
  }

  /**
   * Draws a white shadowed disc and a green arc. When idle, the arc grows up to 300 degrees with
   * progress. When spinning, a fixed 270-degree arc makes one full turn every 800ms.
   */
  static final class Ring extends View {
    private final Paint disc = new Paint(Paint.ANTI_ALIAS_FLAG), arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    float progress;
    private float turn;
    private ValueAnimator spinner;
    private final float dp;
    Ring(Context context, float density) {
      super(context);
      dp = density;
      disc.setColor(0xFFFFFFFF); disc.setShadowLayer(3 * dp, 0, dp, 0x40000000);
      arc.setColor(GREEN); arc.setStyle(Paint.Style.STROKE); arc.setStrokeWidth(3 * dp);
      arc.setStrokeCap(Paint.Cap.ROUND);
      // Software layer so the disc's shadow layer is drawn.
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    void spin(boolean on) {
      // Any running spinner is cancelled first, so repeated spin(true) calls never stack
      // animators.
      if (spinner != null) spinner.cancel(); spinner = null;
      if (!on) return;
      progress = 1;
      spinner = ValueAnimator.ofFloat(0, 360);
      spinner.setDuration(800); spinner.setRepeatCount(ValueAnimator.INFINITE);
      spinner.setInterpolator(new LinearInterpolator());
      spinner.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator a) { turn = (Float) a.getAnimatedValue(); invalidate(); }
      });
      spinner.start();
    }
    @Override protected void onDraw(Canvas c) {
      float size = getWidth(), cx = size / 2, radius = Math.min(size, getHeight()) / 2 - 3 * dp;
      c.drawCircle(cx, getHeight() / 2f, radius, disc);
      float inset = 10 * dp; box.set(inset, inset, size - inset, getHeight() - inset);
      float sweep = spinner != null ? 270 : 300 * progress;
      c.drawArc(box, -90 + turn, sweep, false, arc);
    }
  }
}
