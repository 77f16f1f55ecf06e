/*
 * Describes a price list by its id, a flag for whether its prices include suppliers, and an
 * optional set of supplier party role ids. The set is created only when a non-empty collection is
 * added. While it is null, the list counts as valid for every supplier. The checks are
 * package-private.
 */
package mobile.touch.domain.entity.document;

import java.util.Collection;
import java.util.HashSet;

public class PriceList
{
	/**
	 * Null means no supplier restriction; once created it is never emptied here.
	 */
	private Collection<Integer> _supplierPartyRoleIdCollection;
	private final Integer _priceListId;
	private final boolean _pricesIncludeSuppliers;
	
	public PriceList(Integer i_priceListId, boolean i_pricesIncludeSuppliers)
	{
		_priceListId = i_priceListId;
		_pricesIncludeSuppliers = i_pricesIncludeSuppliers;
	}
	
	public void addAllSupplierPartyRoleId(Collection<Integer> i_supplierPartyRoleIdCollection)
	{
		// Null or empty input leaves the list unrestricted.
		if (i_supplierPartyRoleIdCollection != null && !i_supplierPartyRoleIdCollection.isEmpty()) {
			if (_supplierPartyRoleIdCollection == null) {
				// A HashSet drops duplicate supplier ids across repeated adds.
				_supplierPartyRoleIdCollection = new HashSet<Integer>();
			}
			
			_supplierPartyRoleIdCollection.addAll(i_supplierPartyRoleIdCollection);
		}
	}

	public Integer getPriceListId()
	{
		return _priceListId;
	}	
	
	boolean isAnySupplierDefined()
	{
		return (_supplierPartyRoleIdCollection != null && !_supplierPartyRoleIdCollection.isEmpty());
	}

	boolean isPricesIncludeSuppliers()
	{
		return _pricesIncludeSuppliers;
	}

	boolean isValidForSupplier(Integer i_supplierPartyRoleId)
	{
		// Example: with no suppliers added, any id is valid; after adding [10, 12], only 10 and 12
		// are valid.
		return (_supplierPartyRoleIdCollection == null || _supplierPartyRoleIdCollection.contains(i_supplierPartyRoleId));
	}
}
