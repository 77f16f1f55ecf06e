/*
 * Keeps a snapshot of a document's attribute values while a header attribute dialog is open, and
 * writes those values back when the dialog ends without success. The constructor reads the
 * document from the container's static data and stores a copy of all its attributes made by the
 * attribute value repository. afterInitialization wraps the validation panel's end and save
 * handlers. The end wrapper restores the snapshot when the end is not successful, the save wrapper
 * recalculates gift benefits for a BasicDocument, and both then call the handler that was
 * installed before them.
 */
package mobile.touch.component.extension;

import zallatia.common.Date;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.ValidationPanel;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

public class DocumentHeaderAttributeDialogValidationPanelExtension extends BaseComponentCustomExtension
{
	/**
	 * Entity key used to pick the document out of the container's static component data.
	 */
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	
	/**
	 * Guards the wrapping so it happens once; a second pass would store the wrapper itself as the
	 * "original" handler, and the wrapper would then call itself without end.
	 */
	private boolean _extensionInitialized;
	private ValidationPanel _control;
	/**
	 * Handlers that were on the panel before wrapping; either may be null, in which case the
	 * wrapper does its own work and stops.
	 */
	private OnEndClicked _originalEndClicked;
	private OnSaveClicked _originalSaveClicked;
	
	private Document _document;
	/**
	 * Snapshot keyed by attribute id; it stays null if the constructor failed before the copy, and
	 * restore then does nothing.
	 */
	private Map<Integer, AttributeValue> _documentAttributes;

	/**
	 * Fetched on first use in saveOriginalAttributesValues and reused after that.
	 */
	private AttributeValueRepository _attrAttributeValueRepository;
	
	/**
	 * Konstruktor. 
	 * Tworzy nowy obiekt typu DocumentHeaderAttributeDialogValidationPanelExtension.
	 * @param component Komponent.
	 */
	public DocumentHeaderAttributeDialogValidationPanelExtension(IComponent component)
	{
		super(component);
		
		// Errors are passed to ExceptionHandler instead of being thrown, so the extension is still
		// built, possibly without a document or a snapshot.
		try
		{
			EntityData entityData = component.getContainer().getContainerComponent().getStaticComponentData();
			_document = (Document) entityData.getFirstElement(DocumentEntity);

			// The snapshot is taken here, at construction, so it holds the values from before any
			// edit made in the dialog.
			this.saveOriginalAttributesValues();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	@Override
	public void afterAction(EntityData data, int actionId) throws Exception
	{
	}

	@Override
	public void afterInitialization() throws Exception
	{
		if (!_extensionInitialized)
		{
			ComponentObjectMediator mediator = _component.getComponentObjectMediator();
			// The mediator object must be a ValidationPanel, or this cast throws.
			_control = (ValidationPanel) mediator.getObject();
			// Each original handler is read before its replacement is set, so the wrappers can
			// delegate to the previous behaviour.
			_originalEndClicked = _control.getOnEndClicked();
			_control.setOnEndClicked(_onEndClicked);
			_originalSaveClicked = _control.getOnSaveClicked();
			_control.setOnSaveClicked(_onSaveClicked);
			_extensionInitialized = true;
		}
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action) throws Exception
	{
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{
	}
	
	private OnEndClicked _onEndClicked = new OnEndClicked()
	{
		@Override
		public void endClicked(boolean successful) throws Exception
		{
			// On an unsuccessful end the edits are reverted in place first, so the original
			// handler already sees the restored values.
			if (!successful)
			{
				DocumentHeaderAttributeDialogValidationPanelExtension.this.restoreOriginalAttributesValues();				
			}

			if (_originalEndClicked != null)
			{
				_originalEndClicked.endClicked(successful);
			}
		}
	};
	
	private OnSaveClicked _onSaveClicked = new OnSaveClicked()
	{
		@Override
		public void saveClicked() throws Exception
		{
			// Benefits are recalculated before the original save handler runs, so that handler
			// works with the updated document.
			if (_document instanceof BasicDocument)
			{
				((BasicDocument)_document).recalculateGiftBenefits(false);
			}

			if (_originalSaveClicked != null)
			{
				_originalSaveClicked.saveClicked();				
			}
		}
	};
	
	/**
	 * Przywraca oryginalne wartości atrybutów dokumentu.
	 * @throws Exception gdy wystąpi błąd.
	 */
	private void restoreOriginalAttributesValues() throws Exception
	{
		// Null means no snapshot was taken, so the live attributes are left untouched.
		if (_documentAttributes != null)
		{
			// Walks the live attributes, not the snapshot: an attribute with no snapshot entry
			// keeps its current value, and snapshot entries with no live attribute are ignored.
			Map<Integer, AttributeValue> attributes = _document.getAllAttributes();
	        Set<Map.Entry<Integer, AttributeValue>> attributesSet = attributes.entrySet();
	        Iterator<Map.Entry<Integer, AttributeValue>> iterator = attributesSet.iterator();
	        
	        while(iterator.hasNext()) 
	        {
	        	Map.Entry<Integer, AttributeValue> element = iterator.next();
	        	Integer key = element.getKey();
	        	AttributeValue attributeValue = element.getValue();
	        	AttributeValue originalAttributeValue = _documentAttributes.get(key);
	        	
	        	if (originalAttributeValue != null)
	        	{
	    			// The stored value is cast by the live attribute's type; a type with no case
	    			// in this switch keeps its current value.
	    			Object originalValue = originalAttributeValue.getValue();
	    			
	    			switch (attributeValue.getAttributeType())
	    			{
	    				case Text:
	    					((AttributeTextValue) attributeValue).setValue((String) originalValue);
	    					break;
	    					
	    				case Integer:
	    					((AttributeIntegerValue) attributeValue).setValue((java.lang.Integer) originalValue);
	    					break;
	    					
	    				case Decimal:
	    					((AttributeDecimalValue) attributeValue).setValue((BigDecimal) originalValue);
	    					break;
	    					
	    				case Boolean:
	    					((AttributeBooleanValue) attributeValue).setValue((java.lang.Boolean) originalValue);
	    					break;
	    					
	    				case OneOfMany:
	    					((AttributeOneOfManyValue) attributeValue).setValue(originalValue);
	    					break;
	    					
	    				case ManyOfMany:
	    					((AttributeManyOfManyValue) attributeValue).setValue((List<Integer>) originalValue);
	    					break;
	    					
	    				case DateTime:
	    					((AttributeDateTimeValue) attributeValue).setValue((Date) originalValue);
	    					break;
	    					
	    				// These three types share the AttributeBinaryValue setter and list cast.
	    				case Binary:
	    				case Photo:
	    				case HTMLPresentation:
	    					((AttributeBinaryValue) attributeValue).setValue((List<AttributeBinaryValue>) originalValue);
	    					break;
	    					
	    				case BinaryCollection:
	    					((AttributeBinaryCollectionValue) attributeValue).setValue((List<AttributeBinaryValue>) originalValue);
	    					break;

	    				case PhotoCollection:
	    					((AttributePhotoCollectionValue) attributeValue).setValue((List<AttributePhotoValue>) originalValue);
	    					break;
	    					
	    				case ShortDate:
	    					((AttributeShortDateValue) attributeValue).setValue((Date) originalValue);
	    					break;
	    					
	    				case Time:
	    					((AttributeTimeValue) attributeValue).setValue((Date) originalValue);
	    					break;
	    			}
	        	}
	        }
		}
	}
	
	/**
	 * Zapamiętuje oryginalne wartości atrybutów dokumentu.
	 * @throws Exception gdy wystąpi błąd.
	 */
	private void saveOriginalAttributesValues() throws Exception
	{
		// The repository is looked up by the AttributeValue entity id.
		if (_attrAttributeValueRepository == null)
		{
			_attrAttributeValueRepository =
					(AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
		}
				
		// Restore reads values back from this map, so it must be kept apart from the live
		// attribute map the dialog edits.
		_documentAttributes = _attrAttributeValueRepository.createDeepCopy(_document.getAllAttributes());
	}
}
