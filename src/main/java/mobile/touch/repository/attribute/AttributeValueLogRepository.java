/*
 * Writes attribute value change log rows and deletes them in bulk, and cannot read them back.
 * modify is the entry point for saving: only New items are inserted, while items in other known
 * states are returned untouched. insertEntity wraps the single insert in a transaction on the
 * inherited _connector. It assigns the row id and the user party role id before the insert, and
 * marks the item Unchanged once the insert has run. deleteCollection removes every log row of one
 * entity whose element id is in a given list.
 */
package mobile.touch.repository.attribute;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mobile.touch.domain.entity.attribute.AttributeValueLog;

import neon.core.repository.GenericBaseDbEntityRepository;

public class AttributeValueLogRepository extends GenericBaseDbEntityRepository<EntityElement>
{

    private static final String DeleteCollectionQuery =
            "delete from dbo_AttributeValueLog where EntityId = @EntityId AND EntityElementId IN (@EntityElementIdCollection)";

    private static final String InsertQuery =
            "insert into dbo_AttributeValueLog \t" +
                    "(AttributeValueLogId, TransactionId, EntityId, EntityElementId, AttributeId, OperationDate, UserPartyRoleId, StartValue, StartAttributeEntryId, EndValue, EndAttributeEntryId) values \t" +
                    "(@AttributeValueLogId, @TransactionId, @EntityId, @EntityElementId, @AttributeId, @OperationDate, @UserPartyRoleId, @StartValue, @StartAttributeEntryId, @EndValue, @EndAttributeEntryId)";

    /**
     * When this is null, getUserPartyRoleId falls back to the current application user id.
     */
    private Integer _userPartyRoleId;


    public AttributeValueLogRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }

    /**
     * Deletes all log rows for entityId whose EntityElementId is in the list. The entity id is
     * bound as a parameter, while the element ids are spliced into the in clause as text produced
     * by CSVUtil.arrayListToString.
     */
    public void deleteCollection(Integer entityId, List<Integer> entityElementIdCollection) throws LibraryException {

        DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
        parameterList.add(entityIdParam);

        String elementsCollection = CSVUtil.arrayListToString(entityElementIdCollection);
        dbExecuteSingleQuery.setParameterList(parameterList);
        String query = DeleteCollectionQuery.replace("@EntityElementIdCollection", elementsCollection);
        dbExecuteSingleQuery.setQueryTemplate(query);

        this._connector.executeNonQuery(dbExecuteSingleQuery);

    }

    /**
     * Always returns null, so this repository cannot load a single log entry.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        return null;
    }

    public Integer getUserPartyRoleId()
    {
        Integer userPartyRoleId = this._userPartyRoleId;
        if (userPartyRoleId == null)
        {
            userPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        }
        return userPartyRoleId;
    }

    /**
     * Log entries are only ever appended, so Changed and Deleted items are returned without
     * touching the database, the same as Unchanged ones. Only New items reach insertEntity.
     */
    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        switch (item.getState())
        {
            case Unchanged:
            case Changed:
            case Deleted:
                return item;

            case New:
                item = this.insertEntity((AttributeValueLog) item);
                return item;

            default:
                throw new LibraryException(
                        Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                                "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }

    /**
     * Maps every column of InsertQuery to a named parameter. The row id comes in separately,
     * because insertEntity may have generated it rather than read it from the item. The two id
     * values and both values are bound as Text, and OperationDate is bound as DateTime.
     */
    private List<DbParameter> createParams(AttributeValueLog item, String id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue attributeValueLogId = createParameter("@AttributeValueLogId", DbType.Text, id);
        parameterList.add(attributeValueLogId);
        DbParameterSingleValue transactionId = createParameter("@TransactionId", DbType.Text, item.getTransactionId());
        parameterList.add(transactionId);
        DbParameterSingleValue entityId = createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityId);
        DbParameterSingleValue entityElementId = createParameter("@EntityElementId", DbType.Integer,
                item.getEntityElementId());
        parameterList.add(entityElementId);
        DbParameterSingleValue attributeId = createParameter("@AttributeId", DbType.Integer, item.getAttributeId());
        parameterList.add(attributeId);
        DbParameterSingleValue operationDate = createParameter("@OperationDate", DbType.DateTime,
                item.getOperationDate());
        parameterList.add(operationDate);
        DbParameterSingleValue userPartyRoleId = createParameter("@UserPartyRoleId", DbType.Integer,
                item.getUserPartyRoleId());
        parameterList.add(userPartyRoleId);
        DbParameterSingleValue startValue = createParameter("@StartValue", DbType.Text, item.getStartValue());
        parameterList.add(startValue);
        DbParameterSingleValue startAttributeEntryId = createParameter("@StartAttributeEntryId", DbType.Integer,
                item.getStartAttributeEntryId());
        parameterList.add(startAttributeEntryId);
        DbParameterSingleValue endValue = createParameter("@EndValue", DbType.Text, item.getEndValue());
        parameterList.add(endValue);
        DbParameterSingleValue endAttributeEntryId = createParameter("@EndAttributeEntryId", DbType.Integer,
                item.getEndAttributeEntryId());
        parameterList.add(endAttributeEntryId);
        return parameterList;
    }

    /**
     * On success, the item comes back with its row id and user party role id set and its state
     * Unchanged. Any exception rolls the transaction back and is rethrown to the caller.
     */
    private AttributeValueLog insertEntity(AttributeValueLog item)
            throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            UUID uuid;
            String id = item.getAttributeValueLogId();
            // An id that is already set on the item is kept. Otherwise a random UUID string
            // becomes the primary key.
            if (id == null)
            {
                uuid = UUID.randomUUID();
                id = uuid.toString();
            }

            // This is stored on the item before createParams runs, because createParams reads the
            // value back from the item.
            Integer userPartyRoleId = getUserPartyRoleId();
            item.setUserPartyRoleId(userPartyRoleId);

            DbExecuteSingleQuery querySingle = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = this.createParams(item, id);
            querySingle.setQueryTemplate(InsertQuery);
            querySingle.setParameterList(parameterList);

            this._connector.executeNonQuery(querySingle);
            // The id is written back only after executeNonQuery returns, so a failed insert leaves
            // a null id on the item unchanged.
            item.setAttributeValueLogId(id);

            item.setState(EntityState.Unchanged);

            this._connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            this._connector.rollbackTransaction();
            throw ex;
        }
    }

}
