/*
 * Holds the Behavior entries for one named property. The list constructor keeps the caller's list
 * itself, while the varargs constructor copies into a new ArrayList. Lookups return the first
 * entry of a type, and removal drops every entry of that type.
 */
package zallatia.common.validation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PropertyBehavior {

		private String _propertyName;
		private List<Behavior> _behaviorsList;
		
		public PropertyBehavior(String propertyName, List<Behavior> collection) {
		    this._propertyName = propertyName;
		    this._behaviorsList = collection;
		}

    /**
     * Null array elements are skipped, and calling with no behaviors gives an empty, modifiable
     * list.
     */
    public PropertyBehavior(String propertyName, Behavior... behaviors) {
        this._propertyName = propertyName;
        this._behaviorsList = new ArrayList<Behavior>();

        if (behaviors != null) {
            for (Behavior behavior : behaviors) {
                if( behavior != null ) {
                    this._behaviorsList.add(behavior);
                }
            }
        }
    }

	/**
	 * A null PropertyBehavior gives resultIfNotFound, as does a list with no entry of that type;
	 * otherwise the first matching entry's value is returned.
	 */
	public static boolean getBehaviorValue(BehaviorType type, PropertyBehavior propertyBehavior, boolean resultIfNotFound) {
		    boolean result = resultIfNotFound;
		    if( propertyBehavior != null ) {
		    		result = Behavior.getBehaviorValue(type, propertyBehavior.getBehaviorsList(), resultIfNotFound);
		    }
		    
		    return result;
	}

    /**
     * Metoda pobierająca zachowanie o podanym typie
     * @param type typ zachownia
     * @return <b>Behavior</b>
     */
    public Behavior getBehavior(BehaviorType type) {
        // Returns the first entry of the given type, or null when there is none or the list is
        // null or empty.
        Behavior result = null;
        if( this._behaviorsList != null && !this._behaviorsList.isEmpty() ) {

            for (Iterator<Behavior> iterator = this._behaviorsList.iterator(); iterator.hasNext() && result==null;) {
                Behavior behavior = iterator.next();

                if( behavior.getBehaviorType().equals(type) ) {
                    result = behavior;
                }
            }
        }

        return result;
    }

    public List<Behavior> getBehaviorsList() {
		    return _behaviorsList;
	}
	
	public void setBehaviorsList(List<Behavior> behaviorsList) {
		    this._behaviorsList = behaviorsList;
	}
	
	public String getPropertyName() {
		    return _propertyName;
	}
	
	public void setPropertyName(String propertyName) {
		    this._propertyName = propertyName;
	}

   /**
    * Walks from the end so that removing index i does not shift any element that is still to be
    * checked. Every matching entry is removed, and the list must be modifiable.
    */
   public void removeBehaviorByType(BehaviorType type) {
       if( this._behaviorsList != null && !this._behaviorsList.isEmpty() ) {
           int size = this._behaviorsList.size();

           for (int i = size - 1; i >= 0; i--) {
               Behavior behavior = this._behaviorsList.get(i);

               if( behavior.getBehaviorType().equals(type) ) {
                   this._behaviorsList.remove(i);
               }
           }
       }
   }
}
