package mobile.touch.domain.entity.consumerpromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Krotność roli w promocji.
 */
public enum ConsumerPromotionRoleMultiplicity 
{
	Single (1),
	Many (2);

	 /**
	  * Maps each numeric value to its constant and is filled once when the class is loaded.
	  */
	 private static final Map<Integer, ConsumerPromotionRoleMultiplicity> _lookup = 
			 new HashMap<Integer, ConsumerPromotionRoleMultiplicity>();
	 
	 static 
	 {
	      for (ConsumerPromotionRoleMultiplicity attr : EnumSet.allOf(ConsumerPromotionRoleMultiplicity.class))
	      {
	    	  _lookup.put(attr.getValue(), attr);
	      }
	 }
	 
	 private int _value;

	 ConsumerPromotionRoleMultiplicity(int value)
	 {
		 this._value = value;
	 }
	
	 /**
	     * Pobierz krotność roli w promocji.
	     * 
	     * @param value Wartość krotności roli w promocji.
	     *
	     * @return Krotność roli w promocji.
	     */	
	    public static ConsumerPromotionRoleMultiplicity getType(int value) 
	    {
	    	// Unknown values give null. For example, getType(2) returns Many and getType(3)
	    	// returns null.
	        return _lookup.get(value);
	    }	
	
	 /**
	 * Pobierz wartość krotności roli w promocji.
	 * 
	 * @return Wartość krotności roli w promocji.
	 */
	public int getValue()
	{
		return _value;
	}
}
