/*
 * Observer that receives a T model through update, which may throw.
 */
package zallatia.common;

public interface IBaseObserver<T> {
	public void update(T model) throws Exception;
}
