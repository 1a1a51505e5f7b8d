package com.norrira.library.animation;

import android.view.View;

/**
 * Represents a generic transition to implement between views
 */
public abstract class Transition {


    /**
     * Callbacks around a transition; either may never fire if the view it depends on is absent.
     */
    public static interface TransitionListener {
        void onStart();
        void onEnd();
    }

    /**
     * Applies the transition to provided views
     */
    public abstract void apply(View currentView, View nextView,TransitionListener listener);

}
