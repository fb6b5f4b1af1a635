/*
 * Covers the supply-and-demand apps end to end in Robolectric. Each test enters from the home
 * tab's life grid, opens the create screen through the header menu, fills the form, and then
 * follows the item into the backend records (read through HomeHandlers) and back into the list.
 * The helpers chain together: openApp checks the launch intent before building the list screen,
 * openCreate goes through the header popup, and items unwraps the list adapter. The second-hand
 * flow also simulates a gallery pick over EventBus, forwards a comment screen's result by hand,
 * and deletes from the detail screen. The lost-and-found flow checks the type and content
 * validation before a send succeeds.
 */
package com.talnetec.ixvaren.ui.home.app.supply_demand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.ChooseErShouTypeActivity;
import com.talnetec.ixvaren.ui.home.HomeTabTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;

/** Supply and demand from the home tab: second-hand trade (from 2: publish with a photo, list, comment, detail, delete) and lost and found (from 3). */
@RunWith(RobolectricTestRunner.class)
public class SupplyDemandTest {

    /**
     * JUnit rule that provides the backend whose recorded items HomeHandlers reads.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /** The list screen the app named opens from the home tab's "life" grid. */
    private static SupplyDemandActivity openApp(String name, int from) throws Exception {
        // Goes through HomeTabTest's host and the real grid tap. The class and the from extra are
        // checked before the list is built, so a wrong route fails here rather than deep inside a
        // test.
        BaseActivity host = HomeTabTest.host();
        HomeTabTest.showHomeTab(host);
        HomeTabTest.tap(HomeTabTest.categoryGrid(host, "life"), name);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(SupplyDemandActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(from, intent.getIntExtra("from", 0));
        return Robolectric.buildActivity(SupplyDemandActivity.class, intent).setup().get();
    }

    /** The header's menu, item "send": the create screen. */
    private static CreateSupplyDemandActivity openCreate(SupplyDemandActivity list) {
        // The header button shows a popup menu, which is taken as the latest popup from the
        // application shadow. Position 0 of its list starts the create screen.
        list.findViewById(R.id.header_right).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) menu.getContentView().findViewById(R.id.list_view);
        items.performItemClick(null, 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(CreateSupplyDemandActivity.class, intent).setup().get();
    }

    private static ListAdapter items(ListView list) {
        ListAdapter a = list.getAdapter();
        // Unwraps only when the ListView has added header or footer views and otherwise returns
        // the adapter as is, so callers work in both cases.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void aSecondHandItemIsPublishedListedAndCommented() throws Exception {
        SignIn.seedUser();
        SupplyDemandActivity trade = openApp("Second-hand", 2);
        ListView list = (ListView) trade.findViewById(R.id.lv_supply_demand_list);
        CreateSupplyDemandActivity create = openCreate(trade);
        // Tapping the type row must start the second-hand type chooser. Its result is fed back
        // with index 1, which the send is later expected to map to the clothes category.
        create.findViewById(R.id.ll_type).performClick();
        Intent chooseType = shadowOf(create).getNextStartedActivity();
        assertEquals(ChooseErShouTypeActivity.class.getName(), chooseType.getComponent().getClassName());
        shadowOf(create).receiveResult(chooseType, 36, new Intent().putExtra("index", 1)); // Clothes
        ((EditText) create.findViewById(R.id.edt_content)).setText("Winter coat, size M");
        // a photo of it from the gallery (a small picture), shown before sending
        create.findViewById(R.id.tv_add_image_from_local).performClick();
        // The gallery intent carries a requester_id. The selection event posted below carries that
        // id back, tying the images to this screen's request; -1 is used if the extra is absent.
        Intent gallery = shadowOf(create).getNextStartedActivity();
        // A 40 x 30 solid picture is written as a PNG into the app cache, giving the upload a
        // real, decodable file.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLUE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "coat.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<IImage> images = new ArrayList<>();
        images.add(new LocalImage(photo.getAbsolutePath()));
        EventBus.getDefault().post(new OnSelectImageMultipleEvent(gallery.getLongExtra("requester_id", -1), images));
        // Draining the main looper lets queued handling of the selection event run before the
        // preview views are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ViewGroup) create.findViewById(R.id.ll_added_pic_container)).getChildCount());
        // Sending is asynchronous, so the backend is polled afterwards instead of being checked at
        // once.
        create.findViewById(R.id.header_right).performClick();

        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // Waits for exactly one recorded item, then checks its type and that the category matches
        // the choice made in the chooser.
        AppHosts.idleUntil(() -> home.supplyDemands().size() == 1);
        JsonObject sent = home.supplyDemands().get(0);
        assertEquals(1, sent.get("type").getAsInt()); // supply
        assertEquals(SupplyDemand.SupplyDemandCategory.CLOTHES.getVal(), sent.get("category").getAsInt());
        // The create screen finishes only after the send. The still-open list is then expected to
        // hold the new item without a reload, matched by its server id.
        AppHosts.idleUntil(create::isFinishing);
        // the new item goes on top of the open list
        AppHosts.idleUntil(() -> items(list).getCount() == 1);
        assertEquals(sent.get("id").getAsInt(), ((SupplyDemand) items(list).getItem(0)).getId());
        // the photo went up first (StatusesApi/upload) and came with the item; its row shows it
        assertEquals("coat.png", sent.getAsJsonArray("type_data").get(0).getAsJsonObject().get("name").getAsString());
        // The row built for the new item must show its attached-picture strip.
        assertEquals(View.VISIBLE, items(list).getView(0, null, list).findViewById(R.id.hs_supply_demand_list_item_attach_pic_module).getVisibility());

        // a comment from the row; the list's count follows the comment screen's answer
        items(list).getView(0, null, list).findViewById(R.id.ll_action_comment).performClick();
        // The comment screen is built from the intent the row started. Robolectric does not pass
        // results between activities, so the result is forwarded by hand below.
        Intent commentIntent = shadowOf(trade).getNextStartedActivity();
        SupplyDemandCommentActivity comment = Robolectric.buildActivity(SupplyDemandCommentActivity.class, commentIntent).setup().get();
        ((EditText) comment.findViewById(R.id.edt_comment_content)).setText("Still for sale?");
        comment.findViewById(R.id.header_right).performClick();
        AppHosts.idleUntil(comment::isFinishing);
        // The backend has already counted the comment on the item before the list is told
        // anything.
        assertEquals(1, home.supplyDemands().get(0).get("comment").getAsInt());
        // Forwarding the comment screen's result code and intent is what the list's comment count
        // is expected to follow; the row reads 1 only after this step.
        shadowOf(trade).receiveResult(commentIntent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        assertEquals(1, ((SupplyDemand) items(list).getItem(0)).getCommentCount());

        // its detail shows the comment; its author deletes it there (asked twice), and the list drops it
        items(list).getView(0, null, list).performClick();
        // The detail screen is built from the intent the row's click started.
        SupplyDemandDetailActivity detail = Robolectric.buildActivity(SupplyDemandDetailActivity.class,
                shadowOf(trade).getNextStartedActivity()).setup().get();
        ViewGroup shownComments = (ViewGroup) detail.findViewById(R.id.ll_supply_demand_detail_comment_container);
        AppHosts.idleUntil(() -> shownComments.getChildCount() == 2 // the comment above the load-more row
                && detail.getString(R.string.no_more_comments).equals(ShadowToast.getTextOfLatestToast())); // and asked for older ones
        // The header menu's item 1 is delete. Two confirmations follow, each accepted by one ok()
        // call.
        detail.findViewById(R.id.header_right).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // delete
        ok();
        ok();
        // Deletion ends with the backend emptied and the detail screen finishing. The list, still
        // open, must then have dropped the row.
        AppHosts.idleUntil(() -> home.supplyDemands().isEmpty() && detail.isFinishing());
        assertEquals(0, items(list).getCount());
    }

    /**
     * Presses the positive button of the most recent dialog. Each call must come after the dialog
     * it answers has appeared.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
    }

    @Test
    public void lostAndFoundNeedsATypeAndTextAndListsIt() throws Exception {
        SignIn.seedUser();
        SupplyDemandActivity lost = openApp("Lost and found", 3);
        CreateSupplyDemandActivity create = openCreate(lost);
        EditText content = (EditText) create.findViewById(R.id.edt_content);
        content.setText("Found: a blue umbrella");
        // Sending with text but no type chosen is refused with a toast.
        create.findViewById(R.id.header_right).performClick();
        assertEquals(create.getString(R.string.please_choose_type), ShadowToast.getTextOfLatestToast());

        create.findViewById(R.id.ll_type).performClick();
        Intent chooseType = shadowOf(create).getNextStartedActivity();
        // Lost and found uses its own type chooser. Index 0 is expected to map to the product
        // category.
        assertEquals(ChooseSupplyDemandTypeActivity.class.getName(), chooseType.getComponent().getClassName());
        shadowOf(create).receiveResult(chooseType, 36, new Intent().putExtra("index", 0)); // product
        // Whitespace-only content counts as empty, so this send is refused too and the backend
        // still holds no item.
        content.setText("   ");
        create.findViewById(R.id.header_right).performClick();
        assertEquals(create.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        assertTrue(home.supplyDemands().isEmpty());

        content.setText("Found: a blue umbrella");
        create.findViewById(R.id.header_right).performClick();
        AppHosts.idleUntil(() -> home.supplyDemands().size() == 1);
        // This time the send is accepted and recorded as type 2 with the product category.
        assertEquals(2, home.supplyDemands().get(0).get("type").getAsInt()); // demand
        assertEquals(SupplyDemand.SupplyDemandCategory.PRODUCT.getVal(), home.supplyDemands().get(0).get("category").getAsInt());

        // a fresh load lists it under lost and found
        SupplyDemandActivity again = openApp("Lost and found", 3);
        // A second list opened from the grid loads from the backend and must show the item with
        // the demand type.
        ListView againList = (ListView) again.findViewById(R.id.lv_supply_demand_list);
        AppHosts.idleUntil(() -> items(againList).getCount() == 1);
        assertEquals(SupplyDemand.SupplyDemandType.DEMAND.getVal(), ((SupplyDemand) items(againList).getItem(0)).getType().getVal());
    }
}
