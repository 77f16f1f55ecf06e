/*
 * After the component initializes, this copies the KPI value remarks from the first product scope
 * line in the container component's static data into the Product KPIValueRemarks field of that
 * same data. No other hook does anything: afterProcessComponentData returns null and
 * isReplaceAction returns false for every action id.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;

public class ProductScopeKPIRemarksPanelExtension extends BaseComponentCustomExtension
{
    public ProductScopeKPIRemarksPanelExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public void afterInitialization() throws Exception
    {
        EntityData parentEntityData = this.getComponent().getContainerComponentStaticData();
        // The cast expects the first ProductScopeLine element to be a ProductScopeLineElement.
        // When there is no such line, nothing is written.
        ProductScopeLineElement productScopeLine = (ProductScopeLineElement) parentEntityData.getFirstElement(
                EntityType.ProductScopeLine.getEntity());

        if (productScopeLine != null) {
            // The remark string goes into the Product field as it is, even when it is null.
            String kpiValueRemarks = productScopeLine.getKPIValueRemarks();
            parentEntityData.setValue(EntityType.Product.getEntity(), "KPIValueRemarks", kpiValueRemarks);
        }
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {

    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {

    }

    @Override
    public void afterAction(EntityData entityData, int actionId) throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> list) throws Exception
    {

    }
}
