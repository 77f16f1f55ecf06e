/*
 * Customizes a communication employee dialog. The constructor takes the Communication from the
 * container's static data and flags it as opened from the edit dialog. afterInitializeChildren
 * then runs its setup once: it pushes that communication into the lack-reason combo box's data
 * context and refreshes that box. For audit visits it also links the employee and party combo
 * boxes, so a selection change in either refreshes the other. The shared _refreshLevel counter
 * keeps the two handlers from calling each other without end, and handleEmployeeSelected runs once
 * at the end of setup to align the party list with the starting employee.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.datasource.IDataSource;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationDefinition;

import neon.core.component.ObservableActionType;

public class CommunicationEmployeeDialogBoxExtension extends BaseComponentCustomExtension
{
	/**
	 * Ids passed to the container's getOriginalComponent to find the employee, lack-reason and
	 * party components.
	 */
	private static final int EmployeeOriginalComponentId = 57110;
	private static final int LackReasonOriginalComponentId = 3976;
	private static final int PartyOriginalComponentId = 3062;
	private static final Entity CommunicationEntity = EntityType.Communication.getEntity();
	private Communication _communication;
	private ComboBox _employeeChoiceComboBox;
	private ComponentObjectMediator _employeeMediator;
	/**
	 * Set on the first afterInitializeChildren call, so any later call skips the whole setup.
	 */
	private boolean _extensionInitialized;
	/**
	 * True when the communication definition's activity stereotype id is 5; only then are the
	 * employee and party boxes looked up and wired together.
	 */
	private boolean _isAuditVisit;
	private ComboBox _partyChoiceComboBox;
	private ComponentObjectMediator _partyMediator;
	/**
	 * Refresh budget shared by both selection handlers. A handler acts only while it is above
	 * zero, lowers it around the refresh it triggers and adds the same amount back afterwards.
	 */
	private int _refreshLevel = 2;
	
	private OnSelectedChanged _employeeSelectedChanged = new OnSelectedChanged()
	{
		public void selectedChanged() throws Exception
		{
			handleEmployeeSelected();
		}
	};

	private OnSelectedChanged _partySelectedChanged = new OnSelectedChanged()
	{
		public void selectedChanged() throws Exception
		{
			handlePartySeleced();
		}
	};
	
	public CommunicationEmployeeDialogBoxExtension(IComponent component)
			throws LibraryException
	{
		super(component);
		
		// Must run before the null check below, because it is what fills _communication; the field
		// stays null when the static data holds no Communication element.
		findCommunicationEntity();
		
		if (_communication != null)
		{
			_communication.setCalledFromCommunicationEditDialog(true);
		}
	}

	@Override
	public void afterAction(EntityData componentData, int actionId)
	{
	}

	@Override
	public void afterInitialization() throws Exception
	{
	}
	
	@Override
	public void afterInitializeChildren() throws Exception
	{
		if (_component != null && !this._extensionInitialized)
		{
			_extensionInitialized = true;
			
			if (_communication != null)
			{
				CommunicationDefinition communicationDefinition = _communication.getCommunicationDefinition();
				
				this._isAuditVisit = (communicationDefinition.getActivityStereotypeId() == 5);
			}
			
			IContainer container = _component.getContainer();

			ComponentObjectMediator lackReasonMediator = container
					.getOriginalComponent(LackReasonOriginalComponentId)
					.getComponentObjectMediator();

			if (lackReasonMediator != null)
			{
				ComboBox lackReasonComboBox = (ComboBox) lackReasonMediator
						.getObject();

				if (lackReasonComboBox != null)
				{				
					ComboBoxManager comboBoxManager = lackReasonComboBox
							.getManager();

					IDataSource dataSource = comboBoxManager.getDataSource();

					// The context gets the communication itself, the CommunicationDefinition
					// entity id, this communication's definition id and AlwaysCheck set to true,
					// and refresh reloads the list with that context.
					if (dataSource != null && _communication != null)
					{
						EntityData entityData = dataSource.getContextData();
						
						Entity communicationEntity = EntityType.Communication.getEntity();
						
						entityData.addEntityElement(communicationEntity, _communication);

						Entity entityEntity = EntityType.Entity.getEntity();

						entityData.setValue(entityEntity, "EntityId",
								EntityType.CommunicationDefinition.getValue());

						entityData.setValue(entityEntity, "EntityElementId",
								_communication.getCommunicationDefinitionId());

						entityData.setValue(entityEntity, "AlwaysCheck", true);
						comboBoxManager.refresh(entityData);
					}
				}
			}
			
			if (this._isAuditVisit == true)
			{
				this._employeeMediator = container
														.getOriginalComponent(EmployeeOriginalComponentId)
														.getComponentObjectMediator();
				
				this._employeeChoiceComboBox = (ComboBox)_employeeMediator.getObject();
				
				this._employeeChoiceComboBox.getManager().setRefreshInBackground(false);
			
				
				this._partyMediator = container
						.getOriginalComponent(PartyOriginalComponentId)
						.getComponentObjectMediator();
				
				this._partyChoiceComboBox = (ComboBox)_partyMediator.getObject();
				
				this._partyChoiceComboBox.getManager().setRefreshInBackground(false);
				
				// Handlers are attached only after both mediators are stored, since each handler
				// uses the other box's mediator to trigger its refresh.
				this._partyChoiceComboBox.addOnSelectedChanged(this._partySelectedChanged);
				this._employeeChoiceComboBox.addOnSelectedChanged(this._employeeSelectedChanged);
				
				// Initial sync: with _refreshLevel still at 2, this refreshes the party component
				// once from the current employee selection.
				this.handleEmployeeSelected();
			}
			
		}
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData)
	{	
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action)
	{		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
	{
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{

		return false;
	}

	@Override
	public void replacedDoAction(EntityData componentData, int actionId)
	{
	}
	
	/*
	 * Refreshes the party list after the employee selection changes.
	 */
	protected void handleEmployeeSelected() throws Exception
	{
		// Example: from 2, a normal change lowers the level to 1 and refreshes the party
		// component. If that raises handlePartySeleced, it sees 1, lowers it to 0 and refreshes
		// the employees, whose handler then sees 0 and does nothing. Each level is added back as
		// the calls return.
		if (_refreshLevel > 0)
		{
			
			IDataSource dataSource = this._employeeChoiceComboBox.getManager().getDataSource();
			
			boolean hasSingleItem = (dataSource != null) && (dataSource.getCount() == 1);
			
			// An empty selection on a one-item list counts double, so 2 falls straight to 0 and
			// the party refresh cannot call back into handlePartySeleced.
			boolean singleItemSelected = (this._employeeChoiceComboBox.getSelectedObject() == null) && hasSingleItem;
			
			int refreshDecrement = singleItemSelected ? 2 : 1;
			
			this._refreshLevel -= refreshDecrement;					
			
			this._partyMediator.getComponent().executeAction(ObservableActionType.Refresh.getValue());
			
			this._refreshLevel += refreshDecrement;
		}
	}
	
	/*
	 * Refreshes the employee list after the party selection changes.
	 */
	protected void handlePartySeleced() throws Exception
	{
			
		// Same steps as handleEmployeeSelected with the two boxes swapped, so the shared counter
		// bounds the chain whichever box changes first.
		if (_refreshLevel > 0)
		{
			IDataSource dataSource = this._partyChoiceComboBox.getManager().getDataSource();
			
			boolean hasSingleItem = (dataSource != null) && (dataSource.getCount() == 1);
			
			boolean singleItemSelected = (this._partyChoiceComboBox.getSelectedObject() == null) && hasSingleItem;
			
			int refreshDecrement = singleItemSelected ? 2 : 1;
			
			this._refreshLevel -= refreshDecrement;					
			
			this._employeeMediator.getComponent().executeAction(ObservableActionType.Refresh.getValue());
			
			this._refreshLevel += refreshDecrement;
		}
	}
	
	private void findCommunicationEntity() throws LibraryException
	{
		// Reads the first Communication element of the container component's static data; a null
		// result leaves _communication null.
		EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
		
		_communication = (Communication)componentData.getFirstElement(CommunicationEntity);
	}	
}
