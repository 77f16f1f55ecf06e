/*
 * Builds a one-row name/value table that shows the price of the document line carried in the
 * request. The first line found among three line entity kinds, checked in a fixed order, is used,
 * and the method throws if none is present. For a basic line it picks the net or gross base price
 * from the document definition's price type, converts that price from the base unit to the
 * selected unit, and rounds it to text. Any other line kind yields the same row with a null value.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.RoundUtils;
import zallatia.common.SortManager;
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
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.repository.BaseNameValueRepository;
import mobile.touch.service.UnitCalculator;

public class ReviewProductCatalogPriceListRepository extends BaseNameValueRepository
{
    /**
     * The label is translated once when the class loads and is shared by every instance.
     */
    private static final String PriceName = Dictionary.getInstance().translate("81b775d2-0913-4109-8b82-cc4208e55cfe", "Cena", ContextType.UserMessage);
    
    public ReviewProductCatalogPriceListRepository(RepositoryIdentity repositoryId)
    {
        super(repositoryId);
    }	
    
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
    {
        Entity basicDocumentLineEntity = EntityType.BasicDocumentLine.getEntity();
        Entity availabilityCheckDocumentLineEntity = EntityType.AvailabilityCheckDocumentLine.getEntity();
        Entity priceReductionDocumentLineEntity = EntityType.PriceReductionDocumentLine.getEntity();
        // The order of this list sets priority: a basic line wins over availability-check and
        // price-reduction lines when the request holds more than one.
        List<Entity> documentLineEnitities = new ArrayList<Entity>();
        documentLineEnitities.add(basicDocumentLineEntity);
        documentLineEnitities.add(availabilityCheckDocumentLineEntity);
        documentLineEnitities.add(priceReductionDocumentLineEntity);
        DocumentLine entityElement = null;
        // Take the first document line found among the supported line entity types
        for (int i = 0; (entityElement == null) && (i < documentLineEnitities.size()); i++)
        {
        	Entity documentLineEntity = documentLineEnitities.get(i);
            entityElement = (DocumentLine)entityData.getFirstElement(documentLineEntity);
        }        
        
        // Reached only when none of the three entity types has an element in the request data.
        if (entityElement == null)
        {
        	throw new LibraryException(Dictionary.getInstance().translate("0276e1a8-113c-48d2-bcd7-d52278298d48", "Nie odnaleziono encji DocumentLine w żądanych danych", ContextType.Error));
        }
        
        DataTable dataTable = new DataTable();
        this.createColumns(dataTable, false);       
        
        BigDecimal convertedBasePrice = null;
        // Only basic lines supply base prices here; for any other line kind convertedBasePrice
        // stays null, so the row below gets a null value.
        if (entityElement instanceof BasicDocumentLine)
        {       
	        PriceListRepository priceListRepository = new PriceListRepository();
	        DocumentDefinition documentDefinition = DocumentDefinition.find(entityElement.getDocumentDefinitionId());
	        Integer priceTypeId = documentDefinition.getPriceTypeId();	            	               
	        // Net is the default when the definition has no price type; otherwise getPriceType
	        // decides, and a true result selects the net price below.
	        boolean isNet = true;
	        
	        if (priceTypeId != null)
	        {
	        	isNet = priceListRepository.getPriceType(priceTypeId);
	        } 
	        
	        if (isNet == true)
	        {
	        	convertedBasePrice = ((BasicDocumentLine)entityElement).getBaseNetPrice();
	        }
	        else
	        {
	        	convertedBasePrice = ((BasicDocumentLine)entityElement).getBaseGrossPrice();
	        }           
	        
	        ProductUnit baseUnit = entityElement.getBaseUnit();
	        ProductUnit productUnit = entityElement.getSelectedUnit();        
	        // The base price is per base unit; calculatePrice rescales it to the unit the line
	        // currently has selected.
	        convertedBasePrice = UnitCalculator.calculatePrice(convertedBasePrice, baseUnit, productUnit);
        }        
        
        String value = null;
        // Rounding is skipped when there is no price, leaving the value null.
        if (convertedBasePrice != null)
        {
        	value = RoundUtils.roundValueToText(convertedBasePrice);
        }
                                            
        // Exactly one row is added, whatever kind of line was found.
        this.createRow(dataTable, null, null, PriceName, value, null);
       
        IData data = new Data(dataTable);        
        return data;
    }
}
