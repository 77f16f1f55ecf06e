/*
 * Filters AdapterView item clicks so that onSingleItemClick runs only when no click from this
 * listener is already in progress and the shared timing check in SingleEventListener passes. The
 * end time is recorded after the handler returns, so the next pause is measured from the end of
 * the handling.
 */
package zallatia.controls.events;

import android.view.View;
import android.widget.AdapterView;

/*
 * Klasa umozliwiajaca uniknac bledow ze strony uzytkownika.
 * Klikniecie jest obslugiwane tylko raz w zadanym odstepie czasu.
 */
public abstract class OnSingleItemClickListener extends SingleEventListener 
	implements AdapterView.OnItemClickListener
{
	private boolean _processingEvent;
	
	@Override
	public void onItemClick(AdapterView<?> p_oParent, View p_oView, int p_iPosition, long p_lId) 
	{
		synchronized(this)
		{
			// Synchronized is reentrant, so without this flag a nested click on the same thread
			// would get through; with it, that click is dropped.
			if(!_processingEvent)
			{
				_processingEvent = true;
				boolean bEventStartOk = markEventStart();
				if(bEventStartOk)
				{
					onSingleItemClick(p_oParent, p_oView, p_iPosition, p_lId);
					markEventEnd();
				}
				_processingEvent = false;
			}
		}
	}
	
	public abstract void onSingleItemClick(AdapterView<?> p_oParent, View p_oView, int p_iPosition, long p_lId);	
}
