/*
 * Drives the app's search through Robolectric's NsdManager shadow. Host.wifiOn decides whether
 * discovery may start. Device.announce and leave call the listeners the app registered. idleFor
 * advances the main looper to run the scan timers to their end.
 */
package lanvibex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Finding the device stand-in on the Wi-Fi, from start-up and from MainActivity's Scan
 * button.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    MainActivity activity;

    NsdManager nsd() {
        return activity.getSystemService(NsdManager.class);
    }

    Button scan() {
        return activity.findViewById(R.id.scan);
    }

    @Test
    public void theDeepSearchAtStartUpEndsThenScanFindsTheDevice() throws Exception {
        Host.wifiOn();
        activity = Host.start();
        // The test waits until the start-up deep search has registered its discovery listener.
        assertTrue(Host.await(() -> Device.isSearched(nsd())));
        // Advancing 30000 ms runs the deep timer out; its end stops discovery, so no listener
        // remains.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DEEP_SCAN_TIME));
        assertEquals("دستگاه پیدا نشد، دوباره جستجو کنید", scan().getText().toString());
        assertFalse(Device.isSearched(nsd()));

        // The button starts a fresh search, which the device then answers on port 8080.
        scan().performClick();
        new Device(activity.getString(R.string.device_name), 8080).announce(nsd());
        assertEquals("127.0.0.1", mNsd.GetIp());
        assertEquals("127.0.0.1:8080", mNsd.GetUrl());
        assertEquals("دستگاه: 127.0.0.1:8080", scan().getText().toString());
        // The IP found is saved under key "0" in the SETTING preferences.
        assertEquals("127.0.0.1", activity.getSharedPreferences("SETTING", Context.MODE_PRIVATE).getString("0", null));
        // Finding the device stopped the scan timer.
        assertEquals(DownTimer.TIMER_STOPED, DownTimer.getState());
        assertEquals("دستگاه پیدا شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceOfAnotherNameIsNotFound() throws Exception {
        activity = Host.start();
        // Wi-Fi comes on only after start, so the start-up search was refused and only the
        // button's search runs.
        Host.wifiOn();
        scan().performClick();
        // A device with another service name is found but never resolved, so after SCAN_TIME the
        // failure dialog and the not-found toast appear and discovery has stopped.
        new Device("other", 8080).announce(nsd());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(MainActivity.SCAN_TIME));

        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        assertTrue(((TextView) box.findViewById(android.R.id.message)).getText().toString().startsWith("شناسایی دستگاه موفقیت آمیز نبود"));
        assertFalse(Device.isSearched(nsd()));
        assertEquals("دستگاه پیدا نشد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutWifiScanIsRefused() throws Exception {
        // Without wifiOn the button's search is refused before any dialog is built.
        activity = Host.start();
        scan().performClick();
        assertEquals("وای فای متصل نیست. تلفن همراه را به وای فای دستگاه متصل کنید.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aLostDeviceIsShownOnScan() throws Exception {
        activity = Host.start();
        Host.wifiOn();
        scan().performClick();
        // onServiceLost leads to updateScanBtnState's default branch.
        new Device(activity.getString(R.string.device_name), 8080).leave(nsd());
        assertEquals("دستگاه در دسترس نیست، دوباره جستجو کنید", scan().getText().toString());
    }
}
