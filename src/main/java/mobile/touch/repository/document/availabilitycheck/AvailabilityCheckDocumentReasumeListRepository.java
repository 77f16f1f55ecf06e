/*
 * Builds a summary table for an availability check document. It reads the document and its list
 * data source from the request's entity data, then walks the data source rows once, tallying each
 * row's availability value and audited answer, both overall and for rows flagged as listing. Two
 * application parameters, looked up by the document's definition id, decide which scopes (overall,
 * listing or both) and which count sections become rows. Each emitted row is a positional record
 * in a fixed ten-column table, and rows of one section share a group id. The audited value, its
 * icon and its text color are filled only when the document asks for the audited answer.
 */
package mobile.touch.repository.document.availabilitycheck;

import zallatia.common.CustomColor;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.DataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;

import neon.core.repository.GenericDataDbRepository;

/**
 * Repository whose getData overrides build the result in memory from the entity data passed in,
 * rather than querying by sort or filter.
 */
public class AvailabilityCheckDocumentReasumeListRepository
        extends GenericDataDbRepository
{
    /**
     * Separator icon for the audit summary rows that carry a ratio; it is static and never
     * cleared, unlike the icon fields below.
     */
    private static final int _separatorDotIconId = 1513;

    /**
     * Labels are translated once, when the class loads, from a dictionary key with a default text,
     * and are shared by every instance; they fill the Name and GroupName columns.
     */
    private static final String UncheckedPostions = Dictionary.getInstance().translate("a48a1288-7d78-4f07-b332-af8ca9b487c8", "Niezbadane", ContextType.UserMessage);
    private static final String UncheckedPercentages = Dictionary.getInstance().translate("36c9c5d5-cd90-4613-b9d6-8a0756f9c452", "% niezbadanych", ContextType.UserMessage);
    private static final String UncheckedInListing = Dictionary.getInstance().translate("d1c87642-cc1b-4623-8547-f11c23914404", "Niezbadane (listing)", ContextType.UserMessage);
    private static final String Unchecked = Dictionary.getInstance().translate("f4c05af4-1e0a-46fe-8593-9b30a54ae0da", "Niezbadane (wszystkie)", ContextType.UserMessage);

    private static final String PresentPositions = Dictionary.getInstance().translate("4319d0c2-6c58-4e06-9aa4-9865415025cc", "Obecne", ContextType.UserMessage);
    private static final String AbsentPostions = Dictionary.getInstance().translate("7e1d95f7-a0b3-48ee-ae05-6255ed94ddd6", "Nieobecne", ContextType.UserMessage);

    private static final String InconsistentInListing = Dictionary.getInstance().translate("f92cc384-1de9-4e34-a83e-6f56f97d94fb", "Niezgodne (listing)", ContextType.UserMessage);
    private static final String Inconsistent = Dictionary.getInstance().translate("9d655653-ce88-4f76-8f13-7402a26f0349", "Niezgodne (wszystkie)", ContextType.UserMessage);
    private static final String ConsistentInListing = Dictionary.getInstance().translate("d8ca1101-c75d-47ea-9e6a-61b45245a08b", "Zgodne (listing)", ContextType.UserMessage);
    private static final String Consistent = Dictionary.getInstance().translate("af877025-9745-4c35-a703-8c9bc95d230e", "Zgodne (wszystkie)", ContextType.UserMessage);

    /**
     * Group name for every row of the first group (group id 1), the consistency summary.
     */
    private static final String AuditVisitSummary = Dictionary.getInstance().translate("2563fb03-1b2e-41ba-b1e5-a2633ba43f40", "Podsumowanie badania kontrolnego", ContextType.UserMessage);

    private static final String ForCheck = Dictionary.getInstance().translate("20a05d6e-b7e1-4365-932f-44d0147fd666", "Do zbadania", ContextType.UserMessage);

    /**
     * In sections after the summary, these two labels go into the Name column to tell scope apart,
     * while the section label goes into GroupName.
     */
    private static final String ForListings = Dictionary.getInstance().translate("f41ac625-1846-42cf-915a-15f81b77c5b1", "Dla listingu", ContextType.UserMessage);
    private static final String AllAsortment = Dictionary.getInstance().translate("cecf8beb-24b0-4cf5-bdd8-f92340965865", "Dla całości asortymentu", ContextType.UserMessage);

    /**
     * Icons and color for the audited Value2 cell; getData copies them into locals and may null
     * the locals, so these fields keep their values across calls.
     */
    private Integer _imageToastIconId = 1782;
    private Integer _separatorLineIconId = 1337;
    private Integer _auditedTextColor = CustomColor.QuickFilterValueColor;

    public AvailabilityCheckDocumentReasumeListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    //<editor-fold desc="public methods">
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
            throws Exception
    {
        // The document is taken from the availability check entity, or else from the generic
        // document entity if that object is of the availability check type.
        AvailabilityCheckDocument availabilityDocument = this.getAvailabilityDocument(entityData);
        DataSource dataSource = this.getListDataSource(entityData);

        // Both inputs are required; without either, a LibraryException with a translated message
        // ends the call before any table is built.
        if (availabilityDocument == null || dataSource == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("c3bd0b33-3909-4d4c-bea6-862934925aff", "Nie odnaleziono encji AvailabilityCheckDocument w żądanych danych", ContextType.Error));
        }

        DataTable dataTable = new DataTable();
        DataColumnCollection columns = this.createColumns();
        // This flag decides whether the audited counters exist at all and whether audited cells
        // get icons and color.
        boolean isControlEmployerVisibilityAnswerInAuditVisit = availabilityDocument.isControlEmployerVisibilityAnswerInAuditVisit();
        // The locals shadow the fields on purpose, so the clearing done inside the row loop
        // affects only this call's output.
        Integer _imageToastIconId = this._imageToastIconId;
        Integer _separatorLineIconId = this._separatorLineIconId;
        Integer _auditedTextColor = this._auditedTextColor;

        dataTable.loadColumns(columns);

        // Consistency counters are floats because they are divided into ratios further down.
        float consistentCount = 0;
        float consistentInListingCount = 0;
        float inconsistentCount = 0;
        float inconsistentInListingCount = 0;
        float uncheckedCount = 0;
        float uncheckedInListingCount = 0;

        // Counters by availability value alone: null counts as unchecked, 1 as present, any other
        // value as absent.
        Integer present = 0;
        Integer absent = 0;
        Integer unchecked = 0;
        Integer presentInListing = 0;
        Integer absentInListing = 0;
        Integer uncheckedInListing = 0;

        // With the audited answer off these start as null and stay null, because the increments
        // below run only when the flag is on; the rows then show an empty Value2.
        Integer auditedPresent = isControlEmployerVisibilityAnswerInAuditVisit ? 0 : null;
        Integer auditedAbsent = isControlEmployerVisibilityAnswerInAuditVisit ? 0 : null;
        Integer auditedUnchecked = isControlEmployerVisibilityAnswerInAuditVisit ? 0 : null;

        Integer auditedPresentInListing = isControlEmployerVisibilityAnswerInAuditVisit ? 0 : null;
        Integer auditedAbsentInListing = isControlEmployerVisibilityAnswerInAuditVisit ? 0 : null;
        Integer auditedUncheckedInListing = isControlEmployerVisibilityAnswerInAuditVisit ? 0 : null;

        DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

        if (dataRowCollection != null)
        {
            // Column positions are looked up once by name, before the loop, and reused for every
            // row.
            int availabilityColumnIndex = dataRowCollection.getColumnIndex("Availability");
            int auditedAvailabilityColumnIndex = dataRowCollection.getColumnIndex("AuditedAvailability");
            int isListingColumnIndex = dataRowCollection.getColumnIndex("IsListing");

            for (DataRow row : dataRowCollection)
            {
                Integer availability = row.getValueAsInt(availabilityColumnIndex);
                Integer auditedAvailability = row.getValueAsInt(auditedAvailabilityColumnIndex);
                Boolean isListing = row.getValueAsBoolean(isListingColumnIndex);

                // the audited answer is mapped to the same 1/0 form as the availability value
                auditedAvailability = (auditedAvailability == null) ? null : auditedAvailability == 1704 ? 1 : 0;

                // A row counts as consistent or inconsistent only when both values are present; if
                // either is missing it counts as unchecked here. For example, availability 1 with
                // an audited answer of 1704 maps to 1 and is consistent, while availability 0 with
                // any other non-null audited answer maps to 0 and is also consistent.
                if (availability != null && auditedAvailability != null)
                {
                    if (availability.equals(auditedAvailability))
                    {
                        ++consistentCount;
                        if (isListing)
                        {
                            ++consistentInListingCount;
                        }
                    }
                    else
                    {
                        ++inconsistentCount;
                        if (isListing)
                        {
                            ++inconsistentInListingCount;
                        }
                    }
                }
                else
                {
                    ++uncheckedCount;
                    if (isListing)
                    {
                        ++uncheckedInListingCount;
                    }
                }

                // This tally is independent of the one above, so one row can land in several
                // counters: availability 1 with no audited answer adds to present and also to
                // uncheckedCount.
                if (availability == null)
                {
                    ++unchecked;
                    if (isListing)
                    {
                        ++uncheckedInListing;
                    }
                }
                else if (availability.equals(1))
                {
                    ++present;
                    if (isListing)
                    {
                        ++presentInListing;
                    }
                }
                else
                {
                    ++absent;
                    if (isListing)
                    {
                        ++absentInListing;
                    }
                }

                // Third tally, on the mapped audited value, kept only when the document asks for
                // the audited answer.
                if (isControlEmployerVisibilityAnswerInAuditVisit)
                {
                    if (auditedAvailability == null)
                    {
                        ++auditedUnchecked;
                        if (isListing)
                        {
                            ++auditedUncheckedInListing;
                        }
                    }
                    else if (auditedAvailability.equals(1))
                    {
                        ++auditedPresent;
                        if (isListing)
                        {
                            ++auditedPresentInListing;
                        }
                    }
                    else
                    {
                        ++auditedAbsent;
                        if (isListing)
                        {
                            ++auditedAbsentInListing;
                        }
                    }
                }
                else
                {
                    // When the audited answer is off, the local icon ids and color are cleared so
                    // audited cells get no icon and no color; repeating this per row has the same
                    // effect, and with no rows the locals keep the field values.
                    _auditedTextColor = _imageToastIconId = _separatorLineIconId = null;
                }
            }
        }

        // Scope flags: overall products, listing products, or both.
        boolean showAllProduct, showInListing;
        showAllProduct = showInListing = false;

        AppParameterValueManager instance = AppParameterValueManager.getInstance();
        // Parameter 72 selects the scope by one of three values (both, overall only, listing
        // only); if it is absent or holds any other value both flags stay false, and since every
        // row below needs one of them, the table is returned with columns but no rows.
        IAppParameterValue paramValue = instance.getAppParameterValue(72, availabilityDocument.getDocumentDefinitionId());

        if (paramValue != null && paramValue.hasValue())
        {
            if (paramValue.getValueAsInt() == -2974)
            {
                showInListing = showAllProduct = true;
            }
            else if (paramValue.getValueAsInt() == -2972)
            {
                showAllProduct = true;
            }
            else if (paramValue.getValueAsInt() == -2973)
            {
                showInListing = true;
            }
        }
        // Section flags, each of which switches on one group of rows.
        boolean showPresent, showAbsent, showUnchecked, showForCheck, showUncheckedPercentage;
        showPresent = showAbsent = showUnchecked = showForCheck = showUncheckedPercentage = false;

        // Parameter 71 holds a list of codes; each code switches one section on independently, so
        // any combination, including none, is possible.
        IAppParameterValue paramValueSection = instance.getAppParameterValue(71, availabilityDocument.getDocumentDefinitionId());

        if (paramValueSection != null && paramValueSection.hasValue())
        {
            List<Integer> values = paramValueSection.getIntValues();

            if (values.contains(-3001))
            {
                showPresent = true;
            }
            if (values.contains(-3002))
            {
                showAbsent = true;
            }
            if (values.contains(-3003))
            {
                showUnchecked = true;
            }
            if (values.contains(-3004))
            {
                showForCheck = true;
            }
            if (values.contains(-3005))
            {
                showUncheckedPercentage = true;
            }
        }

        // Ratios leave unchecked rows out of the base: with 3 consistent and 1 inconsistent rows
        // the results are 0.75 and 0.25. The zero check keeps the value at BigDecimal.ZERO when
        // nothing was compared, instead of dividing by zero.
        BigDecimal consistenPercentage = BigDecimal.ZERO;
        if (consistentCount + inconsistentCount > 0)
        {
            consistenPercentage = new BigDecimal(consistentCount / (consistentCount + inconsistentCount));
        }

        BigDecimal inconsistentPercentage = BigDecimal.ZERO;
        if (consistentCount + inconsistentCount > 0)
        {
            inconsistentPercentage = new BigDecimal(inconsistentCount / (consistentCount + inconsistentCount));
        }

        // Same ratios restricted to listing rows, with the same zero guard.
        BigDecimal consistentInListingPercentage = BigDecimal.ZERO;
        if (consistentInListingCount + inconsistentInListingCount > 0)
        {
            consistentInListingPercentage = new BigDecimal(consistentInListingCount / (consistentInListingCount + inconsistentInListingCount));
        }

        BigDecimal inconsistentInListingPercentage = BigDecimal.ZERO;
        if (consistentInListingCount + inconsistentInListingCount > 0)
        {
            inconsistentInListingPercentage = new BigDecimal(inconsistentInListingCount / (consistentInListingCount + inconsistentInListingCount));
        }

        // The summary rows below all use group 1; each later section that is shown takes the next
        // id.
        int groupId = 1;

        if (showAllProduct)
        {
            this.createRow(dataTable, Consistent, consistentCount, consistenPercentage, groupId, AuditVisitSummary, _separatorDotIconId, null, "I", "P", null);
        }
        if (showInListing)
        {
            this.createRow(dataTable, ConsistentInListing, consistentInListingCount, consistentInListingPercentage, groupId, AuditVisitSummary, _separatorDotIconId, null, "I", "P", null);
        }
        if (showAllProduct)
        {
            this.createRow(dataTable, Inconsistent, inconsistentCount, inconsistentPercentage, groupId, AuditVisitSummary, _separatorDotIconId, null, "I", "P", null);
        }
        if (showInListing)
        {
            this.createRow(dataTable, InconsistentInListing, inconsistentInListingCount, inconsistentInListingPercentage, groupId, AuditVisitSummary, _separatorDotIconId, null, "I", "P", null);
        }
        // Unchecked summary rows carry only a count, with no ratio, icon or Value2 format.
        if (showAllProduct)
        {
            this.createRow(dataTable, Unchecked, uncheckedCount, null, groupId, AuditVisitSummary, null, null, "I", null, null);
        }
        if (showInListing)
        {
            this.createRow(dataTable, UncheckedInListing, uncheckedInListingCount, null, groupId, AuditVisitSummary, null, null, "I", null, null);
        }
        // groupId rises only for a section that is shown, so ids stay consecutive: with present
        // off and absent on, the absent rows get group 2.
        if (showPresent)
        {
            ++groupId;

            if (showAllProduct)
            {
                // Value1 is the count from the document's availability values and Value2 the count
                // from the audited answers, which is null when those answers are off.
                this.createRow(dataTable, AllAsortment, present, auditedPresent, groupId, PresentPositions, _separatorLineIconId, _imageToastIconId, null, null, _auditedTextColor);
            }
            if (showInListing)
            {
                this.createRow(dataTable, ForListings, presentInListing, auditedPresentInListing, groupId, PresentPositions, _separatorLineIconId, _imageToastIconId, null, null, _auditedTextColor);
            }
        }
        if (showAbsent)
        {
            ++groupId;

            if (showAllProduct)
            {
                this.createRow(dataTable, AllAsortment, absent, auditedAbsent, groupId, AbsentPostions, _separatorLineIconId, _imageToastIconId, null, null, _auditedTextColor);
            }
            if (showInListing)
            {
                this.createRow(dataTable, ForListings, absentInListing, auditedAbsentInListing, groupId, AbsentPostions, _separatorLineIconId, _imageToastIconId, null, null, _auditedTextColor);
            }
        }
        if (showUnchecked)
        {
            ++groupId;

            if (showAllProduct)
            {
                this.createRow(dataTable, AllAsortment, unchecked, auditedUnchecked, groupId, UncheckedPostions, _separatorLineIconId, _imageToastIconId, null, null, _auditedTextColor);
            }
            // Unlike the overall row, the listing row of this section also requires the audited
            // answer flag.
            if (showInListing && isControlEmployerVisibilityAnswerInAuditVisit)
            {
                this.createRow(dataTable, ForListings, uncheckedInListing, auditedUncheckedInListing, groupId, UncheckedPostions, _separatorLineIconId, _imageToastIconId, null, null, _auditedTextColor);
            }
        }

        // Every row falls into exactly one of present, absent or unchecked, so forCheck equals the
        // number of data source rows. The audited totals are summed only when the flag is on,
        // since their parts are null otherwise.
        Integer forCheck = present + absent + unchecked;
        Integer forCheckInListing = presentInListing + absentInListing + uncheckedInListing;
        Integer auditedToCheck = isControlEmployerVisibilityAnswerInAuditVisit ? auditedPresent + auditedAbsent + auditedUnchecked : null;
        Integer auditedToCheckInListing = isControlEmployerVisibilityAnswerInAuditVisit ? auditedPresentInListing + auditedAbsentInListing + auditedUncheckedInListing : null;

        if (showForCheck)
        {
            ++groupId;

            if (showAllProduct)
            {
                this.createRow(dataTable, AllAsortment, forCheck, auditedToCheck, groupId, ForCheck, _separatorLineIconId, _imageToastIconId, null, null, _auditedTextColor);
            }
            // As with unchecked positions, the listing row here needs the audited answer flag as
            // well as the listing scope.
            if (showInListing && isControlEmployerVisibilityAnswerInAuditVisit)
            {
                this.createRow(dataTable, ForListings, forCheckInListing, auditedToCheckInListing, groupId, ForCheck, _separatorLineIconId, _imageToastIconId, null, null, _auditedTextColor);
            }
        }

        // The unchecked share is unchecked divided by all rows, computed in double to avoid
        // integer division; for example, 2 unchecked out of 8 gives 0.25. An empty base leaves it
        // at zero.
        if (showUncheckedPercentage)
        {
            BigDecimal uncheckedPercentage = BigDecimal.ZERO;
            if (forCheck > 0)
            {
                uncheckedPercentage = new BigDecimal((double) unchecked / forCheck);
            }

            BigDecimal uncheckedInListingPercentage = BigDecimal.ZERO;
            if (forCheckInListing > 0)
            {
                uncheckedInListingPercentage = new BigDecimal((double) uncheckedInListing / forCheckInListing);
            }

            // The audited share stays null, not zero, when the flag is off or the audited total is
            // zero, so its cell is empty.
            BigDecimal AuditedUncheckedPercentage = null;
            if (auditedToCheck != null && auditedToCheck > 0 && isControlEmployerVisibilityAnswerInAuditVisit)
            {
                AuditedUncheckedPercentage = new BigDecimal((double) auditedUnchecked / auditedToCheck);
            }

            BigDecimal auditedUncheckedInListingPercentage = null;
            if (auditedToCheckInListing != null && auditedToCheckInListing > 0 && isControlEmployerVisibilityAnswerInAuditVisit)
            {
                auditedUncheckedInListingPercentage = new BigDecimal((double) auditedUncheckedInListing / auditedToCheckInListing);
            }

            // The id is raised after the ratios are computed but still only when this section is
            // shown.
            ++groupId;

            if (showAllProduct)
            {
                // Both values here are ratios, so both columns get the P format code.
                this.createRow(dataTable, AllAsortment, uncheckedPercentage, AuditedUncheckedPercentage, groupId, UncheckedPercentages, _separatorLineIconId, _imageToastIconId, "P", "P", _auditedTextColor);
            }
            if (showInListing)
            {
                this.createRow(dataTable, ForListings, uncheckedInListingPercentage, auditedUncheckedInListingPercentage, groupId, UncheckedPercentages, _separatorLineIconId, _imageToastIconId, "P", "P", _auditedTextColor);
            }
        }

        // The filled table is wrapped as the IData result.
        IData resultDt = new Data(dataTable);
        return resultDt;
    }

    /**
     * The short overload delegates with null sort and filter managers.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        return this.getData(clientInformation, entityData, null, null);
    }
    // </editor-fold>

    //<editor-fold desc="private methods">
    private DataColumnCollection createColumns()
    {
        // Column order must match the order in which createRow adds its values, because the row is
        // loaded positionally from an array.
        DataColumnCollection columns = new DataColumnCollection();
        DataColumn nameColumn = new DataColumn("Name");
        columns.add(nameColumn);
        DataColumn value1Column = new DataColumn("Value1");
        columns.add(value1Column);
        DataColumn value2Column = new DataColumn("Value2");
        columns.add(value2Column);
        DataColumn groupIdColumn = new DataColumn("GroupId");
        columns.add(groupIdColumn);
        DataColumn groupNameColumn = new DataColumn("GroupName");
        columns.add(groupNameColumn);
        DataColumn separatorIconColumn = new DataColumn("SeparatorIcon");
        columns.add(separatorIconColumn);
        DataColumn imageIconColumn = new DataColumn("ImageIcon");
        columns.add(imageIconColumn);
        DataColumn formatValue1Column = new DataColumn("FormatValue1");
        columns.add(formatValue1Column);
        DataColumn formatValue2Column = new DataColumn("FormatValue2");
        columns.add(formatValue2Column);
        DataColumn value2TextColorColumn = new DataColumn("Value2TextColor");
        columns.add(value2TextColorColumn);
        return columns;
    }

    /**
     * Adds one table row whose values follow the column order set by createColumns: name, two
     * values, group id and name, two icon ids, two format codes and the Value2 text color.
     */
    private void createRow(DataTable dataTable, String name, Object value1, Object value2, int groupId, String groupName, Integer separatorIconId, Integer imageIconId, String value1Formater, String value2Formater, Integer value2TextColor)
    {
        List<Object> entityValues = new ArrayList<Object>();

        entityValues.add(name);
        entityValues.add(value1);
        entityValues.add(value2);
        entityValues.add(groupId);
        entityValues.add(groupName);
        entityValues.add(separatorIconId);
        entityValues.add(imageIconId);
        entityValues.add(value1Formater);
        entityValues.add(value2Formater);
        entityValues.add(value2TextColor);

        // The list becomes an array in insertion order, so each argument lands in the column at
        // the same position.
        dataTable.loadDataRow(entityValues.toArray());
    }

    private AvailabilityCheckDocument getAvailabilityDocument(
            EntityData entityData)
    {
        // The specific availability check entity is tried first; the generic document entity is
        // the fallback, and null is returned when neither yields an availability check document.
        Entity entity = EntityType.AvailabilityCheckDocument.getEntity();

        AvailabilityCheckDocument availabilityDocument = (AvailabilityCheckDocument) entityData.getFirstElement(entity);

        if (availabilityDocument == null)
        {
            entity = EntityType.Document.getEntity();

            Document document = (Document) entityData.getFirstElement(entity);

            if (document instanceof AvailabilityCheckDocument)
            {
                availabilityDocument = (AvailabilityCheckDocument) document;
            }
        }

        return availabilityDocument;
    }

    private DataSource getListDataSource(EntityData entityData) throws LibraryException
    {
        // The list's DataSource is stored as the DataSource value of the list properties entity
        // and is cast on return.
        Entity entity = EntityType.ListProperties.getEntity();

        return (DataSource) entityData.getValue(entity, "DataSource");
    }
    //</editor-fold>
}
