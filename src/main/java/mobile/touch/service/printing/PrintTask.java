/*
 * Prints or disconnects on a background thread through the PrintManager singleton, and reports
 * each stage to an OnPrintStepChanged listener as a PrintStepInfo. Passing true runs the
 * connection check, a connect if needed, preparation if needed, the status wait and then the
 * print. Passing false only disconnects. Before execute, PrintManager must already hold a printer,
 * and for preparation also the activity and a loaded print container.
 */
package mobile.touch.service.printing;

import android.os.AsyncTask;

public class PrintTask extends AsyncTask<Boolean, PrintStepInfo, Boolean>
{
    public final OnPrintStepChanged _onPrintStepChanged;
    
    public PrintTask(OnPrintStepChanged onPrintStepChanged)
    {
        _onPrintStepChanged = onPrintStepChanged;
    }

    @Override
    protected Boolean doInBackground(Boolean... params)
    {
        // Only the first argument is read. A null Boolean is unboxed inside print's try block, so
        // it is reported as an error at step None.
        Boolean retval = print(params[0]);
        
        return retval;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
    }

    @Override
    protected void onProgressUpdate(PrintStepInfo... values)
    {
        // Only the first value is forwarded, which matches the single PrintStepInfo passed to each
        // publishProgress call.
        PrintStepInfo printStepInfo = values[0];
        
        _onPrintStepChanged.onChanged(printStepInfo);
    }

    private boolean print(Boolean print)
    {
        boolean retval = true;
        // A new instance is published for every step, so a listener that keeps one will not see
        // later changes.
        PrintStepInfo printStepInfo = new PrintStepInfo();
        // Tracks the last stage entered, so the error branch names where the failure happened. For
        // example, a throwing connect is reported with step Connecting.
        PrintStep printStep = PrintStep.None;
        
        PrintManager printManger = PrintManager.getInstance();
        try
        {
            if(!print)
            {
                // etap rozłączania.
                printStep = PrintStep.Disconnecting;
                printStepInfo = new PrintStepInfo();
                printStepInfo.setPrintStep(printStep);
                publishProgress(printStepInfo);

                // rozłączenie z drukarką.
                printManger.disconnect();
            }
            else
            {
                // sprawdzenie połączenia z drukarką.
                printStep = PrintStep.ConnectionCheck;
                printStepInfo = new PrintStepInfo();
                printStepInfo.setPrintStep(printStep);
                publishProgress(printStepInfo);

                // Jeśli drukarka nie została podłaczona, to...
                if (!printManger.isConnected())
                {
                    // podłączenie drukarki.
                    printStep = PrintStep.Connecting;
                    printStepInfo = new PrintStepInfo();
                    printStepInfo.setPrintStep(printStep);
                    publishProgress(printStepInfo);
                    
                    printManger.connect();
                }
                
                // jeśli wydruk nie został przygotowany.
                if(!printManger.isPrintPrepared())
                {
                    // przygotowanie wydruku.
                    printStep = PrintStep.PreparingPrint;
                    printStepInfo = new PrintStepInfo();
                    printStepInfo.setPrintStep(printStep);
                    publishProgress(printStepInfo);
                    printManger.preparePrint();
                }
                
                // drukowanie.
                printStep = PrintStep.Printing;
                printStepInfo = new PrintStepInfo();
                printStepInfo.setPrintStep(printStep);
                publishProgress(printStepInfo);

                // Polls the status every 500 ms, up to 120 times. A paused, overheated, open or
                // out-of-paper printer throws here with step Printing. If the printer is still
                // busy after about 60 s, the loop ends and printing goes ahead.
                printManger.checkPrinterStatus();

                printManger.print();
                printStep = PrintStep.Finished;
                printStepInfo = new PrintStepInfo();
                printStepInfo.setPrintStep(printStep);
                publishProgress(printStepInfo);
            }
        }
        catch(Exception ex)
        {
            // Any failure returns false and publishes the failing stage, not PrintStep.Error,
            // together with the exception, which sets hasError.
            retval = false;
            
            // ustawienie wyjątku dla etapu błędu.
            printStepInfo = new PrintStepInfo();
            printStepInfo.setPrintStep(printStep);
            printStepInfo.setException(ex);
            publishProgress(printStepInfo);
        }
        
        return retval;
    }
}
