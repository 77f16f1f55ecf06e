package mobile.touch.component.pricereductiondocument;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLine;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocumentLineEx;

import neon.core.component.ActionType;

/**
 * Position list extension for price reduction documents. On click, it adds a wrapper of the document
 * line matching the selected row to the component's static data.
 */
public class PriceReductionDocumentPositionListExtension
	extends BaseComponentCustomExtension
{
	private static final Integer ClickActionId = ActionType.Click.getValue();
	private static final Entity DocumentEntity = EntityType.Document.getEntity();

	private IDataSource _dataSource; // Data source of a position list component.
	private Document _document;
	
	// Recalculates the document's values once a position's edits are written to its line.
	private final OnValueChanged _onValueChanged = new OnValueChanged()
	{
		@Override
		public void changed() throws Exception
		{
			_document.calculateValues();
		}
	};
	
	public PriceReductionDocumentPositionListExtension(IComponent component) throws LibraryException
	{
		super(component);
		
		// The document is looked up in the constructor, so the container component's static data
		// must already hold it when this extension is created.
		findDocumentEntity();
	}

	@Override
	public void afterAction(EntityData data, int actionId) throws Exception {}

	@Override
	public void afterInitialization() 
	{
		MultiRowList list = (MultiRowList)_component.getComponentObjectMediator().getObject();
		_dataSource = list.getDataSource();
	}

	@Override
	public void afterInitializeChildren() {}

	@Override
	public void afterObjectPropertiesSet() throws Exception {}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) {
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) {}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{
		if (actionTypeIds.contains(ClickActionId))
		{
			// Only the first selected row is used, even when several are selected.
			List<DataRow> selectedItems = _dataSource.getSelectedItems();
			
			if (!selectedItems.isEmpty())
			{
				DataRow firstRow = selectedItems.get(0);
				Integer productId = firstRow.getValueAsInt("ProductCatalogEntryId");
				Integer lineId = firstRow.getValueAsInt("PriceReductionDocumentLineId");
				
				DocumentDefinition definition = _document.getDocumentDefinition();
				// With product multiplication, a line matches only if both the product id and the
				// line id agree. Without it, the product id alone decides.
				boolean productMultiplication = definition.allowProductMultiplication();
				
				if (_document instanceof PriceReductionDocument)
				{
					PriceReductionDocumentLine line = null;
		            List<PriceReductionDocumentLine> lines = ((PriceReductionDocument)_document).getLines();

		    		Iterator<PriceReductionDocumentLine> it = lines.iterator();
		    		
		    		// The loop stops at the first matching line.
		    		while (it.hasNext() && line == null)
		    		{
		    			PriceReductionDocumentLine currentLine = it.next();
		    			
		    			boolean isThisLine = isThisLine(currentLine, productMultiplication, productId, lineId);
		    			
		    			if (isThisLine)
		    			{
		    				line = currentLine;
		    			}
		    		}
		    		
		            if (line != null)
		            {
		            	EntityData staticData = _component.getStaticComponentData();
						
						// Static data is created on first use and attached to the component, so
						// the line is available to the click action. The component keeps a merged
						// copy, so the line goes into the data it holds.
						if (staticData == null)
						{
							_component.setStaticComponentData(new EntityData());
							staticData = _component.getStaticComponentData();
						}
						
		            	// The line is edited through a line wrapper of its own, whose bindings validate
		            	// it (a reduction of 0 to 100 %) and whose persist writes the values back to the
		            	// line and recalculates the document.
		            	PriceReductionDocumentLineEx lineEx = new PriceReductionDocumentLineEx((PriceReductionDocument)_document);
		            	lineEx.setLine(line);
		            	lineEx.setOnValueChanged(_onValueChanged);
		            	staticData.addEntityElement(line.getEntity(), lineEx);
		            }
				}	
			}
		}
	}

	@Override
	public boolean isReplaceAction(int actionId) {
		return false;
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId) {}
	
	// ======== PRIVATE METHODS SECTION ========

	// Finds the current document in the static data of the container component.
	private void findDocumentEntity() throws LibraryException
	{
		IComponent modal = _component.getContainer().getContainerComponent();
		EntityData modalData = modal.getStaticComponentData();
		
		_document = (Document)modalData.getFirstElement(PriceReductionDocumentPositionListExtension.DocumentEntity);
	}
	
	// Checks if current PriceReductionDocumentLine belongs to DataRow from position list.
	private boolean isThisLine(PriceReductionDocumentLine currentLine, boolean productMultiplication, Integer productId, Integer lineId)
	{
		// productId must not be null, and neither may lineId when productMultiplication is set,
		// because equals is called on them.
		boolean isThisLine = false;
		
		if (productMultiplication)
		{
			if (productId.equals(currentLine.getProductCatalogEntryId()))
			{
				if (lineId.equals(currentLine.getPriceReductionDocumentLineId()))
				{
					isThisLine = true;
				}
			}
		}
		else
		{
			if (productId.equals(currentLine.getProductCatalogEntryId()))
			{
				isThisLine = true;
			}
		}
		
		return isThisLine;
	}
}
