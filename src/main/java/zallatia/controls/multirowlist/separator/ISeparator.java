/*
 * Marker type with no members that the separator factory returns for both kinds of separator.
 */
package zallatia.controls.multirowlist.separator;

public interface ISeparator {
}
