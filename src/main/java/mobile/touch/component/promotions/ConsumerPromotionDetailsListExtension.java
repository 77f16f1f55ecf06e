/*
 * Drives the per-row state of a multi-row list of promotion details, whose rows stand for activity
 * categories, object categories or role definitions. On each Refresh, updateErrorsList walks the
 * filtered rows. Each row's EntityId picks a handler that validates the promotion's activities,
 * objects or roles for that row's element id and then writes a background colour, a mandatory
 * marker and an error or quantity badge into the row's columns. Validation marks appear only once
 * _shouldValidate is on, either after the first Click or when the promotion asks for it. Empty
 * mandatory object categories are added to an error bar below the list, and selecting an item
 * there marks its row. afterInitialization must run before any Refresh, because it sets the
 * control, the bar, the promotion and the budget service.
 */
package mobile.touch.component.promotions;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import zallatia.common.CustomColor;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.common.validation.ValidationType;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.wizard.ErrorBottomBar;
import zallatia.controls.wizard.ErrorItem;
import zallatia.controls.wizard.OnErrorItemSelected;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.core.staticcontainers.survey.tools.ErrorDrawable;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleDefinition;
import mobile.touch.service.ConsumerPromotionBudgetsValidationService;

import neon.core.component.ActionType;
import neon.core.component.componentmediator.ComponentMultiRowListMediator;

public class ConsumerPromotionDetailsListExtension
        extends BaseComponentCustomExtension
{
    /**
     * Nazwa pola z typem encji w bazie.
     */
    private static final String EntityIdColumnMapping = "EntityId";
    /**
     * Nazwa pola z identyfikatorem encji w bazie.
     */
    private static final String EntityElementIdColumnMapping = "EntityElementId";
    /**
     * Nazwa kolumny na liscie z kolorem wiersza.
     */
    private static final String RowBackgroundColorColumnMapping = "RowBackgroundColor";
    /**
     * Nazwa kolumny na liscie z komunikatem o wymaganym polu w wierszu.
     */
    private static final String ContainsRequiredFieldColumnMapping = "ContainsRequiredField";
    /**
     * Nazwa kolumny na liscie z ilością dla wiersza slownikowego.
     */
    private static final String QuantityColumnMapping = "Quantity";
    /**
     * Nazwa kolumny na liscie z obrazkiem dla bledu.
     */
    private static final String ErrorImageColumnMapping = "ErrorImage";
    /**
     * Nazwa kolumny na liscie ze wskaźnikiem, czy obiekt w kategorii jest obowiązkowy.
     */
    private static final String IsObjectMandatoryColumnMapping = "IsObjectMandatory";
    /**
     * Nazwa kolumny na liscie z nazwa dla wiersza slownikowego.
     */
    private static final String CategoryNameColumnMapping = "Name";
    /**
     * Nazwa kolumny identifykującej klienta.
     */
    private static final String ClientPartyRoleIdMapping = "ClientPartyRoleId";
    /**
     * Nazwa mapowania podczepionego do kolumny identyfikującej klienta.
     */
    private static final String PartyRoleIdMapping = "Id";

    /**
     * Obiekt akcji kliknięcia błędu na liście.
     */
    private final OnErrorItemSelected _errorItemSelected = new OnErrorItemSelected()
    {
        // Called by the error bar when the user picks one of its items; it marks the item's row in
        // the list.
        @Override
        public void selected(ErrorItem errorItem)
                throws Exception
        {
            handleErrorItemSelected(errorItem);
        }
    };

    /**
     * Kolor tekstu poprawnej aktywnosci lub obiektu
     */
    private static final int CorrectQuantityTextColor = -15315574;

    /**
     * Typ encji dla aktywnosci promocji.
     */
    private static final Integer ConsumerPromotionActivityEntity = EntityType.ConsumerPromotionActivity
            .getValue();

    /**
     * Entity type ids compared with a row's EntityId column in setupRow to choose how the row is
     * filled.
     */
    private static final Integer ConsumerPromotionObjectCategoryEntity = EntityType.ConsumerPromotionObjectCategory
            .getValue();

    private static final Integer ConsumerPromotionRoleDefinitionEntity = EntityType.ConsumerPromotionRoleDefinition
            .getValue();

    private static final Entity ConsumerPromotionEntity = EntityType.ConsumerPromotion
            .getEntity();

    /**
     * Entity that receives the client's party role id when a Click is processed.
     */
    private static final Entity PartyRoleEntity = EntityType.PartyRole
            .getEntity();

    /**
     * Klasa promocji.
     */
    private ConsumerPromotion _consumerPromotion;

    /**
     * Kontrolka dla komponentu.
     */
    private MultiRowList _control;

    /**
     * Dolna belka z bledami.
     */
    private ErrorBottomBar _errorBottomBar;

    /**
     * Określa, czy należy oznaczyć błędy na liście.
     */
    private boolean _shouldValidate;

    /**
     * Budget validation service, built once in afterInitialization from the promotion found at
     * that moment.
     */
    private ConsumerPromotionBudgetsValidationService _consumerPromotionBudgetsValidationService;

    /**
     * Czy zostala utworzona pozycja bledu dla wymaganego obiektu.
     */
    private boolean _hasMandatoryCategoryObjectsError;

    /**
     * Message shown in the error bar for each mandatory object category that has no objects. It is
     * translated once when the class is initialised, with the Polish text as the fallback.
     */
    private static final String MandatoryCategoryObjectsMissing =
            Dictionary.getInstance().translate("d3586f9d-ffb4-4a89-b00e-21aa241a45e9", "Nie dodano obowiązkowego obiektu w ramach kategorii.",
                    ContextType.UserMessage);

    /**
     * Konstruktor.
     *
     * @param component Komponent.
     */
    public ConsumerPromotionDetailsListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData data, int actionTypeId)
            throws Exception
    {
        // Only Refresh rebuilds the row states and the error bar; other actions leave them as they
        // are.
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            this.updateErrorsList();
        }
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        // The cast requires the component's mediator to be a ComponentMultiRowListMediator; any
        // other mediator throws ClassCastException here.
        ComponentMultiRowListMediator componentMultiRowListMediator
                = (ComponentMultiRowListMediator) this._component.getComponentObjectMediator();

        //edytowana lista wierszowa
        this._control = (MultiRowList) componentMultiRowListMediator.getObject();

        componentMultiRowListMediator.setNotifyExtensionaAfterCheckingRefreshManager(true);

        //przygotowanie kontrolki do wyswietlania bledow
        this.setupErrorBottomBar();

        // The promotion may still be null here if the component has no static data yet.
        // getConsumerPromotion retries the lookup later, but the service below is built from
        // whatever this finds.
        this.findConsumerPromotionEntity();

        if (this._consumerPromotionBudgetsValidationService == null)
        {
            this._consumerPromotionBudgetsValidationService = new ConsumerPromotionBudgetsValidationService(this._consumerPromotion);
        }
    }

    @Override
    public void afterInitializeChildren()
    {
    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
            throws Exception
    {
        // Only Click actions change the data; other actions return componentData unchanged.
        if (action.getActionTypeId() == ActionType.Click.getValue())
        {
            // The client id from the promotion is copied under the PartyRole entity's Id, so the
            // data passed on carries it in both places.
            Integer clientPartyRoleId = (Integer) componentData.getValue(ConsumerPromotionEntity
                    , ClientPartyRoleIdMapping);

            if (clientPartyRoleId != null)
            {
                componentData.setValue(PartyRoleEntity, PartyRoleIdMapping
                        , clientPartyRoleId);
            }

            // Uses _consumerPromotion directly, so the promotion must have been found by this
            // point. Promotions in a status with a deleted marker get CanBeEdited set to 0 in the
            // outgoing data.
            if (this._consumerPromotion.isInStatusWithDeletedMarker())
            {
                EntityField canBeEditedField = new EntityField(ConsumerPromotionEntity, "CanBeEdited");
                componentData.setValue(canBeEditedField, 0);
            }

            // The promotion receives the flag's value before it is switched on. Example: the first
            // Click passes false and then sets _shouldValidate to true, and every later Click
            // passes true. Validation marks therefore appear from the next Refresh onward.
            this._consumerPromotion.setShouldValidateObjectsOrActivities(this._shouldValidate);

            if (!this._shouldValidate)
            {
                this._shouldValidate = true;
            }
        }

        return componentData;
    }

    @Override
    public void beforeAction(EntityData data, Action action)
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actions)
            throws LibraryException
    {
    }

    @Override
    public void replacedDoAction(EntityData data, int actionTypeId)
    {
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    /**
     * When there is no static data the field keeps its old value. Otherwise it is overwritten with
     * the first promotion element, which may be null.
     */
    private void findConsumerPromotionEntity()
    {
        EntityData componentData
                = this._component.getStaticComponentData();

        if (componentData != null)
        {
            Entity consumerPromotionEntity
                    = EntityType.ConsumerPromotion.getEntity();

            this._consumerPromotion = (ConsumerPromotion) componentData.getFirstElement(consumerPromotionEntity);
        }
    }

    /**
     * Retries the lookup while the field is null, so the result can still be null when the static
     * data has no promotion.
     */
    private ConsumerPromotion getConsumerPromotion()
    {
        if (this._consumerPromotion == null)
        {
            this.findConsumerPromotionEntity();
        }

        return this._consumerPromotion;
    }

    private void handleErrorItemSelected(ErrorItem errorItem)
    {
        // The additional info is the DataRow that setupRowForObject passed to appendToList, and
        // its item id identifies the row to mark.
        DataRow selectedRow = (DataRow) errorItem.getAdditionalInfo();

        Integer rowId = selectedRow.getItemId();

        this._control.markItem(rowId);
    }

    private void setupErrorBottomBar()
    {
        // The bar starts hidden, yet list padding is reserved for its standard height until
        // updateErrorsList sets the padding to match its visibility.
        this._errorBottomBar = new ErrorBottomBar(this._control.getContext());

        this._errorBottomBar.setOnErrorItemSelected(this._errorItemSelected);

        _errorBottomBar.setVisibility(View.GONE);

        this._control.addErrorBottomBar(this._errorBottomBar);

        this._control.setContentLayoutPadding(0, 0, 0, this._errorBottomBar.getStandardHeight());
    }

    private void setupRow(DataRow row)
            throws Exception
    {
        // Outside edit mode (IsEditMode not 1), every row gets neutral values: no error count, no
        // marker, no warning, and a quantity badge. In edit mode, a row with a null EntityId is
        // left untouched.
        Integer entityId = row.getValueAsInt(EntityIdColumnMapping);

        if (this._consumerPromotion.getIsEditMode() == 1)
        {
            if (entityId != null)
            {
                // EntityElementId holds the id of the activity category or role definition that
                // the row stands for.
                Integer entityElementId = row.getValueAsInt(EntityElementIdColumnMapping);

                if (entityId.equals(ConsumerPromotionActivityEntity))
                {
                    this.setupRowForActivity(row, entityElementId);
                }
                else if (entityId.equals(ConsumerPromotionObjectCategoryEntity))
                {
                    this.setupRowForObject(row);
                }
                else if(entityId.equals(ConsumerPromotionRoleDefinitionEntity))
                {
                    this.setupRowForRoleDefinition(row, entityElementId);
                }
                else
                {
                    // Rows of any other entity type are still reset, so stale colours or markers
                    // from earlier passes do not remain.
                    this.setupRowValues(row, 0, false, false, false);
                }
            }
        }
        else
        {
            this.setupRowValues(row, 0, false, false, false);
        }
    }

    /**
     * Scans every activity of the promotion and uses only those whose category id equals the row's
     * element id. The star is shown if any of them has an obligatory field.
     */
    private void setupRowForActivity(DataRow row, Integer entityElementId)
            throws Exception
    {
        SparseArray<ConsumerPromotionActivity> activities = this.getConsumerPromotion().getActivities();

        int errorCount = 0;

        boolean isMandatory = false;

        ValidationType validationType = ValidationType.Ok;

        // validationType ends as the result of the last matching activity that was validated, and
        // only a Warning there gives the row warning colouring.
        for (int index = 0, count = activities.size(); index < count; index++)
        {
            ConsumerPromotionActivity activity = activities.valueAt(index);

            if (activity.getConsumerPromotionActivityCategoryId().equals(entityElementId))
            {
                if (!isMandatory)
                {
                    isMandatory = activity.hasAnyObligatoryField();
                }

                if (this._shouldValidate)
                {
                    List<PropertyValidation> activityValidation = activity.validateWithAttributes();

                    // The list is handed to the budget service before it is evaluated, so anything
                    // the service adds to it counts in the checks below.
                    this._consumerPromotionBudgetsValidationService
                            .validateBudgetsForActivity(
                                    activity.getConsumerPromotionActivityId(),
                                    activityValidation);

                    validationType = ValidationChecker.getValidationType(activityValidation);

                    // An invalid result whose overall type is Warning is not counted. Example:
                    // three matching activities with results Error, Warning and Ok give errorCount
                    // 1.
                    if (!ValidationChecker.isValid(activityValidation) && validationType != ValidationType.Warning)
                    {
                        errorCount++;
                    }
                }
            }
        }

        this.setupRowValues(row, errorCount, isMandatory, false, (validationType == ValidationType.Warning));
    }

    /**
     * Objects are grouped by category id, then by object. A category with no entry counts as zero
     * objects.
     */
    private void setupRowForObject(DataRow row)
            throws Exception
    {
        ConsumerPromotion consumerPromotion = this.getConsumerPromotion();

        SparseArray<SparseArray<ConsumerPromotionObject>> objects = consumerPromotion.getObjects();

        Integer categoryId = row.getValueAsInt(EntityElementIdColumnMapping);

        if (categoryId != null)
        {
            int errorCount = 0;

            boolean hasError = false;

            boolean isCategoryMandatory = row.getValueAsBoolean(IsObjectMandatoryColumnMapping);

            // Read from _consumerPromotion, the same object that getConsumerPromotion has just
            // returned.
            boolean shouldValidateMandatoryCategoryObjects = this._consumerPromotion
                    .getShouldValidateMandatoryCategoryObjects();

            boolean isMandatory = false;

            SparseArray<ConsumerPromotionObject> promotionObjects = objects.get(categoryId);

            ValidationType validationType = ValidationType.Ok;

            int objectCount = (promotionObjects != null) ? promotionObjects.size() : 0;

            for (int index = 0; index < objectCount; index++)
            {
                ConsumerPromotionObject object = promotionObjects.valueAt(index);

                if (!isMandatory)
                {
                    isMandatory = object.hasAnyObligatoryField();
                }

                if (this._shouldValidate)
                {
                    List<PropertyValidation> objectValidation = object.validateWithAttributes();

                    this._consumerPromotionBudgetsValidationService
                            .validateBudgetsForObject(
                                    object,
                                    objectValidation);

                    // Unlike the activity rows, the row type only ever moves up from Ok to Warning
                    // to Error. Example: objects with Warning, Error and Ok give Error, so the row
                    // is not treated as a warning.
                    ValidationType currentValidationType = ValidationChecker.getValidationType(objectValidation);

                    if (!ValidationChecker.isValid(objectValidation) && currentValidationType != ValidationType.Warning)
                    {
                        errorCount++;
                    }

                    if (currentValidationType == ValidationType.Error)
                    {
                        validationType = ValidationType.Error;
                    }
                    else if (currentValidationType == ValidationType.Warning && validationType == ValidationType.Ok)
                    {
                        validationType = ValidationType.Warning;
                    }
                }
            }

            // The empty-mandatory-category check runs only in edit mode and only when the
            // promotion asks for it. It sets hasError for the row colour and the flag that makes
            // the bar visible. The row is attached so that selecting the bar item marks it.
            if (consumerPromotion.getIsEditMode() == 1)
            {
                if (shouldValidateMandatoryCategoryObjects && isCategoryMandatory)
                {
                    if (objectCount == 0)
                    {
                        this._hasMandatoryCategoryObjectsError = true;

                        hasError = true;

                        String categoryName = row.getValueAsString(CategoryNameColumnMapping);

                        this._errorBottomBar.appendToList(this._control, categoryName, MandatoryCategoryObjectsMissing, row);
                    }
                }
            }

            // The star is shown when any object has an obligatory field or the row itself is
            // flagged mandatory.
            this.setupRowValues(row, errorCount, (isMandatory || isCategoryMandatory), hasError, (validationType == ValidationType.Warning));
        }
    }

    /**
     * Finds the role definition whose id equals the row's element id; the loop stops at the first
     * match. A row with no matching definition gets zero errors and no marker.
     */
    private void setupRowForRoleDefinition(DataRow row, Integer entityElementId)
            throws Exception
    {
        int errorCount = 0;

        boolean isMandatory = false;

        boolean hasWarning = false;

        ConsumerPromotion consumerPromotion = this.getConsumerPromotion();

        Map<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> roleDefinitions = this
                .getConsumerPromotion().getMultipleConsumerPromotionRoles();

        ConsumerPromotionRoleDefinition definition = null;

        List<ConsumerPromotionRole> roleList = null;

        if (roleDefinitions != null)
        {
            Iterator<Map.Entry<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>>> iteratorConsumerPromotionRole = roleDefinitions
                    .entrySet().iterator();

            while (definition == null && iteratorConsumerPromotionRole.hasNext())
            {
                Map.Entry<ConsumerPromotionRoleDefinition, List<ConsumerPromotionRole>> rowsPromotionRole = iteratorConsumerPromotionRole
                        .next();

                ConsumerPromotionRoleDefinition currentDefinition = rowsPromotionRole.getKey();

                if (currentDefinition.getConsumerPromotionRoleDefinitionId().equals(entityElementId))
                {
                    definition = currentDefinition;
                    roleList = rowsPromotionRole.getValue();
                }
            }
        }

        if (definition != null)
        {
            // Each invalid role adds one error, but only while validating. A mandatory definition
            // with no roles adds one error regardless. Example: a mandatory definition with zero
            // roles gives errorCount 1, an error background and a badge of 1, even before the
            // first Click.
            isMandatory = definition.isMandatory(consumerPromotion);

            int roleListCount = (roleList == null) ? 0 : roleList.size();

            for (int index = 0; index < roleListCount; index++)
            {
                ConsumerPromotionRole object = roleList.get(index);

                if (this._shouldValidate)
                {
                    List<PropertyValidation> objectValidation = object.validateWithAttributes();

                    if (!ValidationChecker.isValid(objectValidation))
                    {
                        errorCount++;
                    }
                }
            }

            if (roleListCount == 0 && isMandatory)
            {
                errorCount++;
            }
        }

        this.setupRowValues(row, errorCount, isMandatory, false, hasWarning);
    }

    /**
     * The background is the error colour when errorCount is above zero or hasError is set,
     * otherwise the warning colour when hasWarning is set, otherwise null. Example: an empty
     * mandatory category has hasError true and errorCount 0, so it gets the error colour but still
     * shows a quantity badge.
     */
    private void setupRowValues(DataRow row, int errorCount
            , boolean isMandatory, boolean hasError, boolean hasWarning)
            throws Exception
    {
        Context context = this._control.getContext();
        Integer quantity = row.getValueAsInt(QuantityColumnMapping);

        Integer rowBackground = null;
        String mandatory = null;

        if (errorCount > 0 || hasError)
        {
            rowBackground = CustomColor.ErrorListBackground;
        }
        else if (hasWarning)
        {
            rowBackground = CustomColor.WaringListBackground;
        }

        // The colour is written on every call, null included, so the column always reflects the
        // current pass.
        row.setValue(RowBackgroundColorColumnMapping, rowBackground);

        if (isMandatory)
        {
            mandatory = "*";
        }

        row.setValue(ContainsRequiredFieldColumnMapping, mandatory);

        ErrorDrawable errorDrawable;

        // With errors the badge shows their count. Otherwise it shows the row's Quantity in the
        // fixed text colour used for correct rows.
        if (errorCount > 0)
        {
            errorDrawable = new ErrorDrawable(context, errorCount);
        }
        else
        {
            ErrorDrawable errorDrawable2 = new ErrorDrawable(context, quantity, false);

            errorDrawable2.setTextColor(CorrectQuantityTextColor);

            errorDrawable = errorDrawable2;
        }

        row.setValue(ErrorImageColumnMapping, errorDrawable);
    }

    private void updateErrorsList()
            throws Exception
    {
        // Reset first, because only setupRowForObject sets this flag during the pass below.
        this._hasMandatoryCategoryObjectsError = false;

        IDataSource dataSource = this._control.getDataSource();

        Iterable<DataRow> data = dataSource.getDataRowCollection().filteredIterator();

        // With no rows or no promotion nothing is changed, and the bar keeps its previous
        // visibility and padding.
        if (data != null && this.getConsumerPromotion() != null)
        {
            // Validation can also be switched on by the promotion itself. Once on, the flag is
            // never turned off in this class.
            if (!this._shouldValidate && this._consumerPromotion.shouldValidateObjectsOrActivities())
            {
                this._shouldValidate = true;
            }

            Iterator<DataRow> rows = data.iterator();

            // All appends made by setupRowForObject in this pass fall between beginAppendToList
            // and endAppendToList.
            this._errorBottomBar.beginAppendToList();

            while (rows.hasNext())
            {
                DataRow row = rows.next();

                this.setupRow(row);
            }

            this._errorBottomBar.endAppendToList();

            // The bar is shown only when some mandatory category is empty, and the bottom padding
            // is set to match so the bar does not cover list rows.
            Integer visibility = this._hasMandatoryCategoryObjectsError ? View.VISIBLE : View.GONE;

            this._errorBottomBar.setVisibility(visibility);

            if (!this._hasMandatoryCategoryObjectsError)
            {
                this._control.setContentLayoutPadding(0, 0, 0, 0);
            }
            else
            {
                this._control.setContentLayoutPadding(0, 0, 0, this._errorBottomBar.getStandardHeight());
            }

            // Redraws the list so the column values written above become visible.
            this._control.refreshAdapter();
        }
    }
}
