/*
 * Shows the promotion objects of one object category in a multi-row list, validates each row
 * against the promotion's business rules and budgets, colors the row by the result and lists the
 * errors in a bottom bar. afterInitialization must run first: it takes the list control, builds
 * the error bar, reads the promotion and category from static data, creates the budget validation
 * service and registers a back-button handler. On a Refresh action, beforeAction rewrites the
 * component data through prepareData and afterAction recomputes the errors. In edit mode, a back
 * press with errors asks for confirmation before the activity is finished.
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

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategory;
import mobile.touch.service.ConsumerPromotionBudgetsValidationService;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;

/**
 *  Klasa rozszerzająca kontrolkę typu lista wielowierszowa, z komponentem prezentującym listę obiektów sprzedaży promocji.
 */
public class ConsumerPromotionObjectInRealizationList extends PromotedProductListExtension
{

    /**
     * Column of the list data source that receives each row's background color; updateErrorsList
     * writes the warning color, the error color or null there.
     */
    private static final String RowColorColumnMapping = "BackgroundColor";
    
    /**
     * Column read by updateValidationInfo to label each error entry in the bottom bar with the
     * row's product name.
     */
    private static final String PromotionObjectNameColumnMapping = "ProductName";

    /**
     * Field of the ConsumerPromotion entity that prepareData reads the promotion id from before it
     * clears the data.
     */
    private static final String ConsumerPromotionIdMapping = "ConsumerPromotionId";

    /**
     * Field of the object category entity that prepareData fills with the category id after the
     * clear.
     */
    private static final String ConsumerPromotionObjectCategoryIdMapping = "ConsumerPromotionObjectCategoryId";

    /**
     * Read by prepareData to set the local flag on the category element it adds.
     */
    private static final String ConsumerPromotionIsLocalPromotionMapping = "IsLocalPromotion";
    
    /**
     * Read by prepareData to set the new flag on the category element it adds.
     */
    private static final String ConsumerPromotionIsNewMapping = "IsNew";
    
    /** Pole mapujące do komponentu selekcji. */
    private static final String SelectionEntityIdMapping = "TargetEntityId";
    
    /** Pole mapujące do komponentu selekcji. */
    private static final String SelectionEntityElementIdMapping = "EntityElementId";
    
    /**
     * Texts for the back-button confirmation built by getBackDialog, translated by dictionary key
     * with the given default text.
     */
    private static final String AskForBackTitle = Dictionary.getInstance().translate("da49937f-8482-4163-bb2a-90eb60af46df", "Potwierdzenie", ContextType.UserMessage);
    private final String AskForBackWithErrorYesText = Dictionary.getInstance().translate("d4b9a441-e82d-4929-8998-8e175e20e79f", "Tak", ContextType.UserMessage);
    private static final String AskForBackWithErrorNoText = Dictionary.getInstance().translate("72806d7a-b920-4c07-b276-73613d2e5c2a", "Nie", ContextType.UserMessage);
    private static final String AskForBackWithErrorQuestionText = Dictionary.getInstance().translate("abe3394d-7b15-4869-82e1-2b2c0dd17b33", "Formularz zawiera błędy. Czy chcesz kontynuować?", ContextType.UserMessage);

    /**
     * List control taken from the mediator in afterInitialization; the other methods use it, so
     * they need that call to have run.
     */
    private MultiRowList _control;

    /**
     * Bottom bar of validation errors; it stays hidden until updateErrorsList finds a row with an
     * error.
     */
    private ErrorBottomBar _errorBottomBar;

    /**
     * Promotion read from static component data; while it is null, updateErrorsList validates
     * nothing.
     */
    private ConsumerPromotion _consumerPromotion;

    /**
     * Category whose objects the list shows; updateErrorsList uses its id to pick the inner map of
     * the promotion's objects.
     */
    private ConsumerPromotionObjectCategory _consumerPromotionObjectCategory;

    /**
     * Created once in afterInitialization from _consumerPromotion; validateObject uses it to add
     * the budget checks.
     */
    private ConsumerPromotionBudgetsValidationService _consumerPromotionBudgetsValidationService;

    /**
     * Created lazily by getBackDialog and reused on later back presses.
     */
    private MessageDialog _backDialog;

    /**
     * While false, validateObject returns Ok without checking anything. It starts from the
     * promotion's own setting and is set to true after the first pass over the rows, so later
     * refreshes do validate.
     */
    private boolean _shouldValidate;

    public ConsumerPromotionObjectInRealizationList(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData componentData, int actionTypeId) throws Exception
    {
        // Base handling runs first, so the rows are in place before they are validated and
        // recolored.
        super.afterAction(componentData, actionTypeId);
        
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            updateErrorsList();
        }
    }
    
    @Override
    public void afterInitialization() throws Exception
    {
        super.afterInitialization();

        // The mediator is cast to the multi-row list variant; the control it holds is the list
        // that every other method works on.
        ComponentMultiRowListMediator mediator = ((ComponentMultiRowListMediator)_component.getComponentObjectMediator());

        _control = (MultiRowList)mediator.getObject();
        
        mediator.setNotifyExtensionaAfterCheckingRefreshManager(true);

        // Order matters: the error bar must exist before a refresh reaches updateErrorsList, and
        // the promotion must be loaded before the validation service is built from it.
        this.setupErrorBottomBar();
        this.findConsumerPromotionDetails();
        ///
        /// Tworzenie obiektu walidującego.
        ///
        if (_consumerPromotionBudgetsValidationService == null)
        {
            // Built only once, from whatever promotion findConsumerPromotionDetails found,
            // including null.
            _consumerPromotionBudgetsValidationService = new ConsumerPromotionBudgetsValidationService(_consumerPromotion);
        }

        // The list's context is the hosting activity; registering the handler there routes back
        // presses to handleBackButtonPressed.
        IActivity activity = (IActivity)this._control.getContext();
        activity.setOnBackButtonPressed(_backButtonPressed, 0);
    }

    @Override
    public void beforeAction(EntityData componentData, Action action) throws Exception
    {
        // Only refresh actions have their data rewritten by prepareData; other actions pass
        // through unchanged.
        if (action.getActionTypeId() == ActionType.Refresh.getValue())
        {
            prepareData(componentData);
        }
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
    {
        // When an action-button click is among the pending actions, a fresh action of that type is
        // built and handed to prepareData.
        if (actionTypeIds.contains(ObservableActionType.ActionButtonClick.getValue()) == true)
        {
            Action action = new Action(ObservableActionType.ActionButtonClick.getValue());
            prepareData(action);
        }
    }

    /**
     * Metoda pobiera dane promocji promującej.
     */
    private void findConsumerPromotionDetails()
    {
        // Without static data both the promotion and the category stay null, and updateErrorsList
        // then skips validation.
        EntityData staticData = _component.getStaticComponentData();

        if (staticData != null)
        {
            Entity promotionEntity = EntityType.ConsumerPromotion.getEntity();

            _consumerPromotion = (ConsumerPromotion)staticData.getFirstElement(promotionEntity);

            if (_consumerPromotion != null)
            {
                // Seeds _shouldValidate; if the promotion is missing, the flag keeps its default
                // of false.
                _shouldValidate = _consumerPromotion.shouldValidateObjectsOrActivities();
            }

            Entity consumerPromotionDocumentCategoryEntity = EntityType.ConsumerPromotionObjectCategory.getEntity();

            // Read independently of the promotion, so either one may be null.
            _consumerPromotionObjectCategory = (ConsumerPromotionObjectCategory)staticData.getFirstElement(consumerPromotionDocumentCategoryEntity);
        }
    }

    private MessageDialog getBackDialog() throws Exception
    {
        if (_backDialog == null)
        {
            _backDialog = new MessageDialog();
            _backDialog.createDialog(this._control.getContext(), AskForBackTitle, AskForBackWithErrorQuestionText);
            _backDialog.setActionButtonText(AskForBackWithErrorYesText);
            // Yes ends the activity as successful through handleDialogCloseConfirm; No only
            // returns true, leaving the user on the list.
            _backDialog.setActionButtonListener(_dialogConfirmClick);
            _backDialog.setCancelButtonText(AskForBackWithErrorNoText);
            _backDialog.setCancelButtonListener(_dialogCancelClick);
        }
        return _backDialog;
    }

    private boolean handleBackButtonPressed() throws Exception
    {
        boolean needToBackToForm = false;
        // Outside edit mode the press is not intercepted and false is returned.
        if (_consumerPromotion.getIsEditMode() == 1)
        {
            // The list is reloaded from its old context data and then revalidated; the returned
            // error flag decides whether the dialog is needed.
            _control.refreshWithOldContextData();
            boolean hasAnyError = updateErrorsList();

            if (hasAnyError)
            {
                // With errors, the confirmation dialog is shown and true goes back to the
                // back-button handler; the activity is finished only if the user confirms.
                needToBackToForm = true;
                final MessageDialog dialog = getBackDialog();
                dialog.showDialog();
            }
        }
        return needToBackToForm;
    }

    private void handleDialogCloseConfirm()
    {
        final IActivity activity = (IActivity)this._control.getContext();
        // Marks the activity's result as success before finishing it, although the list still has
        // errors.
        activity.setSuccess(true);
        activity.finish();
    }

    /**
     * Obsługa wybrania elementu listy błędów - zaznacza na liście powiązany wiersz.
     * errorItem - element listy bledow
     */
    private void handleErrorItemSelected(final ErrorItem errorItem)
    {
        // The additional info is the DataRow passed to appendToList in updateValidationInfo, so
        // its item id identifies the list entry to mark.
        final DataRow row = (DataRow)errorItem.getAdditionalInfo();
        final Integer itemId = row.getItemId();
        this._control.markItem(itemId);
    }
    
    /**
     * Metoda która ustawia wartości danych wyświetlanych na liście. 
     */
    private void prepareData(EntityData entityData) throws Exception
    {
        // Both incoming values must be read before entityData.clear() empties them. The
        // selection's element id is treated as the category id, and the same field is then reused
        // to hold the promotion id. Example: EntityElementId 7 and ConsumerPromotionId 42 come in;
        // out go EntityElementId 42, TargetEntityId set to the ConsumerPromotion type value, and
        // category id 7.
        Entity consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
        
        EntityField consumerPromotionField = new EntityField(consumerPromotionEntity, ConsumerPromotionIdMapping);
        
        Integer consumerPromotionId = (Integer)entityData.getValue(consumerPromotionField);
        
        Entity selectionEntity = EntityType.EntityElementSelection.getEntity();
        
        EntityField selectionEntityElementField = new EntityField(selectionEntity, SelectionEntityElementIdMapping);
        
        Integer consumerPromotionObjectCategoryId = (Integer)entityData.getValue(selectionEntityElementField);
        
        // All incoming data is dropped here; only the fields written below and the category
        // element remain.
        entityData.clear();
        
        EntityField entityElementField = new EntityField(selectionEntity, SelectionEntityElementIdMapping);
        
        entityData.setValue(entityElementField, consumerPromotionId);
        
        EntityField entityField = new EntityField(selectionEntity, SelectionEntityIdMapping);
        
        entityData.setValue(entityField, EntityType.ConsumerPromotion.getValue());
        
        Entity objectCategoryEntity = EntityType.ConsumerPromotionObjectCategory.getEntity();
        
        EntityField objectCatalogField = new EntityField(objectCategoryEntity, ConsumerPromotionObjectCategoryIdMapping);
        
        entityData.setValue(objectCatalogField, consumerPromotionObjectCategoryId);
        
        EntityField promotionIsNewField = new EntityField(consumerPromotionEntity, ConsumerPromotionIsNewMapping);
        
        EntityField promotionIsLocalField = new EntityField(consumerPromotionEntity, ConsumerPromotionIsLocalPromotionMapping);
        
        // Both flags are read back from the rebuilt data, which at this point holds only the
        // fields set above.
        Integer isNew = (Integer)entityData.getValue(promotionIsNewField);
        
        Integer isLocal = (Integer)entityData.getValue(promotionIsLocalField);
        
        // A new category element bundles the category id with the two flags and is added to the
        // data as its own entity element.
        ConsumerPromotionObjectCategory category = new ConsumerPromotionObjectCategory();
        
        category.setConsumerPromotionObjectCategoryId(consumerPromotionObjectCategoryId);
        
        category.setIsPromotionLocal(isLocal);
        
        category.setIsPromotionNew(isNew);
        
        entityData.addEntityElement(objectCategoryEntity, category);
    }
    
    /**
     * Metoda inicująca dolny panel bledów. 
     */
    private void setupErrorBottomBar()
    {
        // The bar starts hidden, yet the list's bottom padding already reserves the bar's standard
        // height; updateErrorsList later sets the padding to 0 when there are no errors.
        _errorBottomBar = new ErrorBottomBar(this._control.getContext());
        _errorBottomBar.setOnErrorItemSelected(_errorItemSelected);
        _errorBottomBar.setVisibility(View.GONE);
        _control.addErrorBottomBar(_errorBottomBar);
        _control.setContentLayoutPadding(0, 0, 0, _errorBottomBar.getStandardHeight());
    }
    
    /**
     * Metoda uzupełniająca listę błędów. 
     */
    private boolean updateErrorsList() throws Exception
    {
        // Returns true when at least one filtered row fails validation with an Error; warnings
        // only color the row. Nothing is validated unless both the promotion and the category are
        // known and the promotion's edit mode is 1. Bar visibility and padding are updated in
        // every case.
        boolean hasAnyError = false;

        if ((_consumerPromotion != null) && (_consumerPromotionObjectCategory != null))
        {
            if (_consumerPromotion.getIsEditMode() == 1)
            {
                // beginAppendToList and endAppendToList bracket the appends that
                // updateValidationInfo makes for each row.
                this._errorBottomBar.beginAppendToList();

                // Budgets are loaded before the loop because validateObject passes each object to
                // the budget service.
                _consumerPromotion.loadBudgetsForObjects();

                // Objects are held per category id and then per object id; only the inner map for
                // this list's category is used.
                final SparseArray<SparseArray<ConsumerPromotionObject>> objectsInCategories =
                    _consumerPromotion.getObjects();

                Integer consumerPromotionObjectCategoryId =
                    _consumerPromotionObjectCategory.getConsumerPromotionObjectCategoryId();

                SparseArray<ConsumerPromotionObject> objects =
                    objectsInCategories.get(consumerPromotionObjectCategoryId);

                final DataRowCollection dataRowCollection = this._control.getDataSource().getDataRowCollection();

                // Only rows that pass the list's current filter are validated and recolored.
                final Iterable<DataRow> rowIterable = dataRowCollection.filteredIterator();

                if (rowIterable != null)
                {
                    final int consumerPromotionObjectIdColumnIndex =
                            dataRowCollection.getColumnIndex("ConsumerPromotionObjectId");

                    final int rowColorColumnMappingColumnIndex = dataRowCollection.getColumnIndex(RowColorColumnMapping);

                    for (final DataRow row : rowIterable)
                    {
                        final Integer consumerPromotionObjectId = row.getValueAsInt(consumerPromotionObjectIdColumnIndex);
                        
                        final ConsumerPromotionObject object =
                                objects.get(consumerPromotionObjectId);

                        // This is Ok while _shouldValidate is false, so a pass with validation
                        // switched off leaves every row without a color.
                        final ValidationType validationType = validateObject(object, row);

                        final boolean isValid = (validationType != ValidationType.Error);

                        if (!hasAnyError && !isValid)
                        {
                            hasAnyError = true;
                        }

                        // Null clears any earlier color: Ok rows get no color, Warning rows get
                        // the warning background and Error rows get the error background.
                        Integer rowBackgroundColor = null;

                        if (isValid)
                        {
                            if (validationType == ValidationType.Warning)
                            {
                                rowBackgroundColor = CustomColor.WaringListBackground;
                            }
                        }
                        else
                        {
                            rowBackgroundColor = CustomColor.ErrorListBackground;
                        }

                        row.setValue(rowColorColumnMappingColumnIndex, rowBackgroundColor);
                    }
                    
                    // After one pass over the rows, validation is switched on for later calls even
                    // when the promotion's own setting had it off.
                    if (!_shouldValidate)
                    {
                        _shouldValidate = true;
                    }
                }
                this._errorBottomBar.endAppendToList();
            }
        }
        
        // The bar is shown only when an error exists, and the content padding follows it: 0
        // without errors, the bar's standard height with them.
        final int visibility = hasAnyError ? View.VISIBLE : View.GONE;
        
        this._errorBottomBar.setVisibility(visibility);

        if (!hasAnyError)
        {
            this._control.setContentLayoutPadding(0, 0, 0, 0);
        }
        else
        {
            this._control.setContentLayoutPadding(0, 0, 0, _errorBottomBar.getStandardHeight());
        }
        
        return hasAnyError;
    }

    private void updateValidationInfo(final List<PropertyValidation> validationResult, final DataRow row)
    {
        // A null result adds nothing to the bar.
        if (validationResult != null)
        {
            final String productName = row.getValueAsString(PromotionObjectNameColumnMapping);

            for (final PropertyValidation propertyValidation : validationResult)
            {
                // Only failed properties are inspected, and within them only Error entries reach
                // the bar. Each entry carries the product name, the message and the row, so
                // selecting it can mark that row.
                if (propertyValidation.isCorrect() == false)
                {
                    final List<ValidationInfo> validationInfo = propertyValidation.getValidationInfoCollection();

                    for (final ValidationInfo info : validationInfo)
                    {
                        final ValidationType type = info.getValidationType();

                        if (type.equals(ValidationType.Error))
                        {
                            this._errorBottomBar.appendToList(_control, productName, info.getMessage(), row);
                        }
                    }
                }
            }
        }
    }

    /**
     * Metoda walidująca dany obiekt - dokonywana jest po stronie logiki biznesowej.
     *
     * object - obiekt do walidowania,
     * row - wiersz w ktorym wyswietlony jest wiersz danych
     *
     */
    private ValidationType validateObject(final ConsumerPromotionObject object, final DataRow row) throws Exception
    {
        // Returns Ok unchecked while _shouldValidate is false. Otherwise the object's attribute
        // validation list is passed to the budget service for this object, the overall type is
        // derived from that list, and its errors are added to the bar for this row.
        ValidationType validationType = ValidationType.Ok;

        if (_shouldValidate)
        {
            final List<PropertyValidation> validationResult = object.validateWithAttributes();

            this._consumerPromotionBudgetsValidationService.validateBudgetsForObject(object, validationResult);

            validationType = ValidationChecker.getValidationType(validationResult);

            updateValidationInfo(validationResult, row);
        }
        return validationType;
    }

    /**
     * Listener given to the error bar in setupErrorBottomBar; selecting an entry marks its row in
     * the list.
     */
    private final OnErrorItemSelected _errorItemSelected = new OnErrorItemSelected()
    {
        @Override
        public void selected(final ErrorItem item) throws Exception
        {
            handleErrorItemSelected(item);
        }
    };

    /**
     * Cancel only returns true, leaving the user on the list.
     */
    private OnClickListener _dialogCancelClick = new OnClickListener()
    {
        @Override
        public boolean onClick(View view) throws Exception
        {
            return true;
        }
    };

    private OnClickListener _dialogConfirmClick = new OnClickListener()
    {
        @Override
        public boolean onClick(View view) throws Exception
        {
            handleDialogCloseConfirm();
            return true;
        }
    };

    /**
     * Registered with the activity in afterInitialization; its result is whatever
     * handleBackButtonPressed returns.
     */
    private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed()
    {
        @Override
        public boolean pressed() throws Exception
        {
            return handleBackButtonPressed();
        }
    };
}
