/*
 * Reads the budget types that apply to a fact entity from the local database and keeps the ones
 * the current user may use. findDefinitionsForFact runs the use-definition query through
 * loadTypes, which builds one BudgetType per row whose activity rule set passes. checkTypes then
 * keeps each type that is either the caller's selected use definition or passes checkType's
 * permission and addressation tests, and attaches dimension elements and use triggers to it. The
 * addressation cache is filled by checkType during one findDefinitionsForFact call and cleared at
 * the end of that call. existsBudgetTypeForFact reuses the same query only to test whether any row
 * exists.
 */
package mobile.touch.repository.budget;

import android.util.SparseArray;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetMeasure;
import mobile.touch.domain.entity.budget.BudgetNarrowingMode;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetStructureDimensionMode;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.BudgetUseTriggerType;
import mobile.touch.domain.entity.budget.BudgetValueDefinitionType;
import mobile.touch.domain.entity.budget.BudgetVerificationMode;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.entity.EntityElementPermissionManager;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.rules.RulesChecker;

/**
 * All mutable state lives in the instance fields below; the cache is a plain LinkedHashMap that
 * findDefinitionsForFact fills and then clears, so concurrent calls on one instance would share
 * and clear each other's entries.
 */
public class BudgetTypeRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
	// BudgetTypeColumns: 0 - ActionDefinitionAvailabilityId
	
	/*
	* Rodzaj miary budetu planowej
	*/ // BudgetTypeColumns: 1 - BudgetMeasureId
	
	/*
    * Sposób ograniczania zbioru hierarchii
    */ // BudgetTypeColumns: 2 - BudgetNarrowingModeId
	
	/*
	* Sposób obliczania wartoœci wybranego wymiaru
	*/ // BudgetTypeColumns: 3 - BudgetOperationValueTypeId
	
	/*
	* Rodzaj budæetu
	*/ // BudgetTypeColumns: 4 - BudgetTypeId
	
	/*
	* Definicja u¿ycia budetu(klasyfikacja) 
	*/ // BudgetTypeColumns: 5 - BudgetUseDefinitionId
	
	/*
	* Rodzaj u¿ycia budetu wykorzystuj¹cy okreœlon¹ klasyfikacjê
	*/ // BudgetTypeColumns: 6 - BudgetUseTypeId
	
	/*
    * Rodzaj okreœlenia wartoœci wymiaru
    */ // BudgetTypeColumns: 7 - BudgetValueDefinitionTypeId
	
	/*
	* Sposób weryfikacji u¿ycia budetu
	*/ // BudgetTypeColumns: 8 - BudgetVerificationModeId
	
	/*
    * Opis
    */ // BudgetTypeColumns: 9 - Description
	
	/*
	* Przenoszenie niewykorzystanja ilosc/kwoty z budetu po terminie
	*/ // BudgetTypeColumns: 10 - MoveUnusedPrevious
	
	/*  
	 *	Nazwa 
	 */ // BudgetTypeColumns: 11 - Name
	
	// BudgetTypeColumns: 13 - ActivityRuleSetId
	
	/*
	* Sposób definiowania wymiaru czasowego
	*/ // BudgetTypeColumns: 12 - BudgetTimeDimensionModeId
	
	/*
	* Czy typ u¿ycia budœetu moze generowac aktualizacje budœetu
	*/ // BudgetTypeColumns: 14 - ModifiesBudget
	
	/*
	* Okreœlenie atrybutu definiuj¹cego wymiar czasowy
	*/ // BudgetTypeColumns: 15 - BudgetTimeDimensionAttributeId
	
	/*
	* Sposób definiowania wymiaru struktury
	*/ // BudgetTypeColumns: 16 - BudgetStructureDimensionModeId
	
	/*
	* Okreœlenie atrybutu definiuj¹cego wymiar struktury
	*/ // BudgetTypeColumns: 17 - BudgetStructureDimensionAttributeId
	
	// BudgetTypeColumns: 18 - ColumnsCount
	private static final int ColumnsCount = 18;
	/**
	 * These constants index the int[] built by createIndexTable, not the result set directly, so
	 * their values must follow the order of the getOrdinal calls there; for example indexTable[13]
	 * holds reader.getOrdinal("ActivityRuleSetId").
	 */
	private static final int ActionDefinitionAvailabilityIdColumnIndex = 0;
	private static final int BudgetMeasureIdColumnIndex = 1;
	private static final int BudgetNarrowingModeIdColumnIndex = 2;
	private static final int BudgetOperationValueTypeIdColumnIndex = 3;
	private static final int BudgetTypeIdColumnIndex = 4;
	private static final int BudgetUseDefinitionIdColumnIndex = 5;
	private static final int BudgetUseTypeIdColumnIndex = 6;
	private static final int BudgetValueDefinitionTypeIdColumnIndex = 7;
	private static final int BudgetVerificationModeIdColumnIndex = 8;
	private static final int DescriptionColumnIndex = 9;
	private static final int MoveUnusedPreviousColumnIndex = 10;
	private static final int NameColumnIndex = 11;
	private static final int BudgetTimeDimensionModeIdColumnIndex = 12;
	private static final int ActivityRuleSetIdColumnIndex = 13;
	private static final int ModifiesBudgetColumnIndex = 14;
	private static final int BudgetTimeDimensionAttributeIdColumnIndex = 15;
	private static final int BudgetStructureDimensionModeIdColumnIndex = 16;
	private static final int BudgetStructureDimensionAttributeIdColumnIndex = 17;
	

	/**
	 * Maps ActionDefinitionAvailabilityId to the addressation result for the current fact's party
	 * role. The party role is not part of the key, which is correct only because the map is
	 * cleared after each findDefinitionsForFact call, and one call uses a single fact entity.
	 */
	private Map<Integer, Boolean> _addressationCache = new LinkedHashMap<Integer, Boolean>();
	/**
	 * Created once per repository instance and used only by checkType to evaluate addressation.
	 */
	private TaskPartyList _taskPartyList = new TaskPartyList(null);
	/**
	 * Supplies the dimension element definitions that checkTypes attaches to each kept type.
	 */
	private BudgetDimensionElementRepository _budgetElementsRepository = new BudgetDimensionElementRepository();


	/**
	 * Returns one row per use definition whose use type belongs to the fact entity and whose
	 * element id matches, limited to approved budget types. A budget type can therefore appear in
	 * several rows with different BudgetUseDefinitionId values. The aliases are the names
	 * createIndexTable resolves, so renaming one requires changing both.
	 */
	private static final String SelectUseDefinitionsForFactQuery = 
			"select " +
			"	but.ActionDefinitionAvailabilityId as ActionDefinitionAvailabilityId, " +
			"	but.BudgetMeasureId as BudgetMeasureId, " +
			"	bud.BudgetNarrowingModeId as BudgetNarrowingModeId, " +
			"	bud.BudgetOperationValueTypeId as BudgetOperationValueTypeId, " +
			"	bud.BudgetTypeId as BudgetTypeId, " +
			"	bud.BudgetUseDefinitionId as BudgetUseDefinitionId, " +
			"	bud.BudgetUseTypeId as BudgetUseTypeId, " +
			"	but.BudgetValueDefinitionTypeId as BudgetValueDefinitionTypeId, " +
			"	bud.BudgetVerificationModeId as BudgetVerificationModeId, " +
			"	but.Description as Description, " +
			"	but.MoveUnusedPrevious as MoveUnusedPrevious, " +
			"	but.Name as Name, " +
			"	bud.BudgetTimeDimensionModeId as BudgetTimeDimensionModeId, " +
			"	bud.ActivityRuleSetId as ActivityRuleSetId, " +
			"	bud.ModifiesBudget as ModifiesBudget, " +
			"	bud.BudgetTimeDimensionAttributeId as BudgetTimeDimensionAttributeId," +
			"   bud.BudgetStructureDimensionModeId as BudgetStructureDimensionModeId," +
			"   bud.BudgetStructureDimensionAttributeId as BudgetStructureDimensionAttributeId" +
			" from dbo_BudgetUseDefinition bud " +
				"\tinner join dbo_BudgetType but on but.BudgetTypeId = bud.BudgetTypeId " +
				"\tinner join dbo_BudgetUseType buut on buut.BudgetUseTypeId = bud.BudgetUseTypeId" +
			" where" +
			"		buut.EntityId = @FactEntityId " + 
			"	and bud.EntityElementId = @FactEntityElementId " +
			"	and but.IsApproved = 1";
	
	/**
	 * EntityElementId may be null in these rows; loadBudgetUseTrigger reads it with getNInt32 and
	 * skips null ids when building lists.
	 */
	private static final String SelectUseTriggersQuery = 
			"select " +
			"	BudgetUseTriggerTypeId, " +
			"	EntityElementId," +
			"	OperationType from dbo_BudgetUseTriggerDefinition where " +
			"	BudgetUseDefinitionId = @BudgetUseDefinitionId";
	
	public BudgetTypeRepository(RepositoryIdentity repositoryId)
			throws Exception
	{
		super(repositoryId);
	}
	
	/**
	 * True when the query yields at least one row. Rule sets, permissions and addressation are not
	 * evaluated here, so this can return true while findDefinitionsForFact returns an empty list
	 * for the same fact.
	 */
	public boolean existsBudgetTypeForFact(Integer factDefinitionEntityId, Integer factDefinitionEntityElementId)
			throws Exception
	{
		IDataReader reader = this.prepareSelectUseDefinitionsForFactQuery(factDefinitionEntityId, factDefinitionEntityElementId);
		
		boolean result = reader.nextResult();
		
		reader.close();
		
		return result;
	}
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
			throws Exception
	{
		return null;
	}
	
	/**
	 * The order matters: loadTypes filters by rule sets first, checkTypes then filters by
	 * permission and addressation and loads details, and only afterwards is the cache cleared so
	 * the next fact starts empty. With selectedBudgetUseDefinitionId null, every type goes through
	 * checkType.
	 */
	public List<BudgetType> findDefinitionsForFact(IBudgetFactSupport budgetFactEntity, Integer selectedBudgetUseDefinitionId)
			throws Exception
	{
		List<BudgetType> allTypes = this.loadTypes(budgetFactEntity);
		List<BudgetType> resultTypes = this.checkTypes(budgetFactEntity, allTypes, selectedBudgetUseDefinitionId);
		this._addressationCache.clear();
		return resultTypes;
	}
	
	@Override
	public EntityElement modify(EntityElement entityElement)
			throws Exception
	{
		return null;
	}
	
	
	/**
	 * Returns false without touching the cache when the BudgetType parameter permission for this
	 * budget type id is not valid. Otherwise it returns the addressation result for the type's
	 * availability id and the fact's party role. Two types sharing availability id 5 trigger only
	 * one checkAddressation call; the second reads the cached value.
	 */
	private boolean checkType(BudgetType budgetType, IBudgetFactSupport budgetFactEntity)
			throws Exception 
	{
		boolean result = false;
		
		Integer factPartyRoleId = budgetFactEntity.getFactPartyRoleId();
		Integer actionDefinitionAvailabilityId = budgetType.getActionDefinitionAvailabilityId();
		
		boolean budgetTypeParameterOn = EntityElementPermissionManager.getCurrentPermissionExecutor().isValidParameterPermission(EntityType.BudgetType.getValue(), budgetType.getBudgetTypeId());
		if (budgetTypeParameterOn)
		{
			if (!this._addressationCache.containsKey(actionDefinitionAvailabilityId))
			{
				Boolean addressationResult = this._taskPartyList.checkAddressation(actionDefinitionAvailabilityId, factPartyRoleId);
				
				this._addressationCache.put(actionDefinitionAvailabilityId, addressationResult);
				
				result = addressationResult;
			}
			else
			{
				result = this._addressationCache.get(actionDefinitionAvailabilityId);
			}	
		}
		
		return result;
	}

	private List<BudgetType> checkTypes(IBudgetFactSupport budgetFactEntity, List<BudgetType> types, Integer selectedBudgetUseDefinitionId)
			throws Exception
	{
		List<BudgetType> result = new ArrayList<BudgetType>();
		boolean isValid;
		for (BudgetType type : types)
		{
			Integer budgetUseDefinitionId = type.getBudgetUseDefinitionId();
			
			// A type matching the selected use definition is kept without calling checkType, so it
			// bypasses both the permission and the addressation checks. For example, with selected
			// id 7, the row for use definition 7 is always kept.
			if(selectedBudgetUseDefinitionId != null && budgetUseDefinitionId.compareTo(selectedBudgetUseDefinitionId) == 0)//Check type
			{
				isValid = true;
			}
			else
			{
				isValid = this.checkType(type, budgetFactEntity);
			}
			
			if (isValid)
			{
				// Details are loaded only for kept types, and each kept type costs one element
				// lookup and one trigger query.
				List<BudgetDimensionElementDefinition> elements = this._budgetElementsRepository.findElementsForType(type);
				type.setElementsList(elements);
				
				SparseArray<Map<BudgetUseTriggerType, List<Integer>>> useTriggerDefinitionList = loadBudgetUseTrigger(type);
				type.setTriggersList(useTriggerDefinitionList);
				result.add(type);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when the row's activity rule set fails, and loadTypes drops null results. The
	 * rule check runs before any other column is read, so a rejected row costs only one read.
	 * getNInt32 is used for the nullable columns and getInt32 for the required ones.
	 */
	private BudgetType createBudgetType(IDataReader reader, int[] indexTable, RulesChecker rulesChecker)
			throws Exception
	{
		BudgetType result = null;

		Integer activityRuleSetId = reader.getNInt32(indexTable[ActivityRuleSetIdColumnIndex]);
		if(!rulesChecker.getRulesResult(activityRuleSetId)){
			return result;// nie spe³nia regu³ 
		}
		
		Integer actionDefinitionAvailabilityId = reader.getInt32(indexTable[ActionDefinitionAvailabilityIdColumnIndex]);
		Integer budgetMeasureId = reader.getInt32(indexTable[BudgetMeasureIdColumnIndex]);
		Integer budgetNarrowingModeId = reader.getNInt32(indexTable[BudgetNarrowingModeIdColumnIndex]);
		Integer budgetOperationValueTypeId = reader.getInt32(indexTable[BudgetOperationValueTypeIdColumnIndex]);
		Integer budgetTypeId = reader.getInt32(indexTable[BudgetTypeIdColumnIndex]);
		Integer budgetUseDefinitionId = reader.getInt32(indexTable[BudgetUseDefinitionIdColumnIndex]);
		Integer budgetUseTypeId = reader.getInt32(indexTable[BudgetUseTypeIdColumnIndex]);
		Integer budgetValueDefinitionTypeId = reader.getInt32(indexTable[BudgetValueDefinitionTypeIdColumnIndex]);
		Integer budgetVerificationModeId = reader.getInt32(indexTable[BudgetVerificationModeIdColumnIndex]);
		String description = reader.getNString(indexTable[DescriptionColumnIndex]);
		Boolean moveUnusedPrevious = reader.getBoolean(indexTable[MoveUnusedPreviousColumnIndex]);
		String name = reader.getString(indexTable[NameColumnIndex]);
		Integer budgetTimeDimensionModeId = reader.getNInt32(indexTable[BudgetTimeDimensionModeIdColumnIndex]);
		
		// ModifiesBudget is read and stored as an Integer, not a Boolean.
		Integer modifiesBudget = reader.getInt32(indexTable[ModifiesBudgetColumnIndex]);
		
		Integer budgetTimeDimensionAttributeId = reader.getNInt32(indexTable[BudgetTimeDimensionAttributeIdColumnIndex]);

		Integer budgetStructureDimensionModeId = reader.getNInt32(indexTable[BudgetStructureDimensionModeIdColumnIndex]);
		Integer budgetStructureDimensionAttributeId = reader.getNInt32(indexTable[BudgetStructureDimensionAttributeIdColumnIndex]);
		
		{
			result = new BudgetType();
	
			result.setActionDefinitionAvailabilityId(actionDefinitionAvailabilityId);
			
			BudgetMeasure budgetMeasure = BudgetMeasure.getType(budgetMeasureId);
			result.setBudgetMeasure(budgetMeasure);
			
			// A null narrowing mode id leaves the narrowing mode null instead of being passed to
			// getType.
			result.setBudgetNarrowingMode(budgetNarrowingModeId == null? null : BudgetNarrowingMode.getType(budgetNarrowingModeId));
			
			BudgetOperationValueType budgetOperationValueType = BudgetOperationValueType.getType(budgetOperationValueTypeId);
			result.setBudgetOperationValueType(budgetOperationValueType);
			
			result.setBudgetTypeId(budgetTypeId);
			
			result.setBudgetUseDefinitionId(budgetUseDefinitionId);
			
			result.setBudgetUseTypeId(budgetUseTypeId);
			
			BudgetValueDefinitionType budgetValueDefinitionType = BudgetValueDefinitionType.getType(budgetValueDefinitionTypeId);
			result.setBudgetValueDefinitionType(budgetValueDefinitionType);
			
			BudgetVerificationMode verificationMode = BudgetVerificationMode.getType(budgetVerificationModeId);
			result.setBudgetVerificationMode(verificationMode);
			
			result.setDescription(description);
			
			result.setMoveUnusedPrevious(moveUnusedPrevious);
			
			result.setName(name);
			
			result.setBudgetTimeDimensionModeId(budgetTimeDimensionModeId);
			
			result.setActivityRuleSetId(activityRuleSetId);
			
			result.setModifiesBudget(modifiesBudget);
			
			result.setBudgetTimeDimensionAttributeId(budgetTimeDimensionAttributeId);

			BudgetStructureDimensionMode budgetStructureDimensionMode =
				BudgetStructureDimensionMode.getType(budgetStructureDimensionModeId);
			result.setBudgetStructureDimensionMode(budgetStructureDimensionMode);

			result.setBudgetStructureDimensionAttributeId(budgetStructureDimensionAttributeId);
			
		}
		
		return result;
	}
	
	/**
	 * Resolves each column's ordinal once per reader so that the row loop in loadTypes indexes by
	 * position. The array order must match the ColumnIndex constants: position 0 is
	 * ActionDefinitionAvailabilityId and position 17 is BudgetStructureDimensionAttributeId.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result =
			{
				reader.getOrdinal("ActionDefinitionAvailabilityId"), 
				reader.getOrdinal("BudgetMeasureId"), 
				reader.getOrdinal("BudgetNarrowingModeId"),
				reader.getOrdinal("BudgetOperationValueTypeId"), 
				reader.getOrdinal("BudgetTypeId"),
				reader.getOrdinal("BudgetUseDefinitionId"), 
				reader.getOrdinal("BudgetUseTypeId"), 
				reader.getOrdinal("BudgetValueDefinitionTypeId"),
				reader.getOrdinal("BudgetVerificationModeId"), 
				reader.getOrdinal("Description"), 
				reader.getOrdinal("MoveUnusedPrevious"), 
				reader.getOrdinal("Name"),
				reader.getOrdinal("BudgetTimeDimensionModeId"),
				reader.getOrdinal("ActivityRuleSetId"),
				reader.getOrdinal("ModifiesBudget"),
				reader.getOrdinal("BudgetTimeDimensionAttributeId"),
				reader.getOrdinal("BudgetStructureDimensionModeId"),
				reader.getOrdinal("BudgetStructureDimensionAttributeId")
		};
		
		return result;
	}
	
	/**
	 * Groups trigger rows first by OperationType, then by trigger type, collecting element ids.
	 * Rows (A, 10, op 1), (A, null, op 1) and (B, 20, op 2) give {1: {A: [10]}, 2: {B: [20]}}. A
	 * row with a null element id still creates its trigger type's entry, so that trigger type is
	 * recorded even if its list stays empty.
	 */
	private SparseArray<Map<BudgetUseTriggerType, List<Integer>>> loadBudgetUseTrigger(BudgetType budgetType)
			throws Exception
	{
		SparseArray<Map<BudgetUseTriggerType, List<Integer>>> result = new SparseArray<Map<BudgetUseTriggerType, List<Integer>>>();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		{
			Integer budgetUseDefinitionId = budgetType.getBudgetUseDefinitionId();
			
			DbParameterSingleValue budgetUseDefinitionIdParam = new DbParameterSingleValue("@BudgetUseDefinitionId", DbType.Integer, budgetUseDefinitionId);
			parameterList.add(budgetUseDefinitionIdParam);
			
			query.setQueryTemplate(SelectUseTriggersQuery);
			query.setParameterList(parameterList);
			
			// The reader is closed after the loop; an exception thrown inside the loop propagates
			// before close is reached.
			IDataReader reader = this._connector.executeReader(query);

			int budgetUseTriggerTypeIdOrdinal = reader.getOrdinal("BudgetUseTriggerTypeId");
			int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
			int operationTypeOrdinal = reader.getOrdinal("OperationType");
			while(reader.nextResult())
			{
				Integer budgetUseTriggerTypeId = reader.getInt32(budgetUseTriggerTypeIdOrdinal);
				BudgetUseTriggerType budgetUseTriggerType = BudgetUseTriggerType.getType(budgetUseTriggerTypeId);
				
				Integer entityElementId = reader.getNInt32(entityElementIdOrdinal);
				int operationType = reader.getInt32(operationTypeOrdinal);
				
				Map<BudgetUseTriggerType, List<Integer>> elements = result.get(operationType);
				if (elements == null)
				{
					elements = new HashMap<BudgetUseTriggerType, List<Integer>>();
					// SparseArray.append stores the entry for any key and is only fastest when
					// keys arrive in ascending order, which the query does not enforce.
					result.append(operationType, elements);
				}
				List<Integer> list = elements.get(budgetUseTriggerType);
				if (list == null)
				{
					list = new ArrayList<Integer>();
					elements.put(budgetUseTriggerType, list);
				}
				// Only non-null ids are added, so an empty list means the trigger type applies
				// without specific elements.
				if (entityElementId != null) 
				{
					list.add(entityElementId);
				}
			}
			
			reader.close();
		}
		
		return result;
	}

	/**
	 * The fact definition's entity id and element id select the rows, and a RulesChecker built for
	 * the same fact evaluates each row's rule set. Its result cache is cleared once the reader is
	 * closed, so cached rule results do not outlive this call.
	 */
	private List<BudgetType> loadTypes(IBudgetFactSupport budgetFactEntity)
			throws Exception
	{
		Integer factDefinitionEntityId = budgetFactEntity.getFactDefinitionEntityId();
		Integer factDefinitionEntityElementId = budgetFactEntity.getFactDefinitionEntityElementId();
		
		IDataReader reader = this.prepareSelectUseDefinitionsForFactQuery(factDefinitionEntityId, factDefinitionEntityElementId);
		
		int[] indexTable = this.createIndexTable(reader);
		
		List<BudgetType> result = new ArrayList<BudgetType>();
		RulesChecker rulesChecker = new RulesChecker(budgetFactEntity);
		// nextResult advances to the next row here, as in existsBudgetTypeForFact, and returns
		// false once the rows are exhausted.
		while(reader.nextResult())
		{
			BudgetType budgetType = this.createBudgetType(reader, indexTable, rulesChecker);
			
			if (budgetType != null)
			{
				result.add(budgetType);
			}
		}
		
		reader.close();

		rulesChecker.clearRulesResultCache();
		
		return result;
	}

	/**
	 * Binds both fact ids as integer parameters and returns an open reader positioned before the
	 * first row. The caller owns the reader and must close it; both callers in this class do so
	 * after reading.
	 */
	private IDataReader prepareSelectUseDefinitionsForFactQuery(Integer factDefinitionEntityId, Integer factDefinitionEntityElementId)
			throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		{
			DbParameterSingleValue factEntityIdParam = new DbParameterSingleValue("@FactEntityId", DbType.Integer, factDefinitionEntityId);
			parameterList.add(factEntityIdParam);
			
			DbParameterSingleValue factEntityElementIdParam = new DbParameterSingleValue("@FactEntityElementId", DbType.Integer, factDefinitionEntityElementId);
			parameterList.add(factEntityElementIdParam);
			
			query.setQueryTemplate(SelectUseDefinitionsForFactQuery);
			query.setParameterList(parameterList);
		}
		
		IDataReader reader = this._connector.executeReader(query);
		return reader;
	}
	
	
}
