/*
 * Copies, moves and bulk-creates calendar activities (communications and tasks) for the current
 * user across a date range, and creates audit communications for communications owned by another
 * user. A caller first fills an ActivityModification through prepareActivityLists, which queries
 * by range and filters, or through prepareSingleActivityToCopy, which takes one event. Either
 * stores column-keyed maps and id lists on it. checkActivityMultipleRegistrationRestriction and
 * checkActivityOverlapRestriction then veto or prune those maps through
 * ActivityRestrictionManager. Finally copyEntity, moveEntity or createAuditEntity write them
 * inside connector transactions. The maps already hold target dates shifted by DateCalculator, so
 * the write paths do not shift dates again. Helper repositories are created lazily and cached in
 * fields shared by all methods.
 */
package mobile.touch.repository.activity;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.calendar.items.ICalendarEvent;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.activity.ActivityModification;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationDefinition;
import mobile.touch.domain.entity.communication.CommunicationGoal;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.domain.entity.task.ActionContext;
import mobile.touch.domain.entity.task.Task;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.communication.CalendarDayRepository;
import mobile.touch.repository.communication.CommunicationDefinitionRepository;
import mobile.touch.repository.communication.CommunicationGoalRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.task.ActionContextRepository;
import mobile.touch.repository.task.TaskDefinitionRepository;
import mobile.touch.repository.task.TaskPartyList;
import mobile.touch.repository.task.TaskRepository;
import mobile.touch.service.ActivityRestrictionManager;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;
import neon.core.rules.RuleSet;
import neon.core.rules.RulesManager;

/**
 * Repository with no entity of its own. All work goes through the public prepare, check, copy,
 * move, delete and audit methods, which run SQL on the inherited _connector and build or update
 * Communication and Task entities. The rawtypes suppression covers the whole class.
 */
@SuppressWarnings("rawtypes")
public class ActivityModificationRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{

    private static final int DoneStatusId = -1;
    private static final int OverdueStatusId = -4;
    private static final int NotDoneStatusId = -2;
    /**
     * Public so callers can ask for no status filtering. The matching branch compares the status
     * column with itself, which in SQL holds for every row whose status is not NULL.
     */
    public static final int AllStatusesId = -3;
    private static final int PlannedStatusId = -5;
    private static final int RejectedStatusId = -6;
    /**
     * Selects rows whose status is not listed in NotTodoStatuses, with no date condition, unlike
     * the overdue and planned branches that add date tests to the same list check.
     */
    private static final int ToDoTranslate = -7;
    
    /**
     * StatusMarkerDefinitionId values compared with dbo_StatusMarker in the done, not-done and
     * rejected branches of the status filters.
     */
    private static final int StatusMarkerDoneId = 4;
    private static final int StatusMarkerNotDoneId = 8;
    private static final int StatusMarkerRejectId = 3;
    
    public static final int ModifyByPlannedHourId = 1;
    private static final int modifyByRealizationHourId = 2;
    
    /**
     * Fixed priority given to every audit communication built by createAuditCommunication,
     * regardless of the audited row's priority.
     */
    private static final int TaskPriorityNormal = 2;
    
    /**
     * Operation ids compared with ActivityModification.getOperationId().
     * CreateAuditCommunicationId, declared further down, is the third operation handled by
     * prepareActivityLists.
     */
    public static final int CopyId = 1;
    public static final int MoveId = 2;

    /**
     * Lists the distinct communication definitions that have an audit definition for audited
     * entity 140. It returns each definition's availability rule set and action-definition
     * availability, both nullable, and is read only by findPossibleAuditCommunications.
     */
    private static final String AuditCommunicationsSelectQuery =
    	"select distinct \n" + 
   		"  cd.CommunicationDefinitionId,  \n" + 
   		"  cd.AvailabilityRuleSetId,  \n" + 
   		"  cd.ActionDefinitionAvailabilityId \n" +
    	"from dbo_CommunicationDefinition cd\n " + 
    	"inner join dbo_CommunicationAuditDefinition cad on cad.AuditedEntityId = 140\n" + 
        "          and cad.CommunicationDefinitionId = cd.CommunicationDefinitionId \n";
    
    private static final String AuditedCommunicationSelectQuery =
    	"select distinct\n" + 
    	"	com.CommunicationId,\n" + 
    	"	com.CommunicationDefinitionId,\n" + 
    	"	com.CommunicationContentDefinitionId,\n" + 
    	"	com.CreatorPartyRoleId,\n" + 
    	"	com.DateCreated, \n" + 
    	"	com.OwnerPartyRoleId,\n" + 
    	"	com.CustomerPartyRoleId,\n" + 
    	"	com.CustomerAgentPartyRoleId,\n" + 
    	"	com.CommunicationStatusId,\n" + 
    	"	com.TaskPriorityId,\n" + 
    	"	com.DatePlannedStart,\n" + 
    	"	com.DatePlannedEnd,\n" + 
    	"	com.DateInitiated,\n" + 
    	"	com.DateCompleted,\n" + 
    	"	com.Direction,\n" + 
    	"	com.ToAddressId,\n" + 
    	"	com.FromAddressId,\n" + 
    	"	com.Subject,\n" + 
    	"	com.Content,\n" + 
    	"	com.Outcome,\n" + 
    	"	com.IsEffective,\n" + 
    	"	com.DateSystemStart,\n" + 
    	"	com.DateSystemEnd,\n" + 
    	"	com.IsApproved,\n" + 
    	"	com.AuditedUserId,\n" + 
    	"	com.AuditedCommunicationId,\n" + 
    	"	com.SystemReminderTimeId,  \n" +
    	"   cd.AvailabilityRuleSetId,  \n " +
    	"   cd.ActionDefinitionAvailabilityId,  \n " +
    	"   cd.MultipleRegistrationRuleSetId\n " + 
    	"from\n" + 
    	"	dbo_Communication com  \n" + 
    	"   inner join dbo_StatusMarker sm on sm.StatusId = com.CommunicationStatusId  \n" +
    	"   inner join dbo_CommunicationDefinition cd on cd.CommunicationDefinitionId = com.CommunicationDefinitionId  \n" +
    	"   inner join dbo_CommunicationAuditDefinition cad on cad.AuditedEntityId = 140\n" + 
        "           and cad.AuditedEntityElementId = com.CommunicationDefinitionId\n" +
        "           and cad.CommunicationDefinitionId = @CommunicationDefinitionId " +
    	"where \n" + 
    	"	(\n" + 
    	"		date(com.DatePlannedStart) >= date(@SourceDateStart)\n" + 
    	"		and date(com.DatePlannedStart) <= date(@SourceDateEnd)\n" + 
    	"	)\n" + 
    	"	and \n" + 
    	"	(\n" + 
                "		(\n " +
                "			@StatusId = "+ AllStatusesId +" and com.CommunicationStatusId = com.CommunicationStatusId\n" +
                "		)\n " + 
                "		or \n " + 
                "		(\n " + 
                "			@StatusId = "+ DoneStatusId + " and sm.StatusMarkerDefinitionId = " + StatusMarkerDoneId + " \n"+
                "		)\n" +
                "		or \n" + 
                "		(\n" + 
                "			@StatusId = "+ NotDoneStatusId + " and sm.StatusMarkerDefinitionId = " + StatusMarkerNotDoneId + " \n" +
                "		)\n" +
    	        "		or \n" + 
    	        "		(\n" + 
    	        "			@StatusId = "+ OverdueStatusId + " and com.CommunicationStatusId NOT IN (SELECT StatusId FROM NotTodoStatuses) and com.DatePlannedEnd < date() and com.DateSystemStart IS NULL \n" + 
    	        "		)\n" +
    	        "		or \n" + 
    	        "		(\n" + 
    	        "			@StatusId = "+ PlannedStatusId + " and com.CommunicationStatusId NOT IN (SELECT StatusId FROM NotTodoStatuses) and ((com.DatePlannedStart >= date() AND com.DateSystemStart IS NULL) OR date(com.DateSystemStart) = date()) \n" + 
    	        "		)\n" +
    	        "		or \n" + 
    	        "		(\n" + 
    	        "			@StatusId = "+ RejectedStatusId + " and sm.StatusMarkerDefinitionId = " + StatusMarkerRejectId + "\n" +
    	        "		)\n" +
    	        "		or \n" + 
    	        "		(\n" + 
    	        "			@StatusId = "+ ToDoTranslate + " and com.CommunicationStatusId NOT IN (SELECT StatusId FROM NotTodoStatuses) \n" + 
    	        "		)\n" +
    	        "		or \n" + 
    	        "		(\n" + 
    	        "			com.CommunicationStatusId = @StatusId" +
    	        "		)" +
    	        "	)\n" + 
                "	and \n" +
                "	(\n" + 
        		"		com.OwnerPartyRoleId = @AuditedUserId \n" +
        		"	) " + 
        		"  and \n" +
        		"   (\n" +
        		"      com.CommunicationDefinitionId = ifnull( @AuditedCommunicationDefinitionId, com.CommunicationDefinitionId )\n" +
        		"   )\n";

    private static final String CommunicationSelectQuery = 
    	"select distinct\n" + 
    	"	com.CommunicationId,\n" + 
    	"	com.CommunicationDefinitionId,\n" + 
    	"	com.CommunicationContentDefinitionId,\n" + 
    	"	com.CreatorPartyRoleId,\n" + 
    	"	com.DateCreated, \n" + 
    	"	com.OwnerPartyRoleId,\n" + 
    	"	com.CustomerPartyRoleId,\n" + 
    	"	com.CustomerAgentPartyRoleId,\n" + 
    	"	com.CommunicationStatusId,\n" + 
    	"	com.TaskPriorityId,\n" + 
    	"	com.DatePlannedStart,\n" + 
    	"	com.DatePlannedEnd,\n" + 
    	"	com.DateInitiated,\n" + 
    	"	com.DateCompleted,\n" + 
    	"	com.Direction,\n" + 
    	"	com.ToAddressId,\n" + 
    	"	com.FromAddressId,\n" + 
    	"	com.Subject,\n" + 
    	"	com.Content,\n" + 
    	"	com.Outcome,\n" + 
    	"	com.IsEffective,\n" + 
    	"	com.DateSystemStart,\n" + 
    	"	com.DateSystemEnd,\n" + 
    	"	com.IsApproved,\n" + 
    	"	com.AuditedUserId,\n" + 
    	"	com.AuditedCommunicationId,\n" + 
    	"	com.SystemReminderTimeId,  \n" +
    	"   comd.MultipleRegistrationRuleSetId\n "  + 
    	"from\n" + 
    	"	dbo_Communication com  \n" + 
        "   inner join dbo_CommunicationDefinition comd on comd.CommunicationDefinitionId = com.CommunicationDefinitionId  \n" +
        "   inner join dbo_StatusMarker sm on sm.StatusId = com.CommunicationStatusId  \n" +
    	"	left outer join dbo_PartyRole pr on pr.PartyRoleId = com.CustomerPartyRoleId\n" +
    	"where \n" + 
    	"	comd.ActivityStereotypeId = ifnull(@ActivityStereotypeId, comd.ActivityStereotypeId) \n" +
    	"	and \n" + 
    	"	(\n" + 
    	"		(\n" +
    	"			@ModifyBy = " + ModifyByPlannedHourId + "\n" +
    	"			and date(com.DatePlannedStart) >= date(@SourceDateStart) \n" + 
    	"			and date(com.DatePlannedStart) <= date(@SourceDateEnd) \n" + 
    	"		)\n" +
    	"		or \n" +
    	"		(\n" +
    	"			@ModifyBy = " + modifyByRealizationHourId + "\n" +
    	"			and date(com.DateInitiated) >= date(@SourceDateStart) \n" + 
    	"			and date(com.DateInitiated) <= date(@SourceDateEnd) \n" + 
    	"		)\n" +
    	"	) \n" + 
    	"	and \n" + 
		"	(\n" + 
		"		(\n" + 
		"			@StatusId = "+ AllStatusesId +" and com.CommunicationStatusId = com.CommunicationStatusId\n" +
		"		)\n " + 
		"		or \n " + 
		"		(\n " + 
		"			@StatusId = "+ DoneStatusId + " and sm.StatusMarkerDefinitionId = " + StatusMarkerDoneId + " \n"+
		"		)\n" +
		"		or \n" + 
		"		(\n" + 
		"			@StatusId = "+ NotDoneStatusId + " and sm.StatusMarkerDefinitionId = " + StatusMarkerNotDoneId + " \n" +
		"		)\n" +
        "		or \n" + 
        "		(\n" + 
        "			@StatusId = "+ OverdueStatusId + " and com.CommunicationStatusId NOT IN (SELECT StatusId FROM NotTodoStatuses) and com.DatePlannedEnd < date() and com.DateSystemStart IS NULL \n" + 
        "		)\n" +
        "		or \n" + 
        "		(\n" + 
        "			@StatusId = "+ PlannedStatusId + " and com.CommunicationStatusId NOT IN (SELECT StatusId FROM NotTodoStatuses) and ((com.DatePlannedStart >= date() AND com.DateSystemStart IS NULL) OR date(com.DateSystemStart) = date()) \n" + 
        "		)\n" +
        "		or \n" + 
        "		(\n" + 
        "			@StatusId = "+ RejectedStatusId + " and sm.StatusMarkerDefinitionId = " + StatusMarkerRejectId + "\n" +
        "		)\n" +
        "		or \n" + 
        "		(\n" + 
        "			@StatusId = "+ ToDoTranslate + " and com.CommunicationStatusId NOT IN (SELECT StatusId FROM NotTodoStatuses) \n" + 
        "		)\n" +
		"		or \n" + 
		"		(\n" + 
		"			com.CommunicationStatusId = @StatusId" +
		"		)" +
		"	)\n" + 
        "	and \n" +
        "	(\n" + 
		"		com.OwnerPartyRoleId = @UserId \n" +
		"	) " + 
        "	and \n " +
        "		pr.IsHistorical = 0 \n";
    
    private static final String CommunicationInsertQuery = 
    	"insert into \n" +
    	"	dbo_Communication \n" +
    	"	(CommunicationId, CommunicationDefinitionId, CommunicationContentDefinitionId, CreatorPartyRoleId, \n" +
    	"	DateCreated, OwnerPartyRoleId, CustomerPartyRoleId, CustomerAgentPartyRoleId, CommunicationStatusId, \n" +
    	"	TaskPriorityId, DatePlannedStart, DatePlannedEnd, DateInitiated, DateCompleted, Direction, ToAddressId, \n" +
    	"	FromAddressId, Subject, Content, Outcome, IsEffective, DateSystemStart, DateSystemEnd, IsApproved, IsAdditionalActivity, \n" +  
        "   AuditedUserId, AuditedCommunicationId, SystemReminderTimeId ) values \n" +
    	"	(@CommunicationId, @CommunicationDefinitionId, @CommunicationContentDefinitionId, @CreatorPartyRoleId, \n" +
    	"	@DateCreated, @OwnerPartyRoleId, @CustomerPartyRoleId, @CustomerAgentPartyRoleId, @CommunicationStatusId, \n" +
    	"	@TaskPriorityId, @DatePlannedStart, @DatePlannedEnd, @DateInitiated, @DateCompleted, @Direction, \n" +
    	"	@ToAddressId, @FromAddressId, @Subject, @Content, @Outcome, @IsEffective, @DateSystemStart, @DateSystemEnd, @IsApproved, @IsAdditionalActivity, \n" + 
        "   @AuditedUserId, @AuditedCommunicationId, @SystemReminderTimeId )";
   
    /**
     * Table name given to TablePoolRepository when copyTask draws a fresh TaskId.
     */
    private static final String TaskTableName = "dbo_Task";
    
    
    private static final String TaskSelectQuery =
    	"select distinct\n" +
    	"	tsk.TaskId, \n" +
    	"	tsk.TaskDefinitionId, \n" +
    	"	tsk.DateCreated, \n" +
    	"	tsk.TaskStatusId, \n" +
    	"	tsk.TaskPriorityId, \n" +
    	"	tsk.Title, \n" +
    	"	tsk.Content, \n" +
    	"	tsk.DateActivityStart, \n" +
    	"	tsk.DateActivityEnd, \n" +
    	"	tsk.DatePlannedStart, \n" +
    	"	tsk.DatePlannedEnd, \n" +
    	"	tsk.DateResolvedStart, \n" +
    	"	tsk.DateResolvedEnd, \n" +
    	"	tsk.CreatorPartyRoleId, \n" +
    	"	tsk.OwnerPartyRoleId, \n" +
    	"	tsk.Outcome, \n" +
    	"	tsk.CustomerPartyRoleId, \n" +
    	"	tsk.ParentCommunicationId, \n" +
    	"	tsk.CommunicationId, \n" +
    	"	tsk.SystemReminderTimeId,  \n" +
    	"   td.MultipleRegistrationRuleSetId,  \n " +
    	"   tsk.AllDay,  \n " +
    	"   tsk.ActivityAllDay, \n" +
        "	tsk.PlannedAllDay, \n" +
        "	tsk.ResolvedAllDay \n" +
    	"from \n" +
    	"	dbo_Task tsk \n" +
    	"	join dbo_TaskDefinition td on tsk.TaskDefinitionId = td.TaskDefinitionId \n" +
    	"	inner join dbo_StatusMarker sm on sm.StatusId = tsk.TaskStatusId  \n" +
    	"	left outer join dbo_PartyRole pr on pr.PartyRoleId = tsk.CustomerPartyRoleId\n" +
    	"where \n" +
    	"	td.ActivityStereotypeId = ifnull(@ActivityStereotypeId, td.ActivityStereotypeId) \n" +
    	"	and \n" +
    	"	(\n" +
    	"		(\n" +
    	"			@ModifyBy =" + ModifyByPlannedHourId + "\n" +
    	"			and tsk.DatePlannedStart is not null \n" +
    	"			and date(tsk.DatePlannedStart) >= date(@SourceDateStart) \n" +
    	"			and date(tsk.DatePlannedStart) <= date(@SourceDateEnd) \n" +
    	"		)" + 
    	"		or \n" +
    	"		(\n" +
    	"			@ModifyBy =" + modifyByRealizationHourId + "\n" +
    	"			and tsk.DateResolvedStart is not null \n" +
    	"			and date(tsk.DateResolvedStart) >= date(@SourceDateStart) \n" +
    	"			and date(tsk.DateResolvedStart) <= date(@SourceDateEnd) \n" +
    	"		) \n" +
    	"	)" +
    	"	and \n" + 
    	"	(\n" + 
		"		(\n" + 
		"			@StatusId = "+ AllStatusesId +" and tsk.TaskStatusId = tsk.TaskStatusId\n" +
		"		)\n " + 
		"		or \n " + 
		"		(\n " + 
		"			@StatusId = "+ DoneStatusId + " and sm.StatusMarkerDefinitionId = " + StatusMarkerDoneId + " \n"+
		"		)\n" +
		"		or \n" + 
		"		(\n" + 
		"			@StatusId = "+ NotDoneStatusId + " and sm.StatusMarkerDefinitionId = " + StatusMarkerNotDoneId + " \n" +
		"		)\n" +
		"		or \n" + 
		"		(\n" + 
		"			@StatusId = "+ OverdueStatusId + " AND tsk.TaskStatusId NOT IN (SELECT StatusId FROM notTodoStatuses) and (tsk.DatePlannedEnd < date() or (tsk.DateActivityEnd < date() and tsk.DatePlannedEnd IS NULL)) and tsk.DateResolvedStart IS NULL \n" + 
		"		)\n" +
		"		or \n" + 
		"		(\n" + 
		"			@StatusId = "+ PlannedStatusId + " AND tsk.TaskStatusId NOT IN (SELECT StatusId FROM notTodoStatuses) and ((tsk.DatePlannedStart >= date() and  tsk.DateResolvedStart IS NULL) or date(tsk.DateResolvedStart) = date()) \n" + 
		"		)\n" +
		"		or \n" + 
		"		(\n" + 
		"			@StatusId = "+ RejectedStatusId + " and sm.StatusMarkerDefinitionId = " + StatusMarkerRejectId + "\n" +
		"		)\n" +
		"		or \n" + 
		"		(\n" + 
		"			@StatusId = "+ ToDoTranslate + " AND tsk.TaskStatusId NOT IN (SELECT StatusId FROM notTodoStatuses) \n" + 
		"		)\n" +
		"		or \n" + 
		"		(\n" + 
		"			tsk.TaskStatusId = @StatusId" +
		"		)" +
		"	)\n" + 
		"	and td.ActivityStereotypeId not in (3,4)" +
        "	and \n" +
        "	(\n" + 
		"		tsk.OwnerPartyRoleId = @UserId \n" +
		"	) " + 
        "	and \n " +
        "	(\n " +
        "		pr.IsHistorical = 0 or pr.PartyRoleId is null" +
        "	) \n";
    
    /**
     * Rewrites every column of one existing task row, found by TaskId. moveTask uses it, so a
     * moved task keeps its id and only the values carried in its map change.
     */
    private static final String TaskUpdateQuery =
    	"update \n" +
    	"	dbo_Task set \n" +
    	"	TaskDefinitionId = @TaskDefinitionId, \n" +
    	"	DateCreated = @DateCreated, \n" +
    	"	TaskStatusId = @TaskStatusId, \n" +
    	"	TaskPriorityId = @TaskPriorityId, \n" +
    	"	Title = @Title, \n" +
    	"	Content = @Content, \n" +
    	"	DateActivityStart = @DateActivityStart, \n" +
    	"	DateActivityEnd = @DateActivityEnd, \n" +
    	"	DatePlannedStart = @DatePlannedStart, \n" +
    	"	DatePlannedEnd = @DatePlannedEnd, \n" +
    	"	DateResolvedStart = @DateResolvedStart, \n" +
    	"	DateResolvedEnd = @DateResolvedEnd, \n" +
    	"	CreatorPartyRoleId = @CreatorPartyRoleId,\n" +
    	"	OwnerPartyRoleId = @OwnerPartyRoleId, \n" +
    	"	Outcome = @Outcome, \n" +
    	"	CustomerPartyRoleId = @CustomerPartyRoleId, \n" +
    	"	ParentCommunicationId = @ParentCommunicationId, \n" +
    	"	CommunicationId = @CommunicationId, \n" +
    	"	SystemReminderTimeId = @SystemReminderTimeId,\n" +
    	"	AllDay = @AllDay,\n" +
    	"	ActivityAllDay = @ActivityAllDay,\n" +
        "   PlannedAllDay = @PlannedAllDay,\n" +
        "   ResolvedAllDay = @ResolvedAllDay \n" +
    	"where \n" +
    	"	TaskId = @TaskId";
    
    /**
     * Inserts one task row under a new TaskId. Its parameter names are exactly the ones
     * createParamsForTask builds, so the same parameter list also serves TaskUpdateQuery.
     */
    private static final String TaskInsertQuery =
    	"insert into \n" +
    	"	dbo_Task (TaskId, TaskDefinitionId, DateCreated, TaskStatusId, TaskPriorityId, Title, \n" +
    	"	Content, DateActivityStart, DateActivityEnd, DatePlannedStart, DatePlannedEnd, DateResolvedStart, \n" +
    	"	DateResolvedEnd, CreatorPartyRoleId, OwnerPartyRoleId, Outcome, CustomerPartyRoleId, ParentCommunicationId, CommunicationId, SystemReminderTimeId, AllDay, ActivityAllDay, PlannedAllDay, ResolvedAllDay) values \n" +
    	"	(@TaskId, @TaskDefinitionId, @DateCreated, @TaskStatusId, @TaskPriorityId, @Title, \n" +
    	"	@Content, @DateActivityStart, @DateActivityEnd, @DatePlannedStart, @DatePlannedEnd, @DateResolvedStart, \n" +
    	"	@DateResolvedEnd, @CreatorPartyRoleId, @OwnerPartyRoleId, @Outcome, @CustomerPartyRoleId, @ParentCommunicationId, @CommunicationId, @SystemReminderTimeId, @AllDay, @ActivityAllDay, @PlannedAllDay, @ResolvedAllDay)";
    
    /**
     * Keys for the planned dates in both communication and task maps, read by the restriction
     * checks and by createAuditCommunication.
     */
    private static final String datePlannedStartName = "DatePlannedStart";
    private static final String datePlannedEndName = "DatePlannedEnd";
    
    /**
     * Map keys and result column names for communication rows. findCommunications and
     * prepareCommunicationItem put the same names as literals, so a key renamed here must also be
     * renamed there, or lookups return null.
     */
    final String communiactionDateCreatedName = "DateCreated";
    final String creatorPartyRoleIdName = "CreatorPartyRoleId";
    final String ownerPartyRoleIdName = "OwnerPartyRoleId";
    final String customerPartyRoleIdName = "CustomerPartyRoleId";
    final String customerAgentPartyRoleIdName = "CustomerAgentPartyRoleId";
    final String communicationStatusIdName = "CommunicationStatusId";
    final String taskPriorityIdName = "TaskPriorityId";
    final String dateInitiatedName = "DateInitiated";
    final String dateCompletedName = "DateCompleted";
    final String directionName = "Direction";
    final String toAddressIdName = "ToAddressId";
    final String fromAddressIdName = "FromAddressId";
    final String subjectName = "Subject";
    final String contentName = "Content";
    final String outcomeName = "Outcome";
    final String isEffectiveName = "IsEffective";
    final String dateSystemStartName = "DateSystemStart";
    final String dateSystemEndName = "DateSystemEnd";
    final String isApprovedName = "IsApproved";
    final String auditedUserIdName = "AuditedUserId";
    final String auditedCommunicationIdName = "AuditedCommunicationId";
    final String communicationSystemReminderTimeIdName = "SystemReminderTimeId";
    final String multipleRegistrationRuleSetIdName = "MultipleRegistrationRuleSetId";
    final String communicationContentDefinitionIdName = "CommunicationContentDefinitionId";
    final String communicationDefinitionIdName = "CommunicationDefinitionId";
    final String communicationIdName = "CommunicationId";
    final String communicationsToDeleteList = "CommunicationsToDeleteList";
    
    //audited communications list fields names
    final String availabilityRuleSetIdName = "AvailabilityRuleSetId";
    /**
     * Read by createAuditCommunicationEntity. The key is present only in maps built for audit
     * creation.
     */
    final String actionDefinitionAvailabilityIdName = "ActionDefinitionAvailabilityId";
    
    /**
     * Task column names. They serve both as ordinals into TaskSelectQuery results and as keys of
     * the task maps; several repeat communication names because both tables use the same column
     * names.
     */
    final String taskCreatorPartyRoleIdName = "CreatorPartyRoleId";
    final String taskOwnerPartyRoleIdName = "OwnerPartyRoleId";
    final String taskCustomerPartyRoleIdName = "CustomerPartyRoleId";
    final String taskDateCreatedName =  "DateCreated";
    final String taskDatePlannedStartName = "DatePlannedStart";
    final String taskDatePlannedEndName = "DatePlannedEnd";
    final String taskDateResolvedStartName = "DateResolvedStart";
    final String taskDateResolvedEndName = "DateResolvedEnd";
    final String taskDateActivityStartName = "DateActivityStart";
    final String taskDateActivityEndName = "DateActivityEnd";
    final String taskContentName = "Content";
    final String taskIdName="TaskId";
    final String taskDefinitionIdName = "TaskDefinitionId";
    final String taskStatusIdName = "TaskStatusId";
    final String taskTaskPriorityIdName = "TaskPriorityId";
    final String taskTittleName = "Title";
    final String taskOutcomeName = "Outcome";
    final String taskCommunicationIdName = "CommunicationId";
    final String taskParentCommunicationIdName = "ParentCommunicationId";
    final String taskSystemReminderTimeIdName = "SystemReminderTimeId";
    final String tasksToDeleteList = "TasksToDeleteList";

    /**
     * All-day flag columns. They are read as nullable booleans and written back unchanged to
     * copied or moved tasks.
     */
    final String ALL_DAY_COLUMN = "AllDay";
    final String ACTIVITY_ALL_DAY_COLUMN = "ActivityAllDay";
    final String PLANNED_ALL_DAY_COLUMN = "PlannedAllDay";
    final String RESOLVED_ALL_DAY_COLUMN = "ResolvedAllDay";
    
    
    
    private static final String SelectFirstStatusForStatusMarkerDefinitionId =
    	"select \n" + 
    	"	s.StatusId from dbo_Status s \n" + 
    	"	join dbo_StatusMarker sm on s.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = @StatusMarkerDefinitionId \n" + 
    	"	left outer join dbo_StatusMarker sm2 on s.StatusId = sm2.StatusId and sm2.StatusMarkerDefinitionId = @SecondStatusMarkerDefinitionId \n" +
    	"	left join dbo_StatusWorkflow sw on sw.StatusWorkflowDefinitionId = s.StatusWorkflowDefinitionId \n" +
    	"	left outer join dbo_StatusWorkflowPermission swp on swp.StatusWorkflowId = sw.StatusWorkflowId \n" +
    	"	left outer join dbo_UserRoleAssignment ura on ura.UserRoleId = swp.UserRoleId \n" +
    	"where \n" + 
    	"	s.StatusWorkflowDefinitionId = @StatusWorkflowDefinitionId \n" + 
    	"	and (ura.PartyRoleId is null or ura.PartyRoleId = @UserId) \n" +
    	"order by \n" + 
    	"	sm2.StatusMarkerDefinitionId desc, \n" + 
    	"	s.StatusId \n";
    
    /**
     * Type ids compared with the first part of the activity type text to choose communication
     * handling, task handling or both.
     */
    private static final int CommunicationDefinitionTypeId = EntityType.CommunicationDefinition.getValue();
    /**
     * Translated once when the class loads. createCommunicationFromParameters throws it when no
     * communication is found for a positive id.
     */
    private static final String CreateCommunicationErrorMessage = Dictionary.getInstance().translate("a3d23d34-9ee0-4c0f-95ab-6b18f1e7d224", "Nie udało się wczytać lub utworzyć komunikacji.", ContextType.UserMessage);
    private static final int TaskDefinitionTypeId = EntityType.TaskDefinition.getValue();
    /**
     * -1 in the type part of the activity type text means both communications and tasks. As a
     * definition id it means no definition filter in findCommunications and findTasks.
     */
    private static final int AllTasksAndCommunicationsDefinitionId = -1;
    
    /**
     * Created on first use by the matching get methods and reused for the life of this repository.
     */
    private CalendarDayRepository _calendarDayRepository;
    private CommunicationDefinitionRepository _communicationDefinitionRepository;
    private CommunicationRepository _communicationRepository;

    /**
     * Audited-definition filter value meaning any definition. createParams turns it into NULL, so
     * the ifnull in the audit query keeps every definition.
     */
    private final int AllTypes = -1;
    /**
     * Third operation id, next to CopyId and MoveId. It selects the audit query, audit-specific
     * filtering and the audit values in the restriction checks.
     */
    private final int CreateAuditCommunicationId = 3;
    
	public ActivityModificationRepository(RepositoryIdentity repositoryIdentity)
		throws Exception
	{
		super(repositoryIdentity);
	}
	
	@Override
	public EntityElement find(EntityIdentity entityIdentity)
		throws Exception
	{
		return null;
	}
	
	@Override
	public EntityElement modify(EntityElement item)
		throws Exception
	{
		return null;
	}
	
	/**
	 * Asks ActivityRestrictionManager whether each prepared communication, then each task, may be
	 * registered under its multiple-registration rule set. For moves and single-event operations,
	 * the first refusal makes the method return false and stops all further checks. For other
	 * operations, refused items are removed from the lists in place, so the later copy or audit
	 * creation skips them. Accepted items keep the list passed to the manager under
	 * CommunicationsToDeleteList or TasksToDeleteList. createAuditCommunication reads that list
	 * back for communications.
	 */
	public boolean checkActivityMultipleRegistrationRestriction(ActivityModification activityModification)
		throws Exception
	{
		boolean result = true;
		ActivityRestrictionManager arm = ActivityRestrictionManager.getInstance();
		boolean showError;
		
		// showError is true for moves and for operations driven by one source event; for those a
		// refusal fails the whole check. A bulk copy or audit creation instead drops the refused
		// items and goes on.
		if(activityModification.getOperationId() == ActivityModificationRepository.MoveId || activityModification.getSourceEvent() != null)
    	{
			showError = true;
    	}
		else
		{
			showError = false;
		}
		
		List<HashMap<String, Object>> communicationList = activityModification.getCommunicationList();
		List<HashMap<String, Object>> taskList = activityModification.getTaskList();
		List<Integer> communicationIdList = activityModification.getCommunicationIdList();
		List<Integer> taskIdList = activityModification.getTaskIdList();
		
		if(communicationList != null)
		{
		  //current user Id - need for audit communications
		  int currentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			
		  // Walks backwards so that communicationList.remove(i) does not shift the items still to
		  // be visited. The loop also ends as soon as result turns false.
		  for (int i = communicationList.size() - 1; result && i >= 0; i--)
			{
				HashMap<String, Object> mapElement = communicationList.get(i);
				
				Integer communicationDefinitionId; 
				// For audit creation, the row being checked is an audited communication. The new
				// one will use the audit definition from the type text and belong to the current
				// user, so those values are checked instead of the row's own.
				if( activityModification.getOperationId() == CreateAuditCommunicationId )
				    communicationDefinitionId = activityModification.getDefinitionIdFromActivityTypeText();
				else
				    communicationDefinitionId = (Integer)mapElement.get("CommunicationDefinitionId");
				Integer ownerPartyRoleId = activityModification.getOperationId() == CreateAuditCommunicationId ? currentUserId : (Integer)mapElement.get("OwnerPartyRoleId");
				Integer customerPartyRoleId = (Integer)mapElement.get("CustomerPartyRoleId");
				Date dateStart = (Date)mapElement.get(datePlannedStartName);
				Date dateEnd = (Date)mapElement.get(datePlannedEndName);
				Integer multipleRegistrationRuleSetId = (Integer)mapElement.get("MultipleRegistrationRuleSetId");
				Integer communicationContentDefinitionId = (Integer)mapElement.get("CommunicationContentDefinitionId");
				List<Communication> communicationsToReuse = new ArrayList<Communication>();
				
				// The last argument tells the manager that audit creation is being checked. The
				// customer, dates, rule set and content definition come from the prepared map in
				// every case.
				if (!arm.canCreateCommunication(communicationIdList, communicationDefinitionId, ownerPartyRoleId, 
					customerPartyRoleId, dateStart, dateEnd, multipleRegistrationRuleSetId, communicationContentDefinitionId, communicationsToReuse, activityModification.getOperationId() == CreateAuditCommunicationId ))
				{
					if(showError)	
						result = false;
					else	
						communicationList.remove(i);
				}
				else
				{
					// The literal key must match the one createAuditCommunication reads. The list
					// is stored even when the manager left it empty.
					mapElement.put("CommunicationsToDeleteList", communicationsToReuse);
				}
					
			}
		}
		
		// Tasks are checked only if no communication failed. Their check always passes false for
		// the audit flag, because audit creation prepares no tasks.
		if(result && taskList != null)
		{
			// Same backwards walk as for communications, so removing a refused task keeps the
			// remaining indexes valid.
			for(int i = taskList.size() - 1;result && i >= 0; i--)
			{
				HashMap<String, Object> mapElement = taskList.get(i);
				
				Integer taskDefinitionId = (Integer)mapElement.get(taskDefinitionIdName);
				Integer ownerPartyRoleId = (Integer)mapElement.get(taskOwnerPartyRoleIdName);
				Integer customerPartyRoleId = (Integer)mapElement.get(taskCustomerPartyRoleIdName);
				Date dateStart = (Date)mapElement.get(taskDatePlannedStartName);
				Date dateEnd = (Date)mapElement.get(taskDatePlannedEndName);
				Integer multipleRegistrationRuleSetId = (Integer)mapElement.get("MultipleRegistrationRuleSetId");
				List<Task> tasksToReuse = new ArrayList<Task>();
				
				if(!arm.canCreateTask(taskIdList, taskDefinitionId, ownerPartyRoleId, customerPartyRoleId,
					dateStart, dateEnd, multipleRegistrationRuleSetId, tasksToReuse, false))
				{
					if(showError)	
						result = false;
					else	
						taskList.remove(i);
				}
				else
				{
					mapElement.put("TasksToDeleteList", tasksToReuse);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns false as soon as any prepared communication or task would overlap another activity
	 * of its owner within its planned range, as decided by ActivityRestrictionManager. The id
	 * lists, filled for moves and audit creation but empty for copies, are passed with each item.
	 * Unlike the registration check, it never removes items, whatever the operation.
	 */
	public boolean checkActivityOverlapRestriction(ActivityModification activityModification) throws Exception
	{
		boolean result = true;
		
		List<HashMap<String, Object>> communicationList = activityModification.getCommunicationList();
		List<HashMap<String, Object>> taskList = activityModification.getTaskList();
		
		List<Integer> communicationIdList = activityModification.getCommunicationIdList();
		List<Integer> taskIdList = activityModification.getTaskIdList();
		
		ActivityRestrictionManager arm = ActivityRestrictionManager.getInstance();
		
		if(communicationList != null)
		{
		  //current user Id - need for audit communications
		  int currentUserId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			
			// The result test in the loop condition stops at the first overlap. The task loop
			// below is then skipped as well.
			for (Iterator<HashMap<String, Object>> it = communicationList.iterator(); result && it.hasNext();)
			{
				HashMap<String, Object> mapElement = it.next();
				
				Integer communicationDefinitionId; 
				// As in the registration check, audit creation checks the audit definition and the
				// current user as owner rather than the audited row's values.
				if( activityModification.getOperationId() == CreateAuditCommunicationId )
				    communicationDefinitionId = activityModification.getDefinitionIdFromActivityTypeText();
				else
				    communicationDefinitionId = (Integer)mapElement.get("CommunicationDefinitionId");
				Integer ownerPartyRoleId = activityModification.getOperationId() == CreateAuditCommunicationId ? currentUserId : (Integer)mapElement.get("OwnerPartyRoleId");
				Date dateStart = (Date)mapElement.get(datePlannedStartName);
				Date dateEnd = (Date)mapElement.get(datePlannedEndName);
				
				result = arm.isNotOverlappedCommunication(communicationDefinitionId, ownerPartyRoleId, dateStart, dateEnd, communicationIdList);
			}
		}
		
		if( result && taskList != null )
		{
			for(Iterator<HashMap<String, Object>> it = taskList.iterator();result && it.hasNext();)
			{
				HashMap<String, Object> mapElement = it.next();
				
				Integer taskDefinitionId = (Integer)mapElement.get(taskDefinitionIdName);
				Integer ownerPartyRoleId = (Integer)mapElement.get(taskOwnerPartyRoleIdName);
				Date dateStart = (Date)mapElement.get(taskDatePlannedStartName);
				Date dateEnd = (Date)mapElement.get(taskDatePlannedEndName);
				
				// Tasks use the planned dates already shifted to the target. Their owner always
				// comes from the map, because no audit path exists for tasks.
				result = arm.isNotOverlappedTask(taskDefinitionId, ownerPartyRoleId, dateStart, dateEnd, taskIdList);
			}
			
		}
		
		return result;
	}
	
	/**
	 * Runs createAuditCommunicationEntity in one connector transaction. The type part of the
	 * activity type text must equal the communication definition type; any other value throws and
	 * is rolled back. Customers whose audit could not be created are reported through
	 * setAuditLackCustomerList, not by an exception.
	 */
	public void createAuditEntity( ActivityModification activityModification ) throws Exception
    {
	    try
        {
            // The transaction opens before the type is read, so the unsupported-type exception
            // also passes through the rollback below.
            _connector.beginTransaction();
			    
            String activityTypeText = activityModification.getActivityTypeText();
            // splitActivityTypeText with index 0 yields the entity type id. The definition id used
            // later comes from getDefinitionIdFromActivityTypeText.
            Integer activityTypeId = activityModification.splitActivityTypeText(activityTypeText, 0);
                
            if (activityTypeId == ActivityModificationRepository.CommunicationDefinitionTypeId)
            {
                createAuditCommunicationEntity(activityModification);
            }
            else
            {
            	throw new LibraryException(Dictionary.getInstance().translate("e009bae8-92d2-4978-8fd0-4dcb0146bee2", "Nieobsługiwany typ encji.", ContextType.Error));
			}
			_connector.commitTransaction();
        }
        catch (Exception ex)
        {
        	// Any failure undoes every audit communication persisted so far before the exception
        	// is rethrown to the caller.
        	_connector.rollbackTransaction();
        	
            throw ex;
        }
    }
	
	/**
	 * Writes copies of the prepared maps in one transaction, dispatching on the type part of the
	 * activity type text. A copy of a single event returns the new event. A range copy returns
	 * null, and so does the both-kinds case, whose results are discarded.
	 */
	public ICalendarEvent copyEntity(ActivityModification activityModification) throws Exception
	{
		
		try
		{
			ICalendarEvent result = null;
			
			_connector.beginTransaction();
			
			String activityTypeText = activityModification.getActivityTypeText();
			Integer activityTypeId = activityModification.splitActivityTypeText(activityTypeText, 0);
				
			if (activityTypeId == ActivityModificationRepository.CommunicationDefinitionTypeId)
			{
				result = copyCommunicationEntity(activityModification);
			}
			else if (activityTypeId == ActivityModificationRepository.TaskDefinitionTypeId)
			{
				result = copyTaskEntity(activityModification);
			}
			else if (activityTypeId == ActivityModificationRepository.AllTasksAndCommunicationsDefinitionId)
			{
				// Both lists are copied in turn inside the same transaction. The returned events
				// are ignored, so result stays null.
				copyCommunicationEntity(activityModification);
				copyTaskEntity(activityModification);
			}
			else
			{
				throw new LibraryException(Dictionary.getInstance().translate("e009bae8-92d2-4978-8fd0-4dcb0146bee2", "Nieobsługiwany typ encji.", ContextType.Error));
			}
			
			_connector.commitTransaction();
			
			return result;
		}
		catch(Exception ex)
		{
			// Rolling back here also discards work from the nested copy helpers that opened
			// transactions of their own on the same connector.
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	/**
	 * Deletes every communication and task the user has on the given day that allows deletion, all
	 * in one transaction. It returns false when at least one activity could not be deleted, but
	 * still deletes the others. Deleted communications then have their targets split in a single
	 * call before commit.
	 */
	public boolean deleteUserActivitiesForDay(Integer userId, Date selectedDate) throws Exception
	{
		try
		{
			boolean result = true;
			
			_connector.beginTransaction();
			
			List<Communication> communicationsToSplitTargets = new ArrayList<Communication>();
			
			CommunicationRepository cr = this.getCommunicationRepository();
			
			List<Communication> communications = cr.findUserCommunicationsForDay(userId, selectedDate);
			
			for(Communication communication : communications)
			{
				// getDeleteEnabled is an int flag, and only 1 allows deletion; any other value
				// leaves the activity in place and makes the result false.
				if(communication.getDeleteEnabled() == 1)
				{
					// The entity is flagged Deleted and passed to the repository's modify. The
					// same communication object is then kept for target splitting.
					communication.setState(EntityState.Deleted);
					
					cr.modify(communication);
					
					communicationsToSplitTargets.add(communication);
				}
				else
				{
					result = false;
				}
			}
			
			// A new TaskRepository is built for each call, unlike the cached communication
			// repository; it supplies the user's tasks for the day.
			TaskRepository tr = new TaskRepository(null);
			
			List<Task> tasks = tr.findUserCommunicationsForDay(userId, selectedDate);
			
			for(Task task : tasks)
			{
				if(task.getDeleteEnabled() == 1)
				{
					task.setState(EntityState.Deleted);
					
					tr.modify(task);
				}
				else
				{
					result = false;
				}
			}
			
			// Skipped when no communication was deleted, so target splitting is never called with
			// an empty list.
			if(!communicationsToSplitTargets.isEmpty())
			{
				TargetCalculationManager.getInstance().splitTargetsForCommunications(communicationsToSplitTargets);
			}
			
			_connector.commitTransaction();
			 
			return result;
		}
		catch(Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	/**
	 * Rewrites the prepared activities in place, in one transaction. Communications are reloaded,
	 * overwritten from their maps and persisted. Tasks are updated through TaskUpdateQuery. The
	 * both-kinds type moves communications first, then tasks, and any other type throws and rolls
	 * back.
	 */
	public void moveEntity(ActivityModification activityModification) throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			String activityTypeText = activityModification.getActivityTypeText();
			Integer activityTypeId = activityModification.splitActivityTypeText(activityTypeText, 0);
				
			if (activityTypeId == ActivityModificationRepository.CommunicationDefinitionTypeId)
			{
				moveCommunicationEntity(activityModification);
			}
			else if (activityTypeId == ActivityModificationRepository.TaskDefinitionTypeId)
			{
				moveTaskEntity(activityModification);
			}
			else if (activityTypeId == ActivityModificationRepository.AllTasksAndCommunicationsDefinitionId)
			{
				moveCommunicationEntity(activityModification);
				moveTaskEntity(activityModification);
			}
			else
			{
				throw new LibraryException(Dictionary.getInstance().translate("e009bae8-92d2-4978-8fd0-4dcb0146bee2", "Nieobsługiwany typ encji.", ContextType.Error));
			}
			
			_connector.commitTransaction();
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	/**
	 * Fills the activity modification with the rows to act on, queried by source range, status,
	 * stereotype and hour mode, and with new id lists. Copy and move choose communications, tasks
	 * or both from the type part of the type text. Audit creation accepts only communications, and
	 * any other operation id throws. Lists that were not queried are set to null, which both
	 * restriction checks skip.
	 */
	public void prepareActivityLists(ActivityModification activityModification) throws Exception
	{
		Integer operationId = activityModification.getOperationId();
		String activityTypeText = activityModification.getActivityTypeText();
		
		Integer activityTypeId = activityModification.splitActivityTypeText(activityTypeText, 0);
		
		List<Integer> communicationIdList = new ArrayList<Integer>();
		List<Integer> taskIdList = new ArrayList<Integer>();
		List<HashMap<String, Object>> communicationList = null;
		List<HashMap<String, Object>> taskList = null;
		
		switch(operationId)
		{
		// Copy and move share the same selection. findCommunications and findTasks apply the
		// differences themselves: move blocks and id lists for moves, resets of creation data for
		// copies.
		case ActivityModificationRepository.CopyId:
			case ActivityModificationRepository.MoveId:
			{
				if(activityTypeId == ActivityModificationRepository.CommunicationDefinitionTypeId)
				{
					communicationList = findCommunications(activityModification, operationId, communicationIdList);
				}
				else if(activityTypeId == ActivityModificationRepository.TaskDefinitionTypeId)
				{
					taskList = findTasks(activityModification, operationId, taskIdList);	
				}
				else if (activityTypeId == ActivityModificationRepository.AllTasksAndCommunicationsDefinitionId)
				{
					communicationList = findCommunications(activityModification, operationId, communicationIdList);
					taskList = findTasks(activityModification, operationId, taskIdList);
				}
				else
				{
					throw new LibraryException(Dictionary.getInstance().translate("e009bae8-92d2-4978-8fd0-4dcb0146bee2", "Nieobsługiwany typ encji.", ContextType.Error));
				}
			}
			break;
		// Audit creation reads only communications, through the audit query, so taskList stays
		// null.
		case CreateAuditCommunicationId:
			{
			    if(activityTypeId == ActivityModificationRepository.CommunicationDefinitionTypeId)
	            {
	                communicationList = findCommunications(activityModification, operationId, communicationIdList);
	            }
	            else
	            {
	                throw new LibraryException(Dictionary.getInstance().translate("e009bae8-92d2-4978-8fd0-4dcb0146bee2", "Nieobsługiwany typ encji.", ContextType.Error));
	            }
						
			}
			break;
		default:
			{
				throw new LibraryException(Dictionary.getInstance().translate("72060491-99a2-4d3a-87f1-9ddaf97e6ed8", "Nieobsługiwany typ operacji.", ContextType.Error));
			}
		}
		
		// All four setters run on every path, so lists from an earlier preparation are always
		// replaced, even by null.
		activityModification.setCommunicationList(communicationList);
		activityModification.setTaskList(taskList);
		
		activityModification.setCommunicationIdList(communicationIdList);
		activityModification.setTaskIdList(taskIdList);
	}
	
	/**
	 * Builds the lists for one calendar event without any range query. A Communication or a Task
	 * source becomes a one-entry map list carrying the target dates, and the type text is set so
	 * that the later copy or move takes the matching branch. Because the source event is set, the
	 * registration check then treats any refusal as a failure. Any other event type throws.
	 */
	public void prepareSingleActivityToCopy(ActivityModification activityModification) throws Exception
	{
		ICalendarEvent sourceEvent = activityModification.getSourceEvent();
		
		List<Integer> communicationIdList = new ArrayList<Integer>();
		List<Integer> taskIdList = new ArrayList<Integer>();

		List<HashMap<String, Object>> communicationList = null;
		List<HashMap<String, Object>> taskList = null;
		
		if(sourceEvent instanceof Communication)
		{
		    // Only moves record the source id, for the restriction checks; copies leave the id
		    // list empty.
		    if(activityModification.getOperationId() == ActivityModificationRepository.MoveId)
		        communicationIdList.add(sourceEvent.getActivityId());
			
			// Planned-hour mode is fixed here. With both target dates set,
			// prepareCommunicationItem uses them as given.
			communicationList = prepareCommunicationItem((Communication)sourceEvent, ActivityModificationRepository.ModifyByPlannedHourId, activityModification.getTargetDate(), activityModification.getTargetEndDate());
			
			// Replaces the type text with the bare communication type id, so dispatch in
			// copyEntity or moveEntity takes the communication branch.
			activityModification.setActivityTypeText(Integer.toString(ActivityModificationRepository.CommunicationDefinitionTypeId));
		}
		else if(sourceEvent instanceof Task)
		{
		    if(activityModification.getOperationId() == ActivityModificationRepository.MoveId)
		        taskIdList.add(sourceEvent.getActivityId());
			
			// For a move whose status forbids it, prepareTaskItem returns an empty list, and the
			// later move then writes nothing.
			taskList = prepareTaskItem((Task)sourceEvent, ActivityModificationRepository.ModifyByPlannedHourId, activityModification.getTargetDate(), activityModification.getTargetEndDate(), activityModification.getOperationId());
			
			activityModification.setActivityTypeText(Integer.toString(ActivityModificationRepository.TaskDefinitionTypeId));
		}
		else
		{
			throw new LibraryException(Dictionary.getInstance().translate("e009bae8-92d2-4978-8fd0-4dcb0146bee2", "Nieobsługiwany typ encji.", ContextType.Error));
		}
			
		activityModification.setCommunicationList(communicationList);
		activityModification.setTaskList(taskList);
		activityModification.setCommunicationIdList(communicationIdList);
		activityModification.setTaskIdList(taskIdList);
	}
	
	/**
	 * Creates and persists a new communication from one prepared map. It then copies the source
	 * communication's attribute values, goals and action contexts onto the new id. The entity
	 * comes from createCommunicationFromParameters with id 0, so it starts unsaved, and a fresh id
	 * is drawn from the table pool before anything that needs it. The source id may be null, in
	 * which case no source entity is loaded.
	 */
	private Communication copyCommunication(HashMap<String, Object> communicationItem, int operationId) throws Exception
	{
		Integer currentCommunicationId = (Integer)communicationItem.get("CommunicationId");
		Integer currentCommunicationDefinitionId = (Integer)communicationItem.get(communicationDefinitionIdName);
		
		
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
	
		query.setQueryTemplate(ActivityModificationRepository.CommunicationInsertQuery);
		
		Communication communication = currentCommunicationId == null ? null : Communication.find(currentCommunicationId);
		
		Communication createdCommunication = createCommunicationFromParameters(communicationItem, 0, CopyId);
			
		Integer communcationId = createdCommunication.getCommunicationId();
		
		//if instance is not persisted then generate new keys for entity
		if (communcationId == 0)
		{
			TablePoolRepository repository = new TablePoolRepository(null);
			
			// The id is reserved before persist, because the attribute copies below are written
			// under it.
			communcationId = repository.getNextUniqueId("dbo_Communication").getTableUniqueId();
			
			createdCommunication.setCommunicationId(communcationId);
		}
		
		//insert attributes
		
		AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
		
		// Attributes are read for the source id under the source definition and rewritten under
		// the new id. The int parameters unbox both map values, so they must not be null here.
		Map<Integer, AttributeValue> attributeValueList = findCommunicationAttributes(communicationItem, currentCommunicationDefinitionId, currentCommunicationId);
		
		attributeValueRepository.copyAttributeValue(attributeValueList, communcationId);
			
		createdCommunication.persist();
    	
		CommunicationGoalRepository communicationGoalRepository = new CommunicationGoalRepository(null);
		
		// Goals are read from the source entity and source id and then duplicated for the new id
		// after the copy itself is persisted.
		List<CommunicationGoal> communicationGoals = communicationGoalRepository.getCommunicationGoalCollection(communication, currentCommunicationId);
		communicationGoalRepository.copyCommunicationGoals(communicationGoals, communcationId);
    	
    	ActionContextRepository actionContextRepository = new ActionContextRepository(null);
    	// Action contexts of the source are duplicated for the new id, as copyTask does for tasks.
    	List<ActionContext> actionContextList = actionContextRepository.findAllForActivity(currentCommunicationId);
    	
    	actionContextRepository.copyActionContext(actionContextList, communcationId);
    	
    	return createdCommunication;
	}
	
	/**
	 * Copies every prepared communication map, then splits targets once for all the copies. It
	 * returns the last copy when a single source event drove the operation, otherwise null.
	 */
	private ICalendarEvent copyCommunicationEntity(ActivityModification activityModification) throws Exception
	{
		
		ICalendarEvent result = null;
		List<HashMap<String, Object>> activityList = activityModification.getCommunicationList();
		List<Communication> communicationsToSplitTargets = new ArrayList<Communication>();
		
		for(Iterator<HashMap<String, Object>> it = activityList.iterator(); it.hasNext();)
		{
			HashMap<String, Object> mapElement = it.next();
			
			Communication communication = copyCommunication(mapElement, CopyId);
			communicationsToSplitTargets.add(communication);
			
			// A single-event preparation holds exactly one map, so the last copy is the copy of
			// that event.
			if(activityModification.getSourceEvent() != null)
			    result = communication;
		}
		
		if( !communicationsToSplitTargets.isEmpty() )
		    TargetCalculationManager.getInstance().splitTargetsForCommunications( communicationsToSplitTargets );
		
		return result;
	}
	
	/**
	 * Inserts a copy of one task map under a new pooled TaskId and returns that id. Before the
	 * insert it duplicates the source's action contexts and attribute values under the new id. It
	 * begins and commits its own connector transaction while copyTaskEntity holds one; on failure
	 * it rolls back and rethrows.
	 */
	private Integer copyTask(HashMap<String, Object> taskItem) throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			Integer taskItemId = (Integer)taskItem.get(taskIdName);
			Integer taskItemDefinitionId = (Integer)taskItem.get(taskDefinitionIdName);
			
			//pozyskamy id dla zadania
			TablePool pool = new TablePoolRepository(null).getNextUniqueId(TaskTableName);
			Integer taskId = pool.getTableUniqueId(); 
			
			//znajdz akcje z dbo_ActionContext powiazane z encja dbo_Task
			ActionContextRepository actionContextRepository = new ActionContextRepository(null);
	    	List<ActionContext> actionContextList = actionContextRepository.findAllForActivity(taskItemId);
	    	
			//skopiuj dbo_ActionContext z przyidzielonym nowym identyfikatorem zadania
	    	actionContextRepository.copyActionContext(actionContextList, taskId);
	    	
	    	//znajdz atrybuty dla zadania
	    	AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
			
			Map<Integer, AttributeValue> attributeValueList = findTaskAttributes(taskItem, taskItemDefinitionId, taskItemId);
			
			//skopiuj atrybuty do nowego zadania
			attributeValueRepository.copyAttributeValue(attributeValueList, taskId);
			
			//wstaw nowe zadanie do bazy danych
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(ActivityModificationRepository.TaskInsertQuery);
						
	    	// isCopyMode true makes the new task take its workflow's first New status and the
	    	// current user as creator, instead of the source's values.
	    	List<DbParameter> parameterList = createParamsForTask(taskItem, taskId, true);
			
	    	query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
			
			_connector.commitTransaction();
			
			return taskId;
		}
		catch(Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	/**
	 * Copies each prepared task map through copyTask. For a copy of a single event it reloads the
	 * new task with Task.find and returns it; for a range copy it returns null.
	 */
	private ICalendarEvent copyTaskEntity(ActivityModification activityModification) throws Exception
	{
		try
		{
			ICalendarEvent result = null;
			
			_connector.beginTransaction();
			
			List<HashMap<String, Object>> activityList = activityModification.getTaskList();
			
			for(Iterator<HashMap<String, Object>> it = activityList.iterator();it.hasNext();)
			{
				HashMap<String, Object> mapElement = it.next();
				
				Integer taskId = copyTask(mapElement);
				
				// Task.find runs only for single-event copies, so range copies do not reload each
				// new task.
				if(activityModification.getSourceEvent() != null && taskId != null)
				{
					result = Task.find(taskId);
				}
			}
						
			_connector.commitTransaction();
			
			return result;
		}
		catch(Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	/**
	 * Builds an unsaved audit communication for one audited row. The definition is the audit
	 * definition, and the creator and owner are the current user. The customer and planned dates
	 * come from the audited row. The row's owner becomes the audited user and the row's id the
	 * audited communication. Priority is fixed at TaskPriorityNormal, and the status comes from
	 * the caller. Activities the registration check stored under CommunicationsToDeleteList are
	 * attached to the new communication.
	 */
	private Communication createAuditCommunication( 
            CommunicationDefinition communicationDefinition, 
            HashMap<String, Object> communicationItem,
            Integer statusId ) throws Exception 
	{
        Communication communication = new Communication();
        
        List<Communication> communicationToDelete = 
            (List<Communication>)communicationItem.get("CommunicationsToDeleteList");
        
        if( communicationToDelete != null )
            communication.addAllCommunicationsToDelete( communicationToDelete );
        
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        
        // Id 0 marks the entity as not yet persisted, as in the copy branch of
        // createCommunicationFromParameters.
        communication.setCommunicationId( 0 );
        communication.setCommunicationDefinitionId( communicationDefinition.getCommunicationDefinitionId() );
        communication.setCreatorPartyRoleId( userId );
        communication.setOwnerPartyRoleId( userId );
        
        Integer customerPartyRoleId = (Integer)communicationItem.get(customerPartyRoleIdName);
        communication.setCustomerPartyRoleId( customerPartyRoleId );
        
        Date datePlannedStart = (Date)communicationItem.get(datePlannedStartName);
        communication.setDatePlannedStart( datePlannedStart );
        
        Date datePlannedEnd = (Date)communicationItem.get(datePlannedEndName);
        communication.setDatePlannedEnd( datePlannedEnd );
        
        // The audited row's owner, not its creator, is recorded as the audited user. That owner is
        // the user the audit query filtered on.
        Integer auditedUserId = (Integer)communicationItem.get(ownerPartyRoleIdName);
        communication.setAuditedUserId( auditedUserId );
        
        Integer auditedCommunicationId = (Integer)communicationItem.get(communicationIdName);
        communication.setAuditedCommunicationId( auditedCommunicationId );
        
        communication.setTaskPriorityId( TaskPriorityNormal );
        communication.setCommunicationStatusId( statusId );
        
        return communication;
    }

    /**
     * Creates one audit communication for each prepared audited row that passes both gates. The
     * first is the availability rule set of the audited communication's definition, evaluated on
     * the loaded communication. The second is the addressation check, run once without and once
     * with the row's customer. Rows that fail add their customer's name, or the bare id when no
     * name is found, to a list stored on the activity modification. The status is resolved once
     * for all rows, and targets are split for all created communications together at the end.
     */
    private void createAuditCommunicationEntity(ActivityModification activityModification) throws Exception
    {
        Integer communicationDefinitionId = activityModification.getDefinitionIdFromActivityTypeText();
            
        CommunicationRepository communicationRepository = getCommunicationRepository();
        
        TaskPartyList partyListRepository = new TaskPartyList( null );
        
        CommunicationDefinitionRepository communicationDefinitionRepository = getCommunicationDefinitionRepository();
        
        CommunicationDefinition communicationDefinition =
            communicationDefinitionRepository.getCommunicationDefinition( communicationDefinitionId );
        
        PartyRoleRepository partyRoleRepository = new PartyRoleRepository( null );
        // The first status of the audit definition's workflow that carries the New marker, with
        // statuses that also carry Default ordered first. All audit communications of this run
        // share it.
        Integer statusId = getFirstStatusId( 
                communicationDefinitionRepository.getStatusWorkflowDefinitionId(communicationDefinitionId),
                StatusMarkerDefinition.New.getValue(),
                StatusMarkerDefinition.Default.getValue() );
        
        List<String> wrongCustomers = new ArrayList<String>();
        
        //load the audit hour type, 1 - planned, 2 - realization
        int createBy = ModifyByPlannedHourId;
        // Application parameter 85 holding -2998 switches the hour mode to realization; a missing,
        // empty or different value keeps planned hours. The choice is stored through
        // setModifyByHourId.
        IAppParameterValue createAuditCommunicationByDate = 
            AppParameterValueManager.getInstance().getAppParameterValue( 85, null, this );
        
        if( createAuditCommunicationByDate != null && createAuditCommunicationByDate.hasValue() 
                && createAuditCommunicationByDate.getValueAsInt() == -2998 )
            createBy = ActivityModificationRepository.modifyByRealizationHourId;
        
        activityModification.setModifyByHourId( createBy );
        
        List<Communication> communicationsToSplitTargets = new ArrayList<Communication>();
        
        for (Iterator<HashMap<String, Object>> it = activityModification.getCommunicationList().iterator(); it.hasNext();)
        {
            HashMap<String, Object> mapElement = it.next();

            // Both gates start as passing, so rows with no rule set, an unknown rule set or no
            // availability id are accepted by that gate.
            boolean ruleValue = true;
            boolean addressationValue = true;
            
            Integer availableRuleSetId = (Integer)mapElement.get(availabilityRuleSetIdName);
            
            // wartosc reguly
            if( availableRuleSetId != null )
            {
                RuleSet ruleSet = RulesManager.getInstance().getRuleSet( availableRuleSetId );
                
                if( ruleSet != null )
                {
                    Integer communicationId = (Integer)mapElement.get( communicationIdName );
                    EntityIdentity entityIdentity = new EntityIdentity( communicationIdName, communicationId );
                    Communication communication = (Communication)communicationRepository.find( entityIdentity );
                    
                    ruleValue = ruleSet.evaluate( communication );
                }
            }
            
            Integer customerPartyRoleId = (Integer)mapElement.get( customerPartyRoleIdName );
            
            //wartosc adresacji - jezeli regula jest true to sprawdz adresacje, w innym przypadku nie walidujemy
            if( ruleValue )
            {
                Integer actionDefinitionAvailabilityId = (Integer)mapElement.get( actionDefinitionAvailabilityIdName );
                
                // This first check passes no customer, so it tests the audited definition's
                // availability on its own.
                if( actionDefinitionAvailabilityId != null )
                    addressationValue = partyListRepository.checkAddressation( actionDefinitionAvailabilityId, null );
            }
            
            boolean canPersist = ( ruleValue && addressationValue );
            
            if( canPersist )
            {
                Communication communication = 
                    createAuditCommunication ( communicationDefinition, mapElement, statusId );
                
                // The second check uses the availability of the definition that the new
                // communication resolves, together with the row's customer. It can still reject a
                // row that passed the first check, and then nothing is persisted for it.
                Integer actionDefinitionAvailabilityId = 
                    communication.getCommunicationDefinition().getActionDefinitionAvailabilityId();
                
                if( actionDefinitionAvailabilityId != null )
                    canPersist = partyListRepository.checkAddressation( actionDefinitionAvailabilityId, customerPartyRoleId );
                
                if( canPersist )
                {
                    communication.persist(); 
                    
                    communicationsToSplitTargets.add( communication );
                }
            }
            
            // Reached for a failed rule, either failed addressation check, or a rejected customer
            // check. Example: customer 501 with no name found is reported as "501".
            if( !canPersist )
            {
                String customerName = partyRoleRepository.getPartyRoleName( customerPartyRoleId );
                
                if( customerName == null )
                    customerName = String.valueOf( customerPartyRoleId );
                
                wrongCustomers.add( customerName );
            }
        }
        
        if( !communicationsToSplitTargets.isEmpty() )
            TargetCalculationManager.getInstance().splitTargetsForCommunications( communicationsToSplitTargets );
        
        // The list is set only when at least one row was rejected. Otherwise the activity
        // modification keeps whatever it held before.
        if( !wrongCustomers.isEmpty() )
            activityModification.setAuditLackCustomerList( wrongCustomers );
    }
	
	/**
	 * Fills a Communication from one prepared map. A positive id loads the stored communication,
	 * as for a move. An id of 0 or less creates a new one in copy mode with that id. The creator
	 * is the map's value for moves and the current user otherwise, and a missing customer falls
	 * back to the creator. Realization dates are cleared. If no communication is found for a
	 * positive id, every key and value of the map goes into the details of the thrown
	 * LibraryException.
	 */
	private Communication createCommunicationFromParameters(HashMap<String, Object> communicationParameters, int communicationId, int operationId)
				   throws Exception
	{
		Communication communication;
		
		if (communicationId > 0)
		{
			CommunicationRepository communicationRepository = getCommunicationRepository();
			
			EntityIdentity entityIdentity = new EntityIdentity("CommunicationId", communicationId);
			
			communication = (Communication)communicationRepository.find(entityIdentity);
		}
		else
		{
			communication = new Communication();
			communication.setIsCopyMode(true);
			communication.setCommunicationId(communicationId);
		}
		
		if(communication != null)
		{
		    // Both RAO-related fields are reset to null on every communication built here, whether
		    // copied or moved.
		    communication.setIsRAOBased( null );
            communication.setUsedRAOIndicatorDefinitionId( null );
            
			Integer communicationDefinitionId = (Integer)communicationParameters.get(communicationDefinitionIdName);
			communication.setCommunicationDefinitionId(communicationDefinitionId);
			
			Integer communicationContentDefinitionId = (Integer)communicationParameters.get(communicationContentDefinitionIdName);
			communication.setCommunicationContentDefinitionId(communicationContentDefinitionId);
			
			Integer creatorPartyRoleId;
            // Moves keep the original creator from the map. Copies, and any other operation id,
            // record the current user as creator.
            if(operationId == ActivityModificationRepository.MoveId)
            {
                creatorPartyRoleId = (Integer)communicationParameters.get(creatorPartyRoleIdName);
            }
            else
            {
                creatorPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId(); 
            }
            
			communication.setCreatorPartyRoleId(creatorPartyRoleId);
			
			// Copies keep the audited user but never the link to an audited communication. For
			// moves both fields stay as loaded.
			if(operationId == ActivityModificationRepository.CopyId)
			{
				Integer auditedUserId = (Integer)communicationParameters.get(auditedUserIdName);
				communication.setAuditedUserId(auditedUserId);
				
				communication.setAuditedCommunicationId(null);
			}
	
			Date dateCreated = (Date)communicationParameters.get(communiactionDateCreatedName);
			communication.setDateCreated(dateCreated);
			
			Integer ownerPartyRoleId = (Integer)communicationParameters.get(ownerPartyRoleIdName);
			communication.setOwnerPartyRoleId(ownerPartyRoleId);
			
			Integer customerPartyRoleId = (Integer)communicationParameters.get(customerPartyRoleIdName);
			// Example: a map with no customer and creator 77 produces a communication whose
			// customer is 77.
			if(customerPartyRoleId == null)
			{
				communication.setCustomerPartyRoleId(creatorPartyRoleId);	
			}
			else
			{
				communication.setCustomerPartyRoleId(customerPartyRoleId);
			}
			
			Integer customerAgentPartyRoleId = (Integer)communicationParameters.get(customerAgentPartyRoleIdName);
			communication.setCustomerAgentPartyRoleId(customerAgentPartyRoleId);
			
			Integer taskPriorityId = (Integer)communicationParameters.get(taskPriorityIdName);
			communication.setTaskPriorityId(taskPriorityId);
			
			
			Date datePlannedStart = (Date)communicationParameters.get(datePlannedStartName);
			communication.setDatePlannedStart(datePlannedStart);
			
			Date datePlannedEnd = (Date)communicationParameters.get(datePlannedEndName);
			communication.setDatePlannedEnd(datePlannedEnd);
			
			CalendarDayRepository calendarDayRepository = this.getCalendarDayRepository();
			
			// The value isDayApproved returns for the planned range is stored as
			// IsAdditionalActivity and also decides whether a move keeps its status.
			Boolean isAdditionalActivity = calendarDayRepository.isDayApproved(datePlannedStart, datePlannedEnd);
			
			communication.setIsAdditionalActivity(isAdditionalActivity);
			
			Integer oldStatusId = (Integer)communicationParameters.get(communicationStatusIdName);
			
			List<StatusMarkerDefinition> statusMarkerDefinitionList = Communication.getCommunicationStatusMarkerList(oldStatusId, communicationDefinitionId);
			boolean isNewStatus = statusMarkerDefinitionList.contains(StatusMarkerDefinition.New);
			
			Integer statusId;
			
			// Example: a move onto a range where isDayApproved is true keeps the map's status, and
			// so does a move whose status already carries New. A copy always gets the first New
			// status of its definition's workflow, whatever the day.
			if(operationId != ActivityModificationRepository.CopyId && (isAdditionalActivity || isNewStatus))
			{
				statusId = oldStatusId;
			}
			else
			{
				statusId = this.setNewCommunicationStatus(communicationDefinitionId);
			}
			
			communication.setCommunicationStatusId(statusId);
			
			// Cleared for copies and moves alike, so the written communication carries no
			// initiation or completion date.
			communication.setDateInitiated(null);
			communication.setDateCompleted(null);
			
			Integer direction = (Integer)communicationParameters.get(directionName);
			communication.setDirection(direction);
			
			Integer toAddressId = (Integer)communicationParameters.get(toAddressIdName);
			communication.setToAddressId(toAddressId);
			
			Integer fromAddressId = (Integer)communicationParameters.get(fromAddressIdName);
			communication.setFromAddressId(fromAddressId);
	
			String subject = (String)communicationParameters.get(subjectName);
			communication.setSubject(subject);
			
			String content;
            // Copies start with empty content; moves keep the map's content.
            if(operationId == ActivityModificationRepository.CopyId)
            {
               content = null;
            }
            else
            {
                content = (String)communicationParameters.get(contentName);
            }
			
			communication.setContent(content);
			
			String outcome = (String)communicationParameters.get(outcomeName);
			communication.setOutcome(outcome);
			
			Boolean isEffective = (Boolean)communicationParameters.get(isEffectiveName);
			communication.setIsEffective(isEffective);
			
			Date dateSystemStart = (Date)communicationParameters.get(dateSystemStartName);
			communication.setDateSystemStart(dateSystemStart);
			
			Date dateSystemEnd = (Date)communicationParameters.get(dateSystemEndName);
			communication.setDateSystemEnd(dateSystemEnd);
			
			// IsApproved must be a non-null Integer in the map. findCommunications and
			// prepareCommunicationItem always put 0 or 1, and only 1 counts as approved.
			Boolean isApproved = (((Integer)communicationParameters.get(isApprovedName))==1);
			communication.setIsApproved(isApproved);
			
			return communication;
		}
		else
		{
			// Reached only when a positive id loads nothing. The new-entity branch never yields
			// null.
			StringBuilder errorBuilder = new StringBuilder("Communication parameters:"); 
			
			for(Iterator<Map.Entry<String, Object>> it = communicationParameters.entrySet().iterator();it.hasNext();)
			{
				Map.Entry<String, Object> entry = it.next();
				
				errorBuilder.append(entry.getKey());
				errorBuilder.append("=");
				errorBuilder.append(entry.getValue());
				errorBuilder.append("\n");
			}
			
			throw new LibraryException(CreateCommunicationErrorMessage, errorBuilder.toString());
		}
	}
	
	private List<DbParameter> createParams(ActivityModification activityModification, int operationId)
	{
		Integer statusId = activityModification.getActivityStatusId();
		Date sourceDateFrom = activityModification.getSourceDateFrom();
		Date sourceDateTo = activityModification.getSourceDateTo();
		int modifyById = activityModification.getModifyByHourId();
		Integer activityStereotypeId = activityModification.getActivityStereotypeId();
	
	    List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue statusIdParam = createParameter("@StatusId", DbType.Integer, statusId);
		parameterList.add(statusIdParam);
		
		DbParameterSingleValue sourceDateFromParam = createParameter("@SourceDateStart", DbType.DateTime, sourceDateFrom);
		parameterList.add(sourceDateFromParam);
		
		DbParameterSingleValue sourceDateToParam = createParameter("@SourceDateEnd", DbType.DateTime, sourceDateTo);
		parameterList.add(sourceDateToParam);
		
		DbParameterSingleValue activityStereotypeIdParam = createParameter("@ActivityStereotypeId", DbType.Integer, activityStereotypeId);
		parameterList.add(activityStereotypeIdParam);
		
		if( operationId == CreateAuditCommunicationId )
		{
		    Integer communicationDefinitionId = activityModification.getDefinitionIdFromActivityTypeText();
		    DbParameterSingleValue communicationDefinitionIdParam = createParameter(
		            "@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
		    parameterList.add(communicationDefinitionIdParam);
		    
		    Integer auditedCommunicationContentDefinitionId = 
		        activityModification.getAuditedCommunicationDefinitionId();
		    
		    // Example: an audited definition of -1 becomes NULL, so ifnull in the audit query
		    // compares each row's definition with itself and keeps every definition.
		    if( auditedCommunicationContentDefinitionId != null 
		            && auditedCommunicationContentDefinitionId == AllTypes )
		        auditedCommunicationContentDefinitionId = null;
		    
		    DbParameterSingleValue auditedCommunicationContentDefinitionIdParam = createParameter(
                    "@AuditedCommunicationDefinitionId", DbType.Integer, auditedCommunicationContentDefinitionId);
            parameterList.add(auditedCommunicationContentDefinitionIdParam);
		    
		    Integer auditedUserId = activityModification.getAuditedUserId();
		    DbParameterSingleValue auditedUserIddParam = createParameter("@AuditedUserId", DbType.Integer, auditedUserId);
		    parameterList.add(auditedUserIddParam);
		}
		else
		{
		    // The range queries compare @ModifyBy with 1 and 2 only. Any other value matches no
		    // row at all.
		    DbParameterSingleValue modifyByParam = createParameter("@ModifyBy", DbType.Integer, modifyById);
		    parameterList.add(modifyByParam);
		    
		    //get user id, because we need check activity owner
			int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			
			DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
			parameterList.add(userIdParam);
		}
			
		return parameterList;
	}
	
	private List<DbParameter> createParamsForCommunication(HashMap<String, Object> communication, int communicationId, int operationId) throws Exception
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		
		DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
		parameterList.add(communicationIdParam);

		Integer communicationDefinitionId = (Integer)communication.get(communicationDefinitionIdName);
		DbParameterSingleValue commmunicationDefinitionIdParam = createParameter("@CommunicationDefinitionId", DbType.Integer, communicationDefinitionId);
		parameterList.add(commmunicationDefinitionIdParam);
		
		Integer communicationContentDefinitionId = (Integer)communication.get(communicationContentDefinitionIdName);
		DbParameterSingleValue communicationContentDefinitionIdParam = createParameter("@CommunicationContentDefinitionId", DbType.Integer, communicationContentDefinitionId);
		parameterList.add(communicationContentDefinitionIdParam);
		
		Integer creatorPartyRoleId;
		if(operationId == ActivityModificationRepository.MoveId)
		{
			creatorPartyRoleId = (Integer)communication.get(creatorPartyRoleIdName);
		}
		else
		{
			//get user id
			creatorPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		}
		
		DbParameterSingleValue creatorPartyRoleIdParam = createParameter("@CreatorPartyRoleId", DbType.Integer, creatorPartyRoleId);
		parameterList.add(creatorPartyRoleIdParam);

		if(operationId == ActivityModificationRepository.CopyId)
		{
			Integer auditedUserId = (Integer)communication.get(auditedUserIdName);
			DbParameterSingleValue auditedUserIddParam = createParameter("@AuditedUserId", DbType.Integer, auditedUserId);
			parameterList.add(auditedUserIddParam);
			
			Integer auditedCommunicationId = null;
			DbParameterSingleValue auditedCommunicationIdParam = createParameter("@AuditedCommunicationId", DbType.Integer, auditedCommunicationId);
			parameterList.add(auditedCommunicationIdParam);
		}

		Date dateCreated = (Date)communication.get(communiactionDateCreatedName);
		DbParameterSingleValue dateCreatedParam = createParameter("@DateCreated", DbType.DateTime, dateCreated);
		parameterList.add(dateCreatedParam);
		
		Integer ownerPartyRoleId = (Integer)communication.get(ownerPartyRoleIdName);
		DbParameterSingleValue ownerPartyRoleIdParam = createParameter("@OwnerPartyRoleId", DbType.Integer, ownerPartyRoleId);
		parameterList.add(ownerPartyRoleIdParam);

		Integer customerPartyRoleId = (Integer)communication.get(customerPartyRoleIdName);

		DbParameterSingleValue customerPartyRoleIdParam;
		if(customerPartyRoleId == null)
		{
			customerPartyRoleIdParam = createParameter("@CustomerPartyRoleId", DbType.Integer, creatorPartyRoleId);
		}
		else
		{
			customerPartyRoleIdParam = createParameter("@CustomerPartyRoleId", DbType.Integer, customerPartyRoleId);
		}
		
		parameterList.add(customerPartyRoleIdParam);
		
		Integer customerAgentPartyRoleId = (Integer)communication.get(customerAgentPartyRoleIdName);
		DbParameterSingleValue customerAgentPartyRoleIdParam = createParameter("@CustomerAgentPartyRoleId", DbType.Integer, customerAgentPartyRoleId);
		parameterList.add(customerAgentPartyRoleIdParam);

		Integer taskPriorityId = (Integer)communication.get(taskPriorityIdName);
		DbParameterSingleValue taskPriorityIdParam = createParameter("@TaskPriorityId", DbType.Integer, taskPriorityId);
		parameterList.add(taskPriorityIdParam);

		Date datePlannedStart = (Date)communication.get(datePlannedStartName);
		DbParameterSingleValue datePlanedStartParam = createParameter("@DatePlannedStart", DbType.DateTime, datePlannedStart);
		parameterList.add(datePlanedStartParam);

		Date datePlannedEnd = (Date)communication.get(datePlannedEndName);
		DbParameterSingleValue datePlanedEndParam = createParameter("@DatePlannedEnd", DbType.DateTime, datePlannedEnd);
		parameterList.add(datePlanedEndParam);
		
		CalendarDayRepository calendarDayRepository = this.getCalendarDayRepository();
		
		Boolean isAdditionalActivity = calendarDayRepository.isDayApproved(datePlannedStart, datePlannedEnd);
		
		DbParameterSingleValue isAdditionalActivityParam = createParameter("@IsAdditionalActivity", DbType.Boolean, isAdditionalActivity);
		parameterList.add(isAdditionalActivityParam);
		
		Integer oldStatusId = (Integer)communication.get(communicationStatusIdName);
		
		List<StatusMarkerDefinition> statusMarkerDefinitionList = Communication.getCommunicationStatusMarkerList(oldStatusId, communicationDefinitionId);
		boolean isNewStatus = statusMarkerDefinitionList.contains(StatusMarkerDefinition.New);
		
		Integer statusId; 
		
		if(operationId != ActivityModificationRepository.CopyId && (isAdditionalActivity || isNewStatus))
		{
			statusId = oldStatusId;
		}
		else
		{
			statusId = this.setNewCommunicationStatus(communicationDefinitionId);
		}
		
		DbParameterSingleValue statusIdParam = createParameter("@CommunicationStatusId", DbType.Integer, statusId);
		parameterList.add(statusIdParam);

		DbParameterSingleValue dateInitiatedParam = createParameter("@DateInitiated", DbType.DateTime, null);
		parameterList.add(dateInitiatedParam);
		
		DbParameterSingleValue dateCompletedParam = createParameter("@DateCompleted", DbType.DateTime, null);
		parameterList.add(dateCompletedParam);

		Integer direction = (Integer)communication.get(directionName);
		DbParameterSingleValue directionParam = createParameter("@Direction", DbType.Integer, direction);
		parameterList.add(directionParam);
		
		Integer toAddressId = (Integer)communication.get(toAddressIdName);
		DbParameterSingleValue toAddressIdParam = createParameter("@ToAddressId", DbType.Integer, toAddressId);
		parameterList.add(toAddressIdParam);

		Integer fromAddressId = (Integer)communication.get(fromAddressIdName);
		DbParameterSingleValue fromAddressIdParam = createParameter("@FromAddressId", DbType.Integer, fromAddressId);
		parameterList.add(fromAddressIdParam);
		
		String subject = (String)communication.get(subjectName);
		DbParameterSingleValue subjectParam = createParameter("@Subject", DbType.Text, subject);
		parameterList.add(subjectParam);
		
		String content;
		if(operationId == ActivityModificationRepository.CopyId)
		{
		   content = null;
		}
		else
    	{
		    content = (String)communication.get(contentName);
    	}
		DbParameterSingleValue contentParam = createParameter("@Content", DbType.Text, content);
		parameterList.add(contentParam);

		String outcome = (String)communication.get(outcomeName);
		DbParameterSingleValue outcomeParam = createParameter("@Outcome", DbType.Text, outcome);
		parameterList.add(outcomeParam);
		
		Boolean isEffective = (Boolean)communication.get(isEffectiveName);
		DbParameterSingleValue isEffectiveParam = createParameter("@IsEffective", DbType.Boolean, isEffective);
		parameterList.add(isEffectiveParam);
		
		Date dateSystemStart = (Date)communication.get(dateSystemStartName);
		DbParameterSingleValue dateSystemStartParam = createParameter("@DateSystemStart", DbType.DateTime, dateSystemStart);
		parameterList.add(dateSystemStartParam);
		
		Date dateSystemEnd = (Date)communication.get(dateSystemEndName);
		DbParameterSingleValue dateSystemEndParam = createParameter("@DateSystemEnd", DbType.DateTime, dateSystemEnd);
		parameterList.add(dateSystemEndParam);

		Boolean isApproved = (((Integer)communication.get(isApprovedName))==1);
		
		
		DbParameterSingleValue isApprovedParam = createParameter("@IsApproved", DbType.Boolean, isApproved);
		parameterList.add(isApprovedParam);
		
		Integer systemReminderTimeId = (Integer)communication.get(communicationSystemReminderTimeIdName);
		DbParameterSingleValue systemReminderTimeIdParam = createParameter("@SystemReminderTimeId", DbType.Integer, systemReminderTimeId);
		parameterList.add(systemReminderTimeIdParam);
		
		return parameterList;
	}
	
	/**
	 * Builds the named parameters for TaskInsertQuery or TaskUpdateQuery from one task map, under
	 * taskId. In copy mode the status becomes the first New status of the task definition's
	 * workflow, preferring DefaultWhileCopy, and the creator becomes the current user. Otherwise
	 * both come from the map, as a move keeps them. Resolved dates are always bound as NULL, so
	 * neither copies nor moved tasks keep realization dates.
	 */
	private List<DbParameter> createParamsForTask(HashMap<String, Object> task, Integer taskId, boolean isCopyMode) throws Exception
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue taskIdParam = createParameter("@TaskId", DbType.Integer, taskId);
		parameterList.add(taskIdParam);

		Integer taskDefinitionId = (Integer)task.get(taskDefinitionIdName);
		DbParameterSingleValue taskDefinitionIdParam = createParameter("@TaskDefinitionId", DbType.Integer, taskDefinitionId);
		parameterList.add(taskDefinitionIdParam);

		Date dateCreated = (Date)task.get(taskDateCreatedName);
		DbParameterSingleValue dateCreatedParam = createParameter("@DateCreated", DbType.DateTime, dateCreated);
		parameterList.add(dateCreatedParam);

		Integer statusId;
		
		if(isCopyMode)
		{
			statusId = setNewTaskStatus(taskDefinitionId);
		}
		else
		{
			// A moved task keeps its status from the map, which may be null when the stored status
			// was NULL.
			statusId = (Integer)task.get(taskStatusIdName);
		}
		
		DbParameterSingleValue taskStatusIdParam = createParameter("@TaskStatusId", DbType.Integer, statusId);
		parameterList.add(taskStatusIdParam);

		Integer priorityId = (Integer)task.get(taskTaskPriorityIdName);
		DbParameterSingleValue taskPriorityIdParam = createParameter("@TaskPriorityId", DbType.Integer, priorityId);
		parameterList.add(taskPriorityIdParam);

		String title = (String)task.get(taskTittleName);
		DbParameterSingleValue titleParam = createParameter("@Title", DbType.Text, title);
		parameterList.add(titleParam);

		String content = (String)task.get(taskContentName);
		DbParameterSingleValue contentParam = createParameter("@Content", DbType.Text, content);
		parameterList.add(contentParam);

		Date dateActivityStart = (Date)task.get(taskDateActivityStartName);
		DbParameterSingleValue dateActivityStartParam = createParameter("@DateActivityStart", DbType.DateTime, dateActivityStart);
		parameterList.add(dateActivityStartParam);

		Date dateActivityEnd = (Date)task.get(taskDateActivityEndName);
		DbParameterSingleValue dateActivityEndParam = createParameter("@DateActivityEnd", DbType.DateTime, dateActivityEnd);
		parameterList.add(dateActivityEndParam);

		Date datePlannedStart = (Date)task.get(taskDatePlannedStartName);
		DbParameterSingleValue datePlannedStartParam = createParameter("@DatePlannedStart", DbType.DateTime, datePlannedStart);
		parameterList.add(datePlannedStartParam);

		Date datePlannedEnd = (Date)task.get(taskDatePlannedEndName);
		DbParameterSingleValue datePlannedEndParam = createParameter("@DatePlannedEnd", DbType.DateTime, datePlannedEnd);
		parameterList.add(datePlannedEndParam);

		DbParameterSingleValue dateResolvedStartParam = createParameter("@DateResolvedStart", DbType.DateTime, null);
		parameterList.add(dateResolvedStartParam);

		DbParameterSingleValue dateResolvedEndParam = createParameter("@DateResolvedEnd", DbType.DateTime, null);
		parameterList.add(dateResolvedEndParam);

		Integer creatorPartyRoleId; 
		
		if(isCopyMode)
		{
			creatorPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		}
		else
		{
			creatorPartyRoleId = (Integer)task.get(taskCreatorPartyRoleIdName);
		}
			
		DbParameterSingleValue creatorPartyRoleIdParam = createParameter("@CreatorPartyRoleId", DbType.Integer, creatorPartyRoleId);
		parameterList.add(creatorPartyRoleIdParam);

		Integer ownerPartyRoleId = (Integer)task.get(taskOwnerPartyRoleIdName);
		DbParameterSingleValue ownerPartyRoleIdParam = createParameter("@OwnerPartyRoleId", DbType.Integer, ownerPartyRoleId);
		parameterList.add(ownerPartyRoleIdParam);

		String outcome = (String)task.get(taskOutcomeName);
		DbParameterSingleValue outcomeParam = createParameter("@Outcome", DbType.Text, outcome);
		parameterList.add(outcomeParam);

		Integer customerPartyRoleId = (Integer)task.get(taskCustomerPartyRoleIdName);
		DbParameterSingleValue customerPartyRoleIdParam = createParameter("@CustomerPartyRoleId", DbType.Integer, customerPartyRoleId);
		parameterList.add(customerPartyRoleIdParam);

		Integer parentCommunicationId = (Integer)task.get(taskParentCommunicationIdName);
		DbParameterSingleValue parentCommunicationIdParam = createParameter("@ParentCommunicationId", DbType.Integer, parentCommunicationId);
		parameterList.add(parentCommunicationIdParam);

		Integer communicationId = (Integer)task.get(taskCommunicationIdName);
		DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
		parameterList.add(communicationIdParam);
		
		Integer systemReminderTimeId = (Integer)task.get(taskSystemReminderTimeIdName);
		DbParameterSingleValue systemReminderTimeIdParam = createParameter("@SystemReminderTimeId", DbType.Integer, systemReminderTimeId);
		parameterList.add(systemReminderTimeIdParam);
				
		// The all-day flags may be null, because findTasks reads them with getNBoolean. They pass
		// to the row unchanged.
		Boolean allDay = (Boolean)task.get(ALL_DAY_COLUMN);
		DbParameterSingleValue allDayParam = createParameter("@AllDay", DbType.Boolean, allDay);
		parameterList.add(allDayParam);
				
		Boolean activityAllDay = (Boolean)task.get(ACTIVITY_ALL_DAY_COLUMN);
		DbParameterSingleValue activityAllDayParam = createParameter("@ActivityAllDay", DbType.Boolean, activityAllDay);
		parameterList.add(activityAllDayParam);
		
		Boolean plannedAllDay = (Boolean)task.get(PLANNED_ALL_DAY_COLUMN);
        DbParameterSingleValue plannedAllDayParam = createParameter("@PlannedAllDay", DbType.Boolean, plannedAllDay);
        parameterList.add(plannedAllDayParam);
                
        Boolean resolvedAllDay = (Boolean)task.get(RESOLVED_ALL_DAY_COLUMN);
        DbParameterSingleValue resolvedAllDayParam = createParameter("@ResolvedAllDay", DbType.Boolean, resolvedAllDay);
        parameterList.add(resolvedAllDayParam);
		return parameterList;
	}
	
	/**
	 * Loads the attribute values of one communication under its definition, in the map form that
	 * copyAttributeValue accepts. Both ids are int, so the Integer values from the caller are
	 * unboxed at the call.
	 */
	private Map<Integer, AttributeValue> findCommunicationAttributes(HashMap<String, Object> communicationItem, int communicationDefinitionId, int communicationId) throws Exception
	{
		AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
		
		Map<Integer, AttributeValue> attributeValueList = attributeValueRepository.findList(null, EntityType.CommunicationDefinition.getValue(),
	    		communicationDefinitionId, EntityType.Communication.getValue(), communicationId, false);
		
		return attributeValueList;
	}
	
	/**
	 * Runs the audit query or the range query and turns each row into a map keyed by column name,
	 * with dates shifted from the source range to the target date. Moves skip rows marked
	 * unrealized, replicated, in progress or executed, and rows not marked deletable. Audit
	 * creation skips rejected or unrealized rows. Kept rows are filtered by definition id, and
	 * their ids go to communicationIdList except for copies.
	 */
	private List<HashMap<String, Object>> findCommunications(ActivityModification activityModification, int operationId, List<Integer> communicationIdList ) throws Exception
	{
		Integer definitionId = activityModification.getDefinitionIdFromActivityTypeText();
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = createParams(activityModification, operationId);
		List<HashMap<String, Object>> communicationsMapList = new ArrayList<HashMap<String, Object>>();
		
		if( operationId == CreateAuditCommunicationId )
		    query.setQueryTemplate(AuditedCommunicationSelectQuery);
		else
		    query.setQueryTemplate(CommunicationSelectQuery);
	
		query.setParameterList(parameterList);
		
		IDataReader reader = null;
		
		try
		{
			reader = _connector.executeReader(query);
			
			// Ordinals are looked up once before the loop. The audit-only columns exist only in
			// the audit query, so they are looked up only for that operation.
			int communicationIdIdx = reader.getOrdinal("CommunicationId");
	    	int communicationDefinitionIdIdx = reader.getOrdinal("CommunicationDefinitionId");
	    	int creatorPartyRoleIdIdx = reader.getOrdinal("CreatorPartyRoleId");
	    	int dateCreatedIdx = reader.getOrdinal("DateCreated");
	    	int ownerPartyRoleIdIdx = reader.getOrdinal("OwnerPartyRoleId");
	    	int customerPartyRoleIdIdx = reader.getOrdinal("CustomerPartyRoleId");
	    	int customerAgentPartyRoleIdIdx = reader.getOrdinal("CustomerAgentPartyRoleId");
	    	int communicationStatusIdIdx = reader.getOrdinal("CommunicationStatusId");
	    	int taskPriorityIdIdx = reader.getOrdinal("TaskPriorityId");
	    	int datePlannedStartIdx = reader.getOrdinal("DatePlannedStart");
	    	int datePlannedEndIdx = reader.getOrdinal("DatePlannedEnd");
	    	int dateInitiatedIdx = reader.getOrdinal("DateInitiated");
	    	int dateCompletedIdx = reader.getOrdinal("DateCompleted");
	    	int directionIdx = reader.getOrdinal("Direction");
	    	int toAddressIdIdx = reader.getOrdinal("ToAddressId");
	    	int fromAddressIdIdx = reader.getOrdinal("FromAddressId");
	    	int subjectIdx = reader.getOrdinal("Subject");
	    	int contentIdx = reader.getOrdinal("Content");
	    	int outcomeIdx = reader.getOrdinal("Outcome");
	    	int isEffectiveIdx = reader.getOrdinal("IsEffective");
	    	int dateSystemStartIdx = reader.getOrdinal("DateSystemStart");
	    	int dateSystemEndIdx = reader.getOrdinal("DateSystemEnd");
	    	int isApprovedIdx = reader.getOrdinal("IsApproved");
	    	int auditedUserIdIdx = reader.getOrdinal("AuditedUserId");
	    	int auditedCommunicationIdIdx = reader.getOrdinal("AuditedCommunicationId");
	    	
        	int multipleRegistrationRuleSetIdIdx = reader.getOrdinal("MultipleRegistrationRuleSetId");
        	int systemReminderTimeIdIdx = reader.getOrdinal("SystemReminderTimeId");
        	
        	// -1 stays in place for non-audit queries, and those columns are never read then.
        	int availabilityRuleSetIdIdx = -1;
        	int actionDefinitionAvailabilityIdIdx = -1;
        	
        	if( operationId == CreateAuditCommunicationId )
            {
                availabilityRuleSetIdIdx = reader.getOrdinal("AvailabilityRuleSetId");
                actionDefinitionAvailabilityIdIdx = reader.getOrdinal("ActionDefinitionAvailabilityId");
            }
        	
        	// The hour mode is read once and decides below which source dates are shifted.
        	int modifyByHourId = activityModification.getModifyByHourId();
			
			while (reader.nextResult())
			{
				// Ids, status, priority and direction are read with getInt32 without a null check,
				// unlike the nullable columns that follow.
				Integer communicationId = reader.getInt32(communicationIdIdx);
				Integer communicationDefinitionId = reader.getInt32(communicationDefinitionIdIdx);
				Integer creatorPartyRoleId = reader.getInt32(creatorPartyRoleIdIdx);
				Date dateCreated = reader.getDateTime(dateCreatedIdx);
				Integer ownerPartyRoleId = reader.getInt32(ownerPartyRoleIdIdx);
				Integer customerPartyRoleId = reader.getInt32(customerPartyRoleIdIdx);
				
				Integer customerAgentPartyRoleId;
				if(reader.isDBNull(customerAgentPartyRoleIdIdx))
				{
					customerAgentPartyRoleId = null;
				}
				else
				{
					customerAgentPartyRoleId = reader.getInt32(customerAgentPartyRoleIdIdx);
				}
				
				Integer communicationStatusId = reader.getInt32(communicationStatusIdIdx);
				Integer taskPriorityId = reader.getInt32(taskPriorityIdIdx);
				
				Date datePlannedStart;
				if(reader.isDBNull(datePlannedStartIdx))
				{
					datePlannedStart = null;
				}
				else
				{
					datePlannedStart = reader.getDateTime(datePlannedStartIdx);
				}

				Date datePlannedEnd;
				if(reader.isDBNull(datePlannedEndIdx))
				{
					datePlannedEnd = null;
				}
				else
				{
					datePlannedEnd = reader.getDateTime(datePlannedEndIdx);
				}

				Date dateInitiated;
				if(reader.isDBNull(dateInitiatedIdx))
				{
					dateInitiated = null;
				}
				else
				{
					dateInitiated = reader.getDateTime(dateInitiatedIdx);
				}

				Date dateCompleted;
				if(reader.isDBNull(dateCompletedIdx))
				{
					dateCompleted = null;
				}
				else
				{
					dateCompleted = reader.getDateTime(dateCompletedIdx);
				}
				
				Integer direction = reader.getInt32(directionIdx);
				
				Integer toAddressId;
				if(reader.isDBNull(toAddressIdIdx))
				{
					toAddressId = null;	
				}
				else
				{
					toAddressId = reader.getInt32(toAddressIdIdx);
				}

				Integer fromAddressId;
				if(reader.isDBNull(fromAddressIdIdx))
				{
					fromAddressId = null;	
				}
				else
				{
					fromAddressId = reader.getInt32(fromAddressIdIdx);
				}
				
				
				String subject;
				if(reader.isDBNull(subjectIdx))
				{
					subject = null;
				}
				else
				{
					subject = reader.getString(subjectIdx);
				}

				String content;
				if(reader.isDBNull(contentIdx))
				{
					content = null;
				}
				else
				{
					content = reader.getString(contentIdx);
				}

				String outcome;
				if(reader.isDBNull(outcomeIdx))
				{
					outcome = null;
				}
				else
				{
					outcome = reader.getString(outcomeIdx);
				}
				
				Boolean isEffective;
				if(reader.isDBNull(isEffectiveIdx))
				{
					isEffective = null;
				}
				else
				{
					isEffective = reader.getBoolean(isEffectiveIdx);
				}
				
				Date dateSystemStart;
				if(reader.isDBNull(dateSystemStartIdx))
				{
					dateSystemStart = null;
				}
				else
				{
					dateSystemStart = reader.getDateTime(dateSystemStartIdx);
				}

				Date dateSystemEnd;
				if(reader.isDBNull(dateSystemEndIdx))
				{
					dateSystemEnd = null;
				}
				else
				{
					dateSystemEnd = reader.getDateTime(dateSystemEndIdx);
				}
				
				// A NULL IsApproved reads as 0, so the map always carries an Integer that
				// createCommunicationFromParameters can compare with 1.
				Integer isApproved = reader.isDBNull(isApprovedIdx) ? 0 : reader.getInt32(isApprovedIdx);
				
				Integer auditedUserId;
				if(reader.isDBNull(auditedUserIdIdx))
				{
					auditedUserId = null;
				}
				else
				{
					auditedUserId = reader.getInt32(auditedUserIdIdx);
				}
				
				Integer auditedCommunicationId;
				if(reader.isDBNull(auditedCommunicationIdIdx))
				{
					auditedCommunicationId = null;
				}
				else
				{
					auditedCommunicationId = reader.getInt32(auditedCommunicationIdIdx);
				}

				// getNInt32 returns null for a NULL column, so no isDBNull test is needed for
				// these two.
				Integer multipleRegistrationRuleSetId = reader.getNInt32(multipleRegistrationRuleSetIdIdx);
				Integer systemReminderTimeId = reader.getNInt32(systemReminderTimeIdIdx);
				
				Integer availabilityRuleSetId = null;
				Integer actionDefinitionAvailabilityId = null;
				
				if( operationId == CreateAuditCommunicationId )
				{
				    if( reader.isDBNull( availabilityRuleSetIdIdx ) )
				        availabilityRuleSetId = null;
				    else
				        availabilityRuleSetId = reader.getInt32( availabilityRuleSetIdIdx );
				    
				    if( reader.isDBNull( actionDefinitionAvailabilityIdIdx ) )
				        actionDefinitionAvailabilityId = null;
				    else
				        actionDefinitionAvailabilityId = reader.getInt32( actionDefinitionAvailabilityIdIdx );
				}
				
				Date plannedStartDate;
				Date plannedEndDate;
				
				Date targetDate = activityModification.getTargetDate();
				
				Date sourceDateFrom = activityModification.getSourceDateFrom();
				
				// Planned hours shift both planned dates with moveDate relative to the source
				// range start and the target date. Realization hours shift the start from
				// DateInitiated. The end comes from DateCompleted, or, when the row was never
				// completed, moveWithoutEndDate derives it from the planned start, the planned end
				// and the new start. Any other mode throws.
				if(modifyByHourId == ModifyByPlannedHourId)
				{
					plannedStartDate = DateCalculator.moveDate(sourceDateFrom, datePlannedStart, targetDate);
					plannedEndDate = DateCalculator.moveDate(sourceDateFrom, datePlannedEnd, targetDate);
				}
				else if(modifyByHourId == modifyByRealizationHourId)
				{
					plannedStartDate = DateCalculator.moveDate(sourceDateFrom, dateInitiated, targetDate);
					
					if(dateCompleted == null)
					{
						plannedEndDate = DateCalculator.moveWithoutEndDate(datePlannedStart, datePlannedEnd, plannedStartDate);
					}
					else
					{
						plannedEndDate = DateCalculator.moveDate(sourceDateFrom, dateCompleted, targetDate);
					}
				}
				else
				{
					throw new LibraryException(Dictionary.getInstance().translate("2f9d22d7-fea9-4171-a122-4c9d5d4ecbbc", "Niepoprawny identyfikator rodzaju godziny realizacji.", ContextType.Error));
				}
				
				
				// The status markers decide below whether a move or an audit may use the row.
				List<StatusMarkerDefinition> statusMarkerDefinitionList = Communication.getCommunicationStatusMarkerList(communicationStatusId, communicationDefinitionId);
				
				boolean isNotRealized = statusMarkerDefinitionList.contains(StatusMarkerDefinition.NotRelized);
				boolean isReplicated = statusMarkerDefinitionList.contains(StatusMarkerDefinition.Replicated);
				boolean isInProgress = statusMarkerDefinitionList.contains(StatusMarkerDefinition.InProgress);
				boolean isExecuted = statusMarkerDefinitionList.contains(StatusMarkerDefinition.Executed);
				boolean canBeDeleted = statusMarkerDefinitionList.contains(StatusMarkerDefinition.CanDelete); 
				boolean isRejected = statusMarkerDefinitionList.contains(StatusMarkerDefinition.Rejected);
				
				// && binds tighter than ||, so the test reads as two cases. A move skips rows with
				// a blocking marker or without CanDelete; audit creation skips rejected or
				// unrealized rows. Copies never skip here.
				if (operationId == MoveId && (isNotRealized || isReplicated || isInProgress || isExecuted || !canBeDeleted) || 
				    operationId == CreateAuditCommunicationId && ( isRejected || isNotRealized ) )
				{
					continue;
				}

				HashMap<String, Object> communication = new HashMap<String, Object>();
				
				// Copies and audit sources start fresh: creation time is now, and outcome,
				// effectiveness and system dates are cleared. IsApproved becomes 1 only when the
				// status carries the Accepted marker.
				if(operationId == CopyId || operationId == CreateAuditCommunicationId)
				{
					dateCreated = DateCalculator.getCurrentTime();
					outcome = null;
					isEffective = null;
					dateSystemStart = null;
					dateSystemEnd = null;
					
					List<StatusMarkerDefinition> statusMarkerDefinitionListForNewCommunication = Communication.getCommunicationStatusMarkerList(communicationStatusId, communicationDefinitionId);
					boolean isAccepted = statusMarkerDefinitionListForNewCommunication.contains(StatusMarkerDefinition.Accepted);
					if(isAccepted)
					{
						isApproved = 1;
					}
					else
					{
						isApproved = 0;
					}
				}
				
				communication.put("CommunicationId", communicationId);
				communication.put("CommunicationDefinitionId", communicationDefinitionId);
				// The content definition and the realization dates are always blank in the map,
				// whatever the stored row held.
				communication.put("CommunicationContentDefinitionId", null);
				communication.put("CreatorPartyRoleId", creatorPartyRoleId);
				communication.put("DateCreated", dateCreated);
				communication.put("OwnerPartyRoleId", ownerPartyRoleId);
				communication.put("CustomerPartyRoleId", customerPartyRoleId);
				communication.put("CustomerAgentPartyRoleId", customerAgentPartyRoleId);
				communication.put("CommunicationStatusId", communicationStatusId);
				communication.put("TaskPriorityId", taskPriorityId);
				// The map holds the shifted dates, not the stored ones, so later writers store
				// them as they are.
				communication.put("DatePlannedStart", plannedStartDate);
				communication.put("DatePlannedEnd", plannedEndDate);
				communication.put("DateInitiated", null);
				communication.put("DateCompleted", null);
				communication.put("Direction", direction);
				communication.put("ToAddressId", toAddressId);
				communication.put("FromAddressId", fromAddressId);
				communication.put("Subject", subject);
				communication.put("Content", content);
				communication.put("Outcome", outcome);
				communication.put("IsEffective", isEffective);
				communication.put("DateSystemStart", dateSystemStart);
				communication.put("DateSystemEnd", dateSystemEnd);
				communication.put("IsApproved", isApproved);
				communication.put("AuditedUserId", auditedUserId);
				communication.put("AuditedCommunicationId", auditedCommunicationId);
				communication.put("MultipleRegistrationRuleSetId", multipleRegistrationRuleSetId);
				communication.put("SystemReminderTimeId", systemReminderTimeId);
				
				// Only audit maps carry the two availability keys, which
				// createAuditCommunicationEntity reads.
				if( operationId == CreateAuditCommunicationId )
                {
				    communication.put("AvailabilityRuleSetId", availabilityRuleSetId);
                    communication.put("ActionDefinitionAvailabilityId", actionDefinitionAvailabilityId);
                }
				
				// Example: definition id 12 keeps only rows whose definition is 12, while null or
				// -1 keeps every row. Audit creation always keeps the row, because its definition
				// id is the audit definition, which the query already matched through the audit
				// join.
				if( operationId == CreateAuditCommunicationId ||
				        ( definitionId == null || definitionId == AllTasksAndCommunicationsDefinitionId ) )
				{
				    communicationsMapList.add(communication);
	                
	                //Entities with operation == copy will not be deleted so will not be added to list.
	                if(operationId != ActivityModificationRepository.CopyId)
	                    communicationIdList.add(communicationId);
				}
				else if (communication.get("CommunicationDefinitionId").equals(definitionId))
				{
				    communicationsMapList.add(communication);
                    
                    //Entities with operation == copy will not be deleted so will not be added to list.
                    if(operationId != ActivityModificationRepository.CopyId)
                        communicationIdList.add(communicationId);
				}
			}
			
			// The reader is closed on the success path here and on the failure path in the catch.
			reader.close();
			
			return communicationsMapList;
		}
		catch (Exception ex)
		{
			if (reader != null)
			{
				reader.close();
			}
			
			throw ex;
		}
	}
	
	/**
	 * Loads the attribute values of one task under its task definition for copyTask. The int
	 * parameters unbox the caller's Integer values.
	 */
	private Map<Integer, AttributeValue> findTaskAttributes(HashMap<String, Object> taskItem, int taskItemDefinitionId, int taskItemId) throws Exception
	{
		AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
		
		Map<Integer, AttributeValue> attributeValueList = attributeValueRepository.findList(null, EntityType.TaskDefinition.getValue(),
				taskItemDefinitionId, EntityType.Task.getValue(), taskItemId, false);
		
		return attributeValueList;
	}
	
	/**
	 * Task counterpart of findCommunications. It runs the range query, builds maps keyed by task
	 * column names with planned dates shifted to the target, and skips rows that a move may not
	 * touch. It applies the same definition filter and id-list rule. Copies reset the creation
	 * date to now and clear the outcome, while status, title, content and activity dates are kept.
	 * There is no audit path for tasks.
	 */
	private List<HashMap<String, Object>> findTasks(ActivityModification activityModification, int operationId, List<Integer> taskIdList) throws Exception
	{
		Integer definitionId = activityModification.getDefinitionIdFromActivityTypeText();
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		
		List<DbParameter> parameterList = createParams(activityModification, operationId);
	
		List<HashMap<String, Object>> tasksMapList = new ArrayList<HashMap<String, Object>>();
		
		query.setQueryTemplate(TaskSelectQuery);
		
		query.setParameterList(parameterList);
		
		IDataReader reader = null;
		
		try
		{
			reader = _connector.executeReader(query);
			
			// Ordinals are resolved once from the shared column-name fields, which must match the
			// aliases of the range query.
			int idOrdinal = reader.getOrdinal(taskIdName);
			int taskDefinitionIdOrdinal = reader.getOrdinal(taskDefinitionIdName);
			int dateCreatedOrdinal = reader.getOrdinal(taskDateCreatedName);
			int taskStatusIdOrdinal = reader.getOrdinal(taskStatusIdName);
			int taskPriorityIdOrdinal = reader.getOrdinal(taskTaskPriorityIdName);
			int titleOrdinal = reader.getOrdinal(taskTittleName);
			int contentOrdinal = reader.getOrdinal(taskContentName);
			int dateActivityStartOrdinal = reader.getOrdinal(taskDateActivityStartName);
			int dateActivityEndOrdinal = reader.getOrdinal(taskDateActivityEndName);
			int datePlannedStartOrdinal = reader.getOrdinal(taskDatePlannedStartName);
			int datePlannedEndOrdinal = reader.getOrdinal(taskDatePlannedEndName);
			int dateResolvedStartOridinal = reader.getOrdinal(taskDateResolvedStartName);
			int dateResolvedEndOridinal = reader.getOrdinal(taskDateResolvedEndName);
			int creatorPartyRoleIdOrdinal = reader.getOrdinal(taskCreatorPartyRoleIdName);
			int ownerPartyRoleIdOrdinal = reader.getOrdinal(taskOwnerPartyRoleIdName);
			int outcomeOrdinal = reader.getOrdinal(taskOutcomeName);
			int customerPartyRoleIdOrdinal = reader.getOrdinal(taskCustomerPartyRoleIdName);
			
        	int multipleRegistrationRuleSetIdIdx = reader.getOrdinal("MultipleRegistrationRuleSetId");
        	int systemReminderTimeIdIdx = reader.getOrdinal("SystemReminderTimeId");
        	
        	int allDayIdx = reader.getOrdinal(ALL_DAY_COLUMN);
        	int activityAllDayIdx = reader.getOrdinal(ACTIVITY_ALL_DAY_COLUMN);
        	int plannedAllDayIdx = reader.getOrdinal(PLANNED_ALL_DAY_COLUMN);
        	int resolvedAllDayIdx = reader.getOrdinal(RESOLVED_ALL_DAY_COLUMN);
			
			while (reader.nextResult())
			{
				int id = reader.getInt32(idOrdinal);
				int taskDefinitionId = reader.getInt32(taskDefinitionIdOrdinal);
				Date dateCreated = reader.getDateTime(dateCreatedOrdinal);
				
				Integer taskStatusId;
				if(reader.isDBNull(taskStatusIdOrdinal))
				{
					taskStatusId = null;
				}
				else
				{
					taskStatusId = reader.getInt32(taskStatusIdOrdinal);
				}
								
				// Priority, id, definition and creator are read as plain int; status, owner and
				// customer go through isDBNull and may be null.
				int taskPriorityId = reader.getInt32(taskPriorityIdOrdinal);
				
				String title;
				if(reader.isDBNull(titleOrdinal))
				{
					title = null;
				}
				else
				{
					title = reader.getString(titleOrdinal);
				}

				String content;
				if(reader.isDBNull(contentOrdinal))
				{
					content = null;
				}
				else
				{
					content = reader.getString(contentOrdinal);
				}

				Date dateActivityStart;
				if(reader.isDBNull(dateActivityStartOrdinal))
				{
					dateActivityStart = null;
				}else
				{
					dateActivityStart = reader.getDateTime(dateActivityStartOrdinal);
				}

				Date dateActivityEnd;
				if(reader.isDBNull(dateActivityEndOrdinal))
				{
					dateActivityEnd = null;
				}else
				{
					dateActivityEnd = reader.getDateTime(dateActivityEndOrdinal);
				}

				Date datePlannedStart;
				if(reader.isDBNull(datePlannedStartOrdinal))
				{
					datePlannedStart = null; 
				}else
				{
					datePlannedStart = reader.getDateTime(datePlannedStartOrdinal);
				}

				Date datePlannedEnd;
				if(reader.isDBNull(datePlannedEndOrdinal))
				{
					datePlannedEnd = null;
				}else
				{
					datePlannedEnd = reader.getDateTime(datePlannedEndOrdinal);
				}
				
				Date dateResolvedStart;
				if(reader.isDBNull(dateResolvedStartOridinal))
				{
					dateResolvedStart = null;
				}else
				{
					dateResolvedStart = reader.getDateTime(dateResolvedStartOridinal);
				}
				
				Date dateResolvedEnd;
				if(reader.isDBNull(dateResolvedEndOridinal))
				{
					dateResolvedEnd = null;
				}else
				{
					dateResolvedEnd = reader.getDateTime(dateResolvedEndOridinal);
				}
								
				int creatorPartyRoleId= reader.getInt32(creatorPartyRoleIdOrdinal);
				
				Integer ownerPartyRoleId;
				if(reader.isDBNull(ownerPartyRoleIdOrdinal))
				{
					ownerPartyRoleId = null;
				}
				else
				{
					ownerPartyRoleId = reader.getInt32(ownerPartyRoleIdOrdinal);
				}
								
				String outcome;
				if(reader.isDBNull(outcomeOrdinal))
				{
					outcome = null;
				}else
				{
					outcome = reader.getString(outcomeOrdinal);
				}

				Integer customerPartyRoleId;
				if(reader.isDBNull(customerPartyRoleIdOrdinal))
				{
					customerPartyRoleId = null;
				}
				else
				{
					customerPartyRoleId = reader.getInt32(customerPartyRoleIdOrdinal);
				}
				
				Integer multipleRegistrationRuleSetId = reader.getNInt32(multipleRegistrationRuleSetIdIdx);
				Integer systemReminderTimeId = reader.getNInt32(systemReminderTimeIdIdx);
				
				// getNBoolean keeps NULL flags as null instead of turning them into false.
				Boolean allDay = reader.getNBoolean(allDayIdx);
				Boolean activityAllDay = reader.getNBoolean(activityAllDayIdx);
				
				Boolean plannedAllDay = reader.getNBoolean(plannedAllDayIdx);
                Boolean resolvedAllDay = reader.getNBoolean(resolvedAllDayIdx);
				
				int modifyByHourId = activityModification.getModifyByHourId();
				
				Date plannedStartDate;
				Date plannedEndDate;
				
				Date targetDate = activityModification.getTargetDate();
				
				Date sourceDateFrom = activityModification.getSourceDateFrom();
				
				// Planned hours shift both planned dates. Realization hours shift the start from
				// DateResolvedStart. The end comes from DateResolvedEnd, or, for an unresolved
				// task, moveWithoutEndDate derives it from the planned range and the new start.
				if(modifyByHourId == ModifyByPlannedHourId)
				{
					plannedStartDate = DateCalculator.moveDate(sourceDateFrom, datePlannedStart, targetDate);
					plannedEndDate = DateCalculator.moveDate(sourceDateFrom, datePlannedEnd, targetDate);
				}
				else if(modifyByHourId == modifyByRealizationHourId)
				{
					plannedStartDate = DateCalculator.moveDate(sourceDateFrom, dateResolvedStart, targetDate);
					if(dateResolvedEnd == null)
					{
						plannedEndDate = DateCalculator.moveWithoutEndDate(datePlannedStart, datePlannedEnd, plannedStartDate);
					}
					else
					{
						plannedEndDate = DateCalculator.moveDate(sourceDateFrom, dateResolvedEnd, targetDate);
					}
				}
				else
				{
					throw new LibraryException(Dictionary.getInstance().translate("2f9d22d7-fea9-4171-a122-4c9d5d4ecbbc", "Niepoprawny identyfikator rodzaju godziny realizacji.", ContextType.Error));
				}
				
				
				List<StatusMarkerDefinition> statusMarkerDefinitionList = Task.getTaskStatusMarkerList(taskStatusId, taskDefinitionId);
				
				boolean isNotRealized = statusMarkerDefinitionList.contains(StatusMarkerDefinition.NotRelized);
				boolean isReplicated = statusMarkerDefinitionList.contains(StatusMarkerDefinition.Replicated);
				boolean isInProgress = statusMarkerDefinitionList.contains(StatusMarkerDefinition.InProgress);
				boolean isExecuted = statusMarkerDefinitionList.contains(StatusMarkerDefinition.Executed);
				boolean canBeDeleted = statusMarkerDefinitionList.contains(StatusMarkerDefinition.CanDelete); 
				
				// The same move blocks as for communications, with no second clause, because tasks
				// are never prepared for audit creation.
				if (operationId == MoveId && (isNotRealized || isReplicated || isInProgress || isExecuted || !canBeDeleted))
				{
					continue;
				}
				
				HashMap<String, Object> task = new HashMap<String, Object>();
				
				if(operationId == CopyId)
				{
                    dateCreated = DateCalculator.getCurrentTime();
					outcome = null;
				}
				
				task.put(taskIdName, id);
				task.put(taskDefinitionIdName, taskDefinitionId);
				task.put(taskDateCreatedName, dateCreated);
				task.put(taskStatusIdName, taskStatusId);
				task.put(taskTaskPriorityIdName, taskPriorityId);
				task.put(taskTittleName, title);
				task.put(taskContentName, content);
				task.put(taskDateActivityStartName, dateActivityStart);
				task.put(taskDateActivityEndName, dateActivityEnd);
				task.put(taskDatePlannedStartName, plannedStartDate);
				task.put(taskDatePlannedEndName, plannedEndDate);
				// Resolved dates and both communication links are always cleared in the map, so
				// neither copies nor moved tasks carry them forward.
				task.put(taskDateResolvedStartName, null);
				task.put(taskDateResolvedEndName, null);
				task.put(taskCreatorPartyRoleIdName, creatorPartyRoleId);
				task.put(taskOwnerPartyRoleIdName, ownerPartyRoleId);
				task.put(taskOutcomeName, outcome);
				task.put(taskCustomerPartyRoleIdName, customerPartyRoleId);
				task.put(taskParentCommunicationIdName, null);
				task.put(taskCommunicationIdName, null);
				task.put("MultipleRegistrationRuleSetId", multipleRegistrationRuleSetId);
				task.put(taskSystemReminderTimeIdName, systemReminderTimeId);
				task.put(ALL_DAY_COLUMN, allDay);
				task.put(ACTIVITY_ALL_DAY_COLUMN, activityAllDay);
				task.put(PLANNED_ALL_DAY_COLUMN, plannedAllDay);
				task.put(RESOLVED_ALL_DAY_COLUMN, resolvedAllDay);
				
				// Same definition filter as for communications: null or -1 keeps every task, any
				// other value keeps only tasks of that definition.
				if (definitionId == null || definitionId == AllTasksAndCommunicationsDefinitionId)
				{
					tasksMapList.add(task);
					
					//Entities with operation == copy will not be deleted so will not be added to list.
					if(operationId != CopyId)
						taskIdList.add(id);
				}
				else if (task.get(taskDefinitionIdName).equals(definitionId))
				{
					tasksMapList.add(task);
					
					//Entities with operation == copy will not be deleted so will not be added to list.
					if(operationId != CopyId)
						taskIdList.add(id);
				}
			}
			
			reader.close();
			
			return tasksMapList;
		}
		catch (Exception ex)
		{
			if (reader != null)
			{
				reader.close();
			}
			
			throw ex;
		}
	}
	
	/**
	 * Created on first use and cached in the field, so every later call in this repository reuses
	 * one instance.
	 */
	private CalendarDayRepository getCalendarDayRepository() throws Exception
	{
		if(_calendarDayRepository == null)
		{
			_calendarDayRepository = new CalendarDayRepository(null);
		}
		
		return _calendarDayRepository;
	}
	
	/**
	 * Cached like the calendar-day repository. Both the copy status lookup and audit creation use
	 * it.
	 */
	private CommunicationDefinitionRepository getCommunicationDefinitionRepository() throws Exception
	{
		if(_communicationDefinitionRepository == null)
		{
			_communicationDefinitionRepository = new CommunicationDefinitionRepository(null);
		}
		
		return _communicationDefinitionRepository;
	}
	
	/**
	 * Cached for the find, delete and audit paths, which may call it many times in one operation.
	 */
	private CommunicationRepository getCommunicationRepository() throws Exception
	{
		if(_communicationRepository == null)
			_communicationRepository = new CommunicationRepository(null);
		
		return _communicationRepository;
	}
    
	/**
	 * Loads the stored communication by the map's id, overwrites it with the map's values and
	 * persists it under the same id. The id is unboxed to int, so the map must hold it, and it
	 * must be positive to reach the loading branch.
	 */
	private Communication moveCommunication(HashMap<String, Object> communicationItem) throws Exception
	{
		int communicationId = (Integer)communicationItem.get("CommunicationId");
		
		Communication communication = createCommunicationFromParameters(communicationItem, communicationId, MoveId);
		communication.persist();
		
		return communication;
	}
	
	/**
	 * Moves each prepared communication, then splits targets once for all of them. The caller's
	 * transaction covers the whole loop.
	 */
	private void moveCommunicationEntity(ActivityModification activityModification) throws Exception
	{
		List<HashMap<String, Object>> activityList = activityModification.getCommunicationList();
		List<Communication> communicationsToSplitTargets = new ArrayList<Communication>();
		
		for(Iterator<HashMap<String, Object>> it = activityList.iterator();it.hasNext();)
		{
			HashMap<String, Object> mapElement = it.next();
			
			Communication communication = moveCommunication(mapElement);
			communicationsToSplitTargets.add(communication);
		}
		
		if( !communicationsToSplitTargets.isEmpty() )
            TargetCalculationManager.getInstance().splitTargetsForCommunications( communicationsToSplitTargets );  
	}
	
	/**
	 * Updates one task row in place through TaskUpdateQuery, inside its own connector transaction.
	 * isCopyMode is false, so status and creator stay as they are in the map.
	 */
	private void moveTask(HashMap<String, Object> taskItem) throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			Integer id = (Integer)taskItem.get(taskIdName);
			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			query.setQueryTemplate(TaskUpdateQuery);
			
			List<DbParameter> parameterList = createParamsForTask(taskItem, id, false);
			
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
			
			_connector.commitTransaction();
		}
		catch(Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	/**
	 * Moves every prepared task through moveTask. Each update begins and commits inside this
	 * method's transaction, and a failure rolls back and rethrows.
	 */
	private void moveTaskEntity(ActivityModification activityModification) throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			List<HashMap<String, Object>> activityList = activityModification.getTaskList();
			Iterator<HashMap<String, Object>> it = activityList.iterator();
			
			while(it.hasNext())
			{
				HashMap<String, Object> mapElement = it.next();
				
				moveTask(mapElement);
			}
			
			_connector.commitTransaction();
		}
		catch(Exception ex)
		{
			_connector.rollbackTransaction();
			
			throw ex;
		}
	}
	
	/**
	 * Turns one Communication into the one-entry map list that the copy and move paths expect.
	 * When both target dates are given they are used as they are. Otherwise the planned or
	 * realization dates are shifted with moveDateTime, relative to the communication's own planned
	 * start. The creation date becomes now, outcome, effectiveness and system dates are cleared,
	 * and IsApproved follows the Accepted marker, for moves as well as copies.
	 */
	private List<HashMap<String, Object>> prepareCommunicationItem(Communication sourceCommunication, int modifyByHourId, Date targetStartDate, Date targetEndDate) throws Exception
	{
		List<HashMap<String, Object>> communicationsMapList = new ArrayList<HashMap<String, Object>>();
		
		Integer communicationId = sourceCommunication.getCommunicationId();
		Integer communicationDefinitionId = sourceCommunication.getCommunicationDefinitionId();
		Integer creatorPartyRoleId = sourceCommunication.getCreatorPartyRoleId(); 
		Integer ownerPartyRoleId = sourceCommunication.getOwnerPartyRoleId();
		Integer customerPartyRoleId = sourceCommunication.getCustomerPartyRoleId();
		Integer customerAgentPartyRoleId = sourceCommunication.getCustomerAgentPartyRoleId();
		Integer communicationStatusId = sourceCommunication.getCommunicationStatusId();
		Integer taskPriorityId = sourceCommunication.getTaskPriorityId();
		Date datePlannedStart = sourceCommunication.getDatePlannedStart();
		Date datePlannedEnd = sourceCommunication.getDatePlannedEnd();
		Date dateInitiated = sourceCommunication.getDateInitiated();
		Date dateCompleted = sourceCommunication.getDateCompleted();
		Integer direction = sourceCommunication.getDirection();
		Integer toAddressId = sourceCommunication.getToAddressId();
		Integer fromAddressId = sourceCommunication.getFromAddressId();
		String subject = sourceCommunication.getSubject();
		String content = sourceCommunication.getContent();
		Integer auditedUserId = sourceCommunication.getAuditedUserId();
		Integer auditedCommunicationId = sourceCommunication.getAuditedCommunicationId();
		// The rule set id is read from the communication's definition, as the range query reads it
		// from the definition join.
		Integer multipleRegistrationRuleSetId = sourceCommunication.getCommunicationDefinition().getMultipleRegistrationRuleSetId();
		Integer systemReminderTimeId = sourceCommunication.getSystemReminderTimeId();
		
		Date plannedStartDate;
		Date plannedEndDate;
		
		// Example: a drop with an explicit start at 10:00 and end at 11:30 stores exactly those
		// times, without keeping the source's own duration.
		if( targetStartDate != null && targetEndDate != null )
		{
		    plannedEndDate = targetEndDate;
		    plannedStartDate = targetStartDate;
		}
		else
		{
		    // The reference point is the communication's own planned start, not a source range, so
		    // the planned-hours shift starts from that start itself.
		    Date sourceDateFrom = sourceCommunication.getDatePlannedStart();
		    
		    if(modifyByHourId == ModifyByPlannedHourId)
	        {
	            plannedStartDate = DateCalculator.moveDateTime(sourceDateFrom, datePlannedStart, targetStartDate);
	            plannedEndDate = DateCalculator.moveDateTime(sourceDateFrom, datePlannedEnd, targetStartDate);
	        }
	        else if(modifyByHourId == modifyByRealizationHourId)
	        {
	            plannedStartDate = DateCalculator.moveDateTime(sourceDateFrom, dateInitiated, targetStartDate);
	            
	            // Without a completion date, the end is derived from the planned range and the new
	            // start, as findCommunications does.
	            if(dateCompleted == null)
	            {
	                plannedEndDate = DateCalculator.moveWithoutEndDate(datePlannedStart, datePlannedEnd, plannedStartDate);
	            }
	            else
	            {
	                plannedEndDate = DateCalculator.moveDateTime(sourceDateFrom, dateCompleted, targetStartDate);
	            }
	        }
	        else
	        {
	            throw new LibraryException(Dictionary.getInstance().translate("2f9d22d7-fea9-4171-a122-4c9d5d4ecbbc", "Niepoprawny identyfikator rodzaju godziny realizacji.", ContextType.Error));
	        }
		}
		
		HashMap<String, Object> communication = new HashMap<String, Object>();
		
		Date dateCreated = DateCalculator.getCurrentTime();
		String outcome = null;
		Boolean isEffective = null;		
		Date dateSystemStart = null;
		Date dateSystemEnd = null;
		List<StatusMarkerDefinition> statusMarkerDefinitionListForNewCommunication = Communication.getCommunicationStatusMarkerList(communicationStatusId, communicationDefinitionId);
		boolean isAccepted = statusMarkerDefinitionListForNewCommunication.contains(StatusMarkerDefinition.Accepted);
		Integer isApproved;
		if(isAccepted)
		{
			isApproved = 1;
		}
		else
		{
			isApproved = 0;
		}
		
		communication.put("CommunicationId", communicationId);
		communication.put("CommunicationDefinitionId", communicationDefinitionId);
		communication.put("CommunicationContentDefinitionId", null);
		communication.put("CreatorPartyRoleId", creatorPartyRoleId);
		communication.put("DateCreated", dateCreated);
		communication.put("OwnerPartyRoleId", ownerPartyRoleId);
		communication.put("CustomerPartyRoleId", customerPartyRoleId);
		communication.put("CustomerAgentPartyRoleId", customerAgentPartyRoleId);
		communication.put("CommunicationStatusId", communicationStatusId);
		communication.put("TaskPriorityId", taskPriorityId);
		communication.put("DatePlannedStart", plannedStartDate);
		communication.put("DatePlannedEnd", plannedEndDate);
		communication.put("DateInitiated", null);
		communication.put("DateCompleted", null);
		communication.put("Direction", direction);
		communication.put("ToAddressId", toAddressId);
		communication.put("FromAddressId", fromAddressId);
		communication.put("Subject", subject);
		communication.put("Content", content);
		communication.put("Outcome", outcome);
		communication.put("IsEffective", isEffective);
		communication.put("DateSystemStart", dateSystemStart);
		communication.put("DateSystemEnd", dateSystemEnd);
		communication.put("IsApproved", isApproved);
		communication.put("AuditedUserId", auditedUserId);
		communication.put("AuditedCommunicationId", auditedCommunicationId);
		communication.put("MultipleRegistrationRuleSetId", multipleRegistrationRuleSetId);
		communication.put("SystemReminderTimeId", systemReminderTimeId);
				
		communicationsMapList.add(communication);
		
		return communicationsMapList;
		
	}
	
	/**
	 * Turns one Task into a one-entry map list, or an empty list when a move is blocked by the
	 * status markers. Explicit target dates are used as they are. Otherwise the dates are shifted
	 * with moveDateTime relative to the task's planned start. Copies reset the creation date and
	 * clear the outcome. The all-day flags are read from the task itself.
	 */
	private List<HashMap<String, Object>> prepareTaskItem(Task sourceTask, int modifyByHourId, Date targetStartDate, Date targetEndDate, Integer operationId) throws Exception
	{
		List<HashMap<String, Object>> tasksMapList = new ArrayList<HashMap<String, Object>>();
		
		int id = sourceTask.getId();
		int taskDefinitionId = sourceTask.getTaskDefinitionId();
		Date dateCreated = sourceTask.getDateCreated();
		Integer taskStatusId = sourceTask.getStatusId();

		int taskPriorityId = sourceTask.getPriorityId();			
		String title = sourceTask.getTitle();		
		String content = sourceTask.getContent();
		Date dateActivityStart = sourceTask.getDateActivityStart();
		Date dateActivityEnd = sourceTask.getDateActivityEnd();
		Date datePlannedStart = sourceTask.getDatePlannedStart();
		Date datePlannedEnd = sourceTask.getDatePlannedEnd();
		Date dateResolvedStart = sourceTask.getDateResolvedStart();
		Date dateResolvedEnd = sourceTask.getDateResolvedEnd();			
		int creatorPartyRoleId = sourceTask.getCreatorId();
		Integer ownerPartyRoleId = sourceTask.getOwnerId();				
		String outcome = sourceTask.getOutcome();
		Integer customerPartyRoleId = sourceTask.getCustomerPartyRoleId();
		Integer multipleRegistrationRuleSetId = sourceTask.getTaskDefinition().getMultipleRegistrationRuleSetId();
		Integer systemReminderTimeId = sourceTask.getSystemReminderTimeId();
		
		Date plannedStartDate;
		Date plannedEndDate;
		
		if( targetStartDate != null && targetEndDate != null )
		{
		    plannedStartDate = targetStartDate;
		    plannedEndDate = targetEndDate;
		}
		else
		{
		    if(modifyByHourId == ModifyByPlannedHourId)
	        {
	            plannedStartDate = DateCalculator.moveDateTime(datePlannedStart, datePlannedStart, targetStartDate);
	            plannedEndDate = DateCalculator.moveDateTime(datePlannedStart, datePlannedEnd, targetStartDate);
	        }
	        else if(modifyByHourId == modifyByRealizationHourId)
	        {
	            // make task occur on a day where its moved
	            plannedStartDate = DateCalculator.moveDateTime(datePlannedStart, dateResolvedStart, targetStartDate);
	            // Without a resolved end, the planned end is shifted with moveDateTime against the
	            // new start. The communication version uses moveWithoutEndDate here instead.
	            if(dateResolvedEnd == null)
	            {
	                plannedEndDate = DateCalculator.moveDateTime(datePlannedStart, datePlannedEnd, plannedStartDate);
	            }
	            else
	            {
	                plannedEndDate = DateCalculator.moveDateTime(datePlannedStart, dateResolvedEnd, targetStartDate);
	            }
	        }
	        else
	        {
	            throw new LibraryException(Dictionary.getInstance().translate("2f9d22d7-fea9-4171-a122-4c9d5d4ecbbc", "Niepoprawny identyfikator rodzaju godziny realizacji.", ContextType.Error));
	        }
		}
		
		
		List<StatusMarkerDefinition> statusMarkerDefinitionList = Task.getTaskStatusMarkerList(taskStatusId, taskDefinitionId);
		
		boolean isNotRealized = statusMarkerDefinitionList.contains(StatusMarkerDefinition.NotRelized);
		boolean isReplicated = statusMarkerDefinitionList.contains(StatusMarkerDefinition.Replicated);
		boolean isInProgress = statusMarkerDefinitionList.contains(StatusMarkerDefinition.InProgress);
		boolean isExecuted = statusMarkerDefinitionList.contains(StatusMarkerDefinition.Executed);
		boolean canBeDeleted = statusMarkerDefinitionList.contains(StatusMarkerDefinition.CanDelete);
		
		// An empty list leaves the task out silently: moveTaskEntity then has nothing to update,
		// and no exception is raised.
		if (operationId == MoveId && (isNotRealized || isReplicated || isInProgress || isExecuted || !canBeDeleted))
		{
			return tasksMapList;
		}

		HashMap<String, Object> task = new HashMap<String, Object>();
		
		if(operationId == CopyId)
		{
			dateCreated = DateCalculator.getCurrentTime();
			outcome = null;
		}
		
		task.put(taskIdName, id);
		task.put(taskDefinitionIdName, taskDefinitionId);
		task.put(taskDateCreatedName, dateCreated);
		task.put(taskStatusIdName, taskStatusId);
		task.put(taskTaskPriorityIdName, taskPriorityId);
		task.put(taskTittleName, title);
		task.put(taskContentName, content);
		task.put(taskDateActivityStartName, dateActivityStart);
		task.put(taskDateActivityEndName, dateActivityEnd);
		task.put(taskDatePlannedStartName, plannedStartDate);
		task.put(taskDatePlannedEndName, plannedEndDate);
		task.put(taskDateResolvedStartName, null);
		task.put(taskDateResolvedEndName, null);
		task.put(taskCreatorPartyRoleIdName, creatorPartyRoleId);
		task.put(taskOwnerPartyRoleIdName, ownerPartyRoleId);
		task.put(taskOutcomeName, outcome);
		task.put(taskCustomerPartyRoleIdName, customerPartyRoleId);
		task.put(taskParentCommunicationIdName, null);
		task.put(taskCommunicationIdName, null);
		task.put("MultipleRegistrationRuleSetId", multipleRegistrationRuleSetId);
		task.put(taskSystemReminderTimeIdName, systemReminderTimeId);
		task.put(ALL_DAY_COLUMN, sourceTask.getAllDay());
		task.put(ACTIVITY_ALL_DAY_COLUMN, sourceTask.getActivityAllDay());
		task.put(PLANNED_ALL_DAY_COLUMN, sourceTask.getPlannedAllDay());
		task.put(RESOLVED_ALL_DAY_COLUMN, sourceTask.getResolvedAllDay());
		
		tasksMapList.add(task);
		
		
		return tasksMapList;
	}
	
	/**
	 * Looks up the communication definition's workflow and returns its first New status the
	 * current user may use, with statuses that also carry DefaultWhileCopy ordered first.
	 */
	private Integer setNewCommunicationStatus(Integer communicationDefinitionId) throws Exception
	{
		CommunicationDefinitionRepository communicationDefinitionRepository = this.getCommunicationDefinitionRepository();
		
		Integer statusWorkflowDefinitionId = communicationDefinitionRepository.getStatusWorkflowDefinitionId(communicationDefinitionId);
		Integer communicationStatusId = this.getFirstStatusId(statusWorkflowDefinitionId, StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.DefaultWhileCopy.getValue());
		
		return communicationStatusId;
	}
	 
	/**
	 * Runs the first-status query for a workflow and the current user, and returns the first
	 * column of the first row as an Integer through executeScalar. The second marker only orders
	 * the candidates: with null it matches no row of the left join, so plain StatusId order
	 * decides. The workflow id is int, so callers' Integer values are unboxed.
	 */
	public Integer getFirstStatusId(
	        int statusWorkflowDefinitionId, 
	        int statusMarkerDefinitionId, 
	        Integer secondStatusMarkerDefinitionId ) throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue statusWorkflowDefinitionIdParam = createParameter("@StatusWorkflowDefinitionId", DbType.Integer, statusWorkflowDefinitionId);
		parameterList.add(statusWorkflowDefinitionIdParam);
		
		DbParameterSingleValue statusMarkerDefinitionIdParam = createParameter("@StatusMarkerDefinitionId", DbType.Integer, statusMarkerDefinitionId);
		parameterList.add(statusMarkerDefinitionIdParam);
		
		DbParameterSingleValue secondStatusMarkerDefinitionIdParam = createParameter("@SecondStatusMarkerDefinitionId", DbType.Integer, secondStatusMarkerDefinitionId);
		parameterList.add(secondStatusMarkerDefinitionIdParam);

		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
		parameterList.add(userIdParam);
		
		
		query.setQueryTemplate(SelectFirstStatusForStatusMarkerDefinitionId);
		query.setParameterList(parameterList);
		
		Integer statusId = (Integer)_connector.executeScalar(query);
		
		return statusId;
	}
	
	/**
	 * Task counterpart of setNewCommunicationStatus. It creates a TaskDefinitionRepository for
	 * each call to find the task definition's workflow.
	 */
	private Integer setNewTaskStatus(int taskDefinitionId) throws Exception
	{
		TaskDefinitionRepository tdr = new TaskDefinitionRepository(null);

		Integer statusWorkflowDefinitionId = tdr.getStatusWorkflowDefinitionId(taskDefinitionId);
		Integer taskStatusId = this.getFirstStatusId(statusWorkflowDefinitionId, StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.DefaultWhileCopy.getValue());
		
		return taskStatusId;
	}

    /**
     * Returns one map per communication definition that has an audit definition for audited entity
     * 140, holding the definition id and its nullable availability rule set and action-definition
     * availability. No user, date or status filter applies. The reader is closed on both the
     * success and the failure path.
     */
    public List<HashMap<String, Object>> findPossibleAuditCommunications() throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        
        List<HashMap<String, Object>> communicationsMapList = new ArrayList<HashMap<String, Object>>();
        
        query.setQueryTemplate(AuditCommunicationsSelectQuery);
    
        IDataReader reader = null;
        
        try
        {
            reader = _connector.executeReader(query);
            
            int communicationDefinitionIdIdx = reader.getOrdinal("CommunicationDefinitionId");
            int availabilityRuleSetIdIdx = reader.getOrdinal("AvailabilityRuleSetId");
            int actionDefinitionAvailabilityIdIdx = reader.getOrdinal("ActionDefinitionAvailabilityId");
            
            while (reader.nextResult())
            {
                Integer communicationDefinitionId = reader.getInt32(communicationDefinitionIdIdx);
                Integer availabilityRuleSetId = reader.getNInt32(availabilityRuleSetIdIdx);
                Integer actionDefinitionAvailabilityId = reader.getNInt32(actionDefinitionAvailabilityIdIdx);
                
                HashMap<String, Object> communication = new HashMap<String, Object>();
                
                communication.put("CommunicationDefinitionId", communicationDefinitionId);
                communication.put("AvailabilityRuleSetId", availabilityRuleSetId );
                communication.put("ActionDefinitionAvailabilityId", actionDefinitionAvailabilityId );
                
                communicationsMapList.add(communication);
            }
            
            reader.close();
            
            return communicationsMapList;
        }
        catch (Exception ex)
        {
            if (reader != null)
            {
                reader.close();
            }
            
            throw ex;
        }
    }
}
