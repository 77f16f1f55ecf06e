-- Goals during a visit's execution (G2): the execution wizard's page shows the visit's goals (CommunicationGoalView, presentation type 133, fed with the execution's Communication) where a tap on a goal marks it realized or not; the list of the goals with their realization (AttributeList 162, CommunicationGoalListExtension, OriginalId 11177) shows only for visits that have goals available. Visit 163400 of 'Wizyta z celem' (approved, so its planned goals can be marked) has both goals planned.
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
