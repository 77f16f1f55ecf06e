/*
 * Units a Unit length can be expressed in.
 */
package zallatia.common.layout;

public enum UnitType {

    Pixel,
    Percent,
    Millimeter
}
