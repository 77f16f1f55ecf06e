/*
 * Map screen on top of ContainerActivity. Loading runs synchronously, the maps library is
 * initialized, and state listeners receive onCreate.
 */
package mobile.touch.core.activity;

import android.os.Bundle;

import zallatia.common.BenchmarkManager;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.exception.ExceptionHandler;

import com.google.android.m4b.maps.MapsInitializer;

/***
 * Klasa bazowa map.
 */
public class MapActivity extends ContainerActivity
{
	// Rejestruje słuchacza tylko wtedy, gdy lista słuchaczy nie została jeszcze utworzona.
	@Override
	public void addOnActivityStateChanged(OnActivityStateChanged activityStateChanged ) 
	{
		boolean initialize = (_activityStateChangedList == null && activityStateChanged != null);

		if(initialize)
		{
			super.addOnActivityStateChanged(activityStateChanged);		
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		//UWAGA: Dla tego obiektu nie nale¿y wykonywaæ operacji asynchronicznie!
		_isLoadInTask = false; 
		
	    // The flag is set before super.onCreate runs.
	    super.onCreate(savedInstanceState);
	    
	    try
	    {
	    	// A failure to initialize maps is only reported, and creation continues.
	    	MapsInitializer.initialize(this);
	    }
	    catch(Exception exception)
	    {
	    	ExceptionHandler.handleException(exception);
	    }
	    
	    if(_activityStateChangedList != null)
	    {
	    	 // Listeners are notified after the base setup and map initialization. This ends the
	    	 // benchmark for this screen and hides the home item.
	    	 for(OnActivityStateChanged activityStateChanged : _activityStateChangedList)
	    	 {
	        	activityStateChanged.onCreate(savedInstanceState);
	    	 }
	    }
	    
	    BenchmarkManager.getInstance().getBenchmarkCollector().afterExecuteCommand(this.getBenchmarkUUID());	    	    	    
	    this.setHideHomeMenuItem(true);
	}    
}
