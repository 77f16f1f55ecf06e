/*
 * Reads and writes target rows in dbo_Target, turns them into Target entities, and answers a few
 * lookups about target templates, client weights and perfect-store values. Every query that yields
 * targets returns the same 23 column names. createIndexTable turns those names into ordinals once
 * per reader, and createEntity maps each row into a Target marked Unchanged. Writes go through
 * modify, which picks insert, update or delete from the entity state. Insert and update run in one
 * transaction with a TargetCalculationManager recalculation, so a failed recalculation also rolls
 * back the row change. Some SQL is assembled by string replacement or concatenation before the
 * remaining @-parameters are bound.
 */
package mobile.touch.repository.target;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.ApplicationContext;
import zallatia.common.CSVUtil;
import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.Threshold;
import mobile.touch.domain.entity.target.Target;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.domain.entity.target.TargetCalculationRange;
import mobile.touch.domain.entity.target.TargetStereotype;
import mobile.touch.domain.entity.target.TargetTemplate;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.repository.TablePoolRepository;

/**
 * Every statement runs on the inherited _connector, and parameters come from the inherited
 * createParameter and bindParameters helpers. Entities cross the base-class boundary as
 * EntityElement and are cast to Target inside modify.
 */
public class TargetRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
    /// <summary>
    /// Nazwa tabeli z bazy danych.
    /// </summary>
    private static final String TableName = "dbo_Target";

    /// <summary>
    /// Ilość indeksów w slowniku.
    /// </summary>
    private static final int IndexTableCount = 23;
    
    /**
     * These values are in the same id space as the AttributeEntryId values returned by
     * DistributionWayQuery and TargetTemplateExecutionScopeQuery. getDistributionWay falls back to
     * AllProductsInDistribution and getExecutionScope falls back to AnyExecution when a template
     * has no matching attribute value row.
     */
    public static final int AllProductsInDistribution = -2917;
    public static final int FirstExecution = -2918;
    public static final int AnyExecution = -2919;
    public static final int LastExecution = -2920;

    /**
     * Used by find(EntityIdentity). TargetTypeId and TargetTemplateStructureLevelId are selected
     * as null only so that createIndexTable finds every one of its 23 column names in this result
     * too.
     */
    private static final String SelectQuery =
            "select " +
            "AccomplishedPercentage, AccomplishedPercentageInTime, AccomplishedValue, DateEnd, DateStart, EntityElementId, EntityId, " +
            "IsAvaliableOnPartyLevel, ParentEntityElementId, ParentEntityId, TargetId, TargetTemplateId, " +
            "TargetTemplateName, TargetValue, TimePercentage, null as TargetTypeId, TargetTypeName, " +
            "TargetGroupSetName, DailyAccomplishedValue, TotalObjectCount, null as TargetTemplateStructureLevelId, ThresholdId, DailyAccomplishedThresholdId from dbo_Target";
	
    /**
     * Writes 19 columns, each matched by name to one parameter from createParams. ThresholdId and
     * TotalObjectCount are read by the select queries but are not part of this insert.
     */
    private static final String InsertQuery =
        "insert into dbo_Target " +
        "( AccomplishedPercentage, AccomplishedPercentageInTime, AccomplishedValue, DateEnd, DateStart, EntityElementId, " +
        "EntityId, IsAvaliableOnPartyLevel, ParentEntityElementId, ParentEntityId, TargetId, TargetTemplateId, " +
        "TargetTemplateName, TargetValue, TimePercentage, TargetTypeName, TargetGroupSetName, DailyAccomplishedValue, " +
        "DailyAccomplishedThresholdId ) " +
        "values ( @AccomplishedPercentage, @AccomplishedPercentageInTime, @AccomplishedValue, " +
        "@DateEnd, @DateStart, @EntityElementId, @EntityId, @IsAvaliableOnPartyLevel, @ParentEntityElementId, " +
        "@ParentEntityId, @TargetId, @TargetTemplateId, @TargetTemplateName, @TargetValue, " +
        "@TimePercentage, @TargetTypeName, @TargetGroupSetName, @DailyAccomplishedValue, @DailyAccomplishedThresholdId)";
    
    private static final String UpdateQuery = 
        "update dbo_Target set AccomplishedPercentage = @AccomplishedPercentage, AccomplishedPercentageInTime = @AccomplishedPercentageInTime, " +
        "AccomplishedValue = @AccomplishedValue, DateEnd = @DateEnd, DateStart = @DateStart, EntityElementId = @EntityElementId, " +
        "EntityId = @EntityId, IsAvaliableOnPartyLevel = @IsAvaliableOnPartyLevel, ParentEntityElementId = @ParentEntityElementId, " +
        "ParentEntityId = @ParentEntityId, " +
        "TargetTemplateId = @TargetTemplateId, " +
        "TargetTemplateName = @TargetTemplateName, TargetValue = @TargetValue, TimePercentage = @TimePercentage, " +
        "TargetTypeName = @TargetTypeName, TargetGroupSetName = @TargetGroupSetName, DailyAccomplishedValue = @DailyAccomplishedValue, " +
        "DailyAccomplishedThresholdId = @DailyAccomplishedThresholdId " +
        "where TargetId = @TargetId";
    
    /**
     * Removes one row by its key. Other rows that share a template or entity element are left as
     * they are.
     */
    private static final String DeleteQuery = 
        "delete from dbo_Target where TargetId = @TargetId";
    
    private static final String TargetTemplateExecutionScopeQuery = "select AttributeEntryId from dbo_AttributeValue where AttributeId = -150 and EntityId = 160 and EntityElementId = @EntityElementId";
    private static final String DistributionWayQuery = "select AttributeEntryId from dbo_AttributeValue where AttributeId = -149 and EntityId = 160 and EntityElementId = @EntityElementId";
    /**
     * Returns the group set column of one template row. It gives no row for an unknown template
     * id.
     */
    private static final String SelectTargetGroupSetForTargetTemplate = "SELECT TargetGroupSetId FROM dbo_TargetTemplate WHERE TargetTemplateId = @TargetTemplateId";
    /**
     * The two union branches cover the two shapes of a distribution definition for the template.
     * Without a feature attribute, the weight is the client's own value of the definition
     * attribute. With one, the client's attribute entry for the definition attribute is followed
     * to the value stored under the feature attribute. Because this is union, identical weights
     * from both branches collapse into one row.
     */
    private static final String SelectClientWeightQuery =
        "select \n" +
        "  atrv.Value as Weight \n" +
        "from \n" +
        "  dbo_TargetDistributionDefinition tdisd \n" +
        "  join dbo_AttributeValue atrv on atrv.AttributeId = tdisd.AttributeId and atrv.EntityId = 33 and atrv.EntityElementId = @ClientPartyRoleId \n" +
        "where \n" +
        "  tdisd.TargetTemplateId = @TargetTemplateId \n" +
        "  and tdisd.OrgStructureLevelId = -3 \n" +
        "  and tdisd.FeatureAttributeId is null \n" +
        "union \n" +
        "select \n" +
        "  atrv.Value as Weight \n" +
        "from \n" +
        "  dbo_TargetDistributionDefinition tdisd \n" +
        "  join dbo_AttributeValue atrv on atrv.AttributeId = tdisd.FeatureAttributeId and atrv.EntityId = 17 \n" +
        "  join dbo_AttributeValue atrv2 on atrv.EntityElementId = atrv2.AttributeEntryId \n" +
        "    and atrv2.EntityId = 33 \n" +
        "    and atrv2.EntityElementId = @ClientPartyRoleId \n" +
        "    and atrv2.AttributeId = tdisd.AttributeId \n" +
        "where \n" +
        "  tdisd.TargetTemplateId = @TargetTemplateId \n" +
        "  and tdisd.OrgStructureLevelId = -3 \n" +
        "  and tdisd.FeatureAttributeId is not null ";
    
    private static final String SelectMasterTargetQuery =
        "select \n" +
        "	tr.AccomplishedPercentage as AccomplishedPercentage,  \n" +
        "	tr.AccomplishedPercentageInTime as AccomplishedPercentageInTime,  \n" +
        "	tr.AccomplishedValue as AccomplishedValue,  \n" +
        "	tr.DateEnd as DateEnd,  \n" +
        "	tr.DateStart as DateStart,  \n" +
        "	tr.EntityElementId as EntityElementId,  \n" +
        "	tr.EntityId as EntityId,  \n" +
        "	tr.IsAvaliableOnPartyLevel as IsAvaliableOnPartyLevel,  \n" +
        "	tr.ParentEntityElementId as ParentEntityElementId,  \n" +
        "	tr.ParentEntityId as ParentEntityId,  \n" +
        "	tr.TargetId as TargetId,  \n" +
        "	tr.TargetTemplateId as TargetTemplateId,  \n" +
        "	tr.TargetTemplateName as TargetTemplateName,  \n" +
        "	tr.TargetValue as TargetValue,  \n" +
        "	tr.TimePercentage as TimePercentage,  \n" +
        "   tt.TargetTypeId as TargetTypeId, \n" +
        "   tr.TargetTypeName as TargetTypeName, \n" +
        "   tr.TargetGroupSetName as TargetGroupSetName, \n" +
        "   tr.DailyAccomplishedValue as DailyAccomplishedValue, \n" +
        "   tr.TotalObjectCount as TotalObjectCount, \n" +
        "   null as TargetTemplateStructureLevelId, \n" +
        "	tr.ThresholdId, \n" +
        "	tr.DailyAccomplishedThresholdId \n" +
        "from \n" +
        "	dbo_Target tr \n" +
        "	inner join dbo_TargetTemplate tt on tt.TargetTemplateId = tr.TargetTemplateId \n" +
        "where \n" +
        "	tr.TargetTemplateId = @TargetTemplateId \n" +
        "   and tr.EntityId = 33 \n" +
        "   and tr.EntityElementId = @ClientPartyRoleId \n" +
        "   and tr.ParentEntityId = 2 \n" +
        "   and tr.ParentEntityElementId = @UserId \n" +
        "   and @CommunicationDate between date(tr.DateStart) and date(ifnull(tr.DateEnd, @CommunicationDate)) \n" +
        "   and tt.IsPartyRoleLevel = 1 \n" +
        "union all \n" +
        "select \n" +
        "	tr.AccomplishedPercentage as AccomplishedPercentage,  \n" +
        "	tr.AccomplishedPercentageInTime as AccomplishedPercentageInTime,  \n" +
        "	tr.AccomplishedValue as AccomplishedValue,  \n" +
        "	tr.DateEnd as DateEnd,  \n" +
        "	tr.DateStart as DateStart,  \n" +
        "	tr.EntityElementId as EntityElementId,  \n" +
        "	tr.EntityId as EntityId,  \n" +
        "	tr.IsAvaliableOnPartyLevel as IsAvaliableOnPartyLevel,  \n" +
        "	tr.ParentEntityElementId as ParentEntityElementId,  \n" +
        "	tr.ParentEntityId as ParentEntityId,  \n" +
        "	tr.TargetId as TargetId,  \n" +
        "	tr.TargetTemplateId as TargetTemplateId,  \n" +
        "	tr.TargetTemplateName as TargetTemplateName,  \n" +
        "	tr.TargetValue as TargetValue,  \n" +
        "	tr.TimePercentage as TimePercentage,  \n" +
        "   tt.TargetTypeId as TargetTypeId, \n" +
        "   tr.TargetTypeName as TargetTypeName, \n" +
        "   tr.TargetGroupSetName as TargetGroupSetName, \n" +
        "   tr.DailyAccomplishedValue as DailyAccomplishedValue, \n" +
        "   tr.TotalObjectCount as TotalObjectCount, \n" +
        "   null as TargetTemplateStructureLevelId, \n" +
        "	tr.ThresholdId, \n" +
        "	tr.DailyAccomplishedThresholdId \n" +
        "from \n" +
        "	dbo_Target tr \n" +
        "	inner join dbo_TargetTemplate tt on tt.TargetTemplateId = tr.TargetTemplateId \n" +
        "where \n" +
        "	tr.TargetTemplateId = @TargetTemplateId \n" +
        "   and tr.EntityId = 2 \n" +
        "   and tr.EntityElementId = @UserId \n" +
        "   and @CommunicationDate between date(tr.DateStart) and date(ifnull(tr.DateEnd, @CommunicationDate)) \n" +
        "   and tt.IsPartyRoleLevel = 1";
    
    /**
     * The left join can repeat a target once for each matching distribution definition, or give a
     * null TargetTemplateStructureLevelId when there is none.
     */
    private static final String SelectTargetObject =
        "select " +
        "	tr.AccomplishedPercentage as AccomplishedPercentage,  \n" +
        "	tr.AccomplishedPercentageInTime as AccomplishedPercentageInTime,  \n" +
        "	tr.AccomplishedValue as AccomplishedValue,  \n" +
        "	tr.DateEnd as DateEnd,  \n" +
        "	tr.DateStart as DateStart,  \n" +
        "	tr.EntityElementId as EntityElementId,  \n" +
        "	tr.EntityId as EntityId,  \n" +
        "	tr.IsAvaliableOnPartyLevel as IsAvaliableOnPartyLevel,  \n" +
        "	tr.ParentEntityElementId as ParentEntityElementId,  \n" +
        "	tr.ParentEntityId as ParentEntityId,  \n" +
        "	tr.TargetId as TargetId,  \n" +
        "	tr.TargetTemplateId as TargetTemplateId,  \n" +
        "	tr.TargetTemplateName as TargetTemplateName,  \n" +
        "	tr.TargetValue as TargetValue,  \n" +
        "	tr.TimePercentage as TimePercentage,  \n" +
        "   tt.TargetTypeId as TargetTypeId, \n" +
        "   tr.TargetTypeName as TargetTypeName, \n" +
        "   tr.TargetGroupSetName as TargetGroupSetName, \n" +
        "   tr.DailyAccomplishedValue as DailyAccomplishedValue, \n" +
        "   tr.TotalObjectCount as TotalObjectCount, \n" +
        "   tdisd.TargetTemplateStructureLevelId as TargetTemplateStructureLevelId, \n" +
        "	tr.ThresholdId, \n" +
        "	tr.DailyAccomplishedThresholdId \n" +
        "from " +
        "   dbo_Target tr " +
		"	inner join dbo_TargetTemplate tt on tt.TargetTemplateId = tr.TargetTemplateId \n" +
		"   left outer join dbo_TargetDistributionDefinition tdisd on tdisd.TargetTemplateId = tr.TargetTemplateId and tdisd.OrgStructureLevelId = -3 \n" +
        "where " +
        "   tr.EntityId = @EntityId " +
        "   and tr.EntityElementId = @EntityElementId " +
        "   and tr.TargetTemplateId = @TargetTemplateId ";

    private static final String SelectListQuery =
        "select  \n" +
        "	tr.AccomplishedPercentage as AccomplishedPercentage,  \n" +
        "	tr.AccomplishedPercentageInTime as AccomplishedPercentageInTime,  \n" +
        "	tr.AccomplishedValue as AccomplishedValue,  \n" +
        "	tr.DateEnd as DateEnd,  \n" +
        "	tr.DateStart as DateStart,  \n" +
        "	tr.EntityElementId as EntityElementId,  \n" +
        "	tr.EntityId as EntityId,  \n" +
        "	tr.IsAvaliableOnPartyLevel as IsAvaliableOnPartyLevel,  \n" +
        "	tr.ParentEntityElementId as ParentEntityElementId,  \n" +
        "	tr.ParentEntityId as ParentEntityId,  \n" +
        "	tr.TargetId as TargetId,  \n" +
        "	tr.TargetTemplateId as TargetTemplateId,  \n" +
        "	tr.TargetTemplateName as TargetTemplateName,  \n" +
        "	tr.TargetValue as TargetValue,  \n" +
        "	tr.TimePercentage as TimePercentage,  \n" +
        "   tt.TargetTypeId as TargetTypeId, \n" +
        "   tr.TargetTypeName as TargetTypeName, \n" +
        "   tr.TargetGroupSetName as TargetGroupSetName, \n" +
        "   tr.DailyAccomplishedValue as DailyAccomplishedValue, \n" +
        "   tr.TotalObjectCount as TotalObjectCount, \n" +
        "   tdisd.TargetTemplateStructureLevelId as TargetTemplateStructureLevelId, \n" +
        "	tr.ThresholdId as ThresholdId, \n" +
        "	tr.DailyAccomplishedThresholdId as DailyAccomplishedThresholdId \n" +
        "from  \n" +
        "	dbo_Target tr\n" +
		"	inner join dbo_TargetTemplate tt on tt.TargetTemplateId = tr.TargetTemplateId\n" +
        "   left outer join dbo_TargetDistributionDefinition tdisd on tdisd.TargetTemplateId = tr.TargetTemplateId and tdisd.OrgStructureLevelId = -3 \n" +
        "where  \n" +
        "   @ParentEntityId is null \n" +
        " 	and (tr.ParentEntityId is null or (tr.EntityId in (2, 3))) \n" +
        "	and tr.EntityId = @EntityId  \n" +
        "	and tr.EntityElementId = @EntityElementId \n" +
        "	and tt.TargetTypeId in (@TargetTypeIds) \n" +
        "   and ifnull(date(tr.DateStart), date('now', 'localtime')) <= date('now', 'localtime') \n" +
        "   and ifnull(date(tr.DateEnd), date('now', 'localtime')) >= date('now', 'localtime') \n" +
        "	and tt.IsOngoingRecalculationAvailable = ifnull(@IsOngoingRecalculationAvailable, tt.IsOngoingRecalculationAvailable) \n" +
        " union \n" +
        "select  \n" +
        "	tr.AccomplishedPercentage as AccomplishedPercentage,  \n" +
        "	tr.AccomplishedPercentageInTime as AccomplishedPercentageInTime,  \n" +
        "	tr.AccomplishedValue as AccomplishedValue,  \n" +
        "	tr.DateEnd as DateEnd,  \n" +
        "	tr.DateStart as DateStart,  \n" +
        "	tr.EntityElementId as EntityElementId,  \n" +
        "	tr.EntityId as EntityId,  \n" +
        "	tr.IsAvaliableOnPartyLevel as IsAvaliableOnPartyLevel,  \n" +
        "	tr.ParentEntityElementId as ParentEntityElementId,  \n" +
        "	tr.ParentEntityId as ParentEntityId,  \n" +
        "	tr.TargetId as TargetId,  \n" +
        "	tr.TargetTemplateId as TargetTemplateId,  \n" +
        "	tr.TargetTemplateName as TargetTemplateName,  \n" +
        "	tr.TargetValue as TargetValue,  \n" +
        "	tr.TimePercentage as TimePercentage,  \n" +
        "   tt.TargetTypeId as TargetTypeId, \n" +
        "   tr.TargetTypeName as TargetTypeName, \n" +
        "   tr.TargetGroupSetName as TargetGroupSetName, \n" +
        "   tr.DailyAccomplishedValue as DailyAccomplishedValue, \n" +
        "   tr.TotalObjectCount as TotalObjectCount, \n" +
        "   tdisd.TargetTemplateStructureLevelId as TargetTemplateStructureLevelId, \n" +
        "	tr.ThresholdId as ThresholdId, \n" +
        "	tr.DailyAccomplishedThresholdId as DailyAccomplishedThresholdId \n" +
        "from  \n" +
        "	dbo_Target tr\n" +
		"	inner join dbo_TargetTemplate tt on tt.TargetTemplateId = tr.TargetTemplateId\n" +
        "   left outer join dbo_TargetDistributionDefinition tdisd on tdisd.TargetTemplateId = tr.TargetTemplateId and tdisd.OrgStructureLevelId = -3 \n" +
        "where  \n" +
        "   @ParentEntityId is not null \n" +
        "	and tr.EntityId = @EntityId  \n" +
        "	and tr.EntityElementId = @EntityElementId \n" +
        "	and tr.ParentEntityElementId = @ParentEntityElementId \n" +
        "	and tr.ParentEntityId = @ParentEntityId \n" +
        "	and tt.TargetTypeId in (@TargetTypeIds) \n" +
        "   and ifnull(date(tr.DateStart), date('now', 'localtime')) <= date('now', 'localtime') \n" +
        "   and ifnull(date(tr.DateEnd), date('now', 'localtime')) >= date('now', 'localtime') \n" +
        "	and tt.IsOngoingRecalculationAvailable = ifnull(@IsOngoingRecalculationAvailable, tt.IsOngoingRecalculationAvailable) ";
    
	/**
	 * Rows start from communications, so a communication with no target for this template and user
	 * still produces a row with null target columns. IsCommunicationRealized is true when a status
	 * marker of definition 4 exists for the communication's status. The query has no where clause;
	 * findTargetsForCommunication appends one of the two joins below and then the where block.
	 */
	private static final String SelectTargetsForCommunicationQuery = 
        "select  \n" +
        "	tr.AccomplishedPercentage as AccomplishedPercentage,  \n" +
        "	tr.AccomplishedPercentageInTime as AccomplishedPercentageInTime,  \n" +
        "	tr.AccomplishedValue as AccomplishedValue,  \n" +
        "	tr.DateEnd as DateEnd,  \n" +
        "	tr.DateStart as DateStart,  \n" +
        "	tr.EntityElementId as EntityElementId,  \n" +
        "	tr.EntityId as EntityId,  \n" +
        "	tr.IsAvaliableOnPartyLevel as IsAvaliableOnPartyLevel,  \n" +
        "	tr.ParentEntityElementId as ParentEntityElementId,  \n" +
        "	tr.ParentEntityId as ParentEntityId,  \n" +
        "	tr.TargetId as TargetId,  \n" +
        "	tr.TargetTemplateId as TargetTemplateId,  \n" +
        "	tr.TargetTemplateName as TargetTemplateName,  \n" +
        "	tr.TargetValue as TargetValue,  \n" +
        "	tr.TimePercentage as TimePercentage,  \n" +
        "   tt.TargetTypeId as TargetTypeId, \n" +
        "   tr.TargetTypeName as TargetTypeName, \n" +
        "   tr.TargetGroupSetName as TargetGroupSetName, \n" +
        "   tr.DailyAccomplishedValue as DailyAccomplishedValue, \n" +
        "   tr.TotalObjectCount as TotalObjectCount, \n" +
        "   tdisd.TargetTemplateStructureLevelId as TargetTemplateStructureLevelId, \n" +
        "   com.CustomerPartyRoleId as CustomerPartyRoleId, \n" +
        "   com.CommunicationId as CommunicationId, \n" +
        "   sm.StatusId is not null as IsCommunicationRealized, \n" +
        "	tr.ThresholdId, \n" +
        "	tr.DailyAccomplishedThresholdId \n" +
        "from  \n" +
        "   dbo_Communication com \n" +
		"   inner join dbo_CommunicationDatesVV vv on vv.CommunicationId = com.CommunicationId \n" +
        "   left outer join dbo_Target tr on com.CommunicationId = tr.EntityElementId and tr.EntityId = 142 and tr.TargetTemplateId = @TargetTemplateId and tr.ParentEntityId = 2 and tr.ParentEntityElementId = @UserId \n" +
		"   left outer join dbo_TargetTemplate tt on tt.TargetTemplateId = tr.TargetTemplateId \n" +
        "   left outer join dbo_TargetDistributionDefinition tdisd on tdisd.TargetTemplateId = tt.TargetTemplateId and tdisd.OrgStructureLevelId = -3 and tdisd.TargetTemplateStructureLevelId is not null \n" +
		"   left outer join dbo_StatusMarker sm on sm.StatusId = com.CommunicationStatusId and sm.StatusMarkerDefinitionId = 4 \n";

    /**
     * Appended when the template's calculation range is not PartyRoleOwner. It keeps
     * communications whose customer and owner are linked by a relationship whose type has
     * stereotype 1.
     */
    private static final String SelectTargetsForCommunicationRelationshipJoin = 
		"   inner join dbo_PartyRelationship prs on prs.ClientRoleId = com.CustomerPartyRoleId and prs.SupplierRoleId = com.OwnerPartyRoleId \n" +
		"   inner join dbo_PartyRelationshipType prst on prst.PartyRelationshipTypeId = prs.PartyRelationshipTypeId and prst.PartyRelationshipStereotypeId = 1 \n";

    /**
     * Appended for the PartyRoleOwner calculation range. The text ends inside the on-condition of
     * the last join, and findTargetsForCommunication appends one more and-condition to it.
     */
    private static final String SelectTargetsForCommunicationOwnerJoin = 
        "    inner join dbo_PartyRoleOwner pro on pro.AppUserId = com.OwnerPartyRoleId and pro.PartyRoleId = com.CustomerPartyRoleId \n" +
        "    inner join dbo_PartyRoleOwnerType prot on prot.PartyRoleOwnerTypeId = pro.PartyRoleOwnerTypeId ";
    
    /**
     * Keeps communications whose start date from dbo_CommunicationDatesVV lies within the
     * inclusive date range and that are owned by the user. Any communication whose status carries
     * marker 3, 8 or 17 is excluded.
     */
    private static final String SelectTargetsForCommunicationWhere =
        "where  \n" +
        "   date(vv.DateStart) >= date(@DateStart) \n" +
        "   and date(vv.DateStart) <= date(@DateEnd) \n" +
        "   and com.OwnerPartyRoleId = @UserId \n" +
        " 	and not exists(select 1 from dbo_StatusMarker sm1 where sm1.StatusId = com.CommunicationStatusId and sm1.StatusMarkerDefinitionId in (3,8,17)) \n";
	
    /**
     * The trigger's creation script is stored in the SynchTrigger table, so
     * clearDailyAccomplishedValue can drop the trigger and rebuild it from the same text.
     */
    private static final String SelectCreateTriggerTargetUpdateQuery = "select Script from SynchTrigger where Name = 'TU_Synch_dbo_Target'";
    private static final String DropTriggerTargetUpdateQuery = "drop trigger if exists TU_Synch_dbo_Target";
    private static final String TargetUpdateTriggerName = "TU_Synch_dbo_Target";
    /**
     * The is-not-null guards limit both bulk updates to rows that hold a daily value or threshold.
     * Rows that are already null stay untouched.
     */
    private static final String ClearAccomplishedValueQuery = "update dbo_Target set DailyAccomplishedValue = 0 where DailyAccomplishedValue is not null";
    private static final String ClearAccomplishedThresholdQuery = "update dbo_Target set DailyAccomplishedThresholdId = null where DailyAccomplishedThresholdId is not null";
    
    /**
     * clientIdList is a text placeholder, not a bound parameter. String.replace in
     * isPerfectStoreValuePresent substitutes both occurrences, inside IN (...) and inside the
     * quoted literal. The query only looks for a zero KPI value and stops at the first match.
     */
    private static final String CheckPerfectStoreQuery =
        "select psl.KPIValue from dbo_ProductScopeLine psl JOIN dbo_ProductScope ps ON psl.ProductScopeId = ps.ProductScopeId " +
        "JOIN dbo_AttributeValue av1 ON av1.AttributeId = -485 AND av1.EntityId = 160 AND av1.EntityElementId = @targetTemplateId AND av1.AttributeEntryId = ps.ProductScopeTypeId " +
        "JOIN dbo_AttributeValue av2 ON av2.AttributeId = -486 AND av2.EntityId = 160 AND av2.EntityElementId = @targetTemplateId AND av2.AttributeEntryId = psl.ProductId " +
        "where ((ps.ClientPartyRoleId IN (clientIdList)) OR ('clientIdList' = '-1')) and date(ps.CreateDate) between date(@targetStartDate) and date(@targetEndDate) and psl.KPIValue = 0 limit 1";
    
    /// <summary>
    /// Konstruktor
    /// </summary>
    public TargetRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);
    }

    public void clearDailyAccomplishedValue()
        throws Exception
    {
        try
        {
            // The sync trigger is dropped first, so the two bulk updates run without it. It is
            // recreated from its stored script before the commit, so on success the table ends up
            // with the trigger again.
            _connector.beginTransaction();
            _connector.executeNonQuery(DropTriggerTargetUpdateQuery);
            _connector.executeNonQuery(ClearAccomplishedValueQuery);
            _connector.executeNonQuery(ClearAccomplishedThresholdQuery);
        
            // The script is read inside the same transaction and executed unchanged, so the
            // recreated trigger is exactly what SynchTrigger holds.
            String createTriggerQuery = (String) _connector.executeScalar(SelectCreateTriggerTargetUpdateQuery);
            _connector.executeNonQuery(createTriggerQuery);

            _connector.commitTransaction();
        }
        catch (Exception ex)
        {
            // Any failure in the drop, the updates or the re-creation rolls back the whole
            // transaction and rethrows the original exception.
            _connector.rollbackTransaction();
            throw ex;
        }
    }
    
    public boolean existsTargetForDay(Integer targetKindId)
        throws Exception
    {
        // The query text is not held in this class. It comes from the shared query provider under
        // Repository.DayTargetVerificatuion, and the two values bound below are its @userId and
        // @targetKindId.
        RepositoryQuery queryRepo = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.DayTargetVerificatuion.getValue());
        DbExecuteSingleQuery query = queryRepo.asSingleQuery();

        // The user is always the one in the current ApplicationContext, not a caller-supplied id.
        query.addSingleParameter("@userId", DbType.Integer, ApplicationContext.getInstance().getApplicationInfo().getUserId());
        query.addSingleParameter("@targetKindId", DbType.Integer, targetKindId);
        Object val = _connector.executeScalar(query);

        // Only presence matters: any non-null scalar, even 0, means true, and a null scalar means
        // false.
        return val != null;
    }
    
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        DbExecuteSingleQuery   query        = new DbExecuteSingleQuery();
        List<DbParameter>      parameterList = new ArrayList<DbParameter>();

        // bindParameters returns the final query text for SelectQuery and the given identity, and
        // adds the values it needs to parameterList.
        String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader dataReader = _connector.executeReader(query);
        Target entity = null;
        
        // Only the first row is turned into an entity, and the index table is built only once a
        // row exists. With no row the method returns null.
        if (dataReader.nextResult()) {
            int[] indexTable = createIndexTable(dataReader);
            entity = createEntity(dataReader, indexTable);
            entity.setState(EntityState.Unchanged);
        }

        dataReader.close();
        return entity;
    }

    public Target find(Integer targetTemplateId, Integer entityId, Integer communicationId)
        throws Exception
    {
        Target result = null;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectTargetObject);
        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, communicationId);
        query.addSingleParameter("@TargetTemplateId", DbType.Integer, targetTemplateId);

        IDataReader dataReader = _connector.executeReader(query);

        int[] indexTable = createIndexTable(dataReader);
        // Each row overwrites result, so the last row read wins. For example, when the left join
        // matches two distribution definitions, the second row's TargetTemplateStructureLevelId is
        // kept. With no rows the result stays null.
        while (dataReader.nextResult())
        {
            result = createEntity(dataReader, indexTable);
            result.setState(EntityState.Unchanged);
        }

        dataReader.close();
        return result;
    }
    
    @NonNull
    public List<Target> findList(
        @NonNull Integer entityId,
        @NonNull Integer entityElementId,
        @Nullable Integer parentEntityId,
        @Nullable Integer parentEntityElementId,
        @Nullable List<Integer> targetTypeIds,
        @Nullable Integer isOngoingRecalculationAvailable)
            throws Exception
    {
        List<Target> result = new ArrayList<Target>();
        String queryText;

        // A null or empty list removes the whole type filter from both union branches, because
        // String.replace replaces every occurrence of that exact text. The query then returns
        // targets of every type.
        if (targetTypeIds == null || targetTypeIds.isEmpty())
        {
            queryText = SelectListQuery.replace("and tt.TargetTypeId in (@TargetTypeIds)", "");
        }
        else
        {
            // The ids are written into the SQL as CSV text rather than bound. For example, the
            // list [4, 7] turns "in (@TargetTypeIds)" into an in-list of 4 and 7 in both branches.
            String targetIdsText = CSVUtil.arrayListToString(targetTypeIds);
            queryText = SelectListQuery.replace("@TargetTypeIds", targetIdsText);
        }

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(queryText);

        query.addSingleParameter("@EntityId", DbType.Integer, entityId);
        query.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);
        // Whether this is null decides which union branch can return rows. Null selects the
        // parentless branch, in which @ParentEntityElementId is ignored. A value selects the
        // parent branch, which matches both parent columns.
        query.addSingleParameter("@ParentEntityId", DbType.Integer, parentEntityId);
        query.addSingleParameter("@ParentEntityElementId", DbType.Integer, parentEntityElementId);
        // Passing null leaves the recalculation flag unfiltered. Passing 0 or 1 keeps only
        // templates with that flag.
        query.addSingleParameter("@IsOngoingRecalculationAvailable", DbType.Integer, isOngoingRecalculationAvailable);

        IDataReader dataReader = _connector.executeReader(query);

        // The ordinals are taken from the reader before the first row. This works because they
        // depend only on the column names, and even an empty result gives an empty list rather
        // than null.
        int[] indexTable = createIndexTable(dataReader);
        while (dataReader.nextResult())
        {
            Target target = createEntity(dataReader, indexTable);
            target.setState(EntityState.Unchanged);
            result.add(target);
        }

        dataReader.close();
        return result;
    }

    @Nullable
    public Target findMasterTarget(
        @NonNull Integer targetTemplateId,
        @NonNull Integer clientPartyRoleId,
        @NonNull Date communicationDate,
        @NonNull Integer userId)
        throws Exception
    {
        Target result = null;

        // All four values are used by both branches of the union all. The user id serves as the
        // parent in the client branch and as the owner in the user branch.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectMasterTargetQuery);
        query.addSingleParameter("@TargetTemplateId", DbType.Integer, targetTemplateId);
        query.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
        query.addSingleParameter("@CommunicationDate", DbType.DateTime, communicationDate);
        query.addSingleParameter("@UserId", DbType.Integer, userId);

        IDataReader dataReader = _connector.executeReader(query);

        // Only the first row the reader returns is used, so when both the client-level and the
        // user-level target exist, the other row is ignored. With no row the result is null.
        if (dataReader.nextResult())
        {
            int[] indexTable = createIndexTable(dataReader);

            result = createEntity(dataReader, indexTable);
            result.setState(EntityState.Unchanged);
        }

        dataReader.close();
        return result;
    }

    @NonNull
    public Map<Integer, List<Target>> findTargetsForCommunication(
        @NonNull TargetTemplate targetTemplate,
        @NonNull Integer userId, 
        @NonNull Date dateStart, 
        @NonNull Date dateEnd,
        @NonNull String clientIds)
            throws Exception
    {
        Map<Integer, List<Target>> result = new HashMap<Integer, List<Target>>();
        // The SQL is built in a fixed order: base select, one join variant, the where block, then
        // the client filter. The appended pieces depend on this order, because the owner-type
        // condition has to follow the owner join directly.
        StringBuilder queryTextBuilder = new StringBuilder(SelectTargetsForCommunicationQuery);

        // A null calculation range id takes the relationship path, as does any range other than
        // PartyRoleOwner.
        if (targetTemplate.getCalculationRangeId() != null && targetTemplate.getCalculationRangeId() == TargetCalculationRange.PartyRoleOwner.getValue())
        {
            queryTextBuilder.append(SelectTargetsForCommunicationOwnerJoin);

            Integer partyRoleOwnerDefinitionId = targetTemplate.getPartyRoleOwnerDefinitionId();

            // This text continues the on-condition of the owner-type join. With a definition id,
            // for example 5, only owner types of definition 5 match, and the id is written into
            // the SQL. Without one, only primary owner types match.
            if (partyRoleOwnerDefinitionId != null)
                queryTextBuilder.append("and prot.PartyRoleOwnerDefinitionId = ").append(partyRoleOwnerDefinitionId);
            else
                queryTextBuilder.append("and prot.IsPrimary = 1");

            // The newline separates the appended condition from the where block that follows.
            queryTextBuilder.append("\n");
        }
        else
        {
            queryTextBuilder.append(SelectTargetsForCommunicationRelationshipJoin);
        }

        queryTextBuilder.append(SelectTargetsForCommunicationWhere);
        // clientIds is inserted between the parentheses unchanged, so it must already be
        // comma-separated ids. For example, "12,40" gives "in (12,40)".
        queryTextBuilder.append("   and com.CustomerPartyRoleId in (").append(clientIds).append(")");

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(queryTextBuilder.toString());

        query.addSingleParameter("@TargetTemplateId", DbType.Integer, targetTemplate.getTargetTemplateId());
        query.addSingleParameter("@UserId", DbType.Integer, userId);
        query.addSingleParameter("@DateStart", DbType.DateTime, dateStart);
        query.addSingleParameter("@DateEnd", DbType.DateTime, dateEnd);

        IDataReader dataReader = _connector.executeReader(query);

        // These three columns are outside the shared index table, so their ordinals are looked up
        // by name once, before the loop.
        int[] indexTable = createIndexTable(dataReader);
        int customerIndex = dataReader.getOrdinal("CustomerPartyRoleId");
        int communicationIdIndex = dataReader.getOrdinal("CommunicationId");
        int isCommunicationRealizedIndex = dataReader.getOrdinal("IsCommunicationRealized");

        while (dataReader.nextResult())
        {
            Integer customerPartyRoleId = dataReader.getInt32(customerIndex);
            boolean isCommunicationRealized = dataReader.getBoolean(isCommunicationRealizedIndex);

            // The customer's list is created before the code decides whether the row yields a
            // target. A customer whose rows are all skipped therefore still appears in the map
            // with an empty list.
            List<Target> targets = result.get(customerPartyRoleId);

            if (targets == null)
            {
                targets = new ArrayList<Target>();
                result.put(customerPartyRoleId, targets);
            }

            Target target = null;

            // indexTable[10] is the TargetId ordinal. Null there means the left join found no
            // target of this template and user for the communication.
            if (dataReader.getNInt32(indexTable[10]) != null)
            {
                target = createEntity(dataReader, indexTable);
                target.setIsCommunicationRealized(isCommunicationRealized);
                target.setState(EntityState.Unchanged);
            }
            else if (!isCommunicationRealized) //nie ma celu a komunikacja nie została zrealizowana
            {
                // A realized communication without a target adds nothing. For an unrealized one,
                // an unsaved placeholder is filled from the template, the communication and the
                // user, so callers see one entry per open communication.
                Integer communicationId = dataReader.getInt32(communicationIdIndex);

                target = new Target();

                target.setEntityId(EntityType.Communication.getValue());
                target.setEntityElementId(communicationId);
                target.setTimePercentage(BigDecimal.ZERO);
                target.setAccomplishedPercentage(BigDecimal.ZERO);
                // Zero is what insertEntity treats as having no id yet, so if this placeholder is
                // later inserted it draws a fresh id from the table pool.
                target.setTargetId(0);

                target.setTargetTemplateId(targetTemplate.getTargetTemplateId());
                target.setTargetTemplate(targetTemplate);
                target.setTargetTemplateName(targetTemplate.getName());
                target.setParentEntityId(EntityType.AppUser.getValue());
                target.setParentEntityElementId(userId);

                target.setTargetTypeName(targetTemplate.getTargetTypeName());
                target.setTargetGroupSetName(targetTemplate.getTargetGroupSetName());
                target.setTargetTemplateStructureLevelId(targetTemplate.getTargetTemplateStructureLevelId());
            }

            // target stays null only for a realized communication without a target row.
            if (target != null)
                targets.add(target);
        }

        dataReader.close();
        return result;
    }

    public BigDecimal getClientWeightForTargetTemplate(int targetTemplateId, int clientPartyRoleId)
        throws Exception
    {
        BigDecimal result = BigDecimal.ZERO;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectClientWeightQuery);
        query.addSingleParameter("@TargetTemplateId", DbType.Integer, targetTemplateId);
        query.addSingleParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
        
        // The scalar arrives as text and is parsed exactly. For example, "0.25" becomes 0.25. When
        // there is no weight, the method returns zero instead of null.
        String value = (String)_connector.executeScalar(query);
        if (value != null)
            result = new BigDecimal(value);

        return result;
    }

    public int getDistributionWay(int targetTemplate) throws LibraryException {
        int distributionWay = AllProductsInDistribution;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(DistributionWayQuery);
        query.addSingleParameter("@EntityElementId", DbType.Integer, targetTemplate);
        Object scalar = _connector.executeScalar(query);

        // The stored AttributeEntryId becomes the result. When there is no attribute value for the
        // template, the method keeps AllProductsInDistribution.
        if (scalar != null)
            distributionWay = (Integer)scalar;

        return distributionWay;
    }

    public int getExecutionScope(int targetTemplate) throws LibraryException {
        int executionScope = AnyExecution;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(TargetTemplateExecutionScopeQuery);
        query.addSingleParameter("@EntityElementId", DbType.Integer, targetTemplate);
        Object scalar = _connector.executeScalar(query);
        
        // Same fallback pattern as getDistributionWay, with AnyExecution as the default when
        // nothing is stored.
        if (scalar != null)
            executionScope = (Integer)scalar;

        return executionScope;
    }
    
    public Integer getTargetGroupSetForTargetTemplate(int targetTemplateId)
            throws Exception {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectTargetGroupSetForTargetTemplate);
        query.addSingleParameter("@TargetTemplateId", DbType.Integer, targetTemplateId);
        // The scalar is returned as is, so callers must expect null when the template is unknown
        // or has no group set.
        return (Integer) _connector.executeScalar(query);
    }
    
    public boolean isPerfectStoreValuePresent(String clientIdList, Date startDate, Date endDate, Integer targetTemplateId) throws LibraryException {

        boolean result = false;
        // Both occurrences of the placeholder are replaced. Passing "-1" makes the quoted
        // comparison '-1' = '-1' true, which matches product scopes of any client. A list such as
        // "3,9" leaves the literal comparison false and filters on those clients.
        String queryString = CheckPerfectStoreQuery.replace("clientIdList", clientIdList);

        DbExecuteSingleQuery query = new DbExecuteSingleQuery(queryString);
        query.addSingleParameter("@targetStartDate", DbType.DateTime, startDate);
        query.addSingleParameter("@targetEndDate", DbType.DateTime, endDate);
        query.addSingleParameter("@targetTemplateId", DbType.Integer, targetTemplateId);

        IDataReader dataReader = _connector.executeReader(query);

        // The loop stops at the first zero value. Because the SQL already filters on zero with
        // limit 1, at most one row is checked, and an empty result leaves false.
        while (!result && dataReader.nextResult()) {
            Integer val = dataReader.getNInt32(0);
            if (val != null && val == 0) {
                result = true;
            }
        }

        dataReader.close();

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
        Target target = (Target)item;
        
        // Every target whose template is not KPI and that has a null TargetValue is forced to
        // Deleted, whatever its earlier state, including New. getTargetTemplate() is dereferenced
        // here, so it must not return null.
        if (target.getTargetTemplate().getTargetStereotype() != TargetStereotype.KPI && target.getTargetValue() == null) {
            target.setState(EntityState.Deleted);
        }

        // The switch reads the state after the override above. An Unchanged item is returned as it
        // came in, without touching the database.
        switch (item.getState()) {
            case Unchanged: {
                break;
            }
            case New: {
                item = insertEntity(target);
                break;
            }
            case Changed: {
                item = updateEntity(target);
                break;
            }
            // deleteEntity returns null, so callers receive null for a deleted target instead of
            // the item.
            case Deleted: {
                item = deleteEntity(target);
                break;
            }
            // Any state other than the four handled ones raises a LibraryException with the
            // message from the dictionary.
            default: {
                throw new LibraryException(Dictionary.getInstance().translate("2225645A-0F09-4123-9591-F46A47BCCEA5", "Nieobsługiwany stan encji.", ContextType.Error));
            }
        }

        return item;
    }

    /**
     * Reads one row through the ordinals from createIndexTable. The nullable getters (getN*)
     * return null for empty columns. getInt32 and getBoolean are used for EntityElementId,
     * EntityId, IsAvaliableOnPartyLevel, TargetId and TargetTemplateId, and getString for the
     * three name columns.
     */
    private Target createEntity(IDataReader dataReader, int[] indexTable)
            throws Exception {
        BigDecimal accomplishedPercentage = dataReader.getNReal(indexTable[0]);
        BigDecimal accomplishedPercentageInTime = dataReader.getNReal(indexTable[1]);
        BigDecimal accomplishedValue = dataReader.getNReal(indexTable[2]);
        Date dateEnd = dataReader.getNDateTime(indexTable[3]);
        Date dateStart = dataReader.getNDateTime(indexTable[4]);
        Integer entityElementId = dataReader.getInt32(indexTable[5]);
        Integer entityId = dataReader.getInt32(indexTable[6]);
        Boolean isAvaliableOnPartyLevel = dataReader.getBoolean(indexTable[7]);
        Integer parentEntityElementId = dataReader.getNInt32(indexTable[8]);
        Integer parentEntityId = dataReader.getNInt32(indexTable[9]);
        Integer targetId = dataReader.getInt32(indexTable[10]);
        Integer targetTemplateId = dataReader.getInt32(indexTable[11]);
        String targetTemplateName = dataReader.getString(indexTable[12]);
        BigDecimal targetValue = dataReader.getNReal(indexTable[13]);
        BigDecimal timePercentage = dataReader.getNReal(indexTable[14]);
        dataReader.getNInt32(indexTable[15]);
        String targetTypeName = dataReader.getString(indexTable[16]);
        String targetGroupSetName = dataReader.getString(indexTable[17]);
        BigDecimal dailyAccomplishedValue = dataReader.getNReal(indexTable[18]);
        BigDecimal totalObjectCount = dataReader.getNReal(indexTable[19]);
        Integer targetTemplateStructureLevelId = dataReader.getNInt32(indexTable[20]);
        Integer thresholdId = dataReader.getNInt32(indexTable[21]);
        Integer dailyAccomplishedTresholdId = dataReader.getNInt32(indexTable[22]);

        Target result = new Target();

        result.setAccomplishedPercentage(accomplishedPercentage);
        result.setAccomplishedPercentageInTime(accomplishedPercentageInTime);
        result.setAccomplishedValue(accomplishedValue);
        result.setDateEnd(dateEnd);
        result.setDateStart(dateStart);
        result.setEntityElementId(entityElementId);
        result.setEntityId(entityId);
        result.setIsAvaliableOnPartyLevel(isAvaliableOnPartyLevel);
        result.setParentEntityElementId(parentEntityElementId);
        result.setParentEntityId(parentEntityId);
        result.setTargetId(targetId);
        result.setTargetTemplateId(targetTemplateId);
        result.setTargetTemplateName(targetTemplateName);
        result.setTargetValue(targetValue);
        // The loaded value is stored as the previous value too, so a freshly read target starts
        // with both values equal.
        result.setPreviousTargetValue(targetValue);
        result.setTimePercentage(timePercentage);
        result.setTargetTypeName(targetTypeName);
        result.setTargetGroupSetName(targetGroupSetName);
        result.setDailyAccomplishedValue(dailyAccomplishedValue);
        result.setTotalObjectCount(totalObjectCount);
        result.setTargetTemplateStructureLevelId(targetTemplateStructureLevelId);

        // Each non-null threshold id costs a separate Threshold.find call per row. A null id
        // leaves the threshold unset.
        if (thresholdId != null)
        {
            Threshold threshold = Threshold.find(thresholdId);
            result.setThreshold(threshold);
        }

        if (dailyAccomplishedTresholdId != null)
        {
            Threshold dailyAccomplishedThreshold = Threshold.find(dailyAccomplishedTresholdId);
            result.setDailyAccomplishedThreshold(dailyAccomplishedThreshold);
        }

        return result;
    }

    /**
     * Position in this array is the contract with createEntity and with indexTable[10] in
     * findTargetsForCommunication. Every query read through it must expose all 23 names, which is
     * why some queries select null under a name.
     */
    private int[] createIndexTable(IDataReader dataReader)
    {
        int[] result =
        {
            dataReader.getOrdinal("AccomplishedPercentage"),
            dataReader.getOrdinal("AccomplishedPercentageInTime"),
            dataReader.getOrdinal("AccomplishedValue"),
            dataReader.getOrdinal("DateEnd"),
            dataReader.getOrdinal("DateStart"),
            dataReader.getOrdinal("EntityElementId"),
            dataReader.getOrdinal("EntityId"),
            dataReader.getOrdinal("IsAvaliableOnPartyLevel"),
            dataReader.getOrdinal("ParentEntityElementId"),
            dataReader.getOrdinal("ParentEntityId"),
            dataReader.getOrdinal("TargetId"),
            dataReader.getOrdinal("TargetTemplateId"),
            dataReader.getOrdinal("TargetTemplateName"),
            dataReader.getOrdinal("TargetValue"),
            dataReader.getOrdinal("TimePercentage"),
            dataReader.getOrdinal("TargetTypeId"),
            dataReader.getOrdinal("TargetTypeName"),
            dataReader.getOrdinal("TargetGroupSetName"),
            dataReader.getOrdinal("DailyAccomplishedValue"),
            dataReader.getOrdinal("TotalObjectCount"),
            dataReader.getOrdinal("TargetTemplateStructureLevelId"),
            dataReader.getOrdinal("ThresholdId"),
            dataReader.getOrdinal("DailyAccomplishedThresholdId")
        };

        return result;
    }

    /**
     * Builds the 19 parameters used by both InsertQuery and UpdateQuery, with names matching their
     * placeholders. The id is passed separately, so insert can use a freshly drawn id that is not
     * yet set on the item.
     */
    private List<DbParameter> createParams(Target item, Integer id) {

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Percentage and accomplished value are taken from the base getters, while the other
        // numbers come from the plain getters. All numeric values are bound as Real4.
        DbParameterSingleValue accomplishedPercentageParam = createParameter("@AccomplishedPercentage", 
            DbType.Real4, item.getBaseAccomplishedPercentage());
        parameterList.add(accomplishedPercentageParam);

        DbParameterSingleValue accomplishedPercentageInTimeParam = createParameter("@AccomplishedPercentageInTime", 
            DbType.Real4, item.getAccomplishedPercentageInTime());
        parameterList.add(accomplishedPercentageInTimeParam);

        DbParameterSingleValue accomplishedValueParam = createParameter("@AccomplishedValue", 
            DbType.Real4, item.getBaseAccomplishedValue());
        parameterList.add(accomplishedValueParam);

        DbParameterSingleValue dateEndParam = createParameter("@DateEnd", 
            DbType.DateTime, item.getDateEnd());
        parameterList.add(dateEndParam);

        DbParameterSingleValue dateStartParam = createParameter("@DateStart", 
            DbType.DateTime, item.getDateStart());
        parameterList.add(dateStartParam);

        DbParameterSingleValue entityElementIdParam = createParameter("@EntityElementId", 
            DbType.Integer, item.getEntityElementId());
        parameterList.add(entityElementIdParam);

        DbParameterSingleValue entityIdParam = createParameter("@EntityId", 
            DbType.Integer, item.getEntityId());
        parameterList.add(entityIdParam);

        DbParameterSingleValue isAvaliableOnPartyLevelParam = createParameter("@IsAvaliableOnPartyLevel", 
            DbType.Boolean, item.getIsAvaliableOnPartyLevel());
        parameterList.add(isAvaliableOnPartyLevelParam);

        DbParameterSingleValue parentEntityElementIdParam = createParameter("@ParentEntityElementId", 
            DbType.Integer, item.getParentEntityElementId());
        parameterList.add(parentEntityElementIdParam);

        DbParameterSingleValue parentEntityIdParam = createParameter("@ParentEntityId", 
            DbType.Integer, item.getParentEntityId());
        parameterList.add(parentEntityIdParam);

        DbParameterSingleValue identifierParam = createParameter("@TargetId", 
            DbType.Integer, id);
        parameterList.add(identifierParam);

        DbParameterSingleValue targetTemplateIdParam = createParameter("@TargetTemplateId", 
            DbType.Integer, item.getTargetTemplateId());
        parameterList.add(targetTemplateIdParam);

        DbParameterSingleValue targetTemplateNameParam = createParameter("@TargetTemplateName", 
            DbType.Text, item.getTargetTemplateName());
        parameterList.add(targetTemplateNameParam);

        DbParameterSingleValue targetValueParam = createParameter("@TargetValue", 
            DbType.Real4, item.getTargetValue());
        parameterList.add(targetValueParam);

        DbParameterSingleValue timePercentageParam = createParameter("@TimePercentage", 
            DbType.Real4, item.getTimePercentage());
        parameterList.add(timePercentageParam);

        DbParameterSingleValue targetTypeNameParam = createParameter("@TargetTypeName", 
                DbType.Text, item.getTargetTypeName());
            parameterList.add(targetTypeNameParam);

        DbParameterSingleValue targetGroupSetNameParam = createParameter("@TargetGroupSetName", 
            DbType.Text, item.getTargetGroupSetName());
        parameterList.add(targetGroupSetNameParam);

        DbParameterSingleValue dailyAccomplishedValueParam = createParameter("@DailyAccomplishedValue", 
            DbType.Real4, item.getDailyAccomplishedValue());
        parameterList.add(dailyAccomplishedValueParam);

        DbParameterSingleValue dailyThresholdNameParam = null;

        // A missing daily threshold binds null, so saving clears DailyAccomplishedThresholdId in
        // the row instead of keeping the old value.
        if (item.getDailyAccomplishedThreshold() != null)
        {
            dailyThresholdNameParam = createParameter("@DailyAccomplishedThresholdId", 
                DbType.Integer, item.getDailyAccomplishedThreshold().getThresholdId());
        }
        else
        {
            dailyThresholdNameParam = createParameter("@DailyAccomplishedThresholdId", 
                DbType.Integer, null);
        }

        parameterList.add(dailyThresholdNameParam);

        return parameterList;
    }

    /**
     * Runs outside any transaction of its own, unlike insertEntity and updateEntity. It also does
     * not trigger a target recalculation.
     */
    private Target deleteEntity(Target item)
            throws LibraryException {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue identifier = createParameter("@TargetId", 
            DbType.Integer, item.getTargetId());
        parameterList.add(identifier);
        
        query.setQueryTemplate(DeleteQuery);
        query.setParameterList(parameterList);
        
        _connector.executeNonQuery(query);

        return null;
    }

    private Target insertEntity(Target item)
            throws Exception {
        try {
            // The id allocation, the insert and the recalculation share one transaction, so a
            // failure in any of them leaves no new row behind.
            _connector.beginTransaction();

            Integer id = item.getTargetId();

            // Both null and 0 mean there is no id yet, and the next unique id for dbo_Target comes
            // from the table pool. Any other value is inserted unchanged as the key.
            if (id == null || id == 0) {
                TablePoolRepository repo = new TablePoolRepository(null);
                TablePool pool = repo.getNextUniqueId(TableName);
                id = pool.getTableUniqueId();
            }

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(InsertQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            // The id and the Unchanged state are set before the recalculation, so
            // TargetCalculationManager sees a saved target with its final id.
            item.setTargetId(id);
            item.setState(EntityState.Unchanged);

            TargetCalculationManager.getInstance().recalculateTarget(item, null, null, null, null);

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex) {
            _connector.rollbackTransaction();
            throw ex;
        }
    }
    
    private Target updateEntity(Target item)
        throws Exception
    {
        try
        {
            _connector.beginTransaction();

            // Unboxing makes a null TargetId throw here. The exception is caught below, the
            // transaction is rolled back and the exception is rethrown.
            int id = item.getTargetId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(UpdateQuery);

            List<DbParameter> parameterList = createParams(item, id);
            query.setParameterList(parameterList);

            _connector.executeNonQuery(query);

            item.setTargetId(id);
            item.setState(EntityState.Unchanged);

            // A recalculation runs only when the target value differs from the previous one.
            // Updates that change other fields are saved without recalculating.
            if (item.didTargetValueChanged())
                TargetCalculationManager.getInstance().recalculateTarget(item, null, null, null, null);

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex) {
            _connector.rollbackTransaction();
            throw ex;
        }
    }
}
