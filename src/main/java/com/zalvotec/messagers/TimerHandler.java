package com.zalvotec.messagers;

import android.os.Handler;
import android.os.Message;

public class TimerHandler extends Handler {

    protected static final int MSG_UPDATE_TIME = 0;

    protected int updateRateMs;
    protected ITimerController mController;


    public interface ITimerController {
        /** When new event arrives - the controller should register that the 'time has passed'. */
        void tick();

        /** Timer uses this to decide if to keep ticking */
        boolean shouldTimerBeRunning();
    }


    public TimerHandler(ITimerController controller) {
        // 1000/30 is 33 ms in integer division, about 30 ticks per second, starting immediately.
        this(controller, 1000/30, true);
    }
    public TimerHandler(ITimerController controller, int updateIntervalMs, boolean autoStart) {
        mController = controller;
        updateRateMs = updateIntervalMs;

        if (autoStart)
            start();
    }

    @Override
    public void handleMessage(Message msg) {
        if(msg.what == MSG_UPDATE_TIME) {
            mController.tick();

            // The delay aligns the next tick to a wall-clock multiple of updateRateMs, so time
            // spent in tick() does not accumulate as drift. For example, with a rate of 33 and
            // now%33 == 10, the delay is 23. updateRateMs must be positive.
            if(mController.shouldTimerBeRunning())
                sendEmptyMessageDelayed(MSG_UPDATE_TIME, updateRateMs - System.currentTimeMillis()%updateRateMs);
        }
    }

    /**
     * Takes effect when the next tick is scheduled, not for the one already pending.
     */
    public void setInterval(int ms) {
        updateRateMs = ms;
    }

    /**
     * Each call posts its own message, and each message reschedules itself. Calling twice without
     * stop() runs two tick chains.
     */
    public void start() {
        sendEmptyMessage(MSG_UPDATE_TIME);
    }
    public void stop() {
        removeMessages(MSG_UPDATE_TIME);
    }

    /**
     * Update messagehandler by restarting it if it should be running;
     * the callback is then ran instantly
     */
    public void update() {
        // Removing first keeps at most one pending tick.
        removeMessages(MSG_UPDATE_TIME);
        if(mController.shouldTimerBeRunning())
            sendEmptyMessage(MSG_UPDATE_TIME);
    }
}
