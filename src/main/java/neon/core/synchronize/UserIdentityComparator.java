/*
 * Used by UserChoiceListDialog to order users before rows are built, so the dialog shows them in
 * this order.
 */
package neon.core.synchronize;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders users by last name, then first name, then full login, using locale-aware collation.
 */
public class UserIdentityComparator implements Comparator<UserIdentity> 
{
    /**
     * Collator.getInstance() binds to the default locale at construction time; each comparator
     * keeps its own instance.
     */
    final Collator _collator = Collator.getInstance();

    @Override
    public int compare(UserIdentity identity1, UserIdentity identity2) 
    {  
    	String lastNameUser1 = identity1.getLastName();
    	String firstNameUser1 = identity1.getFirstName();
    	String loginUser1 = identity1.getFullLogin();
    	
    	String lastNameUser2 = identity2.getLastName();
    	String firstNameUser2 = identity2.getFirstName();
    	String loginUser2 = identity2.getFullLogin();
    	
    	// Ties cascade: two users named Lee are compared by first name, then by full login, so the
    	// result is 0 only when all three fields collate equal.
    	int result = _collator.compare(lastNameUser1, lastNameUser2);
    	
    	if(result == 0)
    	{
    		result = _collator.compare(firstNameUser1, firstNameUser2);
    		
    		if(result == 0)
    			result = _collator.compare(loginUser1, loginUser2);
    	}
    	
        return result;
    }
}
