/*
 * Named subtype of IBaseObservable with no members of its own.
 */
package zallatia.common;

public interface IObservable<T> extends IBaseObservable<T> {

}
