/*
 * Debounces events: markEventStart allows an event only if more than the timeout (400 ms by
 * default, set per instance) has passed since the last markEventEnd. That end time is static, so
 * it is shared by every listener of every subclass. A clock that has moved backwards also lets the
 * event through, and so does Application.TestMode.
 */
package zallatia.controls.events;

import zallatia.controls.Application;

public abstract class SingleEventListener
{
	private int _timeout = 400;
	
	private static Long _lastExecution;
	
	
	public int getTimeout()
	{
		return _timeout;
	}
	
	public void setTimeout(int p_Timeout)
	{
		_timeout = p_Timeout;
	}
	
	protected void markEventEnd()
	{
		_lastExecution = System.currentTimeMillis();
	}
	
	protected boolean markEventStart()
	{
		long internal = 0;
		if(_lastExecution != null)
		{
			long currentTime = System.currentTimeMillis();
			if (currentTime < _lastExecution)
			{
			    internal = _timeout + 1;
			}
			else
	        {
				internal = currentTime - _lastExecution;
	        }
		}		
		
		// For example, with a timeout of 400 and the last end at 1000, a start at 1300 gives 300
		// and is refused, while a start at 1401 gives 401 and passes.
		return _lastExecution == null || internal > _timeout || Application.TestMode;
	}	
}
