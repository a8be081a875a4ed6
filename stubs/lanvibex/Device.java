package lanvibex;

import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stand-in for the embedded device, which can't be had here. Over the MQTT server it takes each
 * command "name=value" from the app's PubTopic, keeps the value and answers on SubTopic from what
 * it keeps; unless silent. On the Wi-Fi it answers the app's DNS-SD search, made through
 * Robolectric's NsdManager, with its service name, 127.0.0.1 and its port.
 */
public class Device implements MqttCallback {
    static final String SERVICE_TYPE = "_http._tcp.";
    final Map<String, String> state = new ConcurrentHashMap<>();
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean silent;
    final NsdServiceInfo service = new NsdServiceInfo();
    MqttAsyncClient client;
    String answerTopic;

    public Device(String name, int port) throws UnknownHostException {
        service.setServiceName(name);
        service.setServiceType(SERVICE_TYPE);
        service.setHost(InetAddress.getByName("127.0.0.1"));
        service.setPort(port);
    }

    public void connect(String url, String commandTopic, String answerTopic) throws MqttException {
        this.answerTopic = answerTopic;
        client = new MqttAsyncClient(url, "device-" + service.getServiceName(), new MemoryPersistence());
        client.setCallback(this);
        client.connect().waitForCompletion();
        client.subscribe(commandTopic, 2).waitForCompletion();
    }

    public void publish(String text) throws MqttException {
        client.publish(answerTopic, text.getBytes(StandardCharsets.UTF_8), 2, false);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws MqttException {
        String[] pair = message.toString().split("=", 2);
        received.add(message.toString());
        state.put(pair[0], pair.length > 1 ? pair[1] : "");
        if (!silent)
            publish(pair[0] + "=" + state.get(pair[0]));
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Waits up to 5 s for the app's discovery, then is found by it and answers its resolve.
     */
    public void announce(NsdManager nsd) throws InterruptedException {
        for (NsdManager.DiscoveryListener listener : discoveries(nsd))
            listener.onServiceFound(service);
        List<NsdManager.ResolveListener> resolves = shadowOf(nsd).getResolveListeners(service);
        for (NsdManager.ResolveListener listener : resolves == null ? new ArrayList<NsdManager.ResolveListener>() : resolves)
            listener.onServiceResolved(service);
    }

    /**
     * Leaves the Wi-Fi while the app is searching.
     */
    public void leave(NsdManager nsd) throws InterruptedException {
        for (NsdManager.DiscoveryListener listener : discoveries(nsd))
            listener.onServiceLost(service);
    }

    List<NsdManager.DiscoveryListener> discoveries(NsdManager nsd) throws InterruptedException {
        for (int i = 0; i < 250 && !isSearched(nsd); i++)
            Thread.sleep(20);
        return isSearched(nsd) ? shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE) : new ArrayList<NsdManager.DiscoveryListener>();
    }

    public static boolean isSearched(NsdManager nsd) {
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners(SERVICE_TYPE);
        return listeners != null && !listeners.isEmpty();
    }
}
