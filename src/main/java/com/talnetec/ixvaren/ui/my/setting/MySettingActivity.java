/*
 * Builds the settings screen from three parts: switches that read and write flags in
 * AppLocalCache, a column of item rows built from the setting_item_array string array, and a
 * logout button. Each switch saves its new state as soon as it flips, and the sound switch is
 * enabled only while the message switch is on. Logout asks for confirmation, posts
 * OnPostLogoutEvent and closes the screen. The same event from any poster also closes the screen
 * through the subscriber at the end.
 */
package com.talnetec.ixvaren.ui.my.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.view.SwitchButton;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.event.OnPostLogoutEvent;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.my.setting.model.SettingItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MySettingActivity extends BaseHeaderActivity {

    private LinearLayout llItemContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        setHeaderCenterTextRes(R.string.my_set);

        init();
    }

    ;

    private void init() {
        llItemContainer = (LinearLayout) findViewById(R.id.ll_item_container);

        // 推送消息
        SwitchButton swNewMsgNotice = (SwitchButton) findViewById(R.id.switch_new_msg_notice);
        // The saved values are applied before the listeners are attached, so restoring state does
        // not write back to AppLocalCache.
        swNewMsgNotice
                .setChecked(AppLocalCache.getGlobalMessageIfNotify());

        // 推送声音
        final SwitchButton swGlobalNoticeSound = (SwitchButton) findViewById(R.id.switch_new_msg_notice_sound);
        swGlobalNoticeSound.setChecked(AppLocalCache
                .getGlobalMessageIfNotifySound());
        // Matches the sound switch to the message switch at start. The message listener keeps the
        // two in step after that.
        swGlobalNoticeSound.setEnabled(swNewMsgNotice.isChecked());

        // 推送消息
        swNewMsgNotice
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        AppLocalCache.saveGlobalMessageIfNotify(isChecked);
                        // 动态设置推送声音选择框是否可用
                        swGlobalNoticeSound.setEnabled(isChecked);
                    }
                });

        // 推送声音
        swGlobalNoticeSound
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        AppLocalCache.saveGlobalMessageIfNotifySound(isChecked);
                    }
                });

        // 检查设备ROOT
        SwitchButton swCheckDeviceRoot = (SwitchButton) findViewById(R.id.switch_check_device_root);
        swCheckDeviceRoot.setChecked(AppLocalCache.needCheckDeviceRoot());
        swCheckDeviceRoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved through saveNeedChedkDeviceRoot and read back through needCheckDeviceRoot
                // the next time the screen opens.
                AppLocalCache.saveNeedChedkDeviceRoot(isChecked);
            }
        });

        findViewById(R.id.btn_logout).setOnClickListener(this);

        initItemsView();
    }

    private void initItemsView() {
        LinearLayout.LayoutParams lpItem = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(this, 48));
        LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(this, 0.33F));
        List<String> itemNames = Arrays.asList(getResources().getStringArray(R.array.setting_item_array));
        List<SettingItem> settingItems = new ArrayList<>();
        for (String name : itemNames) {
            settingItems.add(new SettingItem(name));
        }
        for (SettingItem settingItem : settingItems) {
            TextView tvItem = (TextView) View.inflate(this, R.layout.item_setting, null);
            tvItem.setText(settingItem.getName());
            // The SettingItem is stored in the view's tag, so one shared listener can tell which
            // item was tapped.
            tvItem.setTag(settingItem);
            tvItem.setOnClickListener(onItemClickLis);
            llItemContainer.addView(tvItem, lpItem);

            // Every row is followed by a divider, so n items add 2n children and the last child is
            // a divider.
            llItemContainer.addView(View.inflate(this, R.layout.line_setting_item, null), lpLine);
        }

        // 删除最后一个分隔线
        int lastLineIndex = llItemContainer.getChildCount() - 1;
        // With three items and no other children, the count is six, so index 5, the trailing
        // divider, is removed. An empty array gives -1 and removes nothing.
        if (lastLineIndex >= 0) {
            llItemContainer.removeViewAt(lastLineIndex);
        }
    }

    private View.OnClickListener onItemClickLis = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SettingItem selectedSettingItem = (SettingItem) v.getTag();
            // The tapped item handles the click itself, with this activity passed in.
            selectedSettingItem.onClickItem(MySettingActivity.this);
        }
    };

    public void onClick(android.view.View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_logout) {
            logout();
        }
    }

    ;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 退出登录
     */
    private void logout() {
        new PromptOkCancel(this) {

            @Override
            protected void onOk() {
                // Runs only when the user confirms. Cancelling does nothing here.
                doLogout();
            }
        }.show(R.string.logout, R.string.confirm_logout);
    }

    private void doLogout() {
        // The event reaches the registered subscribers, and this activity is one of them, so
        // finish may be called here as well as in onPostLogoutEvent.
        EventBus.getDefault().post(new OnPostLogoutEvent());
        finish();
    }

    @Override
    protected boolean needRegisterEventBus() {
        // The @Subscribe handler below receives posts only while this instance is registered with
        // EventBus.
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostLogoutEvent(OnPostLogoutEvent event) {
        finish();
    }
}
