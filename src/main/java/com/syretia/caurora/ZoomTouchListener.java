/*
 * Turns touches on a view into pinch zoom, drag pan and double-tap zoom, applied as scale and
 * translation to a target view that may differ from the touched one. onTouch passes every event to
 * a ScaleGestureDetector and a GestureDetector. Their callbacks change the shared scale, dx and
 * dy, and anwenden clamps these and writes them to the target. The scale stays between 1 and 4
 * around the target's center, and the offset is limited so the enlarged target always covers its
 * unscaled bounds. setTarget switches the target and resets the zoom.
 */
package com.syretia.caurora;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

/**
 * App-eigener Pinch-/Pan-/Doppeltipp-Zoom fuer einen Ziel-View.
 *
 * <p>Pivot auf der Mitte des Ziels, Translation begrenzt auf die durch die
 * Skalierung entstehenden Raender.</p>
 */
final class ZoomTouchListener implements View.OnTouchListener {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * A reused buffer for screen locations, so no array is allocated per scale step.
     */
    private final int[] ort = new int[2];

    private View target;
    /**
     * The view from the latest onTouch call. It receives the click on a single tap and serves as
     * the origin for event coordinates.
     */
    private View touched;
    private float scale = MIN_SCALE;
    private float dx;
    private float dy;

    ZoomTouchListener(Context context, View initialTarget) {
        target = initialTarget;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector reports the change since the previous callback, so multiplying it
                // into the scale accumulates the zoom over the gesture.
                if (target == null) return false;
                zoomUm(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent firstDown, MotionEvent currentDown,
                                    float distanceX, float distanceY) {
                // Pans only while zoomed and not during a pinch. The distance is the previous
                // position minus the current one, hence the subtraction.
                if (target == null || scale <= MIN_SCALE || scaleDetector.isInProgress()) return false;
                dx -= distanceX;
                dy -= distanceY;
                anwenden(false);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (target == null) return false;
                // Toggles the zoom: any zoom resets to 1, and scale 1 zooms to 2x around the
                // tapped point, animated.
                if (scale > MIN_SCALE) {
                    reset();
                } else {
                    zoomUm(2f, event.getX(), event.getY(), true);
                }
                return true;
            }

            // onTouch liefert true fuer alle Events; den Klick uebernehmen wir hier
            // daher explizit selbst.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (touched != null) touched.performClick();
                return true;
            }
        });
    }

    void setTarget(View nextTarget) {
        target = nextTarget;
        reset();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        touched = view;
        // Stops ancestors from intercepting once two fingers are down or the view is zoomed, so a
        // scrolling parent cannot take the pan. At scale 1 with one finger, the parent can still
        // scroll.
        if (event.getPointerCount() > 1 || scale > MIN_SCALE) {
            ViewParent parent = view.getParent();
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Returns to the identity transform with an animation.
     */
    void reset() {
        scale = MIN_SCALE;
        dx = 0f;
        dy = 0f;
        anwenden(true);
    }

    /**
     * Keeps the content under the finger fixed while scaling. Example: from scale 1 to 2 with dx 0
     * and the finger 100 px right of center, dx = 100 − 100·2 = −100, so the point formerly 100 px
     * out lands at 200 − 100 = 100.
     */
    private void zoomUm(float nextScale, float focusX, float focusY, boolean animate) {
        float next = Math.max(MIN_SCALE, Math.min(MAX_SCALE, nextScale));
        // Without a touched view, or before layout when the width is 0, only the scale changes;
        // the offset is kept and then clamped.
        if (touched == null || target.getWidth() <= 0) {
            scale = next;
            anwenden(animate);
            return;
        }

        // Both points are taken in screen coordinates, so the touched view and the target may
        // differ. The center uses the layout position, which is the untranslated pivot.
        touched.getLocationOnScreen(ort);
        float fingerX = ort[0] + focusX;
        float fingerY = ort[1] + focusY;
        ((View) target.getParent()).getLocationOnScreen(ort);
        float centerX = ort[0] + target.getLeft() + target.getWidth() / 2f;
        float centerY = ort[1] + target.getTop() + target.getHeight() / 2f;
        float factor = next / scale;
        dx = (fingerX - centerX) - ((fingerX - centerX) - dx) * factor;
        dy = (fingerY - centerY) - ((fingerY - centerY) - dy) * factor;
        scale = next;
        anwenden(animate);
    }

    /**
     * A scale at or below 1 snaps back to the identity transform. At scale 2 with a width of 400,
     * limitX = 1·400/2 = 200, so dx stays within ±200 and the scaled edges never come inside the
     * original bounds.
     */
    private void anwenden(boolean animate) {
        if (target == null) return;
        if (scale <= MIN_SCALE) {
            scale = MIN_SCALE;
            dx = 0f;
            dy = 0f;
        }
        float limitX = (scale - MIN_SCALE) * target.getWidth() / 2f;
        float limitY = (scale - MIN_SCALE) * target.getHeight() / 2f;
        dx = Math.max(-limitX, Math.min(limitX, dx));
        dy = Math.max(-limitY, Math.min(limitY, dy));

        target.setPivotX(target.getWidth() / 2f);
        target.setPivotY(target.getHeight() / 2f);
        // The direct path cancels any running animation first, so the animation cannot overwrite
        // the values set here.
        if (animate) {
            target.animate().scaleX(scale).scaleY(scale).translationX(dx).translationY(dy)
                .setDuration(160).start();
        } else {
            target.animate().cancel();
            target.setScaleX(scale);
            target.setScaleY(scale);
            target.setTranslationX(dx);
            target.setTranslationY(dy);
        }
    }
}
