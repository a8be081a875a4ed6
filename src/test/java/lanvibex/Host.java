package lanvibex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.URI;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import io.moquette.broker.Server;
import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What Android and the network do for the app, here under Robolectric: the MQTT server (Moquette)
 * at the address of the app's setting, paho's MqttService bound as Android binds it, the phone's
 * Wi-Fi, and the main looper run while the network answers.
 */
class Host {
    static Server broker;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void startBroker() throws Exception {
        if (broker != null)
            return;
        URI url = URI.create(app().getString(R.string.mqtt_url));
        Properties config = new Properties();
        config.setProperty("host", url.getHost());
        config.setProperty("port", String.valueOf(url.getPort()));
        config.setProperty("persistence_enabled", "false");
        config.setProperty("allow_anonymous", "true");
        broker = new Server();
        broker.startServer(config);
    }

    static void stopBroker() {
        broker.stopServer();
        broker = null;
    }

    /**
     * The device stand-in on the MQTT server, with the service name that the settings field holds.
     */
    static Device device() throws Exception {
        startBroker();
        Device device = new Device(app().getString(R.string.device_name), 80);
        device.connect(app().getString(R.string.mqtt_url), app().getString(R.string.pub_topic), app().getString(R.string.sub_topic));
        return device;
    }

    static void wifiOn() {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    static MainActivity start() throws Exception {
        startBroker();
        MqttService service = Robolectric.setupService(MqttService.class);
        Intent intent = new Intent().setClassName(app(), MqttService.class.getName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), MqttService.class), service.onBind(intent));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the main looper until done holds, for at most 10 s.
     */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
