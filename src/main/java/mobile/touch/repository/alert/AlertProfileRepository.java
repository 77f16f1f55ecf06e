/*
 * Finds the ids of the records that an alert profile applies to, for one of five alert entity
 * kinds: party roles, documents, task activities, consumer promotions or messages.
 * findAlertProfileElements first reads the alert parameters into instance fields. It then reads
 * every element of the target group set and hands each one to the inherited createDynamicQuery.
 * buildDynamicQuery turns the accumulated inherited condition builders into one SQL text, which is
 * run and whose rows are grouped by type id. checkRecordType narrows the base classification of
 * each element to the kinds the current alert entity supports. All of this runs through shared
 * instance fields, so one instance must not serve two calls at once, and setCanHaveManyTypes must
 * be called before a lookup.
 */
package mobile.touch.repository.alert;

import android.util.SparseArray;

import zallatia.common.ApplicationContext;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.actiondefinitionavailability.AvailabilityGroupElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.AvailabilityBaseRepository;
import mobile.touch.repository.task.AvailabilityType;

import neon.core.service.ComponentService;

public class AlertProfileRepository extends AvailabilityBaseRepository
{
    /**
     * Reads all elements of all target groups in one set. The constant columns (SatisfyConditions
     * 1, ConcernsUser 0, Type NULL) fill the AvailabilityGroupElement constructor. The reads below
     * take indexTable[0] to indexTable[8] in this column order. Ordering by group id keeps the
     * elements of one group next to each other.
     */
    private static final String SelectQuery =
            "select " +
            "\ttge.EntityId as EntityId, " +
            "\ttge.EntityElementId as EntityElementId, " +
            "\ttge.FeatureEntityId as FeatureEntityId, " +
            "\ttge.FeatureEntityElementId as FeatureEntityElementId, " +
            "\ttge.FeatureValueId as FeatureValueId, " +
            "\ttg.TargetGroupId as ActionDefinitionAvailabilityGroupId, " +
            "\t1 as SatisfyConditions, " +
            "\t0 as ConcernsUser, " +
            "\tNULL as Type " +
            "from " +
            "\tdbo_TargetGroup tg " +
            "\tinner join dbo_TargetGroupElement tge on tge.TargetGroupId = tg.TargetGroupId " +
            "where " +
            "\ttg.TargetGroupSetId = @TargetGroupSetId " +
            "order by " +
            "\tActionDefinitionAvailabilityGroupId, " +
            "\tEntityId, " +
            "\tEntityElementId, " +
            "\tFeatureEntityId, " +
            "\tFeatureEntityElementId, " +
            "\tFeatureValueId";

    /**
     * Base select for task activity alerts. DefinitionId is exposed as TypeEntityElementId, which
     * the result is grouped by. The outer joins to party role and party keep activities that have
     * no customer.
     */
    private static final String SourceActivityQuery =
            "select distinct \n" +
            "avv.EntityElementId as EntityElementId, \n" +
            "avv.DefinitionId as TypeEntityElementId, \n" +
            "avv.EntityId from \n" +
            "dbo_ActivityVV avv \n" +
            "left outer join dbo_PartyRole pr on pr.PartyRoleId = avv.CustomerPartyRoleId \n" +
            "left outer join dbo_Party p on pr.PartyId = p.PartyId \n";

    /**
     * Inserted between the inherited party role and activity condition fragments, so activity
     * definition conditions come after this join.
     */
    private static final String SourceActivityDefinitionJoinQuery =
            " inner join dbo_ActivityDefinitionVV advv on advv.EntityElementId = avv.DefinitionId and advv.EntityId = avv.DefinitionEntityId ";

    /**
     * Base select for document alerts. The inner joins drop documents whose client summary, role
     * or party cannot be resolved.
     */
    private static final String SourceDocumentQuery =
            "select distinct \n" +
            "doc.DocumentId as EntityElementId, \n" +
            "doc.DocumentDefinitionId as TypeEntityElementId from \n" +
            "dbo_Document doc \n" +
            "join dbo_PartySummary ps on doc.ClientPartySummaryId = ps.PartySummaryId \n" +
            "inner join dbo_PartyRole pr on pr.PartyRoleId = ps.PartyRoleId \n" +
            "inner join dbo_Party p on pr.PartyId = p.PartyId \n";

    private static final String SourceDocumentDefinitionJoinQuery =
            " inner join dbo_DocumentDefinition docd on docd.DocumentDefinitionId = doc.DocumentDefinitionId ";

    /**
     * Base select for party role alerts; the role type id becomes TypeEntityElementId.
     */
    private static final String SourcePartyRoleQuery =
            "select distinct \n" +
            "pr.PartyRoleId as EntityElementId, \n" +
            "pr.PartyRoleTypeId as TypeEntityElementId \n" +
            "from \n" +
            "dbo_Party p \n" +
            "inner join dbo_PartyRole pr on pr.PartyId = p.PartyId \n";

    /**
     * Party role, document and consumer promotion alerts use this inner join. Task activity alerts
     * use the left outer form below, so activities without a party are not lost.
     */
    private static final String SourcePartyTypeJoinQuery =
            " inner join dbo_PartyType pt on pt.PartyTypeId = p.PartyTypeId \n";

    private static final String SourcePartyTypeLeftOuterJoinQuery =
            " left outer join dbo_PartyType pt on pt.PartyTypeId = p.PartyTypeId \n";

    /**
     * The same inner versus outer choice as the party type joins, applied to the party role type.
     */
    private static final String SourcePartyRoleTypeJoinQuery =
            " inner join dbo_PartyRoleType prt on pr.PartyRoleTypeId = prt.PartyRoleTypeId \n";

    private static final String SourcePartyRoleTypeLeftOuterJoinQuery =
            " left outer join dbo_PartyRoleType prt on pr.PartyRoleTypeId = prt.PartyRoleTypeId \n";

    /**
     * Base select for consumer promotion alerts, keyed by the client party role of each promotion.
     */
    private static final String SourceConsumerPromotionQuery =
            "select distinct \n" +
            "cp.ConsumerPromotionId as EntityElementId, \n" +
            "cp.ConsumerPromotionTypeId as TypeEntityElementId \n" +
            "from \n" +
            "dbo_ConsumerPromotion cp \n" +
            "inner join dbo_PartyRole pr on pr.PartyRoleId = cp.ClientPartyRoleId \n" +
            "inner join dbo_Party p on pr.PartyId = p.PartyId \n";

    private static final String SourceConsumerPromotionDefinitionJoinQuery =
            " join dbo_ConsumerPromotionType cpt on cpt.ConsumerPromotionTypeId = cp.ConsumerPromotionTypeId ";

    /**
     * Ends in an open equality on UserPartyRoleId. buildDynamicQuery must append the user id right
     * after this text, or the SQL is invalid.
     */
    private static final String SourceMessageQuery =
            "select distinct \n" +
            "msg.MessageId as EntityElementId, \n" +
            "msg.MessageDefinitionId as TypeEntityElementId \n" +
            "from \n" +
            "dbo_Message msg \n" +
            "left outer join dbo_UserMessageStatus ums on ums.EntityId = 418\n" +
            "        and ums.EntityElementId = msg.MessageId and ums.UserPartyRoleId =  ";

    /**
     * Appended only when _allMessage is true; its DateStart and DateEnd feed the where clause
     * chosen in the Message branch.
     */
    private static final String SourceMessageActionDefinitionScheduleJoinQuery = "left outer join dbo_ActionDefinitionSchedule ads on ads.EntityId = 418 and ads.ActionDefinitionId = msg.MessageId \n";

    private static final String SourceMessageDefinitionJoinQuery =
            " inner join dbo_MessageDefinition msgd on msgd.MessageDefinitionId = msg.MessageDefinitionId ";

    /**
     * Attribute entry ids that are compared with the entry chosen in the message range and party
     * role range parameters.
     */
    private static final int AllMessageAttributeEntryId = -3299;
    private static final int SupportedPartyRolesAttributeEntryId = -3297;

    /**
     * Keys that findAlertProfileElements looks up in the alertParameters map.
     */
    private static final int PartyRoleRangeAttributeId = -343;
    private static final int MessageRangeAttributeId = -344;
    private static final int DateInAttributeId = -453;
    private static final int ShowBeforeNDaysAttributeId = -454;
    private static final int ShowBeforeNDaysInTaskFeatureAttributeId = -542;

    /**
     * Arguments passed to ComponentService.getBusinessOriginalContainerId when a party role type
     * is first seen in checkRecordType.
     */
    private static final int PartyRoleListBusinessCommandDefinitionId = 16;
    private static final int PartyRoleInCustomerProfileLineTypeComponentId1 = 1780;
    private static final int PartyRoleInCustomerProfileLineTypeComponentId2 = 1782;
    private static final int PartyRoleInCustomerProfileLineTypeComponentId3 = 1784;
    private static final int PartyRoleInCustomerProfileLineTypeComponentId4 = 1786;

    /**
     * Obtained once in the constructor from the shared DataBaseManager and used for both queries
     * of every call.
     */
    private final IDbConnector _connector;

    /**
     * Set at the start of each lookup. It picks the branch in both buildDynamicQuery and
     * checkRecordType.
     */
    private EntityType _currentAlertTypeEntity;

    /**
     * Per-call flags, all reset at the start of findAlertProfileElements before any element is
     * read.
     */
    private boolean _existsElementForCommunication;
    private boolean _partyRoleInRelation;
    private boolean _allMessage;
    private boolean _onlySupportedPartyRoles;

    /**
     * Chooses the result shape. It is set only through setCanHaveManyTypes and is not reset
     * between calls.
     */
    private boolean _canHaveManyTypes;
    /**
     * Assigned only in the switch cases whose branches in buildDynamicQuery read them, and null
     * when the parameter is absent.
     */
    private Integer _dateInAttributeId;
    private Integer _showBeforeNDays;
    private Integer _showBeforeNDaysInTaskFeatureAttributeId;
    /**
     * Reset to null on each call; set from the first party role type element that checkRecordType
     * sees.
     */
    private Integer _currentPartyRoleTypeId;

    /**
     * Passes null to the base constructor and takes the connector from the database manager
     * singleton.
     */
    public AlertProfileRepository() throws Exception
    {
        super(null);

        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        _connector = dbManager.getDbConnector();
    }

    /**
     * Returns a map from type id to the set of matching element ids. An empty map comes back when
     * createDynamicQuery stops the element loop, or when emptyResultIfNoRestriction is true and
     * the set has no elements. With emptyResultIfNoRestriction false and no elements, the dynamic
     * query runs without restrictions and returns every record of the alert entity.
     */
    public SparseArray<Set<Integer>> findAlertProfileElements(Integer alertTypeEntityId, Integer targetGroupSetId,
                                                              Map<Integer, AttributeValue> alertParameters,
                                                              boolean emptyResultIfNoRestriction) throws Exception
    {
        _currentAlertTypeEntity = EntityType.getType(alertTypeEntityId);
        _existsElementForCommunication = false;
        _partyRoleInRelation = false;
        // True is the default for both range flags; only an explicit parameter in the switch below
        // can clear them.
        _allMessage = true;
        _onlySupportedPartyRoles = true;
        _currentPartyRoleTypeId = null;

        AttributeValue attributeValue;

        // Each parameter value is cast to Integer, so a value of another type throws
        // ClassCastException. ConsumerPromotion and other entity types read no parameters here.
        switch (_currentAlertTypeEntity)
        {
            case TaskActivity:
                attributeValue = alertParameters.get(ShowBeforeNDaysAttributeId);
                _showBeforeNDays = attributeValue == null ? null : (Integer) attributeValue.getValue();

                attributeValue = alertParameters.get(ShowBeforeNDaysInTaskFeatureAttributeId);
                _showBeforeNDaysInTaskFeatureAttributeId = attributeValue == null ? null : (Integer) attributeValue.getValue();
                break;

            case Document:
                attributeValue = alertParameters.get(DateInAttributeId);
                _dateInAttributeId = attributeValue == null ? null : (Integer) attributeValue.getValue();

                attributeValue = alertParameters.get(ShowBeforeNDaysAttributeId);
                _showBeforeNDays = attributeValue == null ? null : (Integer) attributeValue.getValue();
                break;

            case Message:
                attributeValue = alertParameters.get(MessageRangeAttributeId);
                // Example: with no range parameter, or with entry -3299, all scheduled messages
                // are shown. With any other entry, _allMessage is false and only unread messages
                // remain.
                _allMessage = attributeValue == null ||
                        attributeValue.getAttributeEntryId() == null ||
                        attributeValue.getAttributeEntryId() == AllMessageAttributeEntryId;
                break;

            case PartyRole:
                attributeValue = alertParameters.get(PartyRoleRangeAttributeId);
                // Example: a missing entry or entry -3297 keeps the roles whose StatusId is not
                // 367. Any other entry selects only the roles with StatusId 367.
                _onlySupportedPartyRoles = attributeValue == null ||
                        attributeValue.getAttributeEntryId() == null ||
                        attributeValue.getAttributeEntryId() == SupportedPartyRolesAttributeEntryId;
                break;
        }

        // clearFields runs before any element is turned into conditions and again after the
        // results are read, so each call starts from the state clearFields sets.
        clearFields();

        // Warunki dostępności wpisów.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        // The set id is bound as a parameter; only the later dynamic SQL is built as text.
        query.addSingleParameter("@TargetGroupSetId", DbType.Integer, targetGroupSetId);
        query.setQueryTemplate(SelectQuery);

        IDataReader reader = _connector.executeReader(query);

        int[] indexTable = createIndexTable(reader);

        boolean processOtherElements = true;
        boolean hasAnyRestrictions = false;

        // hasAnyRestrictions becomes true on the first row. The loop also ends as soon as
        // createDynamicQuery returns false.
        while (processOtherElements && reader.nextResult())
        {
            hasAnyRestrictions = true;

            Integer entityId = reader.getInt32(indexTable[0]);
            Integer entityElementId = reader.getInt32(indexTable[1]);
            Integer featureEntityId = reader.getNInt32(indexTable[2]);
            Integer featureEntityElementId = reader.getNInt32(indexTable[3]);
            Integer featureValueId = reader.getNInt32(indexTable[4]);
            Integer actionDefinitionAvailabilityGroupId = reader.getInt32(indexTable[5]);
            Integer satisfyConditions = reader.getInt32(indexTable[6]);
            Integer concernsUser = reader.getInt32(indexTable[7]);
            Integer type = reader.getNInt32(indexTable[8]);

            AvailabilityGroupElement availibilityElement = new AvailabilityGroupElement(actionDefinitionAvailabilityGroupId,
                    entityId, entityElementId, featureEntityId, featureEntityElementId, featureValueId,
                    satisfyConditions, concernsUser, type);

            // Latches to true once any element refers to the CommunicationDefinition entity; the
            // guard keeps later rows from resetting it.
            if (_currentAlertTypeEntity == EntityType.TaskActivity && !_existsElementForCommunication)
                _existsElementForCommunication = entityId == EntityType.CommunicationDefinition.getValue();

            // A false return leaves processOtherElements false, which skips the dynamic query and
            // yields an empty result.
            processOtherElements = createDynamicQuery(availibilityElement, false, false);
        }

        reader.close();

        SparseArray<Set<Integer>> result = new SparseArray<>();
        Set<Integer> elementIds = new HashSet<>();
        Integer lastTypeEntityElementId = null;

        // Example: emptyResultIfNoRestriction true with zero rows skips the query and returns an
        // empty map. The same case with false runs the query with no conditions.
        if (processOtherElements && (!emptyResultIfNoRestriction || hasAnyRestrictions))
        {
            // Must run after the element loop and before buildDynamicQuery, which appends the
            // condition builders the loop filled.
            closeLastType();

            // No extra joins or where text are passed. forUser is false, so the where clause
            // chosen per entity is appended. This override never reads the conditional flag.
            buildDynamicQuery("", "", false, true);

            // Runs the assembled text directly. Both ordinals are looked up by name, so every
            // branch of buildDynamicQuery must select EntityElementId and TypeEntityElementId.
            IDataReader readerDynamic = _connector.executeReader(_dynamicQuery.toString());
            int entityElementIdOrdinal = readerDynamic.getOrdinal("EntityElementId");
            int typeEntityElementIdOrdinal = readerDynamic.getOrdinal("TypeEntityElementId");

            while (readerDynamic.nextResult())
            {
                Integer entityElementId = readerDynamic.getInt32(entityElementIdOrdinal);
                Integer typeEntityElementId = readerDynamic.getInt32(typeEntityElementIdOrdinal);

                // Many-types mode: each type id gets its own set, and the HashSet drops repeated
                // element ids.
                if (_canHaveManyTypes)
                {
                    if (result.get(typeEntityElementId) == null)
                    {
                        Set<Integer> integers = new HashSet<>();
                        integers.add(entityElementId);
                        result.put(typeEntityElementId, integers);
                    }
                    else
                        result.get(typeEntityElementId).add(entityElementId);
                }
                else
                {
                    // Single-type mode: the first row fixes the type. Example: rows (5, type 10),
                    // (6, type 10), (7, type 11) clear the set at the third row and stop, so the
                    // result becomes {10: empty}.
                    if (lastTypeEntityElementId == null)
                        lastTypeEntityElementId = typeEntityElementId;

                    if (!lastTypeEntityElementId.equals(typeEntityElementId))
                    {
                        elementIds.clear();
                        break;
                    }

                    elementIds.add(entityElementId);
                }
            }

            readerDynamic.close();
        }

        // The map is filled in many-types mode inside the loop. Single-type mode only fills
        // elementIds, which is added below.
        clearFields();

        // With no rows lastTypeEntityElementId stays null and nothing is added. After a type
        // conflict it is non-null, so the type is added with an empty set.
        if (!_canHaveManyTypes && lastTypeEntityElementId != null)
            result.append(lastTypeEntityElementId, elementIds);

        return result;
    }

    /**
     * Returns null for any input; this repository is not used for generic data reads.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
    {
        return null;
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
            throws Exception
    {
        return null;
    }

    /**
     * Must be set before findAlertProfileElements; the value stays in force for every later call
     * on this instance.
     */
    public void setCanHaveManyTypes(boolean canHaveManyTypes)
    {
        _canHaveManyTypes = canHaveManyTypes;
    }

    /**
     * Appends the SQL for the current alert entity to _dynamicQuery in a fixed order: base select,
     * then inherited condition fragments between the joins, then any extra joins, then the where
     * clause. Moving a fragment changes which joins come before it.
     */
    @Override
    protected void buildDynamicQuery(String joins, String where, boolean forUser, boolean conditional) throws LibraryException
    {
        String whereCondition = "";

        switch (_currentAlertTypeEntity)
        {
            case PartyRole:
                _dynamicQuery.append(SourcePartyRoleQuery);

                // _partyRoleInRelation is set in checkRecordType while elements are read, so it is
                // final by the time this runs.
                _dynamicQuery.append(_partyRoleConditions);
                _dynamicQuery.append(SourcePartyTypeJoinQuery);

                _dynamicQuery.append(_partyTypeConditions);

                if(_partyRoleInRelation)
                {
                    // Keeps only roles that have a relationship of type 1 whose supplier is the
                    // current user id from getUserId.
                    _dynamicQuery.append("join dbo_PartyRelationship prs_t1 on prs_t1.ClientRoleId = pr.PartyRoleId and prs_t1.PartyRelationshipTypeId = 1 " +
                            "and prs_t1.SupplierRoleId = ");
                    _dynamicQuery.append(getUserId());
                    _dynamicQuery.append("\n");
                }

                _dynamicQuery.append(_conditions);

                _dynamicQuery.append(SourcePartyRoleTypeJoinQuery);

                // PartyRole always ends with a where clause on StatusId, whatever fact conditions
                // were collected.
                if (_onlySupportedPartyRoles)
                    whereCondition = "pr.StatusId <> 367";
                else
                    whereCondition = "pr.StatusId = 367";

                break;

            case Document:
                _dynamicQuery.append(SourceDocumentQuery);

                // Without a date attribute, neither the date join nor the days filter is added,
                // even when _showBeforeNDays is set.
                if(_dateInAttributeId != null)
                {
                    _dynamicQuery.append("\n")
                        .append("inner join dbo_AttributeValue av on av.EntityId = 114 and av.EntityElementId = doc.DocumentId and av.AttributeId = ")
                        .append(_dateInAttributeId)
                        .append("\n")
                        .append("inner join dbo_Attribute __dateAttr on __dateAttr.AttributeId = av.AttributeId and __dateAttr.AttributeValueTypeId in (7,12)");

                    // The attribute value is read as a date by the SQLite date function. With N =
                    // 3, a document shows from three days before its stored date onward.
                    if (_showBeforeNDays != null)
                        _dynamicQuery.append(" and date(av.Value,'-")
                            .append(_showBeforeNDays)
                            .append(" day') <= date('now','localtime')");

                    _dynamicQuery.append("\n");
                }

                _dynamicQuery.append(_partyRoleConditions);

                _dynamicQuery.append(SourceDocumentDefinitionJoinQuery);
                _dynamicQuery.append(_documentConditions);

                _dynamicQuery.append(SourcePartyTypeJoinQuery);
                _dynamicQuery.append(_partyTypeConditions);
                _dynamicQuery.append(_conditions);

                _dynamicQuery.append(SourcePartyRoleTypeJoinQuery);

                // Documents get a where clause only when _factConditions is non-empty.
                whereCondition = _factConditions.toString();

                break;

            case TaskActivity:
                _dynamicQuery.append(SourceActivityQuery);

                _dynamicQuery.append(_partyRoleConditions);

                _dynamicQuery.append(SourceActivityDefinitionJoinQuery);
                _dynamicQuery.append(_activityConditions);

                _dynamicQuery.append(SourcePartyTypeLeftOuterJoinQuery);
                _dynamicQuery.append(_partyTypeConditions);
                _dynamicQuery.append(_conditions);

                _dynamicQuery.append(SourcePartyRoleTypeLeftOuterJoinQuery);

                // Built separately from _dynamicQuery because the task join below must still go
                // into the join section before the where text.
                String factConditionsText = _factConditions.toString();
                StringBuilder whereBuilder = new StringBuilder(factConditionsText);
                // The and is added only after non-empty fact conditions, so the SQL never starts
                // with a bare and.
                if(!factConditionsText.isEmpty())
                    whereBuilder.append("\nand ");

                // Rows with EntityId 55 are kept only when their owner equals the application user
                // id; rows of other EntityId values pass.
                whereBuilder.append(" (avv.EntityId <> 55 or avv.OwnerPartyRoleId = ")
                        .append(ApplicationContext.getInstance().getApplicationInfo().getUserId())
                        .append(")\n");

                if(_showBeforeNDays != null)
                {
                    // The inner join keeps only rows with EntityId 55 whose task has a planned or
                    // actual end date, so other activity rows drop out while the days filter is
                    // on.
                    _dynamicQuery.append("\n")
                            .append("inner join dbo_Task tsk on avv.EntityId = 55 and avv.EntityElementId = tsk.TaskId and ifnull(tsk.DatePlannedEnd, tsk.DateActivityEnd) is not null");

                    if (_showBeforeNDaysInTaskFeatureAttributeId != null)
                    {
                        // The per-task attribute value may override the default day count; the
                        // outer join keeps tasks that have no such value.
                        _dynamicQuery.append("\n")
                                     .append("left outer join dbo_AttributeValue daysav on daysav.EntityId = 55 and daysav.EntityElementId = avv.EntityElementId and avv.EntityId = 55 and daysav.AttributeId = ")
                                     .append(_showBeforeNDaysInTaskFeatureAttributeId)
                                     .append("\n");
                    }

                    // Compares the task end date with today plus a day count, using SQLite string
                    // concatenation to build the modifier.
                    whereBuilder.append("\n")
                            .append("and ifnull(tsk.DatePlannedEnd, tsk.DateActivityEnd) <= date('now', 'localtime', '+' ||");

                    if (_showBeforeNDaysInTaskFeatureAttributeId != null)
                    {
                        // Example: N = 3 gives '+' ||ifnull(daysav.Value, 3) || ' day', which
                        // becomes '+5 day' when the task attribute holds 5 and '+3 day' when it is
                        // absent.
                        whereBuilder.append("ifnull(daysav.Value, ")
                                    .append(_showBeforeNDays)
                                    .append(") || '");
                    }
                    else
                    {
                        // Example: N = 3 gives '+' ||'3 day', which concatenates to '+3 day'.
                        whereBuilder.append("'")
                                    .append(_showBeforeNDays);
                    }

                    whereBuilder.append(" day')\n");
                }

                whereCondition = whereBuilder.toString();

                break;

            case ConsumerPromotion:
                _dynamicQuery.append(SourceConsumerPromotionQuery);

                _dynamicQuery.append(_partyRoleConditions);

                _dynamicQuery.append(SourceConsumerPromotionDefinitionJoinQuery);
                _dynamicQuery.append(_consumerPromotionConditions);

                _dynamicQuery.append(SourcePartyTypeJoinQuery);
                _dynamicQuery.append(_partyTypeConditions);
                _dynamicQuery.append(_conditions);

                _dynamicQuery.append(SourcePartyRoleTypeJoinQuery);

                whereCondition = _factConditions.toString();

                break;

            case Message:
                // Must directly follow SourceMessageQuery, whose text ends awaiting the user id.
                _dynamicQuery.append(SourceMessageQuery);
                _dynamicQuery.append(getUserId());
                _dynamicQuery.append("\n");
                if(_allMessage)
                {
                    _dynamicQuery.append(SourceMessageActionDefinitionScheduleJoinQuery);
                }

                _dynamicQuery.append(SourceMessageDefinitionJoinQuery);

                _dynamicQuery.append(_messageConditions);
                _dynamicQuery.append(_conditions);

                // Unread means IsRead is 0 or has no status row, because of the outer join. The
                // all-messages filter treats a missing DateStart or DateEnd as today, so an open
                // bound never excludes a message.
                if(!_allMessage)
                {
                    whereCondition = "ifnull(ums.IsRead,0) = 0";
                }
                else
                {
                    whereCondition = "date('now') between date( ifnull(ads.DateStart, date('now'))) and date( ifnull( ads.DateEnd, date('now'))) \n";
                }

                break;

            default:
                // Any alert entity outside the five handled here stops the lookup with
                // LibraryException.
                throw new LibraryException("Nieobsługiwany typ encji dla typu alertu");
        }

        // An empty whereCondition adds no where keyword; for example, a document alert with no
        // fact conditions.
        if (!forUser)
        {
            _dynamicQuery.append(joins);
            if (!whereCondition.isEmpty())
                _dynamicQuery.append(" where ").append(whereCondition);
        }
        else
            _dynamicQuery.append(" where ").append(" where prt.PartyRoleTypeId = 11 ");
    }

    /**
     * Keeps the base classification only if the current alert entity supports that availability
     * kind; anything else becomes AvailabilityUnknown. The switch has no default, so entity types
     * not listed always yield unknown.
     */
    @Override
    protected AvailabilityType checkRecordType(AvailabilityGroupElement availibilityElement) throws Exception
    {
        AvailabilityType availabilityType = super.checkRecordType(availibilityElement);

        boolean validType = false;

        switch (_currentAlertTypeEntity)
        {
            case TaskActivity:
                switch(availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                        // Relacje.
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                    case AvailabilityCommunicationDefinition:
                    case AvailabilityCommunicationAdditionalActivity:
                    case AvailabilityCommunicationDefinitionAttribute:
                    case AvailabilityCommunicationGoal:
                    case AvailabilityTaskDefinition:
                    case AvailabilityTaskDefinitionAttribute:
                    case AvailabilityActivityStatus:
                    case AvailabilityPartyRoleKPI:
                        validType = true;
                        break;
                }

                break;

            case Document:
                switch(availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                        // Relacje.
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                    case AvailabilityDocumentDefinition:
                    case AvailabilityDocumentDefinitionAttribute:
                    case AvailabilityDocumentStatus:
                    case AvailabilityDocumentVarianceStatus:
                    case AvailabilityPartyRoleKPI:
                        validType = true;
                        break;
                }

                break;

            case ConsumerPromotion:
                switch(availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                        // Relacje.
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                    case AvailabilityConsumerPromotionDefinition:
                    case AvailabilityConsumerPromotionDefinitionAttribute:
                    case AvailabilityConsumerPromotionStatus:
                    case AvailabilityPartyRoleKPI:
                        validType = true;
                        break;
                }

                break;

            case PartyRole:
                switch(availabilityType)
                {
                    case AvailabilityPartyRole:
                    case AvailabilityPartyRoleAll:
                    case AvailabilityPartyType:
                    case AvailabilityPartyRoleAttribute:
                    case AvailabilityPartyTypeAttribute:
                        // Relacje.
                    case AvailabilityRelationTypeAll:
                    case AvailabilityRelationTypeAttribute:
                    case AvailabilityGeographic:
                    case AvailabilityPartyRoleGeo:
                    case AvailabilityPartyTypeGeo:
                    case AvailabilityPartyRoleStatus:
                    case AvailabilityPartyRoleRAO:
                    case AvailabilityUserOrgStructure:
                    case AvailabilityPartyRoleKPI:
                        validType = true;

                        // Only the first element of the party role type entity that has an element
                        // id is used; after that _currentPartyRoleTypeId is non-null and the
                        // lookup is skipped.
                        Integer entityId = availibilityElement.getEntityId();
                        Integer entityElementId = availibilityElement.getEntityElementId();

                        if(_currentPartyRoleTypeId == null &&
                                entityId == AvailabilityBaseRepository.PartyRoleTypeEntityId &&
                                entityElementId != null)
                        {
                            _currentPartyRoleTypeId = entityElementId;

                            List<Integer> componentIds = new ArrayList<>(4);
                            componentIds.add(PartyRoleInCustomerProfileLineTypeComponentId1);
                            componentIds.add(PartyRoleInCustomerProfileLineTypeComponentId2);
                            componentIds.add(PartyRoleInCustomerProfileLineTypeComponentId3);
                            componentIds.add(PartyRoleInCustomerProfileLineTypeComponentId4);

                            Integer containerId = ComponentService.getBusinessOriginalContainerId(componentIds,
                                    PartyRoleListBusinessCommandDefinitionId, _currentPartyRoleTypeId,
                                    AvailabilityBaseRepository.PartyRoleEntityId);

                            // A null container leaves _partyRoleInRelation false. Containers 136
                            // and 137 make buildDynamicQuery add the relationship join to the
                            // current user.
                            if(containerId != null)
                            {
                                _partyRoleInRelation = containerId.intValue() == 136 ||
                                        containerId.intValue() == 137;
                            }
                        }

                        break;
                }

                break;

            case Message:
                // Message alerts accept only these four kinds; party based restrictions become
                // unknown for them.
                switch(availabilityType)
                {
                    case AvailabilityGeographic:
                    case AvailabilityUserOrgStructure:
                    case AvailabilityMessageDefinition:
                    case AvailabilityMessageDefinitionAttribute:
                        validType = true;
                        break;
                }
                break;
        }

        if (!validType)
            availabilityType = AvailabilityType.AvailabilityUnknown;

        return availabilityType;
    }

    /**
     * Reports the value from the latest findAlertProfileElements call; it can be true only for
     * task activity alerts.
     */
    boolean isExistsElementForCommunication()
    {
        return _existsElementForCommunication;
    }

    /**
     * True unless the latest party role lookup received a range parameter with another entry.
     */
    boolean isOnlySupportedPartyRoles()
    {
        return _onlySupportedPartyRoles;
    }
}
