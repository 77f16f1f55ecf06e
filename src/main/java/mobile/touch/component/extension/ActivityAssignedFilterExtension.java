/*
 * Adjusts an activity combo box filter using values from the container component's static data.
 * After object properties are set, the selection is first cleared when the activity's
 * PartyRoleIsOwner value is 1. Then the data range's IsOwner value is read: for 0 or 4 the combo
 * box and its clear button are disabled, and for 4 the value 4 is also preselected. A Refresh
 * among the finished actions clears the selection again under the same PartyRoleIsOwner condition.
 * Every lookup goes through _component, its container and the mediator's control object, which is
 * cast to IComboBox.
 */
package mobile.touch.component.extension;

import zallatia.common.IControl;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.IComboBox;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

/**
 * Extension for component that contains a ComboBox with a activity assignment filter.
 */
public class ActivityAssignedFilterExtension extends BaseComponentCustomExtension
{
    /// <summary>
    /// Activity entity.
    /// </summary>
    private Entity ActivityEntity;

    /// <summary>
    /// Dataprovider index for new value.
    /// </summary>
    private static final int Assigned = 0;
    /**
     * Compared against the data range's IsOwner value, and also used as the value preselected in
     * the combo box when IsOwner matches it.
     */
    private static final int Transferred = 4;
    /**
     * Compared against the activity's PartyRoleIsOwner value; equality is the only case in which
     * the selection is cleared.
     */
    private static final int PartyRoleIsActivityOwner = 1;

    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="component"></param>
    public ActivityAssignedFilterExtension(IComponent component)
    {
        super(component);

        // Resolved once per instance and used as the entity key for the PartyRoleIsOwner lookup.
        this.ActivityEntity = EntityType.TaskActivity.getEntity();
    }

    /// <inheritdoc cref="IComponentCustomExtension.IsReplaceAction"/>
    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    /// <inheritdoc cref="IComponentCustomExtension.ReplacedDoAction"/>
    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }

    /// <inheritdoc cref="IComponentCustomExtension.AfterAction"/>
    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {

    }

    /// <inheritdoc cref="IComponentCustomExtension.AfterInitialization"/>
    @Override
    public void afterInitialization()
            throws Exception
    {

    }

    /// <inheritdoc cref="IComponentCustomExtension.AfterInitializeChildren"/>
    @Override
    public void afterInitializeChildren()
            throws Exception
    {

    }

    /// <inheritdoc cref="IComponentCustomExtension.AfterObjectPropertiesSet"/>
    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {
        // The order matters: clearing runs first, so the value 4 that hideShowByFilter may
        // preselect is not wiped afterwards in the same call.
        this.clearStatusFilter();

        this.hideShowByFilter();
    }

    /// <inheritdoc cref="IComponentCustomExtension.AfterProcessComponentData"/>
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    {
        return null;
    }

    /// <inheritdoc cref="IComponentCustomExtension.BeforeAction"/>
    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {

    }

    /// <inheritdoc cref="IComponentCustomExtension.BeforeOnActionsDone"/>
    @Override
    public void beforeOnActionsDone(List<Integer> actions)
            throws Exception
    {
        // Only a Refresh triggers clearing; any other set of action ids leaves the current
        // selection untouched.
        if (actions.contains(ActionType.Refresh.getValue()))
            this.clearStatusFilter();
    }

    /// <summary>
    /// Clear status filter.
    /// </summary>
    private void clearStatusFilter()
            throws Exception
    {
        // Clearing needs a component and PartyRoleIsOwner equal to 1; otherwise the selection is
        // kept.
        if (this._component != null && this.shouldClearStatusFilter())
        {
            ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
            // The mediator object may be null, and the null check below guards the IComboBox cast.
            IControl component = (IControl)mediator.getObject();

            if (component != null)
            {
               IComboBox filterControl = (IComboBox)component;
               ComboBoxManager manager = filterControl.getManager();

                // Both the current selection and the stored list of initial selected values are
                // emptied.
                manager.clearSelection();
                manager.getInitialSelectedValue().clear();
            }
        }
    }

    /// <summary>
    /// Sets the default value and disables the filter for assigned and transferred activities.
    /// </summary>
    private void hideShowByFilter()
            throws Exception
    {
        if (this._component != null)
        {
            IComponent container = this._component.getContainer().getContainerComponent();
            EntityData data = container.getStaticComponentData();

            if (data != null)
            {
                // IsOwner is read from the DataRange entity, not from ActivityEntity; a missing or
                // non-Integer value leaves the control unchanged.
                Object value = data.getValue(EntityType.DataRange.getEntity(), "IsOwner");
                if(value instanceof Integer)
                {
                    Integer assigningValue = (Integer)value;
                    // Example: IsOwner 4 preselects 4 and disables the control; 0 disables it
                    // without changing the selection; any other value, such as 1, changes nothing.
                    if(assigningValue.equals(Transferred) || assigningValue.equals(Assigned))
                    {
                        ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
                        IControl component = (IControl)mediator.getObject();

                        if (component != null)
                        {
                            // assigned, transferred
                            // for transferred it's needed to set the default value
                            if(assigningValue.equals(Transferred))
                            {
                                IComboBox filterControl = (IComboBox)component;
                                ComboBoxManager manager = filterControl.getManager();

                                // The initial selected values are emptied before 4 is set as the
                                // selected value.
                                manager.getInitialSelectedValue().clear();
                                manager.setSelectedValue(Transferred);
                            }

                        }

                        // Disabling covers both matching IsOwner values; setEnableClear needs the
                        // IComboBox cast because it is not called through IControl.
                        if (component != null)
                        {
                            // for assigned and transferred activities the filter is disabled
                            component.setEnabled(false);
                            ((IComboBox) component).setEnableClear(false);
                        }
                    }
                }
            }
        } 
    }

    /// <summary>
    /// Checkes condition for clear status filter.
    /// </summary>
    /// <returns></returns>
    private boolean shouldClearStatusFilter()
            throws LibraryException
    {
        return this.shouldDisableFilterByStatus();
    }

    /// <summary>
    /// Returns flag indicating should disable filter by status.
    /// </summary>
    /// <returns>True if filter by status should be disabled, otherwise false.</returns>
	private boolean shouldDisableFilterByStatus()
		throws LibraryException
		{
		// Stays false when the component, the static data or an Integer value is absent.
		boolean disableFilter = false;

		if (this._component != null)
			{
			IComponent container = this._component.getContainer().getContainerComponent();

			//get container component data. It store informations about container parameters.
			EntityData data = container.getStaticComponentData();

			if (data != null)
			    {
				// Example: PartyRoleIsOwner 1 yields true; 0, 2 or a non-Integer value yields
				// false.
				Object val = data.getValue(this.ActivityEntity, "PartyRoleIsOwner");

				if (val instanceof Integer)
                    {
					Integer value = (Integer)val;
		            disableFilter = value.equals(PartyRoleIsActivityOwner);
		            }
			    }
		    }

        return disableFilter;
		}
}
