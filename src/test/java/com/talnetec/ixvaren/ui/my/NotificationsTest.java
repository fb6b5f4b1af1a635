package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.ui.my.notification.AtMeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J11: @me lists the weibos that name the user, and only those. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    private User me;

    @Before
    public void setUp() throws Exception {
        me = AccountHosts.signIn();
    }

    @Test
    public void atMeListsTheWeibosNamingMe() throws Exception {
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        home.addWeibo(2, 11, "@" + me.getUserName() + " the lab opens at nine");
        home.addWeibo(2, 11, "Lab notes for everyone");
        AtMeActivity atMe = Robolectric.buildActivity(AtMeActivity.class).setup().get();
        ListView lv = atMe.findViewById(R.id.lv_atme);
        AppHosts.idleUntil(() -> lv.getAdapter() != null
                && lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
        assertEquals(1, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
        Weibo w = (Weibo) lv.getAdapter().getItem(lv.getHeaderViewsCount());
        assertEquals("@" + me.getUserName() + " the lab opens at nine", w.getContent());
    }
}
