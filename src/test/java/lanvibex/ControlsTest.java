/*
 * Clicks each control as a user would and checks its state cycle, the drawable it shows and
 * whether it enables Send. Each test gets a fresh activity from Host.start. Drawables are compared
 * by the resource id Robolectric records when it creates them.
 */
package lanvibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The controls on MainActivity's screen, clicked as the user clicks them.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    MainActivity activity;
    View send;

    @Before
    public void start() throws Exception {
        activity = Host.start();
        send = activity.findViewById(R.id.send);
    }

    /**
     * Returns the resource id the shadow recorded when the drawable was inflated.
     */
    static int drawn(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void outputSwitchCyclesUntilItsDoorOpenerTakesIt() {
        ToggleBtnTriStates output = activity.findViewById(R.id.output);
        CheckBoxTriStates doorOpener = activity.findViewById(R.id.door_opener);
        // A fresh output switch shows the intermediate drawable, and nothing has enabled Send yet.
        assertEquals(R.drawable.tri_state_toggle_btn_intermidiate, drawn(output.getBackground()));
        assertFalse(send.isEnabled());

        // The first click goes CHECKED and enables Send. Later clicks alternate between UNCHECKED
        // and CHECKED and never return to the intermediate state.
        output.performClick();
        assertEquals(ToggleBtnTriStates.CHECKED, output.getState());
        assertEquals(R.drawable.tri_state_toggle_btn_on, drawn(output.getBackground()));
        assertTrue(send.isEnabled());
        output.performClick();
        assertEquals(ToggleBtnTriStates.UNCHECKED, output.getState());
        assertEquals(R.drawable.tri_state_toggle_btn_off, drawn(output.getBackground()));
        output.performClick();
        assertEquals(ToggleBtnTriStates.CHECKED, output.getState());

        // Checking the linked door opener forces output UNCHECKED, gives it the door-opener
        // drawable and disables it.
        doorOpener.performClick();
        assertEquals(CheckBoxTriStates.CHECKED, doorOpener.getState());
        assertEquals(ToggleBtnTriStates.UNCHECKED, output.getState());
        assertEquals(R.drawable.tri_state_toggle_btn_off_door_opener, drawn(output.getBackground()));
        assertFalse(output.isEnabled());
    }

    @Test
    public void checkBoxCyclesOnClickAndTakesAnyStateWithout() {
        CheckBoxTriStates box = activity.findViewById(R.id.device_name_status);
        // setState accepts a value outside the named states; 5 falls back to the plain rounded
        // background, and no click means Send stays disabled.
        box.setState(5);
        assertEquals(5, box.getState());
        assertEquals(R.drawable.rounded_corner_btn, drawn(box.getBackground()));
        assertFalse(send.isEnabled());

        // Starting from UNCHECKED makes the next click land on CHECKED.
        box.setState(CheckBoxTriStates.UNCHECKED);
        box.performClick();
        assertEquals(CheckBoxTriStates.CHECKED, box.getState());
        assertEquals(R.drawable.ic_tri_state_chk_box_checked, drawn(box.getButtonDrawable()));
        assertEquals(R.drawable.rounded_corner_btn_green, drawn(box.getBackground()));
        // Clicking this status box enables Send even though Send never reads it.
        assertTrue(send.isEnabled());
        box.performClick();
        assertEquals(CheckBoxTriStates.UNCHECKED, box.getState());
        assertEquals(R.drawable.ic_tri_state_chk_box_unchecked, drawn(box.getButtonDrawable()));
        assertEquals(R.drawable.rounded_corner_btn_red, drawn(box.getBackground()));
    }

    @Test
    public void muteSwitchCyclesWithoutWaitingToSend() {
        TriStateTglBtnForMute mute = activity.findViewById(R.id.mute);
        assertEquals(R.drawable.mute_unknown, drawn(mute.getBackground()));
        // The cycle starts at UNMUTE, then MUTE.
        mute.performClick();
        assertEquals(TriStateTglBtnForMute.UNMUTE, mute.getState());
        assertEquals(R.drawable.un_mute, drawn(mute.getBackground()));
        mute.performClick();
        assertEquals(TriStateTglBtnForMute.MUTE, mute.getState());
        assertEquals(R.drawable.mute, drawn(mute.getBackground()));
        // Unlike the other controls, these clicks leave Send disabled.
        assertFalse(send.isEnabled());
    }

    @Test
    public void settingsFieldMarksItsStatusWhileEditedWhenFocused() {
        EditTextWithUpdateListener name = activity.findViewById(R.id.device_name);
        CheckBoxTriStates status = activity.findViewById(R.id.device_name_status);
        status.setState(CheckBoxTriStates.CHECKED);
        // Without focus, a text change leaves the status as it is.
        name.setText("lanvibex-2");
        assertEquals(CheckBoxTriStates.CHECKED, status.getState());

        // Focus is required before edits start marking the status.
        assertTrue(name.requestFocus());
        name.setText("lanvibex-3");
        assertEquals(CheckBoxTriStates.UNCHECKED, status.getState());
        // Returning to the text held before focus marks CHECKED again, so the status follows a
        // comparison with a kept value, not just the fact of an edit.
        name.setText("lanvibex-2");
        assertEquals(CheckBoxTriStates.CHECKED, status.getState());
    }
}
