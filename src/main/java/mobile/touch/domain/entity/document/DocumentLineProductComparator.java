/*
 * Orders document lines by the sequence number of their products, read through the product
 * repository. The repository is fetched on the first compare call and kept in the field for later
 * calls. Lines without a catalog entry id compare as equal.
 */
package mobile.touch.domain.entity.document;

import zallatia.common.exception.ExceptionHandler;

import java.util.Comparator;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.product.ProductRepository;

/** Komparator pozycji dokumentu dla produktu.*/
public class DocumentLineProductComparator implements Comparator<DocumentLine>
{
	private ProductRepository _productRepository;
	
	/**
	 * Porownuje linie dokumentow w kontekscie produktu.
	 * @param lhs Pozycja dokumentu 1.
	 * @param rhs Pozycja dokumentu 2.
	 * @return Wynik porownania, gdzie wartosci: -1 - element mniejszy, 0 - elementy sa rowne, 1 - element wiekszy.
	 */
	@Override
	public int compare(DocumentLine lhs, DocumentLine rhs)
	{		
		int result = 0;
		
		// On the first call the repository is fetched and cached; if fetching throws, the stack
		// trace is printed and the field stays null.
		if(_productRepository == null)
		{
			try
			{
				_productRepository = (ProductRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Product.getValue());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		try
		{
			Integer lProductCatalogEntryId = lhs.getProductCatalogEntryId();
			Integer rProductCatalogEntryId = rhs.getProductCatalogEntryId();
			
			// If either line has no product catalog entry id, the pair compares as equal.
			if(lProductCatalogEntryId != null && rProductCatalogEntryId != null)
			{
				ProductInfo lProductInfo = _productRepository.getProductInfo(lProductCatalogEntryId);
				ProductInfo rProductInfo = _productRepository.getProductInfo(rProductCatalogEntryId);
				Integer lSequence = lProductInfo != null ? lProductInfo.getSequence() : null;
				Integer rSequence = rProductInfo != null ? rProductInfo.getSequence() : null; 
				if(lSequence == null || rSequence == null)
				{
					// A missing sequence sorts last: null against 5 gives 1, 3 against null gives
					// -1, and two nulls give 0.
					result = lSequence == null ? (rSequence == null ? 0 : 1) : -1;
				}
				else
				{
					result = lSequence.compareTo(rSequence);
				}
			}
			else
			{
				result = 0;
			}
		}
		catch(Exception e)
		{
			// Any exception during the lookup is logged, and the method then returns 0 because
			// result was never reassigned.
			ExceptionHandler.logException(e, "Błąd komparatora linii dokumentu");
		}
		
		return result;
	}
}
