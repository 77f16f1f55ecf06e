package zallatia.controls.wizard;

import zallatia.controls.events.SingleEventListener;

/**
 * Listener obslugujacy zdarzenie klikniecia z zabezpieczeniem 
 * przed wielokrotnym nacisnieciem.
 * 
 */
public abstract class OnSingleSwitchClicked extends SingleEventListener implements OnSwitchClicked
{
	/** Obsluga zdarzenia klikniecia przycisku. */
	public boolean clicked() throws Exception
	{
		boolean result = false;
		
		// If an earlier click is still being handled, this start is refused, singleClicked is not
		// called, and the result is false.
		boolean isStartSignalied = markEventStart();
		
		if (isStartSignalied)
		{
			result = singleClicked();
			
			markEventEnd();
		}
		
		return result;
	}
	
	/**
	 * Obsluga zdarzenia. Metoda jest wywolywana tylko wtedy, gdy zdarzenie
	 * nie zostalo zablokowane przez wczesniejsze klikniecie.
	 */
	abstract public boolean singleClicked() throws Exception;
}
