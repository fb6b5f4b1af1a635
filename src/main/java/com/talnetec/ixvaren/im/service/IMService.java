/*
 * An Android service that parses pushed JSON messages and passes them on, and keeps one or more
 * MQTT connections open while a user is logged in. It registers with the default EventBus. Its
 * subscriber methods all run on the main thread, and they either route pushed messages to the
 * MessageProcessorManager, forward notification and activity-status requests to their managers, or
 * ask each open connection to reconnect. The shared state is the list of MqttManager instances.
 * onCreate adds the main connection, each teaching event adds another, and onDestroy stops every
 * one after unregistering from the bus.
 */
package com.talnetec.ixvaren.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.ixvaren.android.utils.Installation;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.im.event.OnStartManageTeachingMqttEvent;
import com.talnetec.ixvaren.im.manager.DeviceStatusManager;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.manager.MessageProcessorManager;
import com.talnetec.ixvaren.im.manager.MqttManager;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.HandlePushedMessageEvent;
import com.talnetec.ixvaren.ui.teaching.event.NetWorkChangeEvent;
import com.talnetec.ixvaren.ui.teaching.event.ScreenStatusChangeEvent;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateIMRelatedActivityStatusEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class IMService extends Service {
    private static final String TAG = "IMService";
    private IMRelatedActivityStatusManager activityStatusManager;
    private MessageNotificationManager messageNotificationManager;
    private MessageProcessorManager messageProcessorManager;
    private DeviceStatusManager deviceStatusManager;
    /**
     * Holds every MqttManager this service started, in start order. The reconnect handlers and
     * onDestroy each walk all entries.
     */
    private List<MqttManager> mqttManagerList;


    /**
     * Expects JSON with a type string, a data object, and optional integer flags
     * notification_enabled and sound_enabled. A missing type or data key throws JSONException,
     * which is only logged, so that message is dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handlePushedMessageEvent(final HandlePushedMessageEvent event) {
        // Messages that arrive after logout are dropped before any parsing.
        if (!AppLocalCache.isLogin()) {
            printLog("用户已经退出登录了，不再处理推送消息");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(event.getMessage());
            String type = jsonObject.getString("type");
            JSONObject msgObject = jsonObject.getJSONObject("data");

            // Notification defaults to on. For example, notification_enabled 0 turns it off, while
            // 1 or any other positive value keeps it on.
            boolean isNotifyEnable = true;
            if (jsonObject.has("notification_enabled")) {
                 isNotifyEnable = jsonObject.getInt("notification_enabled") > 0;
            }
            // Sound stays off whenever the global sound setting is off, whatever the message says.
            // With the setting on, sound defaults to on, and sound_enabled 0 turns it off for this
            // one message.
            boolean isNotifySoundEnable = false;
            if (AppLocalCache.getGlobalMessageIfNotifySound()) {
                isNotifySoundEnable = true;
                if (jsonObject.has("sound_enabled")) {
                    isNotifySoundEnable = jsonObject.getInt("sound_enabled") > 0;
                }
            }

            messageProcessorManager.processMessage(type, msgObject, isNotifyEnable, isNotifySoundEnable);
        } catch (JSONException e) {
            printLog("JSON异常!! " + e.getMessage());
        }
    }


    @Override
    public void onCreate() {
        printLog("onCreate");

        // Registration comes before the user check. On the early stopSelf path, onDestroy's
        // unregister still has a matching register.
        EventBus.getDefault().register(this);

        activityStatusManager = IMRelatedActivityStatusManager.getInstance();
        messageNotificationManager = MessageNotificationManager.getInstance();
        messageProcessorManager = new MessageProcessorManager(this);

        // The list is created before the user check, so the reconnect handlers and onDestroy see
        // an empty list rather than null if the service stops early.
        mqttManagerList = new ArrayList<>();
        MqttManager mqttManager;

        // Without a current user there is no id or code for the client id or topics. The service
        // stops, and deviceStatusManager stays null, which onDestroy checks.
        if (App.getCurrentUser() == null) {
            stopSelf();
            return;
        }

        // The client id is the user code followed by the installation id; for example, code ab12
        // and installation id x9 give ab12x9. It subscribes at at-least-once QoS to a user-id
        // topic, a user-code topic and a shared Android topic.
        mqttManager = new MqttManager.Builder(this)
                .setLogTag(TAG)
                .setBrokerUrl(AppConfig.IM_URL)
                .setClientId(App.getCurrentUser().getCode() + Installation.id(App.getAppContext()))
                .addTopic("talnetec/uid_" + App.getCurrentUser().getId(), MqttManager.Qos.AT_LEAST_ONCE.getValue())
                .addTopic("talnetec/code_" + App.getCurrentUser().getCode(), MqttManager.Qos.AT_LEAST_ONCE.getValue())
                .addTopic("talnetec.android", MqttManager.Qos.AT_LEAST_ONCE.getValue())
                .create();
        mqttManager.start();
        mqttManagerList.add(mqttManager);

        // Obtained last, and only when a user exists.
        deviceStatusManager = DeviceStatusManager.getInstance(this);
    }

    /**
     * 开启教学联系Mqtt连接
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartManageTeachingMqttEvent(OnStartManageTeachingMqttEvent event) {
        // Builds a separate connection to the teaching broker. Its client id is the user id plus
        // the installation id, and it subscribes to one topic keyed by user code. Each event
        // builds and starts a new manager; none already in the list is reused.
        MqttManager mqttManager = new MqttManager.Builder(this)
                .setLogTag("Teaching_IM")
                .setBrokerUrl(AppConfig.TEACHING_IM_URL)
                .setClientId(App.getCurrentUser().getId() + Installation.id(this))
                .addTopic("immu/mooc/code/" + App.getCurrentUser().getCode()
                        , MqttManager.Qos.AT_LEAST_ONCE.getValue())
                .create();
        mqttManager.start();
        mqttManagerList.add(mqttManager);

        mqttManager.tryConnect("---TRYCONNECT FOR START_MANAGE_TEACHING_MQTT");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetWorkChangeEvent(NetWorkChangeEvent event) {
        // Every connection in the list, main and teaching alike, is asked to reconnect. The string
        // only labels the attempt.
        for (MqttManager mqttManager : mqttManagerList) {
            mqttManager.tryConnect("---TRYCONNECT FOR DEVICE CONNECTIVITY ACTIVE");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenStatusChangeEvent(ScreenStatusChangeEvent event) {
        // 设备屏幕状态为点亮时，尝试重连
        if (!event.isScreenOff()) {
            for (MqttManager mqttManager : mqttManagerList) {
                mqttManager.tryConnect("---TRYCONNECT FOR SCREEN ON");
            }
        }
    }

    /**
     * 清除移除指定消息通知请求
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clearNotificationEvent(ClearNotificationEvent event) {
        messageNotificationManager.clearNotification(event.getNotificationType(),
                event.getNotificationId());
    }

    /**
     * 更新与IM相关的Activity类的当前状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateIMRelatedActivityStatus(UpdateIMRelatedActivityStatusEvent event) {
        activityStatusManager.update(event.getStatus());
    }

    /**
     * 显示推送消息通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showPushedMessageNotificationEvent(ShowPushedMessageNotificationEvent event) {
        // This service is passed as the context the notification manager uses to show the
        // notification.
        messageNotificationManager.showNotification(this, event.getType()
                , event.getMsgObject(), event.isNotificationEnable(), event.isSoundEnable());
    }

    @Override
    public void onDestroy() {
        printLog("onDestroy");

        // Null when onCreate stopped early because there was no current user.
        if (deviceStatusManager != null) {
            deviceStatusManager.stopManager();
        }

        // Unregistering first means no further event reaches a handler that would act on the
        // managers being stopped below.
        EventBus.getDefault().unregister(this);

        if (mqttManagerList != null) {
            for (MqttManager mqttManager : mqttManagerList) {
                mqttManager.stop();
            }
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the null binder gives clients no interface, so the service
        // runs only when started.
        return null;
    }


    /**
     * Writes to standard output with the TAG prefix, for example "IMService : onCreate".
     */
    public static void printLog(String text) {
        System.out.println(TAG + " : " + text);
    }


}
