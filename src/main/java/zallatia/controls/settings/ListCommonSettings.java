/*
 * Empty class with no members or behaviour.
 */
package zallatia.controls.settings;

public class ListCommonSettings
{
}
