/*
 * Holds the repository id and the RequestContext of a client request, both in final fields that
 * only the constructor sets.
 */
package zallatia.common.repository;

public class ClientRequestInfo {

    private final int _repositoryId;
    private final RequestContext _context;

    public ClientRequestInfo(int repositoryId, RequestContext context){
        _repositoryId = repositoryId;
        _context = context;
    }

    public int getRepositoryId() {
        return _repositoryId;
    }

    public RequestContext getRequestContext() {
        return _context;
    }
}
