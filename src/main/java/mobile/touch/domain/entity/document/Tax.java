/*
 * Holds a sales tax policy id, its taxation rate and a symbol. The symbol passed to the
 * constructor is the value that getName returns.
 */
package mobile.touch.domain.entity.document;

import java.math.BigDecimal;

public class Tax
{
	private final String name;
	private final int salesTaxPolicyId;
	private final BigDecimal taxationRate;

	public Tax(int i_salesTaxPolicyId, BigDecimal i_taxationRate, String i_taxationSymbol)
	{
		salesTaxPolicyId = i_salesTaxPolicyId;
		taxationRate = i_taxationRate;
		name = i_taxationSymbol;
	}

	public String getName()
	{
		return name;
	}

	public int getSalesTaxPolicyId()
	{
		return salesTaxPolicyId;
	}
	
	public BigDecimal getTaxationRate()
	{
		return taxationRate;
	}
}
