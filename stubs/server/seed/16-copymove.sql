-- Copying or moving days in the calendar: the calendar's menu item 'Kopiuj/Przenieś' (action 93, CopyMove, of the calendar component 160600) creates an ActivityModification (entity 261) for the copy (1), planned hours (1), all statuses (-3) and the user's visits of 'Wizyta handlowa' (ActivityTypeText '140_160001'), from the source day 2039-06-20 to the target day 2039-06-22, and opens its wizard (container 164300, CreateAuditCommunicationsWizardExtension 57909, whose save checks the restrictions and runs the operation): the operation (Kopiuj or Przenieś), the source days and the target day.
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (164310, 93, 164310, 160600)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (164310, 164310, 160600, 261, 'OperationId', 3, '1'), (164311, 164310, 160600, 261, 'ModifyByHourId', 3, '1'), (164312, 164310, 160600, 261, 'ActivityStatusId', 3, '-3'), (164313, 164310, 160600, 261, 'SourceDateFrom', 4, '2039-06-20 00:00:00.000'), (164314, 164310, 160600, 261, 'SourceDateTo', 4, '2039-06-20 00:00:00.000'), (164315, 164310, 160600, 261, 'ActivityTypeText', 1, '140_160001'), (164316, 164310, 160600, 261, 'TargetDate', 4, '2039-06-22 00:00:00.000')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (164310, 164310, 160600, 261, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (164310, 164310, 160600, 261, 'OperationId', 261, 'OperationId', 0), (164311, 164310, 160600, 261, 'ModifyByHourId', 261, 'ModifyByHourId', 0), (164312, 164310, 160600, 261, 'ActivityStatusId', 261, 'ActivityStatusId', 0), (164313, 164310, 160600, 261, 'SourceDateFrom', 261, 'SourceDateFrom', 0), (164314, 164310, 160600, 261, 'SourceDateTo', 261, 'SourceDateTo', 0), (164315, 164310, 160600, 261, 'ActivityTypeText', 261, 'ActivityTypeText', 0), (164316, 164310, 160600, 261, 'TargetDate', 261, 'TargetDate', 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (164300, 164300, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (164310, 1, 0, 164300, 164300, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (164310, 164310, 93, 160600, 160600, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (164300, 164300, 164300, 57909, 79, 57909, null, 0, null, null), (164301, 164300, 164300, 164301, 80, 164301, null, 0, null, null), (164302, 164300, 164300, 164302, 24, 164302, 164302, 1, -103, 'OperationId'), (164303, 164300, 164300, 46, 46, 164303, null, 1, -103, 'SourceDateFrom'), (164304, 164300, 164300, 46, 46, 164304, null, 1, -103, 'SourceDateTo'), (164305, 164300, 164300, 46, 46, 164305, null, 1, -103, 'TargetDate')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (164300, null, 0, null, null), (164301, 164300, 0, null, null), (164302, 164301, 1, '400px', '80px'), (164303, 164301, 2, '400px', null), (164304, 164301, 3, '400px', null), (164305, 164301, 4, '400px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (164300, 118, -108, 164300, 'Kopiuj/Przenieś'), (164301, 118, -108, 164301, 'Dni'), (164302, 87, -108, 164302, 'Name'), (164303, 88, -108, 164302, 'Id'), (164304, 181, -108, 164302, 'Operacja'), (164306, 181, -108, 164303, 'Od dnia'), (164307, 181, -108, 164304, 'Do dnia'), (164308, 181, -108, 164305, 'Na dzień')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (164300, 57, 164300), (164302, 10, 164302)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (164300, 57, 164300, 164300)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (164300, 57, 164300, 164300, 5, 1, 261, 0, 1, 0, 164300)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (164302, 164302, 'select 1 as Id, ''Kopiuj'' as Name union all select 2, ''Przenieś''', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (164302, 164302, 'Id')
go
-- Jan Nowak's visit of 2039-06-20 in the Kiosk Pod Kasztanem (160001), done (so not in the visit list), that he copies to 2039-06-22.
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationContentDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd, DateInitiated, DateCompleted, TaskPriorityId) values (164390, 160001, 160001, 160003, 160001, 1, 1, '2026-01-02 08:00:00.000', 1, 'Wizyta do skopiowania', '2039-06-20 09:00:00.000', '2039-06-20 10:00:00.000', '2026-01-02 09:00:00.000', '2026-01-02 10:00:00.000', 2)
go
