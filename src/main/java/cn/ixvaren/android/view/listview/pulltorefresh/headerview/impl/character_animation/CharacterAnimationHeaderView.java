/*
 * Header variant that gives every AbsHeaderView hook an empty body: genContentView returns null,
 * and the state hooks and onPull do nothing, so it does not react to state changes or to pulling.
 */
package cn.ixvaren.android.view.listview.pulltorefresh.headerview.impl.character_animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.ixvaren.android.view.listview.pulltorefresh.headerview.AbsHeaderView;

public class CharacterAnimationHeaderView extends AbsHeaderView {


    public CharacterAnimationHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharacterAnimationHeaderView(Context context) {
        super(context);
    }

    @Override
    protected View genContentView() {

        return null;
    }

    @Override
    protected void onStateNormal() {

    }

    @Override
    protected void onStateReady() {

    }

    @Override
    protected void onStateRefreshing() {

    }

    @Override
    public void onPull(float fraction) {

    }
}
