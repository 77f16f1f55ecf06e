/*
 * Stores and queries communication rows in dbo_Communication and runs the related lookups against
 * definition, status, address and RAO indicator tables. Reads build one Communication per row:
 * prepareIndexTable maps column names to ordinals and createEntityFromData turns a row into an
 * entity, and find and the list queries share this pair. Writes enter through modify, which opens
 * a transaction, dispatches on entity state to insertEntity, updateEntity or deleteEntity, then
 * saves the activity log, lack, task context and goals and refreshes RAO fulfilment flags before
 * committing. The insert and update paths bind every column through createParams, recalculate and
 * split targets, and persist the signature, address and RAO indicator collections.
 */
package mobile.touch.repository.communication;

import android.support.annotation.NonNull;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.OnValueChange;
import zallatia.common.exception.DataException;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.OnPersist;
import mobile.touch.domain.entity.activity.ActivityLog;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationGoal;
import mobile.touch.domain.entity.party.Address;
import mobile.touch.domain.entity.party.EmailAddress;
import mobile.touch.domain.entity.party.GeographicAddress;
import mobile.touch.domain.entity.party.TelecomAddress;
import mobile.touch.domain.entity.party.WebAddress;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.rao.RAOIndicatorCommunication;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.domain.entity.target.TargetType;
import mobile.touch.domain.entity.task.ActionContext;
import mobile.touch.domain.entity.task.TaskContext;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.activity.ActivityLogRepository;
import mobile.touch.repository.addresscollection.AddressCollectionRepository;
import mobile.touch.repository.rao.RAOIndicatorRepository;
import mobile.touch.repository.signature.SignatureCollectionRepository;

import neon.core.entity.StackElement;
import neon.core.entity.StackElementAdditionalOptions;
import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

/**
 * Repository for Communication entities built on AttributeSupportBaseRepository; the inherited
 * _connector runs every query, createParameter builds the named parameters, and
 * modifyAllAttributes is called on insert, update and delete so attribute rows follow the
 * communication row.
 */
public class CommunicationRepository
    extends AttributeSupportBaseRepository
{
    /**
     * Used only as the key passed to TablePoolRepository when insertEntity needs a fresh
     * CommunicationId.
     */
    private static final String TableName = "dbo_Communication";

    /**
     * Loads one row by id. Its 32 columns must keep the names read by prepareIndexTable, because
     * createEntityFromData indexes the row through that ordinal table and not by position in this
     * text.
     */
    private static final String SelectQuery =
        "select " +
        "\tCommunicationId, " +
        "\tCommunicationDefinitionId, " +
        "\tCommunicationContentDefinitionId, " +
        "\tCreatorPartyRoleId, " +
        "\tDateCreated,  " +
        "\tOwnerPartyRoleId, " +
        "\tCustomerPartyRoleId, " +
        "\tCustomerAgentPartyRoleId, " +
        "\tCommunicationStatusId, " +
        "\tTaskPriorityId, " +
        "\tDatePlannedStart, " +
        "\tDatePlannedEnd, " +
        "\tDateInitiated, " +
        "\tDateCompleted, " +
        "\tDirection, " +
        "\tToAddressId, " +
        "\tFromAddressId, " +
        "\tSubject, " +
        "\tContent, " +
        "\tOutcome, " +
        "\tIsEffective, " +
        "\tDateSystemStart, " +
        "\tDateSystemEnd, " +
        "\tIsApproved, " +
        "\tIsAdditionalActivity, " +
        "\tTotalTimeSpent, " +
        "\tAuditedCommunicationId, " +
        "\tAuditedUserId," +
        "\tAllDay, " +
        "\tSystemReminderTimeId,  " +
        "\tIsRAOBased, " +
        "\tUsedRAOIndicatorDefinitionId " +
        "from " +
        "\tdbo_Communication " +
        "where " +
        "\tCommunicationId = @CommunicationId";

    /**
     * Every @ placeholder here is bound by createParams, so a column added here needs a matching
     * parameter there, and the same list also feeds UpdateQuery.
     */
    private static final String InsertQuery =
        "insert into dbo_Communication ( " +
        "\tCommunicationId, " +
        "\tCommunicationDefinitionId, " +
        "\tCommunicationContentDefinitionId, " +
        "\tCreatorPartyRoleId, " +
        "\tDateCreated, " +
        "\tOwnerPartyRoleId, " +
        "\tCustomerPartyRoleId, " +
        "\tCustomerAgentPartyRoleId, " +
        "\tCommunicationStatusId, " +
        "\tTaskPriorityId, " +
        "\tDatePlannedStart, " +
        "\tDatePlannedEnd, " +
        "\tDateInitiated, " +
        "\tDateCompleted, " +
        "\tDirection, " +
        "\tToAddressId, " +
        "\tFromAddressId, " +
        "\tSubject, " +
        "\tContent, " +
        "\tOutcome, " +
        "\tIsEffective, " +
        "\tDateSystemStart, " +
        "\tDateSystemEnd, " +
        "\tIsApproved, " +
        "\tIsAdditionalActivity," +
        "\tTotalTimeSpent, " +
        "\tAuditedCommunicationId, " +
        "\tAuditedUserId," +
        "\tAllDay, " +
        "\tSystemReminderTimeId, " +
        "\tIsRAOBased, " +
        "\tUsedRAOIndicatorDefinitionId " +
        ") values ( " +
        "\t@CommunicationId, " +
        "\t@CommunicationDefinitionId, " +
        "\t@CommunicationContentDefinitionId, " +
        "\t@CreatorPartyRoleId, " +
        "\t@DateCreated, " +
        "\t@OwnerPartyRoleId, " +
        "\t@CustomerPartyRoleId, " +
        "\t@CustomerAgentPartyRoleId, " +
        "\t@CommunicationStatusId, " +
        "\t@TaskPriorityId, " +
        "\t@DatePlannedStart, " +
        "\t@DatePlannedEnd, " +
        "\t@DateInitiated, " +
        "\t@DateCompleted, " +
        "\t@Direction, " +
        "\t@ToAddressId, " +
        "\t@FromAddressId, " +
        "\t@Subject, " +
        "\t@Content, " +
        "\t@Outcome, " +
        "\t@IsEffective, " +
        "\t@DateSystemStart, " +
        "\t@DateSystemEnd, " +
        "\t@IsApproved, " +
        "\t@IsAdditionalActivity, " +
        "\t@TotalTimeSpent, " +
        "\t@AuditedCommunicationId, " +
        "\t@AuditedUserId," +
        "\t@AllDay, " +
        "\t@SystemReminderTimeId,  " +
        "\t@IsRAOBased, " +
        "\t@UsedRAOIndicatorDefinitionId " +
        ")";

    private static final String UpdateQuery =
        "update " +
        "\tdbo_Communication set " +
        "\tCommunicationId = @CommunicationId, " +
        "\tCommunicationDefinitionId = @CommunicationDefinitionId, " +
        "\tCommunicationContentDefinitionId = @CommunicationContentDefinitionId, " +
        "\tCreatorPartyRoleId = @CreatorPartyRoleId, " +
        "\tDateCreated = @DateCreated, " +
        "\tOwnerPartyRoleId = @OwnerPartyRoleId, " +
        "\tCustomerPartyRoleId = @CustomerPartyRoleId, " +
        "\tCustomerAgentPartyRoleId = @CustomerAgentPartyRoleId, " +
        "\tCommunicationStatusId = @CommunicationStatusId, " +
        "\tTaskPriorityId = @TaskPriorityId, " +
        "\tDatePlannedStart = @DatePlannedStart, " +
        "\tDatePlannedEnd = @DatePlannedEnd, " +
        "\tDateInitiated = @DateInitiated, " +
        "\tDateCompleted = @DateCompleted, " +
        "\tDirection = @Direction, " +
        "\tToAddressId = @ToAddressId, " +
        "\tFromAddressId = @FromAddressId, " +
        "\tSubject = @Subject, " +
        "\tContent = @Content, " +
        "\tOutcome = @Outcome, " +
        "\tIsEffective = @IsEffective, " +
        "\tDateSystemStart = @DateSystemStart, " +
        "\tDateSystemEnd = @DateSystemEnd, " +
        "\tIsApproved = @IsApproved, " +
        "\tIsAdditionalActivity = @IsAdditionalActivity, " +
        "\tTotalTimeSpent  = @TotalTimeSpent, " +
        "\tAuditedCommunicationId = @AuditedCommunicationId, " +
        "\tAuditedUserId = @AuditedUserId," +
        "\tAllDay = @AllDay, " +
        "\tSystemReminderTimeId = @SystemReminderTimeId,  " +
        "\tIsRAOBased = @IsRAOBased, " +
        "\tUsedRAOIndicatorDefinitionId = @UsedRAOIndicatorDefinitionId " +
        "where " +
        "\tCommunicationId = @CommunicationId";

    private static final String DeleteQuery =
        "delete from dbo_Communication where CommunicationId = @Id";

    /**
     * Maps a communication definition and content definition pair to its possible-content row;
     * results are sorted by ascending Priority, so when several rows match, the lowest Priority
     * value comes first.
     */
    private static final String SelectPossibleContentDefinitionIdQuery =
        "select " +
        "\t compcd.CommunicationPossibleContentDefinitionId " +
        "from " +
        "     dbo_CommunicationPossibleContentDefinition compcd " +
        "where " +
        "    compcd.CommunicationDefinitionId = @communicationDefinitionId " +
        "\t and compcd.CommunicationContentDefinitionId = @communicationContentDefinitionId " +
        "order by " +
        "    compcd.Priority asc";

    /**
     * Recomputes the summary flag both ways: it becomes the result of "count = 0" over indicators
     * for the same client that are unfulfilled and not yet ended, where an indicator with a null
     * ConcernsUserId counts for any user. Only summaries whose EndDate is today or later are
     * touched.
     */
    private static final String UpdateIsFulfilledUpdateSummaryQuery = 
        "update dbo_RAOIndicatorSummary set isFulFilled = ( " +
            "select count(1) = 0 from dbo_RAOIndicator raoi " +
            "where raoi.IsFulFilled = 0 and raoi.ConcernsPartyRoleId = dbo_RAOIndicatorSummary.ConcernsPartyRoleId and ifnull(raoi.ConcernsUserId, @ConcernsUserId) = @ConcernsUserId and date(raoi.EndDate) >= date('now','localtime') " +
            ") " +
            "where ConcernsPartyRoleId = @ConcernsPartyRoleId and ConcernsUserId = @ConcernsUserId and date(EndDate) >= date('now','localtime')";

    /**
     * Recomputes IsFulFilled for every current indicator of the client and user. It becomes 1 when
     * some communication for that customer, by the indicator's user (or any creator when
     * ConcernsUserId is null), falls in the indicator window by completion date or else planned
     * start, has no status marker of definition 8, and matches the optional communication
     * definition and optional goal configured for the indicator definition; otherwise it becomes
     * 0.
     */
    private static final String UpdateIsFulfilledUpdateQuery =
        "update dbo_RAOIndicator \n" +
        "set isFulFilled = \n" +
        "case when exists ( select 1 \n" +
        "from \n" +
        "dbo_Communication com \n" +
        "inner join dbo_CommunicationDefinition comd on comd.CommunicationDefinitionId = com.CommunicationDefinitionId and comd.AddressTypeEntityId = 38 \n" +
        "left outer join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 8 \n" +
        "left outer join dbo_ActionDefinitionCommunication adc on adc.EntityId = 568 and adc.EntityElementId = dbo_RAOIndicator.RAOIndicatorDefinitionId \n" +
        "left outer join dbo_ActionDefinitionGoal adg on adg.EntityId = 568 and adg.EntityElementId = dbo_RAOIndicator.RAOIndicatorDefinitionId \n" +
        "where \n" +
        "com.CustomerPartyRoleId = dbo_RAOIndicator.ConcernsPartyRoleId \n" +
        "and com.CreatorPartyRoleId = ifnull(dbo_RAOIndicator.ConcernsUserId, com.CreatorPartyRoleId) \n" +
        "and date(ifnull(com.DateCompleted,com.DatePlannedStart)) between date(dbo_RAOIndicator.StartDate) and date(dbo_RAOIndicator.EndDate) \n" +
        "and sm.StatusMarkerId is null \n" +
        "and com.CommunicationDefinitionId = ifnull(adc.CommunicationDefinitionId, com.CommunicationDefinitionId)\n" +
        "and (adg.CommunicationGoalId is null or exists(select 1 from dbo_CommunicationActualGoal cag where cag.CommunicationGoalId = adg.CommunicationGoalId and cag.CommunicationId = com.CommunicationId))\n" +
        "limit 1\n" +
        ") then 1 else 0 end \n" +
        "where \n" +
        "ConcernsPartyRoleId = @ConcernsPartyRoleId and ifnull(ConcernsUserId, @ConcernsUserId) = @ConcernsUserId and date(EndDate) >= date('now','localtime')";

    /**
     * Unlike the update variant, this only turns summaries from 0 to 1 and never back, and only
     * when no unfulfilled, still-running indicator remains for that client and user.
     */
    private static final String UpdateIsFulfilledInsertSummaryQuery = 
        "update dbo_RAOIndicatorSummary set isFulFilled = 1 " +
        "where isFulFilled = 0 and ConcernsPartyRoleId = @ConcernsPartyRoleId and ConcernsUserId = @ConcernsUserId and not exists " +
        "(select 1 from dbo_RAOIndicator raoi where raoi.IsFulFilled = 0 and raoi.ConcernsPartyRoleId = dbo_RAOIndicatorSummary.ConcernsPartyRoleId and ifnull(raoi.ConcernsUserId, @ConcernsUserId) = @ConcernsUserId and date(raoi.EndDate) >= date('now','localtime') limit 1)" +
        "and date(EndDate) >= date('now','localtime')";

    private static final String UpdateIsFulfilledInsertQuery = 
            "update dbo_RAOIndicator \n" +
            "set isFulFilled = (select count(1) > 0\n" +
            "from dbo_RAOIndicatorDefinition raoid\n" +
            "left outer join dbo_ActionDefinitionCommunication adc on adc.EntityId = 568 and adc.EntityElementId = raoid.RAOIndicatorDefinitionId\n" +
            "left outer join dbo_ActionDefinitionGoal adg on adg.EntityId = 568 and adg.EntityElementId = raoid.RAOIndicatorDefinitionId\n" +
            "where\n" +
            "raoid.RAOIndicatorDefinitionId = dbo_RAOIndicator.RAOIndicatorDefinitionId\n" +
            "and @CommunicationDefinitionId = ifnull(adc.CommunicationDefinitionId, @CommunicationDefinitionId)\n" +
            "and (adg.CommunicationGoalId is null or adg.CommunicationGoalId in (@CommunicationGoalIds))\n" +
            ")\n " +
            "where\n" +
            "date(@DatePlannedStart) between date(StartDate) and date(EndDate) and isFulFilled = 0 and ConcernsPartyRoleId = @ConcernsPartyRoleId and ifnull(ConcernsUserId, @ConcernsUserId) = @ConcernsUserId and date(EndDate) >= date('now','localtime')";

    private static final String SelectCommunicationDefinitonIdQuery =
        "select " +
        "CommunicationDefinitionId " +
        "from " +
        "dbo_Communication " +
        "where " +
        "CommunicationId = @CommunicationId";

    private static final String SelectCommunicationsForUserAndDateQuery =
        "select distinct " +
        "  com.CommunicationId, " +
        "   com.CommunicationDefinitionId, " +
        "   com.CommunicationContentDefinitionId, " +
        "   com.CreatorPartyRoleId, " +
        "   com.DateCreated,  " +
        "\tcom.OwnerPartyRoleId, " +
        "   com.CustomerPartyRoleId, " +
        "   com.CustomerAgentPartyRoleId, " +
        "   com.CommunicationStatusId, " +
        "   com.TaskPriorityId, " +
        "   com.DatePlannedStart, " +
        "   com.DatePlannedEnd, " +
        "   com.DateInitiated, " +
        "   com.DateCompleted, " +
        "   com.Direction, " +
        "   com.ToAddressId, " +
        "   com.FromAddressId, " +
        "   com.Subject, " +
        "   com.Content, " +
        "   com.Outcome, " +
        "   com.IsEffective, " +
        "   com.DateSystemStart, " +
        "   com.DateSystemEnd, " +
        "   com.IsApproved, " +
        "\tcom.IsAdditionalActivity, " +
        "\tcom.TotalTimeSpent, " +
        "\tcom.AuditedCommunicationId, " +
        "\tcom.AuditedUserId," +
        "\tcom.AllDay, " +
        "\tcom.SystemReminderTimeId, " +
        "\tcom.IsRAOBased, " +
        "\tcom.UsedRAOIndicatorDefinitionId " +
        "from " +
        "\tdbo_Communication com " +
        "   inner join dbo_CommunicationDefinition comd on comd.CommunicationDefinitionId = com.CommunicationDefinitionId " +
        "   inner join dbo_StatusMarker sm on sm.StatusId = com.CommunicationStatusId " +
        "where " +
        "\tdate(@SelectedDate) between date( ifnull(com.DateInitiated, com.DatePlannedStart) ) and date( ifnull(com.DateCompleted, com.DatePlannedEnd) ) " +
        "\tand com.OwnerPartyRoleId = @UserId ";

    /**
     * Counts by planned start day only, inclusive at both ends, filtered to one customer and one
     * owner; count(*) always returns exactly one row.
     */
    private static final String CountVisitsForDatesQuery =
        "select " +
        "count(*) " +
        "from " +
        "dbo_Communication com " +
        "where " +
        "date(DatePlannedStart) between date(@StartDate) and date(@EndDate) and " +
        "CustomerPartyRoleId = @PartyRoleId and " +
        "OwnerPartyRoleId = @ContextUserId ";

    private static final String ExistsPossibleContentDefinitionQuery =
        "SELECT COUNT(1) FROM dbo_CommunicationPossibleContentDefinition WHERE CommunicationDefinitionId = @CommunicationDefinitionId";

    /**
     * First half of the overlap count; the caller inserts the comma-separated definition ids right
     * after "in (". Communications whose status carries a marker of definition 8 or 17 are
     * excluded.
     */
    private static final String SelectOverlappedCommunicationsQueryPart1 =
        "select count(1) \n" +
            " from dbo_Communication com \n" +
            " where not exists( \n" +
            "    select null \n" +
            "    from dbo_StatusMarker sm \n" +
            "     where sm.StatusId = com.CommunicationStatusId \n" +
            "    and sm.StatusMarkerDefinitionId in (8,17) \n" +
            " ) and \n" +
            " com.CommunicationDefinitionId in (";
    private static final String SelectOverlappedCommunicationsQueryPart2 =
        ") and \n" +
            " OwnerPartyRoleId = @UserId and \n" +
            " @DateEnd > ifnull( ifnull( com.DateInitiated, com.DatePlannedStart ), @DateEnd ) and \n" +
            " @DateStart < ( \n" +
            "case \n" +
            "when com.DateCompleted is not null then com.DateCompleted \n" +
            "when com.DateInitiated is not null then datetime(com.DateInitiated, cast(strftime('%s',com.DatePlannedEnd) - strftime('%s', com.DatePlannedStart) as text)||' seconds') \n" +
            "else com.DatePlannedEnd \n" +
            "end ) \n";
    
    /**
     * Wrapped around a caller-supplied id list; it keeps the ids whose DateEnd in
     * dbo_CommunicationDatesVV falls on a day inside the requested range, inclusive.
     */
    private static final String SelectCommunicationsByDatesQueryPart1 =
         "select com.CommunicationId \n" +
         "from \n" +
         "    dbo_Communication com \n" +
         "    join dbo_CommunicationDatesVV vv on vv.CommunicationId = com.CommunicationId \n" +
         "where\n" +
         "  com.CommunicationId in (";

    private static final String SelectCommunicationsByDatesQueryPart2 =
         ") \n" +
         "  and date(vv.DateEnd) between date(@DateStart) and date(@DateEnd)";
    
    /**
     * The first of four text pieces that getFirstOrLastCommunicationIdsPerClient joins around the
     * id list, an optional client filter and a min or max aggregate.
     */
    private static final String SelectFirstOrLastCommunicationsPerClientQueryPart1 =
        "select com.CommunicationId \n" +
        "from \n" +
        "    dbo_Communication com \n" +
        "    join dbo_CommunicationDatesVV vv on vv.CommunicationId = com.CommunicationId \n" +
        "where\n" +
        "  com.CommunicationId in (";

    /**
     * Opens a correlated subquery that compares each row's view DateEnd with the aggregate the
     * caller appends next.
     */
    private static final String SelectFirstOrLastCommunicationsPerClientQueryPart2 =
        "  and vv.DateEnd = (\n" +
        "        select ";

    /**
     * The subquery reads the same id list again under aliases com1 and vv1, so the min or max is
     * taken only among the supplied communications.
     */
    private static final String SelectFirstOrLastCommunicationsPerClientQueryPart3 =
        "\n        from \n" +
        "          dbo_Communication com1 \n" +
        "          join dbo_CommunicationDatesVV vv1 on vv1.CommunicationId = com1.CommunicationId \n" +
        "        where \n" +
        "          com1.CommunicationId in (";

    /**
     * Correlates on the customer, so the aggregate is computed per client rather than over all
     * supplied ids.
     */
    private static final String SelectFirstOrLastCommunicationsPerClientQueryPart4 =
        "          and com1.CustomerPartyRoleId = com.CustomerPartyRoleId \n" +
        "      ) \n";

    private static final String SelectStartedAndUnfinishedCommunicationQuery =
        "select\n" +
            "com.CommunicationId\n"+
            "from dbo_Communication com\n"+
            "inner join dbo_StatusMarker sm on sm.StatusId = com.CommunicationStatusId and sm.StatusMarkerDefinitionId != 8\n"+
            "where\n"+
            "com.CommunicationContentDefinitionId is not null\n"+
            "and com.DateInitiated is not null\n"+
            "and com.DateCompleted is null\n"+
            "and com.OwnerPartyRoleId = @UserId\n"+
            "and com.DateInitiated < @CurrentDate\n"+
            "limit 1";

    /**
     * Same interval rule as the overlap query, but both sides are compared with date(), so
     * touching on the same calendar day already counts; findExistedCommunications appends an
     * optional exclusion list and an order by.
     */
    private static final String SelectExistedCommunicationQuery =
        "select\n" +
        "   com.CommunicationId, " +
        "   com.CommunicationDefinitionId, " +
        "   com.CommunicationContentDefinitionId, " +
        "   com.CreatorPartyRoleId, " +
        "   com.DateCreated,  " +
        "\tcom.OwnerPartyRoleId, " +
        "   com.CustomerPartyRoleId, " +
        "   com.CustomerAgentPartyRoleId, " +
        "   com.CommunicationStatusId, " +
        "   com.TaskPriorityId, " +
        "   com.DatePlannedStart, " +
        "   com.DatePlannedEnd, " +
        "   com.DateInitiated, " +
        "   com.DateCompleted, " +
        "   com.Direction, " +
        "   com.ToAddressId, " +
        "   com.FromAddressId, " +
        "   com.Subject, " +
        "   com.Content, " +
        "   com.Outcome, " +
        "   com.IsEffective, " +
        "   com.DateSystemStart, " +
        "   com.DateSystemEnd, " +
        "   com.IsApproved, " +
        "\tcom.IsAdditionalActivity, " +
        "\tcom.TotalTimeSpent, " +
        "\tcom.AuditedCommunicationId, " +
        "\tcom.AuditedUserId," +
        "\tcom.AllDay, " +
        "\tcom.SystemReminderTimeId, " +
        "\tcom.IsRAOBased, " +
        "\tcom.UsedRAOIndicatorDefinitionId " +
        "from\n" +
        "\tdbo_Communication com\n" +
        "where\n" +
        "\tcom.OwnerPartyRoleId = @UserId and\n" +
        "   com.CommunicationDefinitionId = @CommunicationDefinitionId and\n" +
        "   com.CustomerPartyRoleId = @CustomerPartyRoleId and\n" +
        "   date(@DateEnd) >= date( ifnull( ifnull( com.DateInitiated, com.DatePlannedStart ), @DateEnd )) and\n" +
        "   date(@DateStart) <= date(\n" +
        "\tcase\n" +
        "       when com.DateCompleted is not null then com.DateCompleted\n" +
        "        when com.DateInitiated is not null then datetime(com.DateInitiated, cast(strftime('%s',com.DatePlannedEnd) - strftime('%s', com.DatePlannedStart) as text)||' seconds')\n" +
        "       else com.DatePlannedEnd\n" +
        "   end )";
    
    /**
     * Picks the earliest-initiated communication of the party role whose status has a marker of
     * definition 7, which has a content definition and whose definition has at least one possible
     * content row. ActivityType is the text of 140 followed by the definition id, so definition 25
     * gives "14025".
     */
    private static final String PreviousCommunicationInProgressQuery =    
        "select distinct com.CommunicationId as CommunicationId, com.CommunicationDefinitionId as CommunicationDefinitionId, 140 as ActivityEntityId, cast(140 || com.CommunicationDefinitionId as text) as ActivityType \n" +
        "from dbo_Communication com \n" +
        "join dbo_CommunicationPossibleContentDefinition cpcd on cpcd.CommunicationDefinitionId = com.CommunicationDefinitionId \n" +
        "join dbo_StatusMarker sm on sm.StatusId = com.CommunicationStatusId \n" +
        "where \n" +
        "sm.StatusMarkerDefinitionId = 7 \n" +
        "and com.CommunicationContentDefinitionId is not null \n" +
        "and com.OwnerPartyRoleId = @PartyRoleId \n" +
        "order by com.DateInitiated \n" +
        "limit 1 \n";

    /**
     * Returns a row only when the communication's status carries a marker of definition 4; callers
     * test only for null.
     */
    private static final String SelectExistsAuditCommunicationQuery =
        "select \t 1 from  dbo_Communication com join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 4 where     com.CommunicationId = @CommunicationId ";

    /**
     * Same check as SelectExistsAuditCommunicationQuery, plus a required content definition.
     */
    private static final String SelectExistsAuditCommunicationWithContentQuery =
        "select \t 1 from  dbo_Communication com join dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 4 where com.CommunicationId = @CommunicationId and com.CommunicationContentDefinitionId is not null ";

    private static final String FindNextCommunicationStartAndEndDate =
        "SELECT comm.DatePlannedStart AS DateStart, comm.DatePlannedEnd AS DateEnd " +
         "FROM dbo_Communication comm " +
         "WHERE  " +
         "comm.CommunicationDefinitionId = ifnull(@CommunicationDefinitionId,comm.CommunicationDefinitionId) and  " +
         "comm.OwnerPartyRoleId = ifnull(@UserId,comm.OwnerPartyRoleId) and  " +
         "comm.CustomerPartyRoleId = @CustomerPartyRoleId and  " +
         "comm.DatePlannedStart > @DateStart and  "+
         "nullif(comm.CommunicationId,@CommunicationId) = comm.CommunicationId and  "+
         "NOT EXISTS(SELECT 1 FROM dbo_StatusMarker sm WHERE sm.StatusId=comm.CommunicationStatusId and sm.StatusMarkerDefinitionId in (3,8,17)) "+
         "order by comm.DatePlannedStart ASC limit 1";

    /**
     * Translates a party-address link id into the underlying AddressId that the typed address
     * finders expect.
     */
    private static final String GetCommunicationAddressQuery =
        "select AddressId from dbo_PartyAddress pad where pad.PartyAddressId = @PartyAddressId";

    private static final String GetNextPossibleStatusIdQuery =
        "select " +
        "\tcase " +
        "\t\twhen " +
        "\t\t\tsm.StatusId = sw.DestinationStatusId " +
        "\t\tthen " +
        "\t\t\tsw.DestinationStatusId " +
        "\t\telse " +
        "\t\t\tss.StatusId " +
        "\tend as StatusId  " +
        "from " +
        "\tdbo_Communication com " +
        "\tinner join dbo_Status s ON com.CommunicationStatusId = s.StatusId " +
        "\tleft outer join dbo_StatusWorkflow sw on s.StatusWorkflowDefinitionId = sw.StatusWorkflowDefinitionId and sw.SourceStatusId = s.StatusId " +
        "\tleft outer join dbo_Status ss ON s.StatusWorkflowDefinitionId = ss.StatusWorkflowDefinitionId and ss.StatusId <> s.StatusId " +
        "\tinner join dbo_StatusMarker sm on (sm.StatusId = sw.DestinationStatusId OR sm.StatusId = ss.StatusId) and sm.StatusMarkerDefinitionId = @StatusMarkerDefinitionId " +
        "\tleft outer join dbo_StatusWorkflowPermission swp on swp.StatusWorkflowId = sw.StatusWorkflowId " +
        "\tleft outer join dbo_UserRoleAssignment ura on ura.UserRoleId = swp.UserRoleId " +
        "where " +
        "\tcom.CommunicationId = @CommunicationId " +
        "\tand (ura.PartyRoleId is null or ura.PartyRoleId =  com.OwnerPartyRoleId) limit 1";

    private static final String GetCommunicationInitiatedDate =
        "select DateInitiated from dbo_Communication where CommunicationId = @CommunicationId";

    /**
     * Pairs the current status with the workflow of the communication's definition; the inner join
     * drops the row when the definition is missing.
     */
    private static final String SelectCommunicationStatusAndWorkflowQuery =
        "select\n" +
        "\tcom.CommunicationStatusId as CommunicationStatusId,\n" +
        "\tcomd.StatusWorkflowDefinitionId as StatusWorkflowDefinitionId \n" +
        "from dbo_Communication com\n" +
        "\tinner join dbo_CommunicationDefinition comd on comd.CommunicationDefinitionId = com.CommunicationDefinitionId\n" +
        "where\n" +
        "\tcom.CommunicationId = @CommunicationId";

    /**
     * Both helper repositories are created once in the constructor with a null identity and reused
     * by every save of this instance.
     */
    private final AddressCollectionRepository _addressCollectionRepository;
    private final SignatureCollectionRepository _signatureCollectionRepository;

    /**
     * Compared in find against the ActivityDefinitionEntityId key to decide whether a row should
     * be loaded at all.
     */
    private static final int CommunicationDefinitionEntityId = EntityType.CommunicationDefinition.getValue();
    /**
     * Written into each fresh ActivityLog that modifyLog prepares after saving the previous one.
     */
    private static final int CommunicationEntityId = EntityType.Communication.getValue();

    /**
     * Passes the identity to the base repository; the collection repositories get null regardless
     * of the identity given here.
     */
    public CommunicationRepository(RepositoryIdentity identity)
        throws Exception
    {
        super(identity);
        _addressCollectionRepository = new AddressCollectionRepository(null);
        _signatureCollectionRepository = new SignatureCollectionRepository(null);
    }

    /**
     * Returns how many communications the context user owns for one customer with a planned start
     * between the two days, inclusive, using the time-free comparison in CountVisitsForDatesQuery.
     */
    public int countVisitsForDates(Date startDate, Date endDate, Integer partyRoleId, Integer contextUserId)
        throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();

        DbParameterSingleValue startDateParam = createParameter("@StartDate", DbType.DateTime, startDate);
        parameters.add(startDateParam);
        DbParameterSingleValue endDateParam = createParameter("@EndDate", DbType.DateTime, endDate);
        parameters.add(endDateParam);

        DbParameterSingleValue partyRoleIdParam = createParameter("@PartyRoleId", DbType.Integer, partyRoleId);
        parameters.add(partyRoleIdParam);
        DbParameterSingleValue userIdParam = createParameter("@ContextUserId", DbType.Integer, contextUserId);
        parameters.add(userIdParam);

        query.setQueryTemplate(CountVisitsForDatesQuery);
        query.setParameterList(parameters);

        // count(*) always yields one row, so the scalar is cast and unboxed directly into the
        // result.
        int result = (Integer) _connector.executeScalar(query);

        return result;
    }

    /**
     * Decides the additional-activity flag. A stored entity whose planned dates were not modified
     * keeps its current flag; a new or rescheduled one is first judged by whether its planned day
     * is approved, and may then be refined by the app parameter.
     */
    public boolean evaluateAdditionalActivity(Communication communication) throws Exception
    {
        boolean result = communication.isAdditionalActivity();
        boolean mustEvaluateAdditionalActivity = false;

        // Re-evaluation is needed only when the schedule could have changed: on creation or after
        // a planned date edit.
        if( communication.isPlannedDateModified() || communication.getState() == EntityState.New )
        {
            mustEvaluateAdditionalActivity = true;
        }

        if( mustEvaluateAdditionalActivity )
        {
            Date datePlannedStart = communication.getDatePlannedStart();
            Date datePlannedEnd = communication.getDatePlannedEnd();
            // The flag starts from the calendar approval check on the planned range; the parameter
            // rules below can only adjust a true result.
            result = isDayApproved(datePlannedStart, datePlannedEnd);

            Date datePlannedStartInitiated = communication.getDatePlannedStartInitiated();
            IAppParameterValue parameterValue = communication.getAdditionalActivityAfterModificationParameterValue();

            // Both a true result and a configured parameter are needed; a false result from
            // isDayApproved is returned as is.
            if( result && parameterValue != null )
            {
                Integer valueAsInt = parameterValue.getValueAsInt();

                if( valueAsInt != null )
                {
                    switch(valueAsInt)
                    {
                        // additional activity only when the planned start was moved to another day
                        case -3403:

                            // When either date is missing, the result from isDayApproved stands.
                            // Example: planned start moved from 09:00 to 15:00 on the same day
                            // gives false; moved to the next day gives true.
                            if( datePlannedStart != null && datePlannedStartInitiated != null )
                            {
                                if( DateCalculator.isTheSameDay(datePlannedStart, datePlannedStartInitiated) )
                                {
                                    result = false;
                                }
                                else
                                {
                                    result = true;
                                }
                            }

                            break;
                    }
                }
            }        
        }

        return result;
    }

    /**
     * Loads one communication by the CommunicationId key and applies the optional runtime settings
     * passed in the same key map. Returns null when the ActivityDefinitionEntityId key names
     * another entity type or when no row matches.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        Map<String, Object> keyMap = entityIdentity.getKeys();

        boolean loadEntity = true;
        Integer communicationId = null;
        Boolean disableRealization = null;
        Boolean calledFromCommunicationExecution = null;
        OnValueChange onCommunicationGoalChanged = null;
        OnPersist onPersist = null;

        // Keys with null values are ignored, and unknown key names are skipped, so callers can
        // pass shared key maps.
        if (!keyMap.isEmpty())
        {
            for (Map.Entry<String, Object> item : keyMap.entrySet())
            {
                String name = item.getKey();
                Object value = item.getValue();

                if (value != null)
                {
                    if (name.equals("CommunicationId"))
                    {
                        // Integer.decode accepts plain decimal text as well as "0x" prefixed hex,
                        // since the value arrives as an arbitrary object turned into a string.
                        communicationId = Integer.decode(value.toString());
                    }
                    else if (name.equals("ActivityDefinitionEntityId"))
                    {
                        int activityDefinitionEntityId = Integer.decode(value.toString());

                        // Any other activity definition entity id switches loading off, so the
                        // method returns null without querying.
                        if (activityDefinitionEntityId == CommunicationDefinitionEntityId)
                        {
                            loadEntity = true;
                        }
                        else
                        {
                            loadEntity = false;
                        }
                    }
                    else if (name.equals("DisableRealization"))
                    {
                        disableRealization = Boolean.parseBoolean(value.toString());
                    }
                    else if (name.equals("UICalledFromCommunicationExecution"))
                    {
                        calledFromCommunicationExecution = Boolean.parseBoolean(value.toString());
                    }
                    else if (name.equals("OnCommunicationGoalChanged")) 
                    {
                        onCommunicationGoalChanged = (OnValueChange)value;
                    }
                    else if (name.equals("OnPersist"))
                    {
                        onPersist = (OnPersist)value;
                    }
                }
            }
        }

        Communication entity = null;

        // The query runs even when no CommunicationId key was given, in which case a null
        // parameter is bound.
        if (loadEntity)
        {
            DbParameterSingleValue identifier = createParameter("@CommunicationId", DbType.Integer, communicationId);
            parameterList.add(identifier);

            query.setQueryTemplate(SelectQuery);
            query.setParameterList(parameterList);

            IDataReader reader = _connector.executeReader(query);

            if (reader.nextResult())
            {
                // Ordinals are resolved from the reader by column name before the row is turned
                // into an entity.
                Integer[] indexTable = prepareIndexTable(reader);
                entity = createEntityFromData(reader, indexTable);     
                
                // A communication that audits another must have that other communication present;
                // a missing one aborts the load.
                Integer auditedCommunicationId = entity.getAuditedCommunicationId();
                
                if( auditedCommunicationId != null )
                {
                    Communication auditedCommunication = Communication.find(auditedCommunicationId);
                    
                    if( auditedCommunication == null )
                    {
                        // The message comes from Dictionary by its key with a fallback text. The
                        // reader is closed first because the throw skips the close at the end of
                        // the method.
                        String missingAuditedCommunicationText = Dictionary.getInstance().translate("d0a81dd0-b35d-4a26-863d-49d2c2433c00", "Brak kontrolowanej wizyty.", ContextType.UserMessage);
                        reader.close();
                        throw new DataException(missingAuditedCommunicationText);
                    }
                }
                
                // Review communications skip product scope determination; all others determine it
                // without forcing.
                if( entity.isReview() == false )
                {
                    entity.determineProductScope(false);
                }
                // State is reset here and again after the optional setters below, so the entity
                // ends Unchanged even if those setters mark it changed.
                entity.setState(EntityState.Unchanged);

                if (disableRealization != null)
                {
                    entity.setDisableRealization(disableRealization);
                }

                if (calledFromCommunicationExecution != null)
                {
                    entity.setCalledFromCommunicationExecution(calledFromCommunicationExecution);
                }

                if (onCommunicationGoalChanged != null)
                {
                    entity.setOnCommunicationGoalChanged(onCommunicationGoalChanged);
                }

                if (onPersist != null)
                {
                    entity.setOnPersist(onPersist);
                }

                entity.setState(EntityState.Unchanged);
            }

            reader.close();
        }

        return entity;
    }

    /**
     * Returns communications with the same owner, definition and customer whose span touches the
     * given planned days, excluding any ids in communicationIds, sorted by id. An empty or null
     * exclusion list adds no filter.
     */
    public List<Communication> findExistedCommunications(Integer communicationDefinitionId, Integer ownerPartyRoleId, Integer customerPartyRoleId, Date datePlannedStart, Date datePlannedEnd, List<Integer> communicationIds)
            throws Exception
    {
        List<Communication> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, ownerPartyRoleId);
        parameterList.add(userIdParam);
        DbParameterSingleValue communicationDefinitionIdParam = createParameter("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
        parameterList.add(communicationDefinitionIdParam);
        DbParameterSingleValue customerPartyRoleIdParam = createParameter("@CustomerPartyRoleId", DbType.Integer, customerPartyRoleId);
        parameterList.add(customerPartyRoleIdParam);
        DbParameterSingleValue dateStartParam = createParameter("@DateStart", DbType.DateTime, datePlannedStart);
        parameterList.add(dateStartParam);
        DbParameterSingleValue dateEndParam = createParameter("@DateEnd", DbType.DateTime, datePlannedEnd);
        parameterList.add(dateEndParam);

        StringBuilder queryBuilder = new StringBuilder(SelectExistedCommunicationQuery);

        boolean addComa = false;
        if (communicationIds != null && !communicationIds.isEmpty())
        {
            // The excluded ids are written into the SQL text as numbers, separated by commas with
            // no trailing one; addComa flips after the first id.
            queryBuilder.append(" and com.CommunicationId not in (");

            for (Integer communicationId : communicationIds)
            {
                if (addComa)
                {
                    queryBuilder.append(",");
                }
                else
                {
                    addComa = true;
                }

                queryBuilder.append(communicationId);
            }

            queryBuilder.append(")");
        }

        // The order by is appended after the optional exclusion so the clause order stays valid
        // whether or not ids were supplied.
        queryBuilder.append("\n");
        queryBuilder.append("   order by com.CommunicationId ");

        query.setQueryTemplate(queryBuilder.toString());
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        // The ordinal table is built once from the reader's columns and reused for every row.
        Integer[] indexTable = prepareIndexTable(reader);

        while (reader.nextResult())
        {
            Communication entity = createEntityFromData(reader, indexTable);

            entity.setState(EntityState.Unchanged);

            result.add(entity);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the planned start and end of the next matching communication after dateStart, or
     * null when none exists. Null definition or user ids widen the search, and communicationId
     * excludes that communication itself.
     */
    public Pair<Date, Date> findNextCommunicationStartAndEndDate(
        Integer communicationDefinitionId,
        Integer userId,
        Integer customerPartyRoleId,
        Date dateStart,
        Integer communicationId)
            throws Exception
    {
        Pair<Date, Date> result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue communicationDefinitionIdParam = createParameter("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
        parameterList.add(communicationDefinitionIdParam);
        DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
        parameterList.add(userIdParam);
        DbParameterSingleValue customerPartyRoleIdParam = createParameter("@CustomerPartyRoleId", DbType.Integer, customerPartyRoleId);
        parameterList.add(customerPartyRoleIdParam);
        DbParameterSingleValue dateStartParam = createParameter("@DateStart", DbType.DateTime, dateStart);
        parameterList.add(dateStartParam);
        DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParam);

        query.setQueryTemplate(FindNextCommunicationStartAndEndDate);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        if (reader.nextResult())
        {

            // Only two columns are read here, so the ordinals are resolved inline instead of
            // through prepareIndexTable.
            Integer[] indexTable = new Integer[]{
                    reader.getOrdinal("DateStart"),
                    reader.getOrdinal("DateEnd")
            };

            Date datePlannedStart = reader.getNDateTime(indexTable[0]);
            Date datePlannedEnd = reader.getNDateTime(indexTable[1]);

            result = new Pair<>(datePlannedStart, datePlannedEnd);
        }

        reader.close();

        return result;
    }

    /**
     * Loads every communication owned by the user whose effective span covers the selected day;
     * each entity is marked Unchanged so saving it untouched does nothing.
     */
    public List<Communication> findUserCommunicationsForDay(Integer userId, Date selectedDate)
            throws Exception
    {
        List<Communication> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
        parameterList.add(userIdParam);
        DbParameterSingleValue selectedDateParam = createParameter("@SelectedDate", DbType.DateTime, selectedDate);
        parameterList.add(selectedDateParam);

        query.setQueryTemplate(SelectCommunicationsForUserAndDateQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        Integer[] indexTable = prepareIndexTable(reader);

        while (reader.nextResult())
        {
            Communication entity = createEntityFromData(reader, indexTable);

            entity.setState(EntityState.Unchanged);

            result.add(entity);
        }

        reader.close();

        return result;
    }

    /**
     * Returns the definition id stored for the communication; the cast passes through whatever the
     * scalar call yields when no row exists.
     */
    public Integer getCommunicationDefinitionId(Integer communicationId)
        throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();

        DbParameterSingleValue identifier = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameters.add(identifier);

        query.setQueryTemplate(SelectCommunicationDefinitonIdQuery);
        query.setParameterList(parameters);

        Integer communicationDefnitionId = (Integer) _connector.executeScalar(query);
        return communicationDefnitionId;
    }

    /**
     * communicationsIds must already be a comma-separated list of integers, because it is spliced
     * into the SQL text between the two query parts; the date range is bound as parameters.
     * Results are returned as a set, so an id cannot repeat.
     */
    public Set<Integer> getCommunicationIdsByDates(
            String communicationsIds,
            Date dateStart,
            Date dateEnd
    ) throws Exception{
        Set<Integer> result = new HashSet<>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SelectCommunicationsByDatesQueryPart1 + communicationsIds + SelectCommunicationsByDatesQueryPart2);
        query.addSingleParameter("@DateStart", DbType.DateTime, dateStart);
        query.addSingleParameter("@DateEnd", DbType.DateTime, dateEnd);

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            result.add(reader.getInt32(0));
        }

        reader.close();

        return result;
    }

    public Date getCommunicationInitiateDate(int communicationId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue identifier = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(identifier);

        query.setQueryTemplate(GetCommunicationInitiatedDate);
        query.setParameterList(parameterList);

        Object result = _connector.executeScalar(query);

        // DateInitiated comes back as text and is parsed with SqlDateFormatter; a null scalar,
        // meaning no row or no initiation, gives null.
        return result == null ? null : SqlDateFormatter.parse((String) result);
    }

    /**
     * Returns the possible-content row id for the definition and content pair, or whatever the
     * scalar call yields when nothing matches.
     */
    public Integer getCommunicationPossibleContentDefinitionId(
            Integer communicationDefinitionId,
            Integer communicationContentDefinitionId)
        throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        
        List<DbParameter> parameters = new ArrayList<>();
        
        DbParameterSingleValue commDefinitionId = createParameter("@communicationDefinitionId", DbType.Integer, communicationDefinitionId);
        parameters.add(commDefinitionId);
        
        DbParameterSingleValue commContentDefinitionId = createParameter("@communicationContentDefinitionId", DbType.Integer, communicationContentDefinitionId); 
        parameters.add(commContentDefinitionId);
        
        query.setQueryTemplate(SelectPossibleContentDefinitionIdQuery);
        query.setParameterList(parameters);
        
        Integer communicationPossibleContentDefnitionId =(Integer) _connector.executeScalar(query);
        return communicationPossibleContentDefnitionId;
    }

    /**
     * Returns the pair of current status id and status workflow definition id, or null when the
     * communication or its definition row is missing.
     */
    public Pair<Integer, Integer> getCommununicationStatusInfo(@NonNull Integer communicationId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectCommunicationStatusAndWorkflowQuery);
        query.addSingleParameter("@CommunicationId", DbType.Integer, communicationId);

        IDataReader reader = _connector.executeReader(query);
        Pair<Integer, Integer> result = null;

        if(reader.nextResult())
        {
            int communicationStatusIdIdIdx = reader.getOrdinal("CommunicationStatusId");
            int statusWorkflowDefinitionIdIdx = reader.getOrdinal("StatusWorkflowDefinitionId");

            Integer statusId = reader.getInt32(communicationStatusIdIdIdx);
            Integer statusWorkflowDefinitionId = reader.getInt32(statusWorkflowDefinitionIdIdx);

            result = new Pair<>(statusId, statusWorkflowDefinitionId);
        }
        reader.close();
        return result;
    }

    /**
     * From the supplied communications, keeps per client the ones whose view DateEnd equals the
     * earliest (first = true) or latest DateEnd among the same ids for that client. Ties return
     * several ids for one client. Both id strings are spliced into the SQL text.
     */
    public Set<Integer> getFirstOrLastCommunicationIdsPerClient(
            String communicationsIds,
            String clientIds,
            boolean first
    ) throws Exception{
        Set<Integer> result = new HashSet<>();
        StringBuilder stringBuilder = new StringBuilder(SelectFirstOrLastCommunicationsPerClientQueryPart1);
        stringBuilder.append(communicationsIds).append(") \n");
        // The literal "-1" means all clients, so no customer filter is added.
        if(!clientIds.equals("-1")){
            stringBuilder.append("and com.CustomerPartyRoleId in (").append(clientIds).append(") \n");
        }
        stringBuilder.append(SelectFirstOrLastCommunicationsPerClientQueryPart2);
        // Example: with ids "10,11,12" and first set, the outer query keeps rows where vv.DateEnd
        // equals the min(vv1.DateEnd) over those three ids for the same customer.
        if( first ){
            stringBuilder.append("min(vv1.DateEnd)");
        }
        else{
            stringBuilder.append("max(vv1.DateEnd)");
        }
        stringBuilder.append(SelectFirstOrLastCommunicationsPerClientQueryPart3)
                .append(communicationsIds).append(") \n")
                .append(SelectFirstOrLastCommunicationsPerClientQueryPart4);

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(stringBuilder.toString());

        IDataReader reader = _connector.executeReader(query);

        while (reader.nextResult())
        {
            result.add(reader.getInt32(0));
        }

        reader.close();

        return result;
    }
    
    /**
     * Finds a status the communication may move to that carries the given marker definition and
     * that the owner may use; returns null when no candidate qualifies.
     */
    public Integer getNextStatusId(int communicationId,
                                       Integer statusMarkerDefinitionId ) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
        
        DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParam);
        DbParameterSingleValue statusMarkerDefinitionIdParam = createParameter("@StatusMarkerDefinitionId", DbType.Integer, statusMarkerDefinitionId);
        parameterList.add(statusMarkerDefinitionIdParam);
        
        query.setQueryTemplate(GetNextPossibleStatusIdQuery);
        query.setParameterList(parameterList);
                
        Object value = _connector.executeScalar(query);
        Integer result = null;
        
        if( value != null )
        {                
            result = (Integer)value;
        }
        
        return result;
    }

    /**
     * Checks, for the application's current user, whether any content-bearing communication was
     * initiated before now and is still not completed.
     */
    public boolean hasAnyStartedAndUnfinishedCommunication() throws Exception {
        Date currendDate = DateCalculator.getCurrentDate();
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.setQueryTemplate(SelectStartedAndUnfinishedCommunicationQuery);
        query.addSingleParameter("@CurrentDate", DbType.DateTime, currendDate);
        query.addSingleParameter("@UserId", DbType.Integer, userId);
        Object scalar = _connector.executeScalar(query);

        // The query selects at most one id with limit 1, so any non-null scalar means a match.
        return scalar != null;
    }

    /**
     * Tells whether the user already has a communication of one of the given definitions whose
     * effective interval overlaps the given start and end, optionally ignoring the communications
     * in communicationIds. communicationDefinitionIds is iterated directly, so it must be
     * non-null.
     */
    public boolean isActivityExists(
            Integer userId,
            Date dateStart,
            Date dateEnd,
            List<Integer> communicationDefinitionIds,
            List<Integer> communicationIds
    ) throws LibraryException {

        StringBuilder queryBuilder = new StringBuilder(SelectOverlappedCommunicationsQueryPart1);

        boolean addComa = false;
        // Definition ids are written into the "in (" list opened by part 1; part 2 closes it and
        // continues the where clause.
        for (Integer communicationDefinitionId : communicationDefinitionIds) {
            if (addComa) {
                queryBuilder.append(",");
            } else {
                addComa = true;
            }

            queryBuilder.append(communicationDefinitionId);
        }

        queryBuilder.append(SelectOverlappedCommunicationsQueryPart2);

        if (communicationIds != null && !communicationIds.isEmpty()) {
            queryBuilder.append(" and com.CommunicationId not in (");

            // The comma flag is reset because it is still true from the definition list.
            addComa = false;
            for (Integer communicationId : communicationIds) {
                if (addComa) {
                    queryBuilder.append(",");
                } else {
                    addComa = true;
                }

                queryBuilder.append(communicationId);
            }

            queryBuilder.append(")");
        }

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();

        DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
        parameters.add(userIdParam);
        DbParameterSingleValue dateStartParam = createParameter("@DateStart", DbType.DateTime, dateStart);
        parameters.add(dateStartParam);
        DbParameterSingleValue dateEndParam = createParameter("@DateEnd", DbType.DateTime, dateEnd);
        parameters.add(dateEndParam);

        query.setQueryTemplate(queryBuilder.toString());
        query.setParameterList(parameters);

        Object result = _connector.executeScalar(query);

        // The null check guards the unboxing; count(1) gives 0 when nothing overlaps.
        return result != null && (Integer) result > 0;
    }

    /**
     * True when the communication's status has a marker of definition 4; the query returns a row
     * or nothing.
     */
    public boolean isAuditedCommunicationAvailable(Integer communicationId) 
            throws LibraryException
    {
        DbExecuteSingleQuery query  = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();
        
        DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameters.add(communicationIdParam);
        
        query.setQueryTemplate(SelectExistsAuditCommunicationQuery);
        query.setParameterList(parameters);
        
        return (_connector.executeScalar(query) != null); 
    }
    
    /**
     * Same marker check as isAuditedCommunicationAvailable, and additionally requires a content
     * definition.
     */
    public boolean isAuditedCommunicationWithContentAvailable(Integer communicationId) 
            throws LibraryException
    {
        DbExecuteSingleQuery query  = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<>();
        
        DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameters.add(communicationIdParam);
        
        query.setQueryTemplate(SelectExistsAuditCommunicationWithContentQuery);
        query.setParameterList(parameters);
        
        return (_connector.executeScalar(query) != null); 
    }

    /**
     * Delegates to a new CalendarDayRepository each call; evaluateAdditionalActivity uses it as
     * the starting point for the additional-activity flag.
     */
    public boolean isDayApproved(Date datePlannedStart, Date datePlannedEnd)
        throws Exception
    {
        CalendarDayRepository calendarDayRepository = new CalendarDayRepository(null);
        boolean result = calendarDayRepository.isDayApproved(datePlannedStart, datePlannedEnd);

        return result;
    }

    /**
     * True when the definition has at least one possible content definition; a null scalar also
     * counts as false.
     */
    public boolean isPossibleContentDefinition(int communicationDefinitionId)
        throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue identifier = createParameter("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
        parameterList.add(identifier);

        query.setQueryTemplate(ExistsPossibleContentDefinitionQuery);
        query.setParameterList(parameterList);

        Integer queryResult = (Integer)_connector.executeScalar(query);

        return ((queryResult != null) && (queryResult > 0));
    }
    
    /**
     * Looks for the current user's earliest-initiated communication in progress. When one exists
     * and it is not the given communication, its id, definition id, activity entity id and
     * activity type are copied onto the given communication and true is returned.
     */
    public boolean isPreviousCommunicationInProgress(Communication communication) throws LibraryException
    {
        boolean result = false;
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(PreviousCommunicationInProgressQuery);
        
        Integer id = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        
        query.addSingleParameter("@PartyRoleId", DbType.Integer, id);
        
        IDataReader reader = _connector.executeReader(query);
        
        // Ordinals are read from the reader's column metadata before advancing to the first row.
        int communicationIdOrdinal = reader.getOrdinal("CommunicationId");
        int communicationDefinitionIdOrdinal = reader.getOrdinal("CommunicationDefinitionId");
        int activityEntityIdOrdinal = reader.getOrdinal("ActivityEntityId");
        int activityTypeOrdinal = reader.getOrdinal("ActivityType");
        
        if( reader.nextResult() ) 
        {
            Integer communicationId = reader.getInt32(communicationIdOrdinal);
            Integer communicationDefinitionId = reader.getInt32(communicationDefinitionIdOrdinal);
            Integer activityEntityId = reader.getInt32(activityEntityIdOrdinal);
            String activityType = reader.getString(activityTypeOrdinal);
            
            // The check compares boxed Integers with equals, so a new communication whose id
            // differs from the found one is reported as blocked by it.
            if( !communicationId.equals(communication.getCommunicationId()) ) 
            {
                result = true;
                
                communication.setPreviousUnfinishedCommunicationId(communicationId);
                communication.setPreviousUnfinishedCommunicationDefinitionId(communicationDefinitionId);
                communication.setPreviousUnfinishedCommunicationActivityEntityId(activityEntityId);
                communication.setPreviousUnfinishedCommunicationActivityType(activityType);
            }
        }
        
        reader.close();
        
        return result;
    }
    

    /**
     * communicationAddressId is a party-address link id, first translated to an AddressId; the
     * entity type id then selects which typed finder loads it. A missing link, or a type other
     * than the four listed, leaves the result null.
     */
    public Address loadCommunicationAddress(int addressTypeEntityId, int communicationAddressId)
        throws Exception
    {
        EntityType addressType = EntityType.getType(addressTypeEntityId);
        Address address = null;
        Integer addressId = findCommunicationAddressId(communicationAddressId);

        if (addressId != null)
        {
            switch (addressType)
            {
                case GeographicAddress:
                    address = GeographicAddress.find(addressId);
                    break;

                case EmailAddress:
                    address = EmailAddress.find(addressId);
                    break;

                case TelecomAddress:
                    address = TelecomAddress.find(addressId);
                    break;

                case WebAddress:
                    address = WebAddress.find(addressId);
                    break;
            }
        }

        return address;
    }

    /**
     * Saves one communication and its dependents in a single outer transaction; any exception
     * rolls it back and is rethrown. Returns the saved item, or null for a deletion because
     * deleteEntity returns null.
     */
    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();

            EntityState entityState = item.getState();
            Communication communication = (Communication) item;

            // Unchanged entities skip the row write but still go through the log, lack, context
            // and goal steps below.
            switch (entityState)
            {
                case Unchanged:
                    break;

                case New:
                    item = insertEntity(communication);
                    break;

                case Changed:
                    item = updateEntity(communication);
                    break;

                case Deleted:
                    item = deleteEntity(communication);
                    break;

                default:
                    throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobs\u0142ugiwany stan encji.", ContextType.Error));
            }
            
            // Runs after the row write so that a new communication already has its id when the log
            // and goals take it.
            modifyLog(communication);            

            communication.getCommunicationLack().persist();

            TaskContext context = communication.getContextProxy();

            if (context != null)
            {
                context.persist();
            }
            
            // Goals are saved for every state, and the returned change flag feeds the RAO
            // fulfilment recalculation just below.
            boolean isGoalChanged = modifyGoals(communication);
            
            // New communications already ran fulFilledRAOSugestionInsert inside insertEntity, so
            // only changed and deleted ones recompute fulfilment here.
            if(entityState.equals(EntityState.Changed) || entityState.equals(EntityState.Deleted) ) {
                fulFilledRAOSugestionModify(communication, entityState, isGoalChanged);
            }
            
            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            // Covers failures from the inner insert, update or delete as well, since they rethrow
            // after their own rollback.
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * Builds a Communication from the current reader row. indexTable must come from
     * prepareIndexTable, because the positions 0 to 31 used here follow its order.
     */
    protected Communication createEntityFromData(IDataReader reader, Integer[] indexTable)
        throws Exception
    {
        Integer communicationId = reader.getInt32(indexTable[0]);
        Integer communicationDefinitionId = reader.getInt32(indexTable[1]);
        // getNInt32, getNDateTime, getNString and getNBoolean are used for columns that may be
        // null; the plain getters are used for columns read as always present.
        Integer communicationContentDefinitionId = reader.getNInt32(indexTable[2]);
        Integer creatorPartyRoleId = reader.getInt32(indexTable[3]);
        Date dateCreated = reader.getDateTime(indexTable[4]);

        Integer ownerPartyRoleId = reader.getInt32(indexTable[5]);
        Integer customerPartyRoleId = reader.getInt32(indexTable[6]);
        Integer customerAgentPartyRoleId = reader.getNInt32(indexTable[7]);
        Integer communicationStatusId = reader.getInt32(indexTable[8]);
        Integer taskPriorityId = reader.getInt32(indexTable[9]);
        Date datePlannedStart = reader.getNDateTime(indexTable[10]);
        Date datePlannedEnd = reader.getNDateTime(indexTable[11]);
        Date dateInitiated = reader.getNDateTime(indexTable[12]);
        Date dateCompleted = reader.getNDateTime(indexTable[13]);

        Integer direction = reader.getInt32(indexTable[14]);
        Integer toAddressId = reader.getNInt32(indexTable[15]);
        Integer fromAddressId = reader.getNInt32(indexTable[16]);
        String subject = reader.getNString(indexTable[17]);
        String content = reader.getNString(indexTable[18]);
        String outcome = reader.getNString(indexTable[19]);
        Boolean isEffective = reader.getNBoolean(indexTable[20]);
        Date dateSystemStart = reader.getNDateTime(indexTable[21]);
        Date dateSystemEnd = reader.getNDateTime(indexTable[22]);
        // A null IsApproved column is turned into false.
        Boolean isApproved = reader.isDBNull(indexTable[23]) ? false : reader.getBoolean(indexTable[23]);
        boolean isAdditionalActivity = reader.getBoolean(indexTable[24]);
        Integer totalTimeSpent = reader.getNInt32(indexTable[25]);
        Integer auditedCommunicationId = reader.getNInt32(indexTable[26]);
        Integer auditedUserId = reader.getNInt32(indexTable[27]);
        Boolean allDay = reader.getNBoolean(indexTable[28]);
        Integer systemReminderTimeId = reader.getNInt32(indexTable[29]);
        // IsRAOBased is read as a nullable Integer, matching the 0 or 1 integer that createParams
        // writes.
        Integer isRAOBased = reader.getNInt32(indexTable[30]);
        Integer usedRAOIndicatorDefinitionId = reader.getNInt32(indexTable[31]);
        
        Communication entity = new Communication(
                communicationId, 
                communicationDefinitionId, 
                communicationContentDefinitionId, 
                creatorPartyRoleId, 
                dateCreated,
                ownerPartyRoleId, 
                customerPartyRoleId, 
                customerAgentPartyRoleId, 
                communicationStatusId, 
                taskPriorityId, 
                datePlannedStart, 
                datePlannedEnd, 
                dateInitiated, 
                dateCompleted, 
                direction, 
                toAddressId, 
                fromAddressId, 
                subject, 
                content, 
                outcome, 
                isEffective, 
                dateSystemStart, 
                dateSystemEnd, 
                isApproved, 
                isAdditionalActivity, 
                totalTimeSpent, 
                auditedCommunicationId,
                auditedUserId,
                allDay,
                systemReminderTimeId, 
                isRAOBased,
                usedRAOIndicatorDefinitionId);

        return entity;
    }

    /**
     * Saves the communication's address collections only when the list was loaded, that is, when
     * it is non-null.
     */
    protected void modifyAddressCollections(Communication document)
        throws Exception
    {
        List<AddressCollection> addressCollections = document.getAddressCollections();

        if( addressCollections != null )
        {
            _addressCollectionRepository.modifyCollections( addressCollections );
        }
    }

    /**
     * documentId is the communication id given to the signature repository so the collections are
     * tied to this row; a null list is skipped.
     */
    protected void modifySignatureCollections(Communication communication, int documentId)
        throws Exception
    {
        List<SignatureCollection> signatureCollections = communication.getSignatureCollections();

        if (signatureCollections != null)
        {
            _signatureCollectionRepository.modifyCollections(signatureCollections, documentId);
        }
    }

    /**
     * Recalculates the average-number-of-communications-per-day target for the current user and
     * the customer, using the entity id and this communication.
     */
    private void calculateTargetAfterCommunicationStatusChange(Communication communication)
        throws Exception
    {
        Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        int entityId = communication.getEntity().getId();
        Integer clientPartyRoleId = communication.getCustomerPartyRoleId();

        TargetCalculationManager.getInstance().recalculateTargetsForUserOrClient(entityId, communication.getCommunicationId(), userId, clientPartyRoleId, communication, TargetType.AverageNumberOfCommunicationsPerDay.getValue());
    }
    
    
    /**
     * When the communication asks for a full target calculation, the flag is cleared first so a
     * nested save does not repeat it; element targets are then recalculated, followed by user or
     * client targets. Otherwise only the status-change target is refreshed.
     */
    private void calculateTargets(Communication communication) throws Exception 
    {
        if( communication.hasCalculateTargets() ) 
        {
            
            communication.setCalculateTargets(false);
            
            int entityId = communication.getEntity().getId();
            Integer entityElementId = communication.getCommunicationId();
                    
            TargetCalculationManager.getInstance().recalculateTargetsForCommunicationElement(entityElementId, null, null, communication, true);
            
            Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            
            Integer clientPartyRoleId = communication.getCustomerPartyRoleId();
            
            TargetCalculationManager.getInstance().recalculateTargetsForUserOrClient(entityId, entityElementId, userId, clientPartyRoleId, communication);            
        }
        else
        {            
            calculateTargetAfterCommunicationStatusChange(communication);
        }
    }

    /**
     * Builds the full parameter list shared by InsertQuery and UpdateQuery, with communicationId
     * passed separately because a new item's id is assigned only after this call.
     */
    private List<DbParameter> createParams(Communication item, int communicationId)
            throws Exception {
        List<DbParameter> parameterList = new ArrayList<>();
        DbParameterSingleValue identifier = createParameter("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(identifier);

        DbParameterSingleValue commmunicationDefinitionId
                = createParameter("@CommunicationDefinitionId", DbType.Integer, item.getCommunicationDefinition().getCommunicationDefinitionId());
        parameterList.add(commmunicationDefinitionId);
        DbParameterSingleValue communicationContentDefinitionIdId
            = createParameter("@CommunicationContentDefinitionId", DbType.Integer, item.getCommunicationContentDefinitionId());
        parameterList.add(communicationContentDefinitionIdId);

        DbParameterSingleValue creatorPartyRoleId
                = createParameter("@CreatorPartyRoleId", DbType.Integer, item.getCreatorPartyRoleId());
        parameterList.add(creatorPartyRoleId);

        DbParameterSingleValue dateCreated = createParameter("@DateCreated", DbType.DateTime,
                item.getDateCreated());
        parameterList.add(dateCreated);

        DbParameterSingleValue ownerPartyRoleId = createParameter("@OwnerPartyRoleId", DbType.Integer, item.getOwnerPartyRoleId());
        parameterList.add(ownerPartyRoleId);
        DbParameterSingleValue customerPartyRoleId = createParameter("@CustomerPartyRoleId", DbType.Integer, item.getCustomerPartyRoleId());
        parameterList.add(customerPartyRoleId);
        DbParameterSingleValue customerAgentPartyRoleId
                = createParameter("@CustomerAgentPartyRoleId", DbType.Integer, item.getCustomerAgentPartyRoleId());
        parameterList.add(customerAgentPartyRoleId);
        DbParameterSingleValue statusId = createParameter("@CommunicationStatusId", DbType.Integer, item.getCommunicationStatusId());
        parameterList.add(statusId);
        DbParameterSingleValue taskPriorityId = createParameter("@TaskPriorityId", DbType.Integer, item.getTaskPriorityId());
        parameterList.add(taskPriorityId);
        DbParameterSingleValue datePlanedStart = createParameter("@DatePlannedStart", DbType.DateTime, item.getDatePlannedStart());
        parameterList.add(datePlanedStart);
        DbParameterSingleValue datePlanedEnd = createParameter("@DatePlannedEnd", DbType.DateTime, item.getDatePlannedEnd());
        parameterList.add(datePlanedEnd);

        DbParameterSingleValue dateInitiated = createParameter("@DateInitiated", DbType.DateTime,
                item.getDateInitiated());
        parameterList.add(dateInitiated);
        DbParameterSingleValue dateCompleted = createParameter("@DateCompleted", DbType.DateTime,
                item.getDateCompleted());
        parameterList.add(dateCompleted);

        DbParameterSingleValue direction = createParameter("@Direction", DbType.Integer, item.getDirection());
        parameterList.add(direction);
        // A zero address id is stored as null, so 0 and null both mean no address.
        DbParameterSingleValue toAddressId = createParameter("@ToAddressId", DbType.Integer,
                item.getToAddressId() != null && item.getToAddressId() != 0 ? item.getToAddressId() : null);
        parameterList.add(toAddressId);
        DbParameterSingleValue fromAddressId = createParameter("@FromAddressId", DbType.Integer,
                item.getFromAddressId() != null && item.getFromAddressId() != 0 ? item.getFromAddressId() : null);
        parameterList.add(fromAddressId);
        DbParameterSingleValue subject = createParameter("@Subject", DbType.Text, item.getSubject());
        parameterList.add(subject);
        DbParameterSingleValue content = createParameter("@Content", DbType.Text, item.getContent());
        parameterList.add(content);
        DbParameterSingleValue outcome = createParameter("@Outcome", DbType.Text, item.getOutcome());
        parameterList.add(outcome);
        DbParameterSingleValue isEffective = createParameter("@IsEffective", DbType.Boolean, item.isEffective());
        parameterList.add(isEffective);
        DbParameterSingleValue dateSystemStart = createParameter("@DateSystemStart", DbType.DateTime,
                item.getDateSystemStart());
        parameterList.add(dateSystemStart);
        DbParameterSingleValue dateSystemEnd = createParameter("@DateSystemEnd", DbType.DateTime,
                item.getDateSystemEnd());
        parameterList.add(dateSystemEnd);
        DbParameterSingleValue isApproved = createParameter("@IsApproved", DbType.Boolean, item.isApproved());
        parameterList.add(isApproved);

        DbParameterSingleValue isAdditionalActivityParam = createParameter("@IsAdditionalActivity", DbType.Boolean, item.isAdditionalActivity());
        parameterList.add(isAdditionalActivityParam);

        DbParameterSingleValue totalTimeSpentParam = createParameter("@TotalTimeSpent", DbType.Integer, item.getTotalTimeSpent());
        parameterList.add(totalTimeSpentParam);
        DbParameterSingleValue auditedUserIdParam = createParameter("@AuditedUserId", DbType.Integer, item.getAuditedUserId());
        parameterList.add(auditedUserIdParam);
        DbParameterSingleValue auditedCommunicationIdParam = createParameter("@AuditedCommunicationId", DbType.Integer, item.getAuditedCommunicationId());
        parameterList.add(auditedCommunicationIdParam);

        DbParameterSingleValue allDayParam = createParameter("@AllDay", DbType.Boolean, item.getAllDay());
        parameterList.add(allDayParam);

        DbParameterSingleValue systemReminderTimeId = createParameter("@SystemReminderTimeId", DbType.Integer, item.getSystemReminderTimeId());
        parameterList.add(systemReminderTimeId);

        // Defaults mean not RAO based and no indicator definition; they are overwritten only by
        // the rules below for new items, or by the item's stored values otherwise.
        Integer isRAOBased = 0;
        Integer usedRAOIndicatorDefinitionId = null;

        // RAO origin is worked out only on creation, from the last application-stack element for
        // RAO indicator definitions.
        if (item.getState().equals(EntityState.New)) {
            StackElement stackElement = (StackElement) ApplicationContext.getInstance().getApplicationDataStack().getLastElement(EntityType.RAOIndicatorDefinition.getValue());

            if (stackElement != null) {

                // The stack element applies only when the customer is in its party-role list or
                // equals its single party role id.
                if ((stackElement.getPartyRoleIdList() != null &&
                        stackElement.getPartyRoleIdList().contains(item.getCustomerPartyRoleId())) ||
                        (stackElement.getPartyRoleId() != null &&
                        stackElement.getPartyRoleId().equals(item.getCustomerPartyRoleId()))) {

                    StackElementAdditionalOptions stackElementAdditionalOptions = stackElement.getAdditionalOptions();
                    // isRAOBasedSet true means the RAO check below is skipped, and
                    // isUsedRAOIndicatorDefinitionIdSet true means the indicator definition id is
                    // not recorded even if the check passes.
                    boolean isRAOBasedSet = false;
                    boolean isUsedRAOIndicatorDefinitionIdSet = false;

                    // Null options leave both flags false, so the check runs and may record the
                    // definition id.
                    if(stackElementAdditionalOptions != null) {
                        if(stackElementAdditionalOptions.isOnlyNearbyClientsFilter()){
                            isRAOBasedSet = true;
                        } else if (stackElementAdditionalOptions.isOnlyClientContexFilter()) {
                            if (stackElementAdditionalOptions.isEntityCreateInMapActivity()) {
                                isRAOBasedSet = true;
                            }
                        } else if (stackElementAdditionalOptions.isOnlySuggestedCustomerFilter()) {
                            isUsedRAOIndicatorDefinitionIdSet = true;
                        } else {
                            List<Integer> clientListFromContext = stackElementAdditionalOptions.getClientListFromContext();
                            List<Integer> suggestedClientList = stackElementAdditionalOptions.getSuggestedClientList();

                            if (stackElementAdditionalOptions.isClientContextFilter() && clientListFromContext != null && clientListFromContext.contains(item.getCustomerPartyRoleId())) {
                                if (stackElementAdditionalOptions.isEntityCreateInMapActivity()) {
                                    isRAOBasedSet = true;
                                }
                            } else if (stackElementAdditionalOptions.isSuggestedCustomerFilter() && suggestedClientList != null && suggestedClientList.contains(item.getCustomerPartyRoleId())) {
                                isUsedRAOIndicatorDefinitionIdSet = true;
                            } else{
                                isRAOBasedSet = true;
                            }
                        }
                    }

                    // Example: options null, element id 12 and a matching indicator give
                    // IsRAOBased 1 and UsedRAOIndicatorDefinitionId 12; with the suggested-only
                    // filter the same case gives 1 and null.
                    if(isRAOBasedSet == false) {
                        if (isPlannedDuringSuggestionsRAO(
                                item.getCreatorPartyRoleId(),
                                item.getCustomerPartyRoleId(),
                                item.getDatePlannedStart(),
                                stackElement.getEntityElementId()
                        )) {

                            isRAOBased = 1;
                            if (isUsedRAOIndicatorDefinitionIdSet == false) {
                                // An element id of -1 is stored as null, matching the ifnull(...,
                                // -1) = -1 summary branch in isPlannedDuringSuggestionsRAO.
                                if (stackElement.getEntityElementId() != null ? stackElement.getEntityElementId() == -1 : false) {
                                    usedRAOIndicatorDefinitionId = null;
                                } else {
                                    usedRAOIndicatorDefinitionId = stackElement.getEntityElementId();
                                }

                            }
                        }
                    }
                }
            }
        } else {
            // Existing items keep the values read from the row, so later saves never re-derive RAO
            // origin.
            isRAOBased = item.getIsRAOBased();
            usedRAOIndicatorDefinitionId = item.getUsedRAOIndicatorDefinitionId();
        }

        DbParameterSingleValue isRAOBasedParam = createParameter("@IsRAOBased", DbType.Integer, isRAOBased);
        parameterList.add(isRAOBasedParam);

        DbParameterSingleValue usedRAOIndicatorDefinitionIdParam = createParameter("@UsedRAOIndicatorDefinitionId", DbType.Integer, usedRAOIndicatorDefinitionId);
        parameterList.add(usedRAOIndicatorDefinitionIdParam);

        return parameterList;
    }

    /**
     * Deletes the row and cleans up its dependents, then recalculates targets. Returns null, which
     * modify passes back to its caller.
     */
    private Communication deleteEntity(Communication item) 
            throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();
     
        // Targets are loaded before the row is deleted, so the later recalculation and split still
        // have them.
        item.loadTargets(true);
        
        // Attributes are removed using the item's Deleted state before the communication row
        // itself is deleted.
        modifyAllAttributes(item, item.getState());

        DbParameterSingleValue identifier = createParameter("@Id", DbType.Integer, item.getCommunicationId());
        parameterList.add(identifier);

        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteQuery);

        _connector.executeNonQuery(query);

        // Runs after the row delete and removes only product scopes that are not ready.
        deleteScopes(item);

        ActionContext actionContext = item.getActionContext();

        if (actionContext != null)
        {
            actionContext.setState(EntityState.Deleted);
            actionContext.persist();
        }

        calculateTargetAfterCommunicationStatusChange(item);

        splitTargetsForCommunication(item);

        // The item is still in Deleted state, so every linked RAO indicator record is deleted too.
        modifyRAOIndicatorCommunication(item);

        return null;
    }

    private void deleteScopes(Communication item) throws Exception
    {
        List<ProductScope> productScopeList = item.getProductScopeList();

        if( productScopeList != null )
        {
            for( ProductScope scope : productScopeList )
            {
                // Ready scopes are left in place; only those with isReady() false are removed.
                if( scope.isReady() == false )
                {
                    scope.remove();
                }
            }
        }
    }

    /**
     * Returns the AddressId behind a party-address link, or null when the link does not exist.
     */
    private Integer findCommunicationAddressId(int communicationAddressId)
        throws Exception
    {
        Object result;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue identifier = createParameter("@PartyAddressId", DbType.Integer, communicationAddressId);
        parameterList.add(identifier);

        query.setQueryTemplate(GetCommunicationAddressQuery);
        query.setParameterList(parameterList);

        result = _connector.executeScalar(query);

        if( result == null )
        {
            result = null;
        }
        else
        {
            result = (Integer) result;
        }

        return (Integer)result;
    }

    /**
     * Runs during insert: when the communication may fulfil suggestions, marks matching
     * unfulfilled indicators of its customer for the current user as fulfilled, then marks
     * summaries fulfilled once nothing unfulfilled remains.
     */
    private void fulFilledRAOSugestionInsert(Communication communication, EntityState entityState) throws Exception {
        
        if(communication.canFulFillSugestion(entityState, null)) {
        
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameters = new ArrayList<>();
            int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            
            DbParameterSingleValue concernsPartyRoleIdParam = 
                    createParameter("@ConcernsPartyRoleId", DbType.Integer, communication.getCustomerPartyRoleId());
            parameters.add(concernsPartyRoleIdParam);
            
            DbParameterSingleValue datePlannedStarParam = 
                    createParameter("@DatePlannedStart", DbType.DateTime, communication.getDatePlannedStart());
            parameters.add(datePlannedStarParam);
            
            DbParameterSingleValue concernsUserIdParam = 
                    createParameter("@ConcernsUserId", DbType.Integer, userId);
            parameters.add(concernsUserIdParam);
            
            DbParameterSingleValue communicationDefinitionIdParam = 
                    createParameter("@CommunicationDefinitionId", DbType.Integer, communication.getCommunicationDefinitionId());
            parameters.add(communicationDefinitionIdParam);
            
            List<CommunicationGoal> goalCollection = communication.getCommunicationGoalCollection();
            StringBuilder communicationGoalIds = new StringBuilder();
            boolean first = true;
            
            // Goal ids are joined with commas and no trailing comma; an empty goal collection
            // leaves the text empty.
            for( CommunicationGoal communicationGoal: goalCollection ) 
            {
                if( !first )
                    communicationGoalIds.append(",");
                
                communicationGoalIds.append(communicationGoal.getCommunicationGoalId());
                
                first = false;
            }
            
            // The goal id list is written into the SQL text in place of @CommunicationGoalIds,
            // while the other values stay bound parameters.
            query.setQueryTemplate(UpdateIsFulfilledInsertQuery.replace("@CommunicationGoalIds", communicationGoalIds));
            query.setParameterList(parameters);
            _connector.executeNonQuery(query);

            // The same query object and parameter list are reused for the summary update, which
            // needs only the party role and user parameters.
            query.setQueryTemplate(UpdateIsFulfilledInsertSummaryQuery);
            _connector.executeNonQuery(query);
        }
    }
    
    /**
     * Runs after changes or deletions: when allowed for this state and goal change, recomputes
     * every current indicator of the customer for the current user from all stored communications,
     * then recomputes the summaries both ways.
     */
    private void fulFilledRAOSugestionModify(Communication communication, EntityState entityState, boolean isGoalChanged) throws Exception {
        
        if(communication.canFulFillSugestion(entityState, isGoalChanged)) {
        
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameters = new ArrayList<>();
            int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            
            // Despite the variable name, this binds the customer party role id as
            // @ConcernsPartyRoleId.
            DbParameterSingleValue communicationIdParam = 
                    createParameter("@ConcernsPartyRoleId", DbType.Integer, communication.getCustomerPartyRoleId());
            parameters.add(communicationIdParam);
            
            DbParameterSingleValue concernsUserIdParam = 
                    createParameter("@ConcernsUserId", DbType.Integer, userId);
            parameters.add(concernsUserIdParam);
            
            query.setQueryTemplate(UpdateIsFulfilledUpdateQuery);
            query.setParameterList(parameters);
            _connector.executeNonQuery(query);
    
            query.setQueryTemplate(UpdateIsFulfilledUpdateSummaryQuery);
            _connector.executeNonQuery(query);
        }
    }

    /**
     * Writes a new row inside its own transaction, nested within the one modify opened. The row,
     * attributes, RAO fulfilment and targets are written before the commit; signatures, addresses
     * and RAO indicator links are saved after it.
     */
    private Communication insertEntity(Communication item)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();

            int id = item.getCommunicationId();

            // An id of 0 means none was assigned yet, so the next unique id for the table is drawn
            // from the table pool.
            if (id == 0)
            {
                TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
                TablePool pool = tablePoolRepository.getNextUniqueId(TableName);

                id = pool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(InsertQuery);
            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            // The id is stored on the item only after the insert, since createParams received it
            // explicitly; later steps here and in modify read it from the item.
            item.setCommunicationId(id);

            modifyAllAttributes(item, item.getState());

            // Passes New explicitly, while the item is still in New state, before the state reset
            // below.
            fulFilledRAOSugestionInsert(item, EntityState.New);

            calculateTargets(item);
            
            splitTargetsForCommunication(item);
            
            // Marked Unchanged before the commit, so the later collection saves and modify's steps
            // see a saved entity.
            item.setState(EntityState.Unchanged);
            _connector.commitTransaction();

            modifySignatureCollections(item, id);

            modifyAddressCollections(item);

            modifyRAOIndicatorCommunication(item);
            
            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }

    /**
     * True when an indicator for this client and user (or with no user) covers the planned day
     * with the given definition, or when a summary covers it and no specific definition was given
     * (null or -1). With a null definition only the summary branch can match, since "= null" never
     * holds.
     */
    private boolean isPlannedDuringSuggestionsRAO(Integer concernsUserId,
                                                  Integer concernsPartyRoleId,
                                                  Date DatePlannedStart,
                                                  Integer raoIndicatorDefinitionId)
            throws Exception{
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        query.addSingleParameter("@ConcernsPartyRoleId", DbType.Integer, concernsPartyRoleId);
        query.addSingleParameter("@ConcernsUserId", DbType.Integer, concernsUserId);
        query.addSingleParameter("@DatePlannedStart", DbType.DateTime, DatePlannedStart);
        query.addSingleParameter("@RAOIndicatorDefinitionId", DbType.Integer, raoIndicatorDefinitionId);

        RAOIndicatorRepository raoIndicatorRepository =
                (RAOIndicatorRepository) RepositoryFactory
                        .getInstance().getEntityRepository(EntityType.RAOIndicator.getValue());

        List<Object> indicatorDefinitionIds = null;
        String raoQuery = "select 1 from dbo_RAOIndicator where ConcernsPartyRoleId = @ConcernsPartyRoleId and ifnull(ConcernsUserId, @ConcernsUserId) = @ConcernsUserId and date(EndDate) >= date('now','localtime') and date(@DatePlannedStart) between date(StartDate) and date(EndDate) and RAOIndicatorDefinitionId = @RAOIndicatorDefinitionId \n" +
                "union \n" +
                "select 1 from (#dbo_RAOIndicatorSummary#) where ConcernsPartyRoleId = @ConcernsPartyRoleId and ifnull(ConcernsUserId, @ConcernsUserId) = @ConcernsUserId and date(EndDate) >= date('now','localtime') and date(@DatePlannedStart) between date(StartDate) and date(EndDate) and ifnull(@RAOIndicatorDefinitionId, -1) = -1";
        // The placeholder is replaced by a sub-select supplied by the RAO indicator repository for
        // this user, with a null definition id list.
        raoQuery = raoQuery.replace("#dbo_RAOIndicatorSummary#", raoIndicatorRepository.getRAOSummarySelect(concernsUserId, indicatorDefinitionIds));

        query.setQueryTemplate(raoQuery);

        Object isOK =  _connector.executeScalar(query);

        return isOK != null;
    }

    /**
     * Saves every goal under the communication's current id and returns whether goals changed.
     * goalCollection is iterated directly, so it must be non-null.
     */
    private boolean modifyGoals(Communication communication)
        throws Exception
    {
        List<CommunicationGoal> goalCollection = communication.getCommunicationGoalCollection();

        CommunicationGoalRepository repository = new CommunicationGoalRepository(null);
        Integer communicationId = communication.getCommunicationId();
        boolean isGoalChanged = communication.isGoalChanged();

        for( CommunicationGoal item : goalCollection )
        {
            // The id is copied onto each goal here because a new communication gets its id only
            // during insertEntity.
            item.setCommunicationId(communicationId);
            repository.modify(item);
        }

        // Product scope is recalculated, forced, only for a communication already initiated whose
        // goals changed.
        if( isGoalChanged && communication.getDateInitiated() != null )
        {
            communication.recalculateProductScope(true);
        }
        
        return isGoalChanged;
    }

    /**
     * Writes the pending activity log when the status changed, then resets the same log object so
     * it tracks the next change from the current status and owner.
     */
    private void modifyLog(Communication entity) 
            throws Exception
    {
        ActivityLog taskLog = entity.getTaskLog();

        boolean differentStatuses;

        // Example: initial 5 and final 7 write a log; initial 5 and final 5, or a null final,
        // write nothing; a null initial always writes.
        if (taskLog.getInitialTaskStatusId() != null)
        {
            if (taskLog.getFinalTaskStatusId() != null && !taskLog.getInitialTaskStatusId().equals(taskLog.getFinalTaskStatusId()))
            {
                differentStatuses = true;
            }
            else
            {
                differentStatuses = false;
            }
        }
        else
        {
            differentStatuses = true;
        }

        if (differentStatuses)
        {
            // The change date and comment are filled just before saving, and the comment is taken
            // from the communication's content.
            taskLog.setChangeDate(new Date());
            taskLog.setComment(entity.getContent());

            Integer communicationId = entity.getCommunicationId();
            taskLog.setTaskId(communicationId);

            ActivityLogRepository taskLogRepository = new ActivityLogRepository(null);
            taskLogRepository.modify(taskLog);

            // The saved log becomes the template for the next one: the current status and owner
            // become its initial values, the final fields are cleared, and a new id with New state
            // makes the next save insert a fresh record.
            Integer initialCommunicationStatusId = entity.getCommunicationStatusId();
            taskLog.setInitialTaskStatusId(initialCommunicationStatusId);

            Integer initialOwnerId = entity.getOwnerPartyRoleId();
            taskLog.setInitialOwnerId(initialOwnerId);

            taskLog.setChangeDate(null);
            taskLog.setFinalTaskStatusId(null);
            taskLog.setFinalOwnerId(null);
            taskLog.setComment(null);
            taskLog.setEntityId(CommunicationEntityId);
            taskLog.setId(UUID.randomUUID());
            taskLog.setState(EntityState.New);
        }
    }

    /**
     * Persists the communication's RAO indicator links; for a deleted communication each link is
     * first marked Deleted so persist removes it.
     */
    private void modifyRAOIndicatorCommunication(Communication communication) throws Exception {
        if (communication.getRAOIndicators() != null) {
            if (communication.getState() == EntityState.Deleted) {

                for (Map.Entry<Integer, RAOIndicatorCommunication> entry : communication.getRAOIndicators().entrySet()) {
                    RAOIndicatorCommunication ric = entry.getValue();

                    ric.setState(EntityState.Deleted);
                    ric.persist();
                }
            } else {
                for (Map.Entry<Integer, RAOIndicatorCommunication> entry : communication.getRAOIndicators().entrySet()) {
                    RAOIndicatorCommunication ric = entry.getValue();

                    ric.persist();
                }
            }
        }
    }

    /**
     * Resolves column ordinals by name in the fixed order createEntityFromData reads them, so any
     * query whose result carries all 32 column names can share the row mapping.
     */
    private Integer[] prepareIndexTable(IDataReader reader)
    {
        Integer[] result = new Integer[]
        {
            reader.getOrdinal("CommunicationId"),
            reader.getOrdinal("CommunicationDefinitionId"),
            reader.getOrdinal("CommunicationContentDefinitionId"),
            reader.getOrdinal("CreatorPartyRoleId"),
            reader.getOrdinal("DateCreated"),
            reader.getOrdinal("OwnerPartyRoleId"),
            reader.getOrdinal("CustomerPartyRoleId"),
            reader.getOrdinal("CustomerAgentPartyRoleId"),
            reader.getOrdinal("CommunicationStatusId"),
            reader.getOrdinal("TaskPriorityId"),
            reader.getOrdinal("DatePlannedStart"),
            reader.getOrdinal("DatePlannedEnd"),
            reader.getOrdinal("DateInitiated"),
            reader.getOrdinal("DateCompleted"),
            reader.getOrdinal("Direction"),
            reader.getOrdinal("ToAddressId"),
            reader.getOrdinal("FromAddressId"),
            reader.getOrdinal("Subject"),
            reader.getOrdinal("Content"),
            reader.getOrdinal("Outcome"),
            reader.getOrdinal("IsEffective"),
            reader.getOrdinal("DateSystemStart"),
            reader.getOrdinal("DateSystemEnd"),
            reader.getOrdinal("IsApproved"),
            reader.getOrdinal("IsAdditionalActivity"),
            reader.getOrdinal("TotalTimeSpent"),
            reader.getOrdinal("AuditedCommunicationId"),
            reader.getOrdinal("AuditedUserId"),
            reader.getOrdinal("AllDay"),
            reader.getOrdinal("SystemReminderTimeId"),
            reader.getOrdinal("IsRAOBased"),
            reader.getOrdinal("UsedRAOIndicatorDefinitionId")
        };

        return result;
    }


    /**
     * Runs once per request: the flag is cleared before the split, and the single communication is
     * wrapped in a one-element list for the batch API.
     */
    private void splitTargetsForCommunication(Communication communication) throws Exception {
        if(communication.isSplitCommunicationTargets()){
            communication.setSplitCommunicationTargets(false);

            List<Communication> communications = new ArrayList<>(1);
            communications.add(communication);

            TargetCalculationManager.getInstance().splitTargetsForCommunications(communications);
        }

    }

    /**
     * Rewrites the existing row inside its own transaction, nested within modify's. Attributes are
     * saved before the row here; targets follow, and signatures, addresses and RAO indicator links
     * are saved after the commit.
     */
    private Communication updateEntity(Communication item) 
            throws Exception
    {
        try
        {
            _connector.beginTransaction();

            int id = item.getCommunicationId();

            // The item is still in Changed state here, which modifyAllAttributes receives as the
            // operation to apply.
            modifyAllAttributes(item, item.getState());

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            query.setQueryTemplate(UpdateQuery);
            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            calculateTargets(item);
            
            splitTargetsForCommunication(item);
            
            // State is reset before the commit, as in insertEntity, so the collection saves that
            // follow see an Unchanged entity.
            item.setState(EntityState.Unchanged);
            _connector.commitTransaction();

            modifySignatureCollections(item, id);

            modifyAddressCollections(item);

            modifyRAOIndicatorCommunication(item);
            
            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();
            throw ex;
        }
    }
}
