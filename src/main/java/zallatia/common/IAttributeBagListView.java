/*
 * One-method view contract reporting an all-controls-disabled flag.
 */
package zallatia.common;

public interface IAttributeBagListView {
    boolean isAllControlDisable();
}
