// Stand-in for the app's backend server: publishes its pushes through a paho MQTT client (QoS 1, not retained).
package com.talnetec.ixvaren.stub;

import org.eclipse.paho.client.mqttv3.IMqttClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * A test hands it the client it connected to its broker; main() connects one itself.
 */
public class PahoPublisher implements StubPublisher {

    private final IMqttClient client;

    public PahoPublisher(IMqttClient client) {
        this.client = client;
    }

    /** Connects a client of its own to the broker (e.g. tcp://127.0.0.1:1883). */
    public static PahoPublisher connect(String brokerUrl, String clientId) throws MqttException {
        MqttClient client = new MqttClient(brokerUrl, clientId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        client.connect(options);
        return new PahoPublisher(client);
    }

    @Override
    public void publish(String topic, byte[] payload) throws Exception {
        client.publish(topic, payload, 1, false);
    }

    public IMqttClient getClient() {
        return client;
    }
}
