/*
 * Checks the Topics app. It opens from the pinned apps grid on the home tab, which leads to
 * `TopicActivity` with a hot-topic grid and a topic list, and a hot topic then opens
 * `TopicWeiboActivity`. Weibos seeded through `HomeHandlers` supply the `#name#` tags the screens
 * group by. `items` reads models from either a bare or a header-wrapped `ZYAdapter`. Two edge
 * cases are also covered: searching before topics have loaded, and a newly published weibo
 * arriving at an empty topic screen through an `EventBus` event.
 */
package com.talnetec.ixvaren.ui.home.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Topic;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.HomeTabTest;
import com.talnetec.ixvaren.ui.home.app.topic.ChooseTopicActivity;
import com.talnetec.ixvaren.ui.home.app.topic.TopicActivity;
import com.talnetec.ixvaren.ui.home.app.topic.TopicWeiboActivity;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateWeiboEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** The Topics app lists the #topics# of the weibos and opens a topic's weibos. */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    private static List<BaseModel> items(ListAdapter a) {
        // A `ListView` with headers wraps its adapter while a `GridView` does not. Unwrapping only
        // when wrapped lets this one helper serve both.
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        return ((ZYAdapter) a).getBaseModelList();
    }

    @Test
    public void topicsListTheWeibosTopicsAndOpenTheirWeibos() throws Exception {
        SignIn.seedUser();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // Two weibos tag exams and one tags sports, so two distinct topics are expected.
        home.addWeibo(2, 1, "Revise early #exams#");
        home.addWeibo(2, 1, "Team trials on Monday #sports#");
        home.addWeibo(1001, 1, "Library hours for #exams# week");

        BaseActivity host = HomeTabTest.host();
        GridView pinned = HomeTabTest.showHomeTab(host);
        int i = HomeTabTest.names(pinned).indexOf("Topics");
        // The grid is clicked with a null view, and the cell index is passed as both position and
        // id.
        pinned.performItemClick(null, i, i);
        TopicActivity topics = Robolectric.buildActivity(TopicActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        GridView hot = (GridView) topics.findViewById(R.id.gv_hot_topic);
        // Two hot cells are expected, one per distinct topic.
        AppHosts.idleUntil(() -> hot.getAdapter() != null && hot.getAdapter().getCount() == 2);
        ListView list = (ListView) topics.findViewById(R.id.lv_topics);
        AppHosts.idleUntil(() -> items(list.getAdapter()).size() == 2);
        // In the topic list, exams sits at index 1, and its row shows the text of the last exams
        // weibo added.
        Topic exams = (Topic) items(list.getAdapter()).get(1);
        assertEquals("exams", exams.getName());
        assertEquals("Library hours for #exams# week", exams.getWeiboContent());

        // The test does not pin the order of the hot grid, so it uses cell 0 if that cell is exams
        // and cell 1 otherwise.
        int examsCell = ((Topic) items(hot.getAdapter()).get(0)).getName().equals("exams") ? 0 : 1;
        hot.performItemClick(null, examsCell, examsCell);
        Intent open = shadowOf(topics).getNextStartedActivity();
        // The topic is passed with its `#` marks still attached.
        assertEquals("#exams#", open.getStringExtra("topic"));
        TopicWeiboActivity weibos = Robolectric.buildActivity(TopicWeiboActivity.class, open).setup().get();
        ListView lv = (ListView) weibos.findViewById(R.id.lv_topic_weibo);
        // Both exams weibos are listed, and the last one added comes first.
        AppHosts.idleUntil(() -> lv.getAdapter() != null && items(lv.getAdapter()).size() == 2);
        assertEquals("Library hours for #exams# week", ((Weibo) items(lv.getAdapter()).get(0)).getContent());
    }

    @Test
    public void typingATopicKeyBeforeTheTopicsLoadShowsNoRows() throws Exception {
        SignIn.seedUser();
        // With the backend stopped the topics never arrive, so the search runs against an empty,
        // unloaded set.
        hosts.backend().stop(); // the topics never come
        ChooseTopicActivity choose = Robolectric.buildActivity(ChooseTopicActivity.class).setup().get();
        ((EditText) choose.findViewById(R.id.edt_search_topic_key)).setText("exa");
        // The adapter already exists and simply has no rows; a missing adapter would make
        // `getCount` throw.
        assertEquals(0, ((ListView) choose.findViewById(R.id.lv_topics)).getAdapter().getCount());
    }

    @Test
    public void theFirstWeiboPublishedForAnEmptyTopicIsListed() throws Exception {
        SignIn.seedUser();
        // The screen is opened directly on `#chess#`, which no seeded weibo carries, so its list
        // starts empty.
        TopicWeiboActivity weibos = Robolectric.buildActivity(TopicWeiboActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), TopicWeiboActivity.class).putExtra("topic", "#chess#")).setup().get();
        ListView lv = (ListView) weibos.findViewById(R.id.lv_topic_weibo);
        // The list's private `isRefreshing` flag is read by reflection. The test waits for the
        // first load to end so that its result cannot land after the posted event.
        AppHosts.idleUntil(() -> !(Boolean) ReflectionHelpers.getField(lv, "isRefreshing"));
        Weibo weibo = new Weibo();
        weibo.setContent("Who plays #chess#?");
        // The new weibo is given the user's default organization as its company.
        weibo.setCompanyId(App.getCurrentUser().getDefaultOrg().getId());
        // The event is flagged as a new publish, and the count is checked straight after the post
        // with no wait.
        EventBus.getDefault().post(new InsertOrUpdateWeiboEvent(weibo).setPublishNewWeiboOperate(true));
        assertEquals(1, items(lv.getAdapter()).size());
    }
}
