/*
 * Builds a one-row summary table of a document's header data for display, followed by one quantity
 * column per unit. getData picks which document to read: the requested one, or its related
 * availability-check document when the requested definition id differs. It then prepares the unit
 * map from the list's column layout and hands off to createData. createData asks createColumns for
 * the column set, then appends values in the same order, calling calculateQuantityInUnit to fill
 * the per-unit totals. Both the unit columns and the unit values come from the shared _unitMap,
 * which keeps them matched.
 */
package mobile.touch.repository.document;

import android.annotation.SuppressLint;

import zallatia.common.FilterManager;
import zallatia.common.IColumnInfo;
import zallatia.common.RoundUtils;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;
import mobile.touch.domain.entity.task.Status;
import mobile.touch.service.UnitCalculator;

import neon.core.repository.GenericDataDbRepository;

public class DocumentBasicInformationRepository
    extends GenericDataDbRepository
{
    /**
     * Matches field mappings made only of the unit prefix and decimal digits, e.g. "__unit_42";
     * mappings such as "__unit_" or "__unit_4a" are not treated as unit columns.
     */
    private static final String ColumnMappingRegEx = "^__unit_[0-9]+$";
    private static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();
    private static final Entity DocumentEntity = EntityType.Document.getEntity();
    private static final Entity ListPropertiesEntity = EntityType.ListProperties.getEntity();
    /**
     * Maps unit id to summed quantity. It lives on the instance across calls: each call resets all
     * totals to zero, and a call with a layout keeps only the units its own layout names.
     */
    private HashMap<Integer, BigDecimal> _unitMap = new HashMap<Integer, BigDecimal>();
    /**
     * Resolves party summary ids to display names for the creator, client and supplier cells.
     */
    private PartySummaryRepository _partySummaryRepository;
    /**
     * Resolves a document definition id to the name shown in the DocumentType cell.
     */
    private DocumentDefinitionRepository _documentDefinitionRepository;

    public DocumentBasicInformationRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);

        _partySummaryRepository = new PartySummaryRepository();
        _documentDefinitionRepository = new DocumentDefinitionRepository(null);
    }

    //Metody publiczne
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
                         FilterManager filterManager)
        throws Exception
    {
        Document document = (Document) entityData.getFirstElement(DocumentEntity);
        Boolean readFromRelatedDocument = false;
        
        // When this requested definition id differs from the document's own, the related
        // availability-check document is shown instead, e.g. requesting 7 on a BasicDocument of
        // definition 5 reads the related document; without a value, or for other document types,
        // the document itself is used.
        Object value = entityData.getEntityValueFromDataCollection("DocumentDefinitionId", DocumentDefinitionEntity);
        
        if(value != null && document instanceof BasicDocument)
        {
            final Integer documentDefinitionId = (Integer) value;
            final Integer documentDefinitionIdFromEntity = document.getDocumentDefinitionId();
            
            if (documentDefinitionIdFromEntity.equals(documentDefinitionId))
            {
                readFromRelatedDocument = false;
            }
            else
            {
                readFromRelatedDocument = true;
            }
        }
        
        Document sourceDocument;
        
        if(readFromRelatedDocument)
        {
            sourceDocument = ((BasicDocument) document).getRelatedAvailabilityCheckDocument();
        }
        else
        {
            sourceDocument = document;
        }

        // Placed after choosing the source, which still works on null: instanceof is false for
        // null, so no cast happens and the source is simply null.
        if (document == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("da95eb0e-6bf0-425a-9c2c-617f0c0caafa",
                "Nie odnaleziono encji Document w żądanych danych", ContextType.Error));
        }

        List<IColumnInfo> layoutColumns =
            (List<IColumnInfo>) entityData.getEntityValueFromDataCollection("ColumnLayout", ListPropertiesEntity);

        // Without a layout the units earlier calls registered are kept, with their totals reset to zero.
        if (layoutColumns != null)
        {
            // Clearing first drops units from an earlier layout, so only the unit ids this layout
            // names become columns.
            _unitMap.clear();
            initializeUnitMap(layoutColumns);
        }
        else
        {
            for (Integer unitId : _unitMap.keySet())
            {
                _unitMap.put(unitId, BigDecimal.ZERO);
            }
        }

        // createData reads _unitMap for both columns and values, so the map must be prepared above
        // before this call.
        IData result = createData(sourceDocument);

        return result;
    }

    /**
     * Overload with no sorting or filtering.
     */
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
        throws Exception
    {
        return this.getData(clientInformation, entityData, null, null);
    }

    //Metody prywatne
    private void calculateQuantityInUnit(Document document)
    {
        List<? extends DocumentLine> documentLines = document.getDocumentLines();

        if ((documentLines == null) || (_unitMap.isEmpty()))
        {
            return;
        }

        BigDecimal pseudoQuantity;

        for (DocumentLine line : documentLines)
        {
            pseudoQuantity = line.getPseudoQuantity();

            if (pseudoQuantity != null)
            {
                for (ProductUnit productUnit : line.getUnits().values())
                {
                    //Dodajemy do mapy wartości ilości dla jednostki.
                    final Integer unitId = productUnit.getUnitId();
                    
                    BigDecimal value = _unitMap.get(unitId);

                    if (value != null)
                    {
                        // The sum is set to scale 4 with RoundUtils.Round after every line, so
                        // rounding is applied to each running total rather than once at the end.
                        final BigDecimal calculatedvalue = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, productUnit);
                        
                        value = calculatedvalue.add(value)
                            .setScale(4, RoundUtils.Round);

                        _unitMap.put(unitId, value);
                    }
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private DataColumnCollection createColumns(boolean showClientInfo, boolean isDocumentExecutionLevelEnabled)
    {
        DataColumnCollection columns = new DataColumnCollection();

        DataColumn dataColumn = new DataColumn("DocumentNumber");
        columns.add(dataColumn);

        dataColumn = new DataColumn("DocumentType");
        columns.add(dataColumn);

        dataColumn = new DataColumn("User");
        columns.add(dataColumn);

        if (showClientInfo)
        {
            dataColumn = new DataColumn("Client");
            columns.add(dataColumn);
        }

        dataColumn = new DataColumn("Status");
        columns.add(dataColumn);

        dataColumn = new DataColumn("Date");
        columns.add(dataColumn);
        
        dataColumn = new DataColumn("PlannedShipmentDate");
        columns.add(dataColumn);

        dataColumn = new DataColumn("HeaderDiscount");
        columns.add(dataColumn);

        dataColumn = new DataColumn("Supplier");
        columns.add(dataColumn);

        dataColumn = new DataColumn("Promotion");
        columns.add(dataColumn);

        dataColumn = new DataColumn("ConfirmationStatus");
        columns.add(dataColumn);
        
        if (isDocumentExecutionLevelEnabled)
        {
            dataColumn = new DataColumn("Concerns");
            columns.add(dataColumn);
        }
        
        dataColumn = new DataColumn("TradeBenefitSettlementNetValue");
        columns.add(dataColumn);
        
        dataColumn = new DataColumn("TradeBenefitSettlementGrossValue");
        columns.add(dataColumn);
        
        dataColumn = new DataColumn("NonTradeBenefitSettlementNetValue");
        columns.add(dataColumn);
        
        dataColumn = new DataColumn("NonTradeBenefitSettlementGrossValue");
        columns.add(dataColumn);
        
        dataColumn = new DataColumn("SplitFromDocumentNumber");
        columns.add(dataColumn);
        
        dataColumn = new DataColumn("SelectedBudgetUseDefinitionName");
        columns.add(dataColumn);
        
        // TreeSet sorts ids numerically, e.g. ids 12 and 3 give __unit_3 then __unit_12;
        // createData walks the same sorted order so values line up with these columns.
        SortedSet<Integer> keys = new TreeSet<>(_unitMap.keySet());

        for (Integer key : keys)
        {
            final String s = String.valueOf(key);
            dataColumn = new DataColumn("__unit_" + s);
            columns.add(dataColumn);
        }

        return columns;
    }

    /**
     * Fills one row for the given document, appending values in exactly the column order
     * createColumns produced for the same two flags.
     */
    private IData createData(Document document)
        throws Exception
    {
        final boolean isClientRequired = document.getIsClientRequired();
        final boolean isDocumentExecutionLevelEnabled = document.isDocumentExecutionLevelEnabled();

        DataTable dataTable = new DataTable();
        DataColumnCollection columns = createColumns(isClientRequired, isDocumentExecutionLevelEnabled);
        dataTable.loadColumns(columns);

        final Integer userId = document.getCreatorPartySummaryId();
        String userName = _partySummaryRepository.getPartyName(userId);

        String promotionName = null;
        
        BigDecimal tradeBenefitSettlementNetValue = null;
        BigDecimal tradeBenefitSettlementGrossValue = null;
        BigDecimal nonTradeBenefitSettlementNetValue = null;
        BigDecimal nonTradeBenefitSettlementGrossValue = null;

        // Promotion name and the four settlement values are filled only for a BasicDocument that
        // has a sales promotion; otherwise those cells stay null. The name also needs the
        // promotion content to be present.
        if (document instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument) document;

            final SalesPromotion salePromotion = basicDocument.getSalesPromotion();
            
            if (salePromotion != null)
            {
                final SalesPromotionContent content = salePromotion.getContent();
                
                if (content != null)
                {
                    promotionName = content.getName();
                }
                
                tradeBenefitSettlementNetValue = salePromotion.getTradeBenefitSettlementNetValue();
                tradeBenefitSettlementGrossValue = salePromotion.getTradeBenefitSettlementGrossValue();
                nonTradeBenefitSettlementNetValue = salePromotion.getNonTradeBenefitSettlementNetValue();
                nonTradeBenefitSettlementGrossValue = salePromotion.getNonTradeBenefitSettlementGrossValue();
            }
        }

        final Integer statusId = document.getStatusId();
        String statusName = null;

        if (statusId != null)
        {
            final Status status = Status.find(statusId);
            
            if (status != null)
            {
                statusName = status.getName();
            }
        }

        final Integer confirmationStatusId = document.getConfirmationStatusId();
        String confirmationStatusName = null;

        if (confirmationStatusId != null)
        {
            // Reuses the already resolved status name when both ids are equal, saving a second
            // lookup.
            if (confirmationStatusId.equals(statusId))
            {
                confirmationStatusName = statusName;
            }
            else
            {
                final Status status = Status.find(confirmationStatusId);
                
                if (status != null)
                {
                    confirmationStatusName = status.getName();
                }
            }
        }

        final Integer supplierPartySummaryId = document.getSupplierPartySummaryId();
        String supplierPartySummaryName = _partySummaryRepository.getPartyName(supplierPartySummaryId);

        int documentDefinitionId = document.getDocumentDefinitionId();
        String documentTypeName = _documentDefinitionRepository.getDocumentDefinitionName(documentDefinitionId);

        BigDecimal headerDiscountPercent = document.getHeaderDiscountPercent();
        BigDecimal headerDiscountValue;
        
        if (headerDiscountPercent == null)
        {
            headerDiscountValue = null;
        }
        else
        {
            //W formularze jest przewidziano wpisywanie wartości rabatu naglówka jako wartości procentowej.
            headerDiscountValue = headerDiscountPercent.divide(new BigDecimal(100), RoundUtils.RoundMathContext);
        }

        List<Object> entityValues = new ArrayList<>();
        entityValues.add(document.getDocumentNumber());
        entityValues.add(documentTypeName);
        entityValues.add(userName);

        if (isClientRequired)
        {
            final Integer customerId = document.getClientPartySummaryId();
            final String customerName = _partySummaryRepository.getPartyName(customerId);
            entityValues.add(customerName);
        }

        entityValues.add(statusName);
        entityValues.add(document.getCreateDate());
        entityValues.add(document.getPlannedDispatchDate());
        entityValues.add(headerDiscountValue);
        entityValues.add(supplierPartySummaryName);
        entityValues.add(promotionName);
        entityValues.add(confirmationStatusName);
        
        if (isDocumentExecutionLevelEnabled)
        {
            entityValues.add(document.getConcernsEntityElementName());
        }
        
        entityValues.add(tradeBenefitSettlementNetValue);
        entityValues.add(tradeBenefitSettlementGrossValue);
        entityValues.add(nonTradeBenefitSettlementNetValue);
        entityValues.add(nonTradeBenefitSettlementGrossValue);
        entityValues.add(document.getSplitFromDocumentNumber());
        // The budget name is shown only when a budget use definition id is set; null is still
        // added so the unit cells keep their positions.
        if (document.getSelectedBudgetUseDefinitionId() != null)
        {
            entityValues.add(document.getSelectedBudgetUseDefinitionName());
        }
        else
        {
            entityValues.add(null);
        }

        // Must run before the map is read; getData reset every total to zero beforehand, so the
        // totals cover this document only.
        calculateQuantityInUnit(document);

        // Same sorted order as createColumns, so each formatted total lands in its own unit
        // column.
        SortedSet<Integer> keys = new TreeSet<>(_unitMap.keySet());

        for (Integer key : keys)
        {
            final String value = ValueFormatter.formatBigDecimalValue(_unitMap.get(key), "UA4");
            entityValues.add(value);
        }

        // A single row; its value count and order must match the loaded columns.
        dataTable.loadDataRow(entityValues.toArray());

        return new Data(dataTable);
    }

    /**
     * Registers each unit id named by a layout column's field mapping with a zero total; other
     * mappings are ignored and duplicate ids collapse into one key. E.g. mappings "Name",
     * "__unit_5", "__unit_5" leave the map {5=0}.
     */
    private void initializeUnitMap(List<IColumnInfo> layoutColumns)
    {
        for (IColumnInfo item : layoutColumns)
        {
            String fieldMapping = item.getFieldMapping();

            if (fieldMapping.matches(ColumnMappingRegEx))
            {
                String sUnitId = fieldMapping.replace("__unit_", "");

                try
                {
                    // Digits that overflow an int, e.g. "__unit_99999999999", make valueOf throw;
                    // the exception goes to the handler and that column is skipped.
                    Integer unitId = Integer.valueOf(sUnitId);
                    _unitMap.put(unitId, BigDecimal.ZERO);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    }
}
