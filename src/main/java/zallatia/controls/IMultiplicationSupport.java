/*
 * Reads and writes an index held as a boxed Integer, so null fits.
 */
package zallatia.controls;

public interface IMultiplicationSupport {
	Integer getIndex();
    void setIndex(Integer index);
}
