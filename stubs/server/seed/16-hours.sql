-- Goals during a visit's execution: the execution wizard's page shows the visit's goals (CommunicationGoalView, presentation type 133, fed with the execution's Communication) where a tap on a goal marks it realized or not. Visit 163400 of 'Wizyta z celem' (approved, so its planned goals can be marked) has both goals planned.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (163400, 160200, 160200, 2, 133, 163400)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163400, 160201, 10, '600px', null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (163400, 10, 163400)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (163400, 10, 163400, 163400)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, FieldTypeEntityId, FieldTypeEntityElementId, TargetEntityElementId, TargetMapping) values (163400, 10, 163400, 160200, 160200, 143, 1, null, 0, 5, null, null, 143, null), (163401, 10, 163400, 160200, 160200, 143, 3, 'Communication', 1, 5, -102, 142, 143, 'Communication')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd, IsApproved) values (163400, 163000, 160001, 160001, 1, 1, '2026-01-02 08:00:00.000', 1, 'Cele do realizacji', '2039-05-06 09:00:00.000', '2039-05-06 10:00:00.000', 1)
go
insert into dbo_CommunicationActualGoal (CommunicationActualGoalId, CommunicationGoalId, CommunicationId, IsAccomplished, IsPlanned) values (163400, 163000, 163400, null, 1), (163401, 163001, 163400, null, 1)
go
-- The goal list (CommunicationGoalListExtension, OriginalId 11177): an attribute list (columns, so the execution wizard becomes a container with columns) of the visit's goals, read by the execution's CommunicationId, with their saved realization; it is hidden for visits whose definition offers no goal.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (163420, 163420, 'select ag.CommunicationActualGoalId as Id, g.Name as Name, case ag.IsAccomplished when 1 then ''Zrealizowany'' when 0 then ''Niezrealizowany'' else ''Nieoznaczony'' end as DisplayValue from dbo_CommunicationActualGoal ag join dbo_CommunicationGoal g on g.CommunicationGoalId = ag.CommunicationGoalId where ag.CommunicationId = @CommunicationId order by g.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (163420, 163420, '@CommunicationId', 142, 'CommunicationId', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (163420, 163420, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (163420, 160200, 160200, 11177, 162, 11177, 163420)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163420, 160201, 11, '600px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163421, 13, -108, 163420, 'Realizacja celów')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (163420, 10, 163420)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (163420, 10, 163420, 163420)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, FieldTypeEntityId, FieldTypeEntityElementId, TargetEntityElementId, TargetMapping) values (163420, 10, 163420, 160200, 160200, 143, 1, null, 0, 5, null, null, 143, null), (163421, 10, 163420, 160200, 160200, 143, 3, 'Communication', 1, 5, -102, 142, 143, 'Communication'), (163422, 10, 163420, 160200, 160200, 142, 3, 'CommunicationId', 2, 5, -103, null, 142, 'CommunicationId')
go
update frm_Container set HasComponentWithColumns = 1 where ContainerId = 160200
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 163420, 163420, 160200)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (163420, -108, 163420)
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (163420, 1, 'Name', 'Cel'), (163421, 1, 'DisplayValue', 'Realizacja'), (163422, 8, 'Id', 'Id')
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, Format) values (163420, 163420, -130, 163420, 1, 0, 0, 0, 300, 40, 1, null), (163421, 163420, -130, 163421, 2, 0, 0, 0, 300, 40, 1, null), (163422, 163420, -130, 163422, 3, 1, 0, 0, 0, 0, 1, null)
go
-- A visit's hours: 'Godziny wizyty' on the visit card (160803) opens the hour panel (container 163410, CommunicationHourChangePanelExtension, OriginalId 91348) with the visit; its range picker (OriginalId 91349) starts at the planned hours, and its bottom buttons (OriginalId 91401) 'Zapisz godziny' set the visit's start and end on its planned days, save it (Persist) and close the panel done; 'Anuluj' closes it aborted (command 162300), which ends the command run that opened it (at a visit's start: no execution wizard).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (163401, 160803, 160803, 3, 3, 163401)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163401, 160804, 20, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163401, 13, -108, 163401, 'Godziny wizyty'), (163410, 118, -108, 163410, 'Godziny wizyty'), (163412, 280, -108, 163412, 'Zapisz godziny'), (163413, 284, -108, 163412, 'Anuluj')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (163401, 6, 163401, 163401), (163412, 72, 163412, 163412)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (163402, 6, 163401, 160803, 5, 1, 142, 0, 1, 0, 160804), (163412, 72, 163412, 163410, 5, 1, 142, 0, 1, 0, 163410)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (163401, 1, 0, 163410, 163410, 2, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, EntityId, EntityOperationMapping) values (163412, 3, 0, 142, 'Persist'), (162300, 4, 1, null, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (163401, 163401, 6, 163401, 160803, 0), (163412, 163412, 72, 163412, 163410, 0), (163413, 160208, 72, 163412, 163410, 1), (163414, 162300, 78, 163412, 163410, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (163410, 163410, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (163410, 163410, 163410, 91348, 1, 91348), (163411, 163410, 163410, 2, 93, 91349), (163412, 163410, 163410, 2, 120, 91401)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163410, null, 0, null, null), (163411, 163410, 0, '600px', null), (163412, 163410, 1, null, null)
go
-- The hour panel at a visit's start: a visit of 'Wizyta zaległa' (definition 163430) planned days before today is historical (app parameter 197: how many days back a visit may still be carried out) and its hours are set by hand (198 = 1), both for that definition only. The visit is seeded 'Niezrealizowana' (160005), out of the 'Wizyta' list whose rows other areas' tests count, until its test plans it again on the server (160001); then its UIShowTimeChangeDialog is 1 on the visit card: 'Rozpocznij wizytę' (3275) starts the execution on the card's visit itself (CommunicationExecutionRepository's 'Communication' key), so that the hour panel, opened with it in place of the execution wizard, sets the hours of the visit that the wizard, opened once they are saved, carries on.
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (163430, 1, 'Wizyta zaległa', 'WZ', 160001, 160001)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (163430, 163430, 160001, 1)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (163430, 163430, 160005, 160001, 1, 1, '2026-01-02 08:00:00.000', 1, 'Wizyta zaległa', '2026-10-20 09:00:00.000', '2026-10-20 10:00:00.000')
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (163431, 1, 'Dni realizacji wizyt przeszłych'), (163432, 1, 'Ręczne godziny realizacji wizyty')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (197, 163431, 0), (198, 163432, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId, ContextEntityElementId) values (163431, 197, 160001, 163430), (163432, 198, 160001, 163430)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163431, 163431, 285, 163431, '3650'), (163432, 163432, 285, 163432, '1')
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, DataRequestEntityId) values (163430, 160805, 160803, 143, 'Communication', 142)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (163430, 163401, 6, 160805, 160803, 0), (163431, 160003, 6, 160805, 160803, 1)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (163430, 1, 163430, 142, 'UIShowTimeChangeDialog', 0, '1'), (163431, 1, 163431, 142, 'UIShowTimeChangeDialog', 0, '1')
go
