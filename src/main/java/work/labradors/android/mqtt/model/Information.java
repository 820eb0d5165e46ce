/*
 * Immutable connection settings: broker URI, client id, timeout and keep-alive values, credentials
 * and the topics to follow, all fixed by the constructor. The test posts one as a sticky EventBus
 * event and waits for the service to log a successful connect.
 */
package work.labradors.android.mqtt.model;

import java.util.List;

public class Information {

    private final String serverURI;
    private final String clientId;
    private final int timeout;
    private final int keepAlive;
    private final String username;
    private final String password;
    /**
     * Stored by reference as passed, not copied, so changes made through the caller's list or
     * through getTopics show up here.
     */
    private final List<String> topics;

    public Information(String serverURI, String clientId, int timeout, int keepAlive,
                       String username, String password, List<String> topics) {
        this.serverURI = serverURI;
        this.clientId = clientId;
        this.timeout = timeout;
        this.keepAlive = keepAlive;
        this.username = username;
        this.password = password;
        this.topics = topics;
    }

    public String getServerURI() {
        return serverURI;
    }

    public String getClientId() {
        return clientId;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getTopics() {
        return topics;
    }
}
