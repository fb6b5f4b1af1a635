/*
 * Checks the app-wide dialogs and small utilities through the calls their users make. setUp resets
 * Config and builds a live activity for the dialogs to attach to. The calls list is shared within
 * a test, so several dialog callbacks accumulate in order. Robolectric shadows supply the latest
 * dialog, the latest toast and a controllable connectivity manager. The main looper is idled after
 * each click so that posted dialog callbacks run before the assertions.
 */
package cn.ixvaren.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.utils.aes.AesUtil;
import cn.ixvaren.android.utils.gson.BooleanSerializer;
import cn.ixvaren.android.utils.gson.GsonParseException;
import cn.ixvaren.android.utils.gson.GsonParseUtil;
import cn.ixvaren.java.utils.Base64;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The prompts and small utilities used app-wide, as their callers use them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsPromptsAndUtilsTest {

    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        LibsTestSupport.initConfig();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void promptOkCancelShowsTextsAndCallsBack() {
        // false makes the dialog non-cancelable, which isCancelable confirms below.
        new PromptOkCancel(activity, false) {
            @Override
            protected void onOk() {
                calls.add("ok");
            }

            @Override
            protected void onCancel() {
                calls.add("cancel");
            }
        }.show(cn.ixvaren.R.string.prompt, cn.ixvaren.R.string.msg_new_version_download_success_please_install,
                cn.ixvaren.R.string.ok, cn.ixvaren.R.string.logout_app);
        // The four resource ids fill title, message, positive and negative texts. The negative
        // button carries logout_app's text, so it reads "Exit app".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("The new version is downloaded. Install it now?", shadowOf(dialog).getMessage().toString());
        assertEquals("Exit app", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Clicking the negative button runs onCancel and also dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel]", calls.toString());
        assertFalse(dialog.isShowing());

        new PromptOkCancel(activity) {
            @Override
            protected void onCancel() {
                calls.add("back");
            }
        }.show("Delete it?");
        // The one-argument constructor gives a cancelable dialog, and cancel (as on Back) also
        // routes to onCancel, so calls grows to [cancel, back].
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel, back]", calls.toString());
    }

    @Test
    public void promptOkCallsOnOk() {
        new PromptOk(activity) {
            @Override
            protected void onOk() {
                calls.add("ok");
            }
        }.show(cn.ixvaren.R.string.prompt, "Signed");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Signed", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok]", calls.toString());
    }

    @Test
    public void stringUtilRules() {
        // Whitespace-only text counts as empty. A URL needs an http or https scheme and may not
        // contain a space.
        assertTrue(StringUtil.isEmpty(null) && StringUtil.isEmpty("  ") && !StringUtil.isEmpty("a"));
        assertTrue(StringUtil.isUrl("http://127.0.0.1:8080/a?b=1") && StringUtil.isUrl("https://x.cn"));
        assertFalse(StringUtil.isUrl("www.x.cn") || StringUtil.isUrl(null) || StringUtil.isUrl("http:// x"));
        // 3725 seconds split as 3600 + 120 + 5 gives 1 h, 2 min and 5 s, each part padded to two
        // digits.
        assertEquals("01:02:05", StringUtil.genTimeString(3725));
        // Counts above 99 collapse to "99+", while 99 itself is shown unchanged.
        assertEquals("99+", StringUtil.genNewMsgCountStringMax99(100));
        assertEquals("99", StringUtil.genNewMsgCountStringMax99(99));
        // Text longer than the limit keeps its first 8 characters and gains "..."; "abc" fits and
        // is returned as is.
        assertEquals("abcdefgh...", StringUtil.genEllipticalString("abcdefghij", 8));
        assertEquals("abc", StringUtil.genEllipticalString("abc", 8));
        // 1536 bytes is 1536 / 1024 = 1.5 KB.
        assertEquals("1.5KB", StringUtil.getFileSize(1536));
        // The digest is expected as 32 uppercase hex characters.
        assertEquals("E10ADC3949BA59ABBE56E057F20F883E", StringUtil.toMD5String("123456"));
        assertTrue(StringUtil.verifyPhoneNumber("13812345678"));
        // Accepted numbers have 11 digits starting with 1. The rejects have 10 digits starting
        // with 2, and 12 digits.
        assertFalse(StringUtil.verifyPhoneNumber("2381234567") || StringUtil.verifyPhoneNumber("138123456789"));
        int a = StringUtil.genMinusUniqueId();
        int b = StringUtil.genMinusUniqueId();
        // Ids from both the int and long versions are negative and differ between consecutive
        // calls.
        assertTrue(a < 0 && b < 0 && a != b);
        long la = StringUtil.genMinusUniqueLongId();
        assertTrue(la < 0 && la != StringUtil.genMinusUniqueLongId());
        byte[] bytes = {0, 1, 2, (byte) 0xFF};
        assertEquals("AAEC/w==", Base64.encodeBytes(bytes));
        // Decoding skips the embedded line break and returns the same four bytes, including 0xFF.
        assertArrayEquals(bytes, Base64.decode("AAEC\n/w=="));
    }

    @Test
    public void densityAndNetworkAndDevice() {
        Context context = RuntimeEnvironment.getApplication();
        float density = context.getResources().getDisplayMetrics().density;
        // dip2px rounds dp times density, and px2dip turns that pixel value back into 10.
        assertEquals(Math.round(10 * density), DensityUtil.dip2px(context, 10));
        assertEquals(10, DensityUtil.px2dip(context, DensityUtil.dip2px(context, 10)));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow sets the active network directly: a connected Wi-Fi network counts as
        // available, and no active network counts as unavailable.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkDetector.isNetworkAvailable(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(NetworkDetector.isNetworkAvailable(context));

        assertEquals(1, DeviceUtil.getVersionCode(context));
        assertEquals("1.0", DeviceUtil.getVesionName(context));
        assertFalse(DeviceUtil.isRootDevice());
        int[] size = new int[2];
        // getScreenSize writes into the caller's two-element array instead of returning a value;
        // both entries must be positive.
        DeviceUtil.getScreenSize(activity, size);
        assertTrue(size[0] > 0 && size[1] > 0);
    }

    @Test
    public void installationIdIsStableAndStored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String id = Installation.id(context);
        assertEquals(36, id.length());
        // A second call returns the same id, and the INSTALLATION file in the files dir holds
        // exactly that text, so the id persists on disk.
        assertEquals(id, Installation.id(context));
        assertEquals(id, new String(java.nio.file.Files.readAllBytes(
                new java.io.File(context.getFilesDir(), "INSTALLATION").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aesEncryptsWithTheKeyFromRes() throws Exception {
        String encrypted = AesUtil.encrypt("secret");
        assertNotEquals("secret", encrypted);
        // Decrypting independently with AES/ECB/PKCS5Padding and the UTF-8 bytes of the aes_key
        // string resource shows that encrypt uses this cipher and key and returns Base64 text.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(activity.getString(cn.ixvaren.R.string.aes_key)
                .getBytes(StandardCharsets.UTF_8), "AES"));
        assertEquals("secret", new String(cipher.doFinal(Base64.decode(encrypted)), StandardCharsets.UTF_8));
    }

    @Test
    public void gsonHelpers() throws Exception {
        Item item = GsonParseUtil.parse("{\"name\":\"a\",\"read\":true}", Item.class);
        assertEquals("a", item.name);
        // Empty input, malformed JSON and an array where an object is expected must each raise
        // GsonParseException.
        for (String bad : new String[]{"", "{not json", "[1,2]"}) {
            try {
                GsonParseUtil.parse(bad, Item.class);
                fail("parsed " + bad);
            } catch (GsonParseException expected) {
            }
        }
        BooleanSerializer serializer = new BooleanSerializer();
        // The serializer is registered for both Boolean and boolean because Gson picks adapters by
        // exact type, and Item.read is primitive.
        Gson gson = new GsonBuilder().registerTypeAdapter(Boolean.class, serializer)
                .registerTypeAdapter(boolean.class, serializer).create();
        assertTrue(gson.fromJson("{\"read\":1}", Item.class).read);
        assertFalse(gson.fromJson("{\"read\":0}", Item.class).read);
        assertTrue(gson.fromJson("{\"read\":true}", Item.class).read);
        // Writing emits 1 for true. name is left out because Gson skips null fields by default,
        // which leaves {"read":1}.
        assertEquals("{\"read\":1}", gson.toJson(gson.fromJson("{\"read\":1}", Item.class)));
    }

    @Test
    public void signCheckerRefusesAPackageWithoutTheCertificate() {
        // The test package does not carry a certificate with this fingerprint, and an empty
        // fingerprint must be refused as well.
        assertFalse(new SignChecker(activity, "63:1D:8A:68:85:52:8A:E2:72:9B:77:91:78:67:B5:12:2E:26:11:CA").check());
        assertFalse(new SignChecker(activity, "").check());
    }

    @Test
    public void fileUtilTypesAndTextFiles() throws Exception {
        // Extension checks ignore case, since "a.JPG" passes, and a name with no extension is not
        // playable.
        assertTrue(FileUtil.isSupportImage("a.JPG") && FileUtil.isSupportPlay("b.mp4") && FileUtil.isSupportOpenOnline("c.docx"));
        assertFalse(FileUtil.isSupportImage("a.txt") || FileUtil.isSupportPlay("noext"));
        // 1572864 bytes is 1.5 × 1048576, printed with two decimals, unlike the "1.5KB" from
        // StringUtil.getFileSize.
        assertEquals("1.50MB", FileUtil.getFileSizeString(1572864));
        String path = RuntimeEnvironment.getApplication().getCacheDir() + "/v/version.txt";
        FileUtil.saveToFile(path, "{\"v\":2}");
        // The text written under the v subdirectory of the cache dir is read back unchanged.
        assertEquals("{\"v\":2}", FileUtil.readFileContentAsString(path));
        java.io.File dir = new java.io.File(path).getParentFile();
        // With true passed, nothing is left behind: the v directory itself no longer exists
        // afterwards.
        FileUtil.deleteDir(dir, true);
        assertFalse(dir.exists());
    }

    /**
     * Gson target for the parsing tests. A field absent from the JSON keeps its Java default: name
     * null, read false.
     */
    static class Item {
        String name;
        boolean read;
    }
}
