/*
 * Generic observer-pattern subject that keeps observers of type T, registers and unregisters them,
 * and notifies them.
 */
package zallatia.common;

import java.util.List;

public interface IBaseObservable<T> {
	public List<T> getObservers();

	public void register(T observer) throws Exception;

	public void unregister(T observer) throws Exception;

	public void notifyObservers() throws Exception;
}
