/*
 * Immutable topic and payload pair; the test posts one on EventBus to have the service publish
 * that text.
 */
package work.labradors.android.mqtt.model;

public class Publication {

    private final String topic;
    private final String payload;

    public Publication(String topic, String payload) {
        this.topic = topic;
        this.payload = payload;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayload() {
        return payload;
    }
}
