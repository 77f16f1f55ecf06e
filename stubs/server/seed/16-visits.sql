-- Visits, tasks, calendar, planner and car events. The dashboard button 'Wizyty' (component 160099) opens the area's window 160000; its button 'Nowa wizyta' creates a Communication (entity 142) of definition 160001 and opens the communication wizard (container 160100, CommunicationWizardExtension 3058).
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
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (345200, 118, -108, 160000, 'Wizyty')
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
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160100, null, 0, null, null), (160101, 160100, 0, null, null), (160102, 160101, 0, '400px', '80px'), (160103, 160101, 1, '400px', '80px')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (118, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160100, 118, -108, 160101, 'Termin'), (160104, 118, -108, 160100, 'Nowa wizyta')
go
-- The captions of the planned start and end and of the subject (LabelText 181), each above its field in the component's height, which holds both.
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344201, 181, -108, 160102, 'Termin wizyty'), (344202, 181, -108, 160103, 'Temat')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160100, 57, 160100)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160100, 57, 160100, 160100)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (160100, 57, 160100, 160100, 5, 1, 142, 0, 1, 0, 160100)
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId, AllowSystemReminders) values (160001, 1, 'Wizyta handlowa', 'WH', 160001, 160001, 1)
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
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 100 from SynchTable where Name in ('dbo_Communication', 'dbo_CommunicationStep', 'dbo_CommunicationStepElement', 'dbo_CommunicationTask', 'dbo_CommunicationTaskExecution', 'dbo_CommunicationLack', 'dbo_CommunicationActualGoal', 'dbo_Task', 'dbo_CarEvent', 'dbo_GeolocationLog', 'dbo_Coordinates', 'dbo_PartyAddress', 'dbo_UserActivityTimeLog')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 160000 + TableId, TableId, 165000, 169999, 0 from SynchTable where Name in ('dbo_Communication', 'dbo_CommunicationStep', 'dbo_CommunicationStepElement', 'dbo_CommunicationTask', 'dbo_CommunicationTaskExecution', 'dbo_CommunicationLack', 'dbo_CommunicationActualGoal', 'dbo_Task', 'dbo_CarEvent', 'dbo_GeolocationLog', 'dbo_Coordinates', 'dbo_PartyAddress', 'dbo_UserActivityTimeLog')
go
-- Customers of this area (party role type 160001), each with its party.
insert into dbo_PartyType (PartyTypeId, Name, Description, IsPerson) values (160001, 'Firma', 'Organizacja', 0)
go
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId) values (160001, 'Klient odwiedzany', 1, 150000)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (160001, 160001, 160001, 160004, null), (160002, 160001, 160002, 160005, 160002), (160003, 160001, 160003, 160006, 160003)
go
insert into dbo_OrganizationName (OrganizationNameId, Name, PartyId, ValidFrom) values (160001, 'Kiosk Pod Kasztanem', 160001, '2020-01-01 00:00:00.000'), (160002, 'Hurtownia Zefir', 160002, '2020-01-01 00:00:00.000'), (160003, 'Apteka Centralna', 160003, '2020-01-01 00:00:00.000'), (160004, 'Kiosk', 160001, '2020-01-01 00:00:00.000'), (160005, 'Zefir', 160002, '2020-01-01 00:00:00.000'), (160006, 'Apteka', 160003, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity, PrimaryAddressGeoStreet) values (160001, 160001, 160001, 1, 'Kiosk Pod Kasztanem', 'Kiosk', 0, 'Poznań', 'Lipowa 1'), (160002, 160001, 160002, 1, 'Hurtownia Zefir', 'Zefir', 0, 'Poznań', 'Wiatrowa 5'), (160003, 160001, 160003, 1, 'Apteka Centralna', 'Apteka', 0, 'Gniezno', 'Rynek 2')
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of Hurtownia Zefir and Apteka Centralna, with the city and street that each role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, Street, City, Address, ValidFrom) values (160002, 'Wiatrowa 5', 'Poznań', 'Poznań, Wiatrowa 5', '2020-01-01 00:00:00.000'), (160003, 'Rynek 2', 'Gniezno', 'Gniezno, Rynek 2', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (160002, 160002, 38, 160002, 0, 'Siedziba'), (160003, 160003, 38, 160003, 0, 'Siedziba')
go
-- The customer choice of the visit wizard (PartyRoleChoiceListInCommunicationWizardExtension, OriginalId 3062; ComponentExtensionProvider picks most extensions by OriginalId): a combo box over stored query 160001, bound to the visit's CustomerPartyRoleId, filled by its first Refresh; it lists this area's customers and the customer the visit was made for (as the nearby map's point does).
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160001, 160001, 'select PartyRoleId as Id, Name, PrimaryAddressGeoCity as City from dbo_PartyRole where (PartyRoleTypeId = 160001 or PartyRoleId = @CustomerPartyRoleId) and IsHistorical = 0', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (304100, 160001, '@CustomerPartyRoleId', 142, 'CustomerPartyRoleId', 3, 0, 0, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304100, 160104, 10, 304100)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304100, 304100, 160100, 160100, 142, 3, 'CustomerPartyRoleId', 0, 5, 142, 'CustomerPartyRoleId')
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160001, 160001, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (160104, 160100, 160100, 3062, 24, 3062, 160001, 1, -103, 'CustomerPartyRoleId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160104, 160101, 2, '400px', '80px')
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
-- Carrying out a visit: 'Realizuj wizytę' loads the CommunicationExecution (entity 143, by the CommunicationId chosen in the combo box of the user's own planned visits (OwnerPartyRoleId, the global @UserPartyRoleId, as the calendar reads it)) and opens the execution wizard (container 160200, CommunicationExecutionWizardExtension, OriginalId 3083), whose buttons run the execution's business actions (CommandType 3).
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160002, 160002, 'select c.CommunicationId as Id, pr.Name || '' '' || substr(c.DatePlannedStart, 1, 10) as Name from dbo_Communication c join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId where c.OwnerPartyRoleId = @UserPartyRoleId and exists (select 1 from dbo_StatusMarker sm where sm.StatusId = c.CommunicationStatusId and sm.StatusMarkerDefinitionId in (1, 7)) order by c.DatePlannedStart', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (306001, 160002, '@UserPartyRoleId', 33, 'Id', 3, 0, 1, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160002, 160002, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (160002, 160000, 160000, 2, 24, 160002, 160002), (160003, 160000, 160000, 3, 3, 160003, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160002, 160000, 1, '500px', '80px'), (160003, 160000, 2, '300px', '50px')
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
-- The chosen visit is loaded first (entity 142, its CommunicationId from the combo box), then its execution by its id and on that visit itself (CommunicationExecutionRepository's 'Communication' key, as the card's start), only while no reminder mechanism locks the visit (UIShouldShowRemainder: a Lock holds a visit not in progress yet; one in progress goes on): a condition of the entity creation (EntityDataProcessor.canCreateEntity) and of the command that opens the wizard. With no visit chosen, or a locked one, the button does nothing.
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160030, 160003, 160000, 142, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160030, 160003, 160000, 142, 'CommunicationId', 142, 'CommunicationId', 1)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (160030, 6, 160003, 160000, 1, 3, 142, 'UIShouldShowRemainder', 142, 'UIShouldShowRemainder', 0, 0, 0, 160002)
go
update frm_ComponentEntityCreation set ConditionComponentDataRequestId = 160030, ConditionValue = 'true' where ComponentEntityCreationId = 160003
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, DataRequestEntityId) values (160031, 160003, 160000, 143, 'Communication', 142)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (160030, 1, 160003, 142, 'UIShouldShowRemainder', 0, 'true')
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
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160203, 160203, 6, 160203, 160200, 0), (160204, 160204, 6, 160204, 160200, 0), (160205, 160205, 6, 160205, 160200, 0), (160206, 160208, 6, 160205, 160200, 1), (160207, 160206, 6, 160206, 160200, 0), (160208, 160208, 6, 160206, 160200, 1), (160209, 163230, 6, 160207, 160200, 0), (160210, 160208, 6, 160207, 160200, 1)
go
-- In a review the buttons that finish or reject the visit are disabled (rule set 347201 of 16-review.sql: enabled while the execution's UIIsReview is 0).
update frm_Component set EnabledRuleSetId = 347201 where ComponentId in (160205, 160206, 160207)
go
-- The visit's content: one content definition with two steps.
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (160001, 160001, 160001, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (160001, 160001, 'Rozmowa z klientem', 'Ustalenia', 1, 1, 0), (160002, 160001, 'Przegląd półki', 'Ekspozycja', 2, 1, 0)
go
-- Car events: 'Zdarzenie samochodowe' creates a CarEvent (entity 326) and opens its panel (container 160300, CarEventWizardExtension, OriginalId 29675): the event type (choosing it loads the previous odometer), the odometer and a comment; Zapisz validates and saves.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160004, 160000, 160000, 3, 3, 160004)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160004, 160000, 3, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160007, 13, -108, 160004, 'Zdarzenie samochodowe')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160004, 6, 160004, 160004)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160004, 160004, 160000, 326, 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160004, 1, 0, 160300, 160300, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160004, 160004, 6, 160004, 160000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160300, 160300, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160003, 160003, 'select CarEventTypeId as Id, Name from dbo_CarEventType where IsActive = 1', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160003, 160003, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (160300, 160300, 160300, 2, 144, 29675, null, 0, null, null), (160301, 160300, 160300, 2, 24, 160301, 160003, 1, -103, 'CarEventTypeId'), (160302, 160300, 160300, 2, 27, 160302, null, 1, -103, 'Odometer'), (160303, 160300, 160300, 2, 10, 160303, null, 1, -103, 'Comment')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344207, 1, -108, 160300, '-15064012')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160300, null, 0, null, null), (160301, 160300, 0, '400px', '80px'), (160302, 160300, 1, '400px', '80px'), (160303, 160300, 2, '400px', '80px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160300, 118, -108, 160300, 'Zdarzenie samochodowe'), (160301, 87, -108, 160301, 'Name'), (160302, 88, -108, 160301, 'Id'), (160303, 181, -108, 160301, 'Typ zdarzenia'), (160305, 181, -108, 160302, 'Licznik'), (160306, 181, -108, 160303, 'Komentarz'), (160307, 45, -108, 160300, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160300, 57, 160300), (160301, 10, 160301)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160300, 57, 160300, 160300)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (160300, 57, 160300, 160300, 5, 1, 326, 0, 1, 0, 160300)
go
insert into dbo_CarEventType (CarEventTypeId, Name, IsActive, RequiresOdometer, CarEventStereotypeId) values (160001, 'Tankowanie', 1, 1, null), (160002, 'Wymiana auta', 1, 1, 1)
go
insert into dbo_CarEvent (CarEventId, CarEventTypeId, Comment, CreateDate, EventDate, Odometer, UserPartyRoleId) values (160001, 160001, 'Stan początkowy', '2026-01-02 08:00:00.000', '2026-01-02 08:00:00.000', 12000, 1)
go
-- Parameters at company level (ParameterDefinitionLevelType 0): 11 GPS timeout (ms, as UserLocationManager schedules it), 12 and 13 the largest accepted accuracy of a fix (m), 14 the largest distance from the stored coordinate still correct (m); 21 where a task's creation date comes from (-2910: its visit's start; here the task's own).
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (160011, 1, 'Limit czasu GPS'), (160012, 1, 'Dokładność lokalizacji'), (160013, 1, 'Dokładność weryfikacji'), (160014, 1, 'Odległość weryfikacji'), (160021, 1, 'Data utworzenia zadania')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (11, 160011, 0), (12, 160012, 0), (13, 160013, 0), (14, 160014, 0), (21, 160021, 0)
go
insert into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (160001, 0, 100)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (160011, 11, 160001), (160012, 12, 160001), (160013, 13, 160001), (160014, 14, 160001), (160021, 21, 160001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160011, 160011, 285, 160011, '10000'), (160012, 160012, 285, 160012, '100'), (160013, 160013, 285, 160013, '100'), (160014, 160014, 285, 160014, '500'), (160021, 160021, 285, 160021, '0')
go
-- Configured entity operations: after Communication.persist a stored SQL statement (repository type 6) notes who planned the visit in its Content; after CommunicationExecution.finishAndBlock a script (type 10, run by the JavaScript engine) writes the number of steps into the visit's Outcome.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, RepositoryTypeId, Query, IsDynamic) values (160010, 160010, 6, 'update dbo_Communication set Content = ''Zaplanował: '' || (select Name from dbo_PartyRole where PartyRoleId = @OwnerPartyRoleId) where CommunicationId = @CommunicationId', 0), (160011, 160011, 10, 'var steps = mobileTouch.executeScalar("select count(1) from dbo_CommunicationStep where CommunicationId = @CommunicationId"); mobileTouch.executeNonQuery("update dbo_Communication set Outcome = ''Zakończona, kroków: " + steps + "'' where CommunicationId = @CommunicationId");', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (160010, 160010, '@CommunicationId', 142, 'CommunicationId', 3, 0, 0, 0), (160011, 160010, '@OwnerPartyRoleId', 142, 'OwnerPartyRoleId', 3, 0, 0, 0), (160012, 160011, '@CommunicationId', 143, 'CommunicationId', 3, 0, 0, 0)
go
insert into frm_EntityOperationExtension (EntityOperationExtensionId, EntityOperationEntityMapping, EntityOperationExtensionTypeId, EntityOperationTypeMapping, InSeparateTransaction, Ordinal, RepositoryId) values (160010, 'Communication', 3, 'Persist', 0, 0, 160010), (160011, 'CommunicationExecution', 3, 'FinishAndBlock', 0, 0, 160011)
go
-- CRM tasks: 'Nowe zadanie' creates a Task (entity 55) of definition 160001 and opens its panel (container 160400): title, customer (OriginalId 2882) and the employee who does it (CRMTaskCreatorEmployeeListExtension, OriginalId 1374), priority, planned range and reminder.
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (160010, 1, 160010)
go
insert into dbo_PersonName (PersonNameId, PartyId, GivenName, FamilyName, ValidFrom) values (160010, 160010, 'Ewa', 'Zielińska', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (160010, 11, 160010, 1, 'Ewa Zielińska', 'EZ', 0)
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (160002, 55)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (160011, 'Nowe', 160002), (160012, 'Wykonane', 160002), (160013, 'Odrzucone', 160002)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (160011, 160011, 1), (160012, 160011, 23), (160013, 160011, 19), (160014, 160012, 4), (160015, 160012, 5), (160016, 160013, 3)
go
insert into dbo_StatusWorkflow (StatusWorkflowId, StatusWorkflowDefinitionId, SourceStatusId, DestinationStatusId) values (160011, 160002, 160011, 160012), (160012, 160002, 160011, 160013)
go
insert into dbo_TaskDefinition (TaskDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId, AllowSystemReminders) values (160001, 1, 'Zadanie CRM', 'ZC', 160011, 160002, 1)
go
insert into dbo_TaskPriority (TaskPriorityId, Name, Description) values (160001, 'Normalny', 'Zwykły termin'), (160002, 'Pilny', 'Na dziś')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160004, 160004, 'select PartyRoleId as Id, Name from dbo_PartyRole where PartyRoleTypeId = 11 and IsHistorical = 0', 0), (160005, 160005, 'select TaskPriorityId as Id, Name from dbo_TaskPriority', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160004, 160004, 'Id'), (160005, 160005, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160005, 160000, 160000, 3, 3, 160005)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160005, 160000, 4, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160008, 13, -108, 160005, 'Nowe zadanie')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160005, 6, 160005, 160005)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (160005, 160005, 160000, 55, 'DefinitionId', 3, '160001')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160005, 160005, 160000, 55, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160005, 160005, 160000, 55, 'DefinitionId', 55, 'DefinitionId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160005, 1, 0, 160400, 160400, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160005, 160005, 6, 160005, 160000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160400, 160400, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, ConnectedSecondaryEntityFieldMapping) values (160400, 160400, 160400, 2, 144, 160400, null, 0, null, null, null), (160401, 160400, 160400, 2, 10, 160401, null, 1, -103, 'Title', null), (160402, 160400, 160400, 2, 24, 2882, 160001, 1, -103, 'CustomerPartyRoleId', null), (160403, 160400, 160400, 2, 24, 1374, 160004, 1, -103, 'OwnerId', null), (160404, 160400, 160400, 2, 24, 160404, 160005, 1, -103, 'PriorityId', null), (160405, 160400, 160400, 2, 93, 160405, null, 1, -103, 'DatePlannedStart', 'DatePlannedEnd')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344208, 1, -108, 160400, '-15064012')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160400, null, 0, null, null), (160401, 160400, 0, '400px', '80px'), (160402, 160400, 1, '400px', '80px'), (160403, 160400, 2, '400px', '80px'), (160404, 160400, 3, '400px', '80px'), (160405, 160400, 4, '400px', '80px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160400, 118, -108, 160400, 'Zadanie CRM'), (160401, 45, -108, 160400, '1'), (160402, 181, -108, 160401, 'Tytuł'), (160403, 87, -108, 160402, 'Name'), (160404, 88, -108, 160402, 'Id'), (160405, 181, -108, 160402, 'Klient zadania'), (160407, 87, -108, 160403, 'Name'), (160408, 88, -108, 160403, 'Id'), (160409, 181, -108, 160403, 'Wykonawca'), (160411, 87, -108, 160404, 'Name'), (160412, 88, -108, 160404, 'Id'), (160413, 181, -108, 160404, 'Priorytet')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344203, 181, -108, 160405, 'Termin zadania')
go
-- The task's reminder, as the visit wizard's: the reminder times (stored query 305001) bound to the task's SystemReminderTimeId; definition 160001 allows reminders (AllowSystemReminders), so a saved task of the user planned ahead sets its alarm that many minutes before its planned start (TaskEvent).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (160406, 160400, 160400, 2, 24, 160406, 305001, 1, -103, 'SystemReminderTimeId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160406, 160400, 5, '400px', '80px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160415, 87, -108, 160406, 'Name'), (160416, 88, -108, 160406, 'Id'), (160417, 181, -108, 160406, 'Przypomnienie')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160406, 10, 160406)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160400, 57, 160400), (160402, 10, 160402), (160403, 10, 160403), (160404, 10, 160404)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160400, 57, 160400, 160400)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (160400, 57, 160400, 160400, 5, 1, 55, 0, 1, 0, 160400)
go
-- Rejecting a task: the new tasks in the 'Zadanie' list, 'Odrzuć zadanie' loads the chosen Task and runs its business action reject, whose body is left to configuration: an Instead operation (SQL) gives the task its workflow's Rejected status (marker 3).
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160006, 160006, 'select t.TaskId as Id, trim(t.Title) || '' '' || ifnull(pr.Name, '''') as Name from dbo_Task t left join dbo_PartyRole pr on pr.PartyRoleId = t.CustomerPartyRoleId where exists (select 1 from dbo_StatusMarker sm where sm.StatusId = t.TaskStatusId and sm.StatusMarkerDefinitionId = 1) order by t.TaskId', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160006, 160006, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (160006, 160000, 160000, 2, 24, 160006, 160006), (160007, 160000, 160000, 3, 3, 160007, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160006, 160000, 5, '500px', '80px'), (160007, 160000, 6, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160009, 87, -108, 160006, 'Name'), (160010, 88, -108, 160006, 'Id'), (160011, 181, -108, 160006, 'Zadanie'), (160012, 644, -108, 160006, '1'), (160013, 13, -108, 160007, 'Odrzuć zadanie')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160006, 10, 160006)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (160006, 160006, 160005, 10, 0), (160007, 160006, 160007, 10, 1)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (160006, 160006, 6), (160007, 160007, 6)
go
-- The list reloads when a task is saved (RefreshEntityId 141, TaskActivity, what a saved task reports), as a task made in a visit's survey.
update frm_Component set RefreshEntityId = 141 where ComponentId = 160006
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (160006, 160006, 55, 'TaskId', 'Id')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160007, 6, 160007, 160007)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (160007, 6, 160007, 160000, 1, 3, 55, 'TaskId', 55, 'TaskId', 0, 1, 0, 160006)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160007, 160007, 160000, 55, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160007, 160007, 160000, 55, 'TaskId', 55, 'TaskId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, EntityId, EntityOperationMapping) values (160007, 3, 0, 55, 'Reject')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160007, 160007, 6, 160007, 160000, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, RepositoryTypeId, Query, IsDynamic) values (160012, 160012, 6, 'update dbo_Task set TaskStatusId = (select s.StatusId from dbo_Status s join dbo_TaskDefinition td on td.StatusWorkflowDefinitionId = s.StatusWorkflowDefinitionId join dbo_StatusMarker sm on sm.StatusId = s.StatusId and sm.StatusMarkerDefinitionId = 3 where td.TaskDefinitionId = dbo_Task.TaskDefinitionId) where TaskId = @TaskId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (160013, 160012, '@TaskId', 55, 'Id', 3, 0, 0, 0)
go
insert into frm_EntityOperationExtension (EntityOperationExtensionId, EntityOperationEntityMapping, EntityOperationExtensionTypeId, EntityOperationTypeMapping, InSeparateTransaction, Ordinal, RepositoryId) values (160012, 'Task', 2, 'Reject', 0, 0, 160012)
go
-- Location checks: 'Mój dom' loads the user's party role (1) and opens window 160500 with it; there 'Zapisz lokalizację domu' (UserHouseGeolocalizationButtonExtension, OriginalId 65616, its data the window's party role) asks, reads a fix and saves it as the user's home coordinate (dbo_Coordinates, linked to the user's party by dbo_PartyAddress of entity 48).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160008, 160000, 160000, 3, 3, 160008)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160008, 160000, 7, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160015, 13, -108, 160008, 'Mój dom')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160008, 6, 160008, 160008)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (160008, 160008, 160000, 33, 'Id', 3, '1')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160008, 160008, 160000, 33, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160008, 160008, 160000, 33, 'Id', 33, 'Id', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160009, 1, 0, 160500, 160500, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160011, 160009, 6, 160008, 160000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160500, 160500, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160500, 160500, 160500, 1, 1, 160500), (160501, 160500, 160500, 3, 3, 65616)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160500, null, 0, null, null), (160501, 160500, 0, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160500, 45, -108, 160500, '1'), (160501, 13, -108, 160501, 'Zapisz lokalizację domu')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160501, 6, 160501, 160501)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (160501, 6, 160501, 160500, 5, 1, 33, 0, 1, 0, 160500)
go
-- Car events of the day begin (stereotype 2) and day end (3) types verify the fix against the home coordinate (GeolocationDefinition type 2, execution point 4 CarEvent, configured per CarEventType, entity 323): day begin before the event is saved (mode 4, a warning on a mismatch), day end in the background (mode 3). Both always apply: availability 'Zawsze' and a rule set that is true.
insert into dbo_CarEventType (CarEventTypeId, Name, IsActive, RequiresOdometer, CarEventStereotypeId) values (160003, 'Początek dnia', 1, 1, 2), (160004, 'Koniec dnia', 1, 1, 3)
go
-- 'Początek dnia' and 'Koniec dnia' create a car event of that type (which prepares its location check) and open the car event panel; the check runs on the click, before the panel opens.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160009, 160000, 160000, 3, 3, 160009), (160010, 160000, 160000, 3, 3, 160010)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160009, 160000, 8, '300px', '50px'), (160010, 160000, 9, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160016, 13, -108, 160009, 'Początek dnia'), (160017, 13, -108, 160010, 'Koniec dnia')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160009, 6, 160009, 160009), (160010, 6, 160010, 160010)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (160009, 160009, 160000, 326, 'CarEventTypeId', 3, '160003'), (160010, 160010, 160000, 326, 'CarEventTypeId', 3, '160004')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160009, 160009, 160000, 326, 1), (160010, 160010, 160000, 326, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160009, 160009, 160000, 326, 'CarEventTypeId', 326, 'CarEventTypeId', 0), (160010, 160010, 160000, 326, 'CarEventTypeId', 326, 'CarEventTypeId', 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160012, 160004, 6, 160009, 160000, 0), (160013, 160004, 6, 160010, 160000, 0)
go
insert into dbo_ActionDefinitionAvailability (ActionDefinitionAvailabilityId, Name, SatisfyConditions) values (160001, 'Zawsze', 1)
go
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (160001, 6, '1')
go
insert into frm_RuleSet (RuleSetId, Name) values (160001, 'Zawsze')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (160001, 160001, 160001)
go
insert into dbo_GeolocationDefinition (GeolocationDefinitionId, ActionDefinitionAvailabilityId, AvailabilityRuleSetId, GeolocationConfigurationPackageId, GeolocationModeId, GeolocationTypeId, Name) values (160001, 160001, 160001, 160001, 4, 2, 'Weryfikacja początku dnia'), (160002, 160001, 160001, 160002, 3, 2, 'Weryfikacja końca dnia')
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (160001, 160001, 309, '2020-01-01 00:00:00.000', null), (160002, 160002, 309, '2020-01-01 00:00:00.000', null)
go
insert into dbo_GeolocationConfigurationPackageElement (GeolocationConfigurationPackageElementId, EntityId, EntityElementId, GeolocationConfigurationPackageId, GeolocationExecutionPointId) values (160001, 323, 160003, 160001, 4), (160002, 323, 160004, 160002, 4)
go
-- The activity calendar: 'Kalendarz' opens window 160600, the Calendar control as the window's own component (presentation type 26, CalendarExtension, OriginalId 1953, which reads the window's global data) over stored query 160020: the logged user's visits with the columns the calendar's views read (priority 2, normal: the day and week views draw each bubble in its blue).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160011, 160000, 160000, 3, 3, 160011)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160011, 160000, 10, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160018, 13, -108, 160011, 'Kalendarz')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160010, 1, 0, 160600, 160600, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160014, 160010, 6, 160011, 160000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160600, 160600, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160020, 160020, 'select c.CommunicationId as Id, 0 as ColumnLevel, substr(c.DatePlannedStart, 1, 10) as TaskDate, c.DateCreated, null as CalendarBigIconId, 142 as EntityTypeId, c.CommunicationDefinitionId as TypeId, 142 as Type, c.DatePlannedStart as StartDate, c.DatePlannedEnd as EndDate, c.DatePlannedStart, c.DatePlannedEnd, 0 as IsAllDayEvent, cd.ActivityStereotypeId, null as InBusinessHours, 2 as Priority, 0 as Completed, pr.Name as Header, c.Subject as Description, pr.Name as Context, pr.PrimaryAddressGeoCity as Address, null as SecondHeader, 164900 as BigIconId, 164900 as SmallIconId from dbo_Communication c join dbo_CommunicationDefinition cd on cd.CommunicationDefinitionId = c.CommunicationDefinitionId join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId where c.OwnerPartyRoleId = ifnull(@PartyRoleId, @UserPartyRoleId) and c.DatePlannedStart is not null union all select t.TaskId, 0, substr(t.DatePlannedStart, 1, 10), t.DateCreated, null, 55, t.TaskDefinitionId, 55, t.DatePlannedStart, t.DatePlannedEnd, t.DatePlannedStart, t.DatePlannedEnd, 0, td.ActivityStereotypeId, null, 2, 0, ifnull(pr.Name, t.Title), t.Title, pr.Name, pr.PrimaryAddressGeoCity, null, 164901, 164901 from dbo_Task t join dbo_TaskDefinition td on td.TaskDefinitionId = t.TaskDefinitionId left join dbo_PartyRole pr on pr.PartyRoleId = t.CustomerPartyRoleId where t.OwnerPartyRoleId = ifnull(@PartyRoleId, @UserPartyRoleId) and t.DatePlannedStart is not null order by 9', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160020, 160020, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (160600, 160600, 160600, 2, 26, 1953, 160020)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160600, null, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160600, 10, 160600)
go
-- The calendar's two action bar buttons, 'Kopiuj/Przenieś' and 'Nowa aktywność' (CalendarView ~1650-1657), take their icons from the window's attributes IconCopyMove 350 and IconAdd 221 (ComponentCalendarViewMediator ~257-277, read from frm_BinaryData): plain #455A64 rounded squares with the white words copy and new.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (221, 3), (350, 3)
go
insert into frm_BinaryData (BinaryDataId, Data, Scale) values (160601, X'89504e470d0a1a0a0000000d4948445200000040000000400806000000aa6971de000006c84944415478daed9b7b5054d71dc73f775916d95d1eba20198df250148258c44740500c66c5c4186d6d3ac668da619876349d74a669a74e939976d2d74cdbe9633a539b0e9a442b89769489a86958570b18b249201aac6ea2314a3110b28280cb6319dded1fbb7b96cb731b3a3929bbdfbfce39f777cefdfebef777cf397bcffe142680795b5932b00ed808e4018913f5910c076003aa806a4b4579f378c6ca388ee701fb804cd91e4d1276a0d452516e0b4a00f3b6323db007785236f3ff315e0676592acafbc614c0bcadcc8457b12f7b987f5e38804c4b4579c708017c4ffefa14767ea80829fe48d00cb9f0e710701e9f8f7bfc1505c484f7966c665f30f22d15e5367f04ec93cd4602f60128be75feba6c369290a2c1bbc90955acd3e0dde1852a366af06e6f4315791a4263e91b0b899ac98ff1ff8db000b209c8465800d90464232c806c02b21116403601d9080b209b806c8405904d4036425e006db0864bb3b378b8783599f353898f8d61c035c8a78e9b345eb8c4de578fa86c57dfbf8cf56b0a494f998bc1a0a7afbf9f8f9b6f505d5b8ff54d1b1e8f47d83eb2b688a74bb703d0e374b2e37bbb7972cb268af297136734d2d2d6c6e1aa37385dffb6e8b373c756beba7e2d00e72edaf9d12f7fa7baff9687cd7ce7896f00d0dafe19dffafeb39313e0e9d2ed3cb2b648d566d46a996f984bdadc7b85008aa2b07b57190fac5ca1b28d351ac9c9ca20272b83c215b9fcec8f7bb87bd73d924c4404bffef1332c9c972adad2e6ce61f75365c4c51aa9fc871580aa5367d85c528ca228e4dc974152a289768738eb60d5f2a5a25c5d5b3fae6f13be028f9a1f5039dfd9d5cd6bd5a73958799cfac6f3dcb97b37a0fc436695f3173eb8ccdf8e56d178e1a2685bb93487c7376d18f55efae868d25393b19eb571cc72861ea7535c2bdbfa75669a660070a3ad9df3973e10a297ac2e1076a6e9f164a6a701e0f178b09e1df54830f808786c438928b73b3ad8f9ecf3387b03c76bf7242688b23f2c019aec97f9e12f7e2bc2fdf967be4b5eee5700d85c52ccc1cae3aa57c18f3fbd54c1096b0d0027ac35fce5573f4151142223b51417e4f1eab193de28b0fc932559de73db7545051c385a85c7e3a170792e8aa2f8387c48fbcd0ec6c3b81130233e8ea44493a857be6155390ff0a9e3a6503ed1f784004e0f7bd7ad6f069e44acd1c8aca4d1bfc49daa0b9ccf5c6bf984abcd2da29e9e9a2ccaf58de7b9d9790b8099a6192c59e415a37045aeb0a9ae9df8ac675c01628c0655bddde7ec68301af4aa7a57cf6d55fd5677cf307bc38831fa0706700d0e8ed9cfa08f1665b7dbcdc93375a2bebea890b8d818b217a60330e07271f6ddc6c90970dbd9abaa272598c6b41d1e19f1b131aafaf4b8d861f6bd23c6889e368d289d6ecc7ebd7dfdaa6b274fd78a3968e5b21cd61715a0d1785daa7be73dfa075c9313a0b3ab5b35bb6e2a29563d85a1a274dceac2d1d129da8b0bf2c4bb08b0b620f0f5bdfbb693d676c7a8f734afca17e5d439b399973c47d4af5c53ffd9a3b3ab9bfa867300e82223d9b1e55171cd5237feecef47c4bcecdc9f8e67e076bb5991930d408cc18079553e49092632e6a7b1f1c135ecfae6565e79cd3b3169140d4b1767798549349173df42921213787cd343620c804355afd364bf0cc082b414ee5fb2585c5bb67811b3ef99c99245997cfb89c798161505c09d3b77f8c3de0323a2a0bbc7c9bad52bbdce444400f05947277b0e1c0a4a80095781639633a4dc3b8b0dbea5d0343d9ecd2581d9deed0eace7475eb7b0202d8535f9cb01c8ce584076c602d578f58de7c54c3e1cbd7dfd5c6d6ee1c1c2fc11d7f61e3a3aea8cfebefd439a3f692579f62cd176aaeead515798d130610400bc7dae09fb471f1315a5c3a08f46a78b64c0e5a2a5ad1deb591beffdeb92b0ad7ba7917fb7b661d04763d0eb89d46ae9ebefc7fed1550e1c39c68b872b71bb03e48646c080cbc553cffd9c289d8ea40413ba482dd76fb4f2d78abf73c25a3b263f8da25145d8efcbf7d3e3ec251804bd156e68ba4843d3c5a06c6b6c0dd4d81a821d5a05d7e0202f1c3ccc0b070f07dda7a5b54d942f5db9ca8db6f6a0fb062dc0970d5aad96acf479c4180d6cff5ae07cf7f8a99aff6e1cd98e7c5ec41a0dfce6b91fa8daae5c6b56fd689ad2020c4557cf6dde7dff02e5af1c514dcac140316f2b0b6eba9ca208f90f2261016413908db000b209c8465800d90464232c806c02b2a1c1fbfff95085438337c1285461d3e0cdae0a555469806ad92c24a25ae3cbabb3cb662201764b4579b37f152895cd46024ac1b70cfa920af7cb66f405e2657f22e5d07dc04e4263497400bbfc1521802f8f2e738a8be04f9c14e778aa9da02fa332056f9ae954c37ebc0993aad39570f2f444bda77afafc7f0031e43695a4fedf190000000049454e44ae426082', 1), (160602, X'89504e470d0a1a0a0000000d4948445200000040000000400806000000aa6971de000005444944415478daed9b6b6c935518c77fed1ab676dd50261b22635bbb8daddb18974d0628573775c2305ec20431ba2c04482441a231f2c1a85fc498a83181189b11204ef0c20c203a1abec8c52172d91c1bed2e14f0ca9c10186bbb5bfdf0b6873603b615dcc1f5fd274dcf7bdef39cfc9f7f9ff39cd3be7d340c80c265e5494011b0182800c60e6423196d400db007d86fabb49ebbd560cd2d1c2f002a804cd91edd261a81325ba5b5665002142e2b37009b81176433bfc3d80aacb1555a3b6f2a40e1b2f23814c5eef6300f156d40a6add2dade4f00df27ef1cc1ce078a90ec8f046dc08d4d61e03c3e1f37fb2f342012de8fb2990d3366da2aad35fe08a890cd46022a0034be7dde299b8d24246b510e39e18a222dca092f5cb1588b72bc0d571468098fadef6618abbdfd39fedf5005904d403654016413900d5500d904644315403601d95005904d403654016413908db0174037d8818b16ce656dd9f3005ce9e860f9cbaff1dc922778e4e1998c191dcb1f17ff66c7eeefb01d3c7243fb59d3a750bc600ee9a6648cd1063a5d2eec2d4ebea93ec0b1da7a316e9229998fdfd900404f4f0f4f96afa5abbb1b80775f5fc7b41c0b001bdefb48d83d535cc4cae5cf02506f6fe695b737de7901828c2222d8f8c67a2c6966d197387e1cafae7a09b7c7c3c19f8e8b7e8d46c3fa952f52346756d01cb14623f9b9d9e4e766b363f73e2a765601d0e43c4fa7cb8541af47a7d3916e4aa2dede8c46a32133cd24ecb3d2538500d99352457f5da37d48be84b4040c7a3d963433bf9c7170e4f829bc5eafb8f7747161d0d825450b84f39eae6eb6efdac35b1f6ce2b3aabdf4f4f602505a52cc8ca99301e8ebeba3dede1ce4288069e204f45151d7fb039cf68f094580902200e0cbbdd57cfaf95700942d7d8ad292c701484f490a1a172848c5ceafa9fafe0000877f3e498c319a92c2f9009414cee7e8c93a9f130e1e9c9213e49cfffd6ac735628cd1649853d04544302e7e2ca3636300e8e9ede5b4a3659804f8b65ab49b9de7af4fa8d311396a149eae2ee2eebd8784fbe2c4bdd52b4a59bda2f486f3a5264f14edda804fd1926e46a3d10801aa7f38cca28573898a8cc49c94882929518c75b438f174750dc98f909680cbede1f295abe2badb97a4c4a45ae591a331da30e839a30d7ad16e3a7b0e97db0d28b962c2fd0922e4eb1a1dd85bce029035292d68fdd70e31fc21c408e8ee0976b82f200704a2e35ad093683eb46ee3787dc38d270d98c29f07f273b3019857904f7cdc18bc5e2f0d8e1632cc29e45a32c84a4fc51c1001758d8e21fbf29f9e03da2f5de662fb3fe27a5a8e85bfdadafbbda24645322e3ef8c7e9c064b6e4d105005cf8fd4fae7474506f6f02607a4e26e313143b65fd370f44a91f42ce0183c5ae7d3656ad580ac09c1979bcb92e8243c74ee0727b7820219ebcdc2ca65832d8f24515b50d67845d6038c71a8d00c2c186a656bc5e2f06fdf565e36875e2f678ee3e01aaaa0f604a4a145be1ecbca9ccce9b3aa09d92073ce8a322459f5f804e978bb3177ec3347182b8174af80f8b005eaf97f73fd9c2a16327786cde43649853888d31e2767b68bf7499d6f3bf72f4641d474fd505d9f5f6f671dad14cdee4ac7e02f8dbc1020c3d0182f274d81b92e50841d87f195205904d403654016413900d5500d904644315403601d95005904d403654016413900d2dcaffe7c3156d5a9402a370458d16a5ba2a5cb1470bec97cd4222f66b7d75758db2994840a3add27acebf0b94c966230165e0db067d4585db64331a466cf51752069e0356131e5b621bb0c67f2104f0d5d1658e7011fc8593e2995dd049d05751998c52663ad2b00da560b23db0532d9e1ec87aa497cfff0ba4ddc0d89c5b28870000000049454e44ae426082', 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160602, 350, -108, 160600, '160601'), (160603, 221, -108, 160600, '160602')
go
-- 'Pokaż na mapie' in the calendar's menu (ShowOnMap 124) opens the route map (window 229000 of 22-maps.sql, as its dashboard button does) with the range the calendar shows (its component data: the Period and the NearbyClients' WeekModeOn, which the map's panel reads, NearbyClientsMapExtension.setupControls) and the nearby and suggested layers off (CalendarExtension ~516-521).
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160610, 124, 160610, 160600)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (160610, 160610, 160600, 160600, -127, 3, 'StartDate', 0, 7, -127, 'StartDate'), (160611, 160610, 160600, 160600, -127, 3, 'EndDate', 0, 7, -127, 'EndDate'), (160612, 160610, 160600, 160600, -196, 3, 'WeekModeOn', 0, 7, -196, 'WeekModeOn')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160610, 1, 0, 229000, -1, 9, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160610, 160610, 124, 160600, 160600, 0)
go
-- 'Nowa aktywność' (NewEvent 44: the calendar's 'new' in the action bar, or 'Nowa aktywność' on an empty slot pressed in the day view) hands the chosen day or slot (the Period that ComponentCalendarViewMediator ~163-173 puts in the calendar's static data, kept as chosen: Communication.CurrentPlannedDate 0) to the activity type choice (window 160620: TaskTypeSelectView 137 as the window's own component, ActivityTypeChooseListExtension, OriginalId 15867, over stored query 160620: the visit definitions of the area's workflow). A tap on a type creates a visit of it planned from the Period's start to its end (with none, the visit's own length) and opens the visit wizard (160100); its save closes the choice, and the calendar reloads (RefreshEntityId 141, TaskActivity, what a saved visit reports).
update frm_Component set RefreshEntityId = 141 where ComponentId = 160600
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160620, 44, 160620, 160600), (160621, 6, 160621, 160620)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (160620, 160620, 160600, 142, 'CurrentPlannedDate', 3, '0')
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (160620, 160620, 160600, 160600, -127, 3, 'StartDate', 0, 5, -127, 'StartDate'), (160621, 160620, 160600, 160600, -127, 3, 'EndDate', 0, 5, -127, 'EndDate'), (160622, 160621, 160620, 160620, 142, 3, 'CommunicationDefinitionId', 0, 1, 142, 'CommunicationDefinitionId'), (160623, 160621, 160620, 160620, -127, 3, 'StartDate', 0, 5, -127, 'StartDate'), (160624, 160621, 160620, 160620, -127, 3, 'EndDate', 0, 5, -127, 'EndDate')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160620, 1, 0, 160620, 160620, 2, 0), (160621, 1, 0, 160100, 160100, 2, 0), (160622, 4, 2, null, null, null, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160620, 160620, 44, 160600, 160600, 0), (160621, 160621, 6, 160620, 160620, 0), (160622, 160622, 6, 160620, 160620, 1)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160620, 160620, 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160620, 160620, 'select CommunicationDefinitionId as Id, Name from dbo_CommunicationDefinition where StatusWorkflowDefinitionId = 160001 and ActivityStereotypeId = 1 order by Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160620, 160620, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (160620, 160620, 160620, 15867, 137, 15867, 160620)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160620, null, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160620, 87, -108, 160620, 'Name'), (160621, 88, -108, 160620, 'Id'), (160622, 181, -108, 160620, 'Nowa aktywność')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160620, 10, 160620)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (160620, 160620, 142, 'CommunicationDefinitionId', 'Id')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160621, 160621, 160620, 142, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160621, 160621, 160620, 142, 'CommunicationDefinitionId', 142, 'CommunicationDefinitionId', 0), (160622, 160621, 160620, 142, 'DatePlannedStart', -127, 'StartDate', 0), (160623, 160621, 160620, 142, 'DatePlannedEnd', -127, 'EndDate', 0)
go
-- Today's list: 'Dzisiaj' opens window 160700, a list (ActivityListForTodayExtension, OriginalId 74405) over stored query 160700: the logged user's (global PartyRole.Id) visits planned for today, with the columns the extension reads.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160710, 160000, 160000, 3, 3, 160710)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160710, 160000, 11, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160710, 13, -108, 160710, 'Dzisiaj'), (160700, 45, -108, 160700, '1'), (160701, 118, -108, 160700, 'Aktywności na dziś')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160710, 1, 0, 160700, 160700, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160710, 160710, 6, 160710, 160000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160700, 160700, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (160700, 160700, 160700, 1, 1, 160700, null), (160701, 160700, 160700, 74405, 60, 74405, 160700)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344007, 13, -108, 160701, 'Wizyty na dziś')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160700, null, 0, null, null), (160701, 160700, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (160701, 160701, 10)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160700, 160700, 'select c.CommunicationId as ActivityId, 142 as EntityId, c.CommunicationDefinitionId as ActivityDefinitionId, 1 as ColumnLevel, pr.Name as Title, cd.Name as SectionTitle, substr(c.DatePlannedStart, 12, 5) as DateStartShort, null as IconId, null as PriorityIconId, null as CarEventOdometer, null as CarEventTime, null as LastReplicationTime from dbo_Communication c join dbo_CommunicationDefinition cd on cd.CommunicationDefinitionId = c.CommunicationDefinitionId join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId where c.OwnerPartyRoleId = @OwnerPartyRoleId and date(c.DatePlannedStart) = date(''now'', ''localtime'') order by c.DatePlannedStart', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (160700, 160700, '@OwnerPartyRoleId', 33, 'Id', 3, 0, 1, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160700, 160700, 'ActivityId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (160700, 'Title', 'Klient', 1), (160701, 'DateStartShort', 'Godzina', 1), (160702, 'SectionTitle', 'Rodzaj', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (160700, -108, 160701)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 160701, 160700, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (160700, 160700, -130, 160700, 0, 1, 300, 40, 0, 0, 0), (160701, 160700, -130, 160701, 1, 1, 300, 40, 0, 0, 0), (160702, 160700, -130, 160702, 2, 1, 300, 40, 0, 0, 0)
go
-- Another employee's calendar: the user supports Ewa Zielińska (relationship type 1, which PartyRelationshipRepository reads), who has a visit of her own. 'Przełącz pracownika' in the calendar (action SwitchEmployee 112) hands the calendar's ContainerProperties to the employee list (window 160800, EmployeeListExtension, OriginalId 41640); choosing one writes her id and name into it and closes the list; the calendar's query reads that id (the logged user's own when none).
insert or ignore into dbo_PartyRelationshipType (PartyRelationshipTypeId, Name, ClientSideName, SupplierSideName) values (1, 'Przełożony', 'Podwładny', 'Przełożony')
go
insert into dbo_PartyRelationship (PartyRelationshipId, PartyRelationshipTypeId, ClientRoleId, SupplierRoleId) values (160800, 1, 160010, 1)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, Subject, DatePlannedStart, DatePlannedEnd) values (160800, 160001, 160001, 160002, 160010, 'Wizyta Ewy', '2033-03-10 09:00:00.000', '2033-03-10 10:00:00.000')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160800, 112, 160800, 160600)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (160800, 112, 160800, 160600, 5, 1, -200, 0, 0, 0, 160600)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160800, 1, 0, 160800, 160800, 2, 0), (160801, 4, 2, null, null, null, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160800, 160800, 112, 160600, 160600, 0), (160801, 160801, 12, 160801, 160800, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160800, 160800, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (160800, 160800, 160800, 1, 1, 160800, null), (160801, 160800, 160800, 41640, 60, 41640, 160800)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344008, 13, -108, 160801, 'Pracownicy do wyboru')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160800, null, 0, null, null), (160801, 160800, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160800, 45, -108, 160800, '1'), (160801, 118, -108, 160800, 'Pracownicy')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (160801, 160801, 10)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160800, 160800, 'select pr.PartyRoleId, pr.Name from dbo_PartyRelationship prs join dbo_PartyRole pr on pr.PartyRoleId = prs.ClientRoleId where prs.SupplierRoleId = @SupplierRoleId and prs.PartyRelationshipTypeId = 1 and pr.PartyRoleTypeId = 11 order by pr.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (160800, 160800, '@SupplierRoleId', 33, 'Id', 3, 0, 1, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160800, 160800, 'PartyRoleId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (160800, 'Name', 'Pracownik', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (160800, -108, 160801)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 160801, 160800, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (160800, 160800, -130, 160800, 0, 1, 600, 40, 0, 0, 0)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (160800, 160600, 160600, 10, 160801, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (160800, 160800, 112)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, FieldTypeEntityId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (160801, 160600, 160801, 160600, -200, 'PartyRoleId', 3, 5, -103, 0, 0, 0, -200, 'PartyRoleId')
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (160801, 160020, '@PartyRoleId', -200, 'PartyRoleId', 3, 0, 0, 0), (160802, 160020, '@UserPartyRoleId', 33, 'Id', 3, 0, 1, 0)
go
go
-- The location check at visit start: visits of 'Wizyta handlowa' go to the customer's geographic address (AddressTypeEntityId 38); the Kiosk Pod Kasztanem's has a stored coordinate. 'Karta wizyty' loads the visit chosen in the 'Wizyta' list and opens window 160803 with it; its 'Rozpocznij wizytę' (CommunicationReviewStartButtonExtension, OriginalId 3275) checks the fix against that coordinate (GeolocationDefinition 160803: type 2, mode 4, a warning on a mismatch, execution point 1 StartOfCommunication, configured for the visit's definition, entity 140) before the execution wizard opens.
update dbo_CommunicationDefinition set AddressTypeEntityId = 38 where CommunicationDefinitionId = 160001
go
insert into dbo_Coordinates (CoordinatesId, Latitude, Longitude, Ratio) values (160803, 52.4100, 16.9300, 1)
go
insert into dbo_AddressGeo (AddressGeoId, Street, HouseNumber, City, Address, CoordinatesId, ValidFrom) values (160803, 'Lipowa', '1', 'Poznań', 'Poznań, Lipowa 1', 160803, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (160803, 160001, 38, 160803, 0, 'Siedziba')
go
update dbo_Party set PrimaryGeoAddressId = 160803 where PartyId = 160001
go
-- A customer of this area loads its geographic addresses (address type 1, Geo, as PartyRepository reads the role type's possible types), its primary one the default: a visit's reminder shows it on the map and navigates there.
insert or ignore into dbo_PartyRoleTypePossibleAddressType (PartyRoleTypeId, AddressTypeId) values (160001, 1)
go
insert into dbo_GeolocationDefinition (GeolocationDefinitionId, ActionDefinitionAvailabilityId, AvailabilityRuleSetId, GeolocationConfigurationPackageId, GeolocationModeId, GeolocationTypeId, Name) values (160803, 160001, 160001, 160803, 4, 2, 'Weryfikacja rozpoczęcia wizyty')
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (160803, 160803, 309, '2020-01-01 00:00:00.000', null)
go
insert into dbo_GeolocationConfigurationPackageElement (GeolocationConfigurationPackageElementId, EntityId, EntityElementId, GeolocationConfigurationPackageId, GeolocationExecutionPointId) values (160803, 140, 160001, 160803, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160803, 160000, 160000, 3, 3, 160803)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160803, 160000, 12, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160803, 13, -108, 160803, 'Karta wizyty'), (160804, 13, -108, 160805, 'Rozpocznij wizytę'), (160805, 45, -108, 160804, '1')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160803, 6, 160803, 160803), (160805, 6, 160805, 160805)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (160803, 6, 160803, 160000, 1, 3, 142, 'CommunicationId', 142, 'CommunicationId', 0, 1, 0, 160002), (160805, 6, 160805, 160803, 5, 1, 142, null, null, null, 0, 1, 0, 160804)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160803, 160803, 160000, 142, 0), (160805, 160805, 160803, 143, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160803, 160803, 160000, 142, 'CommunicationId', 142, 'CommunicationId', 1), (160805, 160805, 160803, 143, 'CommunicationId', 142, 'CommunicationId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160803, 1, 0, 160803, 160803, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160803, 160803, 6, 160803, 160000, 0), (160805, 160003, 6, 160805, 160803, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160803, 160803, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160804, 160803, 160803, 1, 1, 160804), (160805, 160803, 160803, 3, 3, 3275)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160804, null, 0, null, null), (160805, 160804, 0, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (346309, 118, -108, 160804, 'Karta wizyty')
go
-- The sync lock refuses a start: the card's panel takes its visit as the window's entity (SetEntitiesToPersist), which binds 'Rozpocznij wizytę' (Autobinding, the button's Enabled) to the visit's ExecutionAvailable (Communication.isExecutionAvailable: 0 while a reminder mechanism locks, among its other conditions).
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160804, 57, 160804)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160804, 57, 160804, 160804)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (160804, 57, 160804, 160803, 5, 1, 142, 0, 1, 0, 160804)
go
update frm_Component set Autobinding = 1, ConnectedEntityId = -103, ConnectedEntityElementMapping = 'ExecutionAvailable' where ComponentId = 160805
go
-- Lock mode at visit start: visits of 'Wizyta kontrolna' (definition 160900, same workflow and content as 'Wizyta handlowa') are checked by GeolocationDefinition 160900 (mode 5, a mismatch refuses the start), configured for that definition only; one such visit is planned at the Kiosk Pod Kasztanem, to its address 160803 (Direction 1, ToAddressId: what the check reads).
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId, AddressTypeEntityId) values (160900, 1, 'Wizyta kontrolna', 'WK', 160001, 160001, 38)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (160900, 160900, 160001, 1)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, ToAddressId, Subject, DatePlannedStart, DatePlannedEnd) values (160900, 160900, 160001, 160001, 1, 1, '2026-01-02 08:00:00.000', 1, 160803, 'Kontrola kiosku', '2037-05-04 09:00:00.000', '2037-05-04 10:00:00.000')
go
insert into dbo_GeolocationDefinition (GeolocationDefinitionId, ActionDefinitionAvailabilityId, AvailabilityRuleSetId, GeolocationConfigurationPackageId, GeolocationModeId, GeolocationTypeId, Name) values (160900, 160001, 160001, 160900, 5, 2, 'Blokada rozpoczęcia kontroli')
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (160900, 160900, 309, '2020-01-01 00:00:00.000', null)
go
insert into dbo_GeolocationConfigurationPackageElement (GeolocationConfigurationPackageElementId, EntityId, EntityElementId, GeolocationConfigurationPackageId, GeolocationExecutionPointId) values (160900, 140, 160900, 160900, 1)
go
-- The location check at survey creation: 'Ankieta wizyty' on the visit card creates a survey of 'Ankieta wizyty' (definition 160950: one optional text question) for the card's visit and its customer, then opens it in the survey window (346). Creating it prepares the check against the visit's address (GeolocationDefinition 160950: mode 4, a warning on a mismatch, execution point 2 CreateSurvey, configured for that survey definition, entity 166); the check runs on the click, before the window opens, and its log is written when the survey is saved. A visit to the Kiosk Pod Kasztanem is planned for it.
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, ToAddressId, Subject, DatePlannedStart, DatePlannedEnd) values (160950, 160001, 160001, 160001, 1, 1, '2026-01-02 08:00:00.000', 1, 160803, 'Ankieta w kiosku', '2038-06-07 09:00:00.000', '2038-06-07 10:00:00.000')
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (160950, 162)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (160950, 'Nowa', 160950), (160951, 'Wykonana', 160950)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (160950, 160950, 1), (160951, 160950, 23), (160952, 160951, 5)
go
insert into dbo_StatusWorkflow (StatusWorkflowId, StatusWorkflowDefinitionId, SourceStatusId, DestinationStatusId) values (160950, 160950, 160950, 160951)
go
insert into dbo_SurveyDefinition (SurveyDefinitionId, Name, ShortName, ActionDefinitionAvailabilityId, IsUserSurvey, SurveyExecutionLevelId, StatusId, StatusWorkflowDefinitionId, ActionMultiplicityModeId) values (160950, 'Ankieta wizyty', 'Wizyta', 160001, 0, 2, 1, 160950, 3)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (160950, 160950, 166, '2020-01-01 00:00:00', '2099-12-31 00:00:00'), (160951, 160951, 309, '2020-01-01 00:00:00.000', null)
go
insert into dbo_SurveyPageDefinition (SurveyPageDefinitionId, SurveyDefinitionId, Name, Sequence, SurveyElementSaveModeId) values (160950, 160950, 'Wizyta', 1, 1)
go
insert into dbo_SurveySectionDefinition (SurveySectionDefinitionId, SurveyPageDefinitionId, Name, Sequence, SurveyElementSaveModeId, SurveySectionPresentationModeId) values (160950, 160950, 'Uwagi', 1, 1, 1)
go
insert into dbo_SurveySectionEntryDefinition (SurveySectionEntryDefinitionId, SurveySectionDefinitionId, Name, Sequence, AttributeValueTypeId, SurveyElementSaveModeId, BarcodeScannerActionId, SurveySectionEntryAuditModeId, ScannerModeId, RequiredTransformedFormula) values (160950, 160950, 'Uwagi z wizyty', 1, 1, 1, 1, 1, 1, '=~1~0')
go
insert into dbo_GeolocationDefinition (GeolocationDefinitionId, ActionDefinitionAvailabilityId, AvailabilityRuleSetId, GeolocationConfigurationPackageId, GeolocationModeId, GeolocationTypeId, Name) values (160951, 160001, 160001, 160951, 4, 2, 'Weryfikacja ankiety wizyty')
go
insert into dbo_GeolocationConfigurationPackageElement (GeolocationConfigurationPackageElementId, EntityId, EntityElementId, GeolocationConfigurationPackageId, GeolocationExecutionPointId) values (160951, 166, 160950, 160951, 2)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160950, 160803, 160803, 3, 3, 160950)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160950, 160804, 1, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160950, 13, -108, 160950, 'Ankieta wizyty')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160950, 6, 160950, 160950)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (160950, 6, 160950, 160803, 5, 1, 142, 0, 1, 0, 160804)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (160950, 160950, 160803, 162, 'DefinitionId', 3, '160950')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160950, 160950, 160803, 162, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160950, 160950, 160803, 162, 'DefinitionId', 162, 'DefinitionId', 0), (160951, 160950, 160803, 162, 'ClientPartyRoleId', 142, 'CustomerPartyRoleId', 0), (160952, 160950, 160803, 162, 'CommunicationId', 142, 'CommunicationId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160950, 1, 0, 346, 346, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160950, 160950, 6, 160950, 160803, 0)
go
-- The logged user's activities: 'Moje aktywności' opens window 160961, a list (LoggedUserActivitiesListExtension, OriginalId 41606) over stored query 160960: the user's visits (entity 142) and the documents the user created (entity 114), each row an entity element selection (EntityElementId, TargetEntityId). A click passes the row's selection on; on a document row the extension sets PartyRoleType.UIIsNotUserTypeId to 1, and that opens the document window 160965; a visit row loads its visit and opens the visit card 160803. One document of the user is stored.
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (160960, 1)
go
insert into dbo_Document (DocumentId, DocumentNumber, CreatorPartySummaryId, OwnerPartySummaryId, CreateDate, SystemCreateDate, Remarks) values (160960, 'WZ/16/0001', 160960, 160960, '2025-06-01 10:00:00.000', '2025-06-01 10:00:00.000', 'Wydanie próbek')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160960, 160000, 160000, 3, 3, 160960)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160960, 160000, 13, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160960, 13, -108, 160960, 'Moje aktywności'), (160961, 45, -108, 160961, '1'), (160962, 118, -108, 160961, 'Moje aktywności'), (160965, 45, -108, 160965, '1'), (160966, 118, -108, 160965, 'Dokument z moich aktywności')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160960, 1, 0, 160961, 160961, 2, 0), (160961, 1, 0, 160965, 160965, 2, 0), (160962, 1, 0, 160803, 160803, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160960, 160960, 6, 160960, 160000, 0), (160961, 160961, 6, 160962, 160961, 0), (160962, 160962, 6, 160962, 160961, 1)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (160961, 1, 160961, 34, 'UIIsNotUserTypeId', 0, '1'), (160962, 1, 160962, -129, 'TargetEntityId', 0, '142')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160961, 160961, 1), (160965, 160965, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (160961, 160961, 160961, 1, 1, 160961, null), (160962, 160961, 160961, 41606, 60, 41606, 160960), (160965, 160965, 160965, 1, 1, 160965, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344009, 13, -108, 160962, 'Moje wizyty i dokumenty')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160961, null, 0, null, null), (160962, 160961, 0, null, null), (160965, null, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (160962, 160962, 10)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (160960, 160960, 'select 142 * 1000000 + c.CommunicationId as RowId, c.CommunicationId as EntityElementId, 142 as TargetEntityId, pr.Name || '' '' || substr(c.DatePlannedStart, 1, 10) as Name, c.DatePlannedStart as ActivityDate from dbo_Communication c join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId where c.OwnerPartyRoleId = @UserPartyRoleId union all select 114 * 1000000 + d.DocumentId, d.DocumentId, 114, ''Dokument '' || d.DocumentNumber, d.CreateDate from dbo_Document d join dbo_PartySummary ps on ps.PartySummaryId = d.CreatorPartySummaryId where ps.PartyRoleId = @UserPartyRoleId order by 3, 5 desc', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (160960, 160960, '@UserPartyRoleId', 33, 'Id', 3, 0, 1, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (160960, 160960, 'RowId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (160960, 'Name', 'Aktywność', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (160960, -108, 160962)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 160962, 160960, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (160960, 160960, -130, 160960, 0, 1, 600, 40, 0, 0, 0)
go
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (160960, 160962, -129, 'EntityElementId', 6, 1), (160961, 160962, -129, 'TargetEntityId', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (160960, 160962, -129, 'EntityElementId', 'EntityElementId'), (160961, 160962, -129, 'TargetEntityId', 'TargetEntityId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160962, 6, 160962, 160962)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (160962, 6, 160962, 160961, 1, 3, -129, 'EntityElementId', -129, 'EntityElementId', 0, 1, 0, 160962), (160963, 6, 160962, 160961, 1, 3, -129, 'TargetEntityId', -129, 'TargetEntityId', 0, 1, 0, 160962)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160962, 160962, 160961, 142, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160962, 160962, 160961, 142, 'CommunicationId', -129, 'EntityElementId', 1)
go
-- The location check at document creation: 'Dokument wizyty' on the visit card creates an amount document 'Wpłata z wizyty' (definition 160970, stereotype 5: a deposit into the user's cash of the visits, value inventory 160970) for the card's visit and its customer (ClientPartySummaryId holds the customer's party role id, as the document reads it), then opens the amount wizard 160975 (AmountDocumentWizardExtension, OriginalId 36646: the amount, then a summary). Creating it prepares the check against the visit's address (GeolocationDefinition 160970: mode 4, a warning on a mismatch, execution point 3 CreateDocument, configured for that document definition, entity 109); the check runs on the click, before the wizard opens, and its log is written when the document is saved.
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (160970, 109), (160971, 114)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (160970, 'Aktywna', 160970), (160971, 'Nowy', 160971)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (160970, 160970, 2), (160971, 160971, 1), (160972, 160971, 23)
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, ValueInventoryTypeId, ValueInventoryDocumentActionTypeId, ValueInventoryFromDocumentRoleTypeId, ValueInventoryLogCreationMomentId, ValueInventoryStateVerificationModeId) values (160970, 'Wpłata z wizyty', 5, 160970, 160971, 160001, 3, 160970, 2, 1, 1, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (160970, 160970, 109, '2020-01-01 00:00:00'), (160971, 160971, 309, '2020-01-01 00:00:00')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (160970, 160970, 1)
go
insert into dbo_InventoryType (InventoryTypeId, Name, EntryEntityId, DocumentDetailLevelId, IsInventoryInstanceRequired, IsNetPrice) values (160970, 'Kasa wizyt', -1, 1, 0, 0)
go
insert into dbo_InventoryTypePartyRoleAssignment (InventoryTypeId, PartyRoleTypeId) values (160970, 11)
go
insert into dbo_DocumentDefinitionInventoryUseStatus (DocumentDefinitionInventoryUseStatusId, DocumentDefinitionId, InventoryTypeId, OperationType, StatusId) values (160970, 160970, 160970, 1, 160971)
go
insert into dbo_GeolocationDefinition (GeolocationDefinitionId, ActionDefinitionAvailabilityId, AvailabilityRuleSetId, GeolocationConfigurationPackageId, GeolocationModeId, GeolocationTypeId, Name) values (160971, 160001, 160001, 160971, 4, 2, 'Weryfikacja dokumentu wizyty')
go
insert into dbo_GeolocationConfigurationPackageElement (GeolocationConfigurationPackageElementId, EntityId, EntityElementId, GeolocationConfigurationPackageId, GeolocationExecutionPointId) values (160971, 109, 160970, 160971, 3)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (160970, 160803, 160803, 3, 3, 160970)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160970, 160804, 2, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (160970, 13, -108, 160970, 'Dokument wizyty'), (160971, 181, -108, 160980, 'Kwota brutto'), (160972, 36, -108, 160980, '1'), (160973, 13, -108, 160981, 'Podsumowanie wpłaty')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (160970, 6, 160970, 160970), (160975, 57, 160975, 160975)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId, TargetEntityElementId) values (160970, 6, 160970, 160803, 5, 1, 142, 0, 1, 0, 160804, null), (160975, 57, 160975, 160975, 5, 1, 365, 0, 0, 0, 160975, 365)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (160970, 160970, 160803, 365, 'DocumentDefinitionId', 3, '160970'), (160971, 160970, 160803, 365, 'ClientPartySummaryId', 3, '160001')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (160970, 160970, 160803, 365, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (160970, 160970, 160803, 365, 'DocumentDefinitionId', 365, 'DocumentDefinitionId', 0), (160971, 160970, 160803, 365, 'ClientPartySummaryId', 365, 'ClientPartySummaryId', 0), (160972, 160970, 160803, 365, 'CommunicationId', 142, 'CommunicationId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (160970, 1, 0, 160975, 160975, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160970, 160970, 6, 160970, 160803, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (160975, 160975, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (160975, 160975, 160975, 79, 79, 36646, null, null, null), (160976, 160975, 160975, 80, 80, 36647, null, null, null), (160977, 160975, 160975, 80, 80, 160977, null, null, null), (160978, 160975, 160975, 2, 2, 160978, 1, -103, 'UIAmountInventoryTypeName'), (160979, 160975, 160975, 2, 2, 160979, 1, -103, 'UIAmountInventoryBalance'), (160980, 160975, 160975, 27, 27, 160980, 1, -103, 'GrossValue'), (160981, 160975, 160975, 2, 2, 160981, null, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (160975, null, 0, null, null), (160976, 160975, 0, null, null), (160977, 160975, 1, null, null), (160978, 160976, 0, null, null), (160979, 160976, 1, null, null), (160980, 160976, 2, '300px', null), (160981, 160977, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (160975, 57, 160975)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (36, 3)
go
-- Id pools for the rows the survey and the document of a visit create on the device.
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 100 from SynchTable where Name in ('dbo_Survey', 'dbo_SurveyPage', 'dbo_SurveySection', 'dbo_SurveySectionEntry', 'dbo_Document', 'dbo_DocumentPartySummary', 'dbo_PartySummary', 'dbo_DocumentEvent', 'dbo_InventoryEntryLog')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 160000 + TableId, TableId, 165000, 169999, 0 from SynchTable where Name in ('dbo_Survey', 'dbo_SurveyPage', 'dbo_SurveySection', 'dbo_SurveySectionEntry', 'dbo_Document', 'dbo_DocumentPartySummary', 'dbo_PartySummary', 'dbo_DocumentEvent', 'dbo_InventoryEntryLog')
go
-- Tasks from survey answers: 'Ankieta ekspozycji' on the visit card creates a survey of definition 161000 (one yes/no question) for the card's visit; its activity trigger 161000 (formula: the answer is yes) makes CRMTaskManager.generateTask build a task of definition 160001 for the survey's customer, owned by its author. 'Zapisz i zablokuj' then opens the task list window 1018 (TaskWithSurveyListRepository 704, TaskGeneratedWithSurveyExtension, OriginalId 54899): a click on the task opens its copy in the task panel 160400, whose Zapisz accepts it; 'Zatwierdź zadania' closes the list as done and the survey is saved with its accepted task.
insert into dbo_SurveyDefinition (SurveyDefinitionId, Name, ShortName, ActionDefinitionAvailabilityId, IsUserSurvey, SurveyExecutionLevelId, StatusId, StatusWorkflowDefinitionId, ActionMultiplicityModeId) values (161000, 'Ankieta ekspozycji', 'Ekspozycja', 160001, 0, 2, 1, 160950, 3)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (161000, 161000, 166, '2020-01-01 00:00:00', '2099-12-31 00:00:00')
go
insert into dbo_SurveyPageDefinition (SurveyPageDefinitionId, SurveyDefinitionId, Name, Sequence, SurveyElementSaveModeId) values (161000, 161000, 'Ekspozycja', 1, 1)
go
insert into dbo_SurveySectionDefinition (SurveySectionDefinitionId, SurveyPageDefinitionId, Name, Sequence, SurveyElementSaveModeId, SurveySectionPresentationModeId) values (161000, 161000, 'Półka', 1, 1, 1)
go
insert into dbo_SurveySectionEntryDefinition (SurveySectionEntryDefinitionId, SurveySectionDefinitionId, Name, Sequence, AttributeValueTypeId, SurveyElementSaveModeId, BarcodeScannerActionId, SurveySectionEntryAuditModeId, ScannerModeId) values (161000, 161000, 'Brak towaru na półce', 1, 4, 1, 1, 1, 1)
go
insert into dbo_ActivityTriggerDefinition (ActivityTriggerDefinitionId, SourceEntityId, SourceEntityElementId, TargetEntityId, TargetEntityElementId, ActivityTriggerOwnerModeId, ActivityStatusId, ActivityTitle, Content, TriggerTransformedFormula, ConditionMetPreviousTaskHandlingMethodId, ConditionUnmetPreviousTaskHandlingMethodId, ActivityTriggerConcernsModeId, ActivitySourceLevelId) values (161000, 166, 161000, 54, 160001, 2, 160011, 'Uzupełnić towar', 'Brak towaru na półce', '=~@161000~1', 1, 1, 1, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (161000, 160803, 160803, 3, 3, 161000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (161000, 160804, 3, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (161000, 13, -108, 161000, 'Ankieta ekspozycji')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (161000, 6, 161000, 161000)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (161000, 6, 161000, 160803, 5, 1, 142, 0, 1, 0, 160804)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (161000, 161000, 160803, 162, 'DefinitionId', 3, '161000')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (161000, 161000, 160803, 162, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (161000, 161000, 160803, 162, 'DefinitionId', 162, 'DefinitionId', 0), (161001, 161000, 160803, 162, 'ClientPartyRoleId', 142, 'CustomerPartyRoleId', 0), (161002, 161000, 160803, 162, 'CommunicationId', 142, 'CommunicationId', 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (161000, 160950, 6, 161000, 160803, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (1018, 1018, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (161001, 1018, 1018, 1, 1, 161001, null), (161002, 1018, 1018, 54899, 60, 54899, 704), (161003, 1018, 1018, 3, 3, 161003, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344010, 13, -108, 161002, 'Zadania z ankiety')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (161001, null, 0, null, null), (161002, 161001, 0, null, '300px'), (161003, 161001, 1, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (161001, 45, -108, 161001, '1'), (161002, 118, -108, 161001, 'Zadania z ankiety'), (161003, 13, -108, 161003, 'Zatwierdź zadania')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (161001, 'Title', 'Zadanie', 1), (161002, 'StateDescription', 'Stan', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (161002, -108, 161002)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 161002, 161002, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (161001, 161002, -130, 161001, 0, 1, 400, 40, 0, 0, 0), (161002, 161002, -130, 161002, 1, 1, 300, 40, 0, 0, 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (161002, 10, 161002)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (161002, 10, 161002, 161002), (161003, 6, 161003, 161002)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (161002, 10, 161002, 1018, 5, 1, 162, null, null, null, 0, 1, 0, 161001), (161003, 6, 161003, 1018, 1, 3, 55, 'Task', 55, 'Task', 0, 1, 0, 161002), (161004, 6, 161003, 1018, 1, 3, 162, 'ActivityType', 162, 'ActivityType', 0, 0, 0, 161002)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (161002, 161002, 55, 'Task', 'Task'), (161003, 161002, 162, 'ActivityType', 'ActivityType')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (161001, 1, 0, 160400, 160400, 2, 0), (161002, 4, 2, null, null, null, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (161001, 161001, 6, 161002, 1018, 0), (161002, 161002, 6, 161003, 1018, 0)
go
go
-- Copying a task: the user's task of definition 161010 planned on the 10th of the current month; the calendar's month view copies that day (CalendarEventsManager.copyDay), which copies the task into a new dbo_Task row with the day's offset.
insert into dbo_TaskDefinition (TaskDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (161010, 1, 'Zadanie z kalendarza', 'ZK', 160011, 160002)
go
insert into dbo_Task (TaskId, TaskDefinitionId, DateCreated, TaskStatusId, TaskPriorityId, Title, Content, DatePlannedStart, DatePlannedEnd, CreatorPartyRoleId, OwnerPartyRoleId, CustomerPartyRoleId, AllDay, ActivityAllDay, PlannedAllDay, ResolvedAllDay) values (161010, 161010, '2026-01-02 08:00:00.000', 160011, 160001, 'Sprawdzić gazetki', 'Gazetki promocyjne', strftime('%Y-%m-10 14:00:00.000', 'now'), strftime('%Y-%m-10 15:00:00.000', 'now'), 1, 1, 160001, 0, 0, 0, 0)
go
-- Lock mode at survey creation: 'Ankieta kontrolna' on the visit card creates a survey of 'Ankieta kontrolna' (definition 168000, the same workflow as 'Ankieta wizyty') for the card's visit and opens it in the survey window (346); GeolocationDefinition 168000 (mode 5, a mismatch refuses the creation, execution point 2 CreateSurvey) is configured for that survey definition only.
insert into dbo_SurveyDefinition (SurveyDefinitionId, Name, ShortName, ActionDefinitionAvailabilityId, IsUserSurvey, SurveyExecutionLevelId, StatusId, StatusWorkflowDefinitionId, ActionMultiplicityModeId) values (168000, 'Ankieta kontrolna', 'Kontrola', 160001, 0, 2, 1, 160950, 3)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (168000, 168000, 166, '2020-01-01 00:00:00', '2099-12-31 00:00:00'), (168001, 168000, 309, '2020-01-01 00:00:00.000', null)
go
insert into dbo_GeolocationDefinition (GeolocationDefinitionId, ActionDefinitionAvailabilityId, AvailabilityRuleSetId, GeolocationConfigurationPackageId, GeolocationModeId, GeolocationTypeId, Name) values (168000, 160001, 160001, 168000, 5, 2, 'Blokada ankiety kontrolnej')
go
insert into dbo_GeolocationConfigurationPackageElement (GeolocationConfigurationPackageElementId, EntityId, EntityElementId, GeolocationConfigurationPackageId, GeolocationExecutionPointId) values (168000, 166, 168000, 168000, 2)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (168000, 160803, 160803, 3, 3, 168000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (168000, 160804, 8, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (168000, 13, -108, 168000, 'Ankieta kontrolna')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (168000, 6, 168000, 168000)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (168000, 6, 168000, 160803, 5, 1, 142, 0, 1, 0, 160804)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (168000, 168000, 160803, 162, 'DefinitionId', 3, '168000')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (168000, 168000, 160803, 162, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (168000, 168000, 160803, 162, 'DefinitionId', 162, 'DefinitionId', 0), (168001, 168000, 160803, 162, 'ClientPartyRoleId', 142, 'CustomerPartyRoleId', 0), (168002, 168000, 160803, 162, 'CommunicationId', 142, 'CommunicationId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (168000, 1, 0, 346, 346, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (168000, 168000, 6, 168000, 160803, 0)
go
-- Copying a single task (Task.makeCopy): the user's task of definition 168100 planned at 09:00 on the 25th of the current month (the 26th when today is the 25th); the calendar's day view copies it (long press, Kopiuj) and pastes it on an empty hour of that day (long press, Wklej aktywność).
insert into dbo_TaskDefinition (TaskDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (168100, 1, 'Zadanie do skopiowania', 'ZS', 160011, 160002)
go
insert into dbo_Task (TaskId, TaskDefinitionId, DateCreated, TaskStatusId, TaskPriorityId, Title, Content, DatePlannedStart, DatePlannedEnd, CreatorPartyRoleId, OwnerPartyRoleId, CustomerPartyRoleId, AllDay, ActivityAllDay, PlannedAllDay, ResolvedAllDay) values (168100, 168100, '2026-01-02 08:00:00.000', 160011, 160001, 'Ustawić regał', 'Regał z prasą', strftime('%Y-%m-', 'now') || case strftime('%d', 'now') when '25' then '26' else '25' end || ' 09:00:00.000', strftime('%Y-%m-', 'now') || case strftime('%d', 'now') when '25' then '26' else '25' end || ' 10:00:00.000', 1, 1, 160002, 0, 0, 0, 0)
go
-- Tasks of that definition may not overlap one another of the same person (54 = TaskDefinition): a paste onto an hour that overlaps one is not offered.
insert into dbo_ActivityDefinitionOverlapRestriction (Entity1Id, Entity1ElementId, Entity2Id, Entity2ElementId) values (54, 168100, 54, 168100)
go
-- Step elements: visits of 'Wizyta z ankietą' (definition 166000) have one step 'Ankieta i wpłata' whose elements link the survey 'Ankieta z wizyty' (definition 166000, content type 3) and the amount document 'Wpłata z wizyty' (160970, content type 1); the execution wizard lists them (CommunicationExecutionElementListExtension, OriginalId 3569, over repository 202) under their filter (ElementListFilteringButtonExtension, OriginalId 4932: additional, mandatory and consumer promotion elements; shown for steps of presentation mode 1). A visit to the Hurtownia Zefir is planned for them.
insert or ignore into dbo_CommunicationContentType (CommunicationContentTypeId, Name, EntityId) values (1, 'Dokument', 109), (3, 'Ankieta', 166)
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (166000, 1, 'Wizyta z ankietą', 'WA', 160001, 160001)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (166000, 166000, 166000, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (166000, 166000, 'Ankieta i wpłata', 'Elementy', 1, 2, 0)
go
insert into dbo_CommunicationStepElementDefinition (CommunicationStepElementDefinitionId, CommunicationStepDefinitionId, CommunicationContentTypeId, EntityElementId, Name, Sequence, RefreshCommunicationContent) values (166000, 166000, 3, 166000, 'Ankieta z wizyty', 1, '0'), (166001, 166000, 1, 160970, 'Wpłata z wizyty', 2, '0')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (166000, 166000, 160001, 160002, 1, 1, '2026-01-02 08:00:00.000', 1, 'Ankieta w hurtowni', '2039-03-02 09:00:00.000', '2039-03-02 10:00:00.000')
go
insert into dbo_SurveyCatalog (SurveyCatalogId, Name) values (166000, 'Ankiety wizyt')
go
insert into dbo_SurveyDefinition (SurveyDefinitionId, Name, ShortName, ActionDefinitionAvailabilityId, IsUserSurvey, SurveyExecutionLevelId, StatusId, StatusWorkflowDefinitionId, ActionMultiplicityModeId, SurveyCatalogId, ExecutionPlaceId) values (166000, 'Ankieta z wizyty', 'Z wizyty', 160001, 0, 2, 160970, 160950, 3, 166000, 3)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (166000, 166000, 166, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000')
go
insert into dbo_SurveyPageDefinition (SurveyPageDefinitionId, SurveyDefinitionId, Name, Sequence, SurveyElementSaveModeId) values (166000, 166000, 'Hurtownia', 1, 1)
go
insert into dbo_SurveySectionDefinition (SurveySectionDefinitionId, SurveyPageDefinitionId, Name, Sequence, SurveyElementSaveModeId, SurveySectionPresentationModeId) values (166000, 166000, 'Uwagi', 1, 1, 1)
go
insert into dbo_SurveySectionEntryDefinition (SurveySectionEntryDefinitionId, SurveySectionDefinitionId, Name, Sequence, AttributeValueTypeId, SurveyElementSaveModeId, BarcodeScannerActionId, SurveySectionEntryAuditModeId, ScannerModeId, RequiredTransformedFormula) values (166000, 166000, 'Uwagi z hurtowni', 1, 1, 1, 1, 1, 1, '=~1~0')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (166000, 160200, 160200, 3569, 60, 3569, 202), (166001, 160200, 160200, 4932, 107, 4932, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344015, 13, -108, 166000, 'Elementy kroku wizyty')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (166001, 160201, 6, '500px', '50px'), (166000, 160201, 7, null, '300px')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (166000, 10, 166000)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (199, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (166001, 199, -108, 166001, '0,Dodatkowe;1,Obowiązkowe;2,Promocje'), (166002, 26, -108, 166001, '0')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (166000, 10, 166000, 166000)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (166000, 10, 166000, 160200, 5, 1, 143, 0, 1, 0, 160200)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (166000, 'Name', 'Element', 1), (166001, 'TaskName', 'Zadanie', 1), (166002, 'StatusName', 'Stan', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (166000, -108, 166000)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 166000, 166000, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (166000, 166000, -130, 166000, 0, 1, 300, 40, 0, 0, 0), (166001, 166000, -130, 166001, 1, 1, 300, 40, 0, 0, 0), (166002, 166000, -130, 166002, 2, 1, 200, 40, 0, 0, 0)
go
update frm_Container set HasComponentWithColumns = 1 where ContainerId = 160200
go
update dbo_ActionDefinitionSchedule set DateStart = '2020-01-01 00:00:00.000' where ActionDefinitionScheduleId = 160970
go
-- A tap on an element's row hands the row's activity (TaskActivity 141) and task (146), the execution and its customer (as PartyRole 33) to the list's extension, which creates or loads the survey it links; the survey window (346) opens with it.
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (166002, 6, 166002, 166000)
go
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (166000, 166000, 141, 'ActivityDefinitionEntityId', 6, 1), (166001, 166000, 141, 'ActivityDefinitionId', 6, 1), (166002, 166000, 141, 'ActivityId', 6, 1), (166003, 166000, 146, 'CommunicationTaskId', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (166000, 166000, 141, 'ActivityDefinitionEntityId', 'EntityId'), (166001, 166000, 141, 'ActivityDefinitionId', 'ActivityDefinitionId'), (166002, 166000, 141, 'ActivityId', 'ActivityId'), (166003, 166000, 146, 'CommunicationTaskId', 'CommunicationTaskId')
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (166002, 6, 166002, 160200, 1, 3, 141, 'ActivityDefinitionEntityId', 141, 'ActivityDefinitionEntityId', 0, 0, 0, 166000), (166003, 6, 166002, 160200, 1, 3, 141, 'ActivityDefinitionId', 141, 'ActivityDefinitionId', 0, 0, 0, 166000), (166004, 6, 166002, 160200, 1, 3, 141, 'ActivityId', 141, 'ActivityId', 0, 0, 0, 166000), (166005, 6, 166002, 160200, 1, 3, 146, 'CommunicationTaskId', 146, 'CommunicationTaskId', 0, 0, 0, 166000), (166006, 6, 166002, 160200, 5, 1, 143, null, null, null, 0, 1, 0, 160200), (166007, 6, 166002, 160200, 5, 3, 143, 'CommunicationCustomerPartyRoleId', 33, 'Id', 0, 0, 0, 160200)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (166000, 1, 0, 346, 346, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (166000, 166000, 6, 166000, 160200, 0)
go
-- The tap opens the survey window for a survey element's row (141 ActivityDefinitionEntityId 166) and the amount wizard 160975 for a document element's row (109), which creates the amount document of the row's definition (DocumentDefinition 109 DocumentDefinitionId) for the visit.
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (166004, 166000, 109, 'DocumentDefinitionId', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (166004, 166000, 109, 'DocumentDefinitionId', 'ActivityDefinitionId')
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (166008, 6, 166002, 160200, 1, 3, 109, 'DocumentDefinitionId', 109, 'DocumentDefinitionId', 0, 0, 0, 166000)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (166001, 1, 0, 160975, 160975, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (166001, 166001, 6, 166000, 160200, 1)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (166000, 1, 166000, 141, 'ActivityDefinitionEntityId', 0, '166'), (166001, 1, 166001, 141, 'ActivityDefinitionEntityId', 0, '109')
go
-- The deposit is realized when the amount wizard saves it (Save runs the document's ChangeStatusToRealized, then Persist: status 'Zrealizowana' of its workflow, marker 5 Realized), so the step's document element counts as done and finishing the visit keeps the document (only in-progress documents of step elements are deleted then).
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (166000, 'Zrealizowana', 160971)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (166000, 166000, 5)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (166003, 54, 166003, 160975)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId, TargetEntityElementId) values (166009, 54, 166003, 160975, 5, 1, 365, 0, 0, 0, 160975, 365)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, EntityId, EntityOperationMapping) values (166002, 3, 0, 365, 'ChangeStatusToRealized'), (166003, 3, 0, 365, 'Persist')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (166002, 166002, 54, 160975, 160975, 0), (166003, 166003, 54, 160975, 160975, 1)
go
-- A step change (Następny krok, Poprzedni krok) is announced to the window by the execution's refresh (CommunicationExecution.refresh raises the step's title and buttons), run after the move.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, EntityId, EntityOperationMapping) values (160211, 3, 0, 143, 'Refresh')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (160211, 160211, 6, 160203, 160200, 1), (160212, 160211, 6, 160204, 160200, 1)
go
-- The step's element list reloads after each step change, so that it shows the new step's elements.
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (160211, 166000, 160203, 10, 166000, 0), (160212, 166000, 160204, 10, 166000, 1)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (160211, 160211, 6), (160212, 160212, 6)
go
-- The area's window holds more buttons than a screen: they sit in a vertical scroll panel (306000) under its root.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (306000, 160000, 160000, 8, 8, 306000)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (306000, 45, -108, 306000, '1')
go
update frm_ComponentLayout set ParentComponentId = 306000 where ParentComponentId = 160000
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (306000, 160000, 0, null, null)
go
