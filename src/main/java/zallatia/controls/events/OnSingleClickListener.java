package zallatia.controls.events;

import android.view.View;

/*
 * Klasa umozliwiajaca uniknac bledow ze strony uzytkownika.
 * Klikniecie jest obslugiwane tylko raz w zadanym odstepie czasu.
 */
public abstract class OnSingleClickListener extends SingleEventListener implements View.OnClickListener 
{
	private boolean _processingEvent;
	
	@Override
	public void onClick(View p_oView) 
	{
		synchronized(this)
		{
			// A click that arrives while the handler is still running is dropped rather than
			// queued.
			if(!_processingEvent)
			{
				_processingEvent = true;
				boolean bEventStartOk = markEventStart();
				if(bEventStartOk)
				{
					onSingleClick(p_oView);
					// The time is stamped after the handler finishes, so the timeout counts from
					// the end of the previous click.
					markEventEnd();
				}
				_processingEvent = false;
			}
		}
	}
	
	public abstract void onSingleClick(View p_oView);
}
