package com.talnetec.ixvaren.ui.message.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonalLetterJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** J2: a chat opened from a user's card; the typed letter reaches the addressee's topic. */
    @Test
    public void sendsLetterToUser() throws Exception {
        SignIn.seedUser();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommonOperation.sendPersonalLetter(from, new User(2, "Teacher Lin", ""));
        Intent intent = shadowOf(from).getNextStartedActivity();
        PersonalLetterListActivity chat = Robolectric.buildActivity(PersonalLetterListActivity.class, intent).setup().get();
        FloatingSoftKeyboardView keyboard = chat.findViewById(com.talnetec.ixvaren.R.id.floating_soft_keyboard_view);
        keyboard.getEtContent().setText("hello teacher");
        chat.send();
        AppHosts.idleUntil(() -> !hosts.store().pushes().isEmpty());
        List<JsonObject> pushes = hosts.store().pushes();
        assertEquals("talnetec/uid_2", pushes.get(0).get("topic").getAsString());
        JsonObject letter = pushes.get(0).getAsJsonObject("payload").getAsJsonObject("data");
        assertEquals("hello teacher", letter.get("content").getAsString());
        assertEquals(1001, letter.get("from_uid").getAsInt());
    }
}
