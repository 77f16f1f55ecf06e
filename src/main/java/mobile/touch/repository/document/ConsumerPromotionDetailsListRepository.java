/*
 * Filters and annotates the consumer promotion detail rows that the base repository loads. When
 * the entity data holds a promotion, processRow checks each row against several things: the survey
 * availability mode, the available rule set with the promotion as context, and the document
 * definition rule set with no context. It also checks the execution place against whether a
 * communication is active. processRow writes the IsObjectMandatory and BlockAddingDocument flags
 * and, through setupClassificationInfo, the grouping columns. Rows for which processRow returns
 * false are collected and removed after the loop. createIndexes caches column positions in fields
 * on first use, so later calls on the same instance assume the same column layout.
 */
package mobile.touch.repository.document;

import android.support.annotation.NonNull;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IData;

import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.ExecutionPlace;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.survey.SurveyAvailabilityModeChecker;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionClassificationRepository;

import neon.core.repository.GenericDataDbRepository;
import neon.core.rules.RulesChecker;

public class ConsumerPromotionDetailsListRepository extends GenericDataDbRepository {

    /**
     * Column positions filled by createIndexes; they are meaningful only once _isIndexesCreated is
     * true.
     */
    private int _surveyAvailabilityModeIdColumnIndex;
    private int _quantityIdColumnIndex;
    private int _availableRuleSetIdColumnIndex;
    private int _documentDefinitionAvailableRuleSetIdColumnIndex;
    private int _executionPlaceIdColumnIndex;
    private int _mandatoryRuleSetIdColumnIndex;
    private int _additionalContextEntityElementIdColumnIndex;
    private int _isObjectMandatoryColumnIndex;
    private int _blockAddingDocumentColumnIndex;
    private int _startShiftIndex;
    private int _durationDaysIndex;
    private int _sourceEntityIdColumnIndex;
    private int _sourceEntityElementIdColumnIndex;
    private int _groupNameIdx;
    private int _sequenceIdx;
    private int _nullSequenceIdx;
    private int _groupIdIdx;
    /**
     * Once set, the cached indexes are never recomputed for the lifetime of this repository
     * instance.
     */
    private boolean _isIndexesCreated;

    public ConsumerPromotionDetailsListRepository(RepositoryIdentity identity){
        super(identity);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData,
                         SortManager orders, FilterManager filterManager) throws Exception {

        // Rows come from the base query and are changed in place; the same IData is returned.
        IData result = super.getData(clientInformation, entityData, orders, filterManager);
        DataRowCollection rows = result.getData().getRows();
        DataRowCollection rowsToRemove = new DataRowCollection();

        ConsumerPromotion consumerPromotion = (ConsumerPromotion)entityData.getFirstElement(EntityType.ConsumerPromotion.getEntity());

        // Without a promotion in the entity data, no row is checked or removed and the base rows
        // are returned as loaded.
        if (consumerPromotion != null)
        {
            Date dateStart = consumerPromotion.getDateStart();
            Date dateEnd = consumerPromotion.getDateEnd();
            Date today = DateCalculator.getCurrentDate();

            CommunicationExecution communication = (CommunicationExecution)entityData.getFirstElement(EntityType.CommunicationExecution.getEntity());

            boolean isInCommunication;

            // A communication counts as active only when it exists and its id is greater than
            // zero.
            if (communication != null && communication.getCommunicationId() > 0) {
                isInCommunication = true;
            } else {
                isInCommunication = false;
            }

            createIndexes(rows);

            RulesChecker rulesChecker = new RulesChecker(consumerPromotion);
            // The document definition rule set is evaluated with this null-context checker, unlike
            // the available rule set, which uses the promotion as context.
            RulesChecker nullContextRulesChecker = new RulesChecker(null);
            boolean isPromotionDeleted = consumerPromotion.isInStatusWithDeletedMarker();

            Integer consumerPromotionTypeId = consumerPromotion.getConsumerPromotionTypeId();

            ConsumerPromotionClassificationRepository classificationRepository = new ConsumerPromotionClassificationRepository();
            // Configuration is keyed first by source entity id, then by element key; it is loaded
            // once per call for the promotion type and shared by all rows.
            Map<Integer, Map<Integer, ConsumerPromotionClassificationRepository.ConsumerPromotionClassificationContentInfo>> classificationConfiguration = classificationRepository.loadConfiguration(consumerPromotionTypeId);

            for (DataRow dataRow : rows) {
                boolean shouldBeRemoved = processRow(dataRow, classificationConfiguration, rulesChecker, nullContextRulesChecker, consumerPromotion, dateStart, dateEnd, today, isInCommunication, isPromotionDeleted);

                // processRow returns true for rows to keep; rows returning false are only
                // collected here, and removal happens after the loop so the collection is not
                // changed while it is iterated.
                if (!shouldBeRemoved) {
                   rowsToRemove.add(dataRow);
                }
            }
        }
        if (!rowsToRemove.isEmpty())
        {
           rows.removeAll(rowsToRemove);
        }

        return result;
    }

    private void createIndexes(DataRowCollection dataRowCollection)
    {
        // A null collection leaves the flag false, so a later call tries again.
        if (!this._isIndexesCreated && dataRowCollection != null)
        {
            this._surveyAvailabilityModeIdColumnIndex = dataRowCollection.getColumnIndex("SurveyAvailabilityModeId");
            this._quantityIdColumnIndex = dataRowCollection.getColumnIndex("Quantity");
            this._availableRuleSetIdColumnIndex = dataRowCollection.getColumnIndex("AvailableRuleSetId");
            this._documentDefinitionAvailableRuleSetIdColumnIndex = dataRowCollection.getColumnIndex("DocumentDefinitionAvailableRuleSetId");
            this._executionPlaceIdColumnIndex = dataRowCollection.getColumnIndex("ExecutionPlaceId");
            this._mandatoryRuleSetIdColumnIndex = dataRowCollection.getColumnIndex("MandatoryRuleSetId");
            this._additionalContextEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("AdditionalContextEntityElementId");
            this._isObjectMandatoryColumnIndex = dataRowCollection.getColumnIndex("IsObjectMandatory");
            this._blockAddingDocumentColumnIndex = dataRowCollection.getColumnIndex("BlockAddingDocument");
            this._startShiftIndex = dataRowCollection.getColumnIndex("StartShift");
            this._durationDaysIndex = dataRowCollection.getColumnIndex("DurationDays");
            this._sourceEntityIdColumnIndex = dataRowCollection.getColumnIndex("SourceEntityId");
            this._sourceEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("SourceEntityElementId");
            this._groupNameIdx = dataRowCollection.getColumnIndex("GroupName");
            this._sequenceIdx = dataRowCollection.getColumnIndex("Sequence");
            this._nullSequenceIdx = dataRowCollection.getColumnIndex("NullSequence");
            this._groupIdIdx = dataRowCollection.getColumnIndex("GroupId");
            this._isIndexesCreated = true;
        }
    }

    /**
     * The result is false, and the row is removed, when the classification lookup fails, or when
     * the availability mode or rule-set check fails and Quantity equals 0. Example: a row failing
     * its rule set with Quantity 3 is kept but gets BlockAddingDocument 1; the same row with
     * Quantity 0 is removed; a null Quantity is kept.
     */
    private boolean processRow(@NonNull DataRow dataRow, @NonNull Map<Integer, Map<Integer, ConsumerPromotionClassificationRepository.ConsumerPromotionClassificationContentInfo>> classificationConfiguration,
                               @NonNull RulesChecker promotionRulesChecker, @NonNull RulesChecker nullContextRulesChecker,
                               @NonNull ConsumerPromotion consumerPromotion, Date dateStart, Date dateEnd, Date today, boolean isInCommunication, boolean isPromotionDeleted) throws Exception{

        boolean validRuleSet;
        boolean valid;
        boolean isClassificationValid;
        // Zwraca, czy wiersz będzie wyświetlony na ekranie
        boolean toRemove = true;
        boolean availableForSelect;
        Integer surveyAvailabilityModeId = dataRow.getValueAsInt(this._surveyAvailabilityModeIdColumnIndex);
        Integer quantity = dataRow.getValueAsInt(this._quantityIdColumnIndex);
        Integer availableRuleSetId = dataRow.getValueAsInt(this._availableRuleSetIdColumnIndex);
        Integer documentDefinitionAvailableRuleSetId = dataRow.getValueAsInt(this._documentDefinitionAvailableRuleSetIdColumnIndex);
        Integer executionPlaceId = dataRow.getValueAsInt(this._executionPlaceIdColumnIndex);
        Integer mandatoryRuleSetId = dataRow.getValueAsInt(this._mandatoryRuleSetIdColumnIndex);
        Integer startShift = dataRow.getValueAsInt(this._startShiftIndex);
        Integer durationDays = dataRow.getValueAsInt(this._durationDaysIndex);
        Integer additionalContextEntityElementId = dataRow.getValueAsInt(this._additionalContextEntityElementIdColumnIndex);
        Integer consumerPromotionId = consumerPromotion.getConsumerPromotionId();
        Integer sourceEntityId = dataRow.getValueAsInt(this._sourceEntityIdColumnIndex);
        Integer sourceEntityElementId = dataRow.getValueAsInt(this._sourceEntityElementIdColumnIndex);

        // Classification is applied first and writes its columns even for rows that the later
        // checks remove.
        isClassificationValid = setupClassificationInfo(dataRow, classificationConfiguration, sourceEntityId, sourceEntityElementId);

        // The availability-mode result does not touch validRuleSet; it only feeds the blocking and
        // removal decision below.
        valid = SurveyAvailabilityModeChecker.checkAvailabilityMode(surveyAvailabilityModeId, dateStart, dateEnd, today, today, startShift, durationDays, additionalContextEntityElementId, consumerPromotionId, consumerPromotion);



        // The checks are chained: the definition rule set is evaluated only when the promotion's
        // available rule set passes.
        validRuleSet = promotionRulesChecker.getSingleRuleResult(availableRuleSetId);
        if (validRuleSet)
        {
            validRuleSet = nullContextRulesChecker.getSingleRuleResult(documentDefinitionAvailableRuleSetId);
        }

        if (validRuleSet)
        {
            // A null execution place keeps the rule-set result; otherwise the place check replaces
            // it. Example: InCommunication with no active communication gives false.
            if (executionPlaceId != null)
            {
                ExecutionPlace executionPlace = ExecutionPlace.getType(executionPlaceId);

                switch (executionPlace)
                {
                    case InCommunication:
                        availableForSelect = isInCommunication;
                        break;

                    case BeyondCommunication:
                        availableForSelect = !isInCommunication;
                        break;

                    case InAndBeyondCommunication:
                        availableForSelect = true;
                        break;

                    case Unknown:
                    case NoExecutionPossible:
                        availableForSelect = false;
                        break;

                    // Reached only with validRuleSet true, so any other place value keeps the row
                    // selectable.
                    default:
                        availableForSelect = validRuleSet;
                        break;
                }

                validRuleSet = availableForSelect;
            }
        }

        // The mandatory flag is written as 1 or 0 for every row, whatever the other checks decide.
        boolean categoryIsMandatory = promotionRulesChecker.getSingleRuleResult(mandatoryRuleSetId, false);
        dataRow.setValue(this._isObjectMandatoryColumnIndex, categoryIsMandatory ? 1 : 0);

        // A deleted promotion blocks adding documents but never causes removal by itself.
        if (!valid || isPromotionDeleted || !validRuleSet)
        {
            dataRow.setValue(this._blockAddingDocumentColumnIndex, 1);

            // Removal needs a failed availability or rule-set check together with a Quantity of
            // exactly 0.
            if (((!valid || !validRuleSet) && quantity != null && quantity.equals(0)))
            {
                toRemove = false;
            }
        }
        else
        {
            dataRow.setValue(this._blockAddingDocumentColumnIndex, 0);
        }
        return toRemove && isClassificationValid;
    }

    /**
     * An empty configuration accepts the row and writes nothing. Otherwise the row passes only if
     * an entry exists for its source entity id and element key. For SurveyDefinitionLink rows the
     * key is the ConsumerPromotionDefinition entity value instead of the element id. A found entry
     * writes Sequence, NullSequence (1 when the sequence is null, else 0), GroupName and GroupId,
     * with GroupId taken from the group sequence.
     */
    private boolean setupClassificationInfo(@NonNull DataRow dataRow, @NonNull Map<Integer, Map<Integer, ConsumerPromotionClassificationRepository.ConsumerPromotionClassificationContentInfo>> classificationConfiguration, @NonNull Integer sourceEntityId, @NonNull Integer sourceEntityElementId) throws Exception
    {
        boolean result = true;

        if (!classificationConfiguration.isEmpty())
        {
            result = false;

            Map<Integer, ConsumerPromotionClassificationRepository.ConsumerPromotionClassificationContentInfo> configurationForEntity = classificationConfiguration.get(sourceEntityId);

            if (configurationForEntity != null)
            {
                Integer configurationElementKey = (sourceEntityId.equals(EntityType.SurveyDefinitionLink.getValue())) ? EntityType.ConsumerPromotionDefinition.getValue() : sourceEntityElementId;
                ConsumerPromotionClassificationRepository.ConsumerPromotionClassificationContentInfo configurationForEntityElement = configurationForEntity.get(configurationElementKey);

                if (configurationForEntityElement != null)
                {
                    Integer sequence = configurationForEntityElement.getSequence();
                    String groupName = configurationForEntityElement.getGroupName();
                    Integer groupSequence = configurationForEntityElement.getGroupSequence();

                    dataRow.setValue(this._sequenceIdx, sequence);
                    dataRow.setValue(this._nullSequenceIdx, sequence == null ? 1 : 0);
                    dataRow.setValue(this._groupNameIdx, groupName);
                    dataRow.setValue(this._groupIdIdx, groupSequence);
                    result = true;
                }
            }
        }

        return result;
    }
}
