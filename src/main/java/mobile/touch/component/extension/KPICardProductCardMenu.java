/*
 * Adds the product catalog id to the component's processed data. afterProcessComponentData takes
 * the first ProductCatalogEntry in the data and, when it has a catalog id, stores that id as
 * ProductCatalogId on the ProductCatalog entity of the same data. The other callbacks do nothing.
 */
package mobile.touch.component.extension;

import android.support.annotation.NonNull;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.product.ProductCatalogEntry;

public class KPICardProductCardMenu extends BaseComponentCustomExtension
{
    public KPICardProductCardMenu(@NonNull IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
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
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    {
        // Only the first entry is read; any further ProductCatalogEntry elements are ignored.
        IEntityElement entityElement = entityData.getFirstElement(EntityType.ProductCatalogEntry.getEntity());

        if(entityElement != null)
        {
            ProductCatalogEntry productCatalogEntry = (ProductCatalogEntry) entityElement;
            Integer productCatalogId = productCatalogEntry.getProductCatalogId();

            // With no entry or a null catalog id the data is returned unchanged.
            if(productCatalogId != null)
            {
                entityData.setValue(EntityType.ProductCatalog.getEntity(), "ProductCatalogId", productCatalogId);
            }
        }

        // Returns the same, possibly updated, data object passed in.
        return entityData;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> list)
            throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }
}
