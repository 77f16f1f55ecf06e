/*
 * Builds a two-column name/value table that describes one consumer promotion activity for display.
 * getData takes the activity and its promotion type's InitializationMethod from the supplied
 * entity data and creates the columns through the inherited createColumns. It then fills rows in
 * two groups: group 1, under the Duration header, holds either the period and year or the start
 * and end dates. Group 2, under the Details header, holds classified attribute values, quantities,
 * costs and the comment. Initialization methods 1, 2 and 3 share one layout and method 4 uses a
 * shorter one; the inherited createRow and createRowsByClassification helpers add the rows, and
 * the table is wrapped in a Data object.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.Date;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.repository.BaseNameValueRepository;
import mobile.touch.repository.TimePeriodRepository;

/**
 * Repository of consumer promotion activity details.
 */
public class ConsumerPromotionActivityDetailsRepository
        extends BaseNameValueRepository
{
    /**
     * Row labels are resolved once, when the class loads, through the dictionary singleton, each
     * by its identifier with a built-in default text; they serve as row names, and Duration and
     * Details also serve as the group header argument of createRow.
     */
    private static final String ActivityDate = Dictionary.getInstance().translate("c91da52c-a7c1-4152-ae9c-358bb67bd160","Data aktywności", ContextType.UserMessage);
    private static final String BeginDate = Dictionary.getInstance().translate("0697b6e8-45a4-4ab6-89e5-730326db9c0b","Data rozpoczęcia", ContextType.UserMessage);
    private static final String Comment = Dictionary.getInstance().translate("8abad792-0916-43b5-8eba-0435aa8cf532","Komentarz", ContextType.UserMessage);
    private static final String Cost = Dictionary.getInstance().translate("9a9f45e7-51fa-4fd6-b0fd-261bfee50aae","Koszt", ContextType.UserMessage);
    private static final String Details = Dictionary.getInstance().translate("2e0167f5-2b95-4e39-b926-7f26000de3bc","Szczegóły", ContextType.UserMessage);
    private static final String Duration = Dictionary.getInstance().translate("70ac67f9-7101-42e4-ab93-42e6257bb0f3","Czas trwania", ContextType.UserMessage);
    private static final String EndDate = Dictionary.getInstance().translate("e1bbfbf2-ee82-4a27-a2a1-50ba8c03e73e","Data zakończenia", ContextType.UserMessage);
    /**
     * Shown as the end-date value when neither the activity nor its consumer promotion has an end
     * date.
     */
    private static final String NoRestrictionMessage = Dictionary.getInstance().translate("8c45790e-d324-4b4c-a4a3-5a46ec562f85","brak ograniczeń", ContextType.UserMessage);
    private static final String Period = Dictionary.getInstance().translate("e36cf1e9-2246-4110-b4a1-16153251c36d","Period", ContextType.UserMessage);
    private static final String PlannedCost = Dictionary.getInstance().translate("eea586d3-3203-45de-9dc3-ac3c7dc08f21","Planowany koszt", ContextType.UserMessage);
    private static final String PlannedQuantity = Dictionary.getInstance().translate("ce6d8dce-8ed9-4128-9d24-aa51e8c0e22b","Planowana ilość", ContextType.UserMessage);
    private static final String Quantity = Dictionary.getInstance().translate("e641e90f-8e7b-4c87-b351-63ed786244be","Ilość", ContextType.UserMessage);
    private static final String Year = Dictionary.getInstance().translate("b29cdc3c-7295-4c65-815c-2f087bb0f986","Rok", ContextType.UserMessage);

    /**
     * Creates instance of ConsumerPromotionActivityDetailsRepository.
     * @param repositoryIdentity Repository identity.
     */
    public ConsumerPromotionActivityDetailsRepository(RepositoryIdentity repositoryIdentity)
    {
        // No fields of its own are set; the identity is handed to BaseNameValueRepository.
        super(repositoryIdentity);
    }

    /**
     * Gets the data.
     * @param clientRequestInfo Client request information.
     * @param entityData Entity data to be displayed.
     * @param sortManager Data sorting manager.
     * @param filterManager Data filter manager.
     * @return Bindable data object.
     */
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo,
                         EntityData entityData, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        //region Preparation

        //get entity
        Entity consumerPromotionActivityEntity = EntityType.ConsumerPromotionActivity.getEntity();
        // A null here is rejected below, together with a missing initialization method.
        ConsumerPromotionActivity consumerPromotionActivity = (ConsumerPromotionActivity)entityData.getFirstElement(consumerPromotionActivityEntity);

        //get consumer promotion type entity
        Entity consumerPromotionTypeEntity = EntityType.ConsumerPromotionType.getEntity();
        // The initialization method is read from the ConsumerPromotionType field of the same
        // entity data, not from the activity, and it selects the row layout in the switch below.
        EntityField initializationMethodEntityField = new EntityField(consumerPromotionTypeEntity, "InitializationMethod");
        Integer activityInitializationMethod = (Integer)entityData.getValue(initializationMethodEntityField);

        // Both values are required because the switch unboxes the Integer and would fail on null;
        // either missing value raises a LibraryException with a translated error message.
        if (consumerPromotionActivity == null || activityInitializationMethod == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("c3bd0b33-3909-4d4c-bea6-862934925aff",
                    "Nie odnaleziono encji ConsumerPromotionActivity w żądanych danych",
                    ContextType.Error));
        }

        //data object preparation
        DataTable dataTable = new DataTable();
        // Columns must exist before any createRow call adds rows to the table.
        this.createColumns(dataTable, true);

        // Collects every attribute value of the activity, whatever its kind, for
        // createRowsByClassification.
        List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();
        boolean isPeriodic = consumerPromotionActivity.getIsPeriodic();

        //endregion

        switch (activityInitializationMethod)
        {
            // Methods 1 to 3 produce the same rows; any value outside 1 to 4 matches no case, so
            // the returned table has columns but no rows.
            case 1:
            case 2:
            case 3:

                // Group 1 rows describe when the activity runs; the counter is raised to 2 before
                // the detail rows.
                int rowGroup = 1;
                final boolean isSingleDay;

                // An activity without a type entity is treated as multi-day, so it gets both a
                // start row and an end row.
                if (consumerPromotionActivity.getConsumerPromotionActivityTypeEntity() != null &&
                        consumerPromotionActivity.getConsumerPromotionActivityTypeEntity().getIsSingleDay())
                {
                    isSingleDay = true;
                }
                else
                {
                    isSingleDay = false;
                }

                // A periodic activity is described by its time period instead of by dates: a
                // TimePeriodRepository resolves the period id to a name and a year.
                if (isPeriodic)
                {
                    //add period row
                    TimePeriodRepository timePeriodRepository = new TimePeriodRepository(null);
                    this.createRow(dataTable, consumerPromotionActivity, "PeriodId", Period, timePeriodRepository.getTimePeriodName(consumerPromotionActivity.getPeriodId()), null, rowGroup, Duration);

                    //add year row
                    this.createRow(dataTable, consumerPromotionActivity, "Year", Year,  timePeriodRepository.getTimePeriodYear(consumerPromotionActivity.getPeriodId()), null, rowGroup, Duration);
                }
                else
                {
                    // A single-day activity shows one row labelled ActivityDate; otherwise the
                    // same start date is labelled BeginDate and an end row follows. Dates are
                    // formatted with the DS pattern.
                    this.createRow(dataTable, consumerPromotionActivity, "DateStart", isSingleDay ? ActivityDate : BeginDate, ValueFormatter.formatDateValue(consumerPromotionActivity.getDateStart(), "DS"), null, rowGroup, Duration);
                    if (!isSingleDay)
                    {
                        //use the activity end date, falling back to the consumer promotion end date - possibly null
                        Date consumerPromotionActivityDateEnd = consumerPromotionActivity.getDateEnd();

                        // Example: an activity with no end date inside a promotion that has one
                        // shows the promotion's end date; if the promotion is missing or also
                        // lacks an end date, the row shows NoRestrictionMessage instead of a
                        // formatted date.
                        if (consumerPromotionActivityDateEnd == null)
                        {
                            //get consumer promotion
                            ConsumerPromotion consumerPromotion = consumerPromotionActivity.getConsumerPromotion();

                            if (consumerPromotion != null)
                            {
                                consumerPromotionActivityDateEnd = consumerPromotion.getDateEnd();
                            }
                        }

                        this.createRow(dataTable, consumerPromotionActivity, "DateEnd", EndDate,
                                consumerPromotionActivityDateEnd == null ?
                                        NoRestrictionMessage :
                                        ValueFormatter.formatDateValue(consumerPromotionActivityDateEnd, "DS"),
                                null, rowGroup, Duration);
                    }
                }

                // Every row added after this point belongs to group 2.
                rowGroup++;

                // Simple, one-of-many and many-of-many attributes are merged into one list in that
                // order; the map keys are dropped and only the values are kept.
                for (Map.Entry<Integer, AttributeValue> entry : consumerPromotionActivity.getSimpleAttributes().entrySet())
                {
                    attributeValues.add(entry.getValue());
                }
                for (Map.Entry<Integer, ? extends AttributeValue> entry : consumerPromotionActivity.getOneOfManyAttributes().entrySet())
                {
                    attributeValues.add(entry.getValue());
                }
                for (Map.Entry<Integer, ? extends AttributeValue> entry : consumerPromotionActivity.getManyOfManyAttributes().entrySet())
                {
                    attributeValues.add(entry.getValue());
                }

                // The inherited helper builds attribute rows from the activity's attribute entity
                // id and element id, reading the Value field; rowGroup is passed for two
                // parameters, and both receive 2 here.
                this.createRowsByClassification(
                        dataTable,
                        consumerPromotionActivity.getAttributeEntityId(),
                        consumerPromotionActivity.getAttributeEntityElementId(),
                        attributeValues,
                        "Value",
                        rowGroup,
                        rowGroup, Details);

                // Quantity and cost rows appear only when their value is set; quantities are
                // passed unformatted, while costs are formatted with the C pattern.
                if (consumerPromotionActivity.getPlannedQuantity() != null)
                {
                    this.createRow(dataTable, consumerPromotionActivity, "PlannedQuantity", PlannedQuantity, consumerPromotionActivity.getPlannedQuantity(), null, rowGroup, Details);
                }

                if (consumerPromotionActivity.getQuantity() != null)
                {
                    this.createRow(dataTable, consumerPromotionActivity, "Quantity", Quantity, consumerPromotionActivity.getQuantity(), null, rowGroup, Details);
                }

                if (consumerPromotionActivity.getPlannedCost() != null)
                {
                    this.createRow(dataTable, consumerPromotionActivity, "PlannedCost", PlannedCost, ValueFormatter.formatBigDecimalValue(consumerPromotionActivity.getPlannedCost(), "C"), null, rowGroup, Details);
                }

                if (consumerPromotionActivity.getCost() != null)
                {
                    this.createRow(dataTable, consumerPromotionActivity, "Cost", Cost, ValueFormatter.formatBigDecimalValue(consumerPromotionActivity.getCost(), "C"), null, rowGroup, Details);
                }

                // The comment row is added unconditionally, even when the comment is null.
                this.createRow(dataTable, consumerPromotionActivity, "Comment", Comment, consumerPromotionActivity.getComment(), null, rowGroup, Details);

                break;
            // Method 4 does not look at the single-day flag and shows no actual quantity or costs;
            // among the details it keeps only the planned quantity and the comment.
            case 4:

                // rowGroup is declared in the earlier case, but its scope is the whole switch
                // block; its initializer is skipped when control jumps straight here, so it must
                // be assigned before use.
                rowGroup = 1;

                if (isPeriodic)
                {
                    TimePeriodRepository timePeriodRepository = new TimePeriodRepository(null);
                    //add period row
                    this.createRow(dataTable, consumerPromotionActivity, "PeriodId", Period, timePeriodRepository.getTimePeriodName(consumerPromotionActivity.getPeriodId()), null, rowGroup, Duration);

                    //add year row
                    this.createRow(dataTable, consumerPromotionActivity, "Year", Year,  timePeriodRepository.getTimePeriodYear(consumerPromotionActivity.getPeriodId()), null, rowGroup, Duration);
                }
                else
                {
                    // Without the single-day distinction, the start date always carries the
                    // BeginDate label and the end-date row is always added, with the same fallback
                    // to the promotion end date.
                    this.createRow(dataTable, consumerPromotionActivity, "DateStart", BeginDate, ValueFormatter.formatDateValue(consumerPromotionActivity.getDateStart(), "DS"), null, rowGroup, Duration);

                    //use the activity end date, falling back to the consumer promotion end date - possibly null
                    Date consumerPromotionActivityDateEnd = consumerPromotionActivity.getDateEnd();

                    if (consumerPromotionActivityDateEnd == null)
                    {
                        //get consumer promotion
                        ConsumerPromotion consumerPromotion = consumerPromotionActivity.getConsumerPromotion();

                        if (consumerPromotion != null)
                        {
                            consumerPromotionActivityDateEnd = consumerPromotion.getDateEnd();
                        }
                    }

                    this.createRow(dataTable, consumerPromotionActivity, "DateEnd", EndDate,
                            consumerPromotionActivityDateEnd == null ?
                                    NoRestrictionMessage :
                                    ValueFormatter.formatDateValue(consumerPromotionActivityDateEnd, "DS"),
                            null, rowGroup, Duration);
                }

                // From here on the rows belong to group 2, as in the first layout.
                rowGroup++;

                for (Map.Entry<Integer, AttributeValue> entry : consumerPromotionActivity.getSimpleAttributes().entrySet())
                {
                    attributeValues.add(entry.getValue());
                }
                for (Map.Entry<Integer, ? extends AttributeValue> entry : consumerPromotionActivity.getOneOfManyAttributes().entrySet())
                {
                    attributeValues.add(entry.getValue());
                }
                for (Map.Entry<Integer, ? extends AttributeValue> entry : consumerPromotionActivity.getManyOfManyAttributes().entrySet())
                {
                    attributeValues.add(entry.getValue());
                }

                this.createRowsByClassification(
                        dataTable,
                        consumerPromotionActivity.getAttributeEntityId(),
                        consumerPromotionActivity.getAttributeEntityElementId(),
                        attributeValues,
                        "Value",
                        rowGroup,
                        rowGroup, Details);

                if (consumerPromotionActivity.getPlannedQuantity() != null)
                {
                    this.createRow(dataTable, consumerPromotionActivity, "PlannedQuantity", Quantity, consumerPromotionActivity.getPlannedQuantity(), null, rowGroup, Details);
                }

                this.createRow(dataTable, consumerPromotionActivity, "Comment", Comment, consumerPromotionActivity.getComment(), null, rowGroup, Details);
                break;
        }

        // Wraps the filled table as the bindable result; the sort and filter managers are not
        // consulted.
        return new Data(dataTable);
    }
}
