/*
 * Runs the app's single screen and hands its state to the other classes through static fields,
 * which onCreate fills before anything else can use them. onCreate reads the settings from string
 * resources, links the controls, makes the MQTT wrapper and starts a deep DNS-SD search. Send
 * queues changed controls as command/value pairs in DeviceCommands and publishes only the head
 * pair through PrepareMsg, which starts a blocking answer timer. check_mesage stops that timer
 * when the device speaks. Search results come back through updateScanBtnState, which switches to
 * the UI thread.
 */
package lanvibex;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;

import java.util.ArrayList;

/**
 * The app's one screen: the device's controls, the link to the MQTT server and the search for the
 * device on the Wi-Fi. Its static members are what the other classes call.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Milliseconds PrepareMsg's timer waits for the device's answer; with TICK it counts 10 ticks.
     */
    static final long ANSWER_TIME = 10000;
    /**
     * Milliseconds for search(false), from the Scan button: 15 ticks of TICK.
     */
    static final long SCAN_TIME = 15000;
    /**
     * Milliseconds for search(true), the start-up search: 30 ticks.
     */
    static final long DEEP_SCAN_TIME = 30000;
    static final long TICK = 1000;

    /**
     * The latest created activity; every static helper below dereferences it, so calling them
     * before onCreate throws NullPointerException.
     */
    public static MainActivity context;
    /**
     * Server address, filled from the mqtt_url string resource in onCreate.
     */
    public static String MqttUrl;
    /**
     * 1 while the user has the server link switched on.
     */
    public static int MqttIsUp = 0;
    /**
     * Topic the device answers on; ServerTest's device publishes here.
     */
    public static String SubTopic;
    /**
     * Topic the device takes commands from.
     */
    public static String PubTopic;
    public static mNsd myMnsd;
    /**
     * [0] commands and [1] their values. The head pair is the one waiting for the device's answer.
     */
    public static ArrayList<String>[] DeviceCommands;
    /**
     * Created once per onCreate with a freshly generated client id.
     */
    static Mqtt mqtt;
    /**
     * Replaced by each PrepareMsg; check_mesage stops whichever timer is current.
     */
    static DownTimer answerTimer;
    /**
     * Replaced by each search that passes the Wi-Fi check; updateScanBtnState stops it once the
     * device is found.
     */
    static DownTimer scanTimer;

    ToggleBtnTriStates output;
    CheckBoxTriStates doorOpener;
    TriStateTglBtnForMute mute;
    EditTextWithUpdateListener deviceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        MqttUrl = getString(R.string.mqtt_url);
        SubTopic = getString(R.string.sub_topic);
        PubTopic = getString(R.string.pub_topic);
        // Both lists are always appended together in Send, so an index names the same pair in
        // each.
        DeviceCommands = new ArrayList[]{new ArrayList<String>(), new ArrayList<String>()};

        output = findViewById(R.id.output);
        doorOpener = findViewById(R.id.door_opener);
        mute = findViewById(R.id.mute);
        // Linked both ways, so checking the door opener can force output to UNCHECKED and disable
        // it, as ControlsTest shows.
        output.DoorOpener = doorOpener;
        doorOpener.myParent = output;
        deviceName = findViewById(R.id.device_name);
        // The status checkbox passed here is what focused edits of the name mark unchecked or
        // checked.
        deviceName.setMembers(deviceName, getString(R.string.device_name), findViewById(R.id.device_name_status),
                EditTextWithUpdateListener.DEVICE_SERIAL, EditTextWithUpdateListener.IN_PHONE, "device_name");

        mqtt = new Mqtt(MqttClient.generateClientId());
        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before Connect is called; ServerTest's teardown reads it to
                // decide whether a disconnect is still needed.
                MqttIsUp = 1;
                mqtt.Connect();
            }
        });
        findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MqttIsUp = 0;
                mqtt.disconnetc_mqtt();
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Send();
            }
        });
        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service name is taken from the field at click time, so an edited name is
                // what the search looks for.
                myMnsd.updateServiceName(deviceName.getText().toString());
                search(false);
            }
        });

        myMnsd = new mNsd(deviceName.getText().toString());
        // A deep search at start-up; without Wi-Fi it only shows the toast.
        search(true);
    }

    @Override
    protected void onDestroy() {
        myMnsd.release();
        super.onDestroy();
    }

    /**
     * A deep search re-associates the Wi-Fi first. Without Wi-Fi the user is told and no timer
     * starts.
     */
    void search(boolean deep) {
        // A false result means no Wi-Fi, so neither the dialog nor the timer is created.
        if (!myMnsd.DiscoverService(deep)) {
            toast("وای فای متصل نیست. تلفن همراه را به وای فای دستگاه متصل کنید.");
            return;
        }
        // The non-cancelable dialog stays up while the timer runs; the last argument picks what
        // the timer does at its end. For example, search(false) waits 15000 ms in 1000 ms ticks
        // and uses STOP_MNSD_DISCOVERING.
        scanTimer = new DownTimer(waitDialog("در حال جستجوی دستگاه ..."), deep ? DEEP_SCAN_TIME : SCAN_TIME, TICK,
                "دستگاه پیدا نشد", "دستگاه پیدا شد",
                deep ? DownTimer.DEEP_MNSD_DISCOVERING : DownTimer.STOP_MNSD_DISCOVERING);
        scanTimer.StartTimer();
    }

    /**
     * Queues a pair for each control that is not UNKNOW and sends the head, unless a pair is
     * already waiting for its answer.
     */
    void Send() {
        if (!mqtt.IsConnected()) {
            toast("ارتباط با سرور برقرار نیست");
            return;
        }
        // The queue state is captured before queueing. If a pair is already waiting, the new pairs
        // only join the queue, and the pair already waiting keeps the head.
        boolean idle = DeviceCommands[0].isEmpty();
        // This order fixes the send order. Output CHECKED and mute clicked once, with the door
        // opener UNKNOW, queue OUTPUT=1 then MUTE=1.
        String[] commands = {"OUTPUT", "DOOR_OPENER", "MUTE"};
        int[] states = {output.getState(), doorOpener.getState(), mute.getState()};
        for (int i = 0; i < commands.length; i++) {
            if (states[i] != CheckBoxTriStates.UNKNOW) {
                DeviceCommands[0].add(commands[i]);
                DeviceCommands[1].add(String.valueOf(states[i]));
            }
        }
        // The button stays off until a control change calls SetWaitForUserAction.
        findViewById(R.id.send).setEnabled(false);
        if (idle && !DeviceCommands[0].isEmpty())
            PrepareMsg(DeviceCommands[0].get(0), DeviceCommands[1].get(0));
    }

    static AlertDialog waitDialog(String text) {
        return new AlertDialog.Builder(context).setMessage(text).setCancelable(false).show();
    }

    /**
     * The timer starts before publishing, so an answer that arrives fast finds this timer to stop.
     * The payload is "command=value", e.g. "OUTPUT=1".
     */
    public static void PrepareMsg(String command, String value) {
        answerTimer = new DownTimer(waitDialog("در انتظار پاسخ دستگاه ..."), ANSWER_TIME, TICK,
                "دستگاه پاسخ نداد", "پاسخ دستگاه دریافت شد", DownTimer.NOTHING);
        answerTimer.StartTimer();
        mqtt.publishMessage("MainActivity", command + "=" + value);
    }

    /**
     * Shows the device's message. While a pair waits, the message is its answer.
     */
    public static void check_mesage(String message) {
        ((TextView) context.findViewById(R.id.device)).setText(message);
        // A message that arrives while nothing waits is only displayed.
        if (!DeviceCommands[0].isEmpty())
            answerTimer.StopTimer();
    }

    /**
     * A control was changed and not sent yet.
     */
    public static void SetWaitForUserAction() {
        context.findViewById(R.id.send).setEnabled(true);
    }

    public static void SetServerStatus(String status) {
        ((TextView) context.findViewById(R.id.server_status)).setText(status);
    }

    public static void SetModemToDefault() {
        context.doorOpener.setState(CheckBoxTriStates.UNKNOW);
        context.output.setState(ToggleBtnTriStates.UNKNOW);
        // Re-enabled because a checked door opener leaves output disabled.
        context.output.setEnabled(true);
        context.mute.setState(TriStateTglBtnForMute.UNKNOW);
        ((TextView) context.findViewById(R.id.device)).setText("");
    }

    /**
     * state 1: found, -1: lost or failed, -2: the deep search ended. NSD calls this from its own
     * thread.
     */
    public static void updateScanBtnState(final int state, boolean deep) {
        // NSD callbacks run off the main thread, and views may only be touched on it.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Button scan = context.findViewById(R.id.scan);
                switch (state) {
                    case 1:
                        scan.setText("دستگاه: " + mNsd.GetIp() + ":" + mNsd.GetPort());
                        scanTimer.StopTimer();
                        break;
                    case -2:
                        // Only the deep search's end stops discovery here.
                        myMnsd.stopDiscovery();
                        scan.setText("دستگاه پیدا نشد، دوباره جستجو کنید");
                        break;
                    // Covers -1 and any other value.
                    default:
                        scan.setText("دستگاه در دسترس نیست، دوباره جستجو کنید");
                }
            }
        });
    }

    public static void updatePrefrence(String file, int key, String value) {
        // The int key is stored as its decimal string; SearchTest reads the device IP from key "0"
        // in file "SETTING".
        context.getSharedPreferences(file, MODE_PRIVATE).edit().putString(String.valueOf(key), value).apply();
    }

    public static void MsgBox(String title, String text) {
        // A null listener means the button only dismisses the box.
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).setPositiveButton("باشه", null).show();
    }

    public static void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void log(String text) {
        Log.d("lanvibex", text);
    }
}
