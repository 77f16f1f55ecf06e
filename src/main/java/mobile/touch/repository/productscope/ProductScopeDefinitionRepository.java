/*
 * Loads and saves product scope definitions in dbo_ProductScopeDefinition using parameterised SQL
 * templates, and turns each result row into a ProductScopeDefinition. The lookups by document,
 * source scope, user and type resolve column positions with createIndexTable and build entities
 * with createEntity, while find uses fillEntityWithData; all of them read the same ten selected
 * columns. modify looks at the entity state and then inserts, updates or deletes inside a
 * transaction on the inherited _connector. An insert with id 0 first takes a new id from the table
 * pool and also adds a schedule row. findByType groups its results by priority and tries a
 * rule-based query only when the party-role query finds nothing.
 */
package mobile.touch.repository.productscope;

import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.task.ActionDefinitionScheduleRepository;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * find and modify take and return the base EntityElement type, but modify casts to
 * ProductScopeDefinition, so passing any other element type ends in a ClassCastException, a
 * rollback and a rethrow.
 */
public class ProductScopeDefinitionRepository
		extends GenericBaseDbEntityRepository<EntityElement>
{
	/* #region Private Fields */
	
	private static final String TableName = "dbo_ProductScopeDefinition";
	
	/// <summary>
	/// Zapytanie zwracające definicję zakresu o podanym identyfikatorze.
	/// </summary>
	private static final String SelectQuery = 
			"select psd.ProductScopeDefinitionId, psd.ProductScopeTypeId, psd.StatusId, psd.Name, psd.Description, "
            + "psd.AvailabilityRuleSetId, psd.AvailabilityEntityId, psd.AvailabilityEntityElementId, psd.CreatorPartyRoleId, psd.Priority "
            + "from dbo_ProductScopeDefinition psd "
            + "where psd.ProductScopeDefinitionId = @ProductScopeDefinitionId";
	
	private static final int PartyRoleEntityId = EntityType.PartyRole.getValue();
	
	/// <summary>
	/// Zapytanie zwracające zakresy produktowe przypisane do dokumentu.
	/// </summary>
	private static final String SelectProductScopeDefinitionByDocumentIdQuery =
			"select " +
			"\tpsd.ProductScopeDefinitionId, psd.ProductScopeTypeId, psd.StatusId, psd.Name, psd.Description, " +
			"\tpsd.AvailabilityRuleSetId, psd.AvailabilityEntityId, psd.AvailabilityEntityElementId, psd.CreatorPartyRoleId, psd.Priority " +
			"from " +
			"\tdbo_DocumentProductScopeDefinition dpsd " + 
			"\tinner join dbo_ProductScopeDefinition psd on psd.ProductScopeDefinitionId = dpsd.ProductScopeDefinitionId " + 
			"where " + 
			"\tdpsd.DocumentId = @DocumentId " +
			"\tand psd.ProductScopeTypeId = @ProductScopeTypeId ";
	
	private static final String SelectDefinitionByType33Query =
			"select psd.ProductScopeDefinitionId, psd.ProductScopeTypeId, psd.StatusId, psd.Name, psd.Description, "
            + "psd.AvailabilityRuleSetId, psd.AvailabilityEntityId, psd.AvailabilityEntityElementId, psd.CreatorPartyRoleId, psd.Priority "
            + "from dbo_ProductScopeDefinition psd "
            + "inner join dbo_StatusMarker sm on sm.StatusId = psd.StatusId "
            + "and sm.StatusMarkerDefinitionId = @StatusMarkerNew "
            + "inner join dbo_ActionDefinitionSchedule ads on ads.EntityId = @ProductScopeDefinitionEntityId "
            + "and ads.ActionDefinitionId = psd.ProductScopeDefinitionId "
            + "and date(ads.DateStart) <= date(@Date) "
            + "and date(ifnull(ads.DateEnd,@Date)) >= date(@Date) "
            + "where psd.ProductScopeTypeId = @ProductScopeTypeId and psd.AvailabilityEntityId = @PartyRoleEntityId "
            + "and psd.AvailabilityEntityElementId = @PartyRoleId " 
            + "and psd.AvailabilityEntityElementId IS NOT NULL "
            + "order by psd.ProductScopeDefinitionId "; 
	
	/**
	 * distinct is needed because the left joins to group elements and attribute values can return
	 * one definition several times. The where clause accepts a definition when GroupCount is not
	 * 1. When GroupCount is 1, the feature-entity test must pass, either because the feature
	 * entity is not 15 or because a matching attribute value exists, and EntityElementId must
	 * differ from -1. If no group element matches, that comparison is null, so the row fails. Rows
	 * are ordered by type and then by priority, and that order survives into each priority list
	 * built by doSelectDefinitionByType.
	 */
	private static final String SelectDefinitionByType99Query =
			"select distinct psd.ProductScopeDefinitionId, psd.ProductScopeTypeId, psd.StatusId, psd.Name, psd.Description, "
            + "psd.AvailabilityRuleSetId, psd.AvailabilityEntityId, psd.AvailabilityEntityElementId, psd.CreatorPartyRoleId, psd.Priority "
            + "from dbo_ProductScopeDefinition psd "
            + "inner join dbo_StatusMarker sm on sm.StatusId = psd.StatusId "
            + "and sm.StatusMarkerDefinitionId = @StatusMarkerNew "
            + "inner join dbo_ActionDefinitionSchedule ads on ads.EntityId = @ProductScopeDefinitionEntityId "
            + "and ads.ActionDefinitionId = psd.ProductScopeDefinitionId "
            + "and date(ads.DateStart) <= date(@Date) "
            + "and date(ifnull(ads.DateEnd,@Date)) >= date(@Date) "
            + "inner join dbo_ActionDefinitionAvailability ada on ada.ActionDefinitionAvailabilityId = psd.AvailabilityEntityElementId \n"
            //Uprawnienia wynikające z grupy uprawnień
            + "left join dbo_ActionDefinitionAvailabilityGroup adag on adag.ActionDefinitionAvailabilityId = ada.ActionDefinitionAvailabilityId and ada.GroupCount = 1 \n"
            + "left join dbo_ActionDefinitionAvailabilityGroupElement adage on adage.ActionDefinitionAvailabilityGroupId = adag.ActionDefinitionAvailabilityGroupId and adage.ConcernsUser = 0 and adage.EntityId = 34 \n"
            + "left join dbo_Attribute atrb on atrb.AttributeId = adage.FeatureEntityElementId \n"
            + "left join dbo_AttributeValue atrvbiz on atrvbiz.EntityId = 33 and atrvbiz.EntityElementId = @PartyRoleId and atrvbiz.AttributeId = atrb.AttributeId and (case \n"
            + " \t when atrb.AttributeValueTypeId = 5 then atrvbiz.AttributeEntryId = adage.FeatureValueId \n"
            + " \t when atrb.AttributeValueTypeId = 6 then atrvbiz.value = 1 and atrvbiz.attributeEntryId = adage.FeatureValueId \n"
            + " \t else atrvbiz.value = adage.FeatureValueId \n"
            + " \t end) \n"

            + "where \n"
            + "psd.ProductScopeTypeId = @ProductScopeTypeId \n"
            //pomijamy zakresy przypisane bezpośrednio do PartyRole
            + "and psd.AvailabilityEntityId <> @PartyRoleEntityId \n"

            //weryfikacja uprawnień
            + "and (ada.GroupCount != 1 \n"
            + "     or (ada.GroupCount = 1 \n"
            + "         and (ifnull(adage.FeatureEntityId, 0) != 15 or atrvbiz.AttributeValueId is not null) \n"
            + "         and (adage.EntityElementId != -1) \n"
            + "         ) \n"
            + "     ) \n"

            + "order by psd.ProductScopeTypeId, psd.Priority";
	
	/// <summary>
	/// Zapytanie o domyślny zakres produktowy uzytkownika.
	/// </summary>
	private static final String SelectUserProductScopeQuery =
			"select psd.ProductScopeDefinitionId, psd.ProductScopeTypeId, psd.StatusId, psd.Name, psd.Description, " +
			"psd.AvailabilityRuleSetId, psd.AvailabilityEntityId, psd.AvailabilityEntityElementId, psd.CreatorPartyRoleId, psd.Priority " +
			"from dbo_ProductScopeDefinition psd " +
			"where psd.ProductScopeTypeId = @ProductScopeTypeId and psd.CreatorPartyRoleId = @UserId";
	/// <summary>
	/// Zapytanie zwracające uprawnione zakresy w oparciu o zakres źródłowy.
	/// </summary>
	private static final String SelectScopeBySourceScopeQuery =
			"select psd.ProductScopeDefinitionId, psd.ProductScopeTypeId, psd.StatusId, psd.Name, psd.Description, " +
			"psd.AvailabilityRuleSetId, psd.AvailabilityEntityId, psd.AvailabilityEntityElementId, psd.CreatorPartyRoleId, psd.Priority " +
			"from dbo_ProductScopeDefinition psd " +
			"inner join dbo_ProductScopeSource pss on pss.ProductScopeDefinitionId = psd.ProductScopeDefinitionId " +
			"where pss.ProductScopeId = @ProductScopeId";
	
	private static final String InsertQuery =
			"insert into dbo_ProductScopeDefinition " +
			"( " +
			"AvailabilityEntityElementId, AvailabilityEntityId, AvailabilityRuleSetId, CreatorPartyRoleId, Description, Name, Priority, ProductScopeDefinitionId, ProductScopeTypeId, StatusId " +
			") " +
			"values " +
			"( " +
			"@AvailabilityEntityElementId, @AvailabilityEntityId, @AvailabilityRuleSetId, @CreatorPartyRoleId, @Description, @Name, @Priority, @ProductScopeDefinitionId, @ProductScopeTypeId, " +
			"@StatusId" +
			")";

	/**
	 * Every non-key column is overwritten from the entity, so any field left unset on the item is
	 * written back as its current value, including null.
	 */
	private static final String UpdateQuery =
			"update dbo_ProductScopeDefinition " +
			"set AvailabilityEntityElementId = @AvailabilityEntityElementId, " +
			"AvailabilityEntityId = @AvailabilityEntityId, " +
			"AvailabilityRuleSetId = @AvailabilityRuleSetId, " +
			"CreatorPartyRoleId = @CreatorPartyRoleId, " +
			"Description = @Description, " +
			"Name = @Name, " +
			"Priority = @Priority, " +
			"ProductScopeTypeId = @ProductScopeTypeId, " +
			"StatusId = @StatusId " +
			"where " +
			"ProductScopeDefinitionId = @ProductScopeDefinitionId";
	
	private static final String DeleteQuery =
            "delete from dbo_ProductScopeDefinition " +
            "where ProductScopeDefinitionId = @ProductScopeDefinitionId";
	
	/**
	 * Has no filter, so it reads every supplier pairing in the table, and
	 * loadProductScopeSupplierDefinition groups them by definition id.
	 */
	private static final String SelectProductScopeSupplierDefinitionQuery =
			"select pssd.ProductScopeDefinitionId, pssd.PartyRoleId " +
			"from dbo_ProductScopeSupplierDefinition pssd ";

	/**
	 * Finds a status in the workflow of the given entity that carries the given marker. limit 1
	 * without an order by means that, if several statuses match, the query does not decide which
	 * one is returned.
	 */
	private static final String SelectAcceptedStatusQuery =
			"select " +
			"\ts.StatusId \n" +
			"from dbo_StatusWorkflowDefinition swd \n" +
			"\tjoin dbo_Status s on s.StatusWorkflowDefinitionId = swd.StatusWorkflowDefinitionId \n" +
			"\tjoin dbo_StatusMarker sm on sm.StatusId = s.StatusId \n" +
			"where swd.EntityId = @EntityId \n" +
			"\tand sm.StatusMarkerDefinitionId = @StatusMarker \n" +
			"limit 1 \n";
	
	/* #endregion */
	
	/* #region Constructors */
	
	public ProductScopeDefinitionRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);
    }
	
	/* #endregion */
	
	/* #region Public Methods */
	
	/// <summary>
    /// Służy do znalezienia definicji zakresu produktowego.
    /// </summary>
    /// <param name="entityIdentity"></param>
    /// <returns></returns>
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        ProductScopeDefinition productScopeDefinition = null;

        // The reader is positioned before the first row; fillEntityWithData advances it and
        // returns null when the id matches no row, so find returns null in that case.
        IDataReader reader = prepareDataReader(entityIdentity);

        productScopeDefinition = fillEntityWithData(reader);

        reader.close();

        return productScopeDefinition;
    }
    
    /// <summary>
    /// Pobiera listę zakresów produktowych zdefiniowanych dla dokumentu.
    /// </summary>
    /// <param name="documentId"></param>
    /// <returns></returns>
    public List<ProductScopeDefinition> findByDocumentId(Integer documentId, Integer productScopeTypeId)
    		throws Exception
    {
    	List<ProductScopeDefinition> productScopeDefinitions = new ArrayList<ProductScopeDefinition>();
    	
    	DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();

        List<DbParameter> parameters = new ArrayList<DbParameter>();

        // Both values are bound as nullable Integers; a null documentId or type makes the SQL
        // equality unknown, so no rows come back and the list is empty.
        DbParameterSingleValue documentIdParameter = new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
        parameters.add(documentIdParameter);

        DbParameterSingleValue productScopeTypeIdParameter = new DbParameterSingleValue("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
        parameters.add(productScopeTypeIdParameter);
        
        dbExecuteSingleQuery.setQueryTemplate(SelectProductScopeDefinitionByDocumentIdQuery);
        dbExecuteSingleQuery.setParameterList(parameters);

        // The connector comes from the DataBaseManager singleton on every call instead of the
        // inherited _connector used by most other methods here.
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();

        IDataReader reader = connector.executeReader(dbExecuteSingleQuery);

        // Column ordinals are looked up once per reader; createEntity reads them by fixed
        // position, so the array order from createIndexTable must stay in step with createEntity.
        int[] indexTable = createIndexTable(reader);

        // Each call to nextResult advances one row, so an empty result skips the loop and the
        // method returns an empty list, never null.
        while (reader.nextResult())
        {
        	ProductScopeDefinition entity = createEntity(reader, indexTable);
        	productScopeDefinitions.add(entity);
        }

        reader.close();

        return productScopeDefinitions;
    	
    }
    
    /// <summary>
    /// Odczytuje listę zakresów produktowych o podanym identyfikatorze głównym.
    /// </summary>
    /// <param name="productScopeId"></param>
    /// <returns></returns>
    public List<ProductScopeDefinition> findByScopeSource(int productScopeId)
    	throws Exception
    {
    	// Follows dbo_ProductScopeSource from a source scope id to the definitions linked to it;
    	// the parameter is a primitive int, so it can never be bound as null.
    	List<ProductScopeDefinition> productScopeDefinitions = new ArrayList<ProductScopeDefinition>();
    	
    	DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
    	
        List<DbParameter> parameters = new ArrayList<DbParameter>();
        
        // The same connector pattern as findByDocumentId applies: the DataBaseManager connector,
        // not _connector, runs this query.
        DbParameterSingleValue productScopeIdParameter = new DbParameterSingleValue("@ProductScopeId", DbType.Integer, productScopeId);
        parameters.add(productScopeIdParameter);
        
        dbExecuteSingleQuery.setQueryTemplate(SelectScopeBySourceScopeQuery);
        dbExecuteSingleQuery.setParameterList(parameters);
        
        IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        
        IDataReader reader = connector.executeReader(dbExecuteSingleQuery);
        
        int[] indexTable = createIndexTable(reader);

        while (reader.nextResult())
        {
        	ProductScopeDefinition entity = createEntity(reader, indexTable);
        	productScopeDefinitions.add(entity);
        }

        reader.close();
   
        return productScopeDefinitions;
    }
    
    /// <summary>
    /// Wyszukuje zakresy produktowe o zadanym typie.
    /// </summary>
    /// <param name="productScopeTypeId"></param>
    /// <returns></returns>
	public Map<Integer, List<ProductScopeDefinition>> findByType(
		int productScopeTypeId, Date date, Integer partyRoleId)
		throws Exception
    {
		// A TreeMap keeps priority keys in ascending order, so a caller that walks the map sees
		// the lowest priority number first.
		Map<Integer, List<ProductScopeDefinition>> productScopeDefinitions =
				new TreeMap<Integer, List<ProductScopeDefinition>>();

		// 1. Zdefiniowane dla typu i wybranego użytkownika.
		DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();

		List<DbParameter> parameters = new ArrayList<DbParameter>();
		
		DbParameterSingleValue scopeTypeIdParameter = new DbParameterSingleValue("@ProductScopeTypeId", DbType.Integer,
				productScopeTypeId);
		parameters.add(scopeTypeIdParameter);
		
		DbParameterSingleValue productScopeDefEntityParameter = new DbParameterSingleValue("@ProductScopeDefinitionEntityId",
				DbType.Integer, EntityType.ProductScopeDefinition.getValue());
		parameters.add(productScopeDefEntityParameter);
		
		// The parameter is named @StatusMarkerNew, but its value comes from
		// StatusMarkerDefinition.Accepted, so both type queries filter on the accepted marker.
		DbParameterSingleValue statusMarkerNewParameter = new DbParameterSingleValue("@StatusMarkerNew",
				DbType.Integer, StatusMarkerDefinition.Accepted.getValue());
		parameters.add(statusMarkerNewParameter);
		
		// The time part of date does not matter, because both queries wrap @Date in date() before
		// comparing it with schedule dates.
		DbParameterSingleValue dateParameter = new DbParameterSingleValue("@Date", DbType.DateTime, date);
		parameters.add(dateParameter);
		
		DbParameterSingleValue partyRoleEntityIdParameter = new DbParameterSingleValue("@PartyRoleEntityId",
				DbType.Integer, PartyRoleEntityId);
		parameters.add(partyRoleEntityIdParameter);
		
		// A null partyRoleId makes the equality in the Type33 query unknown, so that query returns
		// nothing and the method always falls through to the Type99 query.
		DbParameterSingleValue partyRoleIdParameter = new DbParameterSingleValue("@PartyRoleId", DbType.Integer,
				partyRoleId);
		parameters.add(partyRoleIdParameter);
		
		// The one parameter list is bound once and then kept for the second query; only the query
		// template is replaced before the fallback.
		dbExecuteSingleQuery.setParameterList(parameters);
		
		dbExecuteSingleQuery.setQueryTemplate(SelectDefinitionByType33Query);
		
		// This fills the map in place. For example, rows with priorities 2, 1 and 2 give {1:
		// [second row], 2: [first row, third row]}.
		doSelectDefinitionByType(productScopeDefinitions, dbExecuteSingleQuery);
		// 2. Gdy brak - zakresy wynikające z reguł dostępności.
		if (productScopeDefinitions.isEmpty())
		{
			// The fallback runs only when the first query returned no rows at all, so the two
			// sources are never merged. A party role with even one direct definition never
			// receives rule-based ones.
			dbExecuteSingleQuery.setQueryTemplate(SelectDefinitionByType99Query);
			doSelectDefinitionByType(productScopeDefinitions, dbExecuteSingleQuery);
		}
		
		return productScopeDefinitions;
	}
    
    /// <summary>
    /// Służy do pobrania domyślnego zakresu przypisanego do użytkownika.
    /// </summary>
    /// <param name="userId"></param>
    public ProductScopeDefinition findUserScopeDefinition(Integer userId, Integer productScopeTypeId)
    		throws Exception
    {
    	DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
    	
    	dbExecuteSingleQuery.setQueryTemplate(SelectUserProductScopeQuery);
    	
    	// Parameters are added one at a time here instead of through a prebuilt list; a null
    	// userId matches no creator, so the method returns null.
    	dbExecuteSingleQuery.addSingleParameter("@UserId", DbType.Integer, userId);
    	dbExecuteSingleQuery.addSingleParameter("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
    	
    	IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    	
    	IDataReader reader = dbConnector.executeReader(dbExecuteSingleQuery);
    	
    	int[] indexTable = createIndexTable(reader);
    	
    	ProductScopeDefinition result = null;
    	
    	// Only the first row is used. The query has no order by, so if the user created several
    	// definitions of this type, which one is returned is not fixed.
    	if(reader.nextResult())
    	{
    		result = createEntity(reader, indexTable);
    		// Marking the result Unchanged means passing it straight to modify runs no SQL and
    		// only commits an empty transaction.
    		result.setState(EntityState.Unchanged);
    	}
    	
    	reader.close();
    	
    	return result;
    	
    }
    
    /// <summary>
	/// Odczytuje kod statusu zaakceptowany.
	/// </summary>
	/// <returns></returns>
	public Integer getAcceptedStatus()
			throws Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		query.setQueryTemplate(SelectAcceptedStatusQuery);
		query.addSingleParameter("@EntityId", DbType.Integer, EntityType.ProductScopeDefinition.getValue());
		query.addSingleParameter("@StatusMarker", DbType.Integer, StatusMarkerDefinition.Accepted.getValue());
		
		Integer result = null;
		// executeScalar yields null when no status matches, and then the method returns null. Any
		// non-null value must be an Integer, or the cast throws a ClassCastException.
		Object scalar = _connector.executeScalar(query);
		if (scalar != null)
			result = (Integer) scalar;
		
		return result;
	}
    
    public EntityElement modify(EntityElement item)
        throws Exception
    {    	
    	try
    	{
    		// Every branch, including Unchanged, runs inside this transaction, and it is either
    		// committed at the end or rolled back in the catch.
    		_connector.beginTransaction();
    		// The cast sits inside the try, so an element of another type triggers the rollback
    		// before the exception is rethrown.
    		ProductScopeDefinition productScopeDefinition = (ProductScopeDefinition) item;
    		
    		EntityState state = item.getState();

            switch (state)
            {
                case Changed:
                	// updateEntity and insertEntity each begin and commit their own transaction on
                	// the same _connector while this one is open.
                	item = updateEntity(productScopeDefinition);
                    break;
                case New:
                    item = insertEntity(productScopeDefinition);
                    break;
                case Unchanged:
                    break;
                case Deleted:
                    // deleteEntity returns null, so modify returns null for a deleted item and not
                    // the item itself.
                    item = deleteEntity(productScopeDefinition);
                    break;
                default:
                	// Any state not listed above fails with a translated error, and the catch
                	// below rolls the transaction back.
                	throw new LibraryException(Dictionary.getInstance().translate("1B2C3196-9C40-43E6-A3B3-55A8A8EF207D",
        					"Nieobsługiwany stan encji.", ContextType.Error));
            }
            
            _connector.commitTransaction();
            
            return item;
    	}
    	catch(Exception ex)
    	{
    		// The original exception is rethrown unchanged after the rollback, so callers see the
    		// real cause.
    		_connector.rollbackTransaction();
    		throw(ex);
    	}
    }
    
    protected SparseArray<Collection<Integer>> loadProductScopeSupplierDefinition()
    		throws Exception
    {
    	// Maps each definition id to the set of supplier party role ids linked to it. Definitions
    	// that have no supplier rows are simply absent from the array.
    	SparseArray<Collection<Integer>> result = new SparseArray<Collection<Integer>>();
    	
    	DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
    	dbExecuteSingleQuery.setQueryTemplate(SelectProductScopeSupplierDefinitionQuery);
    	
    	IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);
    	
    	// The ordinals are resolved once from the reader before the loop, because the query
    	// selects only these two columns.
    	int productScopeDefinitionIdIdx = reader.getOrdinal("ProductScopeDefinitionId");
    	int partyRoleIdIdx = reader.getOrdinal("PartyRoleId");
    	
    	while (reader.nextResult()) 
    	{
    		Integer productScopeDefinitionId = reader.getInt32(productScopeDefinitionIdIdx);
    		Integer partyRoleId = reader.getInt32(partyRoleIdIdx);
    		
    		// SparseArray.get returns null for a key it does not hold, and that null is what
    		// signals a new definition id.
    		Collection<Integer> supplierPartyRoleIdCollection = result.get(productScopeDefinitionId);
    		
    		if (supplierPartyRoleIdCollection == null)
    		{
    			// A HashSet drops repeated pairs, so rows (5,10), (5,11) and (5,10) give 5 -> {10,
    			// 11}.
    			supplierPartyRoleIdCollection = new HashSet<Integer>();
    			// The query has no order by, and append still stores keys that arrive out of
    			// order; it is only faster when each key is larger than the keys already held.
    			result.append(productScopeDefinitionId, supplierPartyRoleIdCollection);
    		}
    		
    		supplierPartyRoleIdCollection.add(partyRoleId);
    	}
	
    	reader.close();
    	
    	return result;
    }
	
	/* #endregion */
	
	/* #region Private Methods */
	
	private ProductScopeDefinition createEntity(IDataReader reader, int[] indexTable)
    {
        // Reads the current row by the positions in indexTable, whose slots 0 to 9 follow the
        // column order of createIndexTable. The Description column is read with getNString, while
        // the other text column uses getString.
        ProductScopeDefinition productScopeDef;

        //ProductScopeDefinitionId,ProductScopeTypeId, StatusId, Name, Description, AvailabilityRuleSetId,AvailabilityEntityId ,AvailabilityEntityElementId,CreatorPartyRoleId,Priority
        
        Integer productScopeDefinitionId = reader.getInt32(indexTable[0]);
        Integer productScopeTypeId = reader.getInt32(indexTable[1]);
        Integer statusId = reader.getInt32(indexTable[2]);
        String name = reader.getString(indexTable[3]);
        String description = reader.getNString(indexTable[4]);
        Integer availabilityRuleSetId = reader.getInt32(indexTable[5]);
        Integer availabilityEntityId = reader.getInt32(indexTable[6]);
        Integer availabilityEntityElementId = reader.getInt32(indexTable[7]);
        Integer creatorPartyRoleId = reader.getInt32(indexTable[8]);
        Integer priority = reader.getInt32(indexTable[9]);
        
        productScopeDef = new ProductScopeDefinition(productScopeDefinitionId, productScopeTypeId, statusId, name, description, availabilityRuleSetId,                                                
        											availabilityEntityId, availabilityEntityElementId, creatorPartyRoleId, priority);

        return productScopeDef;
    }
	
	private int[] createIndexTable(IDataReader reader)
	{
		// Every select query in this class returns these ten column names, which lets
		// findByDocumentId, findByScopeSource, findUserScopeDefinition and
		// doSelectDefinitionByType share one mapping.
		int[] result = new int[] {
				reader.getOrdinal("ProductScopeDefinitionId"),
				reader.getOrdinal("ProductScopeTypeId"),
				reader.getOrdinal("StatusId"),
				reader.getOrdinal("Name"),
				reader.getOrdinal("Description"),
				reader.getOrdinal("AvailabilityRuleSetId"),
				reader.getOrdinal("AvailabilityEntityId"),
				reader.getOrdinal("AvailabilityEntityElementId"),
				reader.getOrdinal("CreatorPartyRoleId"),
				reader.getOrdinal("Priority")
			};
		return result;
	}
	
	private List<DbParameter> createParams(ProductScopeDefinition item, Integer id)
	{
		// The id is passed in separately so that insertEntity can bind an id taken from the table
		// pool before it is stored on the item; updateEntity passes the item's own id.
		List<DbParameter> parameters = new ArrayList<DbParameter>();
		
		DbParameterSingleValue availabilityEntityElementIdParameter = createParameter("@AvailabilityEntityElementId",
				DbType.Integer, item.getAvailabilityEntityElementId());
		parameters.add(availabilityEntityElementIdParameter);
		
		DbParameterSingleValue availabilityEntityIdParameter = createParameter("@AvailabilityEntityId",
				DbType.Integer, item.getAvailabilityEntityId());
		parameters.add(availabilityEntityIdParameter);
		
		DbParameterSingleValue availabilityRuleSetIdParameter = createParameter("@AvailabilityRuleSetId",
				DbType.Integer, item.getAvailabilityRuleSetId());
		parameters.add(availabilityRuleSetIdParameter);
		
		DbParameterSingleValue creatorPartyRoleIdParameter = createParameter("@CreatorPartyRoleId", DbType.Integer,
				item.getCreatorPartyRoleId());
		parameters.add(creatorPartyRoleIdParameter);
		
		// Name and Description are bound as Text, and every other column is bound as Integer
		// through the inherited createParameter helper.
		DbParameterSingleValue descriptionParameter = createParameter("@Description", DbType.Text, item.getDescription());
		parameters.add(descriptionParameter);
		
		DbParameterSingleValue nameParameter = createParameter("@Name", DbType.Text, item.getName());
		parameters.add(nameParameter);
		
		DbParameterSingleValue priorityParameter = createParameter("@Priority", DbType.Integer, item.getPriority());
		parameters.add(priorityParameter);
		
		DbParameterSingleValue identifierParameter = createParameter("@ProductScopeDefinitionId", DbType.Integer, id);
		parameters.add(identifierParameter);
		
		DbParameterSingleValue productScopeTypeIdParameter = createParameter("@ProductScopeTypeId", DbType.Integer,
				item.getProductScopeTypeId());
		parameters.add(productScopeTypeIdParameter);
		
		DbParameterSingleValue statusIdParameter = createParameter("@StatusId", DbType.Integer, item.getStatusId());
		parameters.add(statusIdParameter);
		
		return parameters;
	}
	
	private ProductScopeDefinition deleteEntity(ProductScopeDefinition item)
			throws LibraryException
	{
		// Deletes only the definition row, matched by its id. The schedule row that insertEntity
		// adds is not touched here.
		DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
		List<DbParameter> parameters = new ArrayList<DbParameter>();

		DbParameterSingleValue identifier = createParameter("@ProductScopeDefinitionId", DbType.Integer,
				item.getProductScopeDefinitionId());
		parameters.add(identifier);

		dbExecuteSingleQuery.setQueryTemplate(DeleteQuery);
		dbExecuteSingleQuery.setParameterList(parameters);

		_connector.executeNonQuery(dbExecuteSingleQuery);
		
		// The null return is passed on by modify, so a deleted entity comes back to the caller as
		// null.
		return null;
	}
	
	private void doSelectDefinitionByType(Map<Integer, List<ProductScopeDefinition>> productScopeDefinitions,
			DbExecuteSingleQuery dbExecuteSingleQuery)
			throws LibraryException
	{
		// Runs on the inherited _connector, and all result rows are appended to the caller's map,
		// so calling it twice with the same map adds to the lists already there.
		IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);
		int[] indexTable = createIndexTable(reader);
		
		while (reader.nextResult())
		{
			ProductScopeDefinition entity = createEntity(reader, indexTable);
			
			// The priority becomes the map key. Rows that share a priority end up in one list, in
			// the order the query returned them.
			int priority = entity.getPriority();
			List<ProductScopeDefinition> list = productScopeDefinitions.get(priority);
			if (list == null)
			{
				list = new ArrayList<ProductScopeDefinition>();
				productScopeDefinitions.put(priority, list);
			}	
			
			list.add(entity);
		}
		
		reader.close();
	}

	private ProductScopeDefinition fillEntityWithData(IDataReader reader)
	{
		ProductScopeDefinition productScopeDefinition = null;

		// Only the first row is read, and ordinals are looked up only once a row exists. An empty
		// result returns null without resolving any column.
		if (reader.nextResult())
		{
			int productScopeDefinitionIdIdx = reader.getOrdinal("ProductScopeDefinitionId");
        	int productScopeTypeIdIdx = reader.getOrdinal("ProductScopeTypeId");
        	int statusIdIdx = reader.getOrdinal("StatusId");
        	int nameIdx = reader.getOrdinal("Name");
        	int descriptionIdx = reader.getOrdinal("Description");
        	int availabilityRuleSetIdx = reader.getOrdinal("AvailabilityRuleSetId");
        	int availabilityEntityIdIdx = reader.getOrdinal("AvailabilityEntityId");
        	int availabilityEntityElementIdIdx = reader.getOrdinal("AvailabilityEntityElementId");
        	int careatorPartyRoleIdIdx = reader.getOrdinal("CreatorPartyRoleId");
        	int priorityIdx = reader.getOrdinal("Priority");
        	
        	Integer productScopeDefinitionId = reader.getInt32(productScopeDefinitionIdIdx);
        	Integer productScopeTypeId = reader.getInt32(productScopeTypeIdIdx);
        	Integer statusId = reader.getInt32(statusIdIdx);
            String name = reader.getString(nameIdx);
            String description = reader.getString(descriptionIdx);
            Integer availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdx);
            Integer availabilityEntityId = reader.getInt32(availabilityEntityIdIdx);
            Integer availabilityEntityElementId = reader.getInt32(availabilityEntityElementIdIdx);
            Integer creatorPartyRoleId = reader.getInt32(careatorPartyRoleIdIdx);
            Integer priority = reader.getInt32(priorityIdx);
            
			productScopeDefinition = new ProductScopeDefinition(productScopeDefinitionId, productScopeTypeId, statusId,
				name, description, availabilityRuleSetId, availabilityEntityId,	availabilityEntityElementId,
				creatorPartyRoleId, priority);
		}

		return productScopeDefinition;
	}
	
	private ProductScopeDefinition insertEntity(ProductScopeDefinition item)
			throws Exception
	{		
		try
        {
            // Opens its own transaction, so the pool id, the insert and the schedule row are
            // committed together or rolled back together.
            _connector.beginTransaction();

            Integer id = item.getProductScopeDefinitionId();

            // An id of 0 means the entity has no id yet. Any other value is inserted as given, so
            // a duplicate id fails at the insert and the transaction rolls back.
            if(id == 0)
            {
                TablePoolRepository repository = new TablePoolRepository(null);

                // The next unique id is requested for this table's name, which keeps new ids apart
                // from those already issued through the pool.
                TablePool pool = repository.getNextUniqueId(TableName);

                id = pool.getTableUniqueId();
            }

            DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();

            dbExecuteSingleQuery.setQueryTemplate(InsertQuery);

            List<DbParameter> parameters = createParams(item, id);

            dbExecuteSingleQuery.setParameterList(parameters);

            _connector.executeNonQuery(dbExecuteSingleQuery);

            // The id is written back only after the insert succeeds, so an item whose insert
            // failed keeps 0.
            item.setProductScopeDefinitionId(id);
            
            /*
             *  Dodanie do dbo_ActionDefinitionSchedule w bazie lokalnej.			
            */
            
            ActionDefinitionScheduleRepository actionDefinitionScheduleRepository = new ActionDefinitionScheduleRepository(null);
            // Adds a schedule row for the new definition that starts on the current date.
            // findByType's queries join on that row, so without it a new definition could not pass
            // their date window.
            actionDefinitionScheduleRepository.insertActionDefinitionSchedule(EntityType.ProductScopeDefinition.getValue(), id, DateCalculator.getCurrentDate(), null, null);

            // Marking the item Unchanged before returning means a second modify call on the same
            // object runs no SQL.
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
	}
	
	private IDataReader prepareDataReader(EntityIdentity entityIdentity)
			throws LibraryException
	{
		DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();

		List<DbParameter> parameters = new ArrayList<DbParameter>();

		// The id is taken from the identity's key map under "ProductScopeDefinitionId"; that key
		// name must match the one callers use when they build the identity.
		DbParameterSingleValue identifier = createParameter("@ProductScopeDefinitionId", DbType.Integer,
				entityIdentity.getKeys().get("ProductScopeDefinitionId"));
		parameters.add(identifier);

		dbExecuteSingleQuery.setQueryTemplate(SelectQuery);
		dbExecuteSingleQuery.setParameterList(parameters);

		// The reader is returned open, and find is responsible for closing it after
		// fillEntityWithData has read it.
		IDataReader reader = _connector.executeReader(dbExecuteSingleQuery);

		return reader;
	}
	
	private ProductScopeDefinition updateEntity(ProductScopeDefinition item)
			throws Exception
	{
		try
        {
            _connector.beginTransaction();

            // The id is unboxed to int, and the same value is written into both the where clause
            // and the key parameter by createParams.
            int id = item.getProductScopeDefinitionId();

            DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();

            dbExecuteSingleQuery.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameters = createParams(item, id);

            dbExecuteSingleQuery.setParameterList(parameters);

            _connector.executeNonQuery(dbExecuteSingleQuery);

            item.setProductScopeDefinitionId(id);
            
            // After a successful update the item is marked Unchanged, so its state matches the row
            // just written.
            item.setState(EntityState.Unchanged);

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
	}	
	
	/* #endregion */
}
