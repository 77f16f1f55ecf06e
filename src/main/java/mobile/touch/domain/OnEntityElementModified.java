package mobile.touch.domain;

/**
 * Receives the changed element typed as T, so handlers need no cast.
 */
public interface OnEntityElementModified<T extends TouchPersistanceEntityElement> 
{
	public void onModified(T entityElement);
}
