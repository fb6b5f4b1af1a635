/*
 * Checks asset management across its screens: search, result list, detail with edit and delete,
 * and create. The stub's `AppsHandlers` holds the assets and records each request body by API
 * path. `openAssets` signs in, grants the given asset rights, launches the native app and waits
 * for the rights to load. `next` then follows each started activity by checking its class and
 * building it from the captured intent. A scanned code is delivered as a `HandleScanResultEvent`.
 * The code then opens the detail if the asset exists, offers a new asset if the user holds edit,
 * or else just closes search. Edits that carry media are checked through the `type_data` JSON
 * string that the stub receives.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.scan.event.HandleScanResultEvent;
import com.talnetec.ixvaren.util.ui.video.VideoInFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Asset management: search, list, detail, delete; a scanned code opens its asset, an unknown one becomes a new asset with a picture. */
@RunWith(RobolectricTestRunner.class)
public class AssetManageTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    static ListAdapter adapter(ListView list) {
        // Returns null while the list has no adapter, so wait conditions can check for null before
        // counting. Otherwise it returns the adapter inside the header wrapper.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // The wait peeks without consuming, then the intent is taken. Building the activity by
        // hand stands in for Robolectric not launching it.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Comparing the class name fails fast if the flow went to a different screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static AssetSearchActivity openAssets(AppsHandlers apps, String... rights) throws Exception {
        SignIn.seedUser();
        App.setScreenWidth(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels); // as MainActivity does
        // The rights are stored for user 1001, e.g. only "read" in the tests where no asset may be
        // created.
        apps.putAssetRights(1001, rights);
        // A native app with the assets alias is launched through `onClickApp`, the same way the
        // home screen would launch it.
        ZyApp app = new ZyApp("11");
        app.setType(ZyApp.TYPE_NATIVE);
        app.setAppAlias(ZyApp.ALIAS_ASSETS_MANAGE);
        // A bare `Activity` is enough as the launcher, since `next` only needs the intent it
        // started.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        app.onClickApp(home);
        AssetSearchActivity search = next(home, AssetSearchActivity.class);
        // `AssetSearchActivity.authority` is static and stays null until the rights load. Scans
        // and menus depend on it, so each test waits for it.
        idleUntil(() -> AssetSearchActivity.authority != null);
        return search;
    }

    @Test
    public void searchListsTheMatchingAssetItsDetailShowsItAndDeleteRemovesIt() throws Exception {
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        // The first asset fills every field and has an empty `type_data` array, so the detail has
        // no media to show.
        apps.putAsset(JsonParser.parseString("{sn:'SN-100', model:'ThinkPad X1', dept:'School of Computing', integrator:'Acme',"
                + " remark:'Lab laptop', alias_remark:'lab-1', area:'North', building:'B', room:'', location:'B-201',"
                + " service_stime:1700000000, service_etime:1900000000, type_data:'[]'}").getAsJsonObject());
        apps.putAsset(JsonParser.parseString("{sn:'SN-101', model:'Projector P5', dept:'School of Computing', remark:'Projector'}").getAsJsonObject());
        AssetSearchActivity search = openAssets(apps, "read", "edit", "delete");

        ((EditText) search.findViewById(R.id.edt_model)).setText("ThinkPad");
        search.findViewById(R.id.tv_search).performClick();
        AssetListActivity list = next(search, AssetListActivity.class);
        ListView lv = list.findViewById(R.id.lv);
        idleUntil(() -> adapter(lv) != null && adapter(lv).getCount() == 1);
        // The stub recorded the search body, and the model filter went out exactly as typed.
        assertEquals("ThinkPad", apps.received("AssetsManageApi/search").get(0).get("model").getAsString());
        // The total-count text only has to contain the digit 1.
        assertTrue(((TextView) list.findViewById(R.id.tv_total_count)).getText().toString().contains("1"));

        adapter(lv).getView(0, null, lv).performClick();
        AssetDetailActivity detail = next(list, AssetDetailActivity.class);
        assertEquals("SN-100", ((TextView) detail.findViewById(R.id.tv_sn)).getText().toString());
        assertEquals("ThinkPad X1", ((TextView) detail.findViewById(R.id.tv_model)).getText().toString());

        // The header's right button opens the action dialog, where item 0 is edit and item 1 is
        // delete.
        detail.findViewById(R.id.header_right).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // delete
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(detail::isFinishing);
        // Only SN-101 remains in the stub after the delete.
        assertEquals(1, apps.assets().size());
        assertEquals("SN-101", apps.assets().get(0).get("sn").getAsString());
        // The open result list, which showed only the deleted asset, empties too.
        idleUntil(() -> adapter(lv).getCount() == 0);
    }

    @Test
    public void aScannedUnknownCodeBecomesANewAssetWithItsPicture() throws Exception {
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        AssetSearchActivity search = openAssets(apps, "read", "edit", "delete");
        // The right header button on search starts the scanner. Its intent is consumed and
        // replaced by the posted scan event.
        search.findViewById(R.id.header_right).performClick();
        shadowOf(search).getNextStartedActivity(); // the scanner
        // SN-200 is not in the stub, so with edit granted a dialog offers to create the asset.
        EventBus.getDefault().post(new HandleScanResultEvent("create_asset_from_search", "SN-200"));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AssetCreateActivity create = next(search, AssetCreateActivity.class);
        // The create screen opens with the scanned code already in its serial field.
        assertEquals("SN-200", ((EditText) create.findViewById(R.id.edt_sn)).getText().toString());

        // This starts the image picker, whose intent carries a `requester_id` that the selection
        // event must send back.
        create.onAddImageClick();
        // A real 32×32 JPEG is written to the cache so that the upload has a file to send.
        Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "asset.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<IImage> picked = new ArrayList<>();
        picked.add(new LocalImage(photo.getPath()));
        // The selection event echoes the picker's `requester_id`; without it the create screen
        // would not take the image.
        EventBus.getDefault().post(new OnSelectImageMultipleEvent(shadowOf(create).getNextStartedActivity().getLongExtra("requester_id", 0), picked));
        ((EditText) create.findViewById(R.id.edt_model)).setText("Oscilloscope S2");
        ((EditText) create.findViewById(R.id.edt_remark)).setText("Electronics lab scope");
        create.findViewById(R.id.header_right).performClick();
        // Saving goes on to the list screen, by which time the create request has been sent.
        next(create, AssetListActivity.class);

        JsonObject sent = apps.received("AssetsManageApi/createAssets").get(0);
        assertEquals("SN-200", sent.get("sn").getAsString());
        assertEquals("Electronics lab scope", sent.get("remark").getAsString());
        // `type_data` is a JSON array inside a string. Its first entry is the picture, whose
        // `picurl` points into the stub's upload path.
        JsonObject pic = JsonParser.parseString(sent.get("type_data").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("image", pic.get("type").getAsString());
        assertTrue(pic.get("picurl").getAsString().contains("/upload/"));
    }

    @Test
    public void aScannedKnownCodeOpensItsAssetsDetail() throws Exception {
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        apps.putAsset(JsonParser.parseString("{sn:'SN-500', model:'Spectrometer Q1', dept:'School of Computing', remark:'Optics lab'}").getAsJsonObject());
        apps.putAsset(JsonParser.parseString("{sn:'SN-501', model:'Lathe L2', dept:'School of Computing', remark:'Workshop'}").getAsJsonObject());
        AssetSearchActivity search = openAssets(apps, "read");
        search.findViewById(R.id.header_right).performClick();
        shadowOf(search).getNextStartedActivity(); // the scanner
        EventBus.getDefault().post(new HandleScanResultEvent("create_asset_from_search", "SN-500"));
        // SN-500 exists, so a user with only read goes straight to its detail.
        AssetDetailActivity detail = next(search, AssetDetailActivity.class);
        assertEquals("SN-500", ((TextView) detail.findViewById(R.id.tv_sn)).getText().toString());
        assertEquals("Spectrometer Q1", ((TextView) detail.findViewById(R.id.tv_model)).getText().toString());
        // Search closes itself once it has handed off to the detail.
        assertTrue(search.isFinishing());
    }

    @Test
    public void withoutTheEditRightAnUnknownCodeOffersNoNewAsset() throws Exception {
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        AssetSearchActivity search = openAssets(apps, "read");
        search.findViewById(R.id.header_right).performClick();
        shadowOf(search).getNextStartedActivity(); // the scanner
        EventBus.getDefault().post(new HandleScanResultEvent("create_asset_from_search", "SN-300"));
        // Without edit an unknown code starts nothing and just closes search, so no asset is
        // created.
        idleUntil(search::isFinishing);
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        assertTrue(apps.assets().isEmpty());
    }

    @Test
    public void anEditAddsAVideoThatIsUploadedAtOnceAndTheDetailPlaysIt() throws Exception {
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        apps.putAsset(JsonParser.parseString("{sn:'SN-400', model:'Microscope M3', dept:'School of Computing', remark:'Lab microscope'}").getAsJsonObject());
        AssetSearchActivity search = openAssets(apps, "read", "edit", "delete");
        search.findViewById(R.id.tv_search).performClick();
        AssetListActivity list = next(search, AssetListActivity.class);
        ListView lv = list.findViewById(R.id.lv);
        idleUntil(() -> adapter(lv) != null && adapter(lv).getCount() == 1);
        adapter(lv).getView(0, null, lv).performClick();
        AssetDetailActivity detail = next(list, AssetDetailActivity.class);
        // The video container stays hidden while the asset has no video.
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.ll_video_container).getVisibility());
        detail.findViewById(R.id.header_right).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // edit
        AssetCreateActivity edit = next(detail, AssetCreateActivity.class);

        edit.findViewById(R.id.iv_video).performClick();
        // Item 1 of the video dialog picks an existing file. It starts for a result, which
        // `receiveResult` answers below.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // pick a video
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "focus.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // The picker's result carries a `VideoInFolder` for the written file under the name
        // `focus.mp4`.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("video_in_folder", new VideoInFolder(1, clip.getPath(), 4000, "focus.mp4")));
        // The test waits for the delete-video icon to show before it saves.
        idleUntil(() -> edit.findViewById(R.id.iv_del_video).getVisibility() == android.view.View.VISIBLE);
        edit.findViewById(R.id.header_right).performClick();
        idleUntil(detail::isFinishing);

        // The edit request's `type_data` holds the video entry, with its file name and uploaded
        // URL.
        JsonObject video = JsonParser.parseString(apps.received("AssetsManageApi/editAssets").get(0).get("type_data").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("video", video.get("type").getAsString());
        assertEquals("focus.mp4", video.get("file_name").getAsString());
        // the list holds the edited asset: its detail plays the uploaded video
        idleUntil(() -> edit.isFinishing());
        // The same list row now opens the edited asset.
        adapter(lv).getView(0, null, lv).performClick();
        AssetDetailActivity again = next(list, AssetDetailActivity.class);
        again.findViewById(R.id.iv_video).performClick();
        Intent play = shadowOf(again).getNextStartedActivity();
        assertEquals("com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity", play.getComponent().getClassName());
        // The player receives exactly the URL that the edit sent.
        assertEquals(video.get("url").getAsString(), play.getStringExtra("url"));
        assertTrue(play.getStringExtra("url").contains("/upload/"));
        assertEquals("focus.mp4", play.getStringExtra("title"));
    }
}
