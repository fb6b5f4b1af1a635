/*
 * Keeps one MQTT subscription to a live room's interaction topic and turns arriving messages into
 * EventBus events. The constructor builds the topic and client id, then starts a worker thread
 * that sleeps until tryConnect wakes it. Each wake-up builds a fresh client, connects and
 * subscribes. Failures and lost connections schedule delayed Handler messages that call tryConnect
 * again, so every retry passes the same network and already-connected checks. mqttConnected is
 * shared by the worker, the MQTT callback and the Handler's thread; disconnect stops the worker
 * and tears the client down on a separate thread.
 */
package com.talnetec.ixvaren.ui.home.app.live.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.ixvaren.android.utils.Installation;
import cn.ixvaren.android.utils.NetworkDetector;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.jobs.event.LiveInteractionMsgArrivedEvent;
import com.talnetec.ixvaren.model.LiveInteractionMessage;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class LiveMqttHelper {

    /**
     * Replaced with a new instance on every connection attempt; disconnect acts on whichever
     * instance was made last.
     */
    private MqttClient mqttClientLive;
    private MqttConnectOptions mqttConnectOptions;
    /**
     * Seconds, passed to the options as the MQTT keep-alive; TIME_OUT is likewise the connect
     * timeout in seconds.
     */
    private final static int KEEP_ALIVE_INTERVAL_TIME = 30;
    private final static int TIME_OUT = 10;

    /**
     * The subject code given to the constructor is appended to this, so each helper subscribes to
     * exactly one topic.
     */
    private final static String TOPIC_PREFIX = "tch/interaction/";


    private Context context;

    private String topic;
    private String clientId;

    private final static String TAG = "直播MQTT";
    private final static int WHAT_DEVICE_CONNECTIVITY_ACTIVE = 16;
    private final static int WHAT_TIMED_CONNECT = 17;
    private final static int WHAT_WAIT_SERVER_AVAILABLE = 18;
    private final static int WHAT_SCREEN_ON = 19;
    private final static int WHAT_CONVERSATION_ACTIVITY_ACTIVE = 20;


    private final static String CLIENT_ID_PREFIX = "cleansession_";
    /**
     * Set by the worker after a successful subscribe and cleared on a failed attempt or a lost
     * connection; while true, tryConnect does not wake the worker.
     */
    private boolean mqttConnected = false;

    public LiveMqttHelper(Context context, String subjectCode) {
        this.context = context;
        this.topic = TOPIC_PREFIX + subjectCode;



        // The worker starts waiting at once; nothing connects until connect() or a scheduled retry
        // wakes it.
        init();
    }


    private void init() {
        // The prefix, the current user's code and the installation id, so one user on one install
        // always gets the same id, and every attempt reuses it.
        clientId = CLIENT_ID_PREFIX + App.getCurrentUser().getCode() + Installation.id(App.getAppContext());
        mqttConnectionTryingThread = new MqttConnectionTryingThread();
        mqttConnectionTryingThread.start();

    }

    /**
     * 尝试连接MQTT服务器
     *
     * @param log 使用者自定义Log
     */
    private void tryConnect(String log) {
        printLog(log);
        // Without a network the wake-up is dropped and nothing is rescheduled here, so a later
        // connect() or Handler message has to try again.
        if (!NetworkDetector.isNetworkAvailable(context))
            return;
        if (mqttConnected)
            return;

        if (mqttClientLive != null && mqttClientLive.isConnected())
            return;

        // A wake-up that arrives while the thread is not in wait() is kept in woken.
        synchronized (mqttConnectionTryingThread) {
            mqttConnectionTryingThread.woken = true;
            mqttConnectionTryingThread.notify();
        }
    }

    /**
     * 连接MQTT服务器
     *
     */
    public void connect() {
        tryConnect("进入直播相关界面，建立消息推送连接");
    }

    /**
     * 断开MQTT服务器连接
     *
     */
    public void disconnect() {
        // Setting cancelled before notify lets the worker skip its wait or leave it and then exit
        // the loop instead of connecting.
        if (mqttConnectionTryingThread != null) {
            mqttConnectionTryingThread.setCancelled(true);
            synchronized (mqttConnectionTryingThread) {
                mqttConnectionTryingThread.notify();
            }
        }

        // Unsubscribe and disconnect are blocking client calls, so they run off the caller's
        // thread; any exception, such as from a client that never connected, is only logged.
        new Thread() {
            @Override
            public void run() {
                try {

                    if (mqttClientLive != null) {

                        mqttClientLive.unsubscribe(topic);
                        mqttClientLive.disconnect();
                    }

                } catch (Exception e) {
                    App.Logger.e(TAG, "", e);
                }
            }
        }.start();
    }

    private MqttConnectionTryingThread mqttConnectionTryingThread;

    /**
     * Built with the default constructor, so it is bound to the looper of the thread that
     * constructs the helper, and every scheduled retry runs tryConnect on that thread.
     */
    private Handler mqttConnectionTryingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DEVICE_CONNECTIVITY_ACTIVE:
                    tryConnect("---------------TRYCONNECT FOR DEVICE CONNECTIVITY ACTIVE-------------------");
                    break;
                case WHAT_TIMED_CONNECT:
                    tryConnect("---------------TRYCONNECT FOR MQTTExcepiton TIMED CONNECT-------------------");
                    break;
                case WHAT_WAIT_SERVER_AVAILABLE:
                    tryConnect("-----------TRYCONNECT FOR MQTTExcepiton REASONCODE = 3--------------");
                    break;
                case WHAT_SCREEN_ON:
                    tryConnect("-----------TRYCONNECT FOR SCREEN ON--------------");
                    break;
                case WHAT_CONVERSATION_ACTIVITY_ACTIVE:
                    tryConnect("-----------TRYCONNECT FOR CONVERTATION ACTIVITY ACTIVE--------------");
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * The single worker that makes every connection attempt, so attempts never overlap; woken is
     * read and cleared under this thread object's monitor.
     */
    private class MqttConnectionTryingThread extends Thread {
        private boolean cancelled = false;
        private boolean woken = false;
        /**
         * Counts consecutive failures other than broker-unavailable; reset to zero on success.
         */
        private int tryingTimes = 0;

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            super.run();

            while (true) {

                synchronized (this) {
                    try {
                        // An if rather than a loop: any notify, including the one from disconnect,
                        // lets the body run once, and clearing woken makes the next pass wait
                        // again.
                        if (!woken && !cancelled) wait();
                    } catch (InterruptedException e) {
                    }
                    woken = false;
                }

                if (cancelled)
                    break;
                MqttException mqttException;
                try {
                    // A new client per attempt with in-memory persistence, so no message state
                    // outlives the process.
                    mqttClientLive = new MqttClient(AppConfig.IM_URL, clientId, new MemoryPersistence());

                    mqttClientLive.setCallback(new PushCallback());
                    mqttConnectOptions = new MqttConnectOptions();


                    // A clean session keeps no subscription on the broker between connections,
                    // which is why subscribe follows every connect.
                    mqttConnectOptions.setCleanSession(true);

                    mqttConnectOptions.setKeepAliveInterval(KEEP_ALIVE_INTERVAL_TIME);
                    mqttConnectOptions.setConnectionTimeout(TIME_OUT);
                    mqttClientLive.connect(mqttConnectOptions);
                    // QoS 1 gives at-least-once delivery, so the same interaction message can
                    // arrive twice.
                    mqttClientLive.subscribe(topic, 1);
                    mqttConnected = true;
                    tryingTimes = 0;
                    printLog("CLIENT_ID= " + clientId + " TOPIC= " + topic);
                    printLog("连接成功!");
                } catch (MqttException exception) {
                    mqttConnected = false;
                    mqttException = exception;
                    // Broker-unavailable failures do not count toward tryingTimes; they always
                    // retry after 45 seconds.
                    if (mqttException.getReasonCode() == MqttException.REASON_CODE_BROKER_UNAVAILABLE) {
                        // 服务器不可用，稍后再试；线程需继续等待唤醒
                        mqttConnectionTryingHandler.sendEmptyMessageDelayed(WHAT_WAIT_SERVER_AVAILABLE, 45000);
                        continue;
                    }
                    tryingTimes++;
                    // Example: failures 1 to 3 retry after 1 second each; failure 4 and later wait
                    // 30 minutes, until a success resets the count to zero.
                    if (tryingTimes <= 3) {
                        mqttConnectionTryingHandler.sendEmptyMessageDelayed(WHAT_TIMED_CONNECT, 1000);
                    } else {
                        mqttConnectionTryingHandler.sendEmptyMessageDelayed(WHAT_TIMED_CONNECT, 30 * 60 * 1000);
                    }

                }

            }


        }
    }


    private class PushCallback implements MqttCallback {
        @Override
        public void connectionLost(Throwable cause) {
            // A dropped connection retries after 2 seconds without touching tryingTimes.
            mqttConnected = false;
            mqttConnectionTryingHandler.sendEmptyMessageDelayed(WHAT_TIMED_CONNECT, 2000);
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            synchronized (this) {
                // Holds the callback thread for up to half a second before each message is
                // handled.
                this.wait(500);
            }
            String payload = message.toString();

            printLog(payload);
            try {
                JSONObject json = new JSONObject(payload);

                // Only the payload's data object is used; a payload that is not valid JSON or
                // lacks it is logged and dropped.
                LiveInteractionMessage interactionMessage = new LiveInteractionMessage(json.getJSONObject("data"));

                // Messages whose uid equals the current user's id are not posted.
                if (interactionMessage.getUid() == App.getCurrentUser().getId())
                    return;

                EventBus.getDefault().post(new LiveInteractionMsgArrivedEvent(interactionMessage));

            } catch (Exception e) {
                App.Logger.e(TAG, "", e);
            }

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }




    private void printLog(String msg) {
        App.Logger.d(TAG, msg);
    }
}
