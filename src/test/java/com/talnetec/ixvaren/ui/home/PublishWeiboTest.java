/*
 * Drives the weibo publisher end to end under Robolectric. Each test seeds a signed-in user, opens
 * the feed and taps its header button to start CreateWeiboActivity. It then checks what the stub
 * backend behind the AppHosts rule recorded, along with the feed list and the local draft store.
 * Work that finishes later is awaited with AppHosts.idleUntil polling a condition, so every
 * assertion after a click waits on state it can observe rather than on a fixed delay.
 */
package com.talnetec.ixvaren.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;


import com.google.gson.JsonObject;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.WeiboDraftDao;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.stub.StubError;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Publishing a weibo from the feed's header button: text, #topic#, sync to organizations, drafts. */
@RunWith(RobolectricTestRunner.class)
public class PublishWeiboTest {

    /**
     * Gives each test its own stub backend; HomeHandlers.of(hosts.backend()) reads back what the
     * app posted to it.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * Builds the publisher from the exact intent the feed started, so any extras the feed sets
     * reach it just as they would in the app.
     */
    private static CreateWeiboActivity openPublisher(HomeActivity feed) {
        feed.findViewById(R.id.header_right).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so a later call sees
        // only activities started after this one.
        Intent intent = shadowOf(feed).getNextStartedActivity();
        // getIntExtra falls back to 0 when the extra is absent, so a publisher started without an
        // organization fails here.
        assertEquals(1, intent.getIntExtra("organization_id", 0));
        return Robolectric.buildActivity(CreateWeiboActivity.class, intent).setup().get();
    }

    @Test
    public void aWeiboWithTopicReachesTheServerAndTheFeed() throws Exception {
        SignIn.seedUser();
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        ListView list = WeiboFeedTest.feedList(feed);
        CreateWeiboActivity publisher = openPublisher(feed);
        EditText text = (EditText) publisher.findViewById(R.id.edt_weibo_content);
        text.setText("Reading week starts ");
        // The cursor ends at offset 20, the length of "Reading week starts ", which is where the
        // chosen topic is expected to be inserted.
        text.setSelection(text.length()); // the cursor after what was typed

        // the topic chooser answers with the topic, put in at the cursor
        publisher.findViewById(R.id.ll_add_topic).performClick();
        // The intent that the topic button started is needed so that receiveResult can route the
        // answer to the matching request.
        Intent chooseTopic = shadowOf(publisher).getNextStartedActivity();
        // The second argument is the result code handed back to the publisher, and the "topic"
        // extra is the text it inserts.
        shadowOf(publisher).receiveResult(chooseTopic, 32, new Intent().putExtra("topic", "#exams#"));
        // The topic is inserted at offset 20: "Reading week starts " plus "#exams#" gives the full
        // string.
        assertEquals("Reading week starts #exams#", text.getText().toString());

        publisher.findViewById(R.id.header_right).performClick();
        // The publisher finishes as soon as send is clicked; the post to the server is awaited
        // separately below.
        assertTrue(publisher.isFinishing());

        // Handlers over the same backend that the app talked to, so weibos() lists what the
        // publisher sent.
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // Waits for exactly one recorded weibo before reading index 0.
        AppHosts.idleUntil(() -> home.weibos().size() == 1);
        JsonObject sent = home.weibos().get(0);
        assertEquals("Reading week starts #exams#", sent.get("content").getAsString());
        // company_id 1 matches the organization_id that openPublisher checked on the feed's
        // intent.
        assertEquals(1, sent.get("company_id").getAsInt());
        // the feed shows the server's copy on top
        AppHosts.idleUntil(() -> list.getCount() > 0 && WeiboFeedTest.contents(list).size() == 1
                && ((Weibo) WeiboFeedTest.adapter(list).getItem(0)).getWeiboId() == sent.get("weibo_id").getAsInt());
    }

    @Test
    public void syncToOrganizationsPostsToEach() throws Exception {
        SignIn.seedUser();
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        CreateWeiboActivity publisher = openPublisher(feed);
        ((EditText) publisher.findViewById(R.id.edt_weibo_content)).setText("Sports day on Friday");
        publisher.findViewById(R.id.ll_sync_to).performClick();
        Intent syncList = shadowOf(publisher).getNextStartedActivity();
        ArrayList<Organization> orgs = new ArrayList<>();
        // Keeps only organization 11 from the seeded user's organizations, so the sync list adds
        // one organization beside the current one.
        for (Organization o : App.getCurrentUser().getOrganizations()) if (o.getId() == 11) orgs.add(o);
        // "org_list" carries the chosen organizations back as an ArrayList extra; 47 is passed as
        // the result code.
        shadowOf(publisher).receiveResult(syncList, 47, new Intent().putExtra("org_list", orgs));
        publisher.findViewById(R.id.header_right).performClick();

        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // Two posts are expected: one to the synced organization and one to the current
        // organization.
        AppHosts.idleUntil(() -> home.weibos().size() == 2);
        // The synced organization's post (11) is recorded first and the current organization's
        // post (1) second, and both indexes depend on that order.
        assertEquals(11, home.weibos().get(0).get("company_id").getAsInt());
        assertEquals(1, home.weibos().get(1).get("company_id").getAsInt());
        // A successful send leaves no draft behind.
        assertEquals(0, WeiboDraftDao.getInstance().getDraftCount());
    }

    @Test
    public void aRefusedWeiboIsKeptAsADraftAndLeavesTheFeed() throws Exception {
        SignIn.seedUser();
        // Replaces the stub's publish handler so that every post fails with a business error
        // carrying this message.
        hosts.backend().api("StatusesApi", "publish", req -> {
            throw StubError.biz(StubError.CODE_FAILURE, "posting is closed");
        });
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        ListView list = WeiboFeedTest.feedList(feed);
        CreateWeiboActivity publisher = openPublisher(feed);
        ((EditText) publisher.findViewById(R.id.edt_weibo_content)).setText("Lost my keys");
        publisher.findViewById(R.id.header_right).performClick();

        // The refused text is kept as exactly one draft.
        AppHosts.idleUntil(() -> WeiboDraftDao.getInstance().getDraftCount() == 1);
        assertEquals("Lost my keys", WeiboDraftDao.getInstance().queryDraftList().get(0).getContent());
        // The feed ends up empty, so the refused weibo does not stay listed.
        AppHosts.idleUntil(() -> WeiboFeedTest.contents(list).isEmpty());

        // an empty weibo is not sent at all
        CreateWeiboActivity empty = openPublisher(feed);
        // Sends from a publisher whose content field was never touched.
        empty.findViewById(R.id.header_right).performClick();
        // An empty content is answered with the please_input_content toast.
        assertEquals(empty.getString(R.string.please_input_content), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The publisher stays open, so the user can still type.
        assertTrue(!empty.isFinishing());
    }
}
