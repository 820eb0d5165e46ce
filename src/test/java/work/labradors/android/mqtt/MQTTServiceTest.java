/*
 * Robolectric tests that drive MQTTService only through EventBus: a sticky Information starts a
 * connection, a Publication asks it to publish, and each incoming EmqMessage lands in received.
 * They need an MQTT broker on the loopback address that accepts the tester credentials.
 * Connections are counted from the service's log lines, and await pumps the paused main looper so
 * paho's service callbacks can run. setUp binds paho's service by hand before each test, and
 * tearDown unregisters every started service and clears sticky events so one test's Information
 * cannot reach the next.
 */
package work.labradors.android.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import work.labradors.android.mqtt.model.EmqMessage;
import work.labradors.android.mqtt.model.Information;
import work.labradors.android.mqtt.model.Publication;

@RunWith(RobolectricTestRunner.class)
public class MQTTServiceTest {

    private static final String BROKER = "tcp://127.0.0.1:1883";

    /**
     * Each entry is the topic, a space and the payload text, kept in arrival order.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * Every service built by start, kept so tearDown can unregister it from the shared default
     * bus.
     */
    private final List<MQTTService> services = new ArrayList<>();

    @Subscribe
    public void onMessage(EmqMessage message) {
        // Payload bytes are decoded with the platform default charset.
        received.add(message.getTopic() + " " + new String(message.getMqttMessage().getPayload()));
    }

    @Before
    public void setUp() {
        // Robolectric binds no service: hand MqttAndroidClient paho's service as Android would.
        ComponentName paho = new ComponentName(RuntimeEnvironment.getApplication(), MqttService.class);
        Intent intent = new Intent().setComponent(paho);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(paho,
                Robolectric.buildService(MqttService.class, intent).create().get().onBind(intent));
        // Registering the test lets onMessage receive the EmqMessage events posted on the default
        // bus.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        for (MQTTService service : services)
            EventBus.getDefault().unregister(service);
        EventBus.getDefault().unregister(this);
        // A leftover sticky Information would otherwise be delivered to services registered in a
        // later test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void connectsSubscribesPublishesAndReceives() throws Exception {
        start("service-1", "test/a", "test/b");
        // A new Information replaces the client; the old one must stop.
        EventBus.getDefault().postSticky(
                new Information(BROKER, "service-1b", 10, 60, "tester", "secret", Arrays.asList("test/a", "test/b")));
        // One connect success for service-1 and a second for service-1b after the replacement.
        await(() -> connections() == 2);
        EventBus.getDefault().post(new Publication("test/a", "from service"));
        // The service subscribes to test/a, so its own publication comes back to it as the first
        // message.
        await(() -> received.size() == 1);
        publish("other-1", "test/b", "from other");
        await(() -> received.size() == 2);
        assertEquals(Arrays.asList("test/a from service", "test/b from other"), received);
    }

    @Test
    public void reconnectsWithItsOptionsAfterTheConnectionIsLost() throws Exception {
        start("service-2", "test/c");
        // Under MQTT, a second client using the same id makes the broker drop the service's
        // session, so a second connect success shows it reconnected.
        publish("service-2", "test/c", "takes over the client id");
        await(() -> connections() == 2);
        EventBus.getDefault().post(new Publication("test/c", "reconnected"));
        await(() -> received.contains("test/c reconnected"));
    }

    @Test
    public void stopsWithOrWithoutAConnection() throws Exception {
        // No Information is posted before this, so the service is destroyed without ever
        // connecting.
        ServiceController<MQTTService> idle = Robolectric.buildService(MQTTService.class).create().startCommand(0, 1);
        idle.destroy();
        assertFalse(EventBus.getDefault().isRegistered(idle.get()));

        ServiceController<MQTTService> connected = start("service-3", "test/d");
        connected.destroy();
        assertFalse(EventBus.getDefault().isRegistered(connected.get()));
    }

    /** Starts MQTTService twice (it must register once) and waits until it has connected. */
    private ServiceController<MQTTService> start(String clientId, String... topics) throws Exception {
        // EventBus throws when the same subscriber registers twice, so the second start command
        // fails the test if each start registers.
        ServiceController<MQTTService> controller =
                Robolectric.buildService(MQTTService.class).create().startCommand(0, 1).startCommand(0, 2);
        services.add(controller.get());
        // Sticky, so a subscriber that registers later still receives it.
        EventBus.getDefault().postSticky(
                new Information(BROKER, clientId, 10, 60, "tester", "secret", Arrays.asList(topics)));
        await(() -> connections() == 1);
        return controller;
    }

    private static long connections() {
        // Counts lines logged under the service's tag that match exactly, trailing space included;
        // the count only grows, e.g. 1 after start and 2 after a takeover.
        return ShadowLog.getLogsForTag(MQTTService.TAG).stream()
                .filter(log -> log.msg.equals("connect success ")).count();
    }

    private static void publish(String clientId, String topic, String payload) throws Exception {
        // A plain synchronous paho client; null persistence keeps no in-flight state on disk.
        MqttClient client = new MqttClient(BROKER, clientId, null);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("tester");
        options.setPassword("secret".toCharArray());
        client.connect(options);
        // QoS 1 and not retained, so only subscribers connected at this moment receive it.
        client.publish(topic, payload.getBytes(), 1, false);
        client.disconnect();
        client.close();
    }

    /** Runs the paused main looper, where paho's service answers. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds, each running queued main-looper tasks
        // before checking again; the final assert turns a timeout into a failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
