/*
 * Common base for screens. setContentView places each subclass's layout inside the activity_base
 * container, whose loading view can be inflated on demand. Subclasses can opt in to EventBus
 * registration, which lasts from onCreate to onDestroy, and can run code just before any finish
 * through onPreFinish. Permission results are passed to EasyPermissions, which calls back into the
 * two logging callbacks here.
 */
package com.talnetec.ixvaren.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends FragmentActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    protected LinearLayout llContentContainer;
    private SimpleLoadingView waitingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // needRegisterEventBus is checked again in onDestroy, so an override must return the same
        // value both times to keep register and unregister paired.
        if (needRegisterEventBus()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The requested layout is not set directly: activity_base becomes the window content and
        // the subclass layout is added as a child of its container. Views from either layout can
        // be found only after this call.
        super.setContentView(R.layout.activity_base);
        llContentContainer = (LinearLayout) findViewById(R.id.base_content_container);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        llContentContainer.addView(View.inflate(this, layoutResID, null), llp);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (needRegisterEventBus()) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void finish() {
        // Runs the subclass hook before every finish, including finish calls made by subclasses.
        onPreFinish();

        super.finish();
    }

    /**
     * 结束一个Activity之前进行的操作
     */
    protected void onPreFinish() {
    }

    /**
     * Subclasses that return true must declare EventBus subscriber methods, because registering an
     * object without any makes EventBus throw.
     */
    protected boolean needRegisterEventBus() {
        return false;
    }

    public SimpleLoadingView getSimpleLoadingView() {
        // The ViewStub is replaced once it has been inflated, so the loading view is cached and
        // the stub is looked up only on the first call. This needs setContentView to have run.
        if (waitingView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.waiting_view_stub);
            viewStub.inflate();
            waitingView = (SimpleLoadingView) findViewById(SimpleLoadingView.ID);
        }
        return waitingView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the results to EasyPermissions, which decides whether onPermissionsGranted or
        // onPermissionsDenied is called.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        App.Logger.e("TekkamanBlade", "权限申请 成功");
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        App.Logger.e("TekkamanBlade", "权限申请 失败");
    }
}
