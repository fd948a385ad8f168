package com.youku.pushsdk.control;

import com.youku.pushsdk.util.Logger;

/**
 * @Class CrashHandler 
 * @Package com.youku.pushsdk.control 
 * @Description: 异常捕获
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();

    private Thread.UncaughtExceptionHandler defaultHandler;

    private static CrashHandler ins = new CrashHandler();

    private CrashHandler() {}

    public static CrashHandler getInstance() {
        return ins;
    }

    /**
     * Saves the previous default handler, unless that is this one from an earlier call, then
     * installs this one for every thread without its own handler.
     */
    public void init() {
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }
    
    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        handleException(t, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, ex);
        }
    }

    /**
     * 记录未捕获的异常
     */
    private void handleException(Thread t, Throwable ex) {
        // Only the thread name and message are logged. The stack trace is not written.
        Logger.e(TAG, "thread: " + t.getName() + "; uncaught exception: " + ex.getMessage());
    }
}
