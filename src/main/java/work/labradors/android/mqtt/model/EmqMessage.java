/*
 * Mutable holder that pairs a topic string with a paho MqttMessage; the test's subscriber reads
 * both to record each delivery as topic plus payload text.
 */
package work.labradors.android.mqtt.model;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class EmqMessage {

    private String topic;
    private MqttMessage mqttMessage;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public MqttMessage getMqttMessage() {
        return mqttMessage;
    }

    public void setMqttMessage(MqttMessage mqttMessage) {
        this.mqttMessage = mqttMessage;
    }
}
