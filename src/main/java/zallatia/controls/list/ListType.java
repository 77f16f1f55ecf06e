/*
 * Two list variants, Normal and Simple, that carry no extra data.
 */
package zallatia.controls.list;

public enum ListType {
    Normal,
    Simple
}
