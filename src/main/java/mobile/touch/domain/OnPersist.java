package mobile.touch.domain;

/**
 * Persists one element; any failure is thrown to the caller.
 */
public interface OnPersist 
{
	void persist(TouchPersistanceEntityElement entityElement) throws Exception;
}
