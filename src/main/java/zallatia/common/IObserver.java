/*
 * Named subtype of IBaseObserver with no members of its own.
 */
package zallatia.common;

public interface IObserver<T> extends IBaseObserver<T> {

}
