/*
 * Drives validation feedback for the list of promotion activities. Once object properties are set,
 * it takes the list control, attaches an error bottom bar, finds the promotion in the root
 * component's static data, creates the budget validation service and registers a back-button hook.
 * Each Refresh then revalidates every filtered row and colours it by its result. Error messages go
 * into the bar, which is visible only while an error exists. On a Click, the clicked activity is
 * linked to the shared promotion. In edit mode, a back press revalidates and asks for confirmation
 * if errors remain. Every handler relies on the fields set in afterObjectPropertiesSet, so that
 * hook must run first.
 */
package mobile.touch.component.extension;

import android.util.SparseArray;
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
import zallatia.common.entity.EntityField;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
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
import zallatia.datasource.IDataSource;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.service.ConsumerPromotionBudgetsValidationService;

import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;

public class ConsumerPromotionActivitiesInRealizationExtension extends BaseComponentCustomExtension
{
	/**
	 * Name of the data column whose value sets a row's background colour; updateErrorsList writes
	 * into it for every row it validates.
	 */
	private static final String RowColorColumnMapping = "BackgroundColor";
	
    /**
     * Dialog title and button texts are looked up by key through the Dictionary once, when the
     * class loads, and reused by every dialog this class builds.
     */
    private static final String AskForBackTitle = Dictionary.getInstance().translate("7e8bbe24-05a3-4b38-95a5-0ef88398c345",
	        "Potwierdzenie", ContextType.UserMessage);
    private static final String AskForBackWithErrorNoText = Dictionary.getInstance().translate("c6abcea9-bf22-4b9a-b682-09f77df48c38",
	        "Nie", ContextType.UserMessage);
    private static final String AskForBackWithErrorQuestionText = Dictionary.getInstance().translate("3f07b0f1-0469-4da6-a55e-5b2d016b2969",
	        "Formularz zawiera błędy. Czy chcesz kontynuować?", ContextType.UserMessage);
    private static final String AskForBackWithErrorYesText = Dictionary.getInstance().translate("936bd34a-d593-48ae-afcb-189dd2f2127a",
	        "Tak", ContextType.UserMessage);
	    
    private MessageDialog _backDialog;
    private MultiRowList _control;
    
    private ErrorBottomBar _errorBottomBar;

    /**
     * Cached edit mode, kept as an Integer so null can mean not yet read from the promotion.
     */
    private Integer _isEditMode;
    
    private ConsumerPromotion _consumerPromotion;
    private ConsumerPromotionBudgetsValidationService _consumerPromotionBudgetsValidationService;
    
    /**
     * While false, validateActivity reports Ok without validating. updateErrorsList sets it to
     * true after its first edit-mode pass.
     */
    private boolean _shouldValidate;
   
	public ConsumerPromotionActivitiesInRealizationExtension(IComponent component)
	{
	    super(component);
	}

    @Override
    public void afterAction(EntityData entityData, int actionTypeId) throws Exception
    {
	    // Only Refresh triggers revalidation; other actions leave row colours and the error bar as
	    // they were.
	    if (actionTypeId == ActionType.Refresh.getValue())
	    {
	        this.updateErrorsList();
	    }
    }

    @Override
    public void afterInitialization() throws Exception
    {
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
        ComponentMultiRowListMediator mediator = (ComponentMultiRowListMediator)this._component.getComponentObjectMediator();
        this._control = (MultiRowList)mediator.getObject();
        mediator.setNotifyExtensionaAfterCheckingRefreshManager(true);
        
        // The bar is created before any refresh can call updateErrorsList, which sets its
        // visibility unconditionally.
        this.setupErrorBottomBar();
        
        this.findConsumerPromotionEntity();
    
    	// Created only once, so later calls keep the promotion found at this first setup, even if
    	// that was null.
    	if (this._consumerPromotionBudgetsValidationService == null)
    	{
    		this._consumerPromotionBudgetsValidationService = new ConsumerPromotionBudgetsValidationService(this._consumerPromotion);
    	}

        IActivity activity = (IActivity) this._control.getContext();
        activity.setOnBackButtonPressed(_backButtonPressed, 0);
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        if (action.getActionTypeId() == ActionType.Click.getValue())
        {
            // Only clicks reach setPromotionEntity; other action types pass through, and returning
            // null leaves the data unchanged by this extension.
            this.setPromotionEntity(entityData);
        }
        
        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> allActionTypes) throws Exception
    {
    }
    
    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {
    }
    
    private void findConsumerPromotionEntity()
    {
    	// The component is looked up by a fixed id; its static data must contain the promotion for
    	// any validation to happen.
    	IComponent rootComponent = this._component.getContainer().getOriginalComponent(89019);
        EntityData staticData = rootComponent.getStaticComponentData();

        if (staticData != null)
        {
        	Entity promotionEntity = EntityType.ConsumerPromotion.getEntity();
        	this._consumerPromotion = (ConsumerPromotion)staticData.getFirstElement(promotionEntity);
            
            if(this._consumerPromotion != null)
            {
            	// On the first lookup the edit mode is read from the promotion. On later lookups
            	// the cached value is written back, so a reloaded promotion keeps the edit mode
            	// read the first time.
            	if(this._isEditMode == null)
            	{
            		this._isEditMode = this._consumerPromotion.getIsEditMode();
            	}
            	else
            	{
            		this._consumerPromotion.setIsEditMode(this._isEditMode);
            	}
            	this._shouldValidate = this._consumerPromotion.shouldValidateObjectsOrActivities();
            }
        }
    }    
   
    // handlers
    
    private MessageDialog getBackDialog() throws Exception
    {
        // Built lazily on the first back press with errors and reused after that.
        if (this._backDialog == null)
        {
            this._backDialog = new MessageDialog();

            this._backDialog.createDialog(this._control.getContext(), AskForBackTitle, AskForBackWithErrorQuestionText);
            this._backDialog.setActionButtonText(AskForBackWithErrorYesText);
            this._backDialog.setActionButtonListener(this._dialogConfirmClick);
            this._backDialog.setCancelButtonText(AskForBackWithErrorNoText);
            this._backDialog.setCancelButtonListener(this._dialogCancelClick);
        }

        return this._backDialog;
    }
    
    private boolean handleBackButtonPressed() throws Exception
    {
    	boolean result = false;
    	
    	// Outside edit mode, or with no promotion, nothing is checked and the method returns
    	// false.
    	if (this._consumerPromotion != null && this._consumerPromotion.getIsEditMode() == 1)
    	{
            // The list is refreshed from its existing context data first, so the rows validated
            // below are the rows the list now holds.
            this._control.refreshWithOldContextData();
            boolean hasAnyError = this.updateErrorsList();
            
            if (hasAnyError)
            {
            	// True only when errors were found and the dialog was shown; this value goes back
            	// to the activity's back-button hook.
            	result = true;
                MessageDialog dialog = this.getBackDialog();
                dialog.showDialog();
            }
    	}
    	
        return result;
    }
            
    private void handleDialogCloseConfirm()
    {
        IActivity activity = (IActivity) this._control.getContext();
        // Marks the activity as successful before finishing it, even though the form still has
        // errors.
        activity.setSuccess(true);
        
        activity.finish();
    }
    
    private void handleErrorItemSelected(ErrorItem item)
    {
    	// The additional info is the DataRow that updateValidationInfo passed to appendToList, so
    	// the cast matches what the bar stores.
    	DataRow row = (DataRow)item.getAdditionalInfo();
    	Integer itemId = row.getItemId();
        this._control.markItem(itemId);
    }
    
    private void setPromotionEntity(EntityData entityData)
    {
    	Entity promotionActivityEntity = EntityType.ConsumerPromotionActivity.getEntity();
    	ConsumerPromotionActivity promotionActivity = (ConsumerPromotionActivity)entityData.getFirstElement(promotionActivityEntity);
    	
        // Pushes the cached edit mode onto the promotion before it is linked to the clicked
        // activity.
        if (this._isEditMode != null)
        {
        	this._consumerPromotion.setIsEditMode(this._isEditMode);
        }
        if (promotionActivity != null)
        {
        	promotionActivity.setConsumerPromotion(this._consumerPromotion);
        }
        if(this._consumerPromotion != null && this._consumerPromotion.getIsEditMode() == 1)
        {
        	// In edit mode the clicked entry's CanBeEdited field is set to 1 in the processed
        	// data.
        	EntityField canBeEditedField = new EntityField(EntityType.ConsumerPromotionActivity.getEntity(), "CanBeEdited");
            entityData.setValue(canBeEditedField, 1);
        }
    }
    
    // error bottom bar methods
    
    private void setupErrorBottomBar()
    {
    	this._errorBottomBar = new ErrorBottomBar(this._control.getContext());
    	this._errorBottomBar.setOnErrorItemSelected(this._errorItemSelected);
    	// Hidden until updateErrorsList finds at least one error.
    	this._errorBottomBar.setVisibility(View.GONE);
        this._control.addErrorBottomBar(this._errorBottomBar);
    }
    
    private boolean updateErrorsList() throws Exception
    {
    	boolean hasAnyError = false;
    	ValidationType validationType;
    	
    	if (this._consumerPromotion != null)
    	{
    		if(this._consumerPromotion.getIsEditMode() == 1)
    		{
		    	// The bar's list is rebuilt from scratch between beginAppendToList and
		    	// endAppendToList; updateValidationInfo appends to it row by row.
		    	this._errorBottomBar.beginAppendToList();
		    	
		    	// Budgets are reloaded before the activities are read, so budget validation sees
		    	// current amounts.
		    	this._consumerPromotion.loadActivitiesBudget();
		    	
		    	SparseArray<ConsumerPromotionActivity> activities = this._consumerPromotion.getActivities();
		    	
		    	IDataSource dataSource = this._control.getDataSource();
		    	DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
		    	Iterable<DataRow> rowIterable = dataRowCollection.filteredIterator();
		    	
		    	if (rowIterable != null)
		    	{
		            int consumerPromotionActivityIdColumnIndex = dataRowCollection.getColumnIndex("ConsumerPromotionActivityId");
		            int rowColorColumnMappingColumnIndex = dataRowCollection.getColumnIndex(ConsumerPromotionActivitiesInRealizationExtension.RowColorColumnMapping);
	
			        // Each row is matched to its activity through the ConsumerPromotionActivityId
			        // column. Example: Error gives ErrorListBackground and sets hasAnyError,
			        // Warning gives WaringListBackground, and Ok writes null, clearing any earlier
			        // colour.
			        for (DataRow row : rowIterable)
			        {
						Integer consumerPromotionActivityId = row.getValueAsInt(consumerPromotionActivityIdColumnIndex);
						ConsumerPromotionActivity activity = activities.get(consumerPromotionActivityId.intValue());
						
						boolean isValid;
						
						validationType = this.validateActivity(activity, row);
						if(validationType == ValidationType.Error)
						{
							isValid = false;
						}
						else
						{
							isValid = true;
						}
			
		            	if (!hasAnyError && !isValid)
		            	{
			    			hasAnyError = true;
			    		}
			    		
			    		Integer rowBackgroundColor;
		    			if (isValid)
		    			{
		    				if (validationType == ValidationType.Warning)
			    			{
		    					rowBackgroundColor = CustomColor.WaringListBackground;
			    			}
		    				else
		    				{
		    					rowBackgroundColor = null;
		    				}
		    			}
		    			else
		    			{
		    				rowBackgroundColor = CustomColor.ErrorListBackground;
		    			}
	
					    row.setValue(rowColorColumnMappingColumnIndex, rowBackgroundColor);
			        }
		    	}
		    	
		    	// The first edit-mode pass with validation off paints every row as Ok; from the
		    	// next refresh on, rows are validated.
		    	if (!this._shouldValidate)
		    	{
		    		this._shouldValidate = true;
		    	}
    		}
    		
	    	this._errorBottomBar.endAppendToList();
    	}
    	
    	// Without a promotion, or outside edit mode, hasAnyError stays false and the bar is
    	// hidden.
    	Integer visibility = hasAnyError ? View.VISIBLE : View.GONE;
    	this._errorBottomBar.setVisibility(visibility);
	    
	    return hasAnyError;
    }
    
    private void updateValidationInfo(String activityName, List<PropertyValidation> validationResult, DataRow row)
    {
    	if (validationResult != null)
    	{
    		for (PropertyValidation propertyValidation : validationResult)
			{
				// Only Error-level messages reach the bar; warnings show only as a row colour.
				if(!propertyValidation.isCorrect())
				{
					List<ValidationInfo> validationInfo = propertyValidation.getValidationInfoCollection();
					for (ValidationInfo info : validationInfo)
					{
						ValidationType type = info.getValidationType();
						if(type.equals(ValidationType.Error)) 
						{
							this._errorBottomBar.appendToList(this._control, activityName, info.getMessage(), row);
						}
					}
				}
			}
    	}
    }
    
    private ValidationType validateActivity(ConsumerPromotionActivity activity, DataRow row) throws Exception
    {
    	ValidationType result = ValidationType.Ok;
    	
    	if (this._shouldValidate)
    	{
    		// Budget checks append their results to the same list as the attribute checks, so
    		// ValidationChecker derives one overall type from both.
    		List<PropertyValidation> validationResult = activity.validateWithAttributes();
    		this._consumerPromotionBudgetsValidationService.validateBudgetsForActivity(activity.getConsumerPromotionActivityId(), validationResult);
    		result = ValidationChecker.getValidationType(validationResult);
    		String activityName = activity.getConsumerPromotionActivityTypeEntity().getName();
    		updateValidationInfo(activityName, validationResult, row);
    	}
    	
    	return result;
    }
    
    // listeners

	private final OnErrorItemSelected _errorItemSelected = new OnErrorItemSelected()
	{
		@Override
		public void selected(ErrorItem item) throws Exception
		{
			handleErrorItemSelected(item);
		}
	};
	
    private OnClickListener _dialogCancelClick = new OnClickListener()
    {

        // Returns true without finishing the activity, so the user stays on the form.
        public boolean onClick(View view) throws Exception
        {
            return true;
        }
    };

    private OnClickListener _dialogConfirmClick = new OnClickListener()
    {

        public boolean onClick(View view) throws Exception
        {
        	handleDialogCloseConfirm();
        	return true;
        }
    };

    private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed()
    {
        @Override
        public boolean pressed() throws Exception
        {
            return handleBackButtonPressed();
        }
    };
}
