/*
 * Marker interface with no members, used only as a type.
 */
package zallatia.common.component;

public interface ICommandCondition
{
}
