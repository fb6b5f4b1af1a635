/*
 * Subscribes the seed user to the first campus serving the backend lists and stores that serving
 * locally. It then pushes a ServiceApi message for it through stub/service_message. The test waits
 * until the stored serving counts one new message and reads the message's content back from the
 * local message table.
 */
package com.talnetec.ixvaren.im;

import static org.junit.Assert.assertEquals;

import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.stub.BackendStub;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.Pushes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushedServingMessageTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** Serving: a message the account sends to its followers is stored under the subscribed serving and counted unread. */
    @Test
    public void pushedServingMessageIsStoredAndCounted() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        List<BaseModel> all = ServingBiz.retrieveServings(1001, true, 0, "", Integer.MAX_VALUE, "campus", null);
        Serving library = (Serving) all.get(0);
        ServingBiz.subscribe(library.getId(), 1001);
        // Storing the serving locally as well gives the pushed message a serving row whose count
        // can be raised and read.
        ServingDao.getInstance().insertOrUpdateServing(library);

        Pushes.post(hosts, "stub/service_message", "module", "ServiceApi", "service_id", String.valueOf(library.getId()),
                "content", "The library closes at 18:00 today");
        Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0);
        // The count must be exactly 1; a duplicate would take it past 1 and the wait would time
        // out.
        AppHosts.idleUntil(() -> ServingDao.getInstance().getServingById(library.getId()).getNewMessageCount() == 1);
        assertEquals("The library closes at 18:00 today",
                ServingMessageDao.getInstance().getServingMessageList(library.getId(), -1).get(0).getContent());
    }
}
