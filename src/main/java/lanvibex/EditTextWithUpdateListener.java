/*
 * Text field that marks a tri-state check box UNCHECKED while its text differs from what it held
 * when focus arrived. Gaining focus snapshots the text and the box's state and arms the check.
 * Every text change then compares against that snapshot, restoring the saved state when the text
 * matches again, and losing focus disarms the check. The snapshot strings are static, so all
 * instances share them and the field that last gained focus sets the baseline.
 */
package lanvibex;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextWithUpdateListener extends AppCompatEditText implements View.OnFocusChangeListener {
    /**
     * IN_DEVICE and DEVICE_IP share the value 1, and both myType and mySaveLoction start at NONE,
     * so a bare number does not say which group it belongs to.
     */
    static final int NONE = 0;
    static final int IN_DEVICE = 1;
    static final int IN_PHONE = 2;
    static final int DEVICE_IP = 1;
    static final int DEVICE_PASS = 2;
    static final int DEVICE_USSD_CODE = 3;
    static final int DEVICE_CONTACT_NUMBER = 4;
    static final int INPUT_NAME = 5;
    static final int OUTPUT_NAME = 6;
    static final int DEVICE_SERIAL = 7;
    public EditText myEditText;
    private int lastStatus;
    private boolean check_changes = false;
    /**
     * Starts as a private box with no parent; the six-argument setMembers can replace it with the
     * caller's check box.
     */
    public CheckBoxTriStates myStatus;
    public int myType;
    public int mySaveLoction;
    public String myName;
    private static String TextBeforeUpdate;
    private static String TextAfterUpdate;

    public EditTextWithUpdateListener(Context context) {
        super(context);
        myEditText = this;
        // Runs before the watcher is attached and while check_changes is false, so it never
        // touches the status.
        setText("");
        myStatus = new CheckBoxTriStates(context);
        myStatus.setState(CheckBoxTriStates.UNKNOW);
        myType = NONE;
        mySaveLoction = NONE;
        myName = "";
        setOnFocusChangeListener(this);
        addTextChangedListener(myTextWatchr);
    }

    public EditTextWithUpdateListener(Context context, AttributeSet attr) {
        super(context, attr);
        myEditText = this;
        setText("");
        myStatus = new CheckBoxTriStates(context);
        myStatus.setState(CheckBoxTriStates.UNKNOW);
        myType = NONE;
        mySaveLoction = NONE;
        myName = "";
        setOnFocusChangeListener(this);
        addTextChangedListener(myTextWatchr);
    }

    public EditTextWithUpdateListener(Context context, AttributeSet attr, int style) {
        super(context, attr, style);
        myEditText = this;
        setText("");
        myStatus = new CheckBoxTriStates(context);
        myStatus.setState(CheckBoxTriStates.UNKNOW);
        myType = NONE;
        mySaveLoction = NONE;
        myName = "";
        setOnFocusChangeListener(this);
        addTextChangedListener(myTextWatchr);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Captures the baseline for this editing session: the current text and the status value to
        // restore if the edits are undone.
        if (hasFocus) {
            TextBeforeUpdate = getText().toString();
            lastStatus = myStatus.getState();
            check_changes = true;
        } else
            check_changes = false;
    }


    public void setMembers(EditText myEditText, String s, CheckBoxTriStates status, int type, int saveLocation, String name) {
        this.myEditText = myEditText;
        // Passes through the watcher, so if this field has focus a differing text marks the status
        // UNCHECKED.
        this.setText(s);
        this.myStatus = status;
        this.myType = type;
        this.mySaveLoction = saveLocation;
        this.myName = name;

    }
    public void setMembers(EditTextWithUpdateListener aThis) {
        this.myEditText = aThis.myEditText;
        this.setText(aThis.getText());
        // Copies only the state value into this field's own box instead of sharing aThis's box,
        // unlike the other overload.
        this.myStatus.setState(aThis.myStatus.getState());
        this.myType = aThis.myType;
        this.mySaveLoction = aThis.mySaveLoction;
        this.myName = aThis.myName;
    }

    private void check_changes() {
        if (check_changes) {
            TextAfterUpdate = getText().toString();
            // Defaults to empty strings so the equals call below always has a receiver.
            if (TextBeforeUpdate==null) {
                TextBeforeUpdate="";
            }
            if (TextAfterUpdate==null) {
                TextAfterUpdate="";
            }
            try {
                // Example: focus on "1234" with the box CHECKED; typing "12345" sets UNCHECKED,
                // and deleting back to "1234" restores CHECKED.
                if (!TextBeforeUpdate.equals(TextAfterUpdate)) {
                    myStatus.setState(CheckBoxTriStates.UNCHECKED);
                }
                else
                    myStatus.setState(lastStatus);
            } catch (Exception e) {
            }
        }
    }

    private TextWatcher myTextWatchr=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the after-change callback is used, so the comparison sees the complete new
            // text.
            check_changes();

        }
    };
}
