// Stand-in for the app's backend server: where its pushes go (an MQTT broker, through PahoPublisher, or whatever a test hands it).
package com.talnetec.ixvaren.stub;

/**
 * Publishes one push to a topic. The app's IMService subscribes to talnetec/uid_ID,
 * talnetec/code_CODE and talnetec.android.
 */
public interface StubPublisher {

    void publish(String topic, byte[] payload) throws Exception;
}
