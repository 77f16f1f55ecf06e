/*
 * Persistent record of one budget change, naming the budget, plan, type, use definition and user,
 * the dimension element definitions and entity elements it touches across time, structure, party,
 * product, document, sales promotion and consumer promotion, and the changed and resulting values
 * with their dates. find loads a stored record by its BudgetLogId through EntityElementFinder.
 * Most setters store the value and then call modified(), which may throw and is why they declare
 * Exception. Five setters only assign, so a change made through them alone does not call
 * modified().
 */
package mobile.touch.domain.entity.budget;

import zallatia.common.Date;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.math.BigDecimal;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class BudgetLog extends TouchPersistanceEntityElement
{
	/**
	 * Looked up once per class load and shared by every instance; the constructor hands it to the
	 * persistence superclass.
	 */
	private static final Entity _entity = EntityType.BudgetLog.getEntity();

	/**
	 * Primitive boolean, so it reads false until set; setIsIncluded unboxes its Boolean argument,
	 * and a null argument throws NullPointerException before modified() runs.
	 */
	private boolean _isIncluded;

	private Integer _appUserId;

	private Integer _budgetConsumerPromotionDimensionElementDefinitionId;

	private Integer _budgetDocumentDimensionElementDefinitionId;

	private Integer _budgetId;

	private Integer _budgetLogId;

	private BudgetOperationType _budgetOperationType;

	private Integer _budgetPartyDimensionElementDefinitionId;

	private Integer _budgetPlanId;

	private Integer _budgetProductDimensionElementDefinitionId;

	private Integer _budgetSalesPromotionDimensionElementDefinitionId;

	private Integer _budgetStructureDimensionElementDefinitionId;

	private Integer _budgetTimeDimensionElementDefinitionId;

	private Integer _budgetTypeId;

	private Integer _budgetUseDefinitionId;

	/**
	 * Date here is zallatia.common.Date, not java.util.Date.
	 */
	private Date _changeDate;

	/**
	 * Each of the seven dimensions has a definition id field above and an entity element id field
	 * here; for the consumer promotion and sales promotion dimensions, both setters skip
	 * modified().
	 */
	private Integer _consumerPromotionEntityElementId;

	private Integer _documentEntityElementId;

	private Integer _entityElementId;

	private Integer _entityId;

	/**
	 * Uses the same Date type as _changeDate.
	 */
	private Date _includedDate;

	private Integer _partyEntityElementId;

	private Integer _productEntityElementId;

	private Integer _productId;

	private Integer _salesPromotionEntityElementId;

	private Integer _structureEntityElementId;

	private Integer _timeEntityElementId;

	private BigDecimal _valueAfterChange;

	/**
	 * Nothing here derives _valueAfterChange from _valueChange or the reverse; callers set each
	 * one.
	 */
	private BigDecimal _valueChange;

	/**
	 * Every field starts null except _isIncluded, which starts false.
	 */
	public BudgetLog()
	{
		// The second superclass argument is null for every log built through this constructor.
		super(_entity, null);
	}

	//region Public methods

	/**Finds the budget log with the given identifier. */
	public static BudgetLog find(int id)
			throws Exception
	{
		// Builds the key from the BudgetLogId name and the given id and casts whatever the finder
		// returns; a null result passes the cast as null, while an element of another class would
		// throw ClassCastException.
		EntityIdentity entityIdentity = new EntityIdentity("BudgetLogId", id);
		return (BudgetLog)EntityElementFinder.find(entityIdentity, _entity);
	}

	//endregion

	//region Getters and Setters

	public Integer getAppUserId()
	{
		return _appUserId;
	}

	public void setAppUserId(Integer appUserId)
			throws Exception
	{
		_appUserId = appUserId;
		// The field is assigned before modified() runs, so it keeps the new value even if
		// modified() throws.
		modified();
	}

	public Integer getBudgetConsumerPromotionDimensionElementDefinitionId()
	{
		return _budgetConsumerPromotionDimensionElementDefinitionId;
	}

	/**
	 * Assigns without calling modified(), unlike the setters around it.
	 */
	public void setBudgetConsumerPromotionDimensionElementDefinitionId(Integer budgetConsumerPromotionDimensionElementDefinitionId)
	{
		_budgetConsumerPromotionDimensionElementDefinitionId = budgetConsumerPromotionDimensionElementDefinitionId;
	}

	public Integer getBudgetDocumentDimensionElementDefinitionId()
	{
		return _budgetDocumentDimensionElementDefinitionId;
	}

	public void setBudgetDocumentDimensionElementDefinitionId(Integer budgetDocumentDimensionElementDefinitionId)
			throws Exception
	{
		_budgetDocumentDimensionElementDefinitionId = budgetDocumentDimensionElementDefinitionId;
		modified();
	}

	public Integer getBudgetId()
	{
		return _budgetId;
	}

	public void setBudgetId(Integer budgetId)
			throws Exception
	{
		_budgetId = budgetId;
		modified();
	}

	public Integer getBudgetLogId()
	{
		return _budgetLogId;
	}

	/**
	 * The log's own identifier is settable and, like the other tracked fields, calls modified()
	 * after the assignment.
	 */
	public void setBudgetLogId(Integer budgetLogId)
			throws Exception
	{
		_budgetLogId = budgetLogId;
		modified();
	}

	public BudgetOperationType getBudgetOperationType()
	{
		return _budgetOperationType;
	}

	public void setBudgetOperationType(BudgetOperationType budgetOperationType)
			throws Exception
	{
		_budgetOperationType = budgetOperationType;
		modified();
	}

	public Integer getBudgetPartyDimensionElementDefinitionId()
	{
		return _budgetPartyDimensionElementDefinitionId;
	}

	public void setBudgetPartyDimensionElementDefinitionId(Integer budgetPartyDimensionElementDefinitionId)
			throws Exception
	{
		_budgetPartyDimensionElementDefinitionId = budgetPartyDimensionElementDefinitionId;
		modified();
	}

	public Integer getBudgetPlanId()
	{
		return _budgetPlanId;
	}

	public void setBudgetPlanId(Integer budgetPlanId)
			throws Exception
	{
		_budgetPlanId = budgetPlanId;
		modified();
	}

	public Integer getBudgetProductDimensionElementDefinitionId()
	{
		return _budgetProductDimensionElementDefinitionId;
	}

	public void setBudgetProductDimensionElementDefinitionId(Integer budgetProductDimensionElementDefinitionId)
			throws Exception
	{
		_budgetProductDimensionElementDefinitionId = budgetProductDimensionElementDefinitionId;
		modified();
	}

	public Integer getBudgetSalesPromotionDimensionElementDefinitionId()
	{
		return _budgetSalesPromotionDimensionElementDefinitionId;
	}

	/**
	 * Also assigns without calling modified().
	 */
	public void setBudgetSalesPromotionDimensionElementDefinitionId(Integer budgetSalesPromotionDimensionElementDefinitionId)
	{
		_budgetSalesPromotionDimensionElementDefinitionId = budgetSalesPromotionDimensionElementDefinitionId;
	}

	public Integer getBudgetStructureDimensionElementDefinitionId()
	{
		return _budgetStructureDimensionElementDefinitionId;
	}

	public void setBudgetStructureDimensionElementDefinitionId(Integer budgetStructureDimensionElementDefinitionId)
			throws Exception
	{
		_budgetStructureDimensionElementDefinitionId = budgetStructureDimensionElementDefinitionId;
		modified();
	}

	public Integer getBudgetTimeDimensionElementDefinitionId()
	{
		return _budgetTimeDimensionElementDefinitionId;
	}

	public void setBudgetTimeDimensionElementDefinitionId(Integer budgetTimeDimensionElementDefinitionId)
			throws Exception
	{
		_budgetTimeDimensionElementDefinitionId = budgetTimeDimensionElementDefinitionId;
		modified();
	}

	public Integer getBudgetTypeId()
	{
		return _budgetTypeId;
	}

	public void setBudgetTypeId(Integer budgetTypeId)
			throws Exception
	{
		_budgetTypeId = budgetTypeId;
		modified();
	}

	public Integer getBudgetUseDefinitionId()
	{
		return _budgetUseDefinitionId;
	}

	/**
	 * Assigns only; no modified() call follows.
	 */
	public void setBudgetUseDefinitionId(Integer budgetUseDefinitionId)
	{
		_budgetUseDefinitionId = budgetUseDefinitionId;
	}

	public Date getChangeDate()
	{
		return _changeDate;
	}

	public void setChangeDate(Date changeDate)
			throws Exception
	{
		_changeDate = changeDate;
		modified();
	}

	public Integer getConsumerPromotionEntityElementId()
	{
		return _consumerPromotionEntityElementId;
	}

	/**
	 * Like the consumer promotion definition setter, assigns without calling modified().
	 */
	public void setConsumerPromotionEntityElementId(Integer consumerPromotionEntityElementId)
	{
		_consumerPromotionEntityElementId = consumerPromotionEntityElementId;
	}

	public Integer getDocumentEntityElementId()
	{
		return _documentEntityElementId;
	}

	public void setDocumentEntityElementId(Integer documentEntityElementId)
			throws Exception
	{
		_documentEntityElementId = documentEntityElementId;
		modified();
	}

	public Integer getEntityElementId()
	{
		return _entityElementId;
	}

	public void setEntityElementId(Integer entityElementId)
			throws Exception
	{
		_entityElementId = entityElementId;
		modified();
	}

	public Integer getEntityId()
	{
		return _entityId;
	}

	public void setEntityId(Integer entityId)
			throws Exception
	{
		_entityId = entityId;
		modified();
	}

	public Date getIncludedDate()
	{
		return _includedDate;
	}

	public void setIncludedDate(Date includedDate)
			throws Exception
	{
		_includedDate = includedDate;
		modified();
	}

	public Integer getPartyEntityElementId()
	{
		return _partyEntityElementId;
	}

	public void setPartyEntityElementId(Integer partyEntityElementId)
			throws Exception
	{
		_partyEntityElementId = partyEntityElementId;
		modified();
	}

	public Integer getProductEntityElementId()
	{
		return _productEntityElementId;
	}

	public void setProductEntityElementId(Integer productEntityElementId)
			throws Exception
	{
		_productEntityElementId = productEntityElementId;
		modified();
	}

	public Integer getProductId()
	{
		return _productId;
	}

	public void setProductId(Integer productId)
			throws Exception
	{
		_productId = productId;
		modified();
	}

	public Integer getSalesPromotionEntityElementId()
	{
		return _salesPromotionEntityElementId;
	}

	/**
	 * Assigns only, matching the sales promotion dimension element setter.
	 */
	public void setSalesPromotionEntityElementId(Integer salesPromotionEntityElementId)
	{
		_salesPromotionEntityElementId = salesPromotionEntityElementId;
	}

	public Integer getStructureEntityElementId()
	{
		return _structureEntityElementId;
	}

	public void setStructureEntityElementId(Integer structureEntityElementId)
			throws Exception
	{
		_structureEntityElementId = structureEntityElementId;
		modified();
	}

	public Integer getTimeEntityElementId()
	{
		return _timeEntityElementId;
	}

	public void setTimeEntityElementId(Integer timeEntityElementId)
			throws Exception
	{
		_timeEntityElementId = timeEntityElementId;
		modified();
	}

	/**
	 * BigDecimal values are immutable, so handing out the stored reference does not let callers
	 * change the log's value.
	 */
	public BigDecimal getValueAfterChange()
	{
		return _valueAfterChange;
	}

	public void setValueAfterChange(BigDecimal valueAfterChange)
			throws Exception
	{
		_valueAfterChange = valueAfterChange;
		modified();
	}

	public BigDecimal getValueChange()
	{
		return _valueChange;
	}

	public void setValueChange(BigDecimal valueChange)
			throws Exception
	{
		_valueChange = valueChange;
		modified();
	}

	/**
	 * Returns a primitive, so it is false, never null, for a log whose flag was never set.
	 */
	public boolean isIncluded()
	{
		return _isIncluded;
	}

	/**
	 * Takes a Boolean although the field is primitive; see the field for what a null argument
	 * does.
	 */
	public void setIsIncluded(Boolean isIncluded)
			throws Exception
	{
		_isIncluded = isIncluded;
		modified();
	}

	//endregion
}
