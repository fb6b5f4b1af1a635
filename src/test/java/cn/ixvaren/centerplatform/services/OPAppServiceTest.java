/*
 * Tests OPAppService.getOPAppList against the local server. A signed-in user gets only their own
 * apps, in the server's order, with fields and category mapped. A call without a token raises
 * OPTokenException and reports through the invalid-auth callback. A stopped server raises
 * OPException with the timeout message.
 */
package cn.ixvaren.centerplatform.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.ixvaren.centerplatform.OPServerTestBase;
import cn.ixvaren.centerplatform.R;
import cn.ixvaren.centerplatform.exceptions.OPException;
import cn.ixvaren.centerplatform.exceptions.OPTokenException;
import cn.ixvaren.centerplatform.model.OPApp;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OPAppServiceTest extends OPServerTestBase {

    @Test
    public void listsTheAppsOfTheSignedInUser() throws Exception {
        // From the assertions below, addApp takes the user, app id, name, recommend flag, category
        // id, category name and category order.
        server.addApp("ann", "a1", "Timetable", 1, "7", "Study", 2)
                .addApp("ann", "a2", "Library", 0, "8", "Campus", 1)
                .addApp("bob", "b1", "Payroll", 0, "9", "Work", 1);
        // Only ann's apps should come back; bob's app is there to show that other users' apps are
        // filtered out.
        signIn("ann", "pw-ann");

        List<OPApp> apps = OPAppService.getOPAppList();

        assertEquals(2, apps.size());
        OPApp first = apps.get(0);
        assertEquals("a1", first.getAppId());
        assertEquals("Timetable", first.getAppName());
        // The entry URL is an absolute address on the server's base.
        assertEquals(server.getBaseUrl() + "app/page?app_id=a1", first.getEntryUrl());
        assertEquals(1, first.getRecommend());
        // Only the prefix is checked, which shows the logo is an absolute address on the same
        // server.
        assertTrue(first.getLogo().startsWith(server.getBaseUrl()));
        OPApp.OPAppCategory category = first.getCategoryList().get(0);
        assertEquals("7", category.getId());
        assertEquals("Study", category.getName());
        assertEquals(2, category.getOrder());
        assertEquals("Library", apps.get(1).getAppName());
    }

    @Test
    public void refusedTokenAndUnreachableServerBecomeOPExceptions() throws Exception {
        try {
            // Nobody has signed in yet, so the request carries no valid token.
            OPAppService.getOPAppList();
            fail("no signed-in user");
        } catch (OPTokenException expected) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.op_token_exception), expected.getAlertMessage());
        }
        // The refused token also fires the callback exactly once with the server's message.
        assertEquals(Collections.singletonList("access token is invalid or expired"), invalidAuthMessages);

        signIn("ann", "pw-ann");
        // Stopping the server after signing in makes the next call fail at the connection, so an
        // OPException with the timeout text is expected, not a token error.
        server.stop();
        try {
            OPAppService.getOPAppList();
            fail("server is down");
        } catch (OPException expected) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.op_socket_timeout_error_message), expected.getAlertMessage());
        }
    }
}
