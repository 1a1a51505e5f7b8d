/*
 * Builds a view transition from two camera-based translation animations: one moves the current
 * view away and the other brings the next view in. The factory methods set start and end offsets
 * as fractions of the view's size. initialize turns these into pixels, and applyTransformation
 * interpolates them each frame. apply runs both animations for 1000 ms with fill-after, and
 * reports the incoming animation's start and end to the listener.
 */
package com.norrira.library.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * A simple transition which slides the outgoing view to the far side of the screen and
 * slides the incoming view from the opposite far side of the screen.
 *
 */
public class SlideTransition extends Transition {


    private Animation outgoingAnimation;
    private Animation incomingAnimation;

    /**
     * Outgoing view moves from 0 to -1.0 widths, or only -0.5 when fullScreen is set. The incoming
     * view moves from +1.0 widths to 0. For a 400 px wide view that is 0 to -400 (or -200) and 400
     * to 0.
     */
    public static SlideTransition slideLeft(boolean fullScreen) {
        return new SlideTransition(
                new CameraSlideAnimation(0, 0, fullScreen ? -0.5f : -1.0f, 0.0f),
                new CameraSlideAnimation(1.0f, 0, 0, 0));
    }

    public static SlideTransition slideRight(boolean fullScreen) {
        return new SlideTransition(
                new CameraSlideAnimation(0, 0, fullScreen ? 0.5f : 1.0f, 0.0f),
                new CameraSlideAnimation(-1.0f, 0, 0, 0));
    }

    /**
     * Negative y offsets move the view up the screen, so the outgoing view rises out of sight
     * while the incoming view starts one height below and rises to 0.
     */
    public static SlideTransition slideUp(boolean fullScreen) {
        return new SlideTransition(
                new CameraSlideAnimation(0, 0, 0, fullScreen ? -0.5f : -1.0f),
                new CameraSlideAnimation(0f, 1.0f, 0, 0));

    }

    public static SlideTransition slideDown(boolean fullScreen) {
        return new SlideTransition(
                new CameraSlideAnimation(0, 0, 0, fullScreen ? 0.5f : 1.0f),
                new CameraSlideAnimation(0f, -1.0f, 0, 0));
    }


    /**
     * Only the factories build instances, so both animations always come as a matching
     * outgoing/incoming pair.
     */
    private SlideTransition(Animation outgoingAnimation, Animation incomingAnimation) {
        this.incomingAnimation = incomingAnimation;
        this.outgoingAnimation = outgoingAnimation;
    }

    /**
     * A null view simply skips its animation. The listener is attached only to the incoming
     * animation, so with a null nextView it is never called. The same Animation objects are reused
     * on each call, and each call replaces the listener.
     */
    @Override
    public void apply(View currentView, View nextView,final TransitionListener listener) {
        if (currentView != null) {
            outgoingAnimation.setDuration(1000);
            outgoingAnimation.setFillAfter(true);
            currentView.startAnimation(outgoingAnimation);
        }

        if (nextView != null) {
            this.incomingAnimation.setDuration(1000);
            this.incomingAnimation.setFillAfter(true);
            this.incomingAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null) {
                        listener.onStart();
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onEnd();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            nextView.startAnimation(this.incomingAnimation);
        }
    }

    /**
     * Offsets are fractions of the animated view's own size. Pixel values exist only after
     * initialize, which the framework calls before applyTransformation.
     */
    static class CameraSlideAnimation extends Animation {
        private float startX = 0, endX = 0,
                startY = 0, endY = 0;

        private Matrix matrix;

        private Camera camera;

        // fractions of the view size, 1f=100%
        private float fromX, fromY;

        private float toX, toY;


        public CameraSlideAnimation(float fromX, float fromY, float toX, float toY) {
            this.fromX = fromX;
            this.fromY = fromY;

            this.toX = toX;
            this.toY = toY;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            camera = new Camera();
            matrix = new Matrix();

            // For example, width 400 and fromX 1.0 give startX 400, and toX 0 gives endX 0.
            startX = width * fromX;
            endX = width * toX;

            startY = height * fromY;
            endY = height * toY;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // save and restore undo this frame's translate on the shared camera, so offsets do not
            // build up from one frame to the next.
            camera.save();
            // Linear interpolation: with startX 400, endX 0 and interpolatedTime 0.5, dx is 200.
            float dx = startX + (endX - startX) * interpolatedTime;
            float dy = startY + (endY - startY) * interpolatedTime;

            // The camera's y axis points up, so dy is negated to move down the screen.
            camera.translate(dx, -dy, 0);

            camera.getMatrix(matrix);

            camera.restore();

            matrix.preTranslate(0, 0);
            matrix.postTranslate(0, 0);

            // apply the camera translation to the transformation
            t.getMatrix().postConcat(matrix);

        }

    }


}
