/*
 * Reads and writes communication lack rows in the dbo_CommunicationLack table through the
 * inherited connector. Each read builds a parameter list and runs a parameterized query or scalar.
 * Row reads resolve column ordinals once with createIndexTable and map each row with createEntity,
 * which marks the result Unchanged. Writes go through modify, which opens a transaction, picks
 * insertEntity, updateEntity or deleteEntity from the entity state, and then commits or rolls
 * back. insertEntity and updateEntity also begin and commit a transaction of their own on the same
 * connector, inside the one modify opened. Two scalar queries count the entity-bound lacks of a
 * communication and read the name of a lack reason.
 */
package mobile.touch.repository.communication;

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

import mobile.touch.domain.entity.communication.CommunicationLack;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * The repository is typed to the base EntityElement, so find and modify take and return that type
 * and cast to CommunicationLack internally.
 */
public class CommunicationLackRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String TableName = "dbo_CommunicationLack";
    
    /**
     * Counts only lacks bound to an entity element, meaning both EntityId and EntityElementId are
     * set. These are the rows that SelectListQuery leaves out.
     */
    private static final String CountLacksForCommunication = "select count (*) "
            + " from " + TableName
            + " where EntityId is not null"
            + " and EntityElementId is not null"
            + " and CommunicationId = @CommunicationId";
    
    private static final String DeleteQuery = "delete from "+ TableName + " where CommunicationLackId = @CommunicationLackId";

    private static final String InsertQuery = "insert into " + TableName + " (CommunicationLackId,CommunicationId,EntityId,EntityElementId,LackReason,CommunicationLackReasonId,CommunicationLackTypeId)"
                                                            + " values (@CommunicationLackId,@CommunicationId,@EntityId,@EntityElementId,@LackReason,@CommunicationLackReasonId,@CommunicationLackTypeId)";

    private static final String SelectCommunicationLackReasonName = "select Name from dbo_CommunicationLackReason where CommunicationLackReasonId = @CommunicationLackReasonId";
    
    /**
     * Selects lacks attached to a communication task: EntityId is fixed to a literal value and
     * EntityElementId carries the task id.
     */
    private static final String SelectLackForCommunicationTaskQuery =
            "select CommunicationLackId, CommunicationId, EntityId, EntityElementId, LackReason, CommunicationLackReasonId, CommunicationLackTypeId"
            + " from " + TableName
            + " where EntityId = 146"
            + " and EntityElementId = @CommunicationTaskId";
    
    /**
     * Selects only lacks recorded against the communication as a whole, with both entity columns
     * null. Rows counted by CountLacksForCommunication are never returned here.
     */
    private static final String SelectListQuery = "select CommunicationLackId,CommunicationId,EntityId,EntityElementId,LackReason,CommunicationLackReasonId,CommunicationLackTypeId"
                                                            + " from " + TableName
                                                            + " where EntityId is null"
                                                            + " and EntityElementId is null"
                                                            + " and CommunicationId = @CommunicationId";
    
    /**
     * Has no WHERE clause of its own. find passes it to the inherited bindParameters together with
     * the entity identity and executes the string that call returns.
     */
    private static final String SelectQuery = "select CommunicationLackId,CommunicationId,EntityId,EntityElementId,LackReason,CommunicationLackReasonId,CommunicationLackTypeId"
                                                            + " from " + TableName;
    
    private static final String UpdateQuery = "update " + TableName + " set CommunicationLackId = @CommunicationLackId,CommunicationId = @CommunicationId,EntityId = @EntityId"
                                                            + ",EntityElementId = @EntityElementId,LackReason = @LackReason,CommunicationLackReasonId = @CommunicationLackReasonId"
                                                            + ",CommunicationLackTypeId = @CommunicationLackTypeId "
                                                            + " where CommunicationLackId = @CommunicationLackId";
    
    public CommunicationLackRepository(RepositoryIdentity identity) throws Exception
    {
        super(identity);
    }

    @Override
    /**
     * Metoda pobiera komunikat o braku z bazy danych dla podanej tożsamości encji.
     * @param entityIdentity Tożsamość encji.
     * @return Komunikat o braku.
     * @throws Exception
     */
    public EntityElement find(EntityIdentity entityIdentity) throws Exception
    {
        CommunicationLack entity = null;
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
            
        // bindParameters fills parameterList from the identity. Its return value, not SelectQuery
        // itself, becomes the query template.
        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);
            
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        // Ordinals are looked up once from the reader's columns before any row is read, and are
        // then reused by createEntity.
        int[] indexTable = createIndexTable(reader);

        // Only the first row is mapped. When the query returns no row, entity stays null and find
        // returns null.
        if (reader.nextResult() == true)
        {
            entity = createEntity(reader, indexTable);
        }
        
        reader.close();
        
        return entity;
    }
    
    /**
     * Metoda pobiera listę komunikatów o braku z bazy danych dla podanego identyfikatora komunikatu.
     * @param communicationId Identyfikator komunikatu, dla którego zostaną pobrane komunikaty o braku.
     * @return Lista komunikatów o braku dla danego komunikatu.
     * @throws Exception
     */
    public List<CommunicationLack> findList(int communicationId) throws Exception
    {
        // Returns lacks tied to the communication itself, not to entity elements, using
        // SelectListQuery's null-column filter.
        List<CommunicationLack> result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entity = createParameter("@CommunicationId", DbType.Integer, communicationId);

        parameterList.add(entity);

        query.setQueryTemplate(SelectListQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int[] indexTable = createIndexTable(reader);

        // The list is created before any row is read, so a communication with no lacks gives an
        // empty list rather than null.
        result = new ArrayList<CommunicationLack>();

        while (reader.nextResult() == true)
        {
            CommunicationLack communicationLack = createEntity(reader, indexTable);
            result.add(communicationLack);
        }

        reader.close();

        return result;
    }

    /**
     * Metoda pobiera ilość komunikatów o braku powiązanych z elementami encji z bazy danych dla podanego identyfikatora komunikatu.
     * @param communicationId Identyfikator komunikatu, dla którego zostaną policzone komunikaty o braku.
     * @return Ilość komunikatów o braku powiązanych z elementami encji dla danego komunikatu.
     * @throws Exception
     */
    public Integer getLackCountForCommunication(Integer communicationId) throws Exception
    {
        // Defaults to 0, so a null scalar yields a count of zero instead of null.
        Integer result = 0;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@CommunicationId", DbType.Integer, communicationId);

        parameterList.add(identifier);

        query.setQueryTemplate(CountLacksForCommunication);
        query.setParameterList(parameterList);

        Object scalar = _connector.executeScalar(query);

        if (scalar != null)
        {
            // The cast requires the provider to return the count as an Integer. Any other numeric
            // type would throw ClassCastException.
            result = (Integer) scalar;
        }

        return result;
    }

    /**
     * Returns the Name of the lack reason with the given id from dbo_CommunicationLackReason, or
     * null when no row matches.
     */
    public String loadCommunicationLack(int communicationLackReasonId) throws Exception
    {
        String result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@CommunicationLackReasonId", DbType.Integer, communicationLackReasonId);

        parameterList.add(identifier);

        query.setQueryTemplate(SelectCommunicationLackReasonName);
        query.setParameterList(parameterList);

        Object scalar = _connector.executeScalar(query);

        if (scalar == null)
        {
            result = null;
        }
        else
        {
            result = (String) scalar;
        }
        return result;
    }

    /**
     * Loads the first lack attached to the given communication task. Returns null when the task
     * has none.
     */
    public CommunicationLack loadCommunicationLackForCommunicationTask(Integer communicationTaskId) throws Exception
    {
        CommunicationLack communicationLack = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@CommunicationTaskId", DbType.Integer, communicationTaskId);

        parameterList.add(identifier);

        query.setQueryTemplate(SelectLackForCommunicationTaskQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int[] indexTable = createIndexTable(reader);

        if (reader.nextResult() == true)
        {
            communicationLack = createEntity(reader, indexTable);
        }

        reader.close();
        
        return communicationLack;
    }

    /**
     * Decides on write by state. A New entity is inserted only if it has a free-text LackReason or
     * a CommunicationLackReasonId; otherwise nothing is written and the item comes back still New.
     * A Changed entity with both reason fields null is deleted, so clearing a reason removes its
     * row. Because deleteEntity returns null, modify then returns null, as it does for Deleted.
     */
    @Override
    /**
     * Metoda dokonuje modyfikacji (insert, update, delete) komunikatu o braku
     * w bazie danych zależnie od stanu komunikatu o braku.
     * @param item Komunikat o braku.
     * @return Komunikat o braku zapisany w bazie danych.
     * @throws Exception
     */
    public EntityElement modify(EntityElement item) throws Exception
    {
        try
        {
            // The transaction starts before the state switch, so the rollback in the catch block
            // covers any insert, update or delete below.
            _connector.beginTransaction();
            
            CommunicationLack task = (CommunicationLack) item;
            
            switch (item.getState())
            {
                case Unchanged:
                    break;
                case New:
                	if(task.getLackReason()!=null || task.getCommunicationLackReasonId()!=null)
                     {
                		 item = insertEntity(task);
                     }
                     break;
                case Changed:
                	if(task.getLackReason()!=null || task.getCommunicationLackReasonId()!=null)
                    {
                       item = updateEntity(task);
                    }
                    else
                    {
                       item = deleteEntity(task);
                    }
                    break;
                case Deleted:
                    item = deleteEntity(task);
                    break;
                default:
                    {
                        // Any state other than the four handled ones raises a translated
                        // LibraryException. It is caught below like any other failure, so the
                        // transaction is rolled back.
                        throw new LibraryException(Dictionary.getInstance()
                                .translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                                           "Nieobsługiwany stan encji.", ContextType.Error));
                }
            }
            
            _connector.commitTransaction();
            
            return item;
        }
        catch (Exception ex)
        {
            // The transaction is rolled back and the original exception is rethrown unchanged to
            // the caller.
            _connector.rollbackTransaction();
            
            throw ex;
        }
    }
    
    /**
     * Deletes by CommunicationLackId only and opens no transaction of its own, relying on the
     * caller's. It returns null, so callers that assign its result lose their reference to the
     * deleted item.
     */
    protected CommunicationLack deleteEntity(CommunicationLack item) throws LibraryException
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue identifier = createParameter("@CommunicationLackId", DbType.Integer, item.getCommunicationLackId());
        
        parameterList.add(identifier);
        
        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteQuery);
        
        _connector.executeNonQuery(query);
        
        return null;
    }

    /**
     * Metoda dokonuje dodania komunikatu o braku do bazy danych.
     * @param item Komunikat o braku.
     * @return Komunikat o braku zapisany w bazie danych.
     * @throws Exception
     */
    protected CommunicationLack insertEntity(CommunicationLack item) throws Exception
    {
        try
        {
            _connector.beginTransaction();
            
            int id = item.getCommunicationLackId();
            
            // An id of 0 means no key has been assigned yet. A new one is drawn from the table
            // pool for this table name. A non-zero id is inserted as given.
            if (id == 0)
            {
                TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                
                TablePool pool = tablePoolRepository.getNextUniqueId(TableName);
                
                id = pool.getTableUniqueId();
            }
            
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);
            
            List<DbParameter> parameterList = createParams(item, id);
            
            query.setParameterList(parameterList);
            
            _connector.executeNonQuery(query);
            
            // The id is written back to the item only after the insert succeeds. The state is
            // reset to Unchanged so that a later modify call makes no further change.
            item.setCommunicationLackId(id);
            item.setState(EntityState.Unchanged);
            
            _connector.commitTransaction();
            
            return item;
        }
        catch (Exception e)
        {
            _connector.rollbackTransaction();
            throw e;
        }
    }
    
    /**
     * Metoda dokonuje aktualizacji komunikatu o braku w bazie danych.
     * @param item Komunikat o braku.
     * @return Komunikat o braku zapisany w bazie danych.
     * @throws Exception
     */
    protected CommunicationLack updateEntity(CommunicationLack item) throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // Uses the item's existing id both as the WHERE key and as the value written into the
            // key column.
            int id = item.getCommunicationLackId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = createParams(item, id);
            
            query.setParameterList(parameterList);
            
            _connector.executeNonQuery(query);
            
            // After a successful update the item is marked Unchanged, so passing it to modify
            // again writes nothing.
            item.setState(EntityState.Unchanged);
            
            _connector.commitTransaction();
            
            return item;
        }
        catch (Exception e)
        {
            _connector.rollbackTransaction();
            throw e;
        }
    }
    
    /**
     * Metoda tworzy obiekt komunikatu o braku.
     * @param reader Obiekt odczytujący dane.
     * @param indexTable Indeksy kolumn odpowiednich dla komunikatu o braku.
     * @return Komunikat o braku.
     * @throws Exception
     */
    private CommunicationLack createEntity(IDataReader reader, int[] indexTable) throws Exception
    {
        // Positions 0 to 6 of indexTable follow the column order built in createIndexTable.
        // EntityId, EntityElementId, LackReason and CommunicationLackReasonId are read with the
        // getN variants into reference types, and the other columns into int.
        int communicationLackId = reader.getInt32(indexTable[0]);
        int communicationId = reader.getInt32(indexTable[1]);
        Integer entityId = reader.getNInt32(indexTable[2]);
        Integer entityElementId = reader.getNInt32(indexTable[3]);
        String lackReason = reader.getNString(indexTable[4]);
        Integer communicationLackReasonId = reader.getNInt32(indexTable[5]);
        int communicationLackTypeId = reader.getInt32(indexTable[6]);

        CommunicationLack entity = new CommunicationLack(communicationLackId, communicationId, entityId, entityElementId, lackReason, communicationLackReasonId,
                communicationLackTypeId);

        // Loaded rows start as Unchanged, so modify treats an entity that has only been read as a
        // no-op.
        entity.setState(EntityState.Unchanged);

        return entity;
    }
    
    /**
     * Metoda tworzy tablicę indeksów dla kolumn komunikatu o braku.
     * @param reader Obiekt odczytujący dane.
     * @return Tablica indeksów kolumn dla komunikatu o braku.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        // The array order is the contract with createEntity. Index 0 is the key and index 6 is
        // CommunicationLackTypeId, so reordering these entries would map columns into the wrong
        // constructor arguments.
        int[] result = new int[] {
                  reader.getOrdinal("CommunicationLackId"),
                  reader.getOrdinal("CommunicationId"),
                  reader.getOrdinal("EntityId"),
                  reader.getOrdinal("EntityElementId"),
                  reader.getOrdinal("LackReason"),
                  reader.getOrdinal("CommunicationLackReasonId"),
                  reader.getOrdinal("CommunicationLackTypeId") };

        return result;
    }

    /**
     * Metoda tworzy listę parametrów komunikatu o braku.
     * @param item Komunikat o braku.
     * @param id Identyfikator komunikatu o braku
     * @return Lista parametrów komunikatu o braku.
     */
    private List<DbParameter> createParams(CommunicationLack item, int id)
    {
        // Parameter names must match the placeholders in both InsertQuery and UpdateQuery. The id
        // is passed separately so that insertEntity can bind a freshly drawn key before it is
        // stored on the item.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        DbParameterSingleValue identifier = createParameter("@CommunicationLackId", DbType.Integer, id);
        parameterList.add(identifier);
        
        DbParameterSingleValue communicationId = createParameter("@CommunicationId", DbType.Integer, item.getCommunicationId());
        parameterList.add(communicationId);
        
        DbParameterSingleValue entityId = createParameter("@EntityId", DbType.Integer, item.getEntityId());
        parameterList.add(entityId);
        
        DbParameterSingleValue entityElementId = createParameter("@EntityElementId", DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementId);
        
        DbParameterSingleValue lackReason = createParameter("@LackReason", DbType.Text, item.getLackReason());
        parameterList.add(lackReason);
        
        DbParameterSingleValue communicationLackReasonId = createParameter("@CommunicationLackReasonId", DbType.Integer, item.getCommunicationLackReasonId());
        parameterList.add(communicationLackReasonId);
        
        DbParameterSingleValue communicationLackTypeId = createParameter("@CommunicationLackTypeId", DbType.Integer, item.getCommunicationLackTypeId());
        parameterList.add(communicationLackTypeId);
        
        return parameterList;
    }
}
