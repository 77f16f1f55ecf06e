/*
 * PropertyChangeSupport that fires nothing until a listener has been added; the flag stays true
 * even after listeners are removed. The two-argument fire passes null as the old value, and
 * PropertyChangeSupport suppresses an event only when both old and new values are non-null and
 * equal, so every call with a listener present goes out.
 */
package zallatia.common.validation;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

	public class PropertyChangeHandler extends PropertyChangeSupport {
	    private static final long serialVersionUID = -5099014628875410263L;
	
	    private boolean _hasAnyListener; 
	
	    public PropertyChangeHandler(Object sourceObject) {
	        super(sourceObject);
	    }
	
	    @Override
	    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    	    if( !this._hasAnyListener) {
	    		    this._hasAnyListener = true;
	    	    }
	        super.addPropertyChangeListener(propertyName, listener);
	    }
	
	    @Override
	    public void addPropertyChangeListener(PropertyChangeListener listener) {
	        this._hasAnyListener = true;
	        super.addPropertyChangeListener(listener);
	    }
	
	    public void firePropertyChange(String property, Object value)  {
	        if(this._hasAnyListener) { 
	            super.firePropertyChange(property, null, value);
	        } 
	    }
	}
