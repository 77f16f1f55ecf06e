package mobile.touch.component.extension;

import zallatia.common.IControl;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.IComboBox;

import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.component.ActionType;

/// <summary>
/// Extension for component that contains a ComboBox with a activity status filter.
/// </summary>
public class ActivityStatusFilterExtension
    extends BaseComponentCustomExtension
{
    /// <summary>
    /// Activity entity.
    /// </summary>
    private Entity ActivityEntity;

    /// <summary>
    /// Activity entity filed for notes state.
    /// </summary>
    private static final String ActivityFieldMapping = "ShowNotes";
    /// <summary>
    /// Value indicting that app should use notes in activity model.
    /// </summary>
    private static final int ActivityFieldValue = 2;

    /// <summary>
    /// Activity entity field for status filter state.
    /// </summary>
	private static final String ActivityFilterByStatusFieldMapping = "FilterByStatus";

    /// <summary>
    /// Dataprovider for disabled filter.
    /// </summary>
	private static final int ForDoneStatus = -7;
	
	/**
	 * IsOwner value for which the filter is preset to ForDoneStatus and locked.
	 */
	private static final int Assigned = 0;
	/**
	 * Only a PartyRoleIsOwner value of exactly 1 forces the filter to be cleared.
	 */
	private static final int PartyRoleIsActivityOwner = 1;

    /// <summary>
    /// Constructor.
    /// </summary>
    /// <param name="component"></param>
    public ActivityStatusFilterExtension(IComponent component)
    {
        super(component);

        // Key entity for the ShowNotes, FilterByStatus and PartyRoleIsOwner lookups.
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
        // Clearing must come first so that the ForDoneStatus preset applied by preperStatusFilter
        // survives this call.
        this.clearStatusFilter();

        this.preperStatusFilter();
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
        // The clear runs in beforeAction, so the refresh itself already sees the emptied
        // selection.
        if (action.getActionTypeId() == ActionType.Refresh.getValue())
            this.clearStatusFilter();
    }

    /// <inheritdoc cref="IComponentCustomExtension.BeforeOnActionsDone"/>
    @Override
    public void beforeOnActionsDone(List<Integer> actions)
            throws Exception
    {

    }

    /// <summary>
    /// Clear status filter.
    /// </summary>
    private void clearStatusFilter()
            throws Exception
    {
        // The mediator object is cast to IComboBox, so it must be a combo box.
        if (this._component != null && this.shouldClearStatusFilter())
        {
            ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
            IControl component = (IControl)mediator.getObject();

            if (component != null)
            {
               IComboBox filterControl = (IComboBox)component;
               ComboBoxManager manager = filterControl.getManager();

                manager.clearSelection();
                manager.getInitialSelectedValue().clear();
            }
        }
    }

    /// <summary>
    /// Gets flag indicating between status or notes in activity model.
    /// </summary>
    /// <returns>True if app show node in activity model,
    /// otherwise false, app show status in activity model.</returns>
    private boolean isShowingNotes()
            throws Exception
    {
        boolean notesEnabled = false;

        if (this._component != null)
        {
            IComponent container = this._component.getContainer().getContainerComponent();

            //get container component data. It store informations about container parameters.
            EntityData data = container.getStaticComponentData();

            if (data != null)
            {
                // ShowNotes is read from the activity entity in the container's static data.
                Object value = data.getValue(this.ActivityEntity, ActivityFieldMapping);
	
                if (value instanceof Integer)
                {
                    Integer modelValue = (Integer)value;
	
                    // Only a value of 2 means notes mode. Any other Integer, a non-Integer or a
                    // missing value gives false.
                    if (modelValue.compareTo(ActivityFieldValue) == 0)
                    {
                        notesEnabled = true;
                    }
                    else
                    {
                        notesEnabled = false;
                    }
	
                }
            }
        }

        return notesEnabled;
    }

    /**
	 * Init data provider for for filter and enables or disables filter.
	 */
	private void preperStatusFilter()
            throws Exception
    {
		if (this._component != null)
		    {
			IComponent container = this._component.getContainer().getContainerComponent();
			EntityData data = container.getStaticComponentData();

			if (data != null)
				{
				// IsOwner comes from the DataRange entity. A missing or non-Integer value leaves
				// the filter as configured.
				Object value = data.getValue(EntityType.DataRange.getEntity(), "IsOwner");

				if(value instanceof Integer)
					{
					Integer isOwner = (Integer)value;
				
					// Only IsOwner 0 presets and locks the filter. Other values leave it enabled
					// with its current selection.
					if(isOwner.equals(Assigned))
						{
						ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
						IControl component = (IControl)mediator.getObject();

						if (component != null)
							{
							IComboBox filterControl = (IComboBox)component;
							ComboBoxManager manager = filterControl.getManager();

							// The initial selection is emptied so ForDoneStatus becomes the only
							// selected value.
							manager.getInitialSelectedValue().clear();
							manager.setSelectedValue(ForDoneStatus);
					
							// for assigned activities the filter is disabled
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
    /// <returns>True if should clear filter, otherwise false.</returns>
    private boolean shouldClearStatusFilter()
            throws Exception
    {
        // Clears when notes are shown, when status filtering is off, or when the party role is
        // owner. If notes are shown, the second lookup is skipped.
        return this.isShowingNotes() || this.shouldDisableFilterByStatus();
    }

    /// <summary>
    /// Returns flag indicating should disable filter by status.
    /// </summary>
    /// <returns>True if fliter by status should be disabled, otherwise false.</returns>
    private boolean shouldDisableFilterByStatus()
            throws Exception
    {
        boolean disableFilter = false;

        if (this._component != null)
        {
            IComponent container = this._component.getContainer().getContainerComponent();

            //get container component data. It store informations about container parameters.
            EntityData data = container.getStaticComponentData();

            if (data != null)
            {
                Object value = data.getValue(this.ActivityEntity, ActivityFilterByStatusFieldMapping);
                Object val;

                if (value instanceof Integer)
                {
                    // FilterByStatus 0 disables the filter and any other Integer enables it. A
                    // missing value leaves disableFilter false.
                    Integer filtermode = (Integer)value;

                    if (filtermode.compareTo(0) == 0)
                    {
                        disableFilter = true;
                    }
                    else
                    {
                        disableFilter = false;
                    }

                }
				
				// This runs even when FilterByStatus is missing. Its result is ORed in and can
				// only turn disabling on.
				val = data.getValue(this.ActivityEntity, "PartyRoleIsOwner");

				if (val instanceof Integer)
                    {
					Integer partyRoleIsOwner = (Integer)val;
		            // Example: FilterByStatus 1 with PartyRoleIsOwner 1 gives true. FilterByStatus
		            // 1 with PartyRoleIsOwner 0 gives false.
		            disableFilter |= partyRoleIsOwner.equals(PartyRoleIsActivityOwner);
		            }

            }
        }

        return disableFilter;
    }
}
