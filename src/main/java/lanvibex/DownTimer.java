/*
 * Wraps an Android CountDownTimer that counts down remaining ticks, closes an optional dialog and
 * shows a toast when it ends. A finish of the dialog constructor's timer, or any StopTimer or
 * CancelTimer call, drops the head of MainActivity's paired command lists and sends the next
 * command. RunState and action are static, so every instance reads and overwrites the same run
 * state and pending end action.
 */
package lanvibex;

import android.app.Dialog;
import android.os.CountDownTimer;

import androidx.annotation.Nullable;

public class DownTimer {
    public static final int NOTHING = 0;
    public static final int STOP_MNSD_DISCOVERING = 1;
    public static final int DEEP_MNSD_DISCOVERING = 2;
    static final int TIMER_NOT_STARTED = -1;
    static final int TIMER_FINIDHED = 0;
    static final int TIMER_STARTED = 1;
    static final int TIMER_STOPED = 2;
    static final int TIMER_CANCELED = 3;

    String myFinishMsg;
    String myStopMsg;
    public long CurrentTime;
    Dialog myDialog;
    /**
     * Static, so it reflects the most recent transition of any DownTimer, not just this instance.
     */
    public static int RunState = TIMER_NOT_STARTED; // -1 -> never run  ::  0 -> finished  ::  1 -> Started
    CountDownTimer down_timer;
    /**
     * Static end action consumed by the dialog constructor's onFinish; stop, cancel and that
     * finish all reset it to NOTHING.
     */
    static int action = NOTHING;


    public DownTimer(Dialog dialog, long time_in_millis, long interval_in_millis, String FinishMsg, String stopMsg, int this_action) {
        action = this_action;
        myDialog = dialog;
        myFinishMsg = FinishMsg;
        myStopMsg = stopMsg;
        // Counts ticks rather than milliseconds: 10000 ms at 1000 ms intervals gives 10, and each
        // onTick subtracts one. A zero interval throws ArithmeticException.
        CurrentTime = time_in_millis / interval_in_millis;
        down_timer = new CountDownTimer(time_in_millis, interval_in_millis) {
            @Override
            public void onTick(long millisUntilFinished) {
                CurrentTime--;
            }

            @Override
            public void onFinish() {
                myDialog.cancel();
                RunState = TIMER_FINIDHED;
                // STOP_MNSD_DISCOVERING stops discovery on MainActivity.myMnsd and shows an error
                // message box; DEEP_MNSD_DISCOVERING updates the scan button with -2 and true;
                // NOTHING does neither.
                switch (action){
                    case STOP_MNSD_DISCOVERING:{
                        MainActivity.myMnsd.stopDiscovery();
                        MainActivity.MsgBox("خطا","شناسایی دستگاه موفقیت آمیز نبود. مطمئن شوید دستگاه روشن است، تلفن همراه و دستگاه هر دو به یک وای فای متصل هستند و دوباره سعی نمایید.");
                        break;
                    }
                    case DEEP_MNSD_DISCOVERING:{
                        MainActivity.updateScanBtnState(-2, true);
                        break;
                    }
                }

                MainActivity.toast(myFinishMsg);
                // Cleared after use so a later timer that sets no action does not repeat this one.
                action = NOTHING;
                multiCommandManager();
            }
        };
    }


    /**
     * Leaves myDialog null and the static action untouched, and its onFinish does not advance the
     * command queue.
     */
    public DownTimer(long time_in_millis, long interval_in_millis, String FinishMsg, String stopMsg) {
        myFinishMsg = FinishMsg;
        myStopMsg = stopMsg;
        CurrentTime = time_in_millis / interval_in_millis;
        down_timer = new CountDownTimer(time_in_millis, interval_in_millis) {
            @Override
            public void onTick(long millisUntilFinished) {
                CurrentTime--;
            }

            @Override
            public void onFinish() {
                RunState = TIMER_FINIDHED;
                // this constructor takes no dialog
                if (myDialog != null)
                    myDialog.cancel();
                MainActivity.toast(myFinishMsg);
            }
        };
    }


    public void StartTimer() {
        RunState = TIMER_STARTED;
        down_timer.start();
    }
    public void StopTimer() {
        action = NOTHING;
        RunState = TIMER_STOPED;
        if (myDialog != null)
            myDialog.cancel();
        MainActivity.toast(myStopMsg);
        down_timer.cancel();
        multiCommandManager();

    }
    public void CancelTimer(@Nullable String Msg) {
        action = NOTHING;
        RunState = TIMER_CANCELED;
        if (myDialog != null)
            myDialog.cancel();
        if (Msg != null)
            MainActivity.toast(Msg);
        down_timer.cancel();
        multiCommandManager();

    }

    private void multiCommandManager(){
        // DeviceCommands[0] and [1] are parallel lists. The first check drops the completed entry
        // from both, and the second sends the new head pair: with [A,B] and [a,b] this leaves [B]
        // and [b] and calls PrepareMsg(B, b).
        if (!MainActivity.DeviceCommands[0].isEmpty()) {
            MainActivity.DeviceCommands[0].remove(0);
            MainActivity.DeviceCommands[1].remove(0);
        }
        if (!MainActivity.DeviceCommands[0].isEmpty()) {
            MainActivity.PrepareMsg(MainActivity.DeviceCommands[0].get(0), MainActivity.DeviceCommands[1].get(0));
        }
    }

    public static int getState() {
        return RunState;
    }

    public static void setAction(int this_action) {
        action = this_action;
    }

}
