/*
 * Generic contract for loading a value of type T from a parameter object.
 */
package zallatia.repository;

public interface ILoadRepository<T>
{
    T load(ILoadRepositoryParameter parameter) throws Exception;
}
