/*
 * Stores and loads sales promotion gift benefits in one table through SQL on the inherited
 * connector. modify() is the entry point for writing: it reads the entity's state and sends it to
 * insert, update or delete, each run inside a transaction. findCollection() reads every row for
 * one promotion and builds entities through createIndexTable() and createEntity(), grouping them
 * by condition threshold definition id. Reading needs the promotion's SalesPromotionContent so
 * each row can be joined to its gift benefit definition. deleteBenefitsForPromotionCollection()
 * removes the rows of several promotions at once.
 */
package mobile.touch.repository.salespromotion;

import android.annotation.SuppressLint;

import zallatia.common.CSVUtil;
import zallatia.common.Logger;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

public class SalesPromotionGiftBenefitRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Used both as the SQL table name and as the key passed to TablePoolRepository when a new row
	 * id is needed.
	 */
	private static final String TableName = "dbo_SalesPromotionGiftBenefit";
	/**
	 * Reads one more column than insert and update write: DescriptiveConditionMultiplicity is
	 * loaded into entities, but createParams has no parameter for it, so this repository never
	 * changes its stored value.
	 */
	private static final String SelectQuery = "SELECT SalesPromotionGiftBenefitId, " +
			"SalesPromotionId, " + 
			"DocumentId, " +
			"SalesPromotionGiftBenefitDefinitionId, " +
			"SalesPromotionConditionThresholdId, " +
			"SalesPromotionGiftTypeId, " +
			"Quantity, " +
			"UnitId, " +
			"EntityId, " +
			"EntityElementId, " +
			"NetPrice, " +
			"GrossPrice, " +
			"Discount, " +
			"QuantityInDefinition, " +
			"CalculatedQuantity, " +
			"ThresholdValueToMultiply, " +
			"Multiplicity, " +
			"DescriptiveConditionMultiplicity, " +
			"SettlementNetPrice, " +
			"SettlementGrossPrice, " +
			"SettlementNetValue, " +
			"SettlementGrossValue " + 
			"FROM " + TableName;
	
	/**
	 * Parameter names here must match those built in createParams; the list of columns is the same
	 * as the UPDATE below plus the key.
	 */
	private static final String InsertQuery = "INSERT INTO " + TableName + " (" +
			"SalesPromotionGiftBenefitId, " + 
			"SalesPromotionId, " +
			"DocumentId, " +
			"SalesPromotionGiftBenefitDefinitionId, " +
			"SalesPromotionConditionThresholdId, " +
			"SalesPromotionGiftTypeId, " +
			"Quantity, " +
			"UnitId, " + 
			"EntityId, " +
			"EntityElementId, " +
			"NetPrice, " +
			"GrossPrice, " +
			"Discount, " +
			"QuantityInDefinition, " +
			"CalculatedQuantity, " +
			"ThresholdValueToMultiply, " +
			"Multiplicity, " +
			"SettlementNetPrice, " +
			"SettlementGrossPrice, " +
			"SettlementNetValue, " +
			"SettlementGrossValue) " +
			"VALUES (@SalesPromotionGiftBenefitId, " +
			"@SalesPromotionId, " +
			"@DocumentId, " +
			"@SalesPromotionGiftBenefitDefinitionId, " +
			"@SalesPromotionConditionThresholdId, " +
			"@SalesPromotionGiftTypeId, " +
			"@Quantity, " +
			"@UnitId, " +
			"@EntityId, " +
			"@EntityElementId, " +
			"@NetPrice, " +
			"@GrossPrice, " +
			"@Discount, " +
			"@QuantityInDefinition, " +
			"@CalculatedQuantity, " +
			"@ThresholdValueToMultiply, " +
			"@Multiplicity, " +
			"@SettlementNetPrice, " +
			"@SettlementGrossPrice, " +
			"@SettlementNetValue, " +
			"@SettlementGrossValue)";
	
	/**
	 * The key column is set only in the WHERE clause, so an update can never change a row's id.
	 */
	private static final String UpdateQuery = "UPDATE " + TableName + " SET " +
			"SalesPromotionId = @SalesPromotionId, " +
			"DocumentId = @DocumentId, " +
			"SalesPromotionGiftBenefitDefinitionId = @SalesPromotionGiftBenefitDefinitionId, " +
			"SalesPromotionConditionThresholdId = @SalesPromotionConditionThresholdId, " +
			"SalesPromotionGiftTypeId = @SalesPromotionGiftTypeId, " +
			"Quantity = @Quantity, " +
			"UnitId = @UnitId, " +
			"EntityId = @EntityId, " +
			"EntityElementId = @EntityElementId, " +
			"NetPrice = @NetPrice, " +
			"GrossPrice = @GrossPrice, " +
			"Discount = @Discount, " +
			"QuantityInDefinition = @QuantityInDefinition," +
			"CalculatedQuantity = @CalculatedQuantity," +
			"ThresholdValueToMultiply = @ThresholdValueToMultiply, " +
			"Multiplicity = @Multiplicity, " +
			"SettlementNetPrice = @SettlementNetPrice, " +
			"SettlementGrossPrice = @SettlementGrossPrice, " +
			"SettlementNetValue = @SettlementNetValue, " +
			"SettlementGrossValue = @SettlementGrossValue " +
			"WHERE SalesPromotionGiftBenefitId = @SalesPromotionGiftBenefitId";
	
	/**
	 * Deletes by the key alone; no other column is checked.
	 */
	private static final String DeleteQuery = "DELETE FROM " + TableName + " " +
			"WHERE SalesPromotionGiftBenefitId = @SalesPromotionGiftBenefitId";
	
	private static final String DeleteForSalesPromotionQuery = "DELETE FROM " + TableName + " " +
			"WHERE SalesPromotionId in (@SalesPromotionIds)";
	
	public SalesPromotionGiftBenefitRepository(RepositoryIdentity repositoryId) throws Exception
	{
		super(repositoryId);
	}
	
	/**
	 * Runs one statement for all the given promotions, with no transaction of its own.
	 */
	public void deleteBenefitsForPromotionCollection(List<Integer> salesPromotionsIds) throws Exception 
	{
		// Returns early for null or empty input, so the statement never runs with an empty IN
		// list.
		if(salesPromotionsIds == null || salesPromotionsIds.isEmpty())
			return;
		
		String salesPromotionIdsText = CSVUtil.arrayListToString(salesPromotionsIds);
		String query = DeleteForSalesPromotionQuery.replace("@SalesPromotionIds", salesPromotionIdsText);
		_connector.executeNonQuery(query);
	}
	

	/**
	 * Builds one parameter for each column of InsertQuery and UpdateQuery; the id is passed in
	 * separately because insertEntity may have just taken a fresh one from the table pool.
	 */
	private List<DbParameter> createParams(SalesPromotionGiftBenefit entity, int id)
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue salesPromotionGiftBenefitId = createParameter("@SalesPromotionGiftBenefitId", DbType.Integer, id); 
		parameterList.add(salesPromotionGiftBenefitId);
		DbParameterSingleValue salesPromotionId = createParameter("@SalesPromotionId", DbType.Integer, entity.getSalesPromotionId()); 
		parameterList.add(salesPromotionId);
		DbParameterSingleValue documentId = createParameter("@DocumentId", DbType.Integer, entity.getDocumentId()); 
		parameterList.add(documentId);
		DbParameterSingleValue salesPromotionGiftBenefitDefinitionId = createParameter("@SalesPromotionGiftBenefitDefinitionId", DbType.Integer, entity.getSalesPromotionGiftBenefitDefinitionId()); 
		parameterList.add(salesPromotionGiftBenefitDefinitionId);
		DbParameterSingleValue salesPromotionConditionThresholdId = createParameter("@SalesPromotionConditionThresholdId", DbType.Integer, entity.getSalesPromotionConditionThresholdId()); 
		parameterList.add(salesPromotionConditionThresholdId);
		DbParameterSingleValue salesPromotionGiftTypeId = createParameter("@SalesPromotionGiftTypeId", DbType.Integer, entity.getSalesPromotionGiftType().getValue()); 
		parameterList.add(salesPromotionGiftTypeId);
		// Quantity holds only the user-changed amount and is NULL when the user did not change it;
		// BigDecimal.intValue drops any fraction, so 2.7 is stored as 2.
		DbParameterSingleValue quantity = createParameter("@Quantity", DbType.Integer, entity.getUserModifiedPseudoQuantity() == null ? null : entity.getUserModifiedPseudoQuantity().intValue());
		parameterList.add(quantity);
		// CalculatedQuantity always holds the computed amount, cut to an integer in the same way.
		// createEntity relies on this pair when it reads the row back.
		DbParameterSingleValue calculatedQuantity = createParameter("@CalculatedQuantity", DbType.Integer, entity.getPseudoQuantity() == null ? null : entity.getPseudoQuantity().intValue());
		parameterList.add(calculatedQuantity);
		DbParameterSingleValue unitId = createParameter("@UnitId", DbType.Integer, entity.getUnitId()); 
		parameterList.add(unitId);
		DbParameterSingleValue entityId = createParameter("@EntityId", DbType.Integer, entity.getEntityId()); 
		parameterList.add(entityId);
		DbParameterSingleValue entityElementId = createParameter("@EntityElementId", DbType.Integer, entity.getEntityElementId()); 
		parameterList.add(entityElementId);
		DbParameterSingleValue netPrice = createParameter("@NetPrice", DbType.Real2, entity.getNetPrice()); 
		parameterList.add(netPrice);
		DbParameterSingleValue grossPrice = createParameter("@GrossPrice", DbType.Real2, entity.getGrossPrice()); 
		parameterList.add(grossPrice);
		DbParameterSingleValue discount = createParameter("@Discount", DbType.Real2, entity.getDiscount()); 
		parameterList.add(discount);
		DbParameterSingleValue quantityInDefinition = createParameter("@QuantityInDefinition", DbType.Integer, entity.getQuantityInDefinition());
		parameterList.add(quantityInDefinition);
		DbParameterSingleValue tresholdValueToMultiply = createParameter("@ThresholdValueToMultiply", DbType.Real2, entity.getThresholdValueToMultiply());
		parameterList.add(tresholdValueToMultiply);
		DbParameterSingleValue multiplicity = createParameter("@Multiplicity", DbType.Integer, entity.getMultiplicity());
		parameterList.add(multiplicity);
		
		DbParameterSingleValue settlementNetPrice = createParameter("@SettlementNetPrice", DbType.Real2, entity.getSettlementNetPrice()); 
		parameterList.add(settlementNetPrice);
		DbParameterSingleValue settlementGrossPrice = createParameter("@SettlementGrossPrice", DbType.Real2, entity.getSettlementGrossPrice()); 
		parameterList.add(settlementGrossPrice);
		DbParameterSingleValue settlementNetValue = createParameter("@SettlementNetValue", DbType.Real2, entity.getSettlementNetValue()); 
		parameterList.add(settlementNetValue);
		DbParameterSingleValue settlementGrossValue = createParameter("@SettlementGrossValue", DbType.Real2, entity.getSettlementGrossValue()); 
		parameterList.add(settlementGrossValue);
		
		return parameterList;
	}
	
	/**
	 * Unlike insert and update, it opens no transaction of its own and relies on the one opened by
	 * modify. It returns null, so modify gives null back for a deleted entity.
	 */
	private EntityElement deleteEntity(SalesPromotionGiftBenefit elementEntity, int id) throws LibraryException 
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue salesPromotionGiftBenefitId = createParameter("@SalesPromotionGiftBenefitId", DbType.Integer, id); 
		parameterList.add(salesPromotionGiftBenefitId);
		
		query.setQueryTemplate(DeleteQuery);
		query.setParameterList(parameterList);
		
		_connector.executeNonQuery(query);
		
		return null;
		
	}
	
	/**
	 * String.format with %d uses the default locale; the annotation silences Android lint about
	 * that.
	 */
	@SuppressLint("DefaultLocale") 
	private EntityElement insertEntity(SalesPromotionGiftBenefit elementEntity, int id) throws Exception
	{
		
		try
		{
			_connector.beginTransaction();
			
			// An id of 0 means the entity has no key yet, so the next unique id is taken from the
			// table pool for this table and written back into the entity before the parameters are
			// built.
			if (id == 0)
			{
				TablePoolRepository repository = new TablePoolRepository(null);
				TablePool tablePool  = repository.getNextUniqueId(SalesPromotionGiftBenefitRepository.TableName);
				id = tablePool.getTableUniqueId();
				elementEntity.setSalesPromotionGiftBenefitId(id);
			}
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(InsertQuery);
			List<DbParameter> parameterList = createParams(elementEntity, id);
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
			
			// Debug log that records the id under which the row was saved.
			Logger.logMessage(Logger.LogType.Debug, String.format("SalesPromotionGiftBenefit zapisany: id=%d", id));
			
			// Marks the entity Unchanged before the commit; if the commit throws, the rollback
			// still runs but the entity keeps this state.
			elementEntity.setState(EntityState.Unchanged);
		
			_connector.commitTransaction();
		
			return elementEntity;
		}
		catch (Exception ex)
		{
			// Rolls back this method's own transaction and rethrows, so modify also rolls back its
			// outer transaction.
			_connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/**
	 * Same steps as insertEntity without id allocation; an id with no matching row updates
	 * nothing, because the connector call's result is not checked.
	 */
	private EntityElement updateEntity(SalesPromotionGiftBenefit elementEntity, int id) throws Exception
	{
		try
		{
			_connector.beginTransaction();
		
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(UpdateQuery);
			List<DbParameter> parameterList = createParams(elementEntity, id);
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
			
			elementEntity.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
		
			return elementEntity;
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/**
	 * Looking up a single entity by identity always returns null; reads go through findCollection.
	 */
	@Override
	public EntityElement find(EntityIdentity id) throws Exception
	{
		return null;
	}
	
	/**
	 * Returns rows for one promotion grouped by threshold definition id, with each list in reader
	 * order. A promotion with no rows gives an empty map, not null.
	 */
	public Map<Integer , List<SalesPromotionGiftBenefit>> findCollection(int salesPromotionId, SalesPromotionContent content) throws Exception
	{
		Map<Integer , List<SalesPromotionGiftBenefit>> result = new HashMap<Integer , List<SalesPromotionGiftBenefit>>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		// bindParameters, from the base class, turns this identity into query text and fills
		// parameterList, and the two are then set on the query together.
		EntityIdentity entityIdentity = new EntityIdentity("SalesPromotionId", salesPromotionId);
		String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
		query.setQueryTemplate(queryString);
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		try
		{
		// Column ordinals are looked up once for the reader and reused for every row.
		int[] idx = createIndexTable(reader);
		
		while (reader.nextResult())
		{
			SalesPromotionGiftBenefit element = createEntity(reader, idx, content);
			// The grouping key comes from the built entity rather than straight from a column, so
			// it depends on what the gift benefit definition passed to the entity provides.
			int salesPromotionConditionThresholdDefinitionId = element.getSalesPromotionConditionThresholdDefinitionId();
			
			List<SalesPromotionGiftBenefit> elements = result.get(salesPromotionConditionThresholdDefinitionId);
			
			// The first row for a key creates its list; later rows with the same key add to it.
			if(elements == null)
			{
				elements = new ArrayList<SalesPromotionGiftBenefit>();
				result.put(salesPromotionConditionThresholdDefinitionId, elements);
			}
			
			elements.add(element);
		}
		
		}
		finally
		{
			// Closes the reader even if building an entity throws partway through.
			reader.close();
		}
		return result;
	}
	
	/**
	 * String.format with %d uses the default locale; the annotation silences Android lint about
	 * that.
	 */
	@SuppressLint("DefaultLocale") 
	private SalesPromotionGiftBenefit createEntity(IDataReader reader, int[] idx, SalesPromotionContent content) throws Exception
	{
		// Positions in idx follow the order in createIndexTable. Gift type, unit, entity, entity
		// element, prices, discount and quantity in definition (positions 5 and 7 to 13) are not
		// read here.
		int salesPromotionGiftBenefitId = reader.getInt32(idx[0]);
		int salesPromotionId = reader.getInt32(idx[1]);
		int documentId = reader.getInt32(idx[2]);
		int salesPromotionGiftBenefitDefinitionId = reader.getInt32(idx[3]);
		int salesPromotionConditionThresholdId = reader.getInt32(idx[4]);
		// Quantity is read as nullable because the write path stores NULL when the user did not
		// change the amount.
		Integer quantityValue = reader.getNInt32(idx[6]);
		BigDecimal quantity = quantityValue == null ? null : new BigDecimal(quantityValue);
		// CalculatedQuantity is read with the non-null getter, unlike Quantity.
		BigDecimal calculatedQuantity = new BigDecimal(reader.getInt32(idx[14]));
		BigDecimal tresholdValueToMultiply = reader.getNReal(idx[15]);
		Integer multiplicity = reader.getNInt32(idx[16]);
		BigDecimal descriptiveConditionMultiplicity = reader.getNReal(idx[17]);
		
		BigDecimal settlementNetPrice = reader.getNReal(idx[18]);
		BigDecimal settlementGrossPrice = reader.getNReal(idx[19]);
		BigDecimal settlementNetValue = reader.getNReal(idx[20]);
		BigDecimal settlementGrossValue = reader.getNReal(idx[21]);
		
		// A missing definition is only logged at debug level; the entity is still built, with a
		// null definition.
		SalesPromotionGiftBenefitDefinition giftBenefitDefinition = content.findGiftBenefitDefnition(salesPromotionGiftBenefitDefinitionId);
		
		if(giftBenefitDefinition == null)
		{
			Logger.logMessage(Logger.LogType.Debug, String.format("Nie uda\u0142o si\u0119 odnale\u017a\u0107 definicji benefitu rzeczowego id: %d", salesPromotionGiftBenefitDefinitionId));
		}
		
		// The definition goes into the constructor, so the entity is built from it before the row
		// values below are applied.
		SalesPromotionGiftBenefit result = new SalesPromotionGiftBenefit(giftBenefitDefinition);
		
		result.setSalesPromotionGiftBenefitId(salesPromotionGiftBenefitId);
		result.setSalesPromotionConditionThresholdId(salesPromotionConditionThresholdId);
		result.setSalesPromotionId(salesPromotionId);
		result.setDocumentId(documentId);
		result.setSettlementNetPrice(settlementNetPrice);
		result.setSettlementGrossPrice(settlementGrossPrice);
		result.setSettlementNetValue(settlementNetValue);
		result.setSettlementGrossValue(settlementGrossValue);
		result.setPseudoQuantity(calculatedQuantity);
		result.setThresholdValueToMultiply(tresholdValueToMultiply);
		result.setMultiplicity(multiplicity);
		result.setDescriptiveConditionMultiplicity(descriptiveConditionMultiplicity);
		
		// Sets the user-changed amount only when it differs from the calculated one. With
		// calculated 5, a stored Quantity of 5 leaves it unset, while 7 sets 7, so saving again
		// keeps the same split.
		if(quantity != null && calculatedQuantity.compareTo(quantity) != 0)
		{
			result.setUserModifiedPseudoQuantity(quantity);
		}
		
		// Freshly loaded entities start as Unchanged, so passing them straight to modify writes
		// nothing.
		result.setState(EntityState.Unchanged);
		return result;
	}

	/**
	 * Each entry's position is the index createEntity uses, so adding or moving a column here
	 * means changing the idx numbers in createEntity as well.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[]
		{
			reader.getOrdinal("SalesPromotionGiftBenefitId"), //0
			reader.getOrdinal("SalesPromotionId"),
			reader.getOrdinal("DocumentId"),
			reader.getOrdinal("SalesPromotionGiftBenefitDefinitionId"), 
			reader.getOrdinal("SalesPromotionConditionThresholdId"),
			reader.getOrdinal("SalesPromotionGiftTypeId"),
			reader.getOrdinal("Quantity"),
			reader.getOrdinal("UnitId"),
			reader.getOrdinal("EntityId"),
			reader.getOrdinal("EntityElementId"),
			reader.getOrdinal("NetPrice"),
			reader.getOrdinal("GrossPrice"),
			reader.getOrdinal("Discount"),
			reader.getOrdinal("QuantityInDefinition"),
			reader.getOrdinal("CalculatedQuantity"),
			reader.getOrdinal("ThresholdValueToMultiply"),
			reader.getOrdinal("Multiplicity"),
			reader.getOrdinal("DescriptiveConditionMultiplicity"),
			reader.getOrdinal("SettlementNetPrice"), 
			reader.getOrdinal("SettlementGrossPrice"),
			reader.getOrdinal("SettlementNetValue"),
			reader.getOrdinal("SettlementGrossValue")
		};
		
		return result;
	}
	
	/**
	 * Casts to SalesPromotionGiftBenefit without a check, so any other EntityElement subtype fails
	 * with ClassCastException, which is rolled back and rethrown.
	 */
	@Override
	public EntityElement modify(EntityElement elementEntity) throws Exception
	{
		try
		{
			// Outer transaction around the whole dispatch; insertEntity and updateEntity begin and
			// commit their own transaction inside it.
			_connector.beginTransaction();
			
			SalesPromotionGiftBenefit resultEntity = (SalesPromotionGiftBenefit)elementEntity;
			
			// For a New entity this may be 0, which makes insertEntity take a fresh id from the
			// table pool.
			int id = resultEntity.getSalesPromotionGiftBenefitId();
	        
			switch(elementEntity.getState())
			{
				// An Unchanged entity runs no SQL and is returned unchanged after the empty
				// transaction commits.
				case Unchanged:
					break;
				case New:
					elementEntity = this.insertEntity(resultEntity, id);
					break;
				case Changed:
					elementEntity = this.updateEntity(resultEntity, id);
					break;
				// The result is null for a deleted entity, because deleteEntity returns null.
				case Deleted:
					elementEntity = this.deleteEntity(resultEntity, id);
					break;
				default:
					// Any state outside these four raises a LibraryException with a translated
					// message, and the catch below rolls back.
					throw new LibraryException(Dictionary.getInstance().translate("be3485d0-750e-4936-8309-0a8a7f3dd90b", "Nieobs\u0142ugiwany stan encji.", ContextType.Error));
			}
			_connector.commitTransaction();
			
			return elementEntity;
		}
		catch (Exception ex)
		{
			// Rolls back the outer transaction and rethrows the original exception unchanged.
			_connector.rollbackTransaction();
			throw ex;
			
		}
	}
}
