-- A step element whose content is a promotion definition: visits of 'Wizyta z umową' (definition 163500) have one step 'Umowa' whose element (content type 4 over ConsumerPromotionType 221) lists the definitions of the type 'Umowa z wizyty', which registers no contract by itself (registration mode 1, manual); one such visit is planned at the Hurtownia Zefir on 2039-01-15, before the visits that the other tests reach at the end of the visit list (which shows ten rows). Its contracts take the workflow of 16-elements.sql ('Rejestrowany').
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (163500, 1, 'Wizyta z umową', 'WU', 160001, 160001)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (163500, 163500, 163500, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (163500, 163500, 'Umowa', 'Elementy', 1, 2, 0)
go
insert into dbo_CommunicationStepElementDefinition (CommunicationStepElementDefinitionId, CommunicationStepDefinitionId, CommunicationContentTypeId, EntityElementId, Name, Sequence, RefreshCommunicationContent) values (163500, 163500, 4, 163500, 'Umowa z wizyty', 1, '0')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (163500, 163500, 160001, 160002, 1, 1, '2026-01-02 08:00:00.000', 1, 'Umowa w hurtowni', '2039-01-15 09:00:00.000', '2039-01-15 10:00:00.000')
go
insert into dbo_ConsumerPromotionType (ConsumerPromotionTypeId, Name, Description, ConsumerPromotionRegistrationModeId, InitializationMethod, StatusWorkflowDefinitionId, LocalPromotionStatusWorkflowDefinitionId, LocalPromotionName, LocalPromotionActionDefinitionAvailabilityId, IsApproved) values (163500, 'Umowa z wizyty', 'Rejestrowana przez przedstawiciela', 1, 3, 167000, 167000, 'Umowa własna', 160001, 1)
go
insert into dbo_ConsumerPromotionDefinition (ConsumerPromotionDefinitionId, ConsumerPromotionTypeId, Name, Description, StatusWorkflowDefinitionId, StatusId, ActionDefinitionAvailabilityId, PlannedCost, CreatorPartyRoleId, ActionMultiplicityModeId) values (163500, 163500, 'Regał z herbatą', 'Regał herbat przy wejściu', 167000, 167000, 160001, 300, 1, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (163500, 163500, 220, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000')
go
-- A tap on a definition's row (141 ActivityDefinitionEntityId 220) loads the definition and opens the contract actions (dialog 163500, CommunicationContextActionListExtension 6821) with it, the visit, its customer and the element's task; the list (query 163500) offers 'Zarejestruj umowę' (context action 2) for a definition whose type registers its contracts by hand, and closes itself when it offers nothing.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (163500, 1, 0, 163500, 163500, 8, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (163500, 163500, 6, 166000, 160200, 4)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (163500, 1, 163500, 141, 'ActivityDefinitionEntityId', 0, '220')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (163500, 163500, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (163500, 163500, 163500, 1, 1, 163500, null), (163501, 163500, 163500, 6821, 60, 6821, 163500)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344013, 13, -108, 163501, 'Akcje do wykonania')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163500, null, 0, null, null), (163501, 163500, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163500, 45, -108, 163500, '1'), (163501, 118, -108, 163500, 'Akcje umowy')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (163500, 163500, 'select 2 as ContextActionTypeId, ''Zarejestruj umowę'' as Name from dbo_ConsumerPromotionDefinition d join dbo_ConsumerPromotionType t on t.ConsumerPromotionTypeId = d.ConsumerPromotionTypeId where d.ConsumerPromotionDefinitionId = @consumerPromotionDefinitionId and t.ConsumerPromotionRegistrationModeId = 1', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (163500, 163500, '@consumerPromotionDefinitionId', 220, 'ConsumerPromotionDefinitionId', 1, 0, 3, 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (163501, 163501, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (163501, 10, 163501, 163501), (163502, 6, 163502, 163501)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (163501, 163501, 163500, 163500, 220, 3, 'ConsumerPromotionDefinitionId', 0, 5, 220, 'ConsumerPromotionDefinitionId'), (163502, 163502, 163500, 163500, 220, 3, 'ConsumerPromotionDefinitionId', 0, 5, 220, 'ConsumerPromotionDefinitionId'), (163503, 163502, 163500, 163500, 33, 3, 'Id', 0, 5, 33, 'Id'), (163504, 163502, 163500, 163500, 143, 3, 'CommunicationId', 0, 5, 143, 'CommunicationId'), (163505, 163502, 163500, 163500, 146, 3, 'CommunicationTaskId', 0, 5, 146, 'CommunicationTaskId')
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (163500, 'Akcja', 'Name', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (163501, -108, 163501)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 163501, 163501, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (163500, 163501, -130, 163500, 0, 1, 400, 50, 0, 0, 0)
go
-- 'Zarejestruj umowę' creates the contract of the definition for the visit's customer, the visit and the element's task (the extension's creation) and opens it in the contract wizard of 16-elements.sql (167000).
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (163501, 1, 0, 167000, 167000, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (163501, 163501, 6, 163501, 163500, 0)

go
-- Local contracts: the type also lets a representative make a contract of its own (InitializationMethod 3), listed under the element as 'Umowa własna' (its LocalPromotionName); a tap on that row (141 ActivityDefinitionEntityId 221) creates a contract of the type without a definition and opens it in the contract wizard.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (163502, 1, 0, 167000, 167000, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (163502, 163502, 6, 166000, 160200, 5)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (163502, 1, 163502, 141, 'ActivityDefinitionEntityId', 0, '221')
go
-- The new local contract takes its type from the tapped row (its ActivityDefinitionId, the type's id, as ConsumerPromotionType 221 ConsumerPromotionTypeId), which the list's click collects before it creates the contract.
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (163503, 166000, 221, 'ConsumerPromotionTypeId', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (163503, 166000, 221, 'ConsumerPromotionTypeId', 'ActivityDefinitionId')
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (163506, 6, 166002, 160200, 1, 3, 221, 'ConsumerPromotionTypeId', 221, 'ConsumerPromotionTypeId', 0, 0, 0, 166000)

go
-- A contract registered by hand (the definition's 'Zarejestruj umowę' or the type's local row) leaves the contract wizard without a status, which the element list's rows need (they join dbo_Status): after ConsumerPromotion.persist a stored statement (repository type 6) gives a contract still without one the first status of its workflow (the definition's, or the type's local one) that carries the New marker (1), preferring one that is also Default (23), as a contract registered at the visit's start gets.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, RepositoryTypeId, Query, IsDynamic) values (163507, 163507, 6, 'update dbo_ConsumerPromotion set StatusId = (select s.StatusId from dbo_Status s join dbo_StatusMarker m on m.StatusId = s.StatusId and m.StatusMarkerDefinitionId = 1 where s.StatusWorkflowDefinitionId = ifnull((select d.StatusWorkflowDefinitionId from dbo_ConsumerPromotionDefinition d where d.ConsumerPromotionDefinitionId = dbo_ConsumerPromotion.ConsumerPromotionDefinitionId), (select t.LocalPromotionStatusWorkflowDefinitionId from dbo_ConsumerPromotionType t where t.ConsumerPromotionTypeId = dbo_ConsumerPromotion.ConsumerPromotionTypeId)) order by exists (select 1 from dbo_StatusMarker d where d.StatusId = s.StatusId and d.StatusMarkerDefinitionId = 23) desc, s.StatusId limit 1) where ConsumerPromotionId = @ConsumerPromotionId and StatusId is null', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (163507, 163507, '@ConsumerPromotionId', 222, 'ConsumerPromotionId', 3, 0, 0, 0)
go
insert into frm_EntityOperationExtension (EntityOperationExtensionId, EntityOperationEntityMapping, EntityOperationExtensionTypeId, EntityOperationTypeMapping, InSeparateTransaction, Ordinal, RepositoryId) values (163507, 'ConsumerPromotion', 3, 'Persist', 0, 0, 163507)
