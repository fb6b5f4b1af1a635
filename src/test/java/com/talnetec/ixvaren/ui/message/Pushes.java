package com.talnetec.ixvaren.ui.message;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.im.service.IMService;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.ui.teaching.event.HandlePushedMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Hands the backend stand-in's pushes to a running IMService the way MqttManager's callback does
 * (a HandlePushedMessageEvent with the payload), without a broker.
 */
public final class Pushes {

    private Pushes() {
    }

    /** A second teacher, Wang Fang (id 3), on the stand-in. */
    public static void addWangFang(AppHosts hosts) {
        JsonObject wang = hosts.store().user(2).deepCopy();
        wang.addProperty("id", 3);
        wang.addProperty("username", "Wang Fang");
        wang.addProperty("code", "T0003");
        hosts.store().putUser(wang);
    }

    /** Creates IMService for the signed-in user (it registers the processors). */
    public static IMService startIm() {
        return Robolectric.buildService(IMService.class).create().get();
    }

    /** Posts a form to one of the stand-in's control routes (stub/...), standing for another client; the reply body. */
    public static String post(AppHosts hosts, String path, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(hosts.backend().getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) throw new AssertionError(path + " answered " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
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
