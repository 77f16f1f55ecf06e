/*
 * Holds one print stage as progress data for the print task. Once an exception is attached, it
 * also carries an error flag and that exception.
 */
package mobile.touch.service.printing;

public class PrintStepInfo
{
    private PrintStep _printStep;
    private boolean _hasError;
    private Exception _exception;

    public PrintStepInfo()
    {
            this._printStep = PrintStep.None;
            this._hasError = false;
            this._exception = null;
    }

    public Exception getException()
    {
        return _exception;
    }

    /**
     * Any call, even with a null exception, marks the step as failed, and nothing resets the flag.
     */
    public void setException(Exception exception)
    {
        _exception = exception;
        _hasError = true;
    }

    public PrintStep getPrintStep()
    {
        return _printStep;
    }

    public void setPrintStep(PrintStep printStep)
    {
        _printStep = printStep;
    }

    public boolean hasError()
    {
        return _hasError;
    }
}
