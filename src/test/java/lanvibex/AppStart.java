/*
 * Runs one end-to-end pass, and the order of the steps matters. The device and the broker come
 * first and Wi-Fi before the activity, so the start-up deep search is accepted. announce follows
 * start because it waits for the app's discovery listener. Asynchronous results are reached by
 * pumping the main looper in Host.await. Nothing is asserted; the view tree is printed for
 * reading.
 */
package lanvibex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric, with the MQTT server and the device stand-in on this
 * machine and the phone on Wi-Fi. It finds the device, connects, sends the output switch and prints
 * what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device device = Host.device();
        Host.wifiOn();
        MainActivity activity = Host.start();
        device.announce(activity.getSystemService(android.net.nsd.NsdManager.class));
        activity.findViewById(R.id.connect).performClick();
        TextView status = activity.findViewById(R.id.server_status);
        // The connect result arrives asynchronously, so the main looper is pumped until the status
        // shows the connected text.
        Host.await(() -> status.getText().toString().equals("وصل"));
        activity.findViewById(R.id.output).performClick();
        activity.findViewById(R.id.send).performClick();
        // An empty queue means the OUTPUT pair was answered and taken off.
        Host.await(() -> MainActivity.DeviceCommands[0].isEmpty());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        activity.findViewById(R.id.disconnect).performClick();
        // The device client's disconnect is waited for, so the test ends with it finished.
        device.client.disconnect().waitForCompletion();
    }

    /**
     * Walks depth-first, adding two spaces per level. Each line holds the class name, the resource
     * entry name if set, any tri-state value and any TextView text.
     */
    static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID)
            line += " " + view.getResources().getResourceEntryName(view.getId());
        if (view instanceof ToggleBtnTriStates)
            line += " state=" + ((ToggleBtnTriStates) view).getState() + (view.isEnabled() ? "" : " disabled");
        if (view instanceof CheckBoxTriStates)
            line += " state=" + ((CheckBoxTriStates) view).getState();
        if (view instanceof TriStateTglBtnForMute)
            line += " state=" + ((TriStateTglBtnForMute) view).getState();
        if (view instanceof TextView)
            line += " \"" + ((TextView) view).getText() + "\"";
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
