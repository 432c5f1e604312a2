/*
 * Forwards the end of a menu button's click animation to that button's action listener, so the
 * action runs only after the animation finishes.
 */
package com.eldebex.smsparser3.views;

import android.view.animation.Animation;

final class MenuButtonAnimationListener implements Animation.AnimationListener {

    private final MenuButtonView menuButtonView;

    MenuButtonAnimationListener(MenuButtonView menuButtonView) {
        this.menuButtonView = menuButtonView;
    }

    @Override
    public final void onAnimationStart(Animation animation) {

    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // setActionListener must have been called before the animation ends.
        menuButtonView.actionListener.onAction();
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {

    }
}
