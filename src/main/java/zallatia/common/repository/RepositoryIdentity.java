/*
 * Identifies a repository by an integer id, together with a flag for running in a separate
 * transaction. Equality and hash code depend only on the id, so two identities with the same id
 * but different flags are equal. Because setId can change the id, an instance already used as a
 * hash key or set member must not be given a new id.
 */
package zallatia.common.repository;

public class RepositoryIdentity {

    private int _id;
    
    public RepositoryIdentity(int id) {
        _id = id;
    }
    
    public RepositoryIdentity(int id, boolean inSeparateTransaction) {
        this(id);
        _inSeparateTransaction = inSeparateTransaction;
    }
    
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        
        if (o != null) {
            if (o == this) {
                result = true;
            } else {
                // Comparing getClass rather than using instanceof means a subclass instance never
                // equals a base instance, even with the same id.
                if (getClass() == o.getClass()) {
                    result = (_id == ((RepositoryIdentity) o)._id);
                }
            }
        }
        
        return result;
    }
    
    public int getId() {
        return _id;
    }
    
    public void setId(int id) {
        _id = id;
    }
    
    @Override
    public int hashCode() {
        return _id;
    }
    
    public boolean isInSeparateTransaction()
    {
        return _inSeparateTransaction;
    }

    public void setInSeparateTransaction(boolean inSeparateTransaction)
    {
        _inSeparateTransaction = inSeparateTransaction;
    }

    @Override
    public String toString() {
        // Prints just the id, without the transaction flag.
        return String.valueOf(_id);
    }
    
    private boolean _inSeparateTransaction;
}
