/*
 * Starts each test with the broker running, the device client subscribed and the app connected.
 * The setup waits through Host.await until the status shows the connected text. Commands go out
 * one pair at a time. The device echoes each one unless silent, and main-looper time is advanced
 * to run answer timers out. Teardown disconnects whichever side is still connected.
 */
package lanvibex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The link to the MQTT server and the commands to the device stand-in, from
 * MainActivity's own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    MainActivity activity;
    Device device;
    TextView status;

    @Before
    public void connect() throws Exception {
        device = Host.device();
        activity = Host.start();
        status = activity.findViewById(R.id.server_status);
        activity.findViewById(R.id.connect).performClick();
        assertTrue(Host.await(() -> status.getText().toString().equals("وصل")));
    }

    @After
    public void disconnect() throws Exception {
        // Some tests have already disconnected the app, so the flag decides whether the button is
        // pressed again.
        if (MainActivity.MqttIsUp == 1)
            activity.findViewById(R.id.disconnect).performClick();
        if (device.client.isConnected())
            device.client.disconnect().waitForCompletion();
    }

    TextView deviceText() {
        return activity.findViewById(R.id.device);
    }

    @Test
    public void connectSubscribesAndTheDeviceIsHeard() throws Exception {
        assertEquals(1, MainActivity.MqttIsUp);
        assertEquals("برقراری ارتباط با سرور با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
        // The device publishes on the app's SubTopic, and the text reaches the device view.
        device.publish("OUTPUT=0");
        assertTrue(Host.await(() -> deviceText().getText().toString().equals("OUTPUT=0")));
    }

    @Test
    public void changedControlsAreSentOneAfterAnother() throws Exception {
        // One click on output and one on mute queue OUTPUT=1 and MUTE=1; Send is disabled right
        // after.
        activity.findViewById(R.id.output).performClick();
        activity.findViewById(R.id.mute).performClick();
        activity.findViewById(R.id.send).performClick();
        assertFalse(activity.findViewById(R.id.send).isEnabled());

        // The queue empties only after both pairs are answered in order. The device echoes each
        // pair, so its view ends on the last one, MUTE=1.
        assertTrue(Host.await(() -> MainActivity.DeviceCommands[0].isEmpty()));
        assertEquals(Arrays.asList("OUTPUT=1", "MUTE=1"), device.received);
        assertEquals("MUTE=1", deviceText().getText().toString());
        assertEquals(DownTimer.TIMER_STOPED, DownTimer.getState());
    }

    @Test
    public void withoutAnAnswerTheTimerEndsAndTheNextPairGoesOut() throws Exception {
        // A silent device records the commands but never answers, so the first pair's timer has to
        // run out.
        device.silent = true;
        activity.findViewById(R.id.output).performClick();
        activity.findViewById(R.id.mute).performClick();
        activity.findViewById(R.id.send).performClick();
        assertTrue(Host.await(() -> device.received.size() == 1));

        // Advancing 10000 ms ends the answer timer with the no-answer toast, and then the MUTE
        // pair is published as the second message.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(MainActivity.ANSWER_TIME));
        assertEquals("دستگاه پاسخ نداد", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.await(() -> device.received.size() == 2));
        // The OUTPUT pair has left the head; MUTE/1 now waits for its answer.
        assertEquals(Arrays.asList("MUTE", "1"), Arrays.asList(MainActivity.DeviceCommands[0].get(0), MainActivity.DeviceCommands[1].get(0)));
    }

    @Test
    public void disconnectPutsTheControlsBack() {
        ToggleBtnTriStates output = activity.findViewById(R.id.output);
        output.performClick();
        // The text is set by hand to check that disconnect clears it.
        deviceText().setText("OUTPUT=1");
        activity.findViewById(R.id.disconnect).performClick();
        assertEquals(0, MainActivity.MqttIsUp);
        assertEquals("قطع", status.getText().toString());
        assertEquals(ToggleBtnTriStates.UNKNOW, output.getState());
        assertEquals("", deviceText().getText().toString());
    }

    @Test
    public void aLostServerIsShown() throws Exception {
        // Stopping the broker under a live connection must show the lost status and its toast.
        Host.stopBroker();
        try {
            assertTrue(Host.await(() -> status.getText().toString().equals("قطع")));
            assertEquals("ارتباط با سرور قطع شد", ShadowToast.getTextOfLatestToast());
        } finally {
            // Host keeps one static broker, so the broker is restarted here even when an assertion
            // fails and later tests need it.
            Host.startBroker();
        }
    }
}
