/*
 * Exercises the wallet flows under Robolectric with native graphics, driving LockPatternView
 * through the touch events that draw produces. The gesture is set in two steps, a draw and then a
 * confirming draw in a fragment, and is stored sealed on the server and in the cached user.
 * UnlockActivity then checks it, counts tries and leads into WalletActivity. From the wallet the
 * tests cover its app grid, the pay code screen with its refresh and offline retry, the gesture
 * reset through the sign-in password, and scan-to-pay, including amount formatting under a comma
 * locale.
 */
package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.misarel.safekb.PasswordEditText;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.Wallet;
import com.talnetec.ixvaren.ui.my.wallet.LockSetupActivity;
import com.talnetec.ixvaren.ui.my.wallet.PayActivity;
import com.talnetec.ixvaren.ui.my.wallet.model.PayInfo;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import android.widget.EditText;
import com.talnetec.ixvaren.ui.my.wallet.PayCodeActivity;
import com.talnetec.ixvaren.ui.my.wallet.ResetGesturePasswordActivity;
import com.talnetec.ixvaren.ui.my.wallet.UnlockActivity;
import com.talnetec.ixvaren.ui.my.wallet.WalletActivity;
import com.talnetec.ixvaren.util.Des3Util;
import com.talnetec.ixvaren.widget.LockPatternView;

import android.support.v4.app.Fragment;

import org.junit.Rule;
import org.junit.Before;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Set the gesture lock, unlock into the wallet, its apps, the pay code and its refresh. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    private User me;

    @Before
    public void setUp() throws Exception {
        me = AccountHosts.signIn();
    }

    /** Draws through the cells (row * 3 + column) with touch events, as a finger does. */
    static void draw(LockPatternView v, int... cells) {
        // Touch positions are computed from the view's size, so callers must wait until the view
        // has a width above zero.
        assertTrue("the lock view is laid out", v.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // The loop runs one step past the last cell. Step 0 is ACTION_DOWN on the first cell, the
        // middle steps are ACTION_MOVE, and the extra step is ACTION_UP on the last cell, whose
        // index Math.min clamps.
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            // Each cell's centre sits at an odd sixth of the view. For example, cell 5 is column 2
            // and row 1, so x = width*5/6 and y = height*3/6.
            float x = v.getWidth() * (2 * (c % 3) + 1) / 6f;
            float y = v.getHeight() * (2 * (c / 3) + 1) / 6f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Event times advance by 10 ms per step from a single down time, and each event is
            // recycled after dispatch.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private String prompt(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_prompt)).getText().toString();
    }

    @Test
    public void gestureSetUnlockWalletAndPayCode() throws Exception {
        // WalletSettingActivity turns the gesture on through LockSetupActivity: draw, then confirm.
        LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class,
                new Intent().putExtra("action", LockSetupActivity.ACTION_SET)).setup().get();
        // Cells 0, 1, 2, 5 are the top row and then the middle of the right column; the confirm
        // step is a fragment added after the first draw.
        draw(setup.findViewById(R.id.lock_pattern), 0, 1, 2, 5);
        AppHosts.idleUntil(() -> !setup.getSupportFragmentManager().getFragments().isEmpty());
        Fragment step2 = setup.getSupportFragmentManager().getFragments().get(0);
        // The fragment's lock view needs a width before draw can aim at its cells.
        AppHosts.idleUntil(() -> step2.getView() != null && step2.getView().findViewById(R.id.lock_pattern).getWidth() > 0);
        draw(step2.getView().findViewById(R.id.lock_pattern), 0, 1, 2, 5);
        AppHosts.idleUntil(setup::isFinishing);
        String sealed = hosts.backend().getStore().user(me.getId()).get("wallet_password").getAsString();
        assertEquals(sealed, App.getCurrentUser().getGesturePwd());
        // The stored gesture is the drawn cell indices as a digit string, sealed with Des3Util,
        // and the server copy and the cached user's copy are identical.
        assertEquals("0125", Des3Util.decode(sealed));

        // The profile's wallet item opens UnlockActivity (no extras) once the gesture is on.
        AppLocalCache.setGustureInput(true);
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class,
                new Intent(App.getAppContext(), UnlockActivity.class)).setup().get();
        LockPatternView lock = unlock.findViewById(R.id.lock_pattern);
        // Three cells are refused as too short without costing a try, while a wrong four-cell
        // gesture leaves 4 of 5 tries. The right gesture finishes the screen and restores the
        // count to 5.
        draw(lock, 0, 1, 2);
        assertEquals(unlock.getString(R.string.gesture_too_sort), prompt(unlock));
        draw(lock, 0, 3, 6, 7);
        assertEquals(unlock.getString(R.string.pwd_error_can_input_time_prompt, 4), prompt(unlock));
        draw(lock, 0, 1, 2, 5);
        assertTrue(unlock.isFinishing());
        Intent next = shadowOf(unlock).getNextStartedActivity();
        assertEquals(WalletActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, AppLocalCache.getGestureCanInputTimes());

        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, next).setup().get();
        GridView apps = wallet.findViewById(R.id.gv_app);
        AppHosts.idleUntil(() -> apps.getAdapter() != null);
        // The grid's second item is the Bills app and there is no third item; clicking Bills opens
        // a web page at the backend's wallet/bills.html.
        assertEquals("Bills", ((Wallet.WalletApp) apps.getAdapter().getItem(1)).getTitle());
        assertEquals(null, apps.getAdapter().getItem(2));
        apps.performItemClick(null, 1, 1);
        Intent web = shadowOf(wallet).getNextStartedActivity();
        assertEquals(hosts.backend().getBaseUrl() + "wallet/bills.html", web.getStringExtra("url"));
        wallet.findViewById(R.id.ll_collect).performClick();
        Intent collect = shadowOf(wallet).getNextStartedActivity();
        assertEquals(PayCodeActivity.class.getName(), collect.getComponent().getClassName());

        PayCodeActivity pay = Robolectric.buildActivity(PayCodeActivity.class, collect).setup().get();
        // Each pay code request appends to the server's payCodes list, and genPayCodeImagesTask
        // back at null means the images for the latest code are written.
        AppHosts.idleUntil(() -> AccountHosts.account(hosts).payCodes.size() == 1 && AccountHosts.field(pay, "genPayCodeImagesTask") == null);
        // The small QR image decodes to the latest code; tapping the prompt fetches a second code,
        // which replaces it.
        assertEquals(AccountHosts.account(hosts).payCodes.get(0), AccountHosts.qr((String) AccountHosts.field(pay, "qrCodeSmallPath")));
        pay.findViewById(R.id.tv_prompt).performClick();
        AppHosts.idleUntil(() -> AccountHosts.account(hosts).payCodes.size() == 2 && AccountHosts.field(pay, "genPayCodeImagesTask") == null);
        assertEquals(AccountHosts.account(hosts).payCodes.get(1), AccountHosts.qr((String) AccountHosts.field(pay, "qrCodeSmallPath")));
        assertEquals(pay.getString(R.string.already_refresh), prompt(pay));
    }

    @Test
    public void unlockWithNoStoredGestureCountsATryAndPayCodeOfflineOffersRetry() throws Exception {
        // With no gesture stored, any drawing counts as a wrong try, leaving 4.
        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        draw(unlock.findViewById(R.id.lock_pattern), 0, 1, 2, 5);
        assertEquals(unlock.getString(R.string.pwd_error_can_input_time_prompt, 4), prompt(unlock));
        unlock.findViewById(R.id.tv_forget_password).performClick();
        assertEquals(ResetGesturePasswordActivity.class.getName(),
                shadowOf(unlock).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Stopping the backend makes the pay code request fail, so the screen offers a retry
        // dialog whose negative button closes the screen.
        hosts.backend().stop();
        PayCodeActivity pay = Robolectric.buildActivity(PayCodeActivity.class).setup().get();
        AppHosts.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pay.getString(R.string.prompt_get_pay_code_failure), shadowOf(retry).getMessage().toString());
        retry.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHosts.idleUntil(pay::isFinishing);
    }

    @Test
    public void forgottenGestureIsResetWithTheSignInPasswordAndSetAnew() throws Exception {
        // The gesture 0125 is stored sealed on the server and in the cached user, so the
        // forgotten-gesture flow has one to replace.
        String old = Des3Util.encode("0125");
        JsonObject stored = new JsonObject();
        stored.addProperty("wallet_password", old);
        hosts.store().updateUser(me.getId(), stored);
        me.setGesturePwd(old);
        App.updateCacheUser(me);

        UnlockActivity unlock = Robolectric.buildActivity(UnlockActivity.class).setup().get();
        unlock.findViewById(R.id.tv_forget_password).performClick();
        ShadowActivity.IntentForResult forReset = shadowOf(unlock).getNextStartedActivityForResult();
        ResetGesturePasswordActivity reset = Robolectric.buildActivity(ResetGesturePasswordActivity.class, forReset.intent).setup().get();
        PasswordEditText pwd = reset.findViewById(R.id.edt_password);
        // A blank password is refused locally by a toast, and a wrong one after the server
        // answers. The screen stays open until the sign-in password is given.
        pwd.setRawText("   ");
        reset.findViewById(R.id.btn_ok).performClick();
        assertEquals(reset.getString(R.string.please_input_pwd), ShadowToast.getTextOfLatestToast());
        pwd.setRawText("not-my-password");
        reset.findViewById(R.id.btn_ok).performClick();
        AppHosts.idleUntil(() -> reset.getString(R.string.msg_error_password).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
        pwd.setRawText(SignIn.SEED_PASSWORD);
        reset.findViewById(R.id.btn_ok).performClick();
        AppHosts.idleUntil(reset::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());

        // Back in UnlockActivity the reset leads to setting a new gesture, which replaces the old one.
        shadowOf(unlock).receiveResult(forReset.intent, Activity.RESULT_OK, null);
        // A RESULT_OK from the reset finishes the unlock screen and starts LockSetupActivity.
        assertTrue(unlock.isFinishing());
        LockSetupActivity setup = Robolectric.buildActivity(LockSetupActivity.class, shadowOf(unlock).getNextStartedActivity()).setup().get();
        // The new gesture 6, 7, 8, 5, 2 runs along the bottom row and up the right column, and is
        // stored as 67852.
        draw(setup.findViewById(R.id.lock_pattern), 6, 7, 8, 5, 2);
        AppHosts.idleUntil(() -> !setup.getSupportFragmentManager().getFragments().isEmpty());
        Fragment step2 = setup.getSupportFragmentManager().getFragments().get(0);
        AppHosts.idleUntil(() -> step2.getView() != null && step2.getView().findViewById(R.id.lock_pattern).getWidth() > 0);
        draw(step2.getView().findViewById(R.id.lock_pattern), 6, 7, 8, 5, 2);
        AppHosts.idleUntil(setup::isFinishing);
        String sealed = hosts.store().user(me.getId()).get("wallet_password").getAsString();
        assertEquals("67852", Des3Util.decode(sealed));
        assertEquals(sealed, App.getCurrentUser().getGesturePwd());
    }

    @Test
    public void scanToPayPaysTheScannedReceiverTheAmountEntered() throws Exception {
        // The wallet's "pay" opens the scanner (the device's back camera is a Robolectric shadow).
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        wallet.findViewById(R.id.ll_pay).performClick();
        ZXingScanActivity scan = Robolectric.buildActivity(ZXingScanActivity.class, shadowOf(wallet).getNextStartedActivity()).setup().get();
        // The scan result is handed in directly. Its comma-separated fields after the prefix
        // become the consumption code, the receiver's name, the receiver's user code and a final
        // field, as the checks on the pay screen and the payment show.
        scan.onScanResult("ZY:TCH:IMMU:PAY:C-77,Canteen,T0002,0");
        AppHosts.idleUntil(scan::isFinishing);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        assertEquals("Canteen", ((TextView) pay.findViewById(R.id.tv_consumption_name)).getText().toString());

        // Paying with no amount is refused by a toast; with 12.5 entered, a confirmation shows the
        // amount with two decimals before anything is sent.
        pay.findViewById(R.id.tv_pay).performClick();
        assertEquals(pay.getString(R.string.pay_money_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) pay.findViewById(R.id.edt_money)).setText("12.5");
        pay.findViewById(R.id.tv_pay).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(pay.getString(R.string.confirm_pay_prompt, "12.50"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(pay::isFinishing);
        // The first recorded payment carries the consumption code, the payer's and receiver's user
        // codes, and the amount as 12.50.
        JsonObject paid = AccountHosts.account(hosts).payments.get(0);
        assertEquals("C-77", paid.get("consumption_code").getAsString());
        assertEquals(me.getCode(), paid.get("pay_user_code").getAsString());
        assertEquals("T0002", paid.get("rec_user_code").getAsString());
        assertEquals("12.50", paid.get("payment_money").getAsString());
        assertEquals(pay.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aLoneDotIsRefusedAndACommaLocaleStillPaysWithADot() throws Exception {
        // Built directly from a PayInfo extra without the scanner; the German locale writes
        // decimals with a comma.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra("pay_info", new PayInfo("C-77", "Canteen", "T0002", "0"))).setup().get();
        EditText money = pay.findViewById(R.id.edt_money);
        money.setText(".");
        assertEquals("", money.getText().toString());
        money.setText("12.5");
        pay.findViewById(R.id.tv_pay).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(pay::isFinishing);
        // Even where a comma is the decimal sign, the amount sent to the server uses a dot.
        assertEquals("12.50", AccountHosts.account(hosts).payments.get(0).get("payment_money").getAsString());
    }
}
