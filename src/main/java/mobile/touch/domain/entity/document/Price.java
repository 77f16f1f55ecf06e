/*
 * Holds one price amount with its details. Three constructors take an amount, a net flag, a price
 * element id and, optionally, a discount and a taxation rate. The eight-argument constructor takes
 * price id, type, condition name, validity dates and a unit symbol instead. Fields that a
 * constructor does not set keep their defaults of 0 or null. The net flag is final, and the
 * taxation rate has no setter, so both are fixed when the object is constructed.
 */
package mobile.touch.domain.entity.document;

import zallatia.common.Date;

import java.math.BigDecimal;

public class Price
{
	private int _priceId;
	private int _priceTypeId;
	private String _priceTypeName;
	private String _conditionName;

	private Date _validFrom;
	private Date _validTo;

	private BigDecimal _amount;
	private BigDecimal _discount;
	private BigDecimal _taxationRate;
	
	private String _majorUnitSymbol;
	
	/**
	 * Final, so every constructor must assign it.
	 */
	private final boolean _isNetto;
	private int _priceElementId;

	/**
	 * The only constructor that sets the taxation rate; price id and type id stay 0, and the
	 * names, dates and unit symbol stay null.
	 */
	public Price(BigDecimal i_amount, boolean i_isNetto, int i_priceElementId, BigDecimal i_discount, BigDecimal i_taxationRate)
	{
		_amount = i_amount;
		_isNetto = i_isNetto;
		_priceElementId = i_priceElementId;
		_discount = i_discount;
		_taxationRate = i_taxationRate;
	}
	
	/**
	 * Taxation rate stays null here.
	 */
	public Price(BigDecimal i_amount, boolean i_isNetto, int i_priceElementId, BigDecimal i_discount)
	{
		_amount = i_amount;
		_isNetto = i_isNetto;
		_priceElementId = i_priceElementId;
		_discount = i_discount;
	}
	
	
	/**
	 * Delegates with a null discount and leaves the taxation rate null, for example new
	 * Price(amount, true, 4) gives discount null, tax null and element id 4.
	 */
	public Price(BigDecimal i_amount, boolean i_isNetto, int i_priceElementId)
	{
		this(i_amount, i_isNetto, i_priceElementId, null);
	}
	
	/**
	 * Price element id stays 0, and discount and taxation rate stay null.
	 */
	public Price(int i_priceId, int i_priceTypeId, String i_typeName, String i_conditionName, Date i_validFrom, Date i_validTo, BigDecimal i_amount, String i_majorUnitSymbol)
	{
		_priceId = i_priceId;
		_priceTypeId = i_priceTypeId;
		_priceTypeName = i_typeName;
		_conditionName = i_conditionName;
		_validFrom = i_validFrom;
		_validTo = i_validTo;
		_amount = i_amount;
		_majorUnitSymbol = i_majorUnitSymbol; 
		
		// Must be assigned because it is final, and prices built this way always report non-net.
		_isNetto = false;
	}
	
	public BigDecimal getAmount()
	{
		return _amount;
	}

	public void setAmount(BigDecimal i_amount)
	{
		_amount = i_amount;
	}

	public String getConditionName()
	{
		return _conditionName;
	}

	public void setConditionName(String i_conditionName)
	{
		_conditionName = i_conditionName;
	}

	public BigDecimal getDiscount()
	{
		return _discount;
	}

	public void setDiscount(BigDecimal i_discount)
	{
		_discount = i_discount;
	}

	public String getMajorUnitSymbol()
	{
		return _majorUnitSymbol;
	}

	public void setMajorUnitSymbol(String i_majorUnitSymbol)
	{
		_majorUnitSymbol = i_majorUnitSymbol;
	}

	public int getPriceElementId()
	{
		return _priceElementId;
	}

	public void setPriceElementId(int i_priceElementId)
	{
		_priceElementId = i_priceElementId;
	}

	public int getPriceId()
	{
		return _priceId;
	}

	public void setPriceId(int i_priceId)
	{
		_priceId = i_priceId;
	}

	public int getPriceTypeId()
	{
		return _priceTypeId;
	}

	public void setPriceTypeId(int i_priceTypeId)
	{
		_priceTypeId = i_priceTypeId;
	}

	public String getPriceTypeName()
	{
		return _priceTypeName;
	}

	public void setPriceTypeName(String i_priceTypeName)
	{
		_priceTypeName = i_priceTypeName;
	}
	
	/**
	 * Null unless the five-argument constructor was used.
	 */
	public BigDecimal getTaxationRate()
	{
		return _taxationRate;
	}

	public Date getValidFrom()
	{
		return _validFrom;
	}

	public void setValidFrom(Date i_validFrom)
	{
		_validFrom = i_validFrom;
	}

	public Date getValidTo()
	{
		return _validTo;
	}

	public void setValidTo(Date i_validTo)
	{
		_validTo = i_validTo;
	}
	
	public boolean isNetto()
	{
		return _isNetto;
	}
}
