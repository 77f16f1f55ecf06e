-- Customers (issue 15): the customer list window (container 150000) opened from the dashboard button "Klienci".
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (150000, 150000, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (150000, 150000, 150000, 1, 1, 150000, null), (150001, 150000, 150000, 15, 60, 150001, 42)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150000, null, 0, null, null), (150001, 150000, 0, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (118, 3), (182, 3), (346, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150000, 45, -108, 150000, '1'), (150001, 118, -108, 150000, 'Klienci')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (150000, 10, 150001)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (150000, 42, 'select pr.PartyRoleId, pr.PartyRoleTypeId, pr.Name, pr.PrimaryAddressGeoCity as City #columns# from dbo_PartyRole pr #joins# where pr.PartyRoleTypeId <> 11 #where#', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (150000, 42, 'PartyRoleId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (150000, 'Name', 'Nazwa', 1), (150001, 'City', 'Miejscowość', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (150000, -108, 150001)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 150001, 150000, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (150000, 150000, -130, 150000, 0, 1, 400, 40, 0, 0, 0), (150001, 150000, -130, 150001, 1, 1, 300, 40, 0, 0, 0)
go
-- A click on a customer opens the card chosen by the customer's role type (business definition 14, the one ContainerViewHelper.showPartyRoleCard reads), with the customer loaded from the row's PartyRoleId.
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (150000, 150001, 33, 'PartyRoleId', 'PartyRoleId'), (150001, 150001, 33, 'PartyRoleTypeId', 'PartyRoleTypeId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150000, 150001, 6, 150000)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150000, 150000, 150000, 150001, 33, 3, 'PartyRoleId', 0, 1, 33, 'PartyRoleId'), (150001, 150000, 150000, 150001, 33, 3, 'PartyRoleTypeId', 0, 1, 33, 'PartyRoleTypeId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (150000, 150000, 150000, 33, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (150000, 150000, 150000, 33, 'Id', 33, 'PartyRoleId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, ContainerBussinessDefinitionId) values (150000, 1, 0, null, -1, 1, 0, 14)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150000, 150000, 6, 150001, 150000, 0)
go
insert into frm_ContainerBussinessDefinition (ContainerBussinessDefinitionId, ConditionEntityId, ConditionEntityElementId, ConditionEntityFieldMapping) values (14, -103, 33, 'PartyRoleTypeId')
go
insert into frm_ContainerBussiness (ContainerBaseId, ContainerBussinessDefinitionId, ContainerBaseViewId, PermissionScopeId, ConditionEntityFieldValue) values (150200, 14, -1, null, 150000), (150250, 14, -1, null, 150001)
go
-- The organization card (container 150200; the person card 150250 is the same with OriginalIds 1720 and 1730): its main panel (OriginalId 1739, PartyRoleCardExtension) and the information box (OriginalId 1747, PartyRoleInformationContainerBoxExtension), a container box that shows the customer's details (container 150300) for the card's customer.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (150200, 150200, 0), (150250, 150250, 0), (150300, 150300, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150200, 150200, 150200, 1, 1, 1739), (150201, 150200, 150200, 74, 74, 1747), (150250, 150250, 150250, 1, 1, 1720), (150251, 150250, 150250, 74, 74, 1730)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150200, null, 0, null, null), (150201, 150200, 0, null, null), (150250, null, 0, null, null), (150251, 150250, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150200, 45, -108, 150200, '1'), (150201, 118, -108, 150200, 'Karta klienta'), (150202, 182, -108, 150201, '150300'), (150250, 45, -108, 150250, '1'), (150251, 118, -108, 150250, 'Karta klienta'), (150252, 182, -108, 150251, '150300')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (150200, 10, 150200), (150250, 10, 150250)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (150200, 150201, 150200, 10, 150200, 0), (150250, 150251, 150250, 10, 150250, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150200, 150200, 10), (150250, 150250, 10)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Level, DataProvidedSourceTypeId, TargetEntityElementId) values (150200, 150200, 150200, 150200, 33, 1, 0, 5, 33), (150250, 150250, 150250, 150250, 33, 1, 0, 5, 33)
go
-- The customer's details (container 150300): labels that take the card customer's fields when the panel refreshes.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150300, 150300, 150300, 1, 1, 150300), (150301, 150300, 150300, 2, 2, 150301), (150302, 150300, 150300, 2, 2, 150302), (150303, 150300, 150300, 2, 2, 150303), (150304, 150300, 150300, 2, 2, 150304), (150305, 150300, 150300, 2, 2, 150305)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150300, null, 0, null, null), (150301, 150300, 0, null, '30px'), (150302, 150300, 1, null, '30px'), (150303, 150300, 2, null, '30px'), (150304, 150300, 3, null, '30px'), (150305, 150300, 4, null, '30px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150300, 45, -108, 150300, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (150300, 10, 150300)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (150301, 150301, 150300, 42, -108, 13, 150301, 0), (150302, 150302, 150300, 42, -108, 13, 150302, 0), (150303, 150303, 150300, 42, -108, 13, 150303, 0), (150304, 150304, 150300, 42, -108, 13, 150304, 0), (150305, 150305, 150300, 42, -108, 13, 150305, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150301, 150301, 10), (150302, 150302, 10), (150303, 150303, 10), (150304, 150304, 10), (150305, 150305, 10)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150301, 150301, 150300, 150300, 33, 3, 'Name', 0, 5, 33, 'Name'), (150302, 150302, 150300, 150300, 33, 3, 'Address', 0, 5, 33, 'Address'), (150303, 150303, 150300, 150300, 33, 3, 'TelecomAddress', 0, 5, 33, 'TelecomAddress'), (150304, 150304, 150300, 150300, 33, 3, 'EMail', 0, 5, 33, 'EMail'), (150305, 150305, 150300, 150300, 33, 3, 'StatusName', 0, 5, 33, 'StatusName')
go
-- The dashboard button (container 34) opening the customer list.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150100, 34, 34, 3, 3, 150100)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150100, 1, 15, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150100, 13, -108, 150100, 'Klienci')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (150100, 1, 0, 150000, 150000, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150100, 150100, 6, 150100, 34, 0)
go
-- Business data: two customer role types (organizations, shown on card 1739; persons, on card 1720) and four customers with their addresses.
insert into dbo_PartyType (PartyTypeId, Name, Description, IsPerson) values (150000, 'Firma', 'Organizacja', 0)
go
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId) values (150000, 'Klient', 1), (150001, 'Klient indywidualny', 1)
go
insert into dbo_PartyRoleTypePossibleAddressType (PartyRoleTypeId, AddressTypeId) values (150000, 1), (150000, 2), (150000, 3), (150000, 4), (150001, 1), (150001, 2), (150001, 3), (150001, 4)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryGeoAddressId, PrimaryTelecomAddressId, PrimaryEmailAddressId) values (150000, 150000, 150000, 150000, 150000, 150000), (150001, 150000, 150001, 150001, 150001, 150001), (150002, 150000, 150002, 150002, 150002, null), (150003, 1, 150003, 150003, 150003, null)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (150000, 150000, 'Sklep Pod Lipą', '2020-01-01 00:00:00.000'), (150001, 150001, 'Hurtownia Zorza', '2020-01-01 00:00:00.000'), (150002, 150002, 'Delikatesy Malwa', '2020-01-01 00:00:00.000')
go
insert into dbo_PersonName (PersonNameId, PartyId, GivenName, FamilyName, ValidFrom) values (150003, 150003, 'Anna', 'Kowalska', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, Address, PrimaryAddressGeoCity) values (150000, 150000, 150000, 1, 'Sklep Pod Lipą', 'Lipa', 0, 'ul. Floriańska 10, 31-019 Kraków', 'Kraków'), (150001, 150000, 150001, 1, 'Hurtownia Zorza', 'Zorza', 0, 'ul. Słowackiego 5, 32-020 Wieliczka', 'Wieliczka'), (150002, 150000, 150002, 1, 'Delikatesy Malwa', 'Malwa', 0, 'ul. Długa 40, 31-146 Kraków', 'Kraków'), (150003, 150001, 150003, 1, 'Anna Kowalska', 'Kowalska', 0, 'ul. Wielicka 2, 30-552 Kraków', 'Kraków')
go
insert into dbo_Coordinates (CoordinatesId, Latitude, Longitude, Ratio) values (150000, 50.0633, 19.9393, 1), (150001, 49.9871, 20.0648, 1), (150002, 50.0694, 19.9381, 1), (150003, 50.0385, 19.9600, 1)
go
insert into dbo_AddressGeo (AddressGeoId, Street, HouseNumber, City, PostalCode, CoordinatesId, ValidFrom) values (150000, 'Floriańska', '10', 'Kraków', '31-019', 150000, '2020-01-01 00:00:00.000'), (150001, 'Słowackiego', '5', 'Wieliczka', '32-020', 150001, '2020-01-01 00:00:00.000'), (150002, 'Długa', '40', 'Kraków', '31-146', 150002, '2020-01-01 00:00:00.000'), (150003, 'Wielicka', '2', 'Kraków', '30-552', 150003, '2020-01-01 00:00:00.000')
go
insert into dbo_AddressTelecom (AddressTelecomId, Number, ValidFrom) values (150000, '12 421 10 10', '2020-01-01 00:00:00.000'), (150001, '12 278 20 20', '2020-01-01 00:00:00.000'), (150002, '12 633 30 30', '2020-01-01 00:00:00.000'), (150003, '601 400 400', '2020-01-01 00:00:00.000')
go
insert into dbo_AddressEmail (AddressEmailId, Email, ValidFrom) values (150000, 'lipa@sklep.example', '2020-01-01 00:00:00.000'), (150001, 'biuro@zorza.example', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (150000, 150000, 38, 150000, 0, 'Siedziba'), (150001, 150001, 38, 150001, 0, 'Siedziba'), (150002, 150002, 38, 150002, 0, 'Siedziba'), (150003, 150003, 38, 150003, 0, 'Dom'), (150004, 150000, 41, 150000, 0, 'Biuro'), (150005, 150001, 41, 150001, 0, 'Biuro'), (150006, 150002, 41, 150002, 0, 'Biuro'), (150007, 150003, 41, 150003, 0, 'Komórka'), (150008, 150000, 40, 150000, 0, 'Biuro'), (150009, 150001, 40, 150001, 0, 'Biuro')
go
