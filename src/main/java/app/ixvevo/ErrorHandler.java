package app.ixvevo;

import android.content.Context;
import android.util.Log;

/**
 * Default handler for uncaught exceptions: logs the exception with its stack trace, then hands it
 * on to the handler that was the default before this one was made.
 */
public class ErrorHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public ErrorHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e("ErrorHandler", "Uncaught exception in " + thread.getName() + " of " + context.getPackageName(), throwable);
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
