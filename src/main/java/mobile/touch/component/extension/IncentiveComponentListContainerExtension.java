/*
 * Appends a translated estimate suffix to the window title when the container's incentive system
 * type asks for estimation. afterInitialization reads the UIShowEstimation flag once from the
 * container's static data. After each AssignValueTo action, updateTitle appends the suffix if that
 * flag was set. The other callbacks do nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.Container;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

import java.util.List;

import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

public class IncentiveComponentListContainerExtension extends BaseComponentCustomExtension
{
    /**
     * Translated text for the suffix; the literal is the text passed to translate with the key,
     * and it is resolved for each new instance because the field is not static.
     */
    private final String EstimateTitle = Dictionary.getInstance().translate("e04666a8-6333-42a9-90e9-25cc8d6d226a", " - prognoza", ContextType.UserMessage);

    /**
     * False unless afterInitialization finds a true UIShowEstimation value; it is never set back
     * to false.
     */
    private boolean _isEstimatedContext;

    public IncentiveComponentListContainerExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {
        // Only AssignValueTo actions refresh the title; other action types leave it as it is.
        if(actionTypeId == ActionType.AssignValueTo.getValue())
        {
            this.updateTitle();
        }
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();

        if(staticData != null)
        {
            Entity incentiveSystemTypeEntity = EntityType.IncentiveSystemType.getEntity();

            // The value is read only when the data collection holds it for the incentive system
            // type entity, so a missing flag keeps the default of false.
            if(staticData.isEntityValueFromDataCollection("UIShowEstimation", incentiveSystemTypeEntity))
            {
                Boolean isEstimatedContext = (Boolean) staticData.getValue(incentiveSystemTypeEntity, "UIShowEstimation");

                if(isEstimatedContext)
                {
                    _isEstimatedContext = true;
                }
            }
        }
    }

    @Override
    public void afterInitializeChildren()
            throws Exception
    { }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    { }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    { return null; }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    { }

    @Override
    public void beforeOnActionsDone(List<Integer> list)
            throws Exception
    { }

    @Override
    public boolean isReplaceAction(int actionId)
    { return false; }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    { }

    private void updateTitle()
            throws LibraryException
    {
        // Without the estimation flag the title is never touched, whatever actions run.
        if(_isEstimatedContext)
        {
            Container container = (Container)_component.getContainer();
            TouchActivity touchActivity = (TouchActivity)container.getContainerComponent().getActivity();

            // The suffix is appended to the title as it currently reads. With a null title,
            // or one that already ends with the suffix, nothing is changed.
            String title = touchActivity.getWindowTitle();

            if(title != null && !title.endsWith(EstimateTitle))
            {
                StringBuilder tit = new StringBuilder(title);
                tit.append(EstimateTitle);

                touchActivity.setWindowTitle(tit.toString());
            }
        }
    }
}
