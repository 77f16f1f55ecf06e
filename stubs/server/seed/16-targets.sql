-- Target entry while carrying out a visit: the execution wizard (container 160200) lists the visit's targets (TargetBagListView 225: the templates allowed for the visit's definition, for a customer of the template's profile related to the user), one numeric box per target bound to its TargetValue, below zero refused; the values are saved with the visit when the wizard saves it. Its Refresh, again after the wizard's start (action 57), takes the visit (entity 142) from the Communication of the wizard's execution (143). A visit of 'Wizyta z podsumowaniem' at the Market Orzeł for it, with a first value of its sales target, under the user as the app makes a visit's target (ParentEntityId 2).
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (162200, 162000, 160001, 210001, 1, 1, '2026-01-02 08:00:00.000', 1, 'Cele w markecie', '2039-05-06 09:00:00.000', '2039-05-06 10:00:00.000')
go
insert into dbo_Target (TargetId, EntityId, EntityElementId, ParentEntityId, ParentEntityElementId, TargetTemplateId, TargetTemplateName, TargetTypeName, TargetGroupSetName, TargetValue, AccomplishedValue, DateStart, DateEnd) values (162200, 142, 162200, 2, 1, 210002, 'Sprzedaż w miesiącu', 'Wartość w dokumentach', 'Wizyty sieciowe', 300, 0, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (162200, 160200, 160200, 225, 225, 162200)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (162200, 160201, 8, '400px', null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (162200, 10, 162200)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (162200, 10, 162200, 162200)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId, FieldTypeEntityId, FieldTypeEntityElementId) values (162200, 10, 162200, 160200, 5, 1, 143, null, 143, null, 0, 1, 0, 160200, null, null), (162201, 10, 162200, 160200, 5, 3, 143, 'Communication', 142, null, 0, 1, 1, 160200, -102, 142)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (162200, 162200, 160200, 10, 162200, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (162200, 162200, 57)
go
-- All targets in the summary: the summary's page also lists the targets of the visit and of its owner (CommunicationSummaryAllTargetsListExtension, OriginalId 95640, a list over stored query 162210 with the CommunicationId of the window's execution), each row with its entity (142 the visit, 2 the user).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (162210, 162100, 162100, 95640, 60, 95640, 162210)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344011, 13, -108, 162210, 'Wszystkie cele')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (162210, 162101, 1, null, '300px')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (162210, 162210, 'select t.TargetId, t.EntityId, t.TargetTemplateName, case t.EntityId when 142 then ''Wizyta'' else ''Przedstawiciel'' end as Scope, t.TargetValue, t.DateStart, t.DateEnd from dbo_Communication c join dbo_Target t on (t.EntityId = 142 and t.EntityElementId = c.CommunicationId) or (t.EntityId = 2 and t.EntityElementId = c.OwnerPartyRoleId) where c.CommunicationId = @CommunicationId order by t.EntityId desc, t.TargetTemplateName', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (162210, 162210, '@CommunicationId', 142, 'CommunicationId', 0, 1, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (162210, 162210, 'TargetId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (162210, 10, 162210)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (162210, 10, 162210, 162210)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (162210, 10, 162210, 162100, 5, 3, 143, 'CommunicationId', 142, 'CommunicationId', 0, 1, 0, 162100)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (162210, 'TargetTemplateName', 'Cel', 1), (162211, 'Scope', 'Dotyczy', 1), (162212, 'TargetValue', 'Wartość', 8), (162213, 'DateStart', 'Od', 7), (162214, 'DateEnd', 'Do', 7)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (162210, -108, 162210)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 162210, 162210, 162100)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, Format) values (162210, 162210, -130, 162210, 0, 1, 190, 40, 0, 0, null), (162211, 162210, -130, 162211, 1, 1, 120, 40, 0, 0, null), (162212, 162210, -130, 162212, 2, 1, 85, 40, 0, 0, null), (162213, 162210, -130, 162213, 3, 1, 160, 40, 0, 0, 'DT'), (162214, 162210, -130, 162214, 4, 1, 160, 40, 0, 0, 'DT')
go
