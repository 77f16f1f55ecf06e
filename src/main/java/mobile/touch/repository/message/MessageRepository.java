/*
 * Reads and writes Message rows in dbo_Message and keeps their attributes in step through the
 * inherited attribute support. find maps one selected row into a Message, first taking an extra
 * context party role id out of the identity keys. modify routes the element by its state to
 * insert, update or delete, then calls modifyAllAttributes with the state the element had on
 * entry. Insert and update run inside a connector transaction and roll back on any exception;
 * insert takes a new id from the table pool when none is set. Two helpers give the creator's name
 * and the schedule text for display.
 */
package mobile.touch.repository.message;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.message.Message;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.task.ActionDefinitionScheduleRepository;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Repozytorium entity Message.
 */
public class MessageRepository extends AttributeSupportBaseRepository
{
    /**
     * Parameter names in these statements must match the names created in createParams and
     * deleteEntity; the select has no where clause of its own, so any narrowing is left to
     * bindParameters in find.
     */
    private static final String DeleteQuery = "delete from dbo_Message where MessageId = @MessageId";
    private static final String InsertQuery = "insert into dbo_Message ( CreateDate, CreatorPartyRoleId, MessageDefinitionId, MessageId, MessageText, Subject, TaskPriorityId ) values ( @CreateDate, @CreatorPartyRoleId, @MessageDefinitionId, @MessageId, @MessageText, @Subject, @TaskPriorityId)";
    private static final String SelectQuery = "select CreateDate, CreatorPartyRoleId, MessageDefinitionId, MessageId, MessageText, Subject, TaskPriorityId from dbo_Message";
    /**
     * Key under which TablePoolRepository hands out new message ids.
     */
    private static final String TableName = "dbo_Message";
    private static final String UpdateQuery = "update dbo_Message set CreateDate = @CreateDate, CreatorPartyRoleId = @CreatorPartyRoleId, MessageDefinitionId = @MessageDefinitionId, MessageText = @MessageText, Subject = @Subject, TaskPriorityId = @TaskPriorityId where MessageId = @MessageId";

    public MessageRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Integer contextPartyRoleId = null;

        // ContextPartyRoleId is not among the selected columns. It is removed from the caller's
        // key map so it is not bound into the query, and it is set on the entity afterwards. A
        // null value leaves it null.
        if (entityIdentity.getKeys().containsKey("ContextPartyRoleId"))
        {
            Object value = entityIdentity.getKeys().remove("ContextPartyRoleId");

            if (value != null)
            {
                contextPartyRoleId = (Integer)value;
            }
        }

        String queryString = this.bindParameters(MessageRepository.SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        Message entity = null;

        // The reader is closed in finally, so a failure while mapping the row does not leave it
        // open; no matching row gives null.
        try
        {
            if (reader.nextResult())
            {
                int[] indexTable = createIndexTable(reader);

                entity = createEntity(reader, indexTable, contextPartyRoleId);
                entity.setState(EntityState.Unchanged);
            }
        }
        finally
        {
            reader.close();
        }

        return entity;
    }

    /**
     * Delegates to a PartyRoleRepository created without an identity; the name comes from
     * getPartyRoleName for the given id.
     */
    public String getCreatorName(Integer creatorPartyRoleId) throws Exception
    {
       PartyRoleRepository partyRoleRepository = new PartyRoleRepository(null);

       String result = partyRoleRepository.getPartyRoleName(creatorPartyRoleId);

       return result;
    }

    /**
     * Joins the schedule start and end for entity type Message and this message id: start A and
     * end B give A - B, start A alone gives A, and an empty start gives an empty string even when
     * an end exists.
     */
    public String getScheduleAsText(Integer messageId) throws Exception
    {
        ActionDefinitionScheduleRepository scheduleRepository = new ActionDefinitionScheduleRepository(null);

        int messageDefinitionEntityId = EntityType.Message.getValue();

        String scheduleDateStart = scheduleRepository.getScheludeDateStart(messageDefinitionEntityId, messageId);

        String scheduleDateEnd = scheduleRepository.getScheludeDateEnd(messageDefinitionEntityId, messageId);

        String result = "";

        // The start must not be null, as isEmpty is called on it; the end is tested only after a
        // non-empty start.
        if (!scheduleDateStart.isEmpty())
        {
            result = scheduleDateStart;

            if (!scheduleDateEnd.isEmpty())
            {
                result = result + " - ";

                result = result + scheduleDateEnd;
            }
        }

        return result;
    }

    @Override
    public EntityElement modify(EntityElement entityElement) throws Exception
    {
        Message item = (Message) entityElement;

        // The state is read before dispatch because insertEntity and updateEntity reset it to
        // Unchanged, while modifyAllAttributes must see the original state.
        EntityState entityState = entityElement.getState();

        switch (entityState)
        {
            case Unchanged:
                break;
            case New:
                entityElement = insertEntity(item);
                break;
            case Changed:
                entityElement = updateEntity(item);
                break;
            // Deletion returns null, so modify hands back null for a deleted element.
            case Deleted:
                entityElement = deleteEntity(item);
                break;
            // Any state outside the four handled ones raises a translated LibraryException, and no
            // write or attribute change happens.
            default:

                throw new LibraryException(
                    Dictionary.getInstance().translate("FF568D7E-D8C3-42BF-861F-346F1D981061", "Nieobsługiwany stan encji.", ContextType.Error));
        }

        // Attributes are written after the row itself, also for Unchanged, with the state taken on
        // entry.
        modifyAllAttributes(item, entityState);
        return entityElement;
    }

    /**
     * Maps one row by position using indexTable from createIndexTable; each column is null-checked
     * first, so a NULL becomes a null field. The context party role id comes from the find call,
     * not from the row.
     */
    private Message createEntity(IDataReader reader, int[] indexTable, Integer contextPartyRoleId) throws Exception
    {
        Date createDate;

        if (reader.isDBNull(indexTable[0]))
        {
            createDate = null;
        }
        else
        {
            createDate = reader.getDateTime(indexTable[0]);
        }

        Integer creatorPartyRoleId;

        if (reader.isDBNull(indexTable[1]))
        {
            creatorPartyRoleId = null;
        }
        else
        {
            creatorPartyRoleId = reader.getInt32(indexTable[1]);
        }

        Integer messageDefinitionId;

        if (reader.isDBNull(indexTable[2]))
        {
            messageDefinitionId = null;
        }
        else
        {
            messageDefinitionId = reader.getInt32(indexTable[2]);
        }

        Integer messageId;

        if (reader.isDBNull(indexTable[3]))
        {
            messageId = null;
        }
        else
        {
            messageId = reader.getInt32(indexTable[3]);
        }

        String messageText;

        if (reader.isDBNull(indexTable[4]))
        {
            messageText = null;
        }
        else
        {
            messageText = reader.getString(indexTable[4]);
        }

        Integer onlyInSchedule;

        if (reader.isDBNull(indexTable[5]))
        {
            onlyInSchedule = null;
        }
        else
        {
            onlyInSchedule = reader.getInt32(indexTable[5]);
        }

        String subject;

        if (reader.isDBNull(indexTable[6]))
        {
            subject = null;
        }
        else
        {
            subject = reader.getString(indexTable[6]);
        }

        Integer taskPriorityId;

        if (reader.isDBNull(indexTable[7]))
        {
            taskPriorityId = null;
        }
        else
        {
            taskPriorityId = reader.getInt32(indexTable[7]);
        }

        Message result = new Message();
        result.setCreateDate(createDate);
        result.setCreatorPartyRoleId(creatorPartyRoleId);
        result.setContextPartyRoleId(contextPartyRoleId);
        result.setMessageDefinitionId(messageDefinitionId);
        result.setMessageId(messageId);
        result.setMessageText(messageText);
        result.setOnlyInSchedule(onlyInSchedule);
        result.setSubject(subject);
        result.setTaskPriorityId(taskPriorityId);
        return result;
    }

    /**
     * The order here defines the indexes used by createEntity: 0 create date, 1 creator, 2
     * definition, 3 message id, 4 text, 5 only-in-schedule, 6 subject, 7 priority.
     */
    private int[] createIndexTable(IDataReader reader)
    {
       int [] result =
            new int[]
            {
                reader.getOrdinal("CreateDate"),
                reader.getOrdinal("CreatorPartyRoleId"),
                reader.getOrdinal("MessageDefinitionId"),
                reader.getOrdinal("MessageId"),
                reader.getOrdinal("MessageText"),
                reader.getOrdinal("OnlyInSchedule"),
                reader.getOrdinal("Subject"),
                reader.getOrdinal("TaskPriorityId"),
            };

        return result;
    }

    /**
     * Builds one parameter per field for insert and update. The id is passed separately so
     * insertEntity can bind a freshly allocated id instead of the item's own. Names must match the
     * @ placeholders in the statements.
     */
    private List<DbParameter> createParams(Message item, Integer id)
    {
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue createDateParam = createParameter("@CreateDate", DbType.DateTime, item.getCreateDate());
        parameterList.add(createDateParam);

        DbParameterSingleValue creatorPartyRoleIdParam = createParameter("@CreatorPartyRoleId", DbType.Integer, item.getCreatorPartyRoleId());
        parameterList.add(creatorPartyRoleIdParam);

        DbParameterSingleValue messageDefinitionIdParam = createParameter("@MessageDefinitionId", DbType.Integer, item.getMessageDefinitionId());
        parameterList.add(messageDefinitionIdParam);

        DbParameterSingleValue idParam = createParameter("@MessageId", DbType.Integer, id);
        parameterList.add(idParam);

        DbParameterSingleValue messageTextParam = createParameter("@MessageText", DbType.Text, item.getMessageText());
        parameterList.add(messageTextParam);

        DbParameterSingleValue onlyInScheduleParam = createParameter("@OnlyInSchedule", DbType.Integer, item.getOnlyInSchedule());
        parameterList.add(onlyInScheduleParam);

        DbParameterSingleValue subjectParam = createParameter("@Subject", DbType.Text, item.getSubject());
        parameterList.add(subjectParam);

        DbParameterSingleValue taskPriorityIdParam = createParameter("@TaskPriorityId", DbType.Integer, item.getTaskPriorityId());
        parameterList.add(taskPriorityIdParam);

        return parameterList;
    }

    /**
     * Removes the row by MessageId alone, without a transaction, and returns null so the caller
     * drops the element.
     */
    private Message deleteEntity(Message item) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@MessageId", DbType.Integer, item.getMessageId());
        parameterList.add(identifier);

        query.setQueryTemplate(MessageRepository.DeleteQuery);
        query.setParameterList(parameterList);

        _connector.executeNonQuery(query);

        return null;
    }

    private Message insertEntity(Message item) throws Exception
    {
        try
        {
            // The id is allocated after the transaction starts; a null or 0 id counts as unset and
            // is replaced with the next unique id for dbo_Message.
            _connector.beginTransaction();
            Integer id = item.getMessageId();

            if ((id == null) || (id == 0))
            {
                TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                TablePool tablePool = tablePoolRepository.getNextUniqueId(MessageRepository.TableName);
                id = tablePool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(MessageRepository.InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);
            _connector.executeNonQuery(query);

            // The id and Unchanged state are written back only after the insert statement has run,
            // so a failed insert leaves the item as it was.
            item.setMessageId(id);
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            // Any exception rolls the transaction back and is rethrown unchanged to the caller of
            // modify.
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;

    }

    private Message updateEntity(Message item) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // Unboxing to int requires a non-null message id; a null throws inside the try, so the
            // transaction is rolled back and the exception rethrown.
            int id = item.getMessageId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(MessageRepository.UpdateQuery);

            List<DbParameter> parameterList = createParams(item, id);

            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            // The row is updated by its existing id, which is written back unchanged before the
            // state is reset to Unchanged.
            item.setMessageId(id);
            item.setState(EntityState.Unchanged);
            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }

        return item;
    }
}
