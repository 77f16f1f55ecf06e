/*
 * Callback that turns one list element into the value CSVUtil collects or joins; a null return
 * skips that element.
 */
package zallatia.common;

public interface CSVUtilElementCreator<T, O> {
    O getValue(T element);
}
