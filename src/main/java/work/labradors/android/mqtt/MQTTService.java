/*
 * Bridges an MQTT broker and the app's EventBus from a started, unbound Android service. Once
 * started it registers for events, and a sticky Information event supplies the broker URI, client
 * id, credentials, timeouts and topics. The handler tears down any previous client, then builds
 * and connects a new one with the service as the connect listener, so each successful connect
 * subscribes every configured topic at QoS 1. Incoming messages are reposted as EmqMessage events,
 * and Publication events are published through the current client.
 */
package work.labradors.android.mqtt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import work.labradors.android.mqtt.model.EmqMessage;
import work.labradors.android.mqtt.model.Information;
import work.labradors.android.mqtt.model.Publication;

public class MQTTService extends Service implements IMqttActionListener {

    public static final String TAG = MQTTService.class.getSimpleName();
    /**
     * Replaced on every Information event; the callback and listener read this field, so they act
     * on the current client.
     */
    private MqttAndroidClient client;
    private MqttConnectOptions conOpt;
    /**
     * Topics from the latest Information, read by onSuccess after each connect to subscribe again.
     */
    private List<String> topics;

    /**
     * Sticky delivery hands over the last stickily posted Information as soon as the service
     * registers, even if it was posted before the service started.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onInformation(Information connection) {
        Log.e(TAG, "接收到消息...");
        try {
            if (client != null) {
                // The old client is released and disconnected so it is not left attached to the
                // broker alongside the new one.
                client.unregisterResources();
                client.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        client = new MqttAndroidClient(MQTTService.this, connection.getServerURI(),
                connection.getClientId());
        client.setCallback(mqttCallback);
        conOpt = new MqttConnectOptions();
        // A clean session makes the broker drop earlier subscriptions, which is why subscribing is
        // repeated on each successful connect.
        conOpt.setCleanSession(true);
        conOpt.setConnectionTimeout(connection.getTimeout());
        conOpt.setKeepAliveInterval(connection.getKeepAlive());
        conOpt.setUserName(connection.getUsername());
        conOpt.setPassword(connection.getPassword().toCharArray());
        conOpt.setAutomaticReconnect(true);
        topics = connection.getTopics();

        try {
            // After a connect, subscribing happens in onSuccess; only an already connected client
            // subscribes directly here.
            if (!client.isConnected()) {
                client.connect(conOpt, null, MQTTService.this);
            } else {
                for (String topic : topics)
                    client.subscribe(topic, 1);
            }
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "连接异常...." + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPublishMessage(Publication message) {
        try {
            // The payload is encoded with the platform default charset, and the MqttMessage keeps
            // its default QoS and retain settings.
            client.publish(message.getTopic(), new MqttMessage(message.getPayload().getBytes()));
        } catch (MqttException e) {
            e.printStackTrace();
            Log.i(TAG, "catch a exception: " + e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (client != null) {
                client.unregisterResources();
                client.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "catch a exception", e);
        }
        // Unregistering stops events from reaching a destroyed service.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind; the service is driven only by start requests and
        // EventBus events.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on every start request, and EventBus rejects registering the same
        // subscriber twice, so this check keeps repeated starts harmless.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        Log.e(TAG, "启动services...");
        return super.onStartCommand(intent, flags, startId);
    }

    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void messageArrived(String topic, MqttMessage message) {
            // Decoded with the platform default charset only for the log line; subscribers receive
            // the raw MqttMessage.
            String msgStr = new String(message.getPayload());
            EmqMessage msg = new EmqMessage();
            msg.setTopic(topic);
            msg.setMqttMessage(message);
            EventBus.getDefault().post(msg);
            Log.i(TAG, "receive a message :" + msgStr);
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            Log.d(TAG, "发送完成: " + token.toString());
        }

        @Override
        public void connectionLost(Throwable cause) {
            try {
                // Passing this service as the listener makes onSuccess resubscribe to topics
                // after the reconnect.
                client.connect(conOpt, null, MQTTService.this);
                client.setCallback(mqttCallback);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onSuccess(IMqttToken asyncActionToken) {
        Log.i(TAG, "connect success ");
        try {
            for (String topic : topics)
                client.subscribe(topic, 1);
        } catch (MqttException e) {
            e.printStackTrace();
            Log.e(TAG, "catch a exception 2", e);
        }
    }

    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        // A failed connect is only logged; no retry is started here.
        Log.e(TAG, "catch a exception 3", exception);
    }
}
