/*
 * Mutable progress record shared between a dispatch task and its file sender. It holds the current
 * step, a progress percentage and any exception. Setting an exception also sets hasError, which
 * nothing clears.
 */
package mobile.touch.service.emergencydispatch;

public class EmergencyDispatchStepInfo
{
	private EmergencyDispatchStep _dispatchStep = EmergencyDispatchStep.None;
	private boolean _hasError = false;
	private Exception _exception = null;
	private double _progress = 0;
	
	public double getProgress()
	{
		return _progress;
	}
	
	public void setProgress(double progress)
	{
		this._progress = progress;
	}
	
	public Exception getException()
	{
		return _exception;
	}

	public void setException(Exception exception)
	{
		_exception = exception;
		_hasError = true;
	}

	public EmergencyDispatchStep getDispatchStep()
	{
		return _dispatchStep;
	}

	public void setDispatchStep(EmergencyDispatchStep dispatchStep)
	{
		_dispatchStep = dispatchStep;
	}

	public boolean hasError()
	{
		return _hasError;
	}
}
