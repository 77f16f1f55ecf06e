/*
 * Handles a thread's uncaught exception by starting FatalErrorActivity, handing the error to ACRA
 * for reporting, waiting two seconds, then killing the process and exiting the VM with status 10.
 * The method does not return normally.
 */
package mobile.touch.core.errorhandle;

import android.content.Context;
import android.content.Intent;

import zallatia.common.Logger;

import mobile.touch.core.activity.FatalErrorActivity;

import org.acra.ACRA;

public class TouchUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    /**
     * Context used to start FatalErrorActivity, held for the handler's lifetime.
     */
    private final Context _context;

    public TouchUncaughtExceptionHandler(final Context context)
    {
        _context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error)
    {
        Intent intent = new Intent(_context, FatalErrorActivity.class);
        // NEW_TASK lets the activity start from a context that may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The activity start is requested before reporting, while the process is still alive.
        _context.startActivity(intent);

        ACRA.getErrorReporter().handleException(error);

        try
        {
            Thread.sleep(2000);//time to send bug report
        }
        catch (InterruptedException e)
        {
            Logger.logMessage(Logger.LogType.Error, e.getMessage());
        }

        // zabij proces
        final int pid = android.os.Process.myPid();
        // killProcess on our own pid normally ends the process here; exit(10) follows as a second
        // way out.
        android.os.Process.killProcess(pid);
        // wyjdź z maszyny wirtualnej
        java.lang.Runtime.getRuntime().exit(10);
    }
}
