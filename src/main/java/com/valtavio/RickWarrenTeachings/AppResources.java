package com.valtavio.RickWarrenTeachings;

/**
 * Attribute arrays read by the custom views.
 */
public final class AppResources {

    private AppResources() {
    }

    static final class Styleables {
        // Index 0 is insetForeground.
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
