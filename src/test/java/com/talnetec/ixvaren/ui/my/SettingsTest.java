/*
 * Robolectric tests of MySettingActivity and the screens its items open: the notify switches,
 * feedback, blacklist, version check, about, clear cache, and password change and reset. setUp
 * signs in and builds the settings activity. clickItem finds an item by its text, clicks it and
 * returns the intent it started, and most tests build the next activity from that intent. Results
 * are read from AppLocalCache, the stub backend's handlers and store, toasts and dialogs, with
 * AppHosts.idleUntil waiting on asynchronous work.
 */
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

import android.app.AlertDialog;
import android.os.Environment;

import cn.ixvaren.centerplatform.web.OPWebActivity;

import com.google.gson.JsonObject;
import com.misarel.safekb.PasswordEditText;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.init.PasswordForgottenActivity;
import com.talnetec.ixvaren.ui.init.PasswordResetActivity;
import com.talnetec.ixvaren.ui.my.setting.AboutActivity;
import com.talnetec.ixvaren.ui.my.setting.UserAgreementActivity;
import com.talnetec.ixvaren.ui.my.setting.FeedBackActivity;
import com.talnetec.ixvaren.ui.my.setting.ManageBlacklistActivity;
import com.talnetec.ixvaren.ui.my.setting.MySettingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.Collections;
import java.util.HashSet;

/** The settings screen's switches and items: version check, clear cache, about, change password, feedback (empty and sent), blacklist. */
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

    /**
     * This matches only direct TextView children of the item container against the resource's
     * text. The returned intent is null when a click starts no activity, as for the version check
     * and clear cache, whose callers ignore it. If no item matches, the test fails with an
     * AssertionError naming the item.
     */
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
        // The notify switch starts in the state saved in AppLocalCache, and each click flips the
        // saved value.
        assertEquals(before, notify.isChecked());
        notify.performClick();
        assertEquals(!before, AppLocalCache.getGlobalMessageIfNotify());
        // the sound switch is usable only while messages notify, and keeps its own setting
        CompoundButton sound = settings.findViewById(R.id.switch_new_msg_notice_sound);
        // This is checked after each of the two clicks, so the sound switch's enabled state
        // follows the notify switch both ways.
        assertEquals(notify.isChecked(), sound.isEnabled());
        notify.performClick();
        assertEquals(notify.isChecked(), sound.isEnabled());
        boolean soundBefore = AppLocalCache.getGlobalMessageIfNotifySound();
        // setChecked on its own is enough to save the sound setting, without a click.
        sound.setChecked(!soundBefore);
        assertEquals(!soundBefore, AppLocalCache.getGlobalMessageIfNotifySound());
        CompoundButton root = settings.findViewById(R.id.switch_check_device_root);
        // The root-check switch saves its state to needCheckDeviceRoot the same way.
        root.setChecked(!root.isChecked());
        assertEquals(root.isChecked(), AppLocalCache.needCheckDeviceRoot());
    }

    @Test
    public void feedbackIsRefusedEmptyAndSentWithText() throws Exception {
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, clickItem(R.string.feedback)).setup().get();
        // An empty submit is refused with the feedback_text_null toast, and nothing reaches the
        // server.
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        assertEquals(feedback.getString(R.string.feedback_text_null), ShadowToast.getTextOfLatestToast());
        assertTrue(HomeHandlers.of(hosts.backend()).ideas().isEmpty());

        ((EditText) feedback.findViewById(R.id.edt_feedback_content)).setText("  The timetable shows last term  ");
        feedback.findViewById(R.id.btn_feedback_submit).performClick();
        AppHosts.idleUntil(feedback::isFinishing);
        // The server receives the text trimmed of its leading and trailing spaces.
        assertEquals("The timetable shows last term", HomeHandlers.of(hosts.backend()).ideas().get(0));
    }

    @Test
    public void blacklistShowsWhomTheServerKeeps() throws Exception {
        // The server's blacklist for the signed-in user holds user code T0002; the list must
        // resolve it to the full user.
        AccountHosts.account(hosts).blacklists.put(me.getId(), new HashSet<>(Collections.singleton("T0002")));
        ManageBlacklistActivity black = Robolectric.buildActivity(ManageBlacklistActivity.class,
                clickItem(R.string.blacklist_manage)).setup().get();
        ListView lv = black.findViewById(R.id.lv);
        // The count includes header and footer views, so a data row exists only once the count
        // exceeds both together; the first data row sits at the header count.
        AppHosts.idleUntil(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
        User listed = (User) lv.getAdapter().getItem(lv.getHeaderViewsCount());
        assertEquals("Teacher Lin", listed.getUserName());
        assertTrue(listed.isInBlacklist());
    }

    @Test
    public void versionCheckSaysLatestOrOpensTheUpdate() throws Exception {
        clickItem(R.string.new_version_check);
        // With the store's default version, the check only toasts already_new_version.
        AppHosts.idleUntil(() -> settings.getString(R.string.already_new_version).equals(ShadowToast.getTextOfLatestToast()));

        // The store's version object is copied before editing. Raising the code to 2 and the name
        // to 1.1 makes the check open LatestVersionActivity instead of toasting.
        JsonObject newer = hosts.store().version().deepCopy();
        newer.addProperty("android_version_code", 2);
        newer.addProperty("android", "1.1");
        hosts.store().setVersion(newer);
        clickItem(R.string.new_version_check);
        AppHosts.idleUntil(() -> {
            // peek does not consume the intent, so the condition can be polled repeatedly until
            // the update screen has been started.
            Intent next = shadowOf(settings).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().endsWith("LatestVersionActivity");
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aboutShowsTheVersionAndTheServersQrCodeAndOpensTheAgreement() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, clickItem(R.string.about)).setup().get();
        // The version line is current_version formatted with the name "1.0".
        assertEquals(about.getString(R.string.current_version, "1.0"), ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        AppHosts.idleUntil(() -> about.findViewById(R.id.iv_qr_image).getVisibility() == View.VISIBLE);
        File qr = (File) AccountHosts.field(about, "qrImageFile");
        // The QR image file the screen saved is decoded back and must hold
        // AppConfig.APP_QR_IMAGE_STRING.
        assertEquals(AppConfig.APP_QR_IMAGE_STRING, AccountHosts.qr(qr.getPath()));

        about.findViewById(R.id.tv_user_agreement).performClick();
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        String text = ((TextView) agreement.findViewById(R.id.tv_user_agreement_msg)).getText().toString();
        // The agreement text must contain the app name and no remaining APP_NAME placeholder.
        assertTrue(text, text.contains(agreement.getString(R.string.user_agreement_app_name)) && !text.contains("APP_NAME"));
    }

    @Test
    public void clearCacheAsksThenEmptiesTheCacheFolderAndTheWeibos() throws Exception {
        // The test creates a cached file under the external cache root and a weibo with id 42 in
        // the user's default org, so the highest weibo id is 42 before clearing.
        File cacheRoot = new File(Environment.getExternalStorageDirectory(), AppConfig.CACHE_ROOT_NAME);
        File cached = new File(cacheRoot, "pic/a.jpg");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        Weibo weibo = new Weibo();
        weibo.setWeiboId(42);
        weibo.setCompanyId(me.getDefaultOrgId());
        WeiboDao.getInstance().addOneWeibo(weibo);
        assertEquals(42, WeiboDao.getInstance().getMaxWeiboID(me.getDefaultOrgId()));

        clickItem(R.string.clear_cache);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.confirm_clear_cache), shadowOf(ask).getMessage().toString());
        // Cancelling the confirmation must leave the cached file in place.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHosts.idleUntil(() -> !ask.isShowing());
        assertTrue(cached.exists());

        clickItem(R.string.clear_cache);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(() -> settings.getString(R.string.clear_cache_succeed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
        // Confirming deletes the cache root's contents but keeps the folder itself, and the org's
        // highest weibo id drops to 0 because its weibos are gone.
        assertTrue(cacheRoot.exists());
        assertEquals(0, WeiboDao.getInstance().getMaxWeiboID(me.getDefaultOrgId()));
    }

    @Test
    public void changePasswordOpensThePlatformsPageSignedIn() throws Exception {
        Intent page = clickItem(R.string.modify_pwd);
        assertEquals(OPWebActivity.class.getName(), page.getComponent().getClassName());
        // Redirects are not followed, so the 302 and its Location can be checked: the url signs
        // the user in and sends them to the platform's change_password page.
        HttpURLConnection sso = (HttpURLConnection) new URL(page.getStringExtra("url")).openConnection();
        sso.setInstanceFollowRedirects(false);
        assertEquals(302, sso.getResponseCode());
        assertEquals(hosts.op().getBaseUrl() + "auth/user/change_password", sso.getHeaderField("Location"));
    }

    @Test
    public void inAppPasswordChangeChecksItsFieldsAndTheServersAnswer() throws Exception {
        // The old password is the one the password sign-in (LoginActivity) keeps.
        AppLocalCache.savePassword(SignIn.SEED_PASSWORD);
        // The seed password was saved first, so the old-password check has something to compare
        // against.
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
        PasswordEditText old = reset.findViewById(R.id.edt_old_password);
        PasswordEditText pwd = reset.findViewById(R.id.edt_password);
        PasswordEditText repeat = reset.findViewById(R.id.edt_password_repeat);
        // With all fields empty, the first complaint is the missing old password; the next two
        // clicks hit a wrong old password and then new passwords that differ.
        reset.findViewById(R.id.btn_ok).performClick();
        assertEquals(reset.getString(R.string.please_input_old_password), ShadowToast.getTextOfLatestToast());
        old.setRawText("guessed-wrong");
        reset.findViewById(R.id.btn_ok).performClick();
        assertEquals(reset.getString(R.string.old_password_error), ShadowToast.getTextOfLatestToast());
        old.setRawText(SignIn.SEED_PASSWORD);
        pwd.setRawText("new-secret-7");
        repeat.setRawText("new-secret-8");
        reset.findViewById(R.id.btn_ok).performClick();
        assertEquals(reset.getString(R.string.msg_password_not_same), ShadowToast.getTextOfLatestToast());

        // The server ended the session: its answer is shown and the password stays.
        repeat.setRawText("new-secret-7");
        // Revoking the user's tokens makes the server refuse the change; the auth_failure toast
        // shows, the screen stays open and the stored password keeps the seed value.
        hosts.store().revokeTokensOf(me.getId());
        reset.findViewById(R.id.btn_ok).performClick();
        AppHosts.idleUntil(() -> reset.getString(R.string.auth_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
        assertEquals(SignIn.SEED_PASSWORD, hosts.store().user(me.getId()).get("password").getAsString());

        // Signing in again gives a fresh session, so the same click now succeeds and the server
        // stores the new password.
        AccountHosts.signIn();
        reset.findViewById(R.id.btn_ok).performClick();
        AppHosts.idleUntil(reset::isFinishing);
        assertEquals(reset.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        assertEquals("new-secret-7", hosts.store().user(me.getId()).get("password").getAsString());
    }

    @Test
    public void forgottenPasswordIsResetWithTheTextedCode() throws Exception {
        // The user's id is looked up by login so that the password stored on the server can be
        // checked at the end.
        int teacher = hosts.store().userByLogin("teacher02").get("id").getAsInt();
        Intent start = new Intent(settings, PasswordForgottenActivity.class).putExtra("account", "13800000002");
        PasswordForgottenActivity forgotten = Robolectric.buildActivity(PasswordForgottenActivity.class, start).setup().get();
        forgotten.findViewById(R.id.btn_fecth_verify_code).performClick();
        EditText code = forgotten.findViewById(R.id.edt_verify_code);
        AppHosts.idleUntil(() -> code.getText().length() == 6); // the server's test mode answers with the code
        // Submitting the code finishes this screen and starts the reset screen with the same
        // account extra.
        forgotten.findViewById(R.id.btn_ok).performClick();
        AppHosts.idleUntil(forgotten::isFinishing);
        Intent next = shadowOf(forgotten).getNextStartedActivity();
        assertEquals("13800000002", next.getStringExtra("account"));

        // No old password is asked for: the checked code stands for it.
        PasswordResetActivity reset = Robolectric.buildActivity(PasswordResetActivity.class, next).setup().get();
        ((PasswordEditText) reset.findViewById(R.id.edt_password)).setRawText("new-secret-7");
        ((PasswordEditText) reset.findViewById(R.id.edt_password_repeat)).setRawText("new-secret-7");
        // Only the new password and its repeat are filled in, and the reset must still succeed and
        // reach the server.
        reset.findViewById(R.id.btn_ok).performClick();
        AppHosts.idleUntil(reset::isFinishing);
        assertEquals(reset.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        assertEquals("new-secret-7", hosts.store().user(teacher).get("password").getAsString());
    }
}
