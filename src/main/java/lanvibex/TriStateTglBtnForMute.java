/*
 * Three-state mute toggle: the state starts UNKNOW, each checked change moves it to UNMUTE or
 * flips between UNMUTE and MUTE, and updateBtn maps it to one of three drawables. Unlike
 * ToggleBtnTriStates, it has no companion control and makes no MainActivity call.
 */
package lanvibex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class TriStateTglBtnForMute extends ToggleButton {

    public static final int UNKNOW = -1;
    public static final int MUTE = 0;
    public static final int UNMUTE = 1;

    /**
     * Independent of the ToggleButton checked flag, because the listener ignores isChecked.
     */
    private int state;


    public TriStateTglBtnForMute(Context context) {
        super(context);
        init();
    }

    public TriStateTglBtnForMute(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TriStateTglBtnForMute(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        state = UNKNOW;
        updateBtn();
        this.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // Starting from UNKNOW, two taps give UNMUTE and then MUTE. The unknown state
                // comes back only through setState.
                switch (state) {
                    case UNKNOW:
                        state = UNMUTE;
                        break;
                    case MUTE:
                        state = UNMUTE;
                        break;
                    case UNMUTE:
                        state = MUTE;
                        break;
                }
                updateBtn();
            }
        });
    }


    private void updateBtn() {
        int btnBackGroung = R.drawable.mute_unknown;
        int btnBackGroung_MUTE = R.drawable.mute;
        int btnBackGroung_UNMUTE= R.drawable.un_mute;

        // A value outside the constants keeps the unknown drawable, while getState still returns
        // that value.
        switch (state) {
            case UNKNOW:
                break;
            case MUTE:
                btnBackGroung = btnBackGroung_MUTE;
                break;
            case UNMUTE:
                btnBackGroung = btnBackGroung_UNMUTE;
                break;
            default:
                break;
        }
        setBackgroundResource(btnBackGroung);
    }


    public int getState() {
        return state;
    }

    /**
     * Leaves the checked flag alone, so the listener does not fire and the state is not cycled; it
     * only stores the value and redraws.
     */
    public void setState(int state) {
        this.state = state;
        updateBtn();
    }
}
