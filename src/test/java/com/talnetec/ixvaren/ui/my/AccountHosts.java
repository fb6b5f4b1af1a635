package com.talnetec.ixvaren.ui.my;

import android.util.DisplayMetrics;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.stub.AccountHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

/** The account area's start: the seed student signed in, and what MainActivity records on its way up. */
public final class AccountHosts {

    private AccountHosts() {
    }

    /** Signs the seed user in (SignIn) and records the screen size as MainActivity does (it stays behind its signature check here). */
    public static User signIn() throws Exception {
        User me = SignIn.seedUser().getUser();
        DisplayMetrics dm = App.getAppContext().getResources().getDisplayMetrics();
        App.setScreenWidth(dm.widthPixels);
        App.setScreenHeight(dm.heightPixels);
        return me;
    }

    /** What the backend stand-in kept of the account area's calls. */
    public static AccountHandlers account(AppHosts hosts) {
        return AccountHandlers.of(hosts.backend());
    }
}
