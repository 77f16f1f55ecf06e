-- CRM tasks added during a visit: visits of 'Wizyta z zadaniem' (definition 169000, system reminders 30 minutes before) have one step 'Zadania wizyty' whose elements (content type 2 over TaskDefinition 54) offer task definitions carried out during a visit (ExecutionPlaceId 1): 'Zadanie z wizyty' and 'Zadanie obowiązkowe' (definition 'Sprawdzenie cen'), mandatory (rule set 160001, always true). A visit to the Hurtownia Zefir is planned for it after the other areas' visits.
insert or ignore into dbo_CommunicationContentType (CommunicationContentTypeId, Name, EntityId) values (2, 'Zadanie CRM', 54)
go
insert into dbo_ActionReminderTime (ActionReminderTimeId, Minutes) values (169000, 30)
go
-- A reminder a week ahead, offered with the others by the visit wizard's 'Przypomnienie'.
insert into dbo_ActionReminderTime (ActionReminderTimeId, Minutes) values (169001, 10080)
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId, AllowSystemReminders, DefaultSystemReminderTimeId) values (169000, 1, 'Wizyta z zadaniem', 'WZ', 160001, 160001, 1, 169000)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (169000, 169000, 169000, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (169000, 169000, 'Zadania wizyty', 'Elementy', 1, 2, 0)
go
insert into dbo_CommunicationStepElementDefinition (CommunicationStepElementDefinitionId, CommunicationStepDefinitionId, CommunicationContentTypeId, EntityElementId, Name, Sequence, RefreshCommunicationContent) values (169000, 169000, 2, 169000, 'Zadanie z wizyty', 1, '0')
go
insert into dbo_CommunicationStepElementDefinition (CommunicationStepElementDefinitionId, CommunicationStepDefinitionId, CommunicationContentTypeId, EntityElementId, Name, Sequence, RefreshCommunicationContent, MandatoryRuleSetId) values (169001, 169000, 2, 169001, 'Zadanie obowiązkowe', 2, '0', 160001)
go
insert into dbo_TaskDefinition (TaskDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId, ExecutionPlaceId, ActionDefinitionAvailabilityId, AllowSystemReminders) values (169000, 1, 'Zadanie z wizyty', 'ZW', 160011, 160002, 1, 160001, 0), (169001, 1, 'Sprawdzenie cen', 'SC', 160011, 160002, 1, 160001, 0)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (169000, 169000, 54, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000'), (169001, 169001, 54, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd, SystemReminderTimeId) values (169000, 169000, 160001, 160002, 1, 1, '2026-01-02 08:00:00.000', 1, 'Zadania w hurtowni', '2039-05-07 09:00:00.000', '2039-05-07 10:00:00.000', 169000)
go
-- The step list's task row 'Nowy' (a header row: task definition, no activity yet) hands the click to the add-CRM-task component (CommunicationExecutionElementListExtension, OriginalId 3759; a button of no size, as it acts only on the row handed to it), which creates a Task of the row's definition for the visit (CommunicationId, ParentCommunicationId), its customer and the element's task, and opens it in the task window 160400.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (169000, 160200, 160200, 3759, 3, 3759)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (169000, 160201, 8, '0px', '0px')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (169000, 6, 169000, 169000)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (169000, 6, 169000, 160200, 1, 3, 141, 'ActivityDefinitionEntityId', 141, 'ActivityDefinitionEntityId', 0, 0, 0, 166000), (169001, 6, 169000, 160200, 1, 3, 141, 'ActivityDefinitionId', 141, 'ActivityDefinitionId', 0, 0, 0, 166000), (169002, 6, 169000, 160200, 1, 3, 141, 'ActivityId', 141, 'ActivityId', 0, 0, 0, 166000), (169003, 6, 169000, 160200, 1, 3, 146, 'CommunicationTaskId', 146, 'CommunicationTaskId', 0, 0, 0, 166000), (169004, 6, 169000, 160200, 5, 1, 143, null, null, null, 0, 1, 0, 160200), (169005, 6, 169000, 160200, 5, 3, 143, 'CommunicationCustomerPartyRoleId', 33, 'Id', 0, 0, 0, 160200)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (169000, 1, 0, 160400, 160400, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (169000, 169000, 6, 169000, 160200, 0)
go
-- Unrealized mandatory tasks: the execution wizard lists them (UnrealizedMandatoryTaskListExtension, OriginalId 5373, over repository 238, with the execution of the wizard); on a visit's last step it lists those of every step (name, lack type, reason). On a step that is not mandatory itself (no AllMandatoryTaskRequiredRuleSetId) a tap on a row opens the choice of lack reasons (repository 204), and the reason chosen becomes the task's lack, so that 'Zakończ wizytę' (UICanCloseLackReason) goes on.
insert or ignore into dbo_CommunicationLackType (CommunicationLackTypeId, Name) values (2, 'Niewykonane zadanie')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (169001, 160200, 160200, 5373, 60, 5373, 238)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344016, 13, -108, 169001, 'Niezrealizowane zadania obowiązkowe')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (169001, 160201, 9, null, '200px')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (169001, 10, 169001)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (169001, 10, 169001, 169001)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (169006, 10, 169001, 160200, 5, 1, 143, 0, 1, 0, 160200)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (169000, 'TaskName', 'Zadanie', 1), (169001, 'LackTypeName', 'Brak', 1), (169002, 'Lack', 'Powód', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (169000, -108, 169001)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 169001, 169000, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (169000, 169000, -130, 169000, 0, 1, 400, 40, 0, 0, 0), (169001, 169000, -130, 169001, 1, 1, 400, 40, 0, 0, 0), (169002, 169000, -130, 169002, 2, 1, 400, 40, 0, 0, 0)
