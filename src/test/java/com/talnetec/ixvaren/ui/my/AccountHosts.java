package com.talnetec.ixvaren.ui.my;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.Oauth2Biz;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.Auth;
import com.talnetec.ixvaren.model.Token;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.stub.AccountHandlers;
import com.talnetec.ixvaren.stub.BackendStub;
import com.talnetec.ixvaren.stub.StubStore;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** The backend stand-in at the app's address and the seed student signed in the way LoginActivity does it. */
public final class AccountHosts {

    public BackendStub backend;
    public AccountHandlers account;
    public User me;

    public static AccountHosts start() throws Exception {
        AccountHosts h = new AccountHosts();
        h.backend = new BackendStub(8080, StubStore.load(Paths.get(BackendStub.DEFAULT_SEED)));
        h.account = AccountHandlers.of(h.backend);
        User login = new User("student01", "student01pw");
        Token token = Oauth2Biz.accessToken(login);
        h.me = UserBiz.getUserInfo(token.getAccessToken());
        App.cacheAuthInfo(new Auth(token.getAccessToken(), h.me), true);
        AppLocalCache.savePassword("student01pw");
        AppLocalCache.setLogin();
        return h;
    }

    public void stop() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
