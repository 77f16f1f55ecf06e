/*
 * Places the extra content panel relative to the two buttons.
 */
package zallatia.controls.buttons.bottom;

public enum AdditionalContentLocation {
    Center, Left, Right;
}
