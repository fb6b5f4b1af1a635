package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.ui.my.setting.FeedBackActivity;
import com.talnetec.ixvaren.ui.my.setting.ManageBlacklistActivity;
import com.talnetec.ixvaren.ui.my.setting.MySettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashSet;

/** J13: the settings screen's switches and items: feedback (empty and sent) and the blacklist. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    private User me;
    private MySettingActivity settings;

    @Before
    public void setUp() throws Exception {
        me = AccountHosts.signIn();
        settings = Robolectric.buildActivity(MySettingActivity.class).setup().get();
    }

    private Intent clickItem(int nameRes) {
        LinearLayout items = settings.findViewById(R.id.ll_item_container);
        for (int i = 0; i < items.getChildCount(); i++) {
            View v = items.getChildAt(i);
            if (v instanceof TextView && settings.getString(nameRes).equals(((TextView) v).getText().toString())) {
                v.performClick();
                return shadowOf(settings).getNextStartedActivity();
            }
        }
        throw new AssertionError("no setting item " + settings.getString(nameRes));
    }

    @Test
    public void switchesKeepTheirSetting() {
        CompoundButton notify = settings.findViewById(R.id.switch_new_msg_notice);
        boolean before = AppLocalCache.getGlobalMessageIfNotify();
        assertEquals(before, notify.isChecked());
        notify.performClick();
        assertEquals(!before, AppLocalCache.getGlobalMessageIfNotify());
        CompoundButton root = settings.findViewById(R.id.switch_check_device_root);
        root.setChecked(!root.isChecked());
        assertEquals(root.isChecked(), AppLocalCache.needCheckDeviceRoot());
    }

    @Test
    public void feedbackIsRefusedEmptyAndSentWithText() throws Exception {
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, clickItem(R.string.feedback)).setup().get();
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        assertEquals(feedback.getString(R.string.feedback_text_null), ShadowToast.getTextOfLatestToast());
        assertTrue(HomeHandlers.of(hosts.backend()).ideas().isEmpty());

        ((EditText) feedback.findViewById(R.id.edt_feedback_content)).setText("  The timetable shows last term  ");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        AppHosts.idleUntil(feedback::isFinishing);
        assertEquals("The timetable shows last term", HomeHandlers.of(hosts.backend()).ideas().get(0));
    }

    @Test
    public void blacklistShowsWhomTheServerKeeps() throws Exception {
        AccountHosts.account(hosts).blacklists.put(me.getId(), new HashSet<>(Collections.singleton("T0002")));
        ManageBlacklistActivity black = Robolectric.buildActivity(ManageBlacklistActivity.class,
                clickItem(R.string.blacklist_manage)).setup().get();
        ListView lv = black.findViewById(R.id.lv);
        AppHosts.idleUntil(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
        User listed = (User) lv.getAdapter().getItem(lv.getHeaderViewsCount());
        assertEquals("Teacher Lin", listed.getUserName());
        assertTrue(listed.isInBlacklist());
    }

    @Test
    public void versionCheckSaysLatestOrOpensTheUpdate() throws Exception {
        clickItem(R.string.new_version_check);
        AppHosts.idleUntil(() -> settings.getString(R.string.already_new_version).equals(ShadowToast.getTextOfLatestToast()));

        JsonObject newer = hosts.store().version().deepCopy();
        newer.addProperty("android_version_code", 2);
        newer.addProperty("android", "1.1");
        hosts.store().setVersion(newer);
        clickItem(R.string.new_version_check);
        AppHosts.idleUntil(() -> {
            Intent next = shadowOf(settings).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith("LatestVersionActivity");
        });
    }
}
