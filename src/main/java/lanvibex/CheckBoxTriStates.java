/*
 * Check box that keeps its own three-valued state apart from the platform checked flag, and shows
 * that state as a matching icon and background. A click fires the checked-change listener, which
 * advances the state in ManageStates, refreshes the owning ToggleBtnTriStates and redraws this
 * box. setState only sets the value and redraws.
 */
package lanvibex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxTriStates extends AppCompatCheckBox {
    public static final int CHECKED = 1;
    public static final int UNCHECKED = 0;
    public static final int UNKNOW = -1;
    /**
     * Holds CHECKED, UNCHECKED or UNKNOW and changes only through ManageStates or setState, never
     * through isChecked().
     */
    private int state;
    /**
     * Set only by the two-argument constructor; the other constructors leave it null.
     */
    public ToggleBtnTriStates myParent;


    public CheckBoxTriStates(Context context) {
        super(context);
        init();
    }

    public CheckBoxTriStates(Context context, ToggleBtnTriStates my_parent) {
        super(context);
        init();
        myParent = my_parent;
    }
    public CheckBoxTriStates(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckBoxTriStates(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    /**
     * Every constructor runs this, so each box starts in UNKNOW with the intermediate icon drawn.
     */
    private void init() {
        this.state = UNKNOW;
        updateBtn();
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ManageStates();
            }
        });

    }

    /**
     * Ignores the new checked flag and cycles on the stored state: UNKNOW or UNCHECKED become
     * CHECKED, CHECKED becomes UNCHECKED, and any other value stays as it is.
     */
    public void ManageStates(){
        MainActivity.SetWaitForUserAction();
        switch (state){
            case UNKNOW:{
                state = CHECKED;
                break;
            }
            case UNCHECKED:{
                state = CHECKED;
                break;
            }
            case CHECKED:{
                state = UNCHECKED;
                break;
            }
        }
        // When myParent is null this call throws, and the empty catch lets the box still redraw
        // itself below.
        try {
            myParent.updateBtn();
        }
        catch (Exception e){
        }

        updateBtn();
    }

    private void updateBtn(){
        int btn_icon;
        int btn_background;
        switch (state){
            case UNKNOW:{
                btn_icon = R.drawable.ic_tri_state_chk_box_intermidiate;
                btn_background = R.drawable.rounded_corner_btn;
                break;
            }
            case CHECKED:{
                btn_icon = R.drawable.ic_tri_state_chk_box_checked;
                btn_background = R.drawable.rounded_corner_btn_green;
                break;
            }
            case UNCHECKED:{
                btn_icon = R.drawable.ic_tri_state_chk_box_unchecked;
                btn_background = R.drawable.rounded_corner_btn_red;
                break;
            }
            // Any value outside the three constants gets the same look as UNKNOW.
            default:{
                btn_icon = R.drawable.ic_tri_state_chk_box_intermidiate;
                btn_background = R.drawable.rounded_corner_btn;
                break;
            }
        }

        setButtonDrawable(btn_icon);
        setBackgroundResource(btn_background);
    }
    public int getState() {
        return state;
    }

    /**
     * Redraws without calling ManageStates or the parent, so programmatic changes do not cycle the
     * state.
     */
    public void setState(int state) {
        this.state = state;
        updateBtn();
    }
}
