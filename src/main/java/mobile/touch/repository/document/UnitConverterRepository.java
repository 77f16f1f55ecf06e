/*
 * Lists every unit of the current document line as a name/value row, with the line's pseudo
 * quantity converted into that unit. getData searches the request data for a basic,
 * availability-check or price-reduction document line, in that order, and fails if none is found.
 * It then adds one row per ProductUnit through the base class's createColumns and createRow.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.repository.BaseNameValueRepository;
import mobile.touch.service.UnitCalculator;

public class UnitConverterRepository extends BaseNameValueRepository
{
    public UnitConverterRepository(RepositoryIdentity respositoryIdentity)
    {
        super(respositoryIdentity);
    }

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) 
			throws Exception
    {
        Entity basicDocumentLineEntity = EntityType.BasicDocumentLine.getEntity();
        Entity availabilityCheckDocumentLineEntity = EntityType.AvailabilityCheckDocumentLine.getEntity();
        Entity priceReductionDocumentLineEntity = EntityType.PriceReductionDocumentLine.getEntity();

        List<Entity> documentLineEnitities = new ArrayList<Entity>();

        documentLineEnitities.add(basicDocumentLineEntity);
        documentLineEnitities.add(availabilityCheckDocumentLineEntity);
        documentLineEnitities.add(priceReductionDocumentLineEntity);

        DocumentLine entityElement = null;

        // Stops at the first entity type that yields an element, so a basic document line wins
        // over the other two when several are present.
        for(int i = 0; entityElement == null && i < documentLineEnitities.size(); i++)
        {
            Entity documentLineEntity = documentLineEnitities.get(i);

            entityElement = (DocumentLine)entityData.getFirstElement(documentLineEntity);
        }
		
		// Reached when none of the three line types is present in the request data.
		if(entityElement == null)
		{
			throw new LibraryException(Dictionary.getInstance().translate("0276e1a8-113c-48d2-bcd7-d52278298d48", "Nie odnaleziono encji DocumentLine w żądanych danych", ContextType.Error));
		}
		
		DataTable dataTable = new DataTable();
		
		createColumns(dataTable, false);
		
		BigDecimal pseudoQuantity = entityElement.getPseudoQuantity();
		
		for (ProductUnit productUnit : entityElement.getUnits().values())
		{
			String value = null;
			
			// With no pseudo quantity the unit is still listed, just with a null value.
			if(pseudoQuantity != null)
			{
				// UnitCalculator converts the pseudo quantity into this unit's quantity, which is
				// then formatted with the "UA4" format.
				value = ValueFormatter.formatBigDecimalValue(UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, productUnit), 
						"UA4");
			}
			
			// Row order follows the iteration order of the line's unit map.
			createRow(dataTable, null, null, productUnit.getName(), value, null);
		}
		
		return new Data(dataTable);
	}
}
