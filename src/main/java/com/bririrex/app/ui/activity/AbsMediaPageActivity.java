/*
 * Gives media viewer pages fade transitions by returning fade animation resources from the opening
 * and closing animation hooks of the action-bar base activity.
 */
package com.bririrex.app.ui.activity;

import com.fennera.gazer.R;

public abstract class AbsMediaPageActivity extends AbsActionbarActivity{
    @Override
    public int getOpenEnterAnim() {
        return R.anim.window_fade_open_enter;
    }

    @Override
    public int getOpenExitAnim() {
        return R.anim.window_fade_open_exit;
    }

    @Override
    public int getCloseEnterAnim() {
        return R.anim.window_fade_close_enter;
    }

    @Override
    public int getCloseExitAnim() {
        return R.anim.window_fade_close_exit;
    }
    
}
