/*
 * Callback fired when a value changes, and it may throw.
 */
package zallatia.common.entity;

public interface OnValueChange {

    void changed() throws Exception;
}
