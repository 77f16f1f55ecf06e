/*
 * Reads statuses and status markers. find loads a single Status by identity. getStatusIds returns
 * lists of status ids split by marker definition sets for the communication and task cases, and
 * two helpers fetch a marker definition id or a name for one status id. modify accepts only
 * unchanged entities, so this repository never writes.
 */
package mobile.touch.repository.status;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.task.Status;

import neon.core.repository.GenericBaseDbEntityRepository;

public class StatusRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    //region SelectQuery

    private static final String SelectQuery =
        "select StatusId, StatusWorkflowDefinitionId, Name from dbo_Status";

    /**
     * The not-rejected queries are the complements of the rejected ones. For communication, a
     * status counts as not rejected when it has no marker with definition 8 or 17.
     */
    private static final String SelectCommunicationNotRejectedStatusIds =
        "select distinct s.StatusId\n" +
        "from dbo_Status s\n" +
        "where not exists (\n select NULL\n" +
        "    from dbo_StatusMarker sm\n" +
        "    where s.StatusId = sm.StatusId\n" +
        "    and sm.StatusMarkerDefinitionId in (8,17)\n" +
        ")";

    private static final String SelectCommunicationRejectedStatusIds =
        "select distinct sm.StatusId\n" +
        "    from dbo_StatusMarker sm\n" +
        "    where sm.StatusMarkerDefinitionId in (8,17)";

    /**
     * The task sets use markers 3 and 17. Because 17 appears in both sets, a status carrying
     * marker 17 counts as rejected for communication and for tasks alike.
     */
    private static final String SelectTaskNotRejectedStatusIds =
        "select distinct s.StatusId\n" +
        "from dbo_Status s\n" +
        "where not exists (\n select NULL\n" +
        "    from dbo_StatusMarker sm\n" +
        "    where s.StatusId = sm.StatusId\n" +
        "    and sm.StatusMarkerDefinitionId in (3,17)\n" +
        ")";

    private static final String SelectTaskRejectedStatusIds =
        "select distinct sm.StatusId\n" +
        "    from dbo_StatusMarker sm\n" +
        "    where sm.StatusMarkerDefinitionId in (3,17)";

    /**
     * A status with several markers matches several rows here, while getStatusMarkerDefinitionId
     * returns only the single scalar result.
     */
    private static final String SelectStatusMarker =
        "select StatusMarkerDefinitionId from dbo_StatusMarker where StatusId = @StatusId";

    private static final String SelectStatusName =
        "select Name from dbo_Status where StatusId = @StatusId";

    //endregion

    //region Constructor

    public StatusRepository()
        throws Exception
    {
        // Passes a null identity to the base constructor.
        this(null);
    }

    public StatusRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    //endregion

    //region Methods

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        // bindParameters returns the query text to run and fills parameterList with the values
        // taken from the identity.
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        // The connector is fetched here on each call rather than reused.
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();
        IDataReader reader = connector.executeReader(query);

        Status entity = null;
        // Only the first row is read. If there is none, find returns null.
        if (reader.nextResult() == true)
        {
            int statusIdIdx = reader.getOrdinal("StatusId");
            int statusWorkflowIdIdx = reader.getOrdinal("StatusWorkflowDefinitionId");
            int nameIdx = reader.getOrdinal("Name");

            int statusId = reader.getInt32(statusIdIdx);
            // The workflow id and the name use nullable getters and may come back null, while
            // StatusId is read as a plain int.
            Integer statusWorkflowId = reader.getNInt32(statusWorkflowIdIdx);
            String name = reader.getNString(nameIdx);

            entity = new Status(statusId, statusWorkflowId, name);
        }
        // Closed on both paths, whether or not a row was found.
        reader.close();

        return entity;
    }

    /**
     * The two flags pick one of four fixed queries. For example, isCommunication true and
     * isRejected false returns the statuses with no marker 8 or 17. DISTINCT removes duplicates,
     * and when nothing matches the list is empty.
     */
    public List<Integer> getStatusIds(boolean isCommunication, boolean isRejected)
        throws LibraryException
    {
        List<Integer> result = new ArrayList<Integer>();

        String queryText;
        if (isCommunication == true)
        {
            if (isRejected == true)
            {
                queryText = SelectCommunicationRejectedStatusIds;
            }
            else
            {
                queryText = SelectCommunicationNotRejectedStatusIds;
            }
        }
        else
        {
            if (isRejected == true)
            {
                queryText = SelectTaskRejectedStatusIds;
            }
            else
            {
                queryText = SelectTaskNotRejectedStatusIds;
            }
        }

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(queryText);
        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult() == true)
        {
            // Each query selects a single column, so ordinal 0 is the status id.
            result.add(reader.getInt32(0));
        }

        reader.close();

        return result;
    }

    public Integer getStatusMarkerDefinitionId(int statusId)
        throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue identifier = this.createParameter("@StatusId", DbType.Integer, statusId);
        parameterList.add(identifier);

        query.setQueryTemplate(SelectStatusMarker);
        query.setParameterList(parameterList);

        // The scalar is cast to Integer, so the column must come back as an Integer.
        Integer statusMarkerDefinitionId = (Integer) _connector.executeScalar(query);
        return statusMarkerDefinitionId;
    }

    public String getStatusName(int statusId)
            throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue identifier = this.createParameter("@StatusId", DbType.Integer, statusId);
        parameterList.add(identifier);

        query.setQueryTemplate(SelectStatusName);
        query.setParameterList(parameterList);

        // Returns the scalar as a String, or null when the scalar is null.
        Object result = _connector.executeScalar(query);
        if (result == null)
        {
            result = null;
        }
        else
        {
            result = (String)result;
        }

        return (String)result;
    }

    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
        // Unchanged items are returned as they are. New, Changed and Deleted throw a translated
        // "cannot be modified" error, and any other state throws a separate unsupported-state
        // error.
        switch (item.getState())
        {
            case Unchanged:
                return item;
            case New:
            case Changed:
            case Deleted:
                throw new LibraryException(Dictionary.getInstance().translate("f37e8cbd-dcb0-49dc-8e35-7db679483244", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
            default:
                throw new LibraryException(Dictionary.getInstance().translate("bad2c4fc-854c-4ca9-b2cd-bbad155e6afa", "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }

    //endregion

}
