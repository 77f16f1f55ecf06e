/*
 * Component extension that, on a Refresh action, fills the document's selected-line fields from
 * the first product line found in the container component's static data. Lines are searched in
 * three groups: availability-check lines, then basic document lines, then price-reduction lines.
 * Within a group the first line with a non-null product catalog entry id wins. Its catalog entry
 * id, product name, product id and unit id are written into the component data. The other
 * lifecycle hooks do nothing, and no action is replaced.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;

import java.util.Iterator;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.DocumentLine;

import neon.core.component.ActionType;

public class ProductStoryMainPanelExtension
		extends BaseComponentCustomExtension
{
	public ProductStoryMainPanelExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData data, int actionId)
		throws Exception
	{
	}

	@Override
	public void afterInitialization()
		throws Exception
	{
	}

	@Override
	public void afterInitializeChildren()
		throws Exception
	{
	}

	@Override
	public void afterObjectPropertiesSet()
		throws Exception
	{
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData)
		throws Exception
	{
		// Any other action type leaves the component data unchanged.
		if (action.getActionTypeId() == ActionType.Refresh.getValue())
		{
			IContainer container = _component.getContainer();
			IComponent containerComponent = container.getContainerComponent();
			EntityData staticComponentData = containerComponent.getStaticComponentData();

			// Without static data on the container component nothing is copied.
			if (staticComponentData != null)
			{
				final Entity availabilityCheckDocumentLineEntity = EntityType.AvailabilityCheckDocumentLine
						.getEntity();
				final Entity basicDocumentLineEntity = EntityType.BasicDocumentLine.getEntity();
				final Entity priceReductionLineEntity = EntityType.PriceReductionDocumentLine.getEntity();

				final Entity documentEntity = EntityType.Document.getEntity();

				// Fields are built on the Document entity by name. A rename on the entity side has
				// to be mirrored in these strings.
				final EntityField selectedLineProductCatalogEntryIdEntityField = new EntityField(documentEntity,
						"SelectedLineProductCatalogEntryId");
				final EntityField selectedLineProductIdEntityField = new EntityField(documentEntity,
						"SelectedLineProductId");
				final EntityField selectedLineProductNameEntityField = new EntityField(documentEntity,
						"SelectedLineProductName");
				final EntityField selectedLineUnitIdEntityField = new EntityField(documentEntity, "SelectedLineUnitId");

				DocumentLine documentLine = null;

				List<IEntityElement> availabilityCheckDocumentLineEntityElementList = staticComponentData
						.getEntityElementList(availabilityCheckDocumentLineEntity);
				if (availabilityCheckDocumentLineEntityElementList != null)
				{
					Iterator<IEntityElement> iterator = availabilityCheckDocumentLineEntityElementList.iterator();
					while (iterator.hasNext() && documentLine == null)
					{
						// Each element is cast to DocumentLine, so an element of any other type
						// raises ClassCastException.
						final DocumentLine item = (DocumentLine) iterator.next();

						if (item.getProductCatalogEntryId() != null)
						{
							documentLine = item;
						}
					}
				}

				// Basic lines are searched only when no availability-check line had a catalog
				// entry id. Price-reduction lines are searched only when neither earlier group
				// matched, so earlier groups take priority.
				if (documentLine == null)
				{
					List<IEntityElement> basicDocumentLineEntityElementList = staticComponentData
							.getEntityElementList(basicDocumentLineEntity);
					if (basicDocumentLineEntityElementList != null)
					{
						Iterator<IEntityElement> iterator = basicDocumentLineEntityElementList.iterator();
						while (iterator.hasNext() && documentLine == null)
						{
							final DocumentLine item = (DocumentLine) iterator.next();

							if (item.getProductCatalogEntryId() != null)
							{
								documentLine = item;
							}
						}
					}
					
					if (documentLine == null)
					{
						List<IEntityElement> priceReductionLineEntityElementList = staticComponentData
								.getEntityElementList(priceReductionLineEntity);
						if (priceReductionLineEntityElementList != null)
						{
							Iterator<IEntityElement> iterator = priceReductionLineEntityElementList.iterator();
							while (iterator.hasNext() && documentLine == null)
							{
								final DocumentLine item = (DocumentLine) iterator.next();
	
								if (item.getProductCatalogEntryId() != null)
								{
									documentLine = item;
								}
							}
						}
					}
				}

				// When no line matches, the component data keeps whatever selected-line values it
				// already had.
				if (documentLine != null)
				{
					componentData.setValue(selectedLineProductCatalogEntryIdEntityField,
							documentLine.getProductCatalogEntryId());
					componentData.setValue(selectedLineProductNameEntityField, documentLine.getProductName());
					componentData.setValue(selectedLineProductIdEntityField, documentLine.getProductId());
					componentData.setValue(selectedLineUnitIdEntityField, documentLine.getUnitId());
				}
			}
		}
		// Always returns null. The selected-line values reach the caller only through changes made
		// to the passed componentData.
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action)
		throws Exception
	{
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
		throws Exception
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
}
