/*
 * A screen that asks the user to complete the profile fields listed in the terminal config. It
 * builds one tappable row per config item, each followed by a divider, and stores the item in the
 * row's tag. Tapping a row hands off to that item's gotoBind. The header's confirm button checks
 * every item, records that the prompt is no longer needed, posts a completion event for the
 * profile-info check and closes the screen. Logout and back both ask for confirmation, then clear
 * the stored user and open the login screen. A current-user-modified event rebuilds the list on
 * the main thread.
 */
package com.talnetec.ixvaren.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;
import com.talnetec.ixvaren.ui.intercept.IntoMainActivityInterceptor;
import com.talnetec.ixvaren.ui.intercept.event.OnOneCheckCompletedEvent;
import com.talnetec.ixvaren.ui.message.event.OnCurrentUserModifiedEvent;
import com.talnetec.ixvaren.util.TerminalConfigUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FillInPersonalProfileActivity extends BaseHeaderActivity {

    /**
     * Children alternate: item rows sit at even indexes and dividers at odd indexes. The
     * validation loop in onClickHeaderRight depends on this layout.
     */
    private LinearLayout llContainer;

    /**
     * Set when building the list threw an exception. Confirm then retries the build once before it
     * validates anything.
     */
    private boolean configLoadFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fill_in_personal_profile);

        init();
        initOrUpdateView();
    }

    private void init() {
        setHeaderCenterTextRes(R.string.please_fill_in_personal_profile);
        setHeaderRightTextRes(R.string.ok);
        setHeaderLeftTextRes(R.string.logout);

        llContainer = (LinearLayout) findViewById(R.id.ll_container);
    }

    /**
     * It clears the container first, so repeated calls (for example, from the user-modified event)
     * do not duplicate rows. Any exception while loading the config or building rows is caught,
     * and rows added before the failure stay on screen.
     */
    public void initOrUpdateView() {
        llContainer.removeAllViews();
        configLoadFailed = false;

        try {
            List<BaseConfigItem> baseConfigItems = TerminalConfigUtil.getTerminalConfig().getProfileInfoConfigItems();

            // Example: three items give row, line, row, line, row, line, which is six children.
            // Dropping the last divider leaves five, with rows at indexes 0, 2 and 4.
            for (BaseConfigItem configItem : baseConfigItems) {
                llContainer.addView(genClickableInfoItemVeiw(configItem));
                llContainer.addView(genInfoItemLineView());
            }

            // 移除掉最后一个行视图
            if (llContainer.getChildCount() != 0) {
                llContainer.removeViewAt(llContainer.getChildCount() - 1);
            }
        } catch (Exception e) {
            configLoadFailed = true;
            App.Logger.t(this, "Failed to load profile settings");
        }
    }

    private View genClickableInfoItemVeiw(BaseConfigItem item) {
        RelativeLayout rl = (RelativeLayout) View.inflate(this, R.layout.item_personal_profile_perfection, null);

        TextView tvRequiredSign = (TextView) rl.findViewById(R.id.tv_personal_profile_perfection_required_sign);
        // The tag carries the item so that the click listener and the confirm loop can get it back
        // from the view.
        rl.setTag(item);
        TextView tvLabel = (TextView) rl.findViewById(R.id.tv_personal_profile_perfection_label);
        TextView tvValue = (TextView) rl.findViewById(R.id.tv_personal_profile_perfection_value);
        TextView tvDesc = (TextView) rl.findViewById(R.id.tv_personal_profile_perfection_desc);

        tvLabel.setText(item.getTitle());
        tvRequiredSign.setText(item.isForcible() ? "*" : "");
        tvValue.setText(item.getValue());

        String hint = item.getHint();
        if (StringUtil.isEmpty(hint)) {
            // INVISIBLE keeps the description's space, so rows with and without a hint keep the
            // same layout.
            tvDesc.setVisibility(View.INVISIBLE);
        } else {
            tvDesc.setVisibility(View.VISIBLE);
            tvDesc.setText(hint);
        }

        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseConfigItem) view.getTag()).gotoBind(FillInPersonalProfileActivity.this);
            }
        });

        return rl;
    }

    private View genInfoItemLineView() {
        View view = new View(this);
        // The height is converted from 0.5 dp to pixels, but the 15 side margins are passed as raw
        // pixels, not dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 0.5f));
        params.setMargins(15, 0, 15, 0);
        view.setLayoutParams(params);
        // Opaque light gray in ARGB form (alpha 0xFF).
        view.setBackgroundColor(0xFFE6E6E6);

        return view;
    }


    @Override
    protected void onClickHeaderRight() {
        if (configLoadFailed) {
            initOrUpdateView();
            // If the retry also fails, confirm does nothing, so the user cannot get past an
            // unloaded config.
            if (configLoadFailed) {
                return;
            }
        }

        // Stepping by 2 visits only the rows; the dividers carry no tag. The loop stops at the
        // first item whose check fails, shows that item's prompt and stays on the screen.
        for (int i = 0; i < llContainer.getChildCount(); i += 2) {
            View view = llContainer.getChildAt(i);
            BaseConfigItem cfg = (BaseConfigItem) view.getTag();
            if (!cfg.check()) {
                App.Logger.t(this, cfg.getPromptMsg(this));
                return;
            }
        }

        // The flag is saved before the event is posted and the screen finishes, so any handler
        // reacting to the event already sees the profile step as done.
        AppLocalCache.setNoLongerPromptFillInPersonalProfile();
        EventBus.getDefault().post(new OnOneCheckCompletedEvent(IntoMainActivityInterceptor.CheckerTag.PROFILE_INFO));
        finish();
    }

    @Override
    protected void onClickHeaderLeft() {
        doBack();
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    private void doBack() {
        // Clearing the user and going to login happen only inside onOk, that is, after the user
        // confirms.
        new PromptOkCancel(this, true) {

            @Override
            protected void onOk() {
                // 清除用户信息
                UserDao.getInstance().clearUser();

                Intent intent = new Intent(FillInPersonalProfileActivity.this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                FillInPersonalProfileActivity.this.startActivity(intent);
                FillInPersonalProfileActivity.this.finish();
            }
        }.show(R.string.prompt, R.string.confirm_exit_app);
    }

    /**
     * It rebuilds views, so it must run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCurrentUserModifiedEvent(OnCurrentUserModifiedEvent e) {
        initOrUpdateView();
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }
}
