/*
 * Lists the consumer promotion roles of one role definition and, while the promotion is in edit
 * mode, validates each listed role and highlights the rows that fail. After initialization it
 * reads the promotion and role definition from the container's static data and titles the window
 * with the role type's name. It also attaches a hidden error bar under the list and registers a
 * back-button handler. A Refresh action or a back press runs updateErrorsList, which reloads the
 * promotion's roles, matches each row to a role by id, colours invalid rows and fills the error
 * bar. A back press that finds errors opens a confirmation dialog whose Yes button finishes the
 * activity, and a Click action links the clicked role to the shared promotion.
 */
package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.CustomColor;
import zallatia.common.IActivity;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.wizard.ErrorBottomBar;
import zallatia.controls.wizard.ErrorItem;
import zallatia.controls.wizard.OnErrorItemSelected;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleType;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;

public class ConsumerPromotionRoleInRealizationListExtension extends PromotedProductListExtension
{
	
	private final static String ConsumerPromotionObjectCategoryIdMapping = "ConsumerPromotionRoleDefinitionId";
    private final static String ConsumerPromotionIdMapping = "ConsumerPromotionId";
    private final static String ConsumerPromotionIsNewMapping = "IsNew";
    private final static String ConsumerPromotionIsLocalPromotionMapping = "IsLocalPromotion";
    /**
     * Row column whose text labels each error entry that updateValidationInfo adds to the bottom
     * bar.
     */
    private final static String PromotionObjectNameColumnMapping = "PartyRoleName";
	
	
    /**
     * Texts for the back-confirmation dialog, each resolved through Dictionary by key in the
     * UserMessage context.
     */
    private static final String AskForBackTitle = Dictionary.getInstance().translate("da49937f-8482-4163-bb2a-90eb60af46df",
            "Potwierdzenie", ContextType.UserMessage);  
    
    private static final String AskForBackWithErrorQuestionText = Dictionary.getInstance().translate("abe3394d-7b15-4869-82e1-2b2c0dd17b33",
        	"Formularz zawiera błędy. Czy chcesz kontynuować?", ContextType.UserMessage);
    
    private static final String AskForBackWithErrorNoText = Dictionary.getInstance().translate("72806d7a-b920-4c07-b276-73613d2e5c2a",
        	"Nie", ContextType.UserMessage);
    
    private final String AskForBackWithErrorYesText = Dictionary.getInstance().translate("d4b9a441-e82d-4929-8998-8e175e20e79f",
    		"Tak", ContextType.UserMessage);
    
    /**
     * Row column that receives CustomColor.ErrorListBackground for invalid rows and null for valid
     * ones in updateErrorsList.
     */
    private final static String RowColorColumnMapping = "BackgroundColor";
	
	/**
	 * Error bar callback: selecting an error entry marks the list row that produced it.
	 */
	private final OnErrorItemSelected _errorItemSelected = new OnErrorItemSelected()
	{
		public void selected(ErrorItem errorItem)
				throws Exception 
		{
			handleErrorItemSelected(errorItem);
		}
	};
	/**
	 * No-button listener: it does nothing besides returning true, so the activity stays open with
	 * its errors.
	 */
	private OnClickListener _dialogCancelClick = new OnClickListener()
	{
		public boolean onClick(View v) throws Exception 
		{
			return true;
		}
	};
	
	/**
	 * Yes-button listener: it finishes the activity with success despite the listed errors.
	 */
	private OnClickListener _dialogConfirmClick = new OnClickListener()
	{
		@Override
		public boolean onClick(View v) throws Exception 
		{
			handleDialogCloseConfirm();
			return true;
		}
	};

	
	
	/**
	 * Decides whether roles are validated at all. It starts from the promotion's setting and is
	 * switched on after the first full pass of updateErrorsList, so every later pass validates.
	 */
	private boolean _shouldValidate = false;
	private ErrorBottomBar _errorBottomBar;
	private ConsumerPromotionRoleDefinition _consumerPromotionRoleDefinition;
	private MultiRowList _control;
	/**
	 * Created lazily by getBackDialog and reused on later back presses.
	 */
	private MessageDialog _backDialog;
	private ConsumerPromotion _consumerPromotion;
	
	
	/**
	 * Registered in afterInitialization; it returns handleBackButtonPressed's result, which is
	 * true only when the error dialog was shown.
	 */
	private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed() 
    {
        
        public boolean pressed() throws Exception 
        {
            return handleBackButtonPressed();
        }
    };
	
	public ConsumerPromotionRoleInRealizationListExtension(IComponent component) 
	{
		super(component);
	}
	
	@Override
    public void afterAction(EntityData entityData, int actionTypeId) throws Exception  
    {
		super.afterAction(entityData, actionTypeId);
		// Only a Refresh re-runs validation, so row colours and the error bar follow reloaded
		// data.
		if(actionTypeId == ActionType.Refresh.getValue())
			updateErrorsList();
    }
	
	@Override
    public void afterInitialization() throws Exception
    {
        super.afterInitialization();

        // The cast requires the component to be backed by a multi-row list mediator.
        ComponentMultiRowListMediator mediator = (ComponentMultiRowListMediator)_component.getComponentObjectMediator();
        _control = (MultiRowList)mediator.getObject();
        mediator.setNotifyExtensionaAfterCheckingRefreshManager(true);
        
        // The error bar is created here, before any Refresh or back press can reach
        // updateErrorsList, which uses _errorBottomBar without a null check.
        this.setupErrorBottomBar();
        findConsumerPromotionDetails();
        
        // The list's context is cast to the hosting IActivity so the back handler can be installed
        // on it.
        IActivity activity = (IActivity)_control.getContext();
        activity.setOnBackButtonPressed(_backButtonPressed, 0);
    }
	
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData customerData) throws Exception
    {
        // On a click, the clicked role is linked to the promotion before the base class processes
        // the data.
        if ((action.getActionTypeId() == ActionType.Click.getValue()))
        {
        	this.setPromotionEntity(customerData);
        }
        
        return super.afterProcessComponentData(action, customerData);
    }
    
    @Override
    public void beforeAction(EntityData currentData, Action action) throws Exception
    {
    }
    
    @Override
    public void beforeOnActionsDone(List<Integer> additionalActionIds) throws Exception 
    {
        // When an action-button click is among the pending actions, data is prepared for a new
        // Action of that type.
        if (additionalActionIds.contains(ObservableActionType.ActionButtonClick.getValue()))
        {
            Action action = new Action(ObservableActionType.ActionButtonClick.getValue());
            prepareData(action);
        }
    }
    
    private void findConsumerPromotionDetails() throws Exception 
    {
    	EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();

    	// With no static data, the promotion and role definition stay null. updateErrorsList then
    	// only hides the bar, and handleBackButtonPressed returns false.
    	if (staticData != null)
    	{
    		Entity consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
    		_consumerPromotion = (ConsumerPromotion) staticData.getFirstElement(consumerPromotionEntity);
    		
    		// Validation is on from the start only if the promotion asks for it; otherwise
    		// updateErrorsList switches it on after its first pass.
    		if(_consumerPromotion != null)
    			_shouldValidate = _consumerPromotion.shouldValidateObjectsOrActivities();

    		Entity consumerPromotionRoleDefEntity = EntityType.ConsumerPromotionRoleDefinition.getEntity();
    		_consumerPromotionRoleDefinition = (ConsumerPromotionRoleDefinition) staticData.getFirstElement(consumerPromotionRoleDefEntity);
    		
    		if(_consumerPromotionRoleDefinition != null)
    		{
    			ConsumerPromotionRoleType type = _consumerPromotionRoleDefinition.getConsumerPromotionRoleType();
    			if(type != null)
    			{
    				String title = type.getName();
    				
    				// The role type's name becomes the list's window title.
    				_control.setUpdateWindowTitle(true);
    				_control.setTitle(title);
    			}
    		}
    	}
    }
    
    /**
     * Builds the confirmation dialog on first use and returns that same instance afterwards. Yes
     * finishes the activity and No only returns true.
     */
    private MessageDialog getBackDialog() throws Exception
    {
        if (_backDialog == null)
        {
        	_backDialog = new MessageDialog();
        	_backDialog.createDialog(_control.getContext(), AskForBackTitle, AskForBackWithErrorQuestionText);
        	_backDialog.setActionButtonText(AskForBackWithErrorYesText);
        	_backDialog.setActionButtonListener(_dialogConfirmClick);
        	_backDialog.setCancelButtonText(AskForBackWithErrorNoText);
        	_backDialog.setCancelButtonListener(_dialogCancelClick);
        }
        return _backDialog;
    }
    
    /**
     * Linear search that returns the first role whose id equals roleId by Binding.objectsEqual.
     * The loop stops once a match is found, and a null list or no match gives null.
     */
    private ConsumerPromotionRole getRole(List<ConsumerPromotionRole> rolesList, Integer roleId)
    {
    	ConsumerPromotionRole role = null;
    	
    	if(rolesList != null)
    	{
    		Iterator<ConsumerPromotionRole> iterator = rolesList.iterator();
    		
    		while(role == null && iterator.hasNext())
    		{
    			ConsumerPromotionRole item = iterator.next();
    			if(Binding.objectsEqual(item.getConsumerPromotionRoleId(), roleId))
    			{
    				role = item;
    			}
    		}
    	}
    	
    	return role;
    }

    /**
     * Returns true only in edit mode when the refreshed list has errors, and in that case the
     * dialog is shown; otherwise it returns false.
     */
    private boolean handleBackButtonPressed() throws Exception
    {
        boolean onBackButtonPressed = false;
        
        if(this._consumerPromotion != null && this._consumerPromotion.getIsEditMode() == 1)
        {
        	// The list is refreshed first so the validation pass runs over its current rows.
        	_control.refreshWithOldContextData();
            boolean hasAnyError = updateErrorsList();
            
        	if(hasAnyError)
            {
            	onBackButtonPressed = true;
            	MessageDialog backDialog = getBackDialog();
            	backDialog.showDialog();
            }
        }
        
        return onBackButtonPressed;
    }
    
    private void handleDialogCloseConfirm()
    {
    	// Marks the activity successful and closes it, leaving despite the listed errors.
    	IActivity _activity = (IActivity) _control.getContext();
    	_activity.setSuccess(true);
    	_activity.finish();
    }
    
    private void handleErrorItemSelected(ErrorItem item)
    {
        // The entry's extra info is the DataRow passed to appendToList in updateValidationInfo, so
        // this cast holds.
        DataRow row = (DataRow) item.getAdditionalInfo();
        Integer itemId = row.getItemId();
        _control.markItem(itemId);
    }
    
    
    private void setPromotionEntity(EntityData customerData)
    {
    	Entity consumerPromotionRoleEntity = EntityType.ConsumerPromotionRole.getEntity();

		// Only the first role in the clicked data gets the promotion; with no role, nothing
		// changes.
		ConsumerPromotionRole consumerPromotionRole  = (ConsumerPromotionRole) customerData.getFirstElement(consumerPromotionRoleEntity);
		if(consumerPromotionRole != null)
		{
			consumerPromotionRole.setConsumerPromotion(_consumerPromotion);
		}
    }

    private void setupErrorBottomBar()
    {
        _errorBottomBar = new ErrorBottomBar(_control.getContext());
        _errorBottomBar.setOnErrorItemSelected(_errorItemSelected);
        _errorBottomBar.setVisibility(View.GONE);
        _control.addErrorBottomBar(_errorBottomBar);
        // Bottom padding reserves room for the bar; updateErrorsList later resets it to 0 or to
        // the bar height.
        _control.setContentLayoutPadding(0, 0, 0, _errorBottomBar.getStandardHeight());
    }
    
    /**
     * Validates roles and changes the color of invalid rows on the list.
     */
    private boolean updateErrorsList() throws Exception
    {
        boolean hasAnyError = false;
        
        if(_consumerPromotion != null && _consumerPromotionRoleDefinition != null && this._consumerPromotion.getIsEditMode() == 1)
        {
        	// Every appendToList call of one pass happens between beginAppendToList and
        	// endAppendToList.
        	_errorBottomBar.beginAppendToList();
        	
    		// Roles are reloaded on each pass so validation sees current values.
    		_consumerPromotion.reloadConsumerPromotionRoles();
        	
    		Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> consumerPromotionRoles = _consumerPromotion.getMultipleConsumerPromotionRoles();

        	// Only roles of this extension's role definition are checked. A null map or a missing
        	// key leaves roles null and skips the row loop.
        	List<ConsumerPromotionRole> roles = consumerPromotionRoles == null ? null : consumerPromotionRoles.get(_consumerPromotionRoleDefinition);
        	
        	DataRowCollection dataRowCollection = _control.getDataSource().getDataRowCollection();
        	Iterable<DataRow> rows = dataRowCollection.filteredIterator();
        	
        	if((rows != null) && (roles != null))
        	{
        		int ConsumerPromotionRoleIdColumnIndex = dataRowCollection.getColumnIndex("ConsumerPromotionRoleId");
        		int rowColorColumnMappingColumnIndex = dataRowCollection.getColumnIndex(RowColorColumnMapping);

        		for (DataRow row : rows)
        		{
        			// A row whose id matches no role stays valid and is not highlighted.
        			Integer roleId = row.getValueAsInt(ConsumerPromotionRoleIdColumnIndex);

        			ConsumerPromotionRole role = getRole(roles, roleId);
        			boolean validRow = true;
        			
        			if(role != null)
        				validRow = this.validateRole(role, row);
        			
        			if(!hasAnyError && !validRow)
        				hasAnyError = true;
        			
        			// A row whose role has an incorrect validation gets
        			// CustomColor.ErrorListBackground, while valid rows get null, which clears an
        			// earlier highlight.
        			Integer rowColor = validRow ? null : CustomColor.ErrorListBackground;
        			row.setValue(rowColorColumnMappingColumnIndex, rowColor);
        		}
        		
        		// After the first pass that has both rows and roles, validation is forced on for
        		// all later passes.
        		if(!_shouldValidate)
        			_shouldValidate = true;
        	}
        	
            _errorBottomBar.endAppendToList();
        }
        
        // Bar visibility and bottom padding follow the result, and this also runs outside edit
        // mode, where hasAnyError stays false. No errors means a hidden bar and zero padding;
        // errors mean a visible bar and padding of its standard height.
        int visibility = hasAnyError ? View.VISIBLE : View.GONE;
        _errorBottomBar.setVisibility(visibility);
        
        if (hasAnyError == false)
            _control.setContentLayoutPadding(0, 0, 0, 0);
        else
            _control.setContentLayoutPadding(0, 0, 0, _errorBottomBar.getStandardHeight());
        
        return hasAnyError;
    }
    
    /**
     * Returns false if any validation is not correct, and a null list counts as valid. For each
     * incorrect one, only its Error-type messages are added to the bar, labelled with the row's
     * object name, so a row can be invalid without getting an entry.
     */
    private boolean updateValidationInfo(List<PropertyValidation> validationList, DataRow row)
	{
		boolean isValid = true;

		if (validationList != null)
		{
			String objectName = row.getValueAsString(PromotionObjectNameColumnMapping);
			
			for (PropertyValidation error : validationList)
			{
				if (!error.isCorrect())
				{
					isValid = false;

					List<ValidationInfo> errors = error.getValidationInfoCollection();
					for (ValidationInfo validationInfo : errors)
					{
						ValidationType type = validationInfo.getValidationType();
						if (type.equals(ValidationType.Error))
							_errorBottomBar.appendToList(_control, objectName, validationInfo.getMessage(), row);
					}
				}
			}
		}

		return isValid;
	}
    
    /**
     * While validation is off, every role is valid and validateWithAttributes is not called;
     * otherwise the role's attribute validations decide.
     */
    private boolean validateRole(ConsumerPromotionRole role, DataRow row) throws Exception
    {
		boolean isValid = !_shouldValidate;
		if (!isValid)
		{
			List<PropertyValidation> validation = role.validateWithAttributes();
			isValid = updateValidationInfo(validation, row);
		}
    	
    	return isValid;
    }
}
