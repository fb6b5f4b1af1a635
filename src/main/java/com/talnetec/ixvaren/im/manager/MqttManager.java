/*
 * Keeps an MQTT client connected to one broker and subscribed to a fixed set of topics, and
 * forwards each arriving message body to EventBus as a HandlePushedMessageEvent. A manager is made
 * only through Builder. start then launches a worker thread that sleeps on its own monitor until
 * tryConnect wakes it, and each wake makes one connect-and-subscribe attempt. Failed attempts and
 * lost connections schedule delayed messages on a Handler whose handleMessage calls tryConnect
 * again, so every retry travels Handler, tryConnect, worker. The connection flags are shared by
 * the worker, the Handler's thread and the Paho callback thread. stop cancels the worker, clears
 * pending retries and disconnects in a background task.
 */
package com.talnetec.ixvaren.im.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.ixvaren.android.utils.NetworkDetector;

import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.ui.teaching.event.HandlePushedMessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.greenrobot.eventbus.EventBus;

/*
 * 对MQTT的封装
 */
public class MqttManager {

    /**
     * These are the what codes for mqttConnectionTryingHandler. Every one of them ends in
     * tryConnect; the code only picks the log line.
     */
    private static final int WHAT_DEVICE_CONNECTIVITY_ACTIVE = 16;
    private static final int WHAT_TIMED_CONNECT = 17;
    private static final int WHAT_WAIT_SERVER_AVAILABLE = 18;
    public static final int WHAT_SCREEN_ON = 19;
    private static final int WHAT_CONVERSATION_ACTIVITY_ACTIVE = 20;
    private String tag;

    private MqttClient mqttClient;
    private MqttConnectOptions mqttConnectOptions;
    private Context context;

    /**
     * isConnecting is true only while the worker is inside an attempt. mqttConnected is set after
     * a successful subscribe and cleared on failure, on connectionLost and in stop.
     */
    private boolean isConnecting = false;
    private boolean mqttConnected = false;

    private String brokerUrl;

    private String mqttClientId;

    /**
     * Both are in seconds, as MqttConnectOptions expects.
     */
    private int keepAliveIntervalTime;
    private int requestTimeOutTime;

    /**
     * Parallel arrays: topicArray[i] is subscribed with qosArray[i], and Builder.addTopic keeps
     * both lengths equal.
     */
    private String[] topicArray;
    private int[] qosArray;

    private MqttConnectionTryingThread mqttConnectionTryingThread;

    private MqttManager(Context context) {
        this.context = context;
    }

    /**
     * Handler() binds to the Looper of the thread that builds the manager, i.e. the thread calling
     * Builder.create. That thread needs a Looper, and every retry's tryConnect runs on it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mqttConnectionTryingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_DEVICE_CONNECTIVITY_ACTIVE:
                    tryConnect("---TRYCONNECT FOR DEVICE CONNECTIVITY ACTIVE");
                    break;
                case WHAT_TIMED_CONNECT:
                    tryConnect("---TRYCONNECT FOR MQTTExcepiton TIMED CONNECT");
                    break;
                case WHAT_WAIT_SERVER_AVAILABLE:
                    tryConnect("---TRYCONNECT FOR MQTTExcepiton REASONCODE = 3");
                    break;
                case WHAT_SCREEN_ON:
                    tryConnect("---TRYCONNECT FOR SCREEN ON");
                    break;
                case WHAT_CONVERSATION_ACTIVITY_ACTIVE:
                    tryConnect("---TRYCONNECT FOR CONVERTATION ACTIVITY ACTIVE");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run before tryConnect, because tryConnect synchronizes on this thread object and throws
     * NullPointerException while the field is null.
     */
    public void start() {
        mqttConnectionTryingThread = new MqttConnectionTryingThread();
        mqttConnectionTryingThread.start();
    }

    /**
     * Does not connect by itself; it wakes the worker thread. A wake sent while the worker is
     * not waiting (e.g. just after start) is kept for its next pass.
     */
    public void tryConnect(String log) {
        printLog(log);
        // Each of these checks returns early without waking the worker. With no network, the next
        // attempt has to come from a later tryConnect call.
        if (!NetworkDetector.isNetworkAvailable(context)) {
            printLog("---NETWORD_IS_NOT_AVAILABLE, CANCEL_CONNECT");
            return;
        }
        if (isConnecting) {
            printLog("---MQTT_IS_CONNECTING, CANCEL_CONNECT");
        }
        if (mqttConnected) {
            printLog("---MQTT_IS_CONNECTED, CANCEL_CONNECT");
            return;
        }
        // Also checks the client itself, covering the case where the mqttConnected flag lags
        // behind the client's real state.
        if (mqttClient != null && mqttClient.isConnected()) {
            printLog("---MQTT_IS_CONNECTED, CANCEL_CONNECT");
            return;
        }

        // wait/notify require holding the worker's monitor, and setting the flag under it covers
        // the gap between the worker's flag check and its wait.
        synchronized (mqttConnectionTryingThread) {
            mqttConnectionTryingThread.wakePending = true;
            mqttConnectionTryingThread.notify();
        }

    }

    public void stop() {

        //让线程停止
        if (mqttConnectionTryingThread != null) {
            // cancelled is set before notify, so the woken worker sees it and returns instead of
            // making another attempt.
            mqttConnectionTryingThread.setCancelled(true);
            synchronized (mqttConnectionTryingThread) {
                mqttConnectionTryingThread.notify();
            }
        }

        //将handler发送的消息清除
        mqttConnectionTryingHandler.removeMessages(WHAT_TIMED_CONNECT);
        // Only these two retry codes are removed. The 2000 ms retry queued by connectionLost is
        // also WHAT_TIMED_CONNECT, so it is cleared here too.
        mqttConnectionTryingHandler.removeMessages(WHAT_WAIT_SERVER_AVAILABLE);
        // Without a live connection there is nothing to disconnect, so stop ends here.
        if (!mqttConnected) {
            return;
        }
        mqttConnected = false;
        //将mqtt连接断开
        if (mqttClient != null) {
            // The disconnect runs in an EasyLocalTask's doInBackground rather than directly in
            // stop. disconnect(0) gives in-flight work no quiesce time.
            new EasyLocalTask<Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        mqttClient.disconnect(0);
                    } catch (MqttException e) {
                    } finally {
                        try {
                            mqttClient.disconnect(0);
                        } catch (MqttException e) {
                        }
                    }
                    return null;
                }

            }.execute();
        }
    }

    // 尝试连接到mqtt服务器的线程
    private class MqttConnectionTryingThread extends Thread {
        private boolean cancelled = false;
        /**
         * Counts consecutive failures other than broker-unavailable, and resets to 0 on a
         * successful attempt.
         */
        private int tryingTimes = 0;
        private boolean wakePending = false;

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            super.run();
            while (true) {
                synchronized (this) {
                    try {
                        // Waits only when no wake is pending and the thread is not cancelled. An
                        // InterruptedException is ignored and treated like a wake, so the loop
                        // still reaches the checks below.
                        if (!wakePending && !cancelled)
                            wait();
                    } catch (InterruptedException e) {

                    }
                    // Clearing the flag here makes several tryConnect calls during one attempt
                    // collapse into a single further pass.
                    wakePending = false;
                }

                if (cancelled)
                    return;
                // A wake kept from while it was connecting finds it connected.
                if (mqttConnected)
                    continue;

                try {
                    isConnecting = true;
                    // A new client is built for every attempt, and its in-flight message state is
                    // kept only in memory.
                    mqttClient = new MqttClient(brokerUrl, mqttClientId,
                            new MemoryPersistence());
                    mqttClient.setCallback(new PushCallback());
                    mqttConnectOptions = new MqttConnectOptions();
                    // With cleanSession false, the broker keeps subscriptions and queued messages
                    // for this client id between connections, which only helps if mqttClientId
                    // stays the same.
                    mqttConnectOptions.setCleanSession(false);
                    mqttConnectOptions
                            .setKeepAliveInterval(keepAliveIntervalTime);
                    mqttConnectOptions
                            .setConnectionTimeout(requestTimeOutTime);// 连接超时
                    printLog("---MQTT IS CONNECTING---URL---" + brokerUrl);
                    mqttClient.connect(mqttConnectOptions);
                    // Subscribe runs right after connect, and a failure in either lands in the
                    // same catch, so both count as one failed attempt.
                    mqttClient.subscribe(topicArray, qosArray);
                    mqttConnected = true; // 连接状态置为true
                    for (int i = 0; i < topicArray.length; i++)
                        printLog("------TOPIC---" + topicArray[i] + "---QOS---"
                                + qosArray[i]);

                    printLog("---MQTT CONNECT_SUCCESS");
                    tryingTimes = 0;
                } catch (MqttException e) {
                    mqttConnected = false; // 连接状态置为false
                    printLog("---MQTT CONNECTED_FAILURE");

                    // Broker-unavailable failures wait 45000 ms each time and leave tryingTimes
                    // untouched. Other failures retry after 1000 ms for the first three in a row,
                    // then every 1800000 ms. E.g. failures 1, 2 and 3 retry after 1 s and failure
                    // 4 after 30 min, until a success resets the count.
                    if (e.getReasonCode() != MqttException.REASON_CODE_BROKER_UNAVAILABLE) {
                        tryingTimes++;
                        if (tryingTimes <= 3) {
                            mqttConnectionTryingHandler.sendEmptyMessageDelayed(
                                    WHAT_TIMED_CONNECT,
                                    1000L);
                        } else {
                            mqttConnectionTryingHandler.sendEmptyMessageDelayed(
                                    WHAT_TIMED_CONNECT,
                                    1800000L);
                        }
                    } else {
                    	/*
                         * MqttException.getReasonCode为3代表服务不可用，
                         * 此时等待一段时间后再重新连接
                         */
                        mqttConnectionTryingHandler.sendEmptyMessageDelayed(
                                WHAT_WAIT_SERVER_AVAILABLE,
                                45000L);
                    }
                } finally {
                    // Runs on success and failure alike, so isConnecting never stays true after an
                    // attempt ends.
                    isConnecting = false;
                }
            }
        }
    }

    /**
     * Paho calls these methods on its own callback thread, not on the worker or the Handler
     * thread.
     */
    private class PushCallback implements MqttCallback {
        @Override
        public void connectionLost(Throwable cause) {
            // 失去连接时，置mqttConnected的状态为false,并开始重新联接
            mqttConnected = false;
            // A lost connection is retried after 2000 ms through the normal tryConnect path, which
            // skips the attempt while the network is down.
            mqttConnectionTryingHandler.sendEmptyMessageDelayed(
                    WHAT_TIMED_CONNECT, 2000L);
        }

        // 接收到消息的处理
        @Override
        public void messageArrived(String topic, MqttMessage message)
                throws Exception {
            // Only the payload text is passed on. The topic is dropped, so subscribers cannot tell
            // which subscribed topic a message came from.
            String messageBody = message.toString();
            printLog("MESSAGE_ARRIVED=" + messageBody);
            EventBus.getDefault().post(new HandlePushedMessageEvent(messageBody));
        }

        // 发送完消息的处理
        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {

        }
    }

    // 设置心跳间隔时间
    public void setKeepAliveIntervalTime(int keepAliveIntervalTime) {
        // Takes effect on the next attempt, since the worker builds fresh options each time.
        // Unlike Builder.create, this setter does not replace 0 with a default.
        this.keepAliveIntervalTime = keepAliveIntervalTime;
    }

    // 设置请求超时的时间
    public void setRequestTimeOutTime(int requestTimeOutTime) {
        this.requestTimeOutTime = requestTimeOutTime;
    }

    /**
     * If setLogTag was never called, the tag is null and prints as "null" through string
     * concatenation.
     */
    private void printLog(String msg) {
        System.out.println(tag + " : " + msg);
    }

    /**
     * MQTT quality-of-service levels. addTopic takes a raw int, which getValue supplies for each
     * level.
     */
    public enum Qos {
        AT_MOST_ONCE(0),
        AT_LEAST_ONCE(1),
        EXACTLY_ONCE(2);

        private int value;

        Qos(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Collects broker, client id, log tag and topics, and create copies them into a new
     * MqttManager, whose constructor is private.
     */
    public static class Builder {
        private Context context;

        private final static int DEFAULE_KEEP_ALIVE_INTERVAL_TIME = 30;
        private final static int DEFAULT_REQUEST_TIME_OUT_TIME = 10;
        private String tag;

        private String brokerUrl;

        private String mqttClientId;

        private int keepAliveIntervalTime = DEFAULE_KEEP_ALIVE_INTERVAL_TIME;
        private int requestTimeOutTime = DEFAULT_REQUEST_TIME_OUT_TIME;

        private List<String> topicList = new ArrayList<>();
        private List<Integer> qosList = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLogTag(String tag) {
            this.tag = tag;
            return this;
        }


        public Builder setBrokerUrl(String brokerUrl) {
            this.brokerUrl = brokerUrl;
            return this;
        }

        public Builder setClientId(String clientId) {
            this.mqttClientId = clientId;
            return this;
        }

        /**
         * Topic and qos are appended in the same call, keeping their indexes aligned. Adding the
         * same topic twice gives two entries.
         */
        public Builder addTopic(String topic, int qos) {
            topicList.add(topic);
            qosList.add(qos);
            return this;
        }

        public MqttManager create() {
            MqttManager manager = new MqttManager(context);
            manager.tag = tag;
            manager.brokerUrl = brokerUrl;
            manager.mqttClientId = mqttClientId;
            // A 0 value falls back to the default, so a keep-alive of 0 becomes 30 s and a timeout
            // of 0 becomes 10 s.
            manager.keepAliveIntervalTime = keepAliveIntervalTime == 0 ? DEFAULE_KEEP_ALIVE_INTERVAL_TIME : keepAliveIntervalTime;
            manager.requestTimeOutTime = requestTimeOutTime == 0 ? DEFAULT_REQUEST_TIME_OUT_TIME : requestTimeOutTime;

            // The arrays are sized from the lists at create time, so topics added to the Builder
            // afterwards do not reach this manager.
            manager.topicArray = new String[topicList.size()];
            for (int i = 0; i < topicList.size(); i++) {
                manager.topicArray[i] = topicList.get(i);
            }

            manager.qosArray = new int[qosList.size()];
            for (int i = 0; i < qosList.size(); i++) {
                manager.qosArray[i] = qosList.get(i);
            }
            return manager;
        }

    }
}
