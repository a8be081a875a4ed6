/*
 * Forwards each call to paho's MqttAndroidClient and keeps no state. Mqtt gets a client from
 * getMqttClient and passes it back into every later call. MqttException from paho goes on to the
 * caller unchanged.
 */
package lanvibex;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * The calls that Mqtt makes on paho's Android client: it makes the client, subscribes, publishes
 * text and disconnects.
 */
public class PahoMqttClient {

    public MqttAndroidClient getMqttClient(Context context, String brokerUrl, String clientId) {
        return new MqttAndroidClient(context, brokerUrl, clientId);
    }

    public void subscribe(MqttAndroidClient client, String topic, int qos) throws MqttException {
        client.subscribe(topic, qos);
    }

    public void publishMessage(MqttAndroidClient client, String msg, int qos, String topic)
            throws MqttException, UnsupportedEncodingException {
        // The text is encoded as UTF-8 so non-ASCII command text survives. The checked
        // UnsupportedEncodingException comes from getBytes(String).
        MqttMessage message = new MqttMessage(msg.getBytes("UTF-8"));
        message.setQos(qos);
        client.publish(topic, message);
    }

    public void disconnect(MqttAndroidClient client) throws MqttException {
        client.disconnect();
    }
}
