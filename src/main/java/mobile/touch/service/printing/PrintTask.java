package mobile.touch.service.printing;

import android.os.AsyncTask;

/**
 * Runs a print or a disconnect on a background thread: params[0] true prints, false disconnects.
 * The result is false when any step threw. Steps reach the listener on the UI thread through
 * onProgressUpdate.
 */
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
        PrintStepInfo printStepInfo = values[0];
        
        _onPrintStepChanged.onChanged(printStepInfo);
    }

    private boolean print(Boolean print)
    {
        boolean retval = true;
        // One instance is reused and republished for every step. A listener that keeps it will see
        // later changes.
        PrintStepInfo printStepInfo = new PrintStepInfo();
        
        PrintManager printManger = PrintManager.getInstance();
        try
        {
            if(!print)
            {
                // etap rozłączania.
                printStepInfo.setPrintStep(PrintStep.Disconnecting);
                publishProgress(printStepInfo);

                // rozłączenie z drukarką.
                printManger.disconnect();
            }
            else
            {
                // sprawdzenie połączenia z drukarką.
                printStepInfo.setPrintStep(PrintStep.ConnectionCheck);
                publishProgress(printStepInfo);

                // Jeśli drukarka nie została podłaczona, to...
                if (!printManger.isConnected())
                {
                    // podłączenie drukarki.
                    printStepInfo.setPrintStep(PrintStep.Connecting);
                    publishProgress(printStepInfo);
                    
                    printManger.connect();
                }
                
                // jeśli wydruk nie został przygotowany.
                if(!printManger.isPrintPrepared())
                {
                    // przygotowanie wydruku.
                    printStepInfo.setPrintStep(PrintStep.PreparingPrint);
                    publishProgress(printStepInfo);
                    printManger.preparePrint();
                }
                
                // drukowanie.
                printStepInfo.setPrintStep(PrintStep.Printing);
                publishProgress(printStepInfo);

                // Status is polled before printing, so conditions such as paper out surface as an
                // exception reported with the Printing step.
                printManger.checkPrinterStatus();

                printManger.print();
                printStepInfo.setPrintStep(PrintStep.Finished);
                publishProgress(printStepInfo);
            }
        }
        catch(Exception ex)
        {
            retval = false;
            
            // ustawienie wyjątku dla etapu błędu.
            printStepInfo.setException(ex);
            // On failure the step stays at the stage that failed, with hasError set.
            publishProgress(printStepInfo);
        }
        
        return retval;
    }
}
