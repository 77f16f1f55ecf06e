/*
 * Switches a consumer promotion role screen to read-only once the component has initialized. It
 * reads the container's static data and takes the first role definition and the first promotion
 * from it. When the role definition is not available for that promotion, or the promotion's edit
 * flag is not 1, it writes IsEditMode = false into the container properties. The other lifecycle
 * hooks do nothing, afterProcessComponentData returns null, and isReplaceAction returns false, so
 * no action is replaced.
 */
package mobile.touch.component.promotions;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;

public class ConsumerPromotionRoleMainComponentExtension extends BaseComponentCustomExtension
{
    public ConsumerPromotionRoleMainComponentExtension(IComponent component)
    {
        super(component);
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
    public void afterInitialization()
            throws Exception
    {
        EntityData entityData = this._component.getContainer().getContainerComponent().getStaticComponentData();

        if(entityData != null)
        {
            ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition = (ConsumerPromotionRoleDefinition)entityData.getFirstElement(EntityType.ConsumerPromotionRoleDefinition.getEntity());
            ConsumerPromotion consumerPromotion = (ConsumerPromotion)entityData.getFirstElement(EntityType.ConsumerPromotion.getEntity());

            // If either element is missing, the container's edit mode is left as it was.
            if(consumerPromotionRoleDefinition != null && consumerPromotion != null)
            {
                boolean isEditMode = consumerPromotionRoleDefinition.isAvailable(consumerPromotion);

                // Availability is checked first, and the promotion flag only narrows it further.
                // Example: available with getIsEditMode 0 gives false; not available gives false
                // without reading the flag.
                if(isEditMode)
                {
                    isEditMode = consumerPromotion.getIsEditMode() == 1;
                }

                if (!isEditMode)
                {
                    // Only false is ever written here, so an edit mode that passes both checks
                    // keeps whatever value the container already had.
                    entityData.setValue(EntityType.ContainerProperties.getEntity(),"IsEditMode",false);
                }
            }
        }
    }

    @Override
    public void beforeAction(EntityData restrictions, Action action)
            throws Exception
    {

    }

    @Override
    public void afterAction(EntityData restrictions, int actionTypeId)
            throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> componentActionsList)
            throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
            throws Exception
    {
        return null;
    }

    @Override
    public boolean isReplaceAction(int actionType)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }
}
