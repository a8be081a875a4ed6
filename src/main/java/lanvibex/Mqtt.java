/*
 * Wraps a Paho Android MQTT client, built by PahoMqttClient with the context and broker URL held
 * in MainActivity, and routes its callbacks back into MainActivity. The constructor builds the
 * client and installs the callback. Connect then starts a connection. On connectComplete the
 * client subscribes to MainActivity.SubTopic at QoS 2 and updates the status, but only while
 * MainActivity.MqttIsUp is 1. Incoming messages reach MainActivity.check_mesage as text,
 * publishMessage sends to MainActivity.PubTopic at QoS 2, and disconnetc_mqtt closes the link and
 * resets the status and modem display.
 */
package lanvibex;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class Mqtt {

    /**
     * Each setMqttAndroidClient call replaces this client, and the callback reads the field when
     * it runs, so later callbacks act on the current client.
     */
    private MqttAndroidClient mqttAndroidClient;
    private PahoMqttClient pahoMqttClient = new PahoMqttClient();

    public Mqtt(String clientID) {
        setMqttAndroidClient(clientID);
    }

    public void setMqttAndroidClient(String ID) {
        mqttAndroidClient = pahoMqttClient.getMqttClient(MainActivity.context, MainActivity.MqttUrl, ID);
            mqttAndroidClient.setCallback(new MqttCallbackExtended() {
                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // MqttIsUp gates both the subscribe and the UI updates, so a completed
                    // connection or automatic reconnect does nothing here when the flag is not 1.
                    if(MainActivity.MqttIsUp == 1) {
                        try {
                            MainActivity.toast("برقراری ارتباط با سرور با موفقیت انجام شد");
                            // Subscribing in this callback rather than in Connect renews the
                            // subscription after every connect and reconnect.
                            pahoMqttClient.subscribe(mqttAndroidClient, MainActivity.SubTopic, 2);
                            MainActivity.SetServerStatus("وصل");
                        } catch (Exception e) {
                            MainActivity.log("Error in connection to broker. Exception: " + e);
                            MainActivity.toast("خطا در برقراری ارتباط با سرور");
                            MainActivity.SetServerStatus("قطع");
                        }
                    }
                }

                @Override
                public void connectionLost(Throwable throwable) {
                    if (MainActivity.MqttIsUp == 1) {
                        MainActivity.toast("ارتباط با سرور قطع شد");
                        MainActivity.SetServerStatus("قطع");
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                    // MqttMessage.toString turns the payload bytes into a string, so check_mesage
                    // gets the raw payload text and not the topic.
                    MainActivity.check_mesage(mqttMessage.toString());
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

                }
            });
    }


    public void disconnetc_mqtt(){
        try {
            // Disconnect is attempted only while connected, but the status and modem reset below
            // run in every case, even when disconnect throws.
            if(pahoMqttClient != null && mqttAndroidClient.isConnected())
                pahoMqttClient.disconnect(mqttAndroidClient);
        } catch (MqttException e) {
            MainActivity.log("Error in disconnecting. Exception : " + e);
        }
        MainActivity.SetServerStatus("قطع");
        MainActivity.SetModemToDefault();
    }


    /**
     * Failures are only printed as stack traces, so the caller cannot tell whether publishing
     * worked.
     */
    public void publishMessage(String Sender,String message) {

        try {
            pahoMqttClient.publishMessage(mqttAndroidClient, message, 2, MainActivity.PubTopic);
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public boolean IsConnected(){
        return mqttAndroidClient.isConnected();
    }

    /**
     * MqttAndroidClient.connect is asynchronous, so true only means the request was issued without
     * an exception; the real result arrives later through connectComplete.
     */
    public boolean Connect(){
        try {
            mqttAndroidClient.connect();
            return true;
        } catch (MqttException e) {
            e.printStackTrace();
            return false;
        }
    }
}
