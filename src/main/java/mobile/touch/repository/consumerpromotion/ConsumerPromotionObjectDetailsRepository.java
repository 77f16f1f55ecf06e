/*
 * Builds a read-only name/value table describing one consumer promotion object taken from the
 * request's entity data. getData finds that object, creates the table columns, then adds rows in a
 * fixed order: quantity, settled quantity, unit, price, cost and settled cost. Each row appears
 * only when the object's matching flag allows it. The sort and filter arguments are not used, and
 * the finished table is returned wrapped in a Data object.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.FilterManager;
import zallatia.common.RoundUtils;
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

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.repository.BaseNameValueRepository;

public class ConsumerPromotionObjectDetailsRepository extends BaseNameValueRepository 
{
	/**
	 * Row labels are translated once when the class loads and are shared by all instances.
	 */
	private static final String Cost = Dictionary.getInstance().translate("4276d0ad-8c06-4518-8e4f-0be6885fffed", "Koszt", ContextType.UserMessage);
	private static final String Price = Dictionary.getInstance().translate("926fd9df-4c65-4f38-b855-094178c039e6", "Cena", ContextType.UserMessage);
	private static final String Quantity = Dictionary.getInstance().translate("4f314c10-e80e-494d-81ea-f5d16ef09d7a", "Ilość", ContextType.UserMessage);
	private static final String SettledCost = Dictionary.getInstance().translate("234dbe2e-70ad-456a-9144-e65cbe4a6d13", "Wartość rozliczenia", ContextType.UserMessage);
	private static final String UnitName = Dictionary.getInstance().translate("92da3d54-354b-4f56-9cbf-89aa9ee3158c", "Jednostka miary", ContextType.UserMessage);
	private static final String SettledQuantity = Dictionary.getInstance().translate("1341be2e-10ad-156a-1144-165cbe4a6d11", "Ilość rozliczona", ContextType.UserMessage);

	public ConsumerPromotionObjectDetailsRepository(RepositoryIdentity identity)
	{
		super(identity);
	}

	/**
	 * Throws LibraryException when the entity data holds no ConsumerPromotionObject, so callers
	 * always get at least an empty table or an exception.
	 */
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) 
			throws Exception
	{	
		Entity entity = EntityType.ConsumerPromotionObject.getEntity();
		ConsumerPromotionObject promotionObject = (ConsumerPromotionObject) entityData.getFirstElement(entity);
		
		if(promotionObject == null)
			throw new LibraryException(Dictionary.getInstance()
					.translate("0a432078-2ff8-4ad8-85ff-6273c690e964", "Nie odnaleziono encji ConsumerPromotionObject w żądanych danych", 
							ContextType.Error));
		
		DataTable dataTable = new DataTable();
		// Columns must exist before any createRow call adds values to them.
		this.createColumns(dataTable, false);		
		// Price text is formatted up front even though it is used only when the price row is
		// shown.
		String priceText = RoundUtils.roundValueToText(promotionObject.getPrice());
			if(promotionObject.isSupportsQuantities())
			{
				// The pattern keeps up to four decimal places, so 2.50000 becomes "2.5" and
				// 1.123456 becomes "1.1235".
				String quantityText = ValueFormatter.getStringValue(promotionObject.getQuantity(),"#.####");
				this.createRow(dataTable, promotionObject, "Quantity", Quantity, quantityText, null);
				if(promotionObject.getUIShowSettledQuantity())
				{	
					BigDecimal settledQuantity = promotionObject.getSettledQuantityInCurrentUnit();
					// A missing settled quantity is shown as zero instead of leaving the row out.
					if (settledQuantity == null) settledQuantity = BigDecimal.ZERO;
					String settledquantityText = ValueFormatter.getStringValue(settledQuantity , "#.####");
					// If the formatter returns empty text, the row still reads "0".
					if (settledquantityText.isEmpty()) settledquantityText = "0";
					this.createRow(dataTable, promotionObject, "SettledQuantity", SettledQuantity, settledquantityText , null);
				}
				// The unit row is reachable only inside the quantity branch, so units never show
				// without quantities.
				if(promotionObject.supportsUnits())
				{
					this.createRow(dataTable, promotionObject, "UnitName", UnitName, promotionObject.getUnitName(), null);
				}
			}	
			if(promotionObject.isAllowPriceInDefinition())
			{
				this.createRow(dataTable, promotionObject, "Price", Price, priceText, null);
			}
			if(promotionObject.isSupportsValues())
			{
				String costText = RoundUtils.roundValueToText(promotionObject.getCost());
				this.createRow(dataTable, promotionObject, "Cost", Cost, costText, null);
			}
			// Settled cost defaults to zero, so a shown row reads a rounded zero rather than
			// failing on null.
			BigDecimal settledCost = promotionObject.getSettledCost();
			if (settledCost == null) settledCost = BigDecimal.ZERO;
			
			if (promotionObject.getUIShowSettledCost())
			{
			String costText = RoundUtils.roundValueToText(settledCost);
			this.createRow(dataTable, promotionObject, "SettledCost", SettledCost, costText, null);
			}
		
		Data data = new Data(dataTable);
		
		return data;
	}
}
