/*
 * A ToggleButton that keeps its own three-valued state (unknown, unchecked, checked) and picks a
 * background drawable to match it. Each checked change calls MainActivity.SetWaitForUserAction and
 * moves the state: unknown or unchecked become checked, and checked becomes unchecked. A companion
 * CheckBoxTriStates in DoorOpener switches the drawables to a door-opener set. When DoorOpener is
 * checked, updateBtn forces the state to unchecked and disables the button. setState lets other
 * code set the state directly and redraw.
 */
package lanvibex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class ToggleBtnTriStates extends ToggleButton {

    public static final int UNKNOW = -1;
    public static final int UNCHECKED = 0;
    public static final int CHECKED = 1;
    /**
     * Kept apart from the ToggleButton checked flag, and the listener ignores isChecked, so the
     * two can disagree.
     */
    private int state;
    public CheckBoxTriStates DoorOpener;


    public ToggleBtnTriStates(Context context) {
        super(context);
        // DoorOpener has to exist before init runs, because updateBtn reads its state; every
        // constructor repeats this order.
        DoorOpener = new CheckBoxTriStates(context);
        DoorOpener.setState(UNKNOW);
        init();
    }

    public ToggleBtnTriStates(Context context, AttributeSet attrs) {
        super(context, attrs);
        DoorOpener = new CheckBoxTriStates(context);
        DoorOpener.setState(UNKNOW);
        init();
    }

    public ToggleBtnTriStates(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        DoorOpener = new CheckBoxTriStates(context);
        DoorOpener.setState(UNKNOW);
        init();
    }

    private void init() {
        state = UNKNOW;
        updateBtn();
        // OnCheckedChangeListener fires on any checked change, including setChecked from code, not
        // only on taps.
        this.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                MainActivity.SetWaitForUserAction();

                switch (state) {
                    case UNKNOW:
                        state = CHECKED;
                        break;
                    case UNCHECKED:
                        state = CHECKED;
                        break;
                    case CHECKED:
                        state = UNCHECKED;
                        break;
                }
                updateBtn();
            }
        });
    }



    public void updateBtn() {
        int btnBackGroung = R.drawable.tri_state_toggle_btn_intermidiate;
        int btnBackGroung_UNCHECKED = R.drawable.tri_state_toggle_btn_off;
        int btnBackGroung_CHECKED = R.drawable.tri_state_toggle_btn_on;

        // A checked DoorOpener overrides the state. For example, setState(CHECKED) ends as
        // UNCHECKED with the door-opener off drawable and a disabled button, and nothing here
        // enables the button again.
        if (DoorOpener.getState()==CHECKED){
            btnBackGroung = R.drawable.tri_state_toggle_btn_intermidiate_door_opener;
            btnBackGroung_UNCHECKED = R.drawable.tri_state_toggle_btn_off_door_opener;
            btnBackGroung_CHECKED = R.drawable.tri_state_toggle_btn_on_door_opener;
            this.state = UNCHECKED;
            this.setEnabled(false);
        }

        switch (state) {
            // UNKNOW keeps the intermediate drawable, and any value outside the three constants
            // falls to default and shows it too.
            case UNKNOW:
                break;
            case UNCHECKED:
                btnBackGroung = btnBackGroung_UNCHECKED;
                break;
            case CHECKED:
                btnBackGroung = btnBackGroung_CHECKED;
                break;
            default:
                break;
        }
        setBackgroundResource(btnBackGroung);
    }


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        updateBtn();
    }
}
