/*
 * A set of price lists that answers whether any member has its include-suppliers flag set.
 */
package mobile.touch.domain.entity.document;

import java.util.HashSet;
import java.util.Iterator;

public class PriceListCollection extends HashSet<PriceList>
{

	boolean isAnyPriceListForSupplier()
	{
		boolean result = false;

		// Stops at the first match, so the set's iteration order does not change the result; an
		// empty set gives false.
		for (Iterator<PriceList> iterator = this.iterator(); !result && iterator.hasNext();) {
			PriceList priceList = iterator.next();
			result = priceList.isPricesIncludeSuppliers();
		}
		
		return result;
	}
}
