-- A document added during a visit: the execution wizard's page lists, under the step's elements, the document definitions that the visit's definition links (dbo_ActionDefinitionCommunication, entity 109) in the add-document list (CommunicationExecutionElementListExtension, OriginalId 3588, over stored query 162600), each row a document definition with no document yet (EntityId 109, no ActivityId, ActionButtonAvailability 0). A tap creates a document of the row's definition for the visit (CommunicationId of the execution) and its customer (PartyRole 33 Id) and opens the amount wizard 160975 with it; once it is saved, the step's refresh gives the step an element of its own for it (a document of the visit whose task no step holds). Visits of 'Wizyta z dokumentami' (definition 162600, one step without elements) link the amount document 'Wpłata dodatkowa' (definition 162600, the workflow and cash of 'Wpłata z wizyty', made in a visit only: ExecutionPlaceId 1, so that the document area's definition list, which lists places 2 and 3 outside visits, stays as its test reads it); one such visit to the Drogeria Pod Wierzbą (a customer of this file, of its own party role type, so that the planner, which lists type 160001, does not show it) is planned in 2039.
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId) values (162600, 'Klient drogerii', 1, 150000)
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity, PrimaryAddressGeoStreet) values (162600, 162600, 162600, 1, 'Drogeria Pod Wierzbą', 'Wierzba', 0, 'Poznań', 'Wierzbowa 3')
go
-- Drogeria Pod Wierzbą's party and name, which its customer card shows (Party.getNameText).
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (162600, 150000, 346101, 346102, 162600)
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of Drogeria Pod Wierzbą, with the city and street that the role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, Street, City, Address, ValidFrom) values (162600, 'Wierzbowa 3', 'Poznań', 'Poznań, Wierzbowa 3', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (162600, 162600, 38, 162600, 0, 'Siedziba')
go
insert into dbo_OrganizationName (OrganizationNameId, Name, PartyId, ValidFrom) values (346101, 'Drogeria Pod Wierzbą', 162600, '2020-01-01 00:00:00.000'), (346102, 'Wierzba', 162600, '2020-01-01 00:00:00.000')
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (162600, 1, 'Wizyta z dokumentami', 'WD', 160001, 160001)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (162600, 162600, 162600, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (162600, 162600, 'Dokumenty wizyty', 'Dokumenty', 1, 2, 0)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (162600, 162600, 160001, 162600, 1, 1, '2026-01-02 08:00:00.000', 1, 'Dokumenty w drogerii', '2039-07-14 09:00:00.000', '2039-07-14 10:00:00.000')
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, ValueInventoryTypeId, ValueInventoryDocumentActionTypeId, ValueInventoryFromDocumentRoleTypeId, ValueInventoryLogCreationMomentId, ValueInventoryStateVerificationModeId) values (162600, 'Wpłata dodatkowa', 5, 160970, 160971, 160001, 1, 160970, 2, 1, 1, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (162600, 162600, 109, '2020-01-01 00:00:00')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (162600, 162600, 1)
go
insert into dbo_DocumentDefinitionInventoryUseStatus (DocumentDefinitionInventoryUseStatusId, DocumentDefinitionId, InventoryTypeId, OperationType, StatusId) values (162600, 162600, 160970, 1, 160971)
go
insert into dbo_ActionDefinitionCommunication (ActionDefinitionCommunicationId, CommunicationDefinitionId, CommunicationStepDefinitionId, EntityElementId, EntityId) values (162600, 162600, null, 162600, 109)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (162600, 160200, 160200, 3588, 60, 3588, 162600)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344012, 13, -108, 162600, 'Dokumenty do dodania')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (162600, 160201, 12, null, '150px')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (162600, 162600, 'select d.DocumentDefinitionId, d.Name, 109 as EntityId, null as ActivityId, 0 as ActionButtonAvailability from dbo_Communication c join dbo_ActionDefinitionCommunication a on a.CommunicationDefinitionId = c.CommunicationDefinitionId and a.EntityId = 109 join dbo_DocumentDefinition d on d.DocumentDefinitionId = a.EntityElementId where c.CommunicationId = @CommunicationId order by d.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (162600, 162600, '@CommunicationId', 142, 'CommunicationId', 3, 0, 0, 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (162600, 10, 162600)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (162600, 10, 162600, 162600), (162601, 6, 162601, 162600)
go
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (162600, 162600, 109, 'DocumentDefinitionId', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (162600, 162600, 109, 'DocumentDefinitionId', 'DocumentDefinitionId')
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (162600, 10, 162600, 160200, 5, 3, 143, 'CommunicationId', 142, 'CommunicationId', 0, 1, 0, 160200), (162601, 6, 162601, 160200, 1, 3, 109, 'DocumentDefinitionId', 109, 'DocumentDefinitionId', 0, 0, 0, 162600), (162602, 6, 162601, 160200, 5, 1, 143, null, null, null, 0, 1, 0, 160200), (162603, 6, 162601, 160200, 5, 3, 143, 'CommunicationCustomerPartyRoleId', 33, 'Id', 0, 0, 0, 160200)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (162600, 'Name', 'Dokument do dodania', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (162600, -108, 162600)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 162600, 162600, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (162600, 162600, -130, 162600, 0, 1, 400, 40, 0, 0, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (162600, 1, 0, 160975, 160975, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (162600, 162600, 6, 162600, 160200, 0)
go
