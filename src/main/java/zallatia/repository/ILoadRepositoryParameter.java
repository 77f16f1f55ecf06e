/*
 * Marker interface with no members, used as the argument type of load.
 */
package zallatia.repository;

public interface ILoadRepositoryParameter
{
}
