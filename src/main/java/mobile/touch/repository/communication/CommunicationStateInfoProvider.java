/*
 * Holds one process-wide flag telling whether communication is in progress, plus one optional
 * listener. The listener is invoked only when the flag changes from true to false, and whatever it
 * throws is passed to ExceptionHandler instead of reaching the caller.
 */
package mobile.touch.repository.communication;

import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.ExceptionHandler;

public class CommunicationStateInfoProvider
{
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile CommunicationStateInfoProvider _instance = null;

    private boolean _isCommunicationInProgress = false;

    private OnValueChange _valueChangeListener;
    
    private CommunicationStateInfoProvider()
    {
        //Do nothing
    }
    
    public static CommunicationStateInfoProvider getInstance()
    {
        if (_instance == null)
        {
            synchronized (CommunicationStateInfoProvider.class)
            {
                if (_instance == null)
                {
                    _instance = new CommunicationStateInfoProvider();
                }
            }
        }
        
        return _instance;
    }
    
    public boolean isCommunicationInProgress()
    {
        return _isCommunicationInProgress;
    }
    
    public void setCommunicationInProgress(boolean isCommunicationInProgress)
    {
        // XOR is true only when the new value differs from the current one. For example, true over
        // false gives true, and false over false gives false.
        boolean shouldInvokeEvent = isCommunicationInProgress ^ _isCommunicationInProgress;
        
        _isCommunicationInProgress = isCommunicationInProgress;
        
        // The flag has already been updated at this point. The listener fires only on a real
        // change to false, never on a change to true or on a repeated value.
        if (shouldInvokeEvent == true && 
                isCommunicationInProgress == false &&
                    _valueChangeListener != null)
        {
            try
            {
                _valueChangeListener.changed();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    }

    public void setOnValueChangeListener(OnValueChange valueChange)
    {
        // The first non-null listener stays in place until it is cleared with null. For example,
        // setting A and then B keeps A; setting null and then B installs B.
        if (_valueChangeListener == null || valueChange == null)
        {
            _valueChangeListener = valueChange;
        }
    }
}
