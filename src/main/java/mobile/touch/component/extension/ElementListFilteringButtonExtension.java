/*
 * Drives a segmented control that filters the communication-execution step element list into
 * additional tasks, obligatory tasks or consumer-promotion tasks. Initialization registers a
 * selection listener, finds the list component in the same container, rebuilds the segment buttons
 * from the current step and reports ValueChanged as done. Each selection change calls filterList.
 * filterList reads the communication execution from the container's static data and records
 * whether the consumer-promotion filter is on. It then replaces the list's filters on the
 * IsMandatory and IsConsumerPromotion columns and applies them. When the execution hides the
 * filter button, the control is hidden and the list filters are cleared.
 */
package mobile.touch.component.extension;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.radiobuttons.SegmentedControl;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;

import neon.core.component.ObservableActionType;

public class ElementListFilteringButtonExtension extends BaseComponentCustomExtension
{
	/**
	 * Segment values; the first two also serve as the IsMandatory filter value.
	 */
	private static final int AddtitionalTasksButtonId = 0;
	private static final int ObligatoryTasksButtonId = 1;
	private static final int ConsumerPromotionTasksButtonId = 2;
	private static final int CommunicationExecutionStepElementList = 3569;
	
	private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
	private static final String MandatoryColumnMapping = "IsMandatory";
	private static final String ConsumerPromotionColumnMapping = "IsConsumerPromotion";
	
	/**
	 * Value applied by the last filterList run; when it changes, the list's last selected position
	 * is reset. Starts at the obligatory segment and is set back to it when filters are only
	 * cleared.
	 */
	private Integer _lastSelectedValue = 1;
	
	private SegmentedControl _control;
	/**
	 * Refreshed from the container's static component data by findCommunicationExecutionEntity;
	 * may be null.
	 */
	private CommunicationExecution _communicationExecution;
	/**
	 * Looked up in afterInitialization, and again in filterList if the list component was not
	 * available then.
	 */
	private MultiRowList _listControl;
	
	private final OnSelectedChanged _onTaskMandatoryTypeChanged = new OnSelectedChanged()
	{		
		@Override
		public void selectedChanged() throws Exception
		{
			filterList(false);
		}
	};
	
	public ElementListFilteringButtonExtension(IComponent component)
	{
		super(component);
	}

	@Override
	public void afterAction(EntityData data, int actionId)
	{

	}

	@Override
	public void afterInitialization() throws Exception
	{
		if (this._component != null)
		{
			ComponentObjectMediator mediator = this._component.getComponentObjectMediator();
			this._control = (SegmentedControl)mediator.getObject();
			
			this._control.addOnSelectedChanged(0, this._onTaskMandatoryTypeChanged);
			this._control.setButtonsStyle(5);
			
			// The list is a sibling component in the same container, found by its component id; it
			// may be absent at this point.
			IComponent listComponent = this._component.getContainer().getOriginalComponent(CommunicationExecutionStepElementList);
			if (listComponent != null)
			{
				ComponentObjectMediator listMediator = listComponent.getComponentObjectMediator();
				this._listControl = (MultiRowList)listMediator.getObject();
			}
			
			// Buttons are arranged before the ValueChanged notification below.
			this.refreshSegmentedControl();
					
			List<Integer> actionTypeIds = new ArrayList<Integer>();
			actionTypeIds.add(ObservableActionType.ValueChanged.getValue());
			
			this._component.onActionsDone(actionTypeIds);
		}
	}

	@Override
	public void afterInitializeChildren()
	{
		
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{
			
	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData)
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData data, Action action)
	{

	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds)
	{

	}
	
	/**
	 * Rebuilds the list filters from the selected segment. With the argument true and the
	 * obligatory segment selected, an empty filtered result moves the selection to the
	 * additional-tasks segment.
	 */
	public void filterList(boolean setControlToAdditionalTaskIfNotExistsObligatory) throws Exception
	{
		if (this._listControl == null)
		{
			IComponent listComponent = this._component.getContainer().getOriginalComponent(CommunicationExecutionStepElementList);
			if (listComponent != null)
			{
				ComponentObjectMediator listMediator = listComponent.getComponentObjectMediator();
				this._listControl = (MultiRowList)listMediator.getObject();
			}
		}
				
		if (this._listControl != null)
		{
			// Uses the execution kept from the last lookup; if none has been loaded yet, the
			// filtering branch is taken.
			boolean clearFiltersOnly = this._communicationExecution != null && !this._communicationExecution.getUIShowFilterButton();

			if (clearFiltersOnly)
			{
				this._listControl.clearFilters();
				this._lastSelectedValue = 1;
				this._control.setVisible(false);
			}
			else
			{
				this._control.setVisible(true);
				Integer selectedValue = this._control.getSelectedValue();

				// A negative selection means no segment is chosen, and the filters are left as
				// they are.
				if (selectedValue > -1)
				{
					this.findCommunicationExecutionEntity();
					if (this._communicationExecution != null)
					{
						// Only the consumer-promotion segment, value 2, turns the flag on.
						boolean consumerPromotionFilter = selectedValue != null && selectedValue > 1;
						this._communicationExecution.setConsumerPromotionFilter(consumerPromotionFilter);
					}

					if (selectedValue != null)
					{
						// Segment 0 keeps rows with IsMandatory 0 and IsConsumerPromotion 0, and
						// segment 1 keeps IsMandatory 1 and IsConsumerPromotion 0. Segment 2 drops
						// the mandatory condition and keeps only IsConsumerPromotion 1. Clearing
						// first means filters never pile up across selections.
						if (selectedValue <= 1)
						{
							this._listControl.clearFilters();
										
							String mandatoryFieldName = ElementListFilteringButtonExtension.MandatoryColumnMapping;
							FilterValue value = new FilterValue(selectedValue);
							this._listControl.setFilterValue(mandatoryFieldName, FilterOperation.IsEqualTo, value);

							String consumerPromotionFieldName = ElementListFilteringButtonExtension.ConsumerPromotionColumnMapping;
							value = new FilterValue(0);
							this._listControl.setFilterValue(consumerPromotionFieldName, FilterOperation.IsEqualTo, value);
						}
						else
						{
							this._listControl.clearFilters();
							
							String fieldName = ElementListFilteringButtonExtension.ConsumerPromotionColumnMapping;
							FilterValue value = new FilterValue(1);
							this._listControl.setFilterValue(fieldName, FilterOperation.IsEqualTo, value);
						}
					}
					
					this._listControl.applyFilters();

					if (setControlToAdditionalTaskIfNotExistsObligatory && selectedValue == ElementListFilteringButtonExtension.ObligatoryTasksButtonId && this._listControl != null)
					{
						IDataSource dataSource = this._listControl.getDataSource();
	
						if (dataSource != null)
						{
							DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
	
							// Checks whether any row passes the filters just applied; if none
							// does, there are no obligatory tasks to show.
							if (dataRowCollection != null && !dataRowCollection.filteredIterator().iterator().hasNext())
							{
								this._control.setSelectedValue(ElementListFilteringButtonExtension.AddtitionalTasksButtonId);
							}
						}
					}
	
					// Compared with equals because both values are Integer objects; a newly chosen
					// segment clears the remembered list position.
					if (!selectedValue.equals(this._lastSelectedValue))
					{
						this._listControl.setLastSelectedPosition(-1);
						this._lastSelectedValue = selectedValue;
					}
				}
			}
			
		}
	}
	
	public MultiRowList getListControl()
	{
		return this._listControl;
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}
	
	/**
	 * Rebuilds the segment buttons for the current step: additional and obligatory tasks are
	 * always offered, consumer promotion only when the step has any. The step comes from the
	 * audited execution when the current type id is 1 and an audited execution exists, and from
	 * the execution itself otherwise.
	 */
	public void refreshSegmentedControl() throws LibraryException
	{
		this.findCommunicationExecutionEntity();

		if (this._communicationExecution != null)
		{
			Integer communicationCurrentTypeId = this._communicationExecution.getUICommunicationCurrentTypeId();
			CommunicationExecution auditedCommunicationExecution = this._communicationExecution.getAuditedCommunicationExecution();
			CommunicationStep step;

			if (communicationCurrentTypeId != null && communicationCurrentTypeId == 1 && auditedCommunicationExecution != null)
			{
				step = auditedCommunicationExecution.getCurrentStep();
			}
			else
			{
				step = this._communicationExecution.getCurrentStep();
			}
			if (step != null)
			{
				boolean isAnyConsumerPromotion = step.isAnyConsumerPromotion();

				if (this._control != null)
				{
					int chceckedItem = this._control.getCheckedRadioButtonId();
					List<Integer> availableSegmentedButtonsId = new ArrayList<Integer>();

					availableSegmentedButtonsId.add(ElementListFilteringButtonExtension.AddtitionalTasksButtonId);

					availableSegmentedButtonsId.add(ElementListFilteringButtonExtension.ObligatoryTasksButtonId);

					if (isAnyConsumerPromotion)
					{
						availableSegmentedButtonsId.add(ElementListFilteringButtonExtension.ConsumerPromotionTasksButtonId);
					}
					// The previously checked index is kept if it still fits. For example, with
					// segment 2 checked and no consumer promotions left, two buttons remain, 2 is
					// not below 2, and the first segment is checked.
					this._control.rearrangeItems(availableSegmentedButtonsId);

					int childCount = this._control.getChildCount();
					if (chceckedItem < childCount)
					{
						this._control.check(chceckedItem);
					}
					else
					{
						this._control.check(0);
					}
				}

			}
		}
	}

	@Override
	public void replacedDoAction(EntityData data, int actionId)
	{
		
	}
	
	/**
	 * Reads the execution afresh from the container component's static data each time, overwriting
	 * the cached field, possibly with null.
	 */
	private void findCommunicationExecutionEntity() throws LibraryException
	{
		EntityData componentData = this._component.getContainer().getContainerComponent().getStaticComponentData();
		this._communicationExecution = (CommunicationExecution)componentData.getFirstElement(ElementListFilteringButtonExtension.CommunicationExecutionEntity);
	}
}
