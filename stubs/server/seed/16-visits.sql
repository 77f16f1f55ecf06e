-- Visits, tasks, calendar, planner and car events (issue 16). The dashboard button 'Wizyty' (component 160099) opens the area's window 160000; its button 'Nowa wizyta' creates a Communication (entity 142) of definition 160001 and opens the communication wizard (container 160100, CommunicationWizardExtension 3058).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160099, 34, 34, 3, 3, 160099)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160099, 1, 16, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160099, 13, -108, 160099, 'Wizyty')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160099, 1, 0, 160000, 160000, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160099, 160099, 6, 160099, 34, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160000, 160000, 0), (160100, 160100, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160000, 160000, 160000, 1, 1, 160000), (160001, 160000, 160000, 3, 3, 160001)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160000, null, 0, null, null), (160001, 160000, 0, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160000, 45, -108, 160000, '1'), (160001, 13, -108, 160001, 'Nowa wizyta')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160001, 6, 160001, 160001)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (160001, 160001, 160000, 142, 'CommunicationDefinitionId', 3, '160001')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160001, 160001, 160000, 142, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160001, 160001, 160000, 142, 'CommunicationDefinitionId', 142, 'CommunicationDefinitionId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160001, 1, 0, 160100, 160100, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160001, 160001, 6, 160001, 160000, 0)
go
-- The communication wizard: the planned start and end (CommunicationDatePlannedExtension, OriginalId 3174), the subject and the customer. Its first action puts the communication it was opened with (static data) among the entities to save, which binds the fields below to it.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, ConnectedSecondaryEntityFieldMapping) values (160100, 160100, 160100, 3058, 79, 3058, 0, null, null, null), (160101, 160100, 160100, 160101, 80, 160101, 0, null, null, null), (160102, 160100, 160100, 2, 93, 3174, 1, -103, 'DatePlannedStart', 'DatePlannedEnd'), (160103, 160100, 160100, 2, 10, 160103, 1, -103, 'Subject', null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160100, null, 0, null, null), (160101, 160100, 0, null, null), (160102, 160101, 0, '400px', '50px'), (160103, 160101, 1, '400px', '50px')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (118, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160100, 118, -108, 160101, 'Termin'), (160104, 118, -108, 160100, 'Nowa wizyta')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160100, 57, 160100)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160100, 57, 160100, 160100)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (160100, 57, 160100, 160100, 5, 1, 142, 0, 1, 0, 160100)
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (160001, 1, 'Wizyta handlowa', 'WH', 160001, 160001)
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (160001, 142)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (160001, 'Zaplanowana', 160001), (160002, 'W realizacji', 160001), (160003, 'Zrealizowana', 160001), (160004, 'Odrzucona', 160001), (160005, 'Niezrealizowana', 160001)
go
-- Status markers (1 New, 23 Default, 19 CanDelete, 7 InProgress, 4 Executed, 5 Realized, 3 Rejected, 8 NotRealized) and the transitions of the visit workflow.
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (160001, 160001, 1), (160002, 160001, 23), (160003, 160001, 19), (160004, 160002, 7), (160005, 160003, 4), (160006, 160003, 5), (160007, 160004, 3), (160008, 160005, 8)
go
insert into dbo_StatusWorkflow (StatusWorkflowId, StatusWorkflowDefinitionId, SourceStatusId, DestinationStatusId) values (160001, 160001, 160001, 160002), (160002, 160001, 160002, 160003), (160003, 160001, 160001, 160004), (160004, 160001, 160001, 160005), (160005, 160001, 160002, 160001)
go
-- Id pools of the device for the tables this area writes: the app takes new row ids from 165000..169999 (ids 160000..164999 are seeded rows).
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 100 from SynchTable where Name in ('dbo_Communication', 'dbo_CommunicationStep', 'dbo_CommunicationStepElement', 'dbo_CommunicationTask', 'dbo_CommunicationTaskExecution', 'dbo_CommunicationLack', 'dbo_CommunicationActualGoal', 'dbo_Task', 'dbo_CarEvent', 'dbo_GeolocationLog', 'dbo_Coordinates')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 160000 + TableId, TableId, 165000, 169999, 0 from SynchTable where Name in ('dbo_Communication', 'dbo_CommunicationStep', 'dbo_CommunicationStepElement', 'dbo_CommunicationTask', 'dbo_CommunicationTaskExecution', 'dbo_CommunicationLack', 'dbo_CommunicationActualGoal', 'dbo_Task', 'dbo_CarEvent', 'dbo_GeolocationLog', 'dbo_Coordinates')
go
-- Customers of this area (party role type 160001), each with its party.
insert into dbo_PartyType (PartyTypeId, Name, Description, IsPerson) values (160001, 'Firma', 'Organizacja', 0)
go
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId) values (160001, 'Klient', 1)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (160001, 160001, 160001), (160002, 160001, 160002), (160003, 160001, 160003)
go
insert into dbo_OrganizationName (OrganizationNameId, Name, PartyId, ValidFrom) values (160001, 'Sklep Pod Lipami', 160001, '2020-01-01 00:00:00.000'), (160002, 'Hurtownia Zefir', 160002, '2020-01-01 00:00:00.000'), (160003, 'Apteka Centralna', 160003, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity, PrimaryAddressGeoStreet) values (160001, 160001, 160001, 1, 'Sklep Pod Lipami', 'Lipy', 0, 'Poznań', 'Lipowa 1'), (160002, 160001, 160002, 1, 'Hurtownia Zefir', 'Zefir', 0, 'Poznań', 'Wiatrowa 5'), (160003, 160001, 160003, 1, 'Apteka Centralna', 'Apteka', 0, 'Gniezno', 'Rynek 2')
go
-- The customer choice of the visit wizard (PartyRoleChoiceListInCommunicationWizardExtension, OriginalId 3062; ComponentExtensionProvider picks most extensions by OriginalId): a combo box over stored query 160001, bound to the visit's CustomerPartyRoleId, filled by its first Refresh.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160001, 160001, 'select PartyRoleId as Id, Name, PrimaryAddressGeoCity as City from dbo_PartyRole where PartyRoleTypeId = 160001 and IsHistorical = 0', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160001, 160001, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (160104, 160100, 160100, 3062, 24, 3062, 160001, 1, -103, 'CustomerPartyRoleId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160104, 160101, 2, '400px', '50px')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (87, 3), (88, 3), (181, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160105, 87, -108, 160104, 'Name'), (160106, 88, -108, 160104, 'Id'), (160107, 181, -108, 160104, 'Klient')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160104, 10, 160104)
go
-- A sales visit may not overlap another sales visit of the same person (ActivityRestrictionManager; 140 = CommunicationDefinition).
insert into dbo_ActivityDefinitionOverlapRestriction (Entity1Id, Entity1ElementId, Entity2Id, Entity2ElementId) values (140, 160001, 140, 160001)
go
