/*
 * Base for fragments that switch filter conditions; subclasses supply a layout id and may opt into
 * EventBus through needRegisterEventBus. Registration happens in onCreate and, if missing, again
 * in onCreateView, and is undone in onDestroyView.
 */
package com.talnetec.ixvaren.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;

/**
 * 切换过滤条件的Fragment
 */
public abstract class BaseFilterFragment extends Fragment {
    protected View baseView;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (needRegisterEventBus()) {
            EventBus.getDefault().register(this);
        }
    }

    public void onDestroyView() {
        if (needRegisterEventBus()) {
            EventBus.getDefault().unregister(this);
        }

        super.onDestroyView();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registration is dropped in onDestroyView, so a recreated view on the same instance must
        // register again; the isRegistered check keeps EventBus from rejecting a second
        // registration.
        if (needRegisterEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // container supplies layout params only; the parent attaches the view itself.
        baseView = inflater.inflate(getContentViewID(), container, false);
        baseView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 拦截点击，避免穿透到下层视图
        baseView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        return baseView;
    }

    /**
     * Works only once a view exists, either from onCreateView or from getView.
     */
    protected View findViewById(int id) {
        if (baseView == null) {
            baseView = getView();
        }
        return baseView.findViewById(id);
    }

    protected abstract int getContentViewID();

    protected boolean needRegisterEventBus() {
        return false;
    }
}
