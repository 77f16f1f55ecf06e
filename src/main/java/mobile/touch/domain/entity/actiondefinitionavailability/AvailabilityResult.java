package mobile.touch.domain.entity.actiondefinitionavailability;

import java.util.Collection;
import java.util.HashSet;

/**
 * Class for storing availability group element results.
 */
public class AvailabilityResult
{
	/**
     * Available status.
     */
	private boolean _valid;
	
	/**
	 * Valid features elements.
	 */
	private Collection<Integer> _validFeatureElements;
	
	/**
	 * Instantiate availability result with valid status.
	 */
	public AvailabilityResult()
	{
		// A result built with the public constructor starts valid.
		_valid = true;
	}
	
	private AvailabilityResult(final boolean valid)
	{
		_valid = valid;
	}
	
	/**
	 * Create new non valid result.
	 * @return New result.
	 */
	public static AvailabilityResult createNonValidResult()
	{
	    return new AvailabilityResult(false);
	}
	
	/**
     * Create new valid result.
     * @return New result.
     */
    public static AvailabilityResult createValidResult()
    {
        return new AvailabilityResult(true);
    }
    
    /**
     * Add valid feature element.
     * @param validFeatureElementId Valid feature element id.
     */
    public void addValidFeatureElement(final Integer validFeatureElementId)
    {
        // The set is created on first use, so before any add getValidFeatureElements returns null,
        // not an empty collection.
        if (_validFeatureElements == null)
        {
            _validFeatureElements = new HashSet<Integer>();
        }
        
        // Duplicate ids collapse into one entry, and a single null id is kept.
        _validFeatureElements.add(validFeatureElementId);
    }
    
    /**
     * Get valid features elements.
     * @return Valid features elements.
     */
    public Collection<Integer> getValidFeatureElements()
    {
        // This can be null. Callers should test hasValidFeatureElements first.
        return _validFeatureElements;
    }
	
	/**
	 * Has valid features elements?
	 * @return Has valid features elements?
	 */
	public boolean hasValidFeatureElements()
	{
	    // This is false both before the first add and when the set exists but is empty.
	    return _validFeatureElements != null && !_validFeatureElements.isEmpty();
	}
	
	/**
	 * Get available.
	 * @return Available.
	 */
	public boolean isValid()
	{
		return _valid;
	}
}
