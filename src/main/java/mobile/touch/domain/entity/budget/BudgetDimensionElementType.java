/*
 * Enumerates the kinds of element a budget dimension can hold, each constant carrying its own id,
 * the int value of the BudgetDimensionType it falls under, an EntityType value or null, and a
 * total flag. getType turns a stored id back into its constant.
 */
package mobile.touch.domain.entity.budget;

import mobile.touch.domain.EntityType;

/**Budget dimension element type together with its budget dimension type.*/
public enum BudgetDimensionElementType
{
	/**
	 * Dimension types are kept as int values, so a caller needing the constant must pass
	 * getBudgetDimensionTypeId to BudgetDimensionType.getType. Only TimeTotal, TotalFirm,
	 * TotalRole and TotalProductType are totals.
	 */
	TimeTotal(1, BudgetDimensionType.Time.getValue(), null, true),
	Period(2, BudgetDimensionType.Time.getValue(), EntityType.TimePeriodType.getValue(), false),
	TotalFirm(3, BudgetDimensionType.Structure.getValue(), null, true),
	OrgranizationStructure(4, BudgetDimensionType.Structure.getValue(), EntityType.OrgStructureLevel.getValue(), false),
	Employee(5, BudgetDimensionType.Structure.getValue(), EntityType.AppUserDef.getValue(), false),
	TotalRole(6, BudgetDimensionType.PartyRole.getValue(), EntityType.PartyRoleType.getValue(), true),
	PartyRole(7, BudgetDimensionType.PartyRole.getValue(), EntityType.PartyRoleType.getValue(), false),
	PartyCategory(8, BudgetDimensionType.PartyRole.getValue(), EntityType.PartyRoleType.getValue(), false),
	TotalProductType(9, BudgetDimensionType.Product.getValue(), EntityType.ProductType.getValue(),  true),
	ProductType(10, BudgetDimensionType.Product.getValue(), EntityType.ProductType.getValue(), false),
	ProductTypeCategory(11, BudgetDimensionType.Product.getValue(), EntityType.ProductType.getValue(), false),
	/**
	 * No constant uses id 13, so getType(13) returns null.
	 */
	DocumentAttribute(12, BudgetDimensionType.Document.getValue(), null, false),
	Campaign(14, BudgetDimensionType.Document.getValue(), EntityType.PromotionalCampaign.getValue(), false),
	SalesPromotionType(15, BudgetDimensionType.SalesPromotion.getValue(), EntityType.SalesPromotionType.getValue(), false),
	SalesPromotionCampaign(16, BudgetDimensionType.SalesPromotion.getValue(), null, false),
	/**
	 * These three sales promotion kinds are filed under the Product dimension, not SalesPromotion.
	 */
	SalesPromotionGifts(17, BudgetDimensionType.Product.getValue(), null, false),
	SalesPromotionFreebies(18, BudgetDimensionType.Product.getValue(), null, false),
	SalesPromotionProducts(19, BudgetDimensionType.Product.getValue(), null, false),
	Day(20, BudgetDimensionType.Time.getValue(), null, false),
	ContractInTime(21, BudgetDimensionType.Contract.getValue(), EntityType.ConsumerPromotionType.getValue(), false),
	PromotionalCampaign(22, BudgetDimensionType.Contract.getValue(), null, false);

	private int _budgetDimensionElementTypeId;
	private int _budgetDimensionTypeId;
	/**
	 * Integer rather than int because several constants pass null.
	 */
	private Integer _entityId;
	private boolean _isTotal;

	BudgetDimensionElementType(int budgetDimensionElementTypeId, int budgetDimensionTypeId, Integer entityId, boolean isTotal)
	{
		_budgetDimensionElementTypeId = budgetDimensionElementTypeId;
		_budgetDimensionTypeId = budgetDimensionTypeId;
		_entityId = entityId;
		_isTotal = isTotal;
	}

	/**
	 * Scans the constants in declaration order and stops at the first id match, which the loop
	 * condition detects through result becoming non-null; ids are distinct, so the first match is
	 * the only one. getType(14) returns Campaign at index 12, and an unknown id scans all 21
	 * constants and returns null.
	 */
	public static BudgetDimensionElementType getType(int budgetDimensionElementTypeId)
	{
		BudgetDimensionElementType result = null;

		BudgetDimensionElementType[] values = BudgetDimensionElementType.values();
		int size = values.length;

		for(int i = 0; i < size && result == null; i++)
		{
			BudgetDimensionElementType tmp = values[i];

			if(tmp.getBudgetDimensionElementTypeId() == budgetDimensionElementTypeId)
			{
				result = tmp;
			}
		}

		return result;
	}

	//region Getters

	public int getBudgetDimensionElementTypeId()
	{
		return _budgetDimensionElementTypeId;
	}

	public int getBudgetDimensionTypeId()
	{
		return _budgetDimensionTypeId;
	}

	public Integer getEntityId()
	{
		return _entityId;
	}

	public boolean isTotal()
	{
		return _isTotal;
	}

	//endregion

}
