/*
 * Checks a budget-carrying fact (a document, promotion or settlement) against its budgets and
 * writes the matching budget log entries. Validation walks the fact's budgets through a stored
 * iterator and groups consecutive budgets of the same type. It builds one styled message per group
 * whose limits are exceeded and shows an OK or Yes/No dialog; the dialog's handlers set the result
 * and resume the wizard or callback. modifyBudgetLog matches existing logs to budgets, creates or
 * updates them, and deletes the leftover ones that are not included. For settlement documents,
 * prepareLockingBudgetsForSettledDocument fills per-budget remaining amounts that
 * getMaxValueForLine and getMaxQuantityForLine then cap and consume line by line.
 */
package mobile.touch.service;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;
import android.util.SparseArray;
import android.view.View;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.RoundUtils;
import zallatia.common.SpannableTextUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.columns.CheckColumn;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.multirowlist.IListWithQuickFilter;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.table.FilteredTableView;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.controls.wizard.Wizard;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetDimensionElementDefinition;
import mobile.touch.domain.entity.budget.BudgetDimensionElementType;
import mobile.touch.domain.entity.budget.BudgetDimensionType;
import mobile.touch.domain.entity.budget.BudgetLog;
import mobile.touch.domain.entity.budget.BudgetMeasure;
import mobile.touch.domain.entity.budget.BudgetOperationType;
import mobile.touch.domain.entity.budget.BudgetOperationValueType;
import mobile.touch.domain.entity.budget.BudgetTimeDimensionMode;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.BudgetUseTriggerType;
import mobile.touch.domain.entity.budget.BudgetUseType;
import mobile.touch.domain.entity.budget.BudgetValueDefinitionType;
import mobile.touch.domain.entity.budget.BudgetVerificationMode;
import mobile.touch.domain.entity.budget.BudgetVerificationMoment;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.UnitMultiplicationMode;
import mobile.touch.domain.entity.document.settlement.SettlementDocument;
import mobile.touch.domain.entity.document.settlement.SettlementDocumentLine;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.TimePeriodRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.budget.BudgetLogRepository;
import mobile.touch.repository.budget.BudgetRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.product.ProductRepository;

import neon.core.R;

/**
 * One instance serves one fact and keeps state between calls: the validation iterator, the current
 * group type, the collected invalid products, the accepted document-count budgets and the locking
 * maps for settlement lines. Call order matters: initializeValidation before validateBudgets,
 * addFilterColumn before filterList, and prepareLockingBudgetsForSettledDocument before the getMax
 * methods.
 */
public class BudgetManager
{
    /**
     * Field mapping and data-table column name of the extra check column. addFilterColumn creates
     * this column, and filterList sets it to 1 for rows whose product failed a budget check and
     * then filters on that value.
     */
    final static String BUDGET_CHECK_COLUMN_MAPPING = "BudgetCheck";
    /**
     * Each user-facing text is translated once, when the class is initialised, through the
     * dictionary with a fixed key and a default. The texts are appended to the message built
     * during validation or used as dialog titles and button captions.
     */
    private static final String BudgetText = Dictionary.getInstance().translate("eb1af28d-64b4-49f5-9234-813d734128b8", "Budżet", ContextType.UserMessage);
    /**
     * Gap passed to every BulletSpan in the per-position rows of the exceeded-budget message; it
     * is computed once from the display scale.
     */
    private static final int BulletGapWidth = DisplayMeasure.getInstance().scalePixelLength(6);
    private static final String CantRealizeDocumentText = Dictionary.getInstance().translate("21c65eb5-5b7b-4aec-8647-74872a959e1e", "Realizacja dokumentu nie jest możliwa.", ContextType.UserMessage);
    private static final String ConsumerPromotionValueText = Dictionary.getInstance().translate("d1877b90-af6f-4705-966c-e3a3d6d46a3a", "Wartość kontraktu", ContextType.UserMessage);
    private static final String DescriptionTitle = Dictionary.getInstance().translate("d8c5e694-dfc4-485f-940a-8a17412915dc", "Uwaga!", ContextType.UserMessage);
    private static final String DoUWantToContinueText = Dictionary.getInstance().translate("614df730-a25c-4538-be52-7e1f899f130b", "Czy chcesz kontynuować mimo to?", ContextType.UserMessage);
    private static final String DocumentValueText = Dictionary.getInstance().translate("b94cbca6-9175-492c-9519-3c2a1a6a3422", "Wartość dokumentu", ContextType.UserMessage);
    private static final String ExceededText = Dictionary.getInstance().translate("05270d7e-0fc3-4342-9e88-b91af076475c", "przekroczono", ContextType.UserMessage);
    private static final String ExceededTheBudgetNumberOfDocumentsForSalesPromotionText = Dictionary.getInstance().translate("8a425cfe-e67a-4041-b7c7-3cf8ef992b8e", "Przekroczono budżet na promocję", ContextType.UserMessage);
    private static final String ExceededTheBudgetNumberOfDocumentsText = Dictionary.getInstance().translate("0726e4d6-5273-4414-872f-9e846a0f56f9", "Przekroczono budżet na ilość dokumentów - dodanie dokumentu nie jest możliwe.", ContextType.UserMessage);
    private static final String ExceededTheBudgetText = Dictionary.getInstance().translate("a4071b54-7e5d-4994-9be0-64c25987a34c", "Przekroczono budżet", ContextType.UserMessage);
    private static final String LowerCaseBudgetText = Dictionary.getInstance().translate("2b013feb-62c6-4488-9dde-b585c6a129ae", "budżet", ContextType.UserMessage);
    private static final String NoText = Dictionary.getInstance().translate("51e7073a-cbf4-4b6b-90de-dcf41aca99a8", "Nie", ContextType.UserMessage);
    private static final String OkText= Dictionary.getInstance().translate("26fed980-e81b-42e8-baeb-914a3f6980c0", "OK", ContextType.UserMessage);
    private static final String PleaseModifyTheDocumentText = Dictionary.getInstance().translate("dd09cf64-4dff-478b-b13e-c7213b4d70d5", "Proszę zmodyfikować dokument", ContextType.UserMessage);
    private static final String YesText = Dictionary.getInstance().translate("a29d33cb-bb01-4e11-8ae4-7658cba15e47", "Tak", ContextType.UserMessage);
    private static final String BudgetExceededPositionsText = Dictionary.getInstance().translate("119d33cb-1b01-1e21-2ae4-2658cba12e27", "Pozycje z przekroczonym budżetem", ContextType.UserMessage);

    /**
     * Created by determinePartyEntityElementId on first need and reused on later lookups.
     */
    private AttributeValueRepository _attributeValueRepository;
    /**
     * Every use in this class goes through getBudgetLogRepository, which creates it on the first
     * call.
     */
    private BudgetLogRepository _budgetLogRepository;
    /**
     * Context for the warning dialogs; it is null when the manager is built with the
     * single-argument constructor.
     */
    private Context _context;
    /**
     * Id of a NumberOfDocuments budget whose limit was reported in the dialog. The yes handler
     * adds it to _validatedBudgetsNOD so later passes skip it; the no handler only clears it.
     */
    private Integer _currentBudgetId;
    /**
     * Type of the budget group that validateBudgets is collecting messages for. A budget of a
     * different type closes the previous group and may show that group's dialog.
     */
    private BudgetType _currentBudgetType;
    private final IBudgetFactSupport _fact;
    /**
     * Product ids of lines that broke a product budget, collected by
     * validateProductsByCategorisation. filterList marks them in the check column and then empties
     * the list. An id can be added more than once; only contains is ever applied to the list.
     */
    private List<Integer> _invalidProductIds = new ArrayList<>();
    /**
     * Cursor over the budgets being validated. initializeValidation sets it and validateBudgets
     * advances it, so a later call continues where the previous one stopped.
     */
    private ListIterator<Budget> _iterator;
    /**
     * Operation value type of the last failing budget. It is passed to
     * showExceededBudgetInformation to decide whether the modify-document line is added.
     */
    private BudgetOperationValueType _lastBudgetOperationValueType;
    /**
     * Remaining value per value-measured locking budget. prepareLockingBudgetsForSettledDocument
     * fills it and getMaxValueForLine consumes it; it stays null until that method has run.
     */
    private Map<Budget, BigDecimal> _lockingBudgetsValues;
    /**
     * Remaining quantity per quantity-measured locking budget. It is filled and consumed like
     * _lockingBudgetsValues, by getMaxQuantityForLine.
     */
    private Map<Budget, BigDecimal> _lockingBudgetsQuantity;
    /**
     * Settled value per line, recorded only when the line fits into every locking value budget.
     * getMaxValueForLine adds it back before capping, so the line's own earlier share is not
     * counted twice.
     */
    private Map<SettlementDocumentLine, BigDecimal> _linesSettledValues;
    /**
     * True while budgets remain to be validated or after a Yes answer asked to continue; callers
     * read it through isProccessingVerification.
     */
    private boolean _proccessingVerification;
    private MultiRowList _productList;
    /**
     * When set, continueVerifyBudget skips every budget type whose verification mode is not Lock.
     */
    private boolean _skipInformationBudget;
    /**
     * Scratch list of the locking value budgets that apply to the line being capped; it is cleared
     * before and after each use.
     */
    private List<Budget> _tmpLockingBudgetsValues;
    private List<Budget> _tmpLockingBudgetsQuantity;
    /**
     * Outcome of the last validation pass. The dialog handlers also overwrite it, so it can change
     * after validateBudgets has returned.
     */
    private boolean _validationResult;
    /**
     * Ids of NumberOfDocuments budgets the user already accepted, or that callers added.
     * validateBudgets skips any budget whose id is in this list.
     */
    private List<Integer> _validatedBudgetsNOD = new ArrayList<>();
    /**
     * Settled quantity per line; it mirrors _linesSettledValues for quantity-measured budgets.
     */
    private Map<SettlementDocumentLine, BigDecimal> _linesSettledQuantity;
    /**
     * When set, answering Yes saves the wizard or moves it to the next step, instead of calling
     * _yesClickListener.
     */
    private Wizard _wizard;
    /**
     * Callback run on Yes when no wizard is set.
     */
    private OnClickListener _yesClickListener;

    /**
     * Handler for No in the question dialog and for OK in the lock message. It ends processing,
     * marks the validation as failed, forgets the pending NumberOfDocuments budget and filters the
     * product list down to the positions that broke a budget.
     */
    private final OnClickListener _noClick = new OnClickListener()
                                             {
                                                 public boolean onClick(View view)
                                                         throws Exception
                                                 {
                                                     _proccessingVerification = false;
                                                     _validationResult = false;
                                                     _currentBudgetId = null;
                                                     // Uses the _invalidProductIds gathered during
                                                     // validation; filterList returns at once when the
                                                     // product list is null.
                                                     filterList(_productList);

                                                     return true;
                                                 }
                                             };

    /**
     * Handler for Yes. It marks the validation as passed and still processing, lets the wizard or
     * callback continue, and then remembers an accepted NumberOfDocuments budget so the user is
     * not asked about it again.
     */
    private final OnClickListener _yesClick = new OnClickListener()
                                              {
                                                  public boolean onClick(View view)
                                                          throws Exception
                                                  {
                                                      _validationResult = true;
                                                      _proccessingVerification = true;

                                                      if (_wizard != null)
                                                      {
                                                          // A consumer promotion fact is saved directly from
                                                          // the wizard; any other fact moves the wizard to its
                                                          // next step.
                                                          if (_fact.getFactEntityId().intValue() == EntityType.ConsumerPromotion.getValue())
                                                          {
                                                              _wizard.handleSaveClicked();
                                                          }
                                                          else
                                                          {
                                                              _wizard.handleNextClicked();
                                                          }
                                                      }
                                                      else if (_yesClickListener != null)
                                                      {
                                                          _yesClickListener.onClick(view);
                                                      }

                                                      // The contains check keeps repeated Yes answers from
                                                      // adding the same id twice.
                                                      if ((_currentBudgetId != null) && (!_validatedBudgetsNOD.contains(_currentBudgetId)))
                                                      {
                                                          _validatedBudgetsNOD.add(_currentBudgetId);
                                                      }

                                                      _currentBudgetId = null;

                                                      return true;
                                                  }
                                              };

    /**
     * Builds a manager with no context, wizard or Yes callback. A dialog shown by this manager
     * receives a null context, and Yes only changes the flags.
     */
    public BudgetManager(IBudgetFactSupport fact)
    {
        this._fact = fact;
        this._context = null;
        this._wizard = null;
    }

    /**
     * Builds a manager whose Yes answer calls yesClickListener, because no wizard is set.
     */
    public BudgetManager(IBudgetFactSupport fact, Context context, OnClickListener yesClickListener)
    {
        this._fact = fact;
        this._context = context;
        this._wizard = null;
        this._yesClickListener = yesClickListener;
    }

    /**
     * Builds a manager bound to a wizard; it takes the dialog context from the wizard, and Yes
     * then drives the wizard.
     */
    public BudgetManager(IBudgetFactSupport fact, Wizard wizard)
    {
        this._fact = fact;
        this._context = wizard.getContext();
        this._wizard = wizard;
    }

    /**
     * Returns the attribute id stored on the budget type for a dimension. Only Time and Structure
     * carry such an attribute; any other dimension gives null and so never matches in the lookups
     * that use this method.
     */
    private static Integer getBudgetDimensionAttributeId(BudgetType budgetType, BudgetDimensionType budgetDimensionType)
    {
        Integer attributeId;
        switch (budgetDimensionType)
        {
            case Time:
                attributeId = budgetType.getBudgetTimeDimensionAttributeId();
                break;
            case Structure:
                attributeId = budgetType.getBudgetStructureDimensionAttributeId();
                break;
            default:
                attributeId = null;
                break;
        }
        return attributeId;
    }

    /**
     * Fetched from the repository factory on each call, unlike the log repository, which is
     * cached.
     */
    private static BudgetRepository getBudgetRepository()
            throws Exception
    {
        return (BudgetRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());
    }

    /**
     * Linear search for the first budget type whose use definition id equals
     * budgetUseDefinitionId. It returns null for a null or empty list or when nothing matches.
     * compareTo is called on each type's own id, so every type in the list is expected to carry
     * one.
     */
    public static BudgetType getBudgetType(Integer budgetUseDefinitionId, List<BudgetType> budgetTypes)
    {
        BudgetType result = null;

        if ((budgetTypes != null) && (!budgetTypes.isEmpty()))
        {
            Iterator<BudgetType> typeIterator = budgetTypes.iterator();
            boolean found = false;

            while ((!found) && (typeIterator.hasNext()))
            {
                BudgetType type = typeIterator.next();
                Integer typeBudgetUseDefinitionId = type.getBudgetUseDefinitionId();

                if (typeBudgetUseDefinitionId.compareTo(budgetUseDefinitionId) == 0)
                {
                    found = true;
                    result = type;
                }
            }
        }

        return result;
    }

    /**
     * Returns the first budget type whose attribute for the given dimension equals attributeId, or
     * null. It is used when no budget of the fact matched, so that a budget of the right type can
     * be loaded.
     */
    private static BudgetType getBudgetTypeByBudgetDimensionAttributeId(List<BudgetType> budgetTypes, Integer attributeId, BudgetDimensionType budgetDimensionType)
    {
        BudgetType result = null;

        if (budgetTypes != null)
        {
            Iterator<BudgetType> budgetTypeIterator = budgetTypes.iterator();
            boolean found = false;

            while ((budgetTypeIterator.hasNext()) && (!found))
            {
                BudgetType budgetType = budgetTypeIterator.next();
                Integer budgetDimensionAttributeId = getBudgetDimensionAttributeId(budgetType, budgetDimensionType);
                if ((budgetDimensionAttributeId != null) && (budgetDimensionAttributeId.equals(attributeId)))
                {
                    found = true;
                    result = budgetType;
                }
            }
        }

        return result;
    }

    /**
     * Reloads the fact's budgets after an attribute change on the given dimension. Each unlocked
     * budget whose type uses attributeId on that dimension is reloaded from the repository, and a
     * reload that yields null drops the budget. If no budget matched, a budget of the first
     * matching type in the fact's type list is loaded and appended. The list is changed in place.
     */
    public static void reloadBudgetsWithAttributeForDimension(IBudgetFactSupport fact, List<Budget> budgets, Integer attributeId, BudgetDimensionType budgetDimensionType)
            throws Exception
    {
        List<Budget> newBudgets = new ArrayList<>();
        Iterator<Budget> iterator = budgets.iterator();
        boolean found = false;

        while (iterator.hasNext())
        {
            Budget budget = iterator.next();
            BudgetType budgetType = budget.getBudgetType();
            Integer budgetDimensionAttributeId = getBudgetDimensionAttributeId(budgetType, budgetDimensionType);

            // Locked budgets are kept as they are, even when their type matches.
            if ((budgetDimensionAttributeId != null) && (budgetDimensionAttributeId.equals(attributeId)) && (!budget.isLocked()))
            {
                found = true;
                budget = getBudgetRepository().loadBudgetForType(fact, budgetType, null, null, true, fact.userMustSelectBudget());
            }

            if (budget != null)
            {
                newBudgets.add(budget);
            }
        }

        // Clearing and refilling keeps the caller's list object, so every holder of that list sees
        // the new budgets.
        if (found)
        {
            budgets.clear();
            budgets.addAll(newBudgets);
        }
        else
        {
            // With no match in the list, the type is looked up among all of the fact's budget
            // types, so a budget can be added that the list did not hold before.
            BudgetType budgetType = getBudgetTypeByBudgetDimensionAttributeId(fact.getBudgetTypesList(), attributeId, budgetDimensionType);
            if (budgetType != null)
            {
                Budget budget = getBudgetRepository().loadBudgetForType(fact, budgetType, null, null, true, fact.userMustSelectBudget());
                if (budget != null)
                {
                    budgets.add(budget);
                }
            }
        }
    }

    /**
     * Adds ids to the accepted NumberOfDocuments list without removing duplicates; validateBudgets
     * skips each listed budget.
     */
    public void addAllValidatedBudgetsNOD(List<Integer> budgetIdList)
    {
        this._validatedBudgetsNOD.addAll(budgetIdList);
    }

    /**
     * Adds the BudgetCheck column to the product list's data table and a matching check column to
     * the list, at most once. Nothing happens when the list, its data or its table is null, or
     * when the column already exists.
     */
    public void addFilterColumn()
            throws Exception
    {
        MultiRowList list = getProductList();
        if (list != null)
        {
            IData data = list.getDataSource().getItems();
            if (data != null)
            {
                DataTable dataTable = data.getData();
                if (dataTable != null)
                {
                    String filterName = BUDGET_CHECK_COLUMN_MAPPING;
                    if (dataTable.getColumns().getColumnIndex(filterName) == -1)
                    {
                        // The columns are copied, the table is cleared and then reloaded with the
                        // new column last. Existing column indexes therefore stay the same, and
                        // the new column takes the next index.
                        DataColumnCollection columns = new DataColumnCollection();
                        columns.addAll(dataTable.getColumns());

                        dataTable.clearColumns();
                        columns.add(new DataColumn(filterName));
                        dataTable.loadColumns(columns);

                        // The rows need a slot for the new column before its index can be
                        // registered as a filter column and written.
                        dataTable.addColumnToDataRowCollection();

                        int newIndex = columns.getColumnIndex(filterName);
                        dataTable.getRows().addFilterColumn(newIndex);
                        for (DataRow row : dataTable.getRows())
                        {
                            // Every row starts unmarked; filterList later switches the rows of
                            // invalid products to 1.
                            row.setValue(newIndex, "0");
                        }

                        IColumnInfo budgetColumn = createBudgetCheckColumn(newIndex);
                        // LinkedHashMap keeps Yes before No in the quick-filter items. The values
                        // "1" and "0" are the same ones filterList writes and filters on.
                        Map<String,String> tmp = new LinkedHashMap<>();
                        tmp.put(this.YesText, "1");
                        tmp.put(this.NoText, "0");
                        if(budgetColumn != null) {
                            budgetColumn.setCustomFilterValueItems(tmp);
                            list.addColumn(budgetColumn);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether a new log may be created for a budget type. An information type needs the
     * fact to be in ready status. Once that holds, a log with a user id, or an information log, is
     * allowed. A reservation follows the trigger map: with no map, or no entry under key 3, it is
     * allowed. Otherwise it is allowed only when that entry holds Always or lists the fact's
     * current status under StatusChange.
     */
    public boolean canCreateLog(BudgetType budgetType)
            throws Exception
    {
        boolean createLog = false;
        boolean reservation;

        // determineUserId returns null when no user is assigned, and this method treats that case
        // as a reservation.
        if (determineUserId(this._fact, budgetType) == null)
        {
            reservation = true;
        }
        else
        {
            reservation = false;
        }

        boolean isInformation = isInformationBudgetType(budgetType);

        // Example: an information type while the fact is not ready gives false at once, and a
        // non-information type with a user id gives true.
        if ((!isInformation) || (this._fact.budgetFactStatusIsReady()))
        {
            if ((!reservation) || (isInformation))
            {
                createLog = true;
            }
            else
            {
                SparseArray<Map<BudgetUseTriggerType, List<Integer>>> triggersList = budgetType.getTriggersList();
                if (triggersList != null)
                {
                    // Example: if the entry under key 3 holds StatusChange with statuses 5 and 7
                    // and no Always, a fact in status 7 gets true and a fact in status 4 gets
                    // false.
                    Map<BudgetUseTriggerType, List<Integer>> createReservationTriggers = triggersList.get(3);
                    if (createReservationTriggers == null)
                    {
                        createLog = true;
                    }
                    else
                    {
                        createLog = false;
                    }

                    if (!createLog)
                    {
                        createLog = createReservationTriggers.containsKey(BudgetUseTriggerType.Always);

                        if (!createLog)
                        {
                            List<Integer> statusList = createReservationTriggers.get(BudgetUseTriggerType.StatusChange);
                            if (statusList != null)
                            {
                                createLog = statusList.contains(this._fact.getStatusId());
                            }
                        }
                    }
                }
                else
                {
                    createLog = true;
                }
            }
        }

        return createLog;
    }

    /**
     * Empties the accepted NumberOfDocuments ids, so each such budget is validated again.
     */
    public void clearValidatedBudgetsNOD()
    {
        this._validatedBudgetsNOD.clear();
    }

    /**
     * Resolves the time dimension element for a fact. For a Period element, the date is chosen by
     * the type's time mode and mapped to a period id by the repository. The date can be the
     * creation date, a date attribute or the fact date. For a Day element, the same date becomes
     * an eight-digit yyyyMMdd integer. Other element types, and a missing date for Day, give null.
     */
    public Integer determineTimeEntityElementId(IBudgetFactSupport fact, BudgetType budgetType, Integer budgetDimensionElementDefinitionId)
            throws Exception
    {
        Integer result = null;

        BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetDimensionElementDefinitionId);
        BudgetDimensionElementType dimensionElementType = elementDefinition.getBudgetDimensionElementType();

        if (dimensionElementType == BudgetDimensionElementType.Period)
        {
            Date factDate;

            // Without a time mode, the fact date is used.
            if (budgetType.getBudgetTimeDimensionModeId() != null)
            {
                switch (BudgetTimeDimensionMode.getType(budgetType.getBudgetTimeDimensionModeId()))
                {
                    case LocalPromotionCreateDate:
                    case CentralPromotionCreateDate:
                        factDate = fact.getFactCreationDate();
                        break;
                    case DocumentAttributeDate:
                    case LocalPromotionAttributeDate:
                    case CentralPromotionAttributeDate:
                        factDate = fact.getFactDateFromAttribute(budgetType.getBudgetTimeDimensionAttributeId());
                        break;
                    default:
                        factDate = fact.getFactDate();
                        break;
                }
            }
            else
            {
                factDate = fact.getFactDate();
            }

            TimePeriodRepository timePeriodRepository = (TimePeriodRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.TimePeriod.getValue());
            Integer entityElementId = elementDefinition.getEntityElementId();
            result = timePeriodRepository.getTimePeriodId(entityElementId, factDate);
        }
        else if (dimensionElementType == BudgetDimensionElementType.Day)
        {
            Date factDate;

            if (budgetType.getBudgetTimeDimensionModeId() != null)
            {
                switch (BudgetTimeDimensionMode.getType(budgetType.getBudgetTimeDimensionModeId()))
                {
                    case LocalPromotionCreateDate:
                    case CentralPromotionCreateDate:
                        factDate = fact.getFactCreationDate();
                        break;
                    case DocumentAttributeDate:
                    case LocalPromotionAttributeDate:
                    case CentralPromotionAttributeDate:
                        factDate = fact.getFactDateFromAttribute(budgetType.getBudgetTimeDimensionAttributeId());
                        break;
                    default:
                        factDate = fact.getFactDate();
                        break;
                }
            }
            else
            {
                factDate = fact.getFactDate();
            }

            String dateText = null;
            if (factDate != null)
            {
                // The pattern keeps year, month and day in that order, so the integer sorts like
                // the date, and getTimePeriodName can split it again with dashes.
                SimpleDateFormat dFormat = new SimpleDateFormat("yyyyMMdd");
                dateText = dFormat.format(factDate);
            }

            if (dateText != null)
            {
                result = Integer.valueOf(dateText);
            }
            else
            {
                result = null;
            }
        }

        return result;
    }

    /**
     * Reports whether at least one budget can be checked on the document header. Without logs for
     * the fact, it looks for a budget that qualifies in one of two ways. Either its type is
     * verified at StatusEntryOrIncriminatingBudget and canCreateLog allows a log, or its time
     * comes from a document attribute date that is filled. With logs, it looks for a log without a
     * user whose type is verified at that moment.
     */
    public boolean existsBudgetThanCanBeVerifiedOnDocumentHeader()
            throws Exception
    {
        boolean result = false;

        List<BudgetLog> logCollectionForFact = getBudgetLogRepository().findLogsForFact(this._fact);
        if (logCollectionForFact.isEmpty())
        {
            List<Budget> budgetCollection = this._fact.getBudgetsList();
            if (budgetCollection != null)
            {
                ListIterator<Budget> iterator = budgetCollection.listIterator();
                while (iterator.hasNext())
                {
                    Budget budget = iterator.next();
                    BudgetType budgetType = budget.getBudgetType();

                    if (budgetType.getMomentVerificationAvailableBudget().equals(BudgetVerificationMoment.StatusEntryOrIncriminatingBudget))
                    {
                        result = canCreateLog(budgetType);

                        if (result)
                        {
                            return result;
                        }
                    }
                    else if (budgetType.getBudgetTimeDimensionModeId() != null)
                    {
                        // The Integer mode id is compared with an int value, so the id is unboxed
                        // for the comparison.
                        if (budgetType.getBudgetTimeDimensionModeId() == BudgetTimeDimensionMode.DocumentAttributeDate.getValue())
                        {
                            if (this._fact.getFactDateFromAttribute(budgetType.getBudgetTimeDimensionAttributeId()) != null)
                            {
                                result = true;
                            }
                            else
                            {
                                result = false;
                            }

                            if (result)
                            {
                                return result;
                            }
                        }
                    }
                }
            }
        }
        else
        {
            Iterator<BudgetLog> budgetLogIterator = logCollectionForFact.iterator();
            List<BudgetType> budgetTypes = this._fact.getBudgetTypesList();

            while ((!result) && (budgetLogIterator.hasNext()))
            {
                BudgetLog budgetLog = budgetLogIterator.next();
                // Only logs without a user id are considered.
                if (budgetLog.getAppUserId() == null)
                {
                    Integer budgetTypeId = budgetLog.getBudgetTypeId();
                    Iterator<BudgetType> budgetIterator = budgetTypes.iterator();

                    // The scan stops on the first type with the same id and the required
                    // verification moment; a false from an earlier type does not stop it.
                    while ((!result) && (budgetIterator.hasNext()))
                    {
                        BudgetType budgetType = budgetIterator.next();
                        if ((budgetType.getBudgetTypeId().compareTo(budgetTypeId) == 0) && (budgetType.getMomentVerificationAvailableBudget().equals(BudgetVerificationMoment.StatusEntryOrIncriminatingBudget)))
                        {
                            result = true;
                        }
                        else
                        {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Marks the products in _invalidProductIds with 1 in the BudgetCheck column and all other rows
     * with 0. It then clears the id list, the editing items and the quick filter, filters the
     * control to rows equal to 1, and clears the selection. It does nothing for a null control or
     * when no product is marked. The table always comes from getProductList, so addFilterColumn
     * must have added the column to that list first.
     */
    public void filterList(IControl control)
            throws Exception
    {
        if (control == null)
        {
            return;
        }

        if (!this._invalidProductIds.isEmpty())
        {
            DataTable dataTable = getProductList().getDataSource().getItems().getData();
            int columnIndex = dataTable.getColumns().getColumnIndex(BUDGET_CHECK_COLUMN_MAPPING);
            int productIndex = dataTable.getColumns().getColumnIndex("ProductId");
            for (DataRow row : dataTable.getRows())
            {
                row.setValue(columnIndex, Integer.valueOf(0));
                Integer productId = row.getValueAsInt(productIndex);
                if (this._invalidProductIds.contains(productId))
                {
                    row.setValue(columnIndex, Integer.valueOf(1));
                }
            }
            // Because the ids are cleared here, a second call without a new validation leaves the
            // current filter as it is.
            this._invalidProductIds.clear();

            getProductList().getDataSource().clearEditingItems();
            Map<String, Map<FilterOperation, FilterValue>> filterMap = new HashMap<>();
            Map<FilterOperation, FilterValue> validationFilterMap = new HashMap<>();
            FilterValue filterValue = new FilterValue(Integer.valueOf(1));
            // The filter value is not limited to master rows.
            filterValue.setOnlyOnMasterRows(false);
            validationFilterMap.put(FilterOperation.IsEqualTo, filterValue);
            filterMap.put(BUDGET_CHECK_COLUMN_MAPPING, validationFilterMap);

            final IListWithQuickFilter filterSortControl;

            // The MultiRowList's own quick filter is cleared before the budget filter map is set.
            if (control instanceof MultiRowList)
            {
                ((MultiRowList) control).clearQuickFilter();
            }

            if ((control instanceof IListWithQuickFilter))
            {
                filterSortControl = (IListWithQuickFilter) control;
                filterSortControl.setFilterMap(filterMap);
                filterSortControl.applyFilters();
            }

            if ((control instanceof MultiRowList))
            {
                ((MultiRowList) control).getCustomAdapter().clearSelection();
            }
            else if ((control instanceof FilteredTableView))
            {
                FilteredTableView table = (FilteredTableView) control;
                TableViewAdapter adapter = (TableViewAdapter) table.getAdapter();
                adapter.clearSelection();
            }
        }
    }

    /**
     * Keeps the budgets whose type uses exactly the given verification mode, in input order; an
     * empty input gives an empty list.
     */
    public List<Budget> getBudgetNarrowedToVerificationMode(List<Budget> budgets, BudgetVerificationMode budgetVerificationMode)
    {
        List<Budget> result = new ArrayList<>();

        for (Budget budget : budgets)
        {
            BudgetVerificationMode budgetVerificationMod = budget.getBudgetType().getBudgetVerificationMode();
            if (budgetVerificationMod == budgetVerificationMode)
            {
                result.add(budget);
            }
        }

        return result;
    }

    /**
     * Caps a line's quantity by every quantity locking budget that applies to the line, and books
     * the granted amount against those budgets. The line's already settled quantity is added back
     * first. Example: remaining 100, settled 30 and suggested 150 give a remaining of 130 and a
     * result of 130; 100 is subtracted, which leaves 0. If any applicable budget has nothing left,
     * the result is 0 and no budget is changed. prepareLockingBudgetsForSettledDocument must have
     * run first.
     */
    public BigDecimal getMaxQuantityForLine(SettlementDocumentLine line, BigDecimal suggestedQuantity)
            throws Exception
    {
        BigDecimal result = suggestedQuantity;

        BigDecimal lineSettledValue = this._linesSettledQuantity.get(line);
        if (lineSettledValue == null)
        {
            lineSettledValue = BigDecimal.ZERO;
        }

        this._tmpLockingBudgetsQuantity.clear();
        Iterator<Budget> it = this._lockingBudgetsQuantity.keySet().iterator();

        boolean canSet = true;
        while ((canSet) && (it.hasNext()))
        {
            Budget budget = it.next();

            BigDecimal lineValue = lineValueForBudget(budget, line);
            // A budget that gives null or a non-positive value for this line does not apply to it.
            if ((lineValue != null) && (lineValue.signum() > 0))
            {
                BigDecimal remaining;
                if (lineSettledValue.signum() > 0)
                {
                    remaining = this._lockingBudgetsQuantity.get(budget).add(lineSettledValue);
                }
                else
                {
                    remaining = this._lockingBudgetsQuantity.get(budget);
                }

                // The smallest remaining amount among the applicable budgets wins: remaining
                // amounts of 50 and 80 with a suggested 100 give 50.
                if (remaining.signum() > 0)
                {
                    if (remaining.compareTo(result) < 0)
                    {
                        result = remaining;
                    }
                    this._tmpLockingBudgetsQuantity.add(budget);
                }
                else
                {
                    // A zero or negative remaining amount stops the scan, and the budgets gathered
                    // so far are not charged.
                    canSet = false;
                    result = BigDecimal.ZERO;
                }
            }
        }

        if (canSet)
        {
            BigDecimal toSubtract;
            if (lineSettledValue.signum() > 0)
            {
                // Only the part beyond the already settled share is new consumption. It is
                // negative when the result is below the settled amount: settled 30 and a result of
                // 20 add 10 back to each budget.
                toSubtract = result.subtract(lineSettledValue);
            }
            else
            {
                toSubtract = result;
            }

            for (Budget budget : this._tmpLockingBudgetsQuantity)
            {
                BigDecimal remaining = this._lockingBudgetsQuantity.get(budget);
                remaining = remaining.subtract(toSubtract, RoundUtils.RoundMathContext);
                this._lockingBudgetsQuantity.put(budget, remaining);
            }
        }

        this._tmpLockingBudgetsQuantity.clear();

        return result;
    }

    /**
     * Same algorithm as getMaxQuantityForLine, applied to value-measured locking budgets and
     * settled values.
     */
    public BigDecimal getMaxValueForLine(SettlementDocumentLine line, BigDecimal suggestedValue)
            throws Exception
    {
        BigDecimal result = suggestedValue;

        BigDecimal lineSettledValue = this._linesSettledValues.get(line);
        if (lineSettledValue == null)
        {
            lineSettledValue = BigDecimal.ZERO;
        }

        this._tmpLockingBudgetsValues.clear();
        Iterator<Budget> it = this._lockingBudgetsValues.keySet().iterator();

        boolean canSet = true;
        while ((canSet) && (it.hasNext()))
        {
            Budget budget = it.next();

            BigDecimal lineValue = lineValueForBudget(budget, line);
            if ((lineValue != null) && (lineValue.signum() > 0))
            {
                BigDecimal remaining;
                if (lineSettledValue.signum() > 0)
                {
                    remaining = this._lockingBudgetsValues.get(budget).add(lineSettledValue);
                }
                else
                {
                    remaining = this._lockingBudgetsValues.get(budget);
                }

                // Example: remaining 40, nothing settled and a suggested 60 give 40 and leave 0,
                // so the next line that touches this budget gets 0.
                if (remaining.signum() > 0)
                {
                    if (remaining.compareTo(result) < 0)
                    {
                        result = remaining;
                    }
                    this._tmpLockingBudgetsValues.add(budget);
                }
                else
                {
                    canSet = false;
                    result = BigDecimal.ZERO;
                }
            }
        }

        if (canSet)
        {
            BigDecimal toSubtract;
            if (lineSettledValue.signum() > 0)
            {
                toSubtract = result.subtract(lineSettledValue);
            }
            else
            {
                toSubtract = result;
            }

            for (Budget budget : this._tmpLockingBudgetsValues)
            {
                BigDecimal remaining = this._lockingBudgetsValues.get(budget);
                remaining = remaining.subtract(toSubtract, RoundUtils.RoundMathContext);
                this._lockingBudgetsValues.put(budget, remaining);
            }
        }

        this._tmpLockingBudgetsValues.clear();

        return result;
    }

    public MultiRowList getProductList()
    {
        return _productList;
    }

    public void setProductList(MultiRowList productList)
    {
        this._productList = productList;
    }

    public List<Integer> getValidatesBudgetsNOD()
    {
        return this._validatedBudgetsNOD;
    }

    /**
     * Starts a validation pass over all budgets of the fact, which validateBudgets then consumes.
     * The accepted NumberOfDocuments ids are kept.
     */
    public void initializeValidation()
    {
        List<Budget> budgetCollection = this._fact.getBudgetsList();

        this._iterator = budgetCollection.listIterator();

        this._currentBudgetType = null;
        this._proccessingVerification = true;
    }

    /**
     * Starts a validation pass over a budget list chosen by the caller, for example one narrowed
     * by getBudgetNarrowedToVerificationMode.
     */
    public void initializeValidation(List<Budget> budgetsList)
    {
        this._iterator = budgetsList.listIterator();

        this._currentBudgetType = null;
        this._proccessingVerification = true;
    }

    public boolean isProccessingVerification()
    {
        return this._proccessingVerification;
    }

    public void setProccessingVerification(boolean proccessingVerification)
    {
        this._proccessingVerification = proccessingVerification;
    }

    /**
     * Reflects the last validation pass or a dialog answer given after it.
     */
    public boolean isValidationOk()
    {
        return this._validationResult;
    }

    /**
     * Brings the fact's budget logs in line with its budgets. The budgets are made current first,
     * then the existing logs for the fact are loaded. Each budget takes its matching log out of
     * that list and updates it, or creates a log when allowed. Logs still left in the list
     * afterwards that are not included are deleted. Activity-execution budgets, product-dimension
     * budgets and all other budgets each take their own branch.
     */
    public void modifyBudgetLog()
            throws Exception
    {
        // Budgets chosen by the user are reloaded before anything is written.
        if (this._fact.userMustSelectBudget())
        {
            this._fact.reloadBudgetBeforePersist();
        }

        Integer selectedBudgetUseDefinitionId = null;

        if ((this._fact instanceof Document))
        {
            boolean hasBudgets = !this._fact.getBudgetsList().isEmpty();

            Document _document = (Document) this._fact;
            // A document that uses budgets but has none loaded and no selected use definition
            // loads its budget types and budgets now.
            if ((!hasBudgets) && (_document.usesBudgets()) && (_document.getSelectedBudgetUseDefinitionId() == null))
            {
                _document.loadBudgetTypeData();
                _document.loadBudgetData();
                _document.loadOtherBudgetData();
            }
        }
        else if ((this._fact instanceof ConsumerPromotion))
        {
            this._fact.loadOtherBudgetData();
            // The selected use definition id is later copied onto the consumer promotion objects
            // in modifyLogForBudget.
            selectedBudgetUseDefinitionId = ((ConsumerPromotion) this._fact).getSelectedBudgetUseDefinitionId();
        }
        else if ((this._fact instanceof ConsumerPromotionObject))
        {
            ConsumerPromotion consumerPromotion = ((ConsumerPromotionObject) this._fact).getConsumerPromotion();
            selectedBudgetUseDefinitionId = consumerPromotion.getSelectedBudgetUseDefinitionId();
        }

        // This list is consumed: getLogForBudget removes each log it matches, so the logs left
        // after the loop are those no budget claimed.
        List<BudgetLog> logCollectionForFact = getBudgetLogRepository().findLogsForFact(this._fact);
        List<Budget> budgetsList = this._fact.getBudgetsList();

        if (budgetsList != null)
        {
            Iterator<Budget> iterator = budgetsList.iterator();
            while (iterator.hasNext())
            {
                Budget budget = iterator.next();
                BudgetType budgetType = budget.getBudgetType();
                BudgetOperationValueType budgetOperationValueType = budgetType.getBudgetOperationValueType();
                boolean anyProductDimension = budgetType.isAnyProductDimension();
                boolean salesPromotionDimension = budgetType.isSalesPromotionDimension();

                Integer salesPromotionEntityElementId = null;
                BudgetDimensionElementType salesPromotionBudgetDimensionElementType = null;

                if (salesPromotionDimension)
                {
                    Integer budgetSalesPromotionDimensionElementDefinitionId = budget.getBudgetSalesPromotionDimensionElementDefinitionId();
                    BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetSalesPromotionDimensionElementDefinitionId);
                    salesPromotionBudgetDimensionElementType = elementDefinition.getBudgetDimensionElementType();
                    salesPromotionEntityElementId = budget.getSalesPromotionEntityElementId();
                    // When the id is -2, the sales promotion element is resolved from the fact
                    // instead of being read from the budget.
                    if ((salesPromotionEntityElementId != null) && (salesPromotionEntityElementId.intValue() == -2))
                    {
                        salesPromotionEntityElementId = determineSalesPromotionEntityElementId(this._fact, budgetType, budgetSalesPromotionDimensionElementDefinitionId);
                    }
                }

                if (budgetType.getBudgetUseTypeId().equals(BudgetUseType.ActivitiesExecutionOfContract.getValue()))
                {
                    Integer timeEntityElementId = budget.getTimeEntityElementId();

                    // With a time element of -2 on a consumer promotion, one log is written per
                    // categorised time element. Under key -2, each listed activity gets a time
                    // element resolved from that activity; every other key is used directly.
                    if ((timeEntityElementId != null) && (timeEntityElementId.intValue() == -2) && ((this._fact instanceof ConsumerPromotion)))
                    {
                        Map<Integer, List<Integer>> budgetTypeMap = ((ConsumerPromotion) this._fact).getActivityCategorisationByBudgetType().get(budgetType);
                        if (budgetTypeMap != null)
                        {
                            SparseArray<ConsumerPromotionActivity> activities = ((ConsumerPromotion) this._fact).getActivities();
                            if (activities != null)
                            {
                                for (Integer categorisedTimeEntityElementId : budgetTypeMap.keySet())
                                {
                                    if ((categorisedTimeEntityElementId != null) && (categorisedTimeEntityElementId.intValue() == -2))
                                    {
                                        // In this branch both timeEntityElementId and the
                                        // categorised key are -2, so this reads the list stored
                                        // under -2.
                                        for (Integer valueId : budgetTypeMap.get(timeEntityElementId))
                                        {
                                            for (int i = 0; i < activities.size(); i++)
                                            {
                                                ConsumerPromotionActivity consumerPromotionActivity = activities.valueAt(i);
                                                if (consumerPromotionActivity.getConsumerPromotionActivityId().equals(valueId))
                                                {
                                                    Integer activityTimeEntityElementId = determineTimeEntityElementId(consumerPromotionActivity, budgetType, budget.getBudgetTimeDimensionElementDefinitionId());
                                                    modifyLogForConsumerPromotionActivitytBudget(logCollectionForFact, budget, budgetType, budgetOperationValueType, activityTimeEntityElementId);
                                                    // The first activity with the id ends the inner
                                                    // scan.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    else
                                    {
                                        modifyLogForConsumerPromotionActivitytBudget(logCollectionForFact, budget, budgetType, budgetOperationValueType, categorisedTimeEntityElementId);
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        modifyLogForConsumerPromotionActivitytBudget(logCollectionForFact, budget, budgetType, budgetOperationValueType, timeEntityElementId);
                    }
                }
                else if (anyProductDimension)
                {
                    Integer productEntityElementId = budget.getProductEntityElementId();

                    // A product element of -2 expands to every selected product element of the
                    // fact. Products that have a budget of their own with this type are skipped,
                    // since that budget handles them in this loop.
                    if ((productEntityElementId != null) && (productEntityElementId.intValue() == -2))
                    {
                        BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension = budgetType.getDimensionElementDefinitionForProductDimension();
                        List<Integer> productEntityElementIds = this._fact.getSelectedProductEntityElementIds(dimensionElementDefinitionForProductDimension, budgetType.isSalesPromotionDimension(), salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);

                        if (productEntityElementIds != null)
                        {
                            for (Integer entityElementId : productEntityElementIds)
                            {
                                boolean existsBudget = existsBudget(budgetType, entityElementId);
                                if (!existsBudget)
                                {
                                    modifyLogForProductBudget(logCollectionForFact, budget, budgetType, budgetOperationValueType, entityElementId, null);
                                }
                            }
                        }
                    }
                    else if ((productEntityElementId == null) || (this._fact.isProductLineUndeleted(productEntityElementId)) || (budgetType.getDimensionElementTypeFor(BudgetDimensionType.Product) == BudgetDimensionElementType.ProductTypeCategory))
                    {
                        modifyLogForProductBudget(logCollectionForFact, budget, budgetType, budgetOperationValueType, productEntityElementId, selectedBudgetUseDefinitionId);
                    }
                }
                else
                {
                    // Budgets in this branch are matched on their own product and time ids.
                    BudgetLog logForBudget = getLogForBudget(logCollectionForFact, budget, budget.getProductEntityElementId(), budget.getTimeEntityElementId());
                    // Included logs are left as they are; only new logs and logs not yet included
                    // get a new value.
                    boolean changeNeeded = (logForBudget == null) || (!logForBudget.isIncluded());

                    if (logForBudget == null)
                    {
                        boolean createLog = canCreateLog(budgetType);
                        if (createLog)
                        {
                            logForBudget = createLog(budget, budget.getProductEntityElementId(), budget.getTimeEntityElementId());
                        }
                    }

                    if ((changeNeeded) && (logForBudget != null))
                    {
                        BigDecimal value = this._fact.getValueByBudgetOperationValueType(budgetOperationValueType, salesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId, budget, budget.getTimeEntityElementId());
                        modifyLogForBudget(this._fact, budget, logForBudget, value);
                    }
                }
            }
        }

        // Logs that no budget matched and that are not included are marked deleted and persisted.
        Iterator<BudgetLog> logItereator = logCollectionForFact.iterator();
        while (logItereator.hasNext())
        {
            BudgetLog budgetLog = logItereator.next();
            if (!budgetLog.isIncluded())
            {
                budgetLog.setState(EntityState.Deleted);
                getBudgetLogRepository().modify(budgetLog);
            }
        }
    }

    /**
     * Computes the remaining amount of each unlocked Lock-mode budget and splits the budgets into
     * value and quantity maps by measure. For a settlement document, it then charges each line
     * against them in order. A line is recorded as settled only if it fits every applicable
     * budget. A budget without a remaining amount counts as 0 when its type uses the Zero
     * definition and is left out otherwise.
     */
    public void prepareLockingBudgetsForSettledDocument(List<SettlementDocumentLine> lines)
            throws Exception
    {
        // The maps are created on the first call and emptied on later calls, so the scratch lists
        // keep the same instances.
        if (this._lockingBudgetsQuantity == null)
        {
            this._lockingBudgetsQuantity = new HashMap<>();
            this._linesSettledQuantity = new HashMap<>();
            this._tmpLockingBudgetsQuantity = new ArrayList<>();
        }
        else
        {
            this._lockingBudgetsQuantity.clear();
            this._linesSettledQuantity.clear();
        }

        if (this._lockingBudgetsValues == null)
        {
            this._lockingBudgetsValues = new HashMap<>();
            this._linesSettledValues = new HashMap<>();
            this._tmpLockingBudgetsValues = new ArrayList<>();
        }
        else
        {
            this._lockingBudgetsValues.clear();
            this._linesSettledValues.clear();
        }

        List<Budget> budgetCollection = this._fact.getBudgetsList();
        ListIterator<Budget> iterator = budgetCollection.listIterator();

        while (iterator.hasNext())
        {
            Budget budget = iterator.next();

            BudgetType budgetType = budget.getBudgetType();
            if ((!budget.isLocked()) && (budgetType.getBudgetVerificationMode() == BudgetVerificationMode.Lock))
            {
                // The remaining amount is taken from the budget as loaded; charges made by this
                // method live only in the maps.
                BigDecimal remaining = budget.getRemaining();
                boolean isValueMeasure = budgetType.getBudgetMeasure().equals(BudgetMeasure.Value);

                if (remaining != null)
                {
                    if (isValueMeasure)
                    {
                        this._lockingBudgetsValues.put(budget, remaining);
                    }
                    else
                    {
                        this._lockingBudgetsQuantity.put(budget, remaining);
                    }
                }
                else if (budgetType.getBudgetValueDefinitionType() == BudgetValueDefinitionType.Zero)
                {
                    if (isValueMeasure)
                    {
                        this._lockingBudgetsValues.put(budget, BigDecimal.ZERO);
                    }
                    else
                    {
                        this._lockingBudgetsQuantity.put(budget, BigDecimal.ZERO);
                    }
                }
            }
        }

        // Lines are charged only when some locking budget exists and the fact is a settlement
        // document.
        if (((!this._lockingBudgetsQuantity.isEmpty()) || (!this._lockingBudgetsValues.isEmpty())) && ((this._fact instanceof SettlementDocument)))
        {
            for (SettlementDocumentLine line : lines)
            {
                // Example: a budget with 10 remaining and line quantities of 4 and then 8. The
                // first line leaves 6 and is recorded; the second would give -2, so the budget
                // keeps 6 and the second line is not recorded.
                BigDecimal lineQuantity = line.getPseudoQuantity();
                boolean canAddQuantity = true;
                Iterator<Budget> it = this._lockingBudgetsQuantity.keySet().iterator();

                while ((canAddQuantity) && (it.hasNext()))
                {
                    Budget budget = it.next();

                    BigDecimal value = lineValueForBudget(budget, line);
                    if ((value != null) && (value.signum() > 0))
                    {
                        BigDecimal remaining = this._lockingBudgetsQuantity.get(budget);
                        remaining = remaining.subtract(lineQuantity, RoundUtils.RoundMathContext);

                        // A negative result is not stored, but budgets charged earlier for the
                        // same line keep their reduction.
                        if (remaining.signum() >= 0)
                        {
                            this._lockingBudgetsQuantity.put(budget, remaining);
                        }

                        if (remaining.signum() >= 0)
                        {
                            canAddQuantity = true;
                        }
                        else
                        {
                            canAddQuantity = false;
                        }
                    }
                }

                if (canAddQuantity)
                {
                    this._linesSettledQuantity.put(line, lineQuantity);
                }

                BigDecimal lineValue;
                // The line's net or gross settled value is used, depending on the line.
                if (line.isNetto())
                {
                    lineValue = line.getSettledNetValue();
                }
                else
                {
                    lineValue = line.getSettledGrossValue();
                }

                boolean canAddValue = true;
                // Value budgets are charged independently of the quantity outcome, so a line can
                // be settled in one map and not in the other.
                Iterator<Budget> valueIterator = this._lockingBudgetsValues.keySet().iterator();

                while ((canAddValue) && (valueIterator.hasNext()))
                {
                    Budget budget = valueIterator.next();

                    BigDecimal value = lineValueForBudget(budget, line);
                    if (value != null)
                    {
                        if (value.signum() > 0)
                        {
                            BigDecimal remaining = this._lockingBudgetsValues.get(budget);
                            remaining = remaining.subtract(lineValue, RoundUtils.RoundMathContext);
                            if (remaining.signum() >= 0)
                            {
                                this._lockingBudgetsValues.put(budget, remaining);
                            }

                            if (remaining.signum() >= 0)
                            {
                                canAddValue = true;
                            }
                            else
                            {
                                canAddValue = false;
                            }
                        }
                    }
                }

                if (canAddValue)
                {
                    this._linesSettledValues.put(line, lineValue);
                }
            }
        }
    }

    public void setSkipInformationBudget(boolean skipInformationBudget)
    {
        this._skipInformationBudget = skipInformationBudget;
    }

    /**
     * Also replaces the dialog context with the wizard's context.
     */
    public void setWizard(Wizard wizard)
    {
        this._context = wizard.getContext();
        this._wizard = wizard;
    }

    /**
     * Convenience overloads that include NumberOfDocuments budgets without a sales promotion
     * dimension and show dialogs unless told otherwise.
     */
    public boolean validateBudgets(BudgetOperationValueType operationValueType)
            throws Exception
    {
        return validateBudgets(operationValueType, false, true);
    }

    public boolean validateBudgets(BudgetOperationValueType operationValueType, boolean excludeBugdetOperationValueType)
            throws Exception
    {
        return validateBudgets(operationValueType, excludeBugdetOperationValueType, true);
    }

    public boolean validateBudgets(BudgetOperationValueType operationValueType, boolean excludeBugdetOperationValueType, boolean validateNumberOfDocumentsWithoutPromotion)
            throws Exception
    {
        return validateBudgets(operationValueType, excludeBugdetOperationValueType, validateNumberOfDocumentsWithoutPromotion, true);
    }

    /**
     * Validates the budgets left in the iterator set by initializeValidation, in order and grouped
     * by consecutive type. A group collects all of its failures into one message. When a failing
     * group ends, the dialog is shown, or false is returned without a dialog, and the pass stops;
     * the iterator is left for the next call. Locked, filtered-out and accepted NumberOfDocuments
     * budgets are skipped. With a dialog shown, the result is false until a handler changes it.
     */
    public boolean validateBudgets(BudgetOperationValueType operationValueType, boolean excludeBugdetOperationValueType, boolean validateNumberOfDocumentsWithoutPromotion, boolean showDialog)
            throws Exception
    {
        this._validationResult = true;
        boolean typeValid = true;
        SpannableStringBuilder validationErrorInfoBuilder = new SpannableStringBuilder();
        // Holds the verification mode of the previously validated budget. Because it starts at
        // NoVerification, the first budget never closes a group.
        BudgetVerificationMode budgetVerificationMode = BudgetVerificationMode.NoVerification;
        // The loop ends at the first group that fails.
        while ((this._iterator.hasNext()) && (this._validationResult))
        {
            Budget budget = this._iterator.next();

            BudgetType budgetType = budget.getBudgetType();
            BudgetOperationValueType budgetOperationValueType = budgetType.getBudgetOperationValueType();
            Integer budgetId = budget.getBudgetId();

            boolean canValidate;

            // Skips matching types when excluding, otherwise skips all types other than the requested one
            if ((operationValueType != null) && ((operationValueType == budgetOperationValueType) == excludeBugdetOperationValueType))
            {
                canValidate = false;
            }
            else
            {
                // A null operationValueType never reaches the branch above, so every type passes
                // this filter.
                canValidate = true;
            }

            // Document-count budgets without a sales promotion dimension are checked only when the
            // caller asks for them.
            if ((canValidate) && (budgetOperationValueType == BudgetOperationValueType.NumberOfDocuments) && (!budgetType.isSalesPromotionDimension()))
            {
                canValidate = validateNumberOfDocumentsWithoutPromotion;
            }

            if (canValidate)
            {
                // continueVerifyBudget can still drop the budget because of the skip flag, the
                // verification moment or a missing attribute date.
                canValidate = continueVerifyBudget(budgetType);
            }

            if ((!budget.isLocked()) && (canValidate) && (!this._validatedBudgetsNOD.contains(budgetId)))
            {
                // A new type after a verifying budget closes the previous group, and any failure
                // of that group is reported now.
                if ((budgetVerificationMode != BudgetVerificationMode.NoVerification) && ((this._currentBudgetType == null) || (!this._currentBudgetType.equals(budgetType))))
                {
                    if (!typeValid)
                    {
                        if (showDialog)
                        {
                            this._validationResult = showExceededBudgetInformation(validationErrorInfoBuilder, budgetVerificationMode, this._lastBudgetOperationValueType);
                            // Stepping back makes the budget that opened the new group the first
                            // one read on the next call.
                            if ((!this._validationResult) && (this._iterator.hasPrevious()))
                            {
                                this._iterator.previous();
                            }
                        }
                        else
                        {
                            // Without a dialog, the pass ends here and returns false.
                            this._validationResult = false;
                            break;
                        }
                    }

                    // After a failed Lock group the current type is cleared; otherwise the new
                    // type becomes the current one.
                    if ((!this._validationResult) && (budgetVerificationMode == BudgetVerificationMode.Lock))
                    {
                        this._currentBudgetType = null;
                    }
                    else
                    {
                        this._currentBudgetType = budgetType;
                    }

                    typeValid = true;
                    validationErrorInfoBuilder.clear();
                }

                // A type without permission for the structure fails outright with its own error
                // text, which replaces anything collected for the group.
                if (!budgetType.getHasPermissionForStructure())
                {
                    typeValid = false;
                    this._validationResult = false;
                    this._lastBudgetOperationValueType = budgetOperationValueType;
                    validationErrorInfoBuilder.clear();
                    validationErrorInfoBuilder.append(budgetType.getNoPermissionForStructureErrorText());
                }

                // Before this assignment the local variable held the previous budget's mode; from
                // here on it holds this budget's mode.
                budgetVerificationMode = budgetType.getBudgetVerificationMode();

                // Budgets of NoVerification types are not evaluated, and nothing is evaluated once
                // the result is false.
                if ((this._validationResult) && (budgetVerificationMode != BudgetVerificationMode.NoVerification))
                {
                    if (this._currentBudgetType == null)
                    {
                        // The first verifying budget sets the current type when no group is open.
                        this._currentBudgetType = budgetType;
                    }

                    boolean anyProductDimension = budgetType.isAnyProductDimension();
                    boolean salesPromotionDimension = budgetType.isSalesPromotionDimension();

                    Integer salesPromotionEntityElementId = null;
                    BudgetDimensionElementType salesPromotionBudgetDimensionElementType = null;

                    if (salesPromotionDimension)
                    {
                        Integer budgetSalesPromotionDimensionElementDefinitionId = budget.getBudgetSalesPromotionDimensionElementDefinitionId();
                        BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetSalesPromotionDimensionElementDefinitionId);
                        salesPromotionBudgetDimensionElementType = elementDefinition.getBudgetDimensionElementType();

                        salesPromotionEntityElementId = budget.getSalesPromotionEntityElementId();
                        if ((salesPromotionEntityElementId != null) && (salesPromotionEntityElementId.intValue() == -2))
                        {
                            salesPromotionEntityElementId = determineSalesPromotionEntityElementId(this._fact, budgetType, budgetSalesPromotionDimensionElementDefinitionId);
                        }
                    }

                    if (budgetType.getBudgetUseTypeId().equals(BudgetUseType.ActivitiesExecutionOfContract.getValue()))
                    {
                        Integer timeEntityElementId = budget.getTimeEntityElementId();
                        // Same categorisation walk as in modifyBudgetLog; the cast expects a
                        // consumer promotion fact when the time element is -2.
                        if ((timeEntityElementId != null) && (timeEntityElementId.intValue() == -2))
                        {
                            Map<Integer, List<Integer>> budgetTypeMap = ((ConsumerPromotion) this._fact).getActivityCategorisationByBudgetType().get(budgetType);
                            if (budgetTypeMap != null)
                            {
                                SparseArray<ConsumerPromotionActivity> activities = ((ConsumerPromotion) this._fact).getActivities();
                                if (activities != null)
                                {
                                    for (Integer categorisedTimeEntityElementId : budgetTypeMap.keySet())
                                    {
                                        if ((categorisedTimeEntityElementId != null) && (categorisedTimeEntityElementId.intValue() == -2))
                                        {
                                            for (Integer valueId : budgetTypeMap.get(timeEntityElementId))
                                            {
                                                for (int i = 0; i < activities.size(); i++)
                                                {
                                                    ConsumerPromotionActivity consumerPromotionActivity = activities.valueAt(i);
                                                    if (consumerPromotionActivity.getConsumerPromotionActivityId().equals(valueId))
                                                    {
                                                        Integer activityTimeEntityElementId = determineTimeEntityElementId(consumerPromotionActivity, budgetType, budget.getBudgetTimeDimensionElementDefinitionId());
                                                        typeValid = validateActivityByCategorisation(validationErrorInfoBuilder, budget, budgetType, budgetOperationValueType, activityTimeEntityElementId, typeValid, showDialog);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            typeValid = validateActivityByCategorisation(validationErrorInfoBuilder, budget, budgetType, budgetOperationValueType, categorisedTimeEntityElementId, typeValid, showDialog);
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            typeValid = validateActivityByCategorisation(validationErrorInfoBuilder, budget, budgetType, budgetOperationValueType, timeEntityElementId, typeValid, showDialog);
                        }

                        if (!typeValid)
                        {
                            this._lastBudgetOperationValueType = budgetOperationValueType;
                        }
                    }
                    else if (anyProductDimension)
                    {
                        BudgetDimensionElementType dimensionElementTypeForProductDimension = budgetType.getDimensionElementTypeFor(BudgetDimensionType.Product);
                        Integer productEntityElementId = budget.getProductEntityElementId();
                        BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension = budgetType.getDimensionElementDefinitionForProductDimension();

                        // A product element of -2 validates each selected product that has no
                        // budget of its own.
                        if ((productEntityElementId != null) && (productEntityElementId.intValue() == -2))
                        {
                            List<Integer> productEntityElementIds = this._fact.getSelectedProductEntityElementIds(dimensionElementDefinitionForProductDimension, salesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);

                            if (productEntityElementIds != null)
                            {
                                for (Integer entityElementId : productEntityElementIds)
                                {
                                    boolean existsBudget = existsBudget(budgetType, entityElementId);
                                    if (!existsBudget)
                                    {
                                        typeValid = validateProductsByCategorisation(typeValid, validationErrorInfoBuilder, dimensionElementDefinitionForProductDimension, budget, budgetType, budgetOperationValueType, dimensionElementTypeForProductDimension, entityElementId);
                                    }
                                }
                            }
                        }
                        else
                        {
                            typeValid = validateProductsByCategorisation(typeValid, validationErrorInfoBuilder, dimensionElementDefinitionForProductDimension, budget, budgetType, budgetOperationValueType, dimensionElementTypeForProductDimension, productEntityElementId);
                        }

                        if (!typeValid)
                        {
                            this._lastBudgetOperationValueType = budgetOperationValueType;
                        }
                    }
                    else
                    {
                        // Every other budget compares the fact's value for the budget's operation
                        // value type with the remaining amount.
                        BigDecimal value = this._fact.getValueByBudgetOperationValueType(budgetOperationValueType, salesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId, budget, budget.getTimeEntityElementId());

                        BigDecimal budgetValue = getBudgetValue(budget);

                        boolean withinBudget;

                        // A zero value never exceeds, and information types never fail. Example:
                        // remaining 100 with value 120 fails, while value 0 with remaining -5
                        // passes.
                        if ((value.compareTo(BigDecimal.ZERO) != 0) && (budgetValue.compareTo(value) < 0) && (!isInformationBudgetType(budgetType)))
                        {
                            withinBudget = false;
                        }
                        else
                        {
                            withinBudget = true;
                        }

                        if ((!withinBudget) && (showDialog))
                        {
                            // The header is written once per group, by the first failing budget.
                            if (typeValid)
                            {
                                buildHeaderText(validationErrorInfoBuilder, budgetType);
                            }

                            buildDetailsInfoDimension(this._fact, validationErrorInfoBuilder, budgetOperationValueType, value, budgetValue, budgetType, budget.getTimeEntityElementId());

                            // Remembered so that Yes can add this budget to the accepted list.
                            if (budgetOperationValueType == BudgetOperationValueType.NumberOfDocuments)
                            {
                                this._currentBudgetId = budgetId;
                            }

                            this._lastBudgetOperationValueType = budgetOperationValueType;
                        }

                        // One failure makes the whole group invalid.
                        typeValid &= withinBudget;
                    }
                }
            }
        }

        // Reports a failing last group; this is also reached after the loop has ended through the
        // break above.
        if (!typeValid)
        {
            if (showDialog)
            {
                this._validationResult = showExceededBudgetInformation(validationErrorInfoBuilder, budgetVerificationMode, this._lastBudgetOperationValueType);
            }
            else
            {
                this._validationResult = false;
            }
        }

        // Processing stays on while budgets remain, so callers can call again after the user has
        // answered.
        this._proccessingVerification = this._iterator.hasNext();

        return this._validationResult;
    }

    /**
     * Appends the budget amount and the document or contract value for a failing budget of the
     * general kind. NumberOfDocuments budgets add nothing here, so their header is the whole
     * message. Consumer promotion activity budgets with a time dimension also show the period
     * name.
     */
    private void buildDetailsInfoDimension(IBudgetFactSupport fact, SpannableStringBuilder validationErrorInfoBuilder, BudgetOperationValueType budgetOperationValueType, BigDecimal value, BigDecimal budgetValue, BudgetType budgetType, Integer timeEntityElementId)
            throws Exception
    {
        if (budgetOperationValueType != BudgetOperationValueType.NumberOfDocuments)
        {
            validationErrorInfoBuilder.append(BudgetText);
            if (((fact instanceof ConsumerPromotion)) && (budgetType.getBudgetUseTypeId() == BudgetUseType.ActivitiesExecutionOfContract.getValue()) && (budgetType.isTimeDimension()))
            {
                validationErrorInfoBuilder.append(" (");
                validationErrorInfoBuilder.append(getTimePeriodName(budgetType, timeEntityElementId));
                validationErrorInfoBuilder.append(")");
            }
            validationErrorInfoBuilder.append(": ");
            String format;
            switch (budgetOperationValueType)
            {
                case NumberOfProducts:
                case NumberOfDocuments:
                case NumberOfGifts:
                case NumberOfFreebies:
                case NumberOfContract:
                case NumberOfActivity:
                case QuantityOfObjectsOfCategoryForRealization:
                    // Count-type operation values use the NF format and all others the C format.
                    format = "NF";
                    break;
                default:
                    format = "C";
            }
            String stringValue = ValueFormatter.getStringValue(budgetValue, format);
            validationErrorInfoBuilder.append(stringValue);
            validationErrorInfoBuilder.append("\n");
            validationErrorInfoBuilder.append(((fact instanceof ConsumerPromotion) ? ConsumerPromotionValueText : DocumentValueText));
            validationErrorInfoBuilder.append(": ");
            stringValue = ValueFormatter.getStringValue(value, format);
            validationErrorInfoBuilder.append(stringValue);
            validationErrorInfoBuilder.append("\n");
            validationErrorInfoBuilder.append("\n");
        }
    }

    /**
     * Appends one bulleted row for a failing activity budget: the period name in styled text, the
     * budget amount and the excess. Example: a budget of 80 with a value of 100 gives an excess of
     * 20.
     */
    private void buildDetailsInfoForActivityDimension(SpannableStringBuilder validationErrorInfoBuilder, BudgetOperationValueType budgetOperationValueType, BudgetType budgetType, Integer timeEntityElementId, BigDecimal value, BigDecimal budgetValue)
            throws Exception
    {
        SpannableString productDimensionElementName = SpannableString.valueOf(getTimePeriodName(budgetType, timeEntityElementId));
        SpannableTextUtils.setupTextStyle(productDimensionElementName, 1);

        SpannableStringBuilder rowBuilder = new SpannableStringBuilder(productDimensionElementName);

        rowBuilder.append("\n");
        rowBuilder.append(LowerCaseBudgetText);
        rowBuilder.append(": ");
        String format;
        switch (budgetOperationValueType)
        {
            case NumberOfActivity:
                format = "NF";
                break;
            default:
                format = "C";
        }
        String stringValue = ValueFormatter.getStringValue(budgetValue, format);
        rowBuilder.append(stringValue);
        rowBuilder.append(", ");
        rowBuilder.append(ExceededText);
        rowBuilder.append(": ");
        BigDecimal exceeded = value.subtract(budgetValue);
        stringValue = ValueFormatter.getStringValue(exceeded, format);
        rowBuilder.append(stringValue);
        rowBuilder.append("\n\n");

        // The bullet span covers the whole row, including its trailing blank line.
        rowBuilder.setSpan(new BulletSpan(BulletGapWidth), 0, rowBuilder.length(), 33);

        validationErrorInfoBuilder.append(rowBuilder);
    }

    /**
     * Appends one bulleted row for a failing product budget: the product element name, the
     * promotion name when known, the budget amount and the excess, computed as value minus
     * budgetValue.
     */
    private void buildDetailsInfoForPorductDimension(IBudgetFactSupport fact, SpannableStringBuilder validationErrorInfoBuilder, BudgetOperationValueType budgetOperationValueType, BudgetDimensionElementType dimensionElementTypeForProductDimension, Integer featureEntityElementId, Integer productEntityElementId, BudgetDimensionElementType salesPromotionBudgetDimensionElementType, Integer salesPromotionEntityElementId, BigDecimal value, BigDecimal budgetValue)
            throws Exception
    {
        String elementName = fact.getProductDimensionElementName(dimensionElementTypeForProductDimension, featureEntityElementId, productEntityElementId);
        SpannableString productDimensionElementName = SpannableString.valueOf(elementName);
        SpannableTextUtils.setupTextStyle(productDimensionElementName, 1);
        SpannableStringBuilder rowBuilder = new SpannableStringBuilder(productDimensionElementName);

        if ((salesPromotionBudgetDimensionElementType != null) && (salesPromotionEntityElementId != null))
        {
            String promoName = fact.getSalesPromotionDimensionElementName(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
            if (promoName != null)
            {
                rowBuilder.append(" ");
                rowBuilder.append(promoName);
            }
        }

        rowBuilder.append("\n");
        rowBuilder.append(LowerCaseBudgetText);
        rowBuilder.append(": ");
        String format;
        // Unlike the activity row, this switch leaves contract and activity counts to the C
        // format.
        switch (budgetOperationValueType)
        {
            case NumberOfProducts:
            case NumberOfDocuments:
            case NumberOfGifts:
            case NumberOfFreebies:
            case QuantityOfObjectsOfCategoryForRealization:
                format = "NF";
                break;
            default:
                format = "C";
        }
        String stringValue = ValueFormatter.getStringValue(budgetValue, format);
        rowBuilder.append(stringValue);
        rowBuilder.append(", ");
        rowBuilder.append(ExceededText);
        rowBuilder.append(": ");
        BigDecimal exceeded = value.subtract(budgetValue);
        stringValue = ValueFormatter.getStringValue(exceeded, format);
        rowBuilder.append(stringValue);
        rowBuilder.append("\n\n");

        rowBuilder.setSpan(new BulletSpan(BulletGapWidth), 0, rowBuilder.length(), 33);

        validationErrorInfoBuilder.append(rowBuilder);
    }

    /**
     * Writes the group header. Locking NumberOfDocuments types get a document-count message; when
     * the type has a sales promotion dimension, the message names the promotion of a
     * BasicDocument, or uses an empty name otherwise. Every other type gets the generic message
     * with the type name in styled text.
     */
    private void buildHeaderText(SpannableStringBuilder validationErrorInfoBuilder, BudgetType budgetType)
            throws Exception
    {
        BudgetVerificationMode budgetVerificationMode = budgetType.getBudgetVerificationMode();
        if ((budgetType.getBudgetOperationValueType() == BudgetOperationValueType.NumberOfDocuments) && (budgetVerificationMode == BudgetVerificationMode.Lock))
        {
            if (budgetType.isSalesPromotionDimension())
            {
                validationErrorInfoBuilder.append(ExceededTheBudgetNumberOfDocumentsForSalesPromotionText);
                validationErrorInfoBuilder.append("\n");
                String promotionName = "";

                // Facts other than BasicDocument, or a document without a promotion definition,
                // leave the name empty.
                if ((this._fact instanceof BasicDocument))
                {
                    SalesPromotionDefinition salesPromotionDefinition = ((BasicDocument) this._fact).getSalesPromotionDefinition();
                    if (salesPromotionDefinition != null)
                    {
                        promotionName = salesPromotionDefinition.getName();
                    }
                }

                SpannableString name = SpannableString.valueOf(promotionName);
                SpannableTextUtils.setupTextStyle(name, 1);
                validationErrorInfoBuilder.append(name);
                validationErrorInfoBuilder.append(".");
                validationErrorInfoBuilder.append("\n");
                validationErrorInfoBuilder.append(CantRealizeDocumentText);
            }
            else
            {
                validationErrorInfoBuilder.append(ExceededTheBudgetNumberOfDocumentsText);
            }
        }
        else
        {
            validationErrorInfoBuilder.append(ExceededTheBudgetText);
            validationErrorInfoBuilder.append("\n");
            SpannableString name = SpannableString.valueOf(budgetType.getName());
            SpannableTextUtils.setupTextStyle(name, 1);
            validationErrorInfoBuilder.append(name);
            validationErrorInfoBuilder.append("\n");
            validationErrorInfoBuilder.append("\n");
        }
    }

    /**
     * Decides whether a budget type is checked at all in this pass. With the skip flag set,
     * non-Lock types are skipped. Types verified at StatusEntryOrIncriminatingBudget are skipped
     * when the fact has no logs and canCreateLog refuses one. Types whose time comes from a
     * document attribute are skipped while that date is missing, and all other types are checked.
     */
    private boolean continueVerifyBudget(BudgetType budgetType)
            throws Exception
    {
        boolean result = true;

        if ((this._skipInformationBudget) && (budgetType.getBudgetVerificationMode() != BudgetVerificationMode.Lock))
        {
            result = false;
        }
        else
        {
            if (budgetType.getMomentVerificationAvailableBudget().equals(BudgetVerificationMoment.StatusEntryOrIncriminatingBudget))
            {
                List<BudgetLog> logCollectionForFact = getBudgetLogRepository().findLogsForFact(this._fact);
                if ((logCollectionForFact.isEmpty()) && (!canCreateLog(budgetType)))
                {
                    result = false;
                }
                else
                {
                    result = true;
                }
            }
            else if (budgetType.getBudgetTimeDimensionModeId() != null)
            {
                if (budgetType.getBudgetTimeDimensionModeId() == BudgetTimeDimensionMode.DocumentAttributeDate.getValue())
                {
                    if (this._fact.getFactDateFromAttribute(budgetType.getBudgetTimeDimensionAttributeId()) != null)
                    {
                        result = true;
                    }
                    else
                    {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Check column bound to BudgetCheck at the given data index, at level 0, with the
     * exceeded-positions header.
     */
    private IColumnInfo createBudgetCheckColumn(int index)
    {
        CheckColumn column = new CheckColumn();
        column.setColumnId(index);
        column.setWidth(-2);
        column.setHeight(-2);
        column.setLevel(0);
        column.setFieldMapping(BUDGET_CHECK_COLUMN_MAPPING);
        column.setHeader(BudgetExceededPositionsText);

        return column;
    }

    /**
     * Builds an unsaved log for a budget and the fact, not yet included. For a common plan, the
     * budget's id is stored as the plan id and the budget id stays empty. Document, party, time,
     * structure, sales promotion and consumer promotion elements of -2 are resolved from the fact,
     * while the product id is used as passed. modifyLogForBudget fills in the values later.
     */
    private BudgetLog createLog(Budget budget, Integer productEntityElementId, Integer timeEntityElementId)
            throws Exception
    {
        Integer factEntityElementId = this._fact.getFactEntityElementId();
        Integer factEntityId = this._fact.getFactEntityId();
        Integer budgetTypeId = budget.getBudgetTypeId();
        Integer budgetDocumentDimensionElementDefinitionId = budget.getBudgetDocumentDimensionElementDefinitionId();
        Integer budgetTimeDimensionElementDefinitionId = budget.getBudgetTimeDimensionElementDefinitionId();
        Integer budgetPartyDimensionElementDefinitionId = budget.getBudgetPartyDimensionElementDefinitionId();
        Integer budgetProductDimensionElementDefinitionId = budget.getBudgetProductDimensionElementDefinitionId();
        Integer budgetStructureDimensionElementDefinitionId = budget.getBudgetStructureDimensionElementDefinitionId();
        Integer budgetSalesPromotionDimensionElementDefinitionId = budget.getBudgetSalesPromotionDimensionElementDefinitionId();
        Integer budgetConsumerPromotionDimensionElementDefinitionId = budget.getBudgetConsumerPromotionDimensionElementDefinitionId();
        BudgetType budgetType = budget.getBudgetType();
        Integer budgetUseDefinitionId = budgetType.getBudgetUseDefinitionId();

        // Example: a plan id of null and a party element of -2 make a common plan, so a budget
        // with id 12 gives plan id 12 and budget id null.
        boolean isCommonPlan = isCommonPlan(budget);
        Integer budgetPlanId;
        if (isCommonPlan)
        {
            budgetPlanId = budget.getBudgetId();
        }
        else
        {
            budgetPlanId = budget.getBudgetPlanId();
        }

        Integer budgetId;
        if (isCommonPlan)
        {
            budgetId = null;
        }
        else
        {
            budgetId = budget.getBudgetId();
        }

        Integer documentEntityElementId = budget.getDocumentEntityElementId();
        if ((documentEntityElementId != null) && (documentEntityElementId.intValue() == -2))
        {
            documentEntityElementId = determineDocumentEntityElementId(this._fact, budgetType, budgetDocumentDimensionElementDefinitionId);
        }

        Integer partyEntityElementId = budget.getPartyEntityElementId();
        if ((partyEntityElementId != null) && (partyEntityElementId.intValue() == -2))
        {
            partyEntityElementId = determinePartyEntityElementId(this._fact, budgetType, budgetPartyDimensionElementDefinitionId);
        }

        // The time id comes from the caller, so an activity time element that was already resolved
        // is kept.
        if ((timeEntityElementId != null) && (timeEntityElementId.intValue() == -2))
        {
            timeEntityElementId = determineTimeEntityElementId(this._fact, budgetType, budgetTimeDimensionElementDefinitionId);
        }

        Integer structureEntityElementId = budget.getStructureEntityElementId();
        if ((structureEntityElementId != null) && (structureEntityElementId.intValue() == -2))
        {
            structureEntityElementId = determineStructureEntityElementId(this._fact, budgetType, budgetStructureDimensionElementDefinitionId);
        }

        Integer salesPromotionEntityElementId = budget.getSalesPromotionEntityElementId();
        if ((salesPromotionEntityElementId != null) && (salesPromotionEntityElementId.intValue() == -2))
        {
            salesPromotionEntityElementId = determineSalesPromotionEntityElementId(this._fact, budgetType, budgetSalesPromotionDimensionElementDefinitionId);
        }

        Integer consumerPromotionEntityElementId = budget.getConsumerPromotionEntityElementId();
        if ((consumerPromotionEntityElementId != null) && (consumerPromotionEntityElementId.intValue() == -2))
        {
            consumerPromotionEntityElementId = determineConsumerPromotionEntityElementId(this._fact, budgetType, budgetConsumerPromotionDimensionElementDefinitionId);
        }

        Date changeDate = this._fact.getFactCreationDate();

        BudgetLog logForBudget = new BudgetLog();
        logForBudget.setAppUserId(null);
        logForBudget.setBudgetDocumentDimensionElementDefinitionId(budgetDocumentDimensionElementDefinitionId);
        logForBudget.setBudgetId(budgetId);
        logForBudget.setBudgetLogId(null);
        // Information types record an information assignment instead of a use.
        logForBudget.setBudgetOperationType(isInformationBudgetType(budgetType) ? BudgetOperationType.AssignmentInformation : BudgetOperationType.Using);
        logForBudget.setBudgetPartyDimensionElementDefinitionId(budgetPartyDimensionElementDefinitionId);
        logForBudget.setBudgetPlanId(budgetPlanId);
        logForBudget.setBudgetProductDimensionElementDefinitionId(budgetProductDimensionElementDefinitionId);
        logForBudget.setBudgetSalesPromotionDimensionElementDefinitionId(budgetSalesPromotionDimensionElementDefinitionId);
        logForBudget.setBudgetStructureDimensionElementDefinitionId(budgetStructureDimensionElementDefinitionId);
        logForBudget.setBudgetTimeDimensionElementDefinitionId(budgetTimeDimensionElementDefinitionId);
        logForBudget.setBudgetTypeId(budgetTypeId);
        logForBudget.setChangeDate(changeDate);
        logForBudget.setDocumentEntityElementId(documentEntityElementId);
        logForBudget.setEntityElementId(factEntityElementId);
        logForBudget.setEntityId(factEntityId);
        logForBudget.setIncludedDate(null);
        logForBudget.setIsIncluded(false);
        logForBudget.setPartyEntityElementId(partyEntityElementId);
        logForBudget.setProductEntityElementId(productEntityElementId);
        logForBudget.setSalesPromotionEntityElementId(salesPromotionEntityElementId);
        logForBudget.setStructureEntityElementId(structureEntityElementId);
        logForBudget.setTimeEntityElementId(timeEntityElementId);
        logForBudget.setBudgetConsumerPromotionDimensionElementDefinitionId(budgetConsumerPromotionDimensionElementDefinitionId);
        logForBudget.setConsumerPromotionEntityElementId(consumerPromotionEntityElementId);
        logForBudget.setValueAfterChange(null);
        logForBudget.setValueChange(null);
        logForBudget.setBudgetUseDefinitionId(budgetUseDefinitionId);

        return logForBudget;
    }

    /**
     * Resolves the consumer promotion element only for a consumer promotion fact: its definition
     * id for ContractInTime, or its campaign id for PromotionalCampaign. Every other case gives
     * null.
     */
    private Integer determineConsumerPromotionEntityElementId(IBudgetFactSupport fact, BudgetType budgetType, Integer budgetDimensionElementDefinitionId)
    {
        Integer result = null;

        BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetDimensionElementDefinitionId);
        BudgetDimensionElementType dimensionElementType = elementDefinition.getBudgetDimensionElementType();

        if ((fact instanceof ConsumerPromotion))
        {
            ConsumerPromotion consumerPromotion = (ConsumerPromotion) fact;
            if (dimensionElementType == BudgetDimensionElementType.ContractInTime)
            {
                result = consumerPromotion.getConsumerPromotionDefinitionId();
            }
            else if (dimensionElementType == BudgetDimensionElementType.PromotionalCampaign)
            {
                result = consumerPromotion.getConsumerPromotionDefinition().getPromotionalCampaignId();
            }
        }
        return result;
    }

    /**
     * For a DocumentAttribute element backed by an attribute, takes that attribute's value from
     * the fact and casts it to Integer. The result is null when the attribute is missing or the
     * element is of another kind.
     */
    private Integer determineDocumentEntityElementId(IBudgetFactSupport fact, BudgetType budgetType, Integer budgetDimensionElementDefinitionId)
            throws Exception
    {
        Integer result = null;

        BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetDimensionElementDefinitionId);
        BudgetDimensionElementType dimensionElementType = elementDefinition.getBudgetDimensionElementType();

        if (dimensionElementType == BudgetDimensionElementType.DocumentAttribute)
        {
            Integer featureEntityId = elementDefinition.getFeatureEntityId();
            Integer featureEntityElementId = elementDefinition.getFeatureEntityElementId();

            if ((featureEntityId != null) && (featureEntityId.intValue() == EntityType.Attribute.getValue()))
            {
                Map<Integer, AttributeValue> attributes = fact.getFactAttributes();
                if (attributes != null)
                {
                    AttributeValue value = attributes.get(featureEntityElementId);
                    if (value != null)
                    {
                        result = (Integer) value.getValue();
                    }
                }
            }
        }
        return result;
    }

    /**
     * A PartyRole element uses the fact's party role. A PartyCategory element backed by an
     * attribute looks up that role's value of the attribute, and any other kind gives null.
     */
    private Integer determinePartyEntityElementId(IBudgetFactSupport fact, BudgetType budgetType, Integer budgetDimensionElementDefinitionId)
            throws Exception
    {
        Integer result = null;

        BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetDimensionElementDefinitionId);
        BudgetDimensionElementType dimensionElementType = elementDefinition.getBudgetDimensionElementType();

        Integer factPartyRoleId = fact.getFactPartyRoleId();

        if (dimensionElementType == BudgetDimensionElementType.PartyRole)
        {
            result = factPartyRoleId;
        }
        else if (dimensionElementType == BudgetDimensionElementType.PartyCategory)
        {
            Integer featureEntityId = elementDefinition.getFeatureEntityId();
            Integer featureEntityElementId = elementDefinition.getFeatureEntityElementId();

            if ((featureEntityId != null) && (featureEntityId.intValue() == EntityType.Attribute.getValue()))
            {
                if (this._attributeValueRepository == null)
                {
                    this._attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
                }
                result = this._attributeValueRepository.findAttributeOneOfManyValue(featureEntityElementId, EntityType.PartyRole.getValue(), factPartyRoleId);
            }
        }

        return result;
    }

    /**
     * Reads the sales promotion from a document or a settlement line and ignores one marked
     * deleted. It gives the definition id for SalesPromotionType and the campaign id for
     * SalesPromotionCampaign.
     */
    private Integer determineSalesPromotionEntityElementId(IBudgetFactSupport fact, BudgetType budgetType, Integer budgetDimensionElementDefinitionId)
            throws Exception
    {
        Integer result = null;

        BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetDimensionElementDefinitionId);
        BudgetDimensionElementType dimensionElementType = elementDefinition.getBudgetDimensionElementType();

        if ((fact instanceof BasicDocument))
        {
            BasicDocument document = (BasicDocument) fact;
            SalesPromotion salesPromotion = document.getSalesPromotion();

            if ((salesPromotion != null) && (salesPromotion.getState() != EntityState.Deleted))
            {
                if (dimensionElementType == BudgetDimensionElementType.SalesPromotionType)
                {
                    result = salesPromotion.getSalesPromotionDefinitionId();
                }
                else if (dimensionElementType == BudgetDimensionElementType.SalesPromotionCampaign)
                {
                    result = salesPromotion.getContent().getPromotionalCampaignId();
                }
            }
        }
        else if ((fact instanceof SettlementDocumentLine))
        {
            SettlementDocumentLine line = (SettlementDocumentLine) fact;
            SalesPromotion salesPromotion = line.getSalesPromotion();

            if ((salesPromotion != null) && (salesPromotion.getState() != EntityState.Deleted))
            {
                if (dimensionElementType == BudgetDimensionElementType.SalesPromotionType)
                {
                    result = salesPromotion.getSalesPromotionDefinitionId();
                }
                else if (dimensionElementType == BudgetDimensionElementType.SalesPromotionCampaign)
                {
                    result = salesPromotion.getContent().getPromotionalCampaignId();
                }
            }
        }

        return result;
    }

    /**
     * Organisation structure elements are resolved through the repository. In attribute mode this
     * is a permission check; otherwise it is the entry for the fact creator's role. Employee
     * elements use the permission check with -1 in attribute mode and the creator's party role
     * otherwise.
     */
    private Integer determineStructureEntityElementId(IBudgetFactSupport fact, BudgetType budgetType, Integer budgetDimensionElementDefinitionId)
            throws Exception
    {
        Integer result = null;

        BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetDimensionElementDefinitionId);
        BudgetDimensionElementType dimensionElementType = elementDefinition.getBudgetDimensionElementType();

        BudgetRepository budgetRepository = getBudgetRepository();

        Integer factCreatorPartyRoleId = fact.getFactCreatorPartyRoleId();
        if (dimensionElementType == BudgetDimensionElementType.OrgranizationStructure)
        {
            Integer entityElementId = elementDefinition.getEntityElementId();
            if (entityElementId != null)
            {
                if (budgetRepository.isStructureDimensionFromAttributeMode(budgetType))
                {
                    result = budgetRepository.checkOrgStructurePermission(budgetType, fact, entityElementId);
                }
                else
                {
                    result = budgetRepository.getOrgStructureEntryIdForUser(factCreatorPartyRoleId, entityElementId);
                }
            }
        }
        else if (dimensionElementType == BudgetDimensionElementType.Employee)
        {
            if (budgetRepository.isStructureDimensionFromAttributeMode(budgetType))
            {
                result = budgetRepository.checkOrgStructurePermission(budgetType, fact, -1);
            }
            else
            {
                result = factCreatorPartyRoleId;
            }
        }

        return result;
    }

    /**
     * Returns the current application user, or null for a reservation. Information types always
     * get the user; other types get it only when their trigger entry under key 1 lists the fact's
     * status under StatusChange.
     */
    private Integer determineUserId(IBudgetFactSupport fact, BudgetType budgetType)
    {
        Integer appUserId = null;

        if (isInformationBudgetType(budgetType))
        {
            appUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        }
        else
        {
            SparseArray<Map<BudgetUseTriggerType, List<Integer>>> triggersList = budgetType.getTriggersList();
            if (triggersList != null)
            {
                Map<BudgetUseTriggerType, List<Integer>> operationList = triggersList.get(1);
                if (operationList != null)
                {
                    List<Integer> statusList = operationList.get(BudgetUseTriggerType.StatusChange);

                    Integer statusId = fact.getStatusId();
                    if ((statusList != null) && (statusList.contains(statusId)))
                    {
                        appUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
                    }
                }
            }
        }

        return appUserId;
    }

    /**
     * True when the fact already has a budget of this type whose product element id equals
     * entityElementId. Expansions of a -2 product budget use it to leave such products to their
     * own budget. entityElementId must not be null.
     */
    private boolean existsBudget(BudgetType budgetType, Integer entityElementId)
    {
        boolean existsBudget = false;
        List<Budget> budgetsList = this._fact.getBudgetsList();

        if ((budgetsList != null) && (!budgetsList.isEmpty()))
        {
            Iterator<Budget> iterator = budgetsList.iterator();
            // The scan stops at the first match; the else branch keeps the flag false while
            // scanning.
            while ((iterator.hasNext()) && (!existsBudget))
            {
                Budget item = iterator.next();
                BudgetType itemBudgetType = item.getBudgetType();

                Integer productEntityElementId = item.getProductEntityElementId();
                if ((itemBudgetType.equals(budgetType)) && (entityElementId.equals(productEntityElementId)))
                {
                    existsBudget = true;
                }
                else
                {
                    existsBudget = false;
                }
            }
        }

        return existsBudget;
    }

    private BudgetLogRepository getBudgetLogRepository()
            throws Exception
    {
        if (this._budgetLogRepository == null)
        {
            this._budgetLogRepository = (BudgetLogRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.BudgetLog.getValue());
        }

        return this._budgetLogRepository;
    }

    /**
     * Returns the budget's remaining amount. A null remaining becomes zero only when the
     * budget's own type uses the Zero value definition; otherwise null is returned.
     */
    private BigDecimal getBudgetValue(Budget budget)
    {
        BigDecimal budgetValue = budget.getRemaining();
        if ((budgetValue == null) && (budget.getBudgetType().getBudgetValueDefinitionType() == BudgetValueDefinitionType.Zero))
        {
            budgetValue = BigDecimal.ZERO;
        }

        return budgetValue;
    }

    /**
     * Fetched from the repository factory on each call.
     */
    private ConsumerPromotionObjectRepository getConsumerPromotionObjectRepository()
            throws Exception
    {
        return (ConsumerPromotionObjectRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionObject.getValue());
    }

    /**
     * Finds the first log that matches the budget with the given product and time ids and removes
     * it from the list. One log is therefore claimed by at most one budget, and modifyBudgetLog
     * can delete the logs left over.
     */
    private BudgetLog getLogForBudget(List<BudgetLog> logCollectionForFact, Budget budget, Integer productEntityElementId, Integer timeEntityElementId)
    {
        BudgetLog result = null;

        Iterator<BudgetLog> iterator = logCollectionForFact.iterator();
        while ((iterator.hasNext()) && (result == null))
        {
            BudgetLog budgetLog = iterator.next();

            if (isLogForBudget(budgetLog, budget, productEntityElementId, timeEntityElementId))
            {
                result = budgetLog;
                iterator.remove();
            }
        }

        return result;
    }

    /**
     * Lists the consumer promotion objects a log affects. An object fact gives itself. A promotion
     * gives its objects for the operation value type and product element. Any other fact gives
     * null, which skips the object updates.
     */
    private List<ConsumerPromotionObject> getObjectsByFact(IBudgetFactSupport fact, BudgetType budgetType, BudgetOperationValueType operationValueType, BudgetDimensionElementType budgetDimensionElementType, Integer entityElementId)
            throws Exception
    {
        List<ConsumerPromotionObject> result = null;

        if ((fact instanceof ConsumerPromotionObject))
        {
            result = new ArrayList<>();
            result.add((ConsumerPromotionObject) fact);
        }
        else if ((fact instanceof ConsumerPromotion))
        {
            ConsumerPromotion consumerPromotion = (ConsumerPromotion) fact;
            result = consumerPromotion.getObjectsByBudgetOperationValueType(budgetType, operationValueType, budgetDimensionElementType, entityElementId);
        }

        return result;
    }

    /**
     * Display name of a time element. The first non-total Time dimension definition decides the
     * kind: periods are named by the repository, and days are shown as yyyy-MM-dd. The result is
     * empty when no such definition exists or it is of another kind.
     */
    private String getTimePeriodName(BudgetType budgetType, Integer timeEntityElementId)
            throws Exception
    {
        String resultTxt = "";

        List<BudgetDimensionElementDefinition> elementDefinitions = budgetType.getElementsList();
        if (elementDefinitions != null)
        {
            boolean result = false;

            Iterator<BudgetDimensionElementDefinition> iterator = elementDefinitions.iterator();
            TimePeriodRepository timePeriodRepository = (TimePeriodRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.TimePeriod.getValue());
            while ((iterator.hasNext()) && (!result))
            {
                BudgetDimensionElementDefinition elementDefinition = iterator.next();
                Boolean total = elementDefinition.isTotal();
                boolean isTotal;

                // A null total flag counts as not total.
                if ((total != null) && (total))
                {
                    isTotal = true;
                }
                else
                {
                    isTotal = false;
                }

                if ((elementDefinition.getBudgetDimensionType() == BudgetDimensionType.Time) && (!isTotal))
                {
                    result = true;
                }
                else
                {
                    result = false;
                }

                if (result)
                {
                    BudgetDimensionElementType dimensionElementType = elementDefinition.getBudgetDimensionElementType();
                    if (dimensionElementType == BudgetDimensionElementType.Period)
                    {
                        resultTxt = timePeriodRepository.getTimePeriodName(timeEntityElementId);
                    }
                    else if (dimensionElementType == BudgetDimensionElementType.Day)
                    {
                        StringBuilder date = new StringBuilder(timeEntityElementId.toString());
                        // Inserting at 4 and then at 7, where 7 counts the first dash, turns
                        // yyyyMMdd into yyyy-MM-dd.
                        date.insert(4, "-");
                        date.insert(7, "-");
                        resultTxt = date.toString();
                    }
                }
            }
        }
        return resultTxt;
    }

    /**
     * A budget is a common plan when it has no plan id and at least one of its document, party,
     * product, structure, time or sales promotion elements is -2.
     */
    private boolean isCommonPlan(Budget budget)
    {
        Integer budgetPlanId = budget.getBudgetPlanId();

        Integer documentEntityElementId = budget.getDocumentEntityElementId();
        Integer partyEntityElementId = budget.getPartyEntityElementId();
        Integer productEntityElementId = budget.getProductEntityElementId();
        Integer structureEntityElementId = budget.getStructureEntityElementId();
        Integer timeEntityElementId = budget.getTimeEntityElementId();
        Integer salesPromotionEntityElementId = budget.getSalesPromotionEntityElementId();

        return (budgetPlanId == null) && (((documentEntityElementId != null) && (documentEntityElementId.intValue() == -2)) || ((partyEntityElementId != null) && (partyEntityElementId.intValue() == -2)) || ((productEntityElementId != null) && (productEntityElementId.intValue() == -2)) || ((structureEntityElementId != null) && (structureEntityElementId.intValue() == -2)) || ((salesPromotionEntityElementId != null) && (salesPromotionEntityElementId.intValue() == -2)) || ((timeEntityElementId != null) && (timeEntityElementId.intValue() == -2)));
    }

    private boolean isDocumentDimensionEquals(BudgetLog log, Budget budget)
    {
        Integer firstValue = log.getBudgetDocumentDimensionElementDefinitionId();
        Integer secondValue = budget.getBudgetDocumentDimensionElementDefinitionId();

        boolean result = isEquals(firstValue, secondValue);
        if (result)
        {
            Integer entityElementId1 = log.getDocumentEntityElementId();
            Integer entityElementId2 = budget.getDocumentEntityElementId();
            result = isEquals(entityElementId1, entityElementId2);
        }

        return result;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null and a value are not.
     */
    private boolean isEquals(Integer firstValue, Integer secondValue)
    {
        return ((firstValue == null) && (secondValue == null)) || ((firstValue != null) && (firstValue.equals(secondValue)));
    }

    /**
     * Information types have modifiesBudget equal to 0; they are logged with a value of zero and
     * never fail validation.
     */
    private boolean isInformationBudgetType(BudgetType budgetType)
    {
        return budgetType.getModifiesBudget().intValue() == 0;
    }

    /**
     * When both budget ids are set, the log matches by id only. When both are null, it must match
     * on type and on the time, structure, party, product, document and sales promotion dimensions,
     * using the passed product and time ids. When only one is set, there is no match.
     */
    private boolean isLogForBudget(BudgetLog log, Budget budget, Integer productEntityElementId, Integer timeEntityElementId)
    {
        boolean result = false;

        Integer firstBudgetId = log.getBudgetId();
        Integer secondBudgetId = budget.getBudgetId();

        if ((firstBudgetId != null) && (secondBudgetId != null))
        {
            result = firstBudgetId.equals(secondBudgetId);
        }
        else if ((firstBudgetId == null) && (secondBudgetId == null))
        {
            if ((isTypesEquals(log, budget)) && (isTimeDimensionEquals(log, budget, timeEntityElementId)) && (isStructureDimensionEquals(log, budget)) && (isPartyDimensionEquals(log, budget)) && (isProductDimensionEquals(log, budget, productEntityElementId)) && (isDocumentDimensionEquals(log, budget)) && (isSalesPromotionDimensionEquals(log, budget)))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    private boolean isPartyDimensionEquals(BudgetLog log, Budget budget)
    {
        Integer firstValue = log.getBudgetPartyDimensionElementDefinitionId();
        Integer secondValue = budget.getBudgetPartyDimensionElementDefinitionId();

        boolean result = isEquals(firstValue, secondValue);
        if (result)
        {
            Integer entityElementId1 = log.getPartyEntityElementId();
            Integer entityElementId2 = budget.getPartyEntityElementId();
            result = isEquals(entityElementId1, entityElementId2);
        }

        return result;
    }

    private boolean isProductDimensionEquals(BudgetLog log, Budget budget, Integer productEntityElementId)
    {
        Integer firstValue = log.getBudgetProductDimensionElementDefinitionId();
        Integer secondValue = budget.getBudgetProductDimensionElementDefinitionId();

        boolean result = isEquals(firstValue, secondValue);
        if (result)
        {
            Integer entityElementId1 = log.getProductEntityElementId();
            result = isEquals(entityElementId1, productEntityElementId);
        }

        return result;
    }

    private boolean isSalesPromotionDimensionEquals(BudgetLog log, Budget budget)
    {
        Integer firstValue = log.getBudgetSalesPromotionDimensionElementDefinitionId();
        Integer secondValue = budget.getBudgetSalesPromotionDimensionElementDefinitionId();

        boolean result = isEquals(firstValue, secondValue);
        if (result)
        {
            Integer entityElementId1 = log.getSalesPromotionEntityElementId();
            Integer entityElementId2 = budget.getSalesPromotionEntityElementId();
            result = isEquals(entityElementId1, entityElementId2);
        }

        return result;
    }

    private boolean isStructureDimensionEquals(BudgetLog log, Budget budget)
    {
        Integer firstBudgetStructureDimensionElementDefinitionId = log.getBudgetStructureDimensionElementDefinitionId();
        Integer secondBudgetStructureDimensionElementDefinitionId = budget.getBudgetStructureDimensionElementDefinitionId();

        boolean result = isEquals(firstBudgetStructureDimensionElementDefinitionId, secondBudgetStructureDimensionElementDefinitionId);
        if (result)
        {
            Integer structureEntityElementId1 = log.getStructureEntityElementId();
            Integer structureEntityElementId2 = budget.getStructureEntityElementId();
            result = isEquals(structureEntityElementId1, structureEntityElementId2);
        }

        return result;
    }

    private boolean isTimeDimensionEquals(BudgetLog log, Budget budget, Integer timeEntityElementId)
    {
        Integer firstBudgetTimeDimensionElementDefinitionId = log.getBudgetTimeDimensionElementDefinitionId();
        Integer secondBudgetTimeDimensionElementDefinitionId = budget.getBudgetTimeDimensionElementDefinitionId();
        boolean result = isEquals(firstBudgetTimeDimensionElementDefinitionId, secondBudgetTimeDimensionElementDefinitionId);
        if (result)
        {
            Integer timeEntityElementId1 = log.getTimeEntityElementId();
            result = isEquals(timeEntityElementId1, timeEntityElementId);
        }

        return result;
    }

    private boolean isTypesEquals(BudgetLog log, Budget budget)
    {
        Integer firstBudgetTypeId = log.getBudgetTypeId();
        Integer secondBudgetTypeId = budget.getBudgetTypeId();

        // The log is expected to carry a type id.
        boolean result = firstBudgetTypeId.equals(secondBudgetTypeId);
        return result;
    }

    /**
     * Value that one settlement line contributes to a budget, or null when the budget does not
     * apply to it. For a -2 product budget, the line must be undeleted and, with a sales promotion
     * dimension, part of the promotion. Its product or category attribute entry is then used,
     * unless that element has a budget of its own.
     */
    private BigDecimal lineValueForBudget(Budget budget, SettlementDocumentLine line)
            throws Exception
    {
        BigDecimal result = null;

        BudgetType budgetType = budget.getBudgetType();
        BudgetOperationValueType budgetOperationValueType = budgetType.getBudgetOperationValueType();

        boolean anyProductDimension = budgetType.isAnyProductDimension();
        boolean salesPromotionDimension = budgetType.isSalesPromotionDimension();

        Integer salesPromotionEntityElementId = null;
        BudgetDimensionElementType salesPromotionBudgetDimensionElementType = null;

        if (salesPromotionDimension)
        {
            Integer budgetSalesPromotionDimensionElementDefinitionId = budget.getBudgetSalesPromotionDimensionElementDefinitionId();
            BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetSalesPromotionDimensionElementDefinitionId);
            salesPromotionBudgetDimensionElementType = elementDefinition.getBudgetDimensionElementType();

            salesPromotionEntityElementId = budget.getSalesPromotionEntityElementId();
            if ((salesPromotionEntityElementId != null) && (salesPromotionEntityElementId.intValue() == -2))
            {
                // The line itself is passed as the fact, so the promotion is read from the line.
                salesPromotionEntityElementId = determineSalesPromotionEntityElementId(line, budgetType, budgetSalesPromotionDimensionElementDefinitionId);
            }
        }

        if (anyProductDimension)
        {
            BudgetDimensionElementType dimensionElementTypeForProductDimension = budgetType.getDimensionElementTypeFor(BudgetDimensionType.Product);
            Integer productEntityElementId = budget.getProductEntityElementId();

            if ((productEntityElementId != null) && (productEntityElementId.intValue() == -2))
            {
                BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension = budgetType.getDimensionElementDefinitionForProductDimension();
                BudgetDimensionElementType budgetDimensionElementType = dimensionElementDefinitionForProductDimension.getBudgetDimensionElementType();
                Integer entityElementId = null;
                boolean lineUndeleted = line.isLineUndeleted();
                boolean inPromotion = line.isInPromotion(salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
                if ((lineUndeleted) && ((!salesPromotionDimension) || (inPromotion)))
                {
                    // Product-like element kinds use the line's product id; a category uses the
                    // line's value of the defining attribute.
                    switch (budgetDimensionElementType)
                    {
                        case ProductType:
                        case SalesPromotionGifts:
                        case SalesPromotionFreebies:
                        case SalesPromotionProducts:
                            entityElementId = line.getProductId();
                            break;
                        case ProductTypeCategory:
                        {
                            Integer featureEntityId = dimensionElementDefinitionForProductDimension.getFeatureEntityId();
                            if (featureEntityId.intValue() == EntityType.Attribute.getValue())
                            {
                                Integer attributeId = dimensionElementDefinitionForProductDimension.getFeatureEntityElementId();
                                AttributeValue attributeValue = line.getAttributeValue(attributeId);
                                if (attributeValue != null)
                                {
                                    entityElementId = attributeValue.getAttributeEntryId();
                                }
                            }
                        }
                        break;
                    }
                }

                if (entityElementId != null)
                {
                    boolean existsBudget = existsBudget(budgetType, entityElementId);
                    if (!existsBudget)
                    {
                        result = line.getValueByBudgetOperationValueType(budgetType, budgetOperationValueType, dimensionElementTypeForProductDimension, productEntityElementId, salesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
                    }
                }
            }
            else
            {
                result = line.getValueByBudgetOperationValueType(budgetType, budgetOperationValueType, dimensionElementTypeForProductDimension, productEntityElementId, salesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);
            }
        }
        else
        {
            result = line.getValueByBudgetOperationValueType(budgetOperationValueType, salesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId, budget, budget.getTimeEntityElementId());
        }

        return result;
    }

    /**
     * Overload without consumer promotion objects.
     */
    private void modifyLogForBudget(IBudgetFactSupport fact, Budget budget, BudgetLog logForBudget, BigDecimal value)
            throws Exception
    {
        modifyLogForBudget(fact, budget, logForBudget, value, null, null);
    }

    /**
     * Sets the value, the remaining amount after the change, the user and the use definition on a
     * log. It may mark the log deleted, updates the linked consumer promotion objects, and then
     * persists the log. Example: remaining 500 and value 120 give 380 after the change; a null
     * remaining counts as 0 and gives -120.
     */
    private void modifyLogForBudget(IBudgetFactSupport fact, Budget budget, BudgetLog logForBudget, BigDecimal value, List<ConsumerPromotionObject> objects, Integer selectedBudgetUseDefinitionId)
            throws Exception
    {
        BudgetType budgetType = budget.getBudgetType();

        // Information logs carry no value and are included at once.
        if (isInformationBudgetType(budgetType))
        {
            value = BigDecimal.ZERO;
            logForBudget.setIsIncluded(true);
        }

        logForBudget.setValueChange(value);

        BigDecimal remainingValue = budget.getRemaining();

        BigDecimal remaining = BigDecimal.ZERO;
        if (remainingValue != null)
        {
            remaining = remainingValue;
        }

        BigDecimal valueAfterChange = remaining.subtract(value);
        logForBudget.setValueAfterChange(valueAfterChange);

        Integer appUserId = determineUserId(fact, budgetType);
        logForBudget.setAppUserId(appUserId);
        logForBudget.setBudgetUseDefinitionId(budgetType.getBudgetUseDefinitionId());

        // A reservation not yet included is marked deleted when the type's trigger entry under key
        // 2 lists the fact's status.
        if ((appUserId == null) && (!logForBudget.isIncluded()))
        {
            SparseArray<Map<BudgetUseTriggerType, List<Integer>>> triggersList = budgetType.getTriggersList();
            if (triggersList != null)
            {
                Map<BudgetUseTriggerType, List<Integer>> cancelReservationTriggers = triggersList.get(2);
                if (cancelReservationTriggers != null)
                {
                    List<Integer> statusList = cancelReservationTriggers.get(BudgetUseTriggerType.StatusChange);
                    if ((statusList != null) && (statusList.contains(this._fact.getStatusId())))
                    {
                        logForBudget.setState(EntityState.Deleted);
                    }
                }
            }
        }

        if ((objects != null) && (!objects.isEmpty()))
        {
            ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
            boolean logDeleted;

            if (logForBudget.getState() == EntityState.Deleted)
            {
                logDeleted = true;
            }
            else
            {
                logDeleted = false;
            }

            for (ConsumerPromotionObject consumerPromotionObject : objects)
            {
                // An object is rewritten only when its selection differs or the log is deleted; a
                // deleted log clears the object's selection.
                if ((!Binding.objectsEqual(consumerPromotionObject.getSelectedBudgetUseDefinitionId(), selectedBudgetUseDefinitionId)) || (!Binding.objectsEqual(consumerPromotionObject.getSelectedBudgetId(), logForBudget.getBudgetId())) || (logDeleted))
                {
                    consumerPromotionObject.setSelectedBudgetUseDefinitionId(logDeleted ? null : selectedBudgetUseDefinitionId);
                    consumerPromotionObject.setSelectedBudgetId(logDeleted ? null : logForBudget.getBudgetId());
                    consumerPromotionObjectRepository.modify(consumerPromotionObject);
                }
            }
        }

        // Persisted even when marked deleted, so the repository receives that state.
        getBudgetLogRepository().modify(logForBudget);
    }

    /**
     * Claims or creates the log for an activity budget at the given time element and writes the
     * fact's value for that time element.
     */
    private void modifyLogForConsumerPromotionActivitytBudget(List<BudgetLog> logCollectionForFact, Budget budget, BudgetType budgetType, BudgetOperationValueType budgetOperationValueType, Integer timeEntityElementId)
            throws Exception
    {
        BudgetLog logForBudget = getLogForBudget(logCollectionForFact, budget, budget.getProductEntityElementId(), timeEntityElementId);
        boolean changeNeeded = (logForBudget == null) || (!logForBudget.isIncluded());
        if (logForBudget == null)
        {
            boolean createLog = canCreateLog(budgetType);
            if (createLog)
            {
                logForBudget = createLog(budget, budget.getProductEntityElementId(), timeEntityElementId);
            }
        }

        if ((changeNeeded) && (logForBudget != null))
        {
            BigDecimal value = this._fact.getValueByBudgetOperationValueType(budgetOperationValueType, false, null, null, budget, timeEntityElementId);
            modifyLogForBudget(this._fact, budget, logForBudget, value);
        }
    }

    /**
     * Claims or creates the log for one product element of a product budget. It computes the
     * product value with the sales promotion element resolved and passes the affected consumer
     * promotion objects along.
     */
    private void modifyLogForProductBudget(List<BudgetLog> logCollectionForFact, Budget budget, BudgetType budgetType, BudgetOperationValueType budgetOperationValueType, Integer productEntityElementId, Integer selectedBudgetUseDefinitionId)
            throws Exception
    {
        BudgetLog logForBudget = getLogForBudget(logCollectionForFact, budget, productEntityElementId, budget.getTimeEntityElementId());
        boolean changeNeeded = (logForBudget == null) || (!logForBudget.isIncluded());

        if (logForBudget == null)
        {
            boolean createLog = canCreateLog(budgetType);
            if (createLog)
            {
                logForBudget = createLog(budget, productEntityElementId, budget.getTimeEntityElementId());
            }
        }

        if ((changeNeeded) && (logForBudget != null))
        {
            boolean salesPromotionDimension = budgetType.isSalesPromotionDimension();

            Integer salesPromotionEntityElementId = null;
            BudgetDimensionElementType salesPromotionBudgetDimensionElementType = null;

            if (salesPromotionDimension)
            {
                Integer budgetSalesPromotionDimensionElementDefinitionId = budget.getBudgetSalesPromotionDimensionElementDefinitionId();
                BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetSalesPromotionDimensionElementDefinitionId);
                salesPromotionBudgetDimensionElementType = elementDefinition.getBudgetDimensionElementType();

                salesPromotionEntityElementId = budget.getSalesPromotionEntityElementId();
                if ((salesPromotionEntityElementId != null) && (salesPromotionEntityElementId.intValue() == -2))
                {
                    salesPromotionEntityElementId = determineSalesPromotionEntityElementId(this._fact, budgetType, budgetSalesPromotionDimensionElementDefinitionId);
                }
            }

            BudgetDimensionElementType dimensionElementTypeForProductDimension = budgetType.getDimensionElementTypeFor(BudgetDimensionType.Product);
            BigDecimal value = this._fact.getValueByBudgetOperationValueType(budgetType, budgetOperationValueType, dimensionElementTypeForProductDimension, productEntityElementId, salesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);

            List<ConsumerPromotionObject> objects = getObjectsByFact(this._fact, budgetType, budgetOperationValueType, dimensionElementTypeForProductDimension, productEntityElementId);

            modifyLogForBudget(this._fact, budget, logForBudget, value, objects, selectedBudgetUseDefinitionId);
        }
    }

    /**
     * For an attribute-defined product budget, marks every document line that has a quantity and
     * whose product has the given attribute entry. Facts that are not a BasicDocument add nothing.
     */
    private void prepareAttributeInvalidProducts(Integer attributeId, Integer attributeEntryId)
            throws Exception
    {
        if ((this._fact instanceof BasicDocument))
        {
            BasicDocument doc = (BasicDocument) this._fact;
            List<? extends DocumentLine> lines = doc.getDocumentLines();
            ProductRepository repo = (ProductRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Product.getValue());
            List<Integer> ids = repo.getProductsWithAttributeValue(attributeId, attributeEntryId);
            for (DocumentLine line : lines)
            {
                if (line.getQuantity() != null)
                {
                    Integer id = line.getProductId();
                    if (ids.contains(id))
                        this._invalidProductIds.add(id);
                }
            }
        }
    }

    /**
     * Shows the failure message and always returns false; the button handlers set the final result
     * later. Lock mode stops processing and shows an OK-only message, with a modify-document
     * request added unless the failure is a document count. Other modes add a question about
     * continuing and show Yes and No.
     */
    private boolean showExceededBudgetInformation(SpannableStringBuilder validationErrorInfoBuilder, BudgetVerificationMode budgetVerificationMode, BudgetOperationValueType budgetOperationValueType)
            throws Exception
    {
        if (budgetVerificationMode == BudgetVerificationMode.Lock)
        {
            this._proccessingVerification = false;
            if (budgetOperationValueType != BudgetOperationValueType.NumberOfDocuments)
            {
                SpannableString message = SpannableString.valueOf(PleaseModifyTheDocumentText);
                SpannableTextUtils.setupTextStyle(message, 1);
                validationErrorInfoBuilder.append(message);
            }
            showMessage(validationErrorInfoBuilder);
        }
        else
        {
            SpannableString question = SpannableString.valueOf(DoUWantToContinueText);
            SpannableTextUtils.setupTextStyle(question, 1);
            validationErrorInfoBuilder.append(question);
            showQuestion(validationErrorInfoBuilder);
        }

        return false;
    }

    /**
     * OK runs _noClick, so closing the message fails the validation and filters the list.
     */
    private void showMessage(CharSequence message)
            throws Exception
    {
        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(this._context, DescriptionTitle, message, Integer.valueOf(R.drawable.budget_warning_dialog));
        dialog.setCancelButtonText(OkText);
        dialog.setCancelButtonListener(this._noClick);
        dialog.showDialog();
    }

    /**
     * Yes runs _yesClick and No runs _noClick.
     */
    private void showQuestion(CharSequence message)
            throws Exception
    {
        MessageDialog dialog = new MessageDialog();
        dialog.createDialog(this._context, DescriptionTitle, message, Integer.valueOf(R.drawable.budget_warning_dialog));
        dialog.setActionButtonText(YesText);
        dialog.setActionButtonStyle(ButtonStyle.Blue);
        dialog.setActionButtonListener(this._yesClick);
        dialog.setCancelButtonText(NoText);
        dialog.setCancelButtonStyle(ButtonStyle.Grey);
        dialog.setCancelButtonListener(this._noClick);
        dialog.showDialog();
    }

    /**
     * Checks an activity budget at one time element against the fact's value for that element, and
     * information types always pass. On failure with a dialog, it adds the header once per group
     * and a bulleted row with both amounts converted by the budget's multiplier and unit mode. It
     * returns typeValid and-ed with the result.
     */
    private boolean validateActivityByCategorisation(SpannableStringBuilder validationErrorInfoBuilder, Budget budget, BudgetType budgetType, BudgetOperationValueType budgetOperationValueType, Integer timeEntityElementId, boolean typeValid, boolean showDialog)
            throws Exception
    {
        BigDecimal value = this._fact.getValueByBudgetOperationValueType(budgetOperationValueType, false, null, null, budget, timeEntityElementId);
        BigDecimal budgetValue = getBudgetValue(budget);
        boolean isValid;
        if ((budgetValue.compareTo(value) < 0) && (!isInformationBudgetType(budgetType)))
        {
            isValid = false;
        }
        else
        {
            isValid = true;
        }

        if ((!isValid) && (showDialog))
        {
            if (typeValid)
            {
                buildHeaderText(validationErrorInfoBuilder, budgetType);
            }

            BigDecimal multiplier = budget.getMultiplier();
            Integer unitMultiplicationModeId = budget.getUnitMultiplicationModeId();
            UnitMultiplicationMode type;
            if (unitMultiplicationModeId != null)
            {
                type = UnitMultiplicationMode.getType(unitMultiplicationModeId);
            }
            else
            {
                type = null;
            }

            // The conversion only affects the message; the check above used the raw values.
            value = UnitCalculator.quanityFromPseudoQuantity(value, multiplier, type);
            budgetValue = UnitCalculator.quanityFromPseudoQuantity(budgetValue, multiplier, type);

            buildDetailsInfoForActivityDimension(validationErrorInfoBuilder, budgetOperationValueType, budgetType, timeEntityElementId, value, budgetValue);
        }

        typeValid &= isValid;

        return typeValid;
    }

    /**
     * Checks a product budget for one product element. On failure it records the invalid products
     * and adds the header and a bulleted row, whether or not a dialog will be shown. It returns
     * typeValid and-ed with the result.
     */
    private boolean validateProductsByCategorisation(boolean typeValid, SpannableStringBuilder validationErrorInfoBuilder, BudgetDimensionElementDefinition dimensionElementDefinitionForProductDimension, Budget budget, BudgetType budgetType, BudgetOperationValueType budgetOperationValueType, BudgetDimensionElementType dimensionElementTypeForProductDimension, Integer productEntityElementId)
            throws Exception
    {
        boolean salesPromotionDimension = budgetType.isSalesPromotionDimension();

        Integer salesPromotionEntityElementId = null;
        BudgetDimensionElementType salesPromotionBudgetDimensionElementType = null;

        if (salesPromotionDimension)
        {
            Integer budgetSalesPromotionDimensionElementDefinitionId = budget.getBudgetSalesPromotionDimensionElementDefinitionId();
            BudgetDimensionElementDefinition elementDefinition = budgetType.getElementDefinition(budgetSalesPromotionDimensionElementDefinitionId);
            salesPromotionBudgetDimensionElementType = elementDefinition.getBudgetDimensionElementType();

            salesPromotionEntityElementId = budget.getSalesPromotionEntityElementId();
            if ((salesPromotionEntityElementId != null) && (salesPromotionEntityElementId.intValue() == -2))
            {
                salesPromotionEntityElementId = determineSalesPromotionEntityElementId(this._fact, budgetType, budgetSalesPromotionDimensionElementDefinitionId);
            }
        }

        BigDecimal value = this._fact.getValueByBudgetOperationValueType(budgetType, budgetOperationValueType, dimensionElementTypeForProductDimension, productEntityElementId, salesPromotionDimension, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId);

        BigDecimal budgetValue = getBudgetValue(budget);

        boolean isValid;
        if ((budgetValue.compareTo(value) < 0) && (!isInformationBudgetType(budgetType)))
        {
            isValid = false;
        }
        else
        {
            isValid = true;
        }

        if (!isValid)
        {
            if (typeValid)
            {
                buildHeaderText(validationErrorInfoBuilder, budgetType);
            }

            // An attribute-defined element stands for all products with that attribute entry, so
            // the matching document lines are marked; otherwise the element itself is the product
            // id.
            if ((dimensionElementDefinitionForProductDimension.getFeatureEntityId() != null) && (dimensionElementDefinitionForProductDimension.getFeatureEntityId().intValue() == EntityType.Attribute.getValue()))
            {
                prepareAttributeInvalidProducts(dimensionElementDefinitionForProductDimension.getFeatureEntityElementId(), productEntityElementId);
            }
            else if (productEntityElementId != null)
            {
                this._invalidProductIds.add(productEntityElementId);
            }

            BigDecimal multiplier = budget.getMultiplier();
            Integer unitMultiplicationModeId = budget.getUnitMultiplicationModeId();
            UnitMultiplicationMode type;
            if (unitMultiplicationModeId != null)
            {
                type = UnitMultiplicationMode.getType(unitMultiplicationModeId);
            }
            else
            {
                type = null;
            }

            value = UnitCalculator.quanityFromPseudoQuantity(value, multiplier, type);
            budgetValue = UnitCalculator.quanityFromPseudoQuantity(budgetValue, multiplier, type);

            Integer featureEntityElementId = dimensionElementDefinitionForProductDimension.getFeatureEntityElementId();
            buildDetailsInfoForPorductDimension(this._fact, validationErrorInfoBuilder, budgetOperationValueType, dimensionElementTypeForProductDimension, featureEntityElementId, productEntityElementId, salesPromotionBudgetDimensionElementType, salesPromotionEntityElementId, value, budgetValue);
        }

        typeValid &= isValid;

        return typeValid;
    }
}
