/*
 * Contract for an object set up by initialize that then returns a RepositoryQuery for an integer
 * id.
 */
package neon.core.repository;

public interface IRepositoryQueryProvider {
    void initialize() throws Exception;
    RepositoryQuery getQueryInfo(int id) throws Exception;
}
