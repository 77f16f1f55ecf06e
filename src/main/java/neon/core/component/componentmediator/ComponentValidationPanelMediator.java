/*
 * Mediates between a component and its ValidationPanel control. It turns component attributes into
 * panel settings, component actions into panel calls, and the panel's save and end callbacks into
 * validation, persistence and close commands. setEntitiesToPersist groups the incoming entity
 * elements by entity and stores them on the panel. validateEntity, beforeSaveExtraValidateEntity
 * and saveEntity then walk that stored map, or the component's first static entity when the map is
 * empty. initialize installs the save and end listeners, which read _saveMode and
 * _autosaveDisabled at click time. Child containers are shown either in the panel's content area
 * or in a toolbar component's view group.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.BooleanTools;
import zallatia.common.IContainerWindow;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.component.OpenedContainerInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.IEntityElement;
import zallatia.common.entity.IPersistance;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.controls.Panel;
import zallatia.controls.ValidationPanel;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.Command;
import neon.core.component.CommandResultType;
import neon.core.component.CommandType;
import neon.core.component.ObservableActionType;

public class ComponentValidationPanelMediator extends ComponentContainerOpenerMediator {

	/**
	 * Values for _saveMode, set by the SaveMode attribute. Any value other than 1 or 2, including
	 * the default 0, behaves as VALIDATE_AND_SAVE in the save listener.
	 */
	private static final int VALIDATE_AND_SAVE = 0;
	private static final int VALIDATE_ONLY = 1;
	private static final int DONT_VALIDATE_DONT_SAVE = 2;
	
	protected static final String SET_AUTOBINDING_ENTITY_ERROR = Dictionary.getInstance().translate("db669da0-dba0-4aaf-a6c8-8fe97c773287",
			"Nie znaleziono encji dla autobindingu.", ContextType.Error);

	/**
	 * Fixed ids for the close-window commands built in appendDoneActionCommand and
	 * appendAbortActionCommand. Each command is registered on the component under the BigInteger
	 * id, and the End action's command info refers to it by that same id.
	 */
	private static final int DONE_COMMAND_CLOSE_ID = -102;
	private static final int ABORT_COMMAND_CLOSE_ID = -103;
	private static final BigInteger ABORT_COMPONENT_ACTION_COMMAND_CLOSE_ID = BigInteger.valueOf(-3);
	private static final BigInteger DONE_COMPONENT_ACTION_COMMAND_CLOSE_ID = BigInteger.valueOf(-2);
	/**
	 * Only matters in the default save mode, where setting it turns off both validation and
	 * saving.
	 */
	private boolean _autosaveDisabled = false;
	/**
	 * Applied once, in initialize, and only when the panel has no parent view.
	 */
	private boolean _showTitle = true;
	private int _saveMode;
		
	public ComponentValidationPanelMediator() {
		super();
	}
	
	/**
	 * Sends one shared AutoBinding action with the given data to each component in the same
	 * container whose isAutobinding flag is set. A missing container or component map makes this a
	 * no-op.
	 */
	private void doAutobinding(EntityData entityData) throws Exception {
		IComponent component = this.getComponent();
		IContainer container = component.getContainer();
		if (container != null) {
			Map<Integer, IComponent> containerComponents = container.getComponents();
			if (containerComponents != null) {
				IComponent containerComponent;
				Action autoBindgAction = new Action(ActionType.AutoBinding.getValue());
				Map.Entry<Integer, IComponent> containerComponentEntry;
				Iterator<Map.Entry<Integer, IComponent>> it = containerComponents.entrySet().iterator();
				while (it.hasNext()) {
					containerComponentEntry = it.next();
					containerComponent = containerComponentEntry.getValue();
					if (containerComponent.isAutobinding()) {
						containerComponent.doAction(autoBindgAction, entityData);
					}
				}
			}
		}
	}

	/**
	 * Groups the elements by their entity, e.g. a1 and a2 of entity A plus b1 of B give {A: [a1,
	 * a2], B: [b1]}, and stores that map on the panel, where the validate and save steps read it.
	 * Order inside each list follows the input collection; order across entities is whatever the
	 * HashMap yields.
	 */
	private void setEntitiesToPersist(EntityData entityData) throws Exception {
		Map<Entity, List<IEntityElement>> entityToPersistColletion = new HashMap<Entity, List<IEntityElement>>();
		List<IEntityElement> listOfEntities;

		Collection<IEntityElement> entityElementCollection = entityData.getEntityElementEntryIterator();
		for (IEntityElement entityElement : entityElementCollection) {
			Entity entity = entityElement.getEntity();

			if (entityToPersistColletion.containsKey(entity)) {
				listOfEntities = entityToPersistColletion.get(entity);
			} else {
				listOfEntities = new ArrayList<IEntityElement>();
				entityToPersistColletion.put(entity, listOfEntities);
			}
			listOfEntities.add(entityElement);
		}
		
		this.getControl().putAllEntitiesToPersist(entityToPersistColletion);
		
		// Autobinding gets only the first element, wrapped in a fresh EntityData, not the whole
		// input. If there is no first element, a LibraryException is thrown after the map has
		// already been stored on the panel.
		EntityData entityDataForAutobinding = new EntityData();
		EntityElement paretnElement = (EntityElement) entityData.getFirstEntity();
		if (paretnElement == null)
		{
			throw new LibraryException(SET_AUTOBINDING_ENTITY_ERROR);
		}
		entityDataForAutobinding.addEntityElement(paretnElement.getEntity(), paretnElement);
		this.doAutobinding(entityDataForAutobinding);
	}

	@Override
	public void doAction(Action action, EntityData entityData) throws Exception {
		// Actions handled by the base class come first; any other type not listed below ends in an
		// exception with a translated message.
		if (!doCommonAction(action, entityData)) {
			ValidationPanel control = getControl();
			ActionType actionType = ActionType.getType(action.getActionTypeId());
			switch (actionType) {
			case Save:
				control.saveClicked();
				break;
			case End:
				// Passing true makes the end listener register a done close command rather than an
				// abort one.
				control.endClicked(true);
				break;
			case SetEntitiesToPerist:
				setEntitiesToPersist(entityData);
				break;
			case ActionTypeSetAlgorithmDefaultValue:
				calculateDefaultValue();
				break;
			default:
				throw new Exception(Dictionary.getInstance().translate("554cde52-5767-4e22-8191-463a89af64cb",
						"Podana akcja nie jest obs\u0142ugiwana.", ContextType.Error));
			}
		}
	}

	/**
	 * Fallback used when no persist map is stored: the first element of the component's static
	 * data.
	 */
	private EntityElement getEntity() {
		EntityElement result;
		IComponent component = getComponent();
		EntityData entityData = component.getStaticComponentData();

		result = (EntityElement) entityData.getFirstEntity();
		return result;
	}
	
	/**
	 * Runs each element's validate() and checks the results with ValidationChecker. The inner loop
	 * condition also tests result, so after the first invalid element no further element is
	 * validated, in this list or any later one, and false is returned.
	 */
	private boolean validateEntity() throws Exception {
		boolean result = true;
		Map<Entity, List<IEntityElement>> entityToPersistColletion = getControl().getEntitiesToPersistCollection();

		if (!entityToPersistColletion.isEmpty()) {
			Collection<List<IEntityElement>> entityElementCollection = entityToPersistColletion.values();
			for (List<IEntityElement> entityElementList : entityElementCollection) {
				for (Iterator<IEntityElement> iterator = entityElementList.iterator(); iterator.hasNext() && result;) {
					EntityElement entity = (EntityElement) iterator.next();
					List<PropertyValidation> validationList = entity.validate();
					result = ValidationChecker.isValid(validationList);
				}
			}
		} else {
			EntityElement entity = getEntity();
			List<PropertyValidation> validationList = entity.validate();
			result = ValidationChecker.isValid(validationList);
		}

		return result;
	}
	
	/**
	 * Same walk and early stop as validateEntity, but using each element's
	 * beforeSaveExtraValidation. Thanks to the && short circuit, the save listener calls it only
	 * after validateEntity succeeds.
	 */
	private boolean beforeSaveExtraValidateEntity() throws Exception {
		boolean result = true;
		Map<Entity, List<IEntityElement>> entityToPersistColletion = getControl().getEntitiesToPersistCollection();

		if (!entityToPersistColletion.isEmpty()) {
			Collection<List<IEntityElement>> entityElementCollection = entityToPersistColletion.values();
			for (List<IEntityElement> entityElementList : entityElementCollection) {
				for (Iterator<IEntityElement> iterator = entityElementList.iterator(); iterator.hasNext() && result;) {
					EntityElement entity = (EntityElement) iterator.next();
					result = entity.beforeSaveExtraValidation();
				}
			}
		} else {
			EntityElement entity = getEntity();
			result = entity.beforeSaveExtraValidation();
		}

		return result;
	}
	
	@Override
	public Object getObject() {
		return _control;
	}
	
	/**
	 * Persists each element that implements IPersistance, taken from the stored map or else the
	 * fallback entity; other elements are skipped silently. There is no early stop, so an
	 * exception from persist() leaves earlier elements persisted and later ones not.
	 */
	protected void saveEntity() throws Exception {
		Map<Entity, List<IEntityElement>> entityToPersistColletion = getControl().getEntitiesToPersistCollection();
		
		if (!entityToPersistColletion.isEmpty()) {
			Collection<List<IEntityElement>> entityElementCollection = entityToPersistColletion.values();
			for (List<IEntityElement> entityElementList : entityElementCollection) {
				for (Iterator<IEntityElement> iterator = entityElementList.iterator(); iterator.hasNext();) {
					IEntityElement element = iterator.next();
					if (element instanceof IPersistance) {
						IPersistance persistantEntity = (IPersistance) element;
						persistantEntity.persist();
					}
				}
			}
		}
		else
		{
			EntityElement entity = getEntity();
			if (entity instanceof IPersistance) {
				IPersistance persistantEntity = (IPersistance) entity;
				persistantEntity.persist();
			}
		}

	}

	@Override
	public void initialize(IControlContainer parentContainer, LayoutData layoutData) throws Exception {
		
		ValidationPanel control = getControl();

		super.initialize(); // wywołanie initialize z mediatora bazowego (wspólne metody dla kontenerów)
		
		final ValidationPanel validationPanel = control;
		
		validationPanel.setOnSaveClicked(new OnSaveClicked() {
			
			@Override
			public void saveClicked() throws Exception {
				try {
					boolean validate;
					boolean save;
					boolean doneClickAction = true;
					// VALIDATE_ONLY validates but never calls saveEntity. DONT_VALIDATE_DONT_SAVE
					// skips both and goes straight to the Save action. The default validates and
					// saves, unless autosave is disabled, in which case it behaves like
					// DONT_VALIDATE_DONT_SAVE.
					switch (_saveMode) {
					case VALIDATE_ONLY:
						validate = true;
						save = false;
						break;
					case DONT_VALIDATE_DONT_SAVE: 
						validate = false;
						save = false;
						break;
					default:
						save = !_autosaveDisabled;
						validate = save;	
						break;
					}
					if (validate)
					{
						// A failed check shows the panel's validation error and suppresses the
						// Save action passed to the component.
						doneClickAction = validateEntity() && beforeSaveExtraValidateEntity();
						
						if (doneClickAction) {
							// If the panel reports it cannot close, nothing is saved or marked
							// persisted. doneClickAction still stays true, so the Save action is
							// still passed on.
							if (validationPanel.getCanClose()) {
								// Bindings are turned off before saving, and only the catch block
								// turns them back on, so after a successful save they stay off.
								validationPanel.setBindingsEnabled(false);
								if (save) {
									saveEntity();
								}
								validationPanel.persisted();
							}
						} else {
							validationPanel.validationError();
						}
					}
					if (doneClickAction)
					{
						passActionToComponent(ObservableActionType.Save);
					}
				} catch (Exception ex) {
					// On failure, bindings are re-enabled before the exception propagates.
					validationPanel.setBindingsEnabled(true);
					throw ex;
				}
			}
			
		});
		validationPanel.setOnEndClicked(new OnEndClicked() {
			
			
			@Override
			public void endClicked(boolean onDone) throws Exception {
				IComponent component = getComponent();
				int containerId = component.getContainer().getContainerId();

				// A done close command is registered on every done end. An abort close command is
				// registered only if the component has no command for End yet, so an existing one
				// is kept. The End action is passed on in both cases.
				if (onDone) {
					appendDoneActionCommand(component, containerId);
				} else {
					if(!component.isCommandForAction(ObservableActionType.End.getValue()))
					{
						appendAbortActionCommand(component, containerId);
					}
				}
				passActionToComponent(ObservableActionType.End);
			}
		});
		this.setLayoutProperties(parentContainer, layoutData);
		// Title visibility is pushed to the container window only for a panel with no parent view.
		if (control.getParent() == null)
		{
			showTitle(_showTitle);
		}
	}
	

	@Override
	public void openNewContainer(int containerId, int controlId, IControlContainer containerControl) {

		// Replaces whatever is in the panel's content area with the new container;
		// containerControl must be an Android View or the cast fails.
		ValidationPanel validationPanel = (ValidationPanel) this.getObject();
		Panel contentLayout = validationPanel.getContent();
		contentLayout.removeAllViews();
		contentLayout.addView((View) containerControl);
	}

	@Override
	public void openNewContainerAndDuplicate(int containerId, int controlId, IControlContainer containerControl) {
		
		// Behaves the same as openNewContainer; nothing is duplicated here.
		openNewContainer(containerId, controlId, containerControl);
	}
	
	@Override
	public void openContainer(int containerId, int componentId, IControlContainer container) {
		OpenedContainerInfo containerInfo;
		IComponent toolbarComponent;
		
		// Looks for a container already opened with this id in the cache.
		containerInfo = findContainerInCache(containerId);
		
		toolbarComponent = this.getComponent().getContainer().getComponent(componentId);
		ViewGroup viewGroup = (ViewGroup) toolbarComponent.getComponentObjectMediator().getObject();

		// All children of the toolbar component's view group are hidden first, so only the
		// requested container ends up visible.
		for (int i = 0, childCount = viewGroup.getChildCount(); i < childCount; ++i) {
			viewGroup.getChildAt(i).setVisibility(View.GONE);
		}
		
		if (containerInfo != null) {
			((IControl)containerInfo.getContainerControl()).setVisible(true);

		} else {
			// On first open the container is recorded in _containerCollection, so the next call
			// with the same id only makes it visible again instead of adding another view.
			containerInfo = new OpenedContainerInfo(container, containerId, (IControlContainer) viewGroup);
			_containerCollection.add(containerInfo);
			viewGroup.addView((View) container);
		}
		viewGroup.requestLayout();
	}
	
	private void showTitle(Boolean value) {
		IComponent component = this.getComponent();
		IContainerWindow container = component.getContainer().getContainerWindow();
		container.showTitle(value);
	}	
	
	@Override
	public void setObjectProperty(int attributeId, String attributeValue) throws Exception {

		Attribute attribute = Attribute.getType(attributeId);
		boolean setProperty = true;
		
		ValidationPanel control = getControl();
		
		// A null value skips the switch with setProperty still true, so it is ignored silently,
		// even for an unknown attribute.
		if (attributeValue != null) {
		switch (attribute) {
		case Background:
			control.setContentPanelBackgroundColor(Integer.parseInt(attributeValue));
			break;
		case Visibility:			
			control.setVisible(BooleanTools.getBooleanValue(attributeValue));
			break;
		case Enabled:			
			control.setEnabled(BooleanTools.getBooleanValue(attributeValue));
			break;		
		case Orientation:
			// Integer.decode accepts hex and octal forms, e.g. "0x1" gives 1. The other numeric
			// attributes use parseInt or valueOf, which accept only decimal.
			int propertyValue = Integer.decode(attributeValue).intValue();
			control.setPanelOrientation(propertyValue);
			break;
		case Title:
			control.setTitle(attributeValue);
			break;
		case ShowTitle:
			// Stored only; initialize applies it.
			_showTitle = BooleanTools.getBooleanValue(attributeValue);
			break;
		case DisableCancalConfirm:
			control.setDisableCancelConfirm(BooleanTools.getBooleanValue(attributeValue));
			break;
		case IconInActionBar: {
			// The activity's action bar custom view must implement IActionBarCustomView, and the
			// value is a drawable resource id.
			ActionBar actionBar = getActivity().getActionBar();
			IActionBarCustomView layout = (IActionBarCustomView) actionBar.getCustomView();
			int imageResId = Integer.parseInt(attributeValue);
			Drawable ico = getDrawable(imageResId);
			layout.setIcoImage(ico);
			break;
		}
		case DisableCancel:
			control.setDisableCancel(BooleanTools.getBooleanValue(attributeValue));
			break;
		case SaveButtonText:
			control.setSaveButtonText(attributeValue);
			break;
		case CancelButtonText:
			control.setCancelButtonText(attributeValue);
			break;
		case SaveButtonEnabled:
			control.setSaveButtonEnabled(BooleanTools.getBooleanValue(attributeValue));
			break;
		case DisableAutosave:
			_autosaveDisabled = BooleanTools.getBooleanValue(attributeValue);
			break;
		case CancelButtonVisible:
			control.setCancelButtonVisible(BooleanTools.getBooleanValue(attributeValue));
			break;
		case ActionButtonVisible:
			control.setActionButtonVisible(BooleanTools.getBooleanValue(attributeValue));
			break;
		case CancelButtonStyle:
			control.setCancelButtonStyle(Integer.valueOf(attributeValue));
			break;
		case ActionButtonStyle:
			control.setActionButtonStyle(Integer.valueOf(attributeValue));
			break;
		case SaveMode:
			// The save listener reads this on each click, so changing it after initialize takes
			// effect.
			_saveMode = Integer.valueOf(attributeValue);
			break;
		case ErrorsListOnTop:
			control.setErrorsListOnTop(BooleanTools.getBooleanValue(attributeValue));
			break;
		default:
			setProperty = false;
			break;
		}
		}

		if (!setProperty) {
			throw new LibraryException(Dictionary.getInstance().translate("379c6f36-0e68-4354-aa92-9db9ea8ed606",
					"Nieobs\u0142ugiwany atrybut kontrolki.", ContextType.Error));
		}
	}
	
	/**
	 * Registers an Aborted CloseWindow command for this container under the abort id, and links it
	 * to the End action through a new command info.
	 */
	private void appendAbortActionCommand(IComponent component, int containerId) {
		Command doneCloseCommand;
		ComponentActionCommandInfo doneActionCommandInfo;

		doneCloseCommand = new Command(BigInteger.valueOf(ABORT_COMMAND_CLOSE_ID),
				CommandResultType.Aborted.getValue(), CommandType.CloseWindow.getValue(), containerId,
				ABORT_COMPONENT_ACTION_COMMAND_CLOSE_ID);
		doneActionCommandInfo = new ComponentActionCommandInfo(ObservableActionType.End.getValue(),
				component.getComponentId());
		doneActionCommandInfo.addCommandId(ABORT_COMPONENT_ACTION_COMMAND_CLOSE_ID);

		component.addActionCommand(ObservableActionType.End.getValue(), doneActionCommandInfo);
		component.addCommand(ABORT_COMPONENT_ACTION_COMMAND_CLOSE_ID, doneCloseCommand);
	}

	/**
	 * Mirrors appendAbortActionCommand, but with a Done result and the done ids.
	 */
	private void appendDoneActionCommand(IComponent component, int containerId) {
		Command doneCloseCommand;
		ComponentActionCommandInfo doneActionCommandInfo;

		doneCloseCommand = new Command(BigInteger.valueOf(DONE_COMMAND_CLOSE_ID), CommandResultType.Done.getValue(),
				CommandType.CloseWindow.getValue(), containerId, DONE_COMPONENT_ACTION_COMMAND_CLOSE_ID);
		doneActionCommandInfo = new ComponentActionCommandInfo(ObservableActionType.End.getValue(),
				component.getComponentId());
		doneActionCommandInfo.addCommandId(DONE_COMPONENT_ACTION_COMMAND_CLOSE_ID);

		component.addActionCommand(ObservableActionType.End.getValue(), doneActionCommandInfo);
		component.addCommand(DONE_COMPONENT_ACTION_COMMAND_CLOSE_ID, doneCloseCommand);
	}
	

	/**
	 * Throws ClassCastException if the control that was set is not a ValidationPanel.
	 */
	private ValidationPanel getControl() {
		return (ValidationPanel) _control;
	}
}
