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
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160000, 160000, 1), (160100, 160100, 0)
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
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 100 from SynchTable where Name in ('dbo_Communication', 'dbo_CommunicationStep', 'dbo_CommunicationStepElement', 'dbo_CommunicationTask', 'dbo_CommunicationTaskExecution', 'dbo_CommunicationLack', 'dbo_CommunicationActualGoal', 'dbo_Task', 'dbo_CarEvent', 'dbo_GeolocationLog', 'dbo_Coordinates', 'dbo_UserActivityTimeLog')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 160000 + TableId, TableId, 165000, 169999, 0 from SynchTable where Name in ('dbo_Communication', 'dbo_CommunicationStep', 'dbo_CommunicationStepElement', 'dbo_CommunicationTask', 'dbo_CommunicationTaskExecution', 'dbo_CommunicationLack', 'dbo_CommunicationActualGoal', 'dbo_Task', 'dbo_CarEvent', 'dbo_GeolocationLog', 'dbo_Coordinates', 'dbo_UserActivityTimeLog')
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
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (87, 3), (88, 3), (181, 3), (644, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160105, 87, -108, 160104, 'Name'), (160106, 88, -108, 160104, 'Id'), (160107, 181, -108, 160104, 'Klient')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160104, 10, 160104)
go
-- A sales visit may not overlap another sales visit of the same person (ActivityRestrictionManager; 140 = CommunicationDefinition).
insert into dbo_ActivityDefinitionOverlapRestriction (Entity1Id, Entity1ElementId, Entity2Id, Entity2ElementId) values (140, 160001, 140, 160001)
go
-- Carrying out a visit: 'Realizuj wizytę' loads the CommunicationExecution (entity 143, by the CommunicationId chosen in the combo box of planned visits) and opens the execution wizard (container 160200, CommunicationExecutionWizardExtension, OriginalId 3083), whose buttons run the execution's business actions (CommandType 3).
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160002, 160002, 'select c.CommunicationId as Id, pr.Name || '' '' || substr(c.DatePlannedStart, 1, 10) as Name from dbo_Communication c join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId where exists (select 1 from dbo_StatusMarker sm where sm.StatusId = c.CommunicationStatusId and sm.StatusMarkerDefinitionId in (1, 7)) order by c.DatePlannedStart', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160002, 160002, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (160002, 160000, 160000, 2, 24, 160002, 160002), (160003, 160000, 160000, 3, 3, 160003, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160002, 160000, 1, '500px', '50px'), (160003, 160000, 2, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160002, 87, -108, 160002, 'Name'), (160003, 88, -108, 160002, 'Id'), (160004, 181, -108, 160002, 'Wizyta'), (160005, 13, -108, 160003, 'Realizuj wizytę'), (160006, 644, -108, 160002, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160002, 10, 160002)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (160001, 160002, 160001, 10, 0), (160002, 160002, 160003, 10, 1)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (160001, 160001, 6), (160002, 160002, 6)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160003, 6, 160003, 160003)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (160003, 6, 160003, 160000, 1, 3, 142, 'CommunicationId', 142, 'CommunicationId', 0, 1, 0, 160002)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (160002, 160002, 142, 'CommunicationId', 'Id')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160003, 160003, 160000, 143, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160003, 160003, 160000, 143, 'CommunicationId', 142, 'CommunicationId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160003, 1, 0, 160200, 160200, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160003, 160003, 6, 160003, 160000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160200, 160200, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (160200, 160200, 160200, 3083, 79, 3083, 0, null, null), (160201, 160200, 160200, 160201, 80, 160201, 0, null, null), (160202, 160200, 160200, 2, 2, 160202, 1, -103, 'UICurrentStepTitle'), (160203, 160200, 160200, 3, 3, 160203, 0, null, null), (160204, 160200, 160200, 3, 3, 160204, 0, null, null), (160205, 160200, 160200, 3, 3, 160205, 0, null, null), (160206, 160200, 160200, 3, 3, 160206, 0, null, null), (160207, 160200, 160200, 3, 3, 160207, 0, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160200, null, 0, null, null), (160201, 160200, 0, null, null), (160202, 160201, 0, '500px', '50px'), (160203, 160201, 1, '300px', '50px'), (160204, 160201, 2, '300px', '50px'), (160205, 160201, 3, '300px', '50px'), (160206, 160201, 4, '300px', '50px'), (160207, 160201, 5, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160200, 118, -108, 160200, 'Realizacja wizyty'), (160201, 118, -108, 160201, 'Kroki wizyty'), (160203, 13, -108, 160203, 'Następny krok'), (160204, 13, -108, 160204, 'Poprzedni krok'), (160205, 13, -108, 160205, 'Zakończ wizytę'), (160206, 13, -108, 160206, 'Zakończ bez blokowania'), (160207, 13, -108, 160207, 'Odrzuć wizytę')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160200, 57, 160200)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160200, 57, 160200, 160200), (160203, 6, 160203, 160203), (160204, 6, 160204, 160204), (160205, 6, 160205, 160205), (160206, 6, 160206, 160206), (160207, 6, 160207, 160207)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (160200, 57, 160200, 160200, 5, 1, 143, 0, 1, 0, 160200), (160203, 6, 160203, 160200, 5, 1, 143, 0, 1, 0, 160200), (160204, 6, 160204, 160200, 5, 1, 143, 0, 1, 0, 160200), (160205, 6, 160205, 160200, 5, 1, 143, 0, 1, 0, 160200), (160206, 6, 160206, 160200, 5, 1, 143, 0, 1, 0, 160200), (160207, 6, 160207, 160200, 5, 1, 143, 0, 1, 0, 160200)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, EntityId, EntityOperationMapping) values (160203, 3, 0, 143, 'NextStep'), (160204, 3, 0, 143, 'PreviousStep'), (160205, 3, 0, 143, 'FinishAndBlock'), (160206, 3, 0, 143, 'FinishWithoutBlocking'), (160207, 3, 0, 143, 'Reject'), (160208, 4, 2, null, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160203, 160203, 6, 160203, 160200, 0), (160204, 160204, 6, 160204, 160200, 0), (160205, 160205, 6, 160205, 160200, 0), (160206, 160208, 6, 160205, 160200, 1), (160207, 160206, 6, 160206, 160200, 0), (160208, 160208, 6, 160206, 160200, 1), (160209, 160207, 6, 160207, 160200, 0), (160210, 160208, 6, 160207, 160200, 1)
go
-- The visit's content: one content definition with two steps.
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (160001, 160001, 160001, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (160001, 160001, 'Rozmowa z klientem', 'Ustalenia', 1, 1, 0), (160002, 160001, 'Przegląd półki', 'Ekspozycja', 2, 1, 0)
go
