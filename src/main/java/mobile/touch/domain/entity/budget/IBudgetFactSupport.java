/*
 * Declares what a fact entity must offer so budget code can work with it without knowing its
 * concrete type. It exposes the fact's identifiers and those of its definition, its dates, party
 * roles, status and connected entity, and budget values per operation value type and dimension.
 * Other methods load, reload and lock the budget data and attributes the implementer holds. Many
 * of them declare a checked Exception, so callers must handle failures.
 */
package mobile.touch.domain.entity.budget;

import zallatia.common.Date;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.attribute.AttributeValue;

public interface IBudgetFactSupport
{

    //
    // Budget
    //
    public Integer getFactEntityId();

    public Integer getFactEntityElementId();

    public List<BudgetType> getBudgetTypesList();

    public List<Budget> getBudgetsList();

    /**
     * This overload takes the budget type and two dimensions, each given as an element type and an
     * id, plus a flag telling whether the primary dimension comes from the transaction; unlike the
     * overload below, it declares no checked exception.
     */
    public BigDecimal getValueByBudgetOperationValueType(BudgetType budgetType, BudgetOperationValueType budgetOperationValueType, BudgetDimensionElementType primaryDimensionElementType,
            Integer primaryDimensionId, boolean isPrimaryDimensionFromTransaction, BudgetDimensionElementType secondDimensionElementType, Integer secondDimensionId);

    /**
     * This overload picks the budget by a Budget object and a budget type id, adds a flag for
     * including the current transaction, and takes only a primary dimension.
     */
    public BigDecimal getValueByBudgetOperationValueType(BudgetOperationValueType budgetOperationValueType, boolean isIncludeCurrentTransaction, BudgetDimensionElementType primaryDimensionElementType,
            Integer primarydimensionId, Budget budget, Integer budgetTypeId) throws Exception;

    public boolean isProductLineUndeleted(Integer productLineId);

    public String getProductDimensionElementName(BudgetDimensionElementType dimensionElementTypeId, Integer principalPartyRoleId, Integer budgetEntityElementId) throws Exception;

    //
    // Entities
    //

    public Integer getFactDefinitionEntityId();

    public Integer getFactDefinitionEntityElementId();

    public Date getFactDate();

    public Date getFactDateFromAttribute(Integer attributeValueEntityId) throws Exception;

    public Integer getFactPartyRoleId();

    public Integer getFactCreatorPartyRoleId();

    public Date getFactCreationDate();

    public Integer getStatusId();

    public Integer getFactProductTypeId();

    public Integer getFactConnectedEntityId();

    public Integer getFactConnectedEntityElementId();
    
    public Integer getFactOrgStructureElementFromAttribute(int attributeTypeId) throws Exception;

  	public String getSalesPromotionDimensionElementName(BudgetDimensionElementType budgetDimensionElementType, Integer budgetEntityElementId) throws Exception;

  	 public List<Integer> getSelectedProductEntityElementIds(BudgetDimensionElementDefinition elementDefinitionList, boolean isConfigurationEntityElement, BudgetDimensionElementType type, Integer dimensionId) throws Exception;

  	public Integer getSourceFactEntityElementId();

    //
    // Attributes
    //

    void loadBudgetData() throws Exception;

    void loadBudgetData(boolean updateAttributes) throws Exception;

    void reloadBudgetBeforePersist() throws Exception;

    boolean userMustSelectBudget() throws Exception;

    void lockBudgetAttributes() throws Exception;

    void loadBudgetTypeData() throws Exception;

    void loadOtherBudgetData() throws Exception;

    Map<Integer, AttributeValue> getFactAttributes() throws Exception;

    boolean budgetFactStatusIsReady() throws Exception;
   
}
