/*
 * Draws a path twice: the whole path in the track colour, then the first fraction of its length in
 * the main colour. Attaching to a window starts a linear animation from 0 to 1, and each frame
 * stores the fraction, redraws and tells the callback. Call setAnimateDuration before the view is
 * attached, because the duration is only read when the animation is built. Nothing is drawn until
 * setPath has been called.
 */
package com.norrira.library.util.progress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Draws a path as a track and, over it, the part done so far. Once shown it runs from 0 to 1 over
 * the animate duration and reports each step to the callback.
 */
public class PathProgressView extends View {

    public interface ProgressCallback {
        void onProgress(float progress);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every frame, so drawing allocates no new path.
     */
    private final Path done = new Path();
    private Path path;
    private PathMeasure measure;
    private int color;
    private int trackColor;
    /**
     * With the default of 0 the animation jumps straight to the full path.
     */
    private int duration = 0;
    private float progress = 0;
    private ProgressCallback callback;
    private ValueAnimator animator;

    public PathProgressView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setPath(Path path, int color, int trackColor, float width) {
        this.path = path;
        // The path is measured once here and left open, so the length used in onDraw matches this
        // path.
        this.measure = new PathMeasure(path, false);
        this.color = color;
        this.trackColor = trackColor;
        paint.setStrokeWidth(width);
        invalidate();
    }

    public void setAnimateDuration(int ms) {
        this.duration = ms;
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new animator is built on each attach, so re-attaching starts again from 0.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            // Removing the listeners first keeps the callback from hearing anything after detach.
            animator.removeAllUpdateListeners();
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // measure is set together with path in setPath, so it is never null past this check.
        if (path == null) {
            return;
        }
        paint.setColor(trackColor);
        canvas.drawPath(path, paint);

        done.reset();
        // The segment covers length times progress: for a 200 px path at 0.25 it runs from 0 to 50
        // px, starting with a move to its first point.
        measure.getSegment(0, measure.getLength() * progress, done, true);
        paint.setColor(color);
        canvas.drawPath(done, paint);
    }
}
