/*
 * Once the children are initialized, this section is hidden when the container component with
 * original id 80333 is a combo box whose data source holds at most one entry. The combo box is
 * reached through the container, that component's mediator, and the combo box's manager and data
 * source. The section's own mediator is then used to hard-hide it. The manager and data source are
 * null-checked and both mediators are type-checked; if any of these checks fails, visibility is
 * left as it is. Other hooks are empty or return null or false.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.EntityData;
import zallatia.controls.Section;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.datasource.IDataSource;

import java.util.List;

import neon.core.component.componentmediator.ComponentComboBoxMediator;
import neon.core.component.componentmediator.ComponentSectionMediator;

public class SectionSupplierChoiceListExtension extends BaseComponentCustomExtension
{

    /**
     * This is the original id used to look up the component referred to here as SupplierChoiceList
     * within the same container.
     */
    private int SupplierChoiceList = 80333;
    
    public SectionSupplierChoiceListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
            throws Exception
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
        
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
       
        if(_component != null)
        {
          IContainer container =  _component.getContainer();
        
          IComponent originalComponent = container.getOriginalComponent(SupplierChoiceList);
          
          ComponentObjectMediator mediator = originalComponent.getComponentObjectMediator();
          // instanceof is also false for a null mediator, so a missing mediator skips the whole
          // check.
          if(mediator instanceof ComponentComboBoxMediator)
          {
              ComboBox comboBox = (ComboBox)mediator.getObject();
              ComboBoxManager manager = comboBox.getManager();
              if(manager != null)
              {
                  IDataSource dataSource = manager.getDataSource();
                  // Example: a count of 0 or 1 hides the section. A count of 2 or more, or a null
                  // data source, leaves it visible.
                  if(dataSource != null && dataSource.getCount() <= 1)
                  {
                      // Hide the section component
                      mediator = _component.getComponentObjectMediator();
                      // The mediator variable is reused for this component's own mediator, and the
                      // section is hidden only when that mediator is a section mediator.
                      if(mediator instanceof ComponentSectionMediator)
                      {
                          Section obj = (Section)mediator.getObject();
                          // Nothing in this class makes the section visible again, even if the
                          // combo box later gains entries.
                          obj.setHardVisible(false);
                      }
                  }
              }
              
          }
                
        }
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
    public void beforeOnActionsDone(List<Integer> tList) throws Exception
    {
        
    }
}
