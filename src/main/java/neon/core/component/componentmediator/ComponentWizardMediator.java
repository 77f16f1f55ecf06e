/*
 * Bridges a Wizard control to the component framework. Attributes configure the wizard, incoming
 * actions drive its steps, and its step, save and end callbacks are passed back out as observable
 * component actions. Saving validates the data, runs extra pre-save checks and then persists. It
 * persists every element grouped in the wizard's persist collection or, when that collection is
 * empty, the first entity of the component's static data. When the initial actions include
 * SetEntitiesToPerist, dialog-state setup and the wizard's afterInitialize wait for that action,
 * so they see the filled collection. Ending the wizard registers a Done or Aborted close-window
 * command before the End action is passed on.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import zallatia.common.BenchmarkManager;
import zallatia.common.BooleanTools;
import zallatia.common.Date;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentActionCommandInfo;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.entity.IPersistance;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.controls.wizard.OnSwitchStep;
import zallatia.controls.wizard.Wizard;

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
import neon.core.component.providers.DocumentSaveActionDialogProvider;
import neon.core.entity.EntityType;

public class ComponentWizardMediator extends ComponentControlContainerObjectMediator
{
    /**
     * Command ids for the close-window commands built when the wizard ends: -103 for the aborted
     * close and -102 for the done close.
     */
    private static final int     _abortCommandCloseId              = -103;
    private static final int     _doneCommandCloseId               = -102;

    /**
     * Message of the exception thrown when a SetEntitiesToPerist action carries no entity. It is
     * translated once, when the class loads.
     */
    protected static final String SetAutobindingEntityError               = Dictionary.getInstance().translate("36e74e51-b3db-4dc7-ac47-d086a44372fb", "Nie znaleziono encji dla autobindingu.", ContextType.Error);
    
    /**
     * Action-command ids that link the End action to its close command. Each one keys the command
     * on the component and is also listed in the ComponentActionCommandInfo registered for End.
     */
    private static final BigInteger _abortComponentActionCommandCloseId     = BigInteger.valueOf(-3);
    private static final BigInteger _doneComponentActionCommandCloseId		= BigInteger.valueOf(-2);
    
    /**
     * When true, a save click skips validation and persistence and only passes the Save action on.
     */
    private boolean              _autosaveDisabled;
    /**
     * Read from the ShowTitle attribute and applied only at the end of initialize, and only when
     * the control has no parent.
     */
    private boolean              _showTitle;
    private String               _addedObjectName;

    /**
     * ostatnie operacje do wykonania
     */
    @Override
    public void afterInitializeChildren() throws Exception
    {
    	// When initialization is delayed, afterInitialize runs later from setEntitiesToPersist,
    	// once the persist collection is filled.
    	if (!_delayAfterInitialization)
    	{
    		Wizard wizard = getControl();
    		wizard.afterInitialize();
    	}
    }

    //wykonywanie akcji
    @Override
    public void doAction(Action action, EntityData entityData) throws Exception
    {
        // Actions taken by the shared handler are not dispatched again. The remaining actions map
        // to wizard button clicks, and End always ends with success.
        if (!doCommonAction(action, entityData))
        {
            Wizard control = getControl();

            switch (ActionType.getType(action.getActionTypeId()))
            {
                case NextStep:
                    control.nextClicked();
                    break;
                case PreviousStep:
                    control.backClicked();
                    break;
                case Save:
                    control.saveClicked();
                    break;
                case End:
                    control.endClicked(true);
                    break;
                
                // Groups the passed elements for persistence and completes any delayed
                // initialization.
                case SetEntitiesToPerist:
                	setEntitiesToPersist(entityData);
                	break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    
    @Override
    public Object getObject()
    {
        return _control;
    }

    
    @Override
    public void setObject(Object object)
    {
        _control = (Wizard) object;
    }

    //inicjalizacja
    @Override
    public void initialize(IControlContainer container, LayoutData layoutData) throws Exception
    {
        final Wizard control = getControl();

        super.initialize();
        
        // Must be decided before setupDialogType runs. While a SetEntitiesToPerist action is
        // pending, the persist collection is still empty, so the dialog state would be judged from
        // static data alone.
        _delayAfterInitialization = isInitialActionEntityToSave();
        if (!_delayAfterInitialization)
        {
        	setupDialogType();
        }

        // Wizard step navigation is reported to observers as NextStep and PreviousStep actions.
        control.setOnSwitchStep(new OnSwitchStep()
        {
            //inicjalizacja powyzszego interface-u, z ktorego bedziemy korzystal w Wizard
            @Override
            public void nextStep() throws Exception
            {
                passActionToComponent(ObservableActionType.NextStep);
            }

            @Override
            public void previousStep() throws Exception
            {
                passActionToComponent(ObservableActionType.PreviousStep);
            }
        });
        control.setOnSaveClicked(new OnSaveClicked()
        {
            @Override
            public void saveClicked() throws Exception
            {
                boolean executeActionSave = true;
                //pobranie instancji starczajace to pomiary efektywnosci
                BenchmarkManager.getInstance().getBenchmarkCollector().setAdditionalActionStartDate(new Date());
                // With autosave on, a failed validation calls validationError. A refused extra
                // check re-enables the save button and suppresses the Save action. Otherwise the
                // entities are persisted and the wizard is told through persisted().
                if (!_autosaveDisabled)
                {
                    boolean validEntity = validateEntity();
                    if (validEntity)
                    {
                        executeActionSave = beforeSaveExtraValidateEntity();
                        if (executeActionSave)
                        {
                            saveEntity();
                            control.persisted();
                        }
                        else
                        {
                            control.setSaveButtonEnabledAfterSave(true);
                        }
                    }
                    else control.validationError();
                }
                // The Save action goes out unless the extra check refused, and only while no
                // document-save dialog is shown.
                if (executeActionSave)
                {
                	DocumentSaveActionDialogProvider saveActionDialogProviderInstance = DocumentSaveActionDialogProvider.getInstance();
                	if(!saveActionDialogProviderInstance.isDialogShown())
                	{
                		passActionToComponent(ObservableActionType.Save);
                	}
                }
            }

        });
        //zakonczenie dzialania
        control.setOnEndClicked(new OnEndClicked()
        {
            @Override
            public void endClicked(boolean sucess) throws Exception
            {
                //pobieranie danych dotyczacych okienka
                IComponent component = getComponent();
                //pobieranie identyfikatora danych okienka
                int containerId = component.getContainer().getContainerId();

                // A Boolean AlwaysReturnDone value in the static WizardProperties data overrides
                // the success flag. When the data or the value is absent, the flag decides. For
                // example, sucess false with AlwaysReturnDone true still appends the Done command.
                EntityData staticData = component.getStaticComponentData();
                Boolean tmpResult = null;
                if (staticData != null)
                    tmpResult = (Boolean) staticData.getValue(EntityType.WizardProperties.getEntity(),"AlwaysReturnDone");
                
                if (tmpResult == null)
                    tmpResult = sucess;
                
                // Registered before End is passed on, so the End action already has its matching
                // close-window command on the component.
                if (tmpResult)
                	appendDoneActionCommand(component, containerId);
                else
                	appendAbortActionCommand(component, containerId);
                

                passActionToComponent(ObservableActionType.End);
            }
        });

        setLayoutProperties(container, layoutData);

        // The window title bar is shown or hidden only for a wizard that has no parent view.
        if (control.getParent() == null)
        {
            showTitle(_showTitle);
        }
    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);
        Wizard control = getControl();

        // Generic control attributes are tried first. Only wizard-specific ones reach the switch,
        // and any other attribute throws.
        if (!setControlProperty(attribute, value))
        {
            switch (attribute)
            {
                case ShowTitle:
                    _showTitle = BooleanTools.getBooleanValue(value);
                    break;
                case CancelIcon:
                	// The value is an image resource id parsed as an int; a non-numeric value
                	// throws NumberFormatException.
                	Bitmap bitmap = getBitmap(Integer.parseInt(value));
                    control.setMenuCancelIcon(bitmap);
                    break;
                case AddedObjectName:
                    _addedObjectName = value;
                    break;
                case DisableAutosave:
                    _autosaveDisabled = BooleanTools.getBooleanValue(value);
                    break;
                case SaveButtonEnabled:
                    control.setSaveButtonEnabled(BooleanTools.getBooleanValue(value));
                    break;
                case SaveButtonText:
                    control.setSaveButtonText(value);
                    break;
                case SaveButtonEnabledAfterSave:
                    control.setSaveButtonEnabledAfterSave(BooleanTools.getBooleanValue(value));
                    break;
                case DisableCancel:
                    control.setDisableCancel(BooleanTools.getBooleanValue(value));
                    break;
                case Title:
                    setTitle(value);
                    break;
                case DisableCancalConfirm:
                	control.setDisableCancelConfirm(BooleanTools.getBooleanValue(value));
                	break;
                case WizardInReadOnlyMode:
                {
                	// Read-only mode can only be switched on; false leaves the control unchanged.
                	if(BooleanTools.getBooleanValue(value))
                		control.setReadOnly();
                	break;
                }
                case IconInActionBar:
                {
                	// Requires the activity's action bar to hold a custom view that implements
                	// IActionBarCustomView. The value is parsed as a drawable id.
                	ActionBar bar = getActivity().getActionBar();
                	IActionBarCustomView customView = (IActionBarCustomView)bar.getCustomView();
                	int imageId = Integer.parseInt(value);
                	Drawable actionBarIco = getDrawable(imageId);
                	customView.setIcoImage(actionBarIco);
                	break;
                }
                
                default:
                    throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }
    
    /**
     * Persists every element of the persist collection that implements IPersistance and skips the
     * others. With an empty collection, it persists the first static entity if that entity
     * implements IPersistance.
     */
    protected void saveEntity() throws Exception
	{
		Wizard control = getControl();
		Map<Entity, List<IEntityElement>> entitiesToPersistColletion = control.getEntitiesToPersistColletion();
		if (!entitiesToPersistColletion.isEmpty())
		{
			for (List<IEntityElement> itemList : entitiesToPersistColletion.values())
			{
				for (IEntityElement tmpItem : itemList)
				{
					if (tmpItem instanceof IPersistance)
					{
						IPersistance persistance = (IPersistance) tmpItem;
						persistance.persist();
					}
				}
			}
		}
		else
		{
			EntityElement entity = getEntity();
	    	if (entity instanceof IPersistance)
	        {
	            IPersistance persistance = (IPersistance) entity;
	            persistance.persist();
	        }
		}
    }

	// Dodanie Actioncommand, obsługującego okienko wizarda
	private void appendAbortActionCommand(IComponent component, int containerId)
	{
		// Builds an Aborted close-window command for this container, linked to the abort
		// action-command id, and registers it under the End action.
		Command doneCloseCommand = new Command(BigInteger.valueOf(_abortCommandCloseId), CommandResultType.Aborted.getValue(), CommandType.CloseWindow.getValue(), containerId,
				_abortComponentActionCommandCloseId);

        ComponentActionCommandInfo doneActionCommandInfo = new ComponentActionCommandInfo(ObservableActionType.End.getValue(), component.getComponentId());

        doneActionCommandInfo.addCommandId(_abortComponentActionCommandCloseId);
        component.addActionCommand(ObservableActionType.End.getValue(), doneActionCommandInfo);
        component.addCommand(_abortComponentActionCommandCloseId, doneCloseCommand);
	}
	
	//Ustawia ComponentActionCommand dla komponentu bazując na przekazanym IComponent
	private void appendDoneActionCommand(IComponent component, int containerId)
	{
		// Same registration as the abort variant, but with the Done result and the -102 and -2
		// ids.
		Command doneCloseCommand = new Command(BigInteger.valueOf(_doneCommandCloseId), CommandResultType.Done.getValue(), CommandType.CloseWindow.getValue(), containerId,
				_doneComponentActionCommandCloseId);

        ComponentActionCommandInfo appendInfo = new ComponentActionCommandInfo(ObservableActionType.End.getValue(), component.getComponentId());

        appendInfo.addCommandId(_doneComponentActionCommandCloseId);
        component.addActionCommand(ObservableActionType.End.getValue(), appendInfo);
        component.addCommand(_doneComponentActionCommandCloseId, doneCloseCommand);
	}
	
	//Wywołuje dodatkową walidację przed zapisem dla każdego obiektu,
	//przerywając przy pierwszym niepowodzeniu.
	private boolean beforeSaveExtraValidateEntity() throws Exception
	{
	// Every element is cast to EntityElement. The inner loop condition stops at the first false
	// and the break leaves the outer loop, so no later list is checked. With an empty collection,
	// only the first static entity is checked.
	Wizard control = getControl();
	Map<Entity, List<IEntityElement>> entitiesToPersistCollection = control.getEntitiesToPersistColletion();
	boolean result = true;
	    if (!entitiesToPersistCollection.isEmpty())
	    {
	        for (List<IEntityElement> itemList : entitiesToPersistCollection.values())
	        {
	            for (Iterator<IEntityElement> iterator = itemList.iterator(); result && iterator.hasNext();)
	            {
	                EntityElement entityElement = (EntityElement) iterator.next();
	                result = entityElement.beforeSaveExtraValidation();
	            }
	            
	            if (!result)
	                break;
	        }
	    }
	    else
	    {
	        EntityElement entityElement = getEntity();
	        result = entityElement.beforeSaveExtraValidation();
	    }
	    return result;
	}
	
	/**
	 * Sends one AutoBinding action carrying entityData to each component in this component's
	 * container that has autobinding on. A missing container or component map makes this a no-op.
	 */
	private void doAutobinding(EntityData entityData) throws Exception
    {
        IComponent component = getComponent();
        
        IContainer container = component.getContainer();
        if (container != null)
        {
            Map<Integer, IComponent> components = container.getComponents();
            if (components != null)
            {
                Action action = new Action(ActionType.AutoBinding.getValue());
                Iterator<Map.Entry<Integer, IComponent>> iterator = components.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry<Integer, IComponent> element = iterator.next();
                    IComponent tmpComponent = element.getValue();

                    if (tmpComponent.isAutobinding())
                    {
                        tmpComponent.doAction(action, entityData);
                    }
                }
            }
        }
    }
	
	private Wizard getControl()
	{
		return (Wizard) _control;
	}
	
	/**
	 * Returns the first entity of the component's static data, which is the save and validation
	 * target when the persist collection is empty.
	 */
	private EntityElement getEntity()
	{
		IComponent component = getComponent();

		EntityData staticComponentData = component.getStaticComponentData();
		EntityElement entityElement = (EntityElement) staticComponentData.getFirstEntity();
		
		return entityElement;
	}
	
	/**
	 * True when the initial actions include SetEntitiesToPerist. It moves dialog-state setup and
	 * afterInitialize from initialization to setEntitiesToPersist.
	 */
	private boolean _delayAfterInitialization;
	
	private boolean isInitialActionEntityToSave()
	{
		boolean result = false;
		IComponent component = getComponent();
		Iterator<Action> actions = component.getInitialActions().iterator();
		// The loop stops at the first SetEntitiesToPerist action, so the result stays true once
		// one is found.
		while(actions.hasNext() && !result)
		{
			Action tmp = actions.next();
			if(tmp.getActionTypeId() == ActionType.SetEntitiesToPerist.getValue())
				result = true;
			else
				result = false;
		}
		
		return result;
	}

	private void setEntitiesToPersist(EntityData entityData) throws Exception
	{
		// Groups elements by Entity in encounter order. For example, A1 of X, B1 of Y and A2 of X
		// give X: [A1, A2] and Y: [B1].
		Map<Entity, List<IEntityElement>> entitiesToPersist = new HashMap<Entity, List<IEntityElement>>();
		Collection<IEntityElement> elementData = entityData.getEntityElementEntryIterator();
		
		for(IEntityElement tmp : elementData)
		{
			Entity key = tmp.getEntity();
			List<IEntityElement> list;
			
			if(entitiesToPersist.containsKey(key))
				list = entitiesToPersist.get(key);
			else
			{
				list = new ArrayList<IEntityElement>();
				entitiesToPersist.put(key, list);
			}
			
			list.add(tmp);
		}
		
		getControl().putAllEntitiesToPersist(entitiesToPersist);

		// Only the first entity is bound to the other components, wrapped in its own EntityData.
		EntityElement entity = (EntityElement) entityData.getFirstEntity();
		if (entity == null)
			throw new LibraryException(SetAutobindingEntityError);
		
		EntityData tmpData = new EntityData();
		tmpData.addEntityElement(entity.getEntity(), entity);

		doAutobinding(tmpData);
		
		// Recomputed now that the persist collection is filled.
		setupDialogType();
		
		// Completes the deferred initialization in order: the extension's afterInitialization,
		// then the wizard's afterInitialize, then the extension's afterInitializeChildren.
		if (_delayAfterInitialization)
		{
			Wizard wizard = getControl();
			IComponentCustomExtension ext = getComponent().getComponentCustomExtension();
			//znacznik, że komponent został zainicjalizowany.
			if(ext != null)
	            ext.afterInitialization();
			wizard.afterInitialize();
			if(ext != null)
				ext.afterInitializeChildren();
		}
		
		// Observers are notified last, after binding and initialization have finished.
		passActionToComponent(ObservableActionType.SetEntitiesToPerist);
	}
	
	private void setupDialogType()
	{
		// Starts as New and becomes Edit as soon as any element is not in the New state. The inner
		// loop condition then stops all further checks, so one non-New element decides. For
		// example, New followed by any other state gives Edit.
		Wizard.DialogState state = Wizard.DialogState.New;
		Wizard control = getControl();
		Map<Entity, List<IEntityElement>> entitiesToPersistColletion = control.getEntitiesToPersistColletion();
		if (!entitiesToPersistColletion.isEmpty())
		{
			for (List<IEntityElement> itemList : entitiesToPersistColletion.values())
			{
				for (Iterator<IEntityElement> iterator = itemList.iterator(); iterator.hasNext() && state == Wizard.DialogState.New;)
				{
					IEntityElement entity = iterator.next();
					if (entity.getState() == EntityState.New)
						state = Wizard.DialogState.New;
					else
						state = Wizard.DialogState.Edit;
				}
			}
		}
		else
		{
			IComponent component = getComponent();
			EntityData staticData = component.getStaticComponentData();
			IEntityElement entity = staticData.getFirstEntity();
			// With an empty persist collection the first static entity decides; if there is none,
			// the state stays New.
			if(entity != null)
				if (entity.getState() == EntityState.New)
					state = Wizard.DialogState.New;
				else
					state = Wizard.DialogState.Edit;
		}
		control.setDialogState(state);
	}
	
	private void showTitle(Boolean value)
    {
        /// pobranie paska tytułu jako rodzica widoku tytułu
        View title = _activity.getWindow().findViewById(android.R.id.title);
        View parent = null;
        if ( title != null )
            parent  = (View) title.getParent();

        if (parent == null)
            return;

        // GONE also frees the title bar's layout space, unlike INVISIBLE.
        if (value)
            parent.setVisibility(View.VISIBLE);
        else
            parent.setVisibility(View.GONE);
    }
	
	/**
	 * Validates each element and reduces its PropertyValidation list with ValidationChecker. The
	 * first invalid element makes the inner loop condition false, so no further element is
	 * validated. With an empty collection, only the first static entity is validated.
	 */
	private boolean validateEntity() throws Exception
	{
		Wizard control = getControl();
		Map<Entity, List<IEntityElement>> entitiesToPersistColletion = control.getEntitiesToPersistColletion();
		boolean result = true;
		if (!entitiesToPersistColletion.isEmpty())
		{
			for (List<IEntityElement> itemList : entitiesToPersistColletion.values())
			{
				for (Iterator<IEntityElement> iterator = itemList.iterator(); iterator.hasNext() && result;)
				{
					EntityElement entityElement = (EntityElement) iterator.next();
					List<PropertyValidation> validationList = entityElement.validate();
					result = ValidationChecker.isValid(validationList);
				}
			}
		}
		else
		{
			EntityElement entityElement = getEntity();
			List<PropertyValidation> validationList = entityElement.validate();
			result = ValidationChecker.isValid(validationList);
		}
		return result;
	}
}
