package com.talnetec.ixvaren.ui.message;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.im.service.IMService;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.ui.teaching.event.HandlePushedMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * Hands the backend stand-in's pushes to a running IMService the way MqttManager's callback does
 * (a HandlePushedMessageEvent with the payload), without a broker.
 */
public final class Pushes {

    private Pushes() {
    }

    /** Creates IMService for the signed-in user (it registers the processors). */
    public static IMService startIm() {
        return Robolectric.buildService(IMService.class).create().get();
    }

    /** Delivers every push to the topic that has not been delivered yet; returns how many. */
    public static int deliver(AppHosts hosts, String topic, int from) {
        List<JsonObject> pushes = hosts.store().pushes();
        int n = 0;
        for (int i = from; i < pushes.size(); i++) {
            if (!pushes.get(i).get("topic").getAsString().equals(topic)) continue;
            EventBus.getDefault().post(new HandlePushedMessageEvent(pushes.get(i).get("payload").toString()));
            n++;
        }
        return n;
    }
}
