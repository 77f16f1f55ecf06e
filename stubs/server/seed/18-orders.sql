-- Sales orders. Business rows: three customers (organizations; Delikatesy Nowak has no orders yet), products in one catalog with units and net prices, VAT rates, the order definition with its roles, statuses and status workflow.
insert or ignore into dbo_PartyType (PartyTypeId, Name, Description, IsPerson) values (180001, 'Organizacja', 'Firma', 0)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (180001, 180001, 180001, 180005, 180001), (180002, 180001, 180002, 180006, 180002), (180003, 180001, 180003, 180007, 180003), (180004, 180001, 180004, 180008, 180004)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (180001, 180001, 'Hurtownia Jantar Sp. z o.o.', '2020-01-01 00:00:00.000'), (180002, 180002, 'Sklep Pod Lipami', '2020-01-01 00:00:00.000'), (180003, 180003, 'Dystrybucja Północ S.A.', '2020-01-01 00:00:00.000'), (180004, 180004, 'Delikatesy Nowak', '2024-06-01 00:00:00.000'), (180005, 180001, 'Jantar', '2020-01-01 00:00:00.000'), (180006, 180002, 'Pod Lipami', '2020-01-01 00:00:00.000'), (180007, 180003, 'Północ', '2020-01-01 00:00:00.000'), (180008, 180004, 'Nowak', '2024-06-01 00:00:00.000')
go
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId) values (180001, 'Klient zamawiający', 1, 150000), (180002, 'Dostawca', 1, 150000)
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity) values (180001, 180001, 180001, 1, 'Hurtownia Jantar Sp. z o.o.', 'Jantar', 0, 'Gdańsk'), (180002, 180001, 180002, 1, 'Sklep Pod Lipami', 'Pod Lipami', 0, 'Toruń'), (180003, 180002, 180003, 1, 'Dystrybucja Północ S.A.', 'Północ', 0, 'Gdynia'), (180004, 180001, 180004, 1, 'Delikatesy Nowak', 'Nowak', 0, 'Bydgoszcz')
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of each of these customers and of the supplier, with the city that its role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, City, Address, ValidFrom) values (180001, 'Gdańsk', 'Gdańsk', '2020-01-01 00:00:00.000'), (180002, 'Toruń', 'Toruń', '2020-01-01 00:00:00.000'), (180003, 'Gdynia', 'Gdynia', '2020-01-01 00:00:00.000'), (180004, 'Bydgoszcz', 'Bydgoszcz', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (180001, 180001, 38, 180001, 0, 'Siedziba'), (180002, 180002, 38, 180002, 0, 'Siedziba'), (180003, 180003, 38, 180003, 0, 'Siedziba'), (180004, 180004, 38, 180004, 0, 'Siedziba')
go
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (180001, 180001), (180002, 180002), (180003, 180003), (180004, 180004)
go
insert or ignore into dbo_DocumentRoleType (DocumentRoleTypeId, Name) values (1, 'Użytkownik'), (2, 'Klient'), (3, 'Dostawca'), (4, 'Twórca')
go
insert into dbo_DocumentRoleType (DocumentRoleTypeId, Name) values (180001, 'Odbiorca')
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (180001, 114), (441001, 109)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (180001, 'Nowe', 180001), (180002, 'Zatwierdzone', 180001), (180003, 'Wysłane', 180001), (180004, 'Anulowane', 180001), (180005, 'Aktywna', 441001)
go
insert into dbo_StatusWorkflow (StatusWorkflowId, StatusWorkflowDefinitionId, SourceStatusId, DestinationStatusId) values (180001, 180001, 180001, 180002), (180002, 180001, 180002, 180003), (180003, 180001, 180001, 180004), (180004, 180001, 180002, 180004)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (180001, 180005, 2), (180002, 180001, 1)
go
insert into dbo_ActionDefinitionAvailability (ActionDefinitionAvailabilityId, Name, SatisfyConditions) values (180001, 'Zawsze', 1)
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, ShortName, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, PriceTypeId) values (180001, 'Zamówienie', 'ZAM', 1, 180005, 180001, 180001, 3, 0, 1, 180001), (180002, 'Zamówienie z krotnością', 'ZAK', 1, 180005, 180001, 180001, 3, 1, 5, 180001)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (180001, 180001, 109, '2020-01-01 00:00:00.000'), (180002, 180002, 109, '2020-01-01 00:00:00.000')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (180001, 180001, 1), (180002, 180001, 2), (180003, 180002, 1), (180004, 180002, 2), (180005, 180001, 3), (180006, 180002, 3), (180007, 180001, 180001), (180008, 180002, 180001)
go
insert into dbo_DocumentRoleContentDefinition (DocumentRoleContentDefinitionId, DocumentRoleDefinitionId, PartyRoleTypeId) values (180001, 180002, 180001), (180002, 180004, 180001), (180003, 180005, 180002), (180004, 180006, 180002), (180005, 180007, 180001), (180006, 180008, 180001)
go
-- Attributes the windows below set (all text values): 2 TextColor, 5 IsReadOnly, 36 IsDecimal, 87 DisplayMember, 88 ValueMember, 118 Title, 181 LabelText, 190 IsRequired, 194 SelectFirstIfOnlyOne, 182 ContainerBaseId, 241 DisableScrolling, 250 LabelFormat, 251 MultiplicatedControlType, 346 ContainerBaseViewId, 415 GroupingLevelMapping, 416 GroupingParentMapping.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (2, 3), (5, 3), (36, 3), (234, 3), (87, 3), (88, 3), (118, 3), (181, 3), (182, 3), (190, 3), (194, 3), (241, 3), (251, 3), (346, 3), (415, 3), (416, 3)
go
-- The dashboard button (Position 18) opens the order list (container 180100).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (180001, 34, 34, 3, 3, 180001)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (180001, 1, 18, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180001, 13, -108, 180001, 'Zamówienia')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (180001, 1, 0, 180100, 180100, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (180001, 180001, 6, 180001, 34, 0)
go
-- The order list (container 180100): documents (DocumentListExtension, definition 208) from the stored query 180100 (newest first by creation date, as ids from a device's pool may lie below the seeded ones), and a button for a new order. The values are the order's values after its discounts (a document without them shows its values). Column formats: the date in the device's short date form (DS), the values with two decimals in the device's number form (C), the gross value in words (TW). Each row has two lines (a column with a parent column stands under it), so that the eight columns fit 1280 px: number over date, type over status, client over the value in words, net over gross.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (180100, 180100, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (180101, 180100, 180100, 180101, 1, 180101, null), (180102, 180100, 180100, 208, 60, 180102, 180100), (180103, 180100, 180100, 180103, 3, 180103, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344018, 13, -108, 180102, 'Lista zamówień')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (180101, null, 0, null, null), (180103, 180101, 0, '300px', '50px'), (180102, 180101, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180101, 45, -108, 180101, '1'), (180102, 13, -108, 180103, 'Nowe zamówienie'), (180103, 118, -108, 180102, 'Dokumenty')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (345201, 118, -108, 180101, 'Zamówienia')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (180100, 180100, 'select d.DocumentId, d.DocumentNumber, dd.Name DocumentType, dd.DocumentStereotypeId, pr.Name Client, d.CreateDate, ifnull(d.NetValueAfterDiscount, d.NetValue) NetValue, ifnull(d.GrossValueAfterDiscount, d.GrossValue) GrossValue, ifnull(d.GrossValueAfterDiscount, d.GrossValue) GrossValueInWords, s.Name Status from dbo_Document d join dbo_DocumentDefinition dd on dd.DocumentDefinitionId = d.DocumentDefinitionId left join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId left join dbo_PartyRole pr on pr.PartyRoleId = ps.PartyRoleId left join dbo_Status s on s.StatusId = d.StatusId order by d.CreateDate desc, d.DocumentId desc', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (180100, 180100, 'DocumentId')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 180102, 180100, 180100)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (180100, -108, 180102)
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (180101, 1, 'DocumentNumber', 'Numer'), (180102, 1, 'DocumentType', 'Rodzaj'), (180103, 1, 'Client', 'Klient'), (180104, 7, 'CreateDate', 'Data'), (180105, 8, 'NetValue', 'Netto'), (180106, 8, 'GrossValue', 'Brutto'), (180107, 1, 'Status', 'Status'), (180108, 8, 'DocumentId', 'Id'), (180109, 8, 'DocumentStereotypeId', 'Stereotyp'), (180110, 8, 'GrossValueInWords', 'Słownie')
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, Format, ParentComponentColumnLayoutId) values (180101, 180100, -130, 180101, 1, 0, 0, 0, 190, 30, 1, null, null), (180102, 180100, -130, 180102, 2, 0, 0, 0, 200, 30, 1, null, null), (180103, 180100, -130, 180103, 3, 0, 0, 0, 410, 30, 1, null, null), (180104, 180100, -130, 180104, 4, 0, 0, 0, 190, 30, 2, 'DS', 180101), (180105, 180100, -130, 180105, 5, 0, 0, 0, 110, 30, 1, 'C', null), (180106, 180100, -130, 180106, 6, 0, 0, 0, 110, 30, 2, 'C', 180105), (180107, 180100, -130, 180107, 7, 0, 0, 0, 200, 30, 2, null, 180102), (180108, 180100, -130, 180108, 8, 1, 0, 0, 0, 0, 1, null, null), (180109, 180100, -130, 180109, 9, 1, 0, 0, 0, 0, 1, null, null), (180110, 180100, -130, 180110, 10, 0, 0, 0, 410, 30, 2, 'TW', 180103)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (180101, 180102, 10)
go
-- The list refreshes once the new order's windows have closed (an observation of the button's click).
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (180101, 180102, 180103, 10, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (180101, 180101, 6)
go
-- "Nowe zamówienie" opens the customer choice (container 180200); a customer opens the order types (DocumentDefinitionListExtension, definition 2613, repository 159) in a dialog (180300); a type creates the order and opens the order wizard (180400).
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, ContainerBussinessDefinitionId) values (180101, 1, 0, 180200, 180200, 1, 0, null), (180201, 1, 0, 180300, 180300, 8, 0, null), (180301, 1, 0, 180400, 180400, 1, 0, 180001), (180102, 4, 2, null, null, null, 0, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (180101, 180101, 6, 180103, 180100, 0), (180201, 180201, 6, 180202, 180200, 0), (180202, 180102, 6, 180202, 180200, 1), (180301, 180301, 6, 180302, 180300, 0), (180302, 180102, 6, 180302, 180300, 1)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (180200, 180200, 1), (180300, 180300, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (180201, 180200, 180200, 180201, 1, 180201, null), (180202, 180200, 180200, 180202, 60, 180202, 180200), (180301, 180300, 180300, 180301, 1, 180301, null), (180302, 180300, 180300, 2613, 60, 2613, 159)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344019, 13, -108, 180202, 'Klienci do zamówienia'), (344020, 13, -108, 180302, 'Rodzaje zamówień')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (180201, null, 0, null, null), (180202, 180201, 0, null, null), (180301, null, 0, '600px', '400px'), (180302, 180301, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180201, 45, -108, 180201, '1'), (180202, 118, -108, 180202, 'Wybierz klienta'), (180301, 45, -108, 180301, '1'), (180302, 118, -108, 180302, 'Rodzaj dokumentu')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (346300, 118, -108, 180201, 'Wybierz klienta')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (180200, 180200, 'select pr.PartyRoleId, pr.Name, pr.PrimaryAddressGeoCity City from dbo_PartyRole pr where pr.PartyRoleTypeId = 180001 order by pr.Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (180200, 180200, 'PartyRoleId')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 180202, 180200, 180200), (-108, 180302, 180300, 180300)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (180200, -108, 180202), (180300, -108, 180302)
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (180201, 1, 'Name', 'Klient'), (180202, 1, 'City', 'Miejscowość'), (180203, 8, 'PartyRoleId', 'Id'), (180301, 1, 'Name', 'Rodzaj'), (180302, 8, 'DocumentDefinitionId', 'Id'), (180303, 8, 'DocumentStereotypeId', 'Stereotyp')
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level) values (180201, 180200, -130, 180201, 1, 0, 0, 0, 300, 40, 1), (180202, 180200, -130, 180202, 2, 0, 0, 0, 200, 40, 1), (180203, 180200, -130, 180203, 3, 1, 0, 0, 0, 0, 1), (180301, 180300, -130, 180301, 1, 0, 0, 0, 300, 40, 1), (180302, 180300, -130, 180302, 2, 1, 0, 0, 0, 0, 1), (180303, 180300, -130, 180303, 3, 1, 0, 0, 0, 0, 1)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (180201, 180202, 10), (180301, 180302, 10)
go
-- A click on a customer loads that PartyRole (entity 33) by its Id; the types list reads it on refresh and passes it on with the chosen DocumentDefinitionId (entity 109).
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (180201, 180202, 33, 'PartyRoleId', 6, 1), (180301, 180302, 109, 'DocumentDefinitionId', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (180201, 180202, 33, 'PartyRoleId', 'PartyRoleId'), (180301, 180302, 109, 'DocumentDefinitionId', 'DocumentDefinitionId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (180201, 180202, 6, 180201), (180301, 180302, 10, 180301), (180302, 180302, 6, 180302)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values (180201, 180200, 180201, 180202, 33, 3, 'PartyRoleId', 0, 33, 'PartyRoleId'), (180301, 180300, 180301, 180301, 33, 3, 'Id', 0, 33, 'Id'), (180302, 180300, 180302, 180301, 33, 1, null, 0, null, null), (180303, 180300, 180302, 180302, 109, 3, 'DocumentDefinitionId', 0, 109, 'DocumentDefinitionId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (180201, 180200, 180201, 33, 0), (180301, 180300, 180302, 119, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ContainerId, ComponentCollectingDataId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (180201, 180200, 180201, 33, 'Id', 33, 'PartyRoleId', 1)
go
-- The order wizard (container 180400): BasicDocumentWizardExtension (2543) takes the new order from its data (SetEntitiesToPerist, then autobinding). Steps by OriginalId: before the header (2544) the client (6733), promotion (6643), supplier (17741) and catalog choices in the panel 2553; the header (2654) with the order's roles (DocumentPartySummaryListView, 685) and remarks; the lines (2560) with the product list (OriginalId 2561; 27119 without multiplication, repository 164).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (180400, 180400, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values
 (180401, 180400, 180400, 2543, 79, 2543, null, 0, null, null), (180402, 180400, 180400, 2654, 80, 2654, null, 0, null, null), (180403, 180400, 180400, 2560, 80, 2560, null, 0, null, null),
 (180404, 180400, 180400, 180404, 2, 180404, null, 0, null, null), (180405, 180400, 180400, 685, 151, 685, 156, 0, null, null), (180406, 180400, 180400, 180406, 10, 180406, null, 1, -103, 'Remarks'),
 (180407, 180400, 180400, 27119, 60, 2561, 164, 0, null, null), (180408, 180400, 180400, 2544, 80, 2544, null, 0, null, null), (180409, 180400, 180400, 2553, 1, 2553, null, 0, null, null),
 (180410, 180400, 180400, 180410, 24, 6733, 180410, 1, -103, 'ClientPartySummaryId'), (180411, 180400, 180400, 180411, 24, 6643, 180411, 1, -103, 'SalesPromotionDefinitionId'), (180412, 180400, 180400, 180412, 24, 17741, 180412, 1, -103, 'SupplierPartySummaryId'), (180413, 180400, 180400, 180413, 24, 180413, 180413, 1, -103, 'ProductCatalogId')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344021, 13, -108, 180407, 'Produkty do zamówienia')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (180401, null, 0, null, null), (180408, 180401, 0, null, null), (180402, 180401, 1, null, null), (180403, 180401, 2, null, null), (180409, 180408, 0, null, null), (180410, 180409, 0, null, null), (180411, 180409, 1, null, null), (180412, 180409, 2, null, null), (180413, 180409, 3, null, null), (180404, 180402, 0, null, null), (180405, 180402, 1, null, null), (180406, 180402, 2, null, null), (180407, 180403, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180401, 118, -108, 180401, 'Zamówienie'), (180402, 118, -108, 180402, 'Nagłówek'), (180403, 118, -108, 180403, 'Pozycje'), (180404, 13, -108, 180404, 'Nagłówek zamówienia'), (180405, 181, -108, 180406, 'Uwagi'), (180406, 118, -108, 180407, 'Produkty'), (180407, 118, -108, 180408, 'Zamówienie: klient i katalog'), (180408, 45, -108, 180409, '1'),
 (180409, 181, -108, 180410, 'Klient'), (180410, 88, -108, 180410, 'PartyRoleId'), (180411, 87, -108, 180410, 'Name'), (180412, 181, -108, 180411, 'Promocja'), (180413, 88, -108, 180411, 'SalesPromotionDefinitionId'), (180414, 87, -108, 180411, 'Name'), (180415, 181, -108, 180412, 'Dostawca'), (180416, 88, -108, 180412, 'PartyRoleId'), (180417, 87, -108, 180412, 'Name'), (180418, 181, -108, 180413, 'Katalog'), (180419, 88, -108, 180413, 'ProductCatalogId'), (180420, 87, -108, 180413, 'Name'), (180421, 194, -108, 180413, '1'), (180422, 241, -108, 180403, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (180401, 180401, 57), (180402, 180405, 10), (180403, 180407, 10), (180404, 180410, 10), (180405, 180411, 10), (180406, 180412, 10), (180407, 180413, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (180401, 180401, 57, 180401), (180402, 180405, 10, 180402), (180403, 180407, 10, 180403), (180404, 180410, 10, 180404), (180405, 180411, 10, 180404), (180406, 180412, 10, 180404), (180407, 180413, 10, 180404)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values
 (180401, 180400, 180401, 180401, 119, 1, null, 0, null, null), (180402, 180400, 180402, 180401, 119, 1, null, 0, null, null),
 (180403, 180400, 180403, 180401, 119, 1, null, 0, null, null), (180404, 180400, 180403, 180401, 119, 3, 'Id', 0, 114, 'Id'), (180405, 180400, 180403, 180401, 119, 3, 'ProductCatalogId', 0, 114, 'ProductCatalogId'), (180406, 180400, 180403, 180401, 119, 3, 'DocumentDefinitionId', 0, 114, 'DocumentDefinitionId'), (180407, 180400, 180403, 180401, 119, 3, 'ClientPartySummaryId', 0, 114, 'ClientPartySummaryId'),
 (180408, 180400, 180404, 180401, 119, 1, null, 0, null, null), (180409, 180400, 180404, 180401, 119, 3, 'DocumentDefinitionId', 0, 114, 'DocumentDefinitionId')
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (180401, 156, 'PartyRoleId'), (180402, 164, 'RowId'), (180410, 180410, 'PartyRoleId'), (180411, 180411, 'SalesPromotionDefinitionId'), (180412, 180412, 'PartyRoleId'), (180413, 180413, 'ProductCatalogId')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values
 (180401, 156, 'select pr.PartyRoleId, pr.Name from #partyRole# pr where pr.PartyRoleTypeId in (select drcd.PartyRoleTypeId from dbo_DocumentRoleDefinition drd join dbo_DocumentRoleContentDefinition drcd on drcd.DocumentRoleDefinitionId = drd.DocumentRoleDefinitionId where drd.DocumentDefinitionId = @DocumentDefinitionId and drd.DocumentRoleTypeId = @DocumentRoleTypeId) order by pr.Name', 0),
 (180410, 180410, 'select pr.PartyRoleId, pr.Name from dbo_PartyRole pr where pr.PartyRoleTypeId in (180001, 224000, 190001) order by pr.Name', 0),
 (180411, 180411, 'select spd.SalesPromotionDefinitionId, spd.Name from dbo_SalesPromotionDefinition spd join dbo_SalesPromotionDocumentDefinition spdd on spdd.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId where spdd.DocumentDefinitionId = @DocumentDefinitionId order by spd.Name', 0),
 (180412, 180412, 'select pr.PartyRoleId, pr.Name from dbo_PartyRole pr where pr.PartyRoleTypeId = 180002 order by pr.Name', 0),
 (180413, 180413, 'select pc.ProductCatalogId, pc.Name from dbo_ProductCatalog pc join dbo_DocumentAvailableCatalogDefinition dacd on dacd.ProductCatalogId = pc.ProductCatalogId where dacd.DocumentDefinitionId = @DocumentDefinitionId and ifnull(pc.IsAvailable, 1) = 1 order by pc.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (180401, 180401, '@DocumentDefinitionId', 114, 'DocumentDefinitionId', 3, 0, 0, 0), (180402, 180401, '@DocumentRoleTypeId', 120, 'DocumentRoleTypeId', 3, 0, 0, 0), (180411, 180411, '@DocumentDefinitionId', 114, 'DocumentDefinitionId', 3, 0, 0, 0), (180413, 180413, '@DocumentDefinitionId', 114, 'DocumentDefinitionId', 3, 0, 0, 0)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 180405, 180405, 180400), (-108, 180407, 180407, 180400), (-108, 180410, 180410, 180400), (-108, 180411, 180411, 180400), (-108, 180412, 180412, 180400), (-108, 180413, 180413, 180400)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (180405, -108, 180405), (180407, -108, 180407), (180410, -108, 180410), (180411, -108, 180411), (180412, -108, 180412), (180413, -108, 180413)
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (180401, 1, 'Name', 'Nazwa'), (180402, 8, 'PartyRoleId', 'Id'), (180403, 1, 'Name', 'Produkt'), (180404, 8, 'Quantity', 'Ilość'), (180405, 1, 'Unit', 'J.m.'), (180406, 8, 'Price', 'Cena'), (180407, 8, 'ProductCatalogEntryId', 'Id'), (180408, 8, 'ProductId', 'Produkt id'), (180409, 8, 'SalesPromotionDefinitionId', 'Id'), (180410, 8, 'ProductCatalogId', 'Id')
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId) values
 (180401, 180405, -130, 180401, 1, 0, 0, 0, 300, 40, 1, null), (180402, 180405, -130, 180402, 2, 1, 0, 0, 0, 0, 1, null),
 (180403, 180407, -130, 180403, 1, 0, 0, 0, 300, 40, 1, null), (180404, 180407, -130, 180404, 2, 0, 0, 1, 120, 40, 1, 2), (180405, 180407, -130, 180405, 3, 0, 0, 0, 80, 40, 1, null), (180406, 180407, -130, 180406, 4, 0, 0, 0, 120, 40, 1, null), (180407, 180407, -130, 180407, 5, 1, 0, 0, 0, 0, 1, null), (180408, 180407, -130, 180408, 6, 1, 0, 0, 0, 0, 1, null),
 (180410, 180410, -130, 180401, 1, 0, 0, 0, 300, 40, 1, null), (180411, 180410, -130, 180402, 2, 1, 0, 0, 0, 0, 1, null), (180412, 180411, -130, 180401, 1, 0, 0, 0, 300, 40, 1, null), (180413, 180411, -130, 180409, 2, 1, 0, 0, 0, 0, 1, null),
 (180414, 180412, -130, 180401, 1, 0, 0, 0, 300, 40, 1, null), (180415, 180412, -130, 180402, 2, 1, 0, 0, 0, 0, 1, null), (180416, 180413, -130, 180401, 1, 0, 0, 0, 300, 40, 1, null), (180417, 180413, -130, 180410, 2, 1, 0, 0, 0, 0, 1, null)
go
-- The price in the order's product list shows two decimals in the device's number form (C), as the order list and the card show prices; the wizards copied from this one take the format along.
update frm_ComponentColumnLayout set Format = 'C' where ComponentColumnLayoutId = 180406
go
-- The lines step's button "Rabat nagłówkowy" opens the header discount window (StaticContainer HeaderDiscount 537) on the order; the header shows the order's values (net, gross, VAT).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (180414, 180400, 180400, 180414, 3, 180414, null, 0, null, null), (180415, 180400, 180400, 180415, 27, 180415, null, 1, -103, 'NetValueAfterDiscount'), (180416, 180400, 180400, 180416, 27, 180416, null, 1, -103, 'GrossValueAfterDiscount'), (180417, 180400, 180400, 180417, 27, 180417, null, 1, -103, 'Tax'), (180418, 180400, 180400, 180418, 27, 180418, null, 1, -103, 'HeaderDiscountPercent')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (180414, 180403, 0, '300px', '50px'), (180418, 180402, 4, null, null), (180415, 180402, 5, null, null), (180416, 180402, 6, null, null), (180417, 180402, 7, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180430, 13, -108, 180414, 'Rabat nagłówkowy'), (180431, 181, -108, 180415, 'Wartość netto'), (180432, 36, -108, 180415, '1'), (180433, 5, -108, 180415, '1'), (180434, 181, -108, 180416, 'Wartość brutto'), (180435, 36, -108, 180416, '1'), (180436, 5, -108, 180416, '1'), (180437, 181, -108, 180417, 'VAT'), (180438, 36, -108, 180417, '1'), (180439, 5, -108, 180417, '1'), (180440, 181, -108, 180418, 'Rabat nagłówkowy %'), (180441, 36, -108, 180418, '1'), (180442, 5, -108, 180418, '1')
go
-- The header's values show two decimals in the device's number form (C), as the lists beside them; the wizards copied from this one take the format along.
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180443, 250, -108, 180415, 'C'), (180444, 250, -108, 180416, 'C'), (180445, 250, -108, 180417, 'C')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (180409, 180414, 6, 180406)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level) values (180430, 180400, 180406, 180401, 119, 1, null, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (180402, 1, 0, 537, 537, 8, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (180402, 180402, 6, 180414, 180400, 0)
go
-- The stored query of the document product list (repository 164, DocumentProductListRepository): one row per catalog entry with its order line (its quantity in the line's unit, as the list shows it beside that unit: a line keeps its quantity in the product's base unit, BasicDocumentLineRepository @Quantity = getPseudoQuantity; its net price, or the price list's, net of VAT where that is a gross price type); the code fills #columns#, #joins#, #where#, #orders#, #factsColumns#, #factsJoins#, #ProductSetEntry#, #ProductScopeEntry# and the marked comments. For an order type with multiplication the code puts a saved order's lines a level under their product (createHookForProductMultiplication: LevelId 1, ParentId) and keeps the part between the ProductMultiplicity markers for the product rows; the order wizards' list extension (original 2561, BasicDocumentProductListExtension) holds one row per product, gives every row of a product the product's first line and rewrites only the row tapped, so there a product with a line comes once, with its line, from that second part, and the first part leaves it out.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (180402, 164, 'SELECT prd.ProductId as ProductId, prdce.ProductCatalogEntryId as ProductCatalogEntryId, prdce.Name as Name, prdce.Sequence as Sequence, prd.BarCodeList as BarCodeList, prd.ExternalNumber as ExternalNumber, bdl.BasicDocumentLineId as BasicDocumentLineId, cast(mt_quantity_from_pseudo_quantity(sum(bdl.Quantity), ua.Multiplier, u.UnitMultiplicationModeId) as real) as Quantity, ua.UnitId as UnitId, u.Name as Unit, cast(ifnull(bdl.NetPrice, (select round(prie.Amount / (case when pt.IsNetPrice = 0 then 1 + ifnull((select stp.TaxationRate from dbo_SalesTaxPolicy stp where stp.SalesTaxPolicyId = prdce.SalesTaxPolicyId), 0) / 100.0 else 1 end), 2) from dbo_Price pri join dbo_PriceElement prie on prie.PriceId = pri.PriceId left join dbo_PriceType pt on pt.PriceTypeId = prie.PriceTypeId join dbo_DocumentPriceListDefinition dpld on dpld.PriceListId = pri.PriceListId where pri.ProductCatalogEntryId = prdce.ProductCatalogEntryId and dpld.DocumentDefinitionId = @DocumentDefinitionId limit 1) * ifnull(ua.Multiplier, 1)) as real) as Price, bdl.DiscountPercent as DiscountPercent, bdl.SerialNumber as SerialNumber, bdl.BatchId as BatchId, bdl.EditDate as EditDate, null as AvailabilityName, null as Availability, null as AvailabilityQuantity, null as AvailabilityUnit, null as AvailabilityUnitId, null as PromotionHighlightIcon, 1 as IsNotGratis, 1 as IsEditable, 0 as EditFromRestriction, case when @SalesPromotionDefinitionId is not null and exists (select 1 from dbo_SalesPromotionObjectDefinition spod where spod.SalesPromotionDefinitionId = @SalesPromotionDefinitionId and spod.EntityId = 82 and spod.EntityElementId = prd.ProductId) then 1 else 0 end as IsInPromotion, 0 as IsNotCompliantCategory, null as QuantityTextColor, null as SalesPromotionConditionThresholdDefinitionId, case when bdl.BasicDocumentLineId is null then 0 else 1 end as WasInspected, case when bdl.BasicDocumentLineId is null then 0 else 1 end as WasInspectedFilter, (select stp.TaxationRate from dbo_SalesTaxPolicy stp where stp.SalesTaxPolicyId = prdce.SalesTaxPolicyId) as TaxRate, null as GrossPrice, null as Quantity_Color #columns# #factsColumns#
 FROM dbo_ProductCatalogEntry prdce
 JOIN dbo_Product prd on prd.ProductId = prdce.ProductId /*SerialNumberInventoryForNarrowingToState*/
 LEFT OUTER JOIN dbo_BasicDocumentLine bdl on bdl.DocumentId = @DocumentId and bdl.ProductCatalogEntryId = prdce.ProductCatalogEntryId /*AfterBasicLineJoin*/
 LEFT OUTER JOIN dbo_AvailabilityCheckDocumentLine acdl on acdl.DocumentId = @DocumentId and acdl.ProductCatalogEntryId = prdce.ProductCatalogEntryId and 0 = 1
 LEFT OUTER JOIN dbo_UnitAssignment ua on ua.ProductId = prd.ProductId and ua.UnitId = ifnull(bdl.UnitId, (select dua.UnitId from dbo_UnitAssignment dua where dua.ProductId = prd.ProductId order by dua.IsDefaultUnit desc limit 1))
 LEFT OUTER JOIN dbo_UnitAssignment ua2 on ua2.UnitAssignmentId = ua.UnitAssignmentId
 LEFT OUTER JOIN dbo_UnitAssignment ua4 on ua4.UnitAssignmentId = ua.UnitAssignmentId
 LEFT OUTER JOIN dbo_Unit u on u.UnitId = ua.UnitId
 #joins# #factsJoins#
 WHERE prdce.ProductCatalogId = @ProductCatalogId and (bdl.BasicDocumentLineId is null or not exists (select 1 from dbo_DocumentDefinition dd where dd.DocumentDefinitionId = @DocumentDefinitionId and dd.AllowProductMultiplication = 1)) /*#whereDocAvailableDefinition#*/ #where#
 GROUP BY bdl.BasicDocumentLineId, prdce.ProductCatalogEntryId
--beginProductMultiplicity
 UNION ALL SELECT prd.ProductId as ProductId, prdce.ProductCatalogEntryId as ProductCatalogEntryId, prdce.Name as Name, prdce.Sequence as Sequence, prd.BarCodeList as BarCodeList, prd.ExternalNumber as ExternalNumber, bdl.BasicDocumentLineId as BasicDocumentLineId, cast(mt_quantity_from_pseudo_quantity(sum(bdl.Quantity), ua.Multiplier, u.UnitMultiplicationModeId) as real) as Quantity, ua.UnitId as UnitId, u.Name as Unit, cast(ifnull(bdl.NetPrice, (select round(prie.Amount / (case when pt.IsNetPrice = 0 then 1 + ifnull((select stp.TaxationRate from dbo_SalesTaxPolicy stp where stp.SalesTaxPolicyId = prdce.SalesTaxPolicyId), 0) / 100.0 else 1 end), 2) from dbo_Price pri join dbo_PriceElement prie on prie.PriceId = pri.PriceId left join dbo_PriceType pt on pt.PriceTypeId = prie.PriceTypeId join dbo_DocumentPriceListDefinition dpld on dpld.PriceListId = pri.PriceListId where pri.ProductCatalogEntryId = prdce.ProductCatalogEntryId and dpld.DocumentDefinitionId = @DocumentDefinitionId limit 1) * ifnull(ua.Multiplier, 1)) as real) as Price, bdl.DiscountPercent as DiscountPercent, bdl.SerialNumber as SerialNumber, bdl.BatchId as BatchId, bdl.EditDate as EditDate, null as AvailabilityName, null as Availability, null as AvailabilityQuantity, null as AvailabilityUnit, null as AvailabilityUnitId, null as PromotionHighlightIcon, 1 as IsNotGratis, 1 as IsEditable, 0 as EditFromRestriction, case when @SalesPromotionDefinitionId is not null and exists (select 1 from dbo_SalesPromotionObjectDefinition spod where spod.SalesPromotionDefinitionId = @SalesPromotionDefinitionId and spod.EntityId = 82 and spod.EntityElementId = prd.ProductId) then 1 else 0 end as IsInPromotion, 0 as IsNotCompliantCategory, null as QuantityTextColor, null as SalesPromotionConditionThresholdDefinitionId, case when bdl.BasicDocumentLineId is null then 0 else 1 end as WasInspected, case when bdl.BasicDocumentLineId is null then 0 else 1 end as WasInspectedFilter, (select stp.TaxationRate from dbo_SalesTaxPolicy stp where stp.SalesTaxPolicyId = prdce.SalesTaxPolicyId) as TaxRate, null as GrossPrice, null as Quantity_Color #columns# #factsColumns#
 FROM dbo_ProductCatalogEntry prdce
 JOIN dbo_Product prd on prd.ProductId = prdce.ProductId
 LEFT OUTER JOIN dbo_BasicDocumentLine bdl on bdl.DocumentId = @DocumentId and bdl.ProductCatalogEntryId = prdce.ProductCatalogEntryId
 LEFT OUTER JOIN dbo_AvailabilityCheckDocumentLine acdl on acdl.DocumentId = @DocumentId and acdl.ProductCatalogEntryId = prdce.ProductCatalogEntryId and 0 = 1
 LEFT OUTER JOIN dbo_UnitAssignment ua on ua.ProductId = prd.ProductId and ua.UnitId = ifnull(bdl.UnitId, (select dua.UnitId from dbo_UnitAssignment dua where dua.ProductId = prd.ProductId order by dua.IsDefaultUnit desc limit 1))
 LEFT OUTER JOIN dbo_Unit u on u.UnitId = ua.UnitId
 #joins#
 WHERE prdce.ProductCatalogId = @ProductCatalogId and bdl.BasicDocumentLineId is not null /*#whereDocAvailableDefinition#*/ #where#
 GROUP BY prdce.ProductCatalogEntryId
--endProductMultiplicity
 ORDER BY #orders# Sequence, Name, LevelId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (180403, 180402, '@DocumentId', 114, 'Id', 3, 0, 0, 0), (180404, 180402, '@ProductCatalogId', 114, 'ProductCatalogId', 3, 0, 0, 0), (180405, 180402, '@DocumentDefinitionId', 114, 'DocumentDefinitionId', 3, 0, 0, 0), (180406, 180402, '@InventoryTypeId', 114, 'InventoryTypeId', 3, 0, 0, 0), (180407, 180402, '@InventoryEntityId', 114, 'InventoryEntityId', 3, 0, 0, 0), (180408, 180402, '@InventoryEntityElementId', 114, 'InventoryEntityElementId', 3, 0, 0, 0)
go
-- A click on a product selects (creates) its order line; the click passes the document's SelectedLine (a BasicDocumentLine, entity 118) to the line window (container 180500, a dialog): the position validation panel (2565) binds the line (SetEntitiesToPerist) to its fields, which scroll in a panel of their own (301002): quantity (PositionDetailsQuantityFieldExtension, 2574), unit (the product's units, repository 171), price and discount, and the values they give.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (180401, 1, 0, 180500, 180500, 8, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (180401, 180401, 6, 180407, 180400, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (180408, 180407, 6, 180405)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping, FieldTypeEntityId, FieldTypeEntityElementId) values (180420, 180400, 180405, 180401, 119, 1, null, 0, 119, null, null, null), (180421, 180400, 180405, 180401, 119, 3, 'SelectedLine', 1, null, null, -102, 118)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (180500, 180500, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (180501, 180500, 180500, 2565, 144, 2565, null, 0, null, null), (180502, 180500, 180500, 180502, 2, 180502, null, 1, -103, 'ProductName'), (180503, 180500, 180500, 2574, 27, 2574, null, 1, -103, 'Quantity'), (180504, 180500, 180500, 180504, 24, 180504, 171, 1, -103, 'UnitId'),
 (180505, 180500, 180500, 180505, 27, 180505, null, 1, -103, 'ShownPrice'), (180506, 180500, 180500, 180506, 27, 180506, null, 1, -103, 'DiscountPercent'), (180507, 180500, 180500, 180507, 27, 180507, null, 1, -103, 'NetValueAfterDiscount'), (180508, 180500, 180500, 180508, 27, 180508, null, 1, -103, 'Tax'), (180509, 180500, 180500, 180509, 27, 180509, null, 1, -103, 'GrossValueAfterDiscount'), (180510, 180500, 180500, 180510, 27, 180510, null, 1, -103, 'NetPriceAfterDiscount'), (301002, 180500, 180500, 301002, 8, 301002, null, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344209, 1, -108, 180501, '-15064012')
go
-- The product's name, the dialog's title line, is white on the dialog's dark background, as the captions below it.
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180525, 2, -108, 180502, '16777215')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (180501, null, 0, '600px', '700px'), (301002, 180501, 0, null, null), (180502, 301002, 0, null, '40px'), (180503, 301002, 1, null, null), (180504, 301002, 2, null, null), (180505, 301002, 3, null, null), (180506, 301002, 4, null, null), (180510, 301002, 5, null, null), (180507, 301002, 6, null, null), (180508, 301002, 7, null, null), (180509, 301002, 8, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180501, 118, -108, 180501, 'Pozycja'), (180502, 45, -108, 180501, '1'), (180503, 181, -108, 180503, 'Ilość'), (180504, 36, -108, 180503, '1'), (180505, 181, -108, 180505, 'Cena'), (180506, 36, -108, 180505, '1'), (180524, 5, -108, 180505, '1'),
 (180507, 181, -108, 180504, 'Jednostka'), (180508, 88, -108, 180504, 'UnitId'), (180509, 87, -108, 180504, 'Name'), (180510, 181, -108, 180506, 'Rabat %'), (180511, 36, -108, 180506, '1'),
 (180512, 181, -108, 180507, 'Wartość netto'), (180513, 36, -108, 180507, '1'), (180514, 5, -108, 180507, '1'), (180515, 181, -108, 180508, 'VAT'), (180516, 36, -108, 180508, '1'), (180517, 5, -108, 180508, '1'), (180518, 181, -108, 180509, 'Wartość brutto'), (180519, 36, -108, 180509, '1'), (180520, 5, -108, 180509, '1'), (180521, 181, -108, 180510, 'Cena po rabacie'), (180522, 36, -108, 180510, '1'), (180523, 5, -108, 180510, '1')
go
-- The line's prices and values show two decimals in the device's number form (C).
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180526, 250, -108, 180505, 'C'), (180527, 250, -108, 180507, 'C'), (180528, 250, -108, 180508, 'C'), (180529, 250, -108, 180509, 'C'), (180530, 250, -108, 180510, 'C')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 180504, 180504, 180500)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (180504, -108, 180504)
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (180501, 1, 'Name', 'Jednostka'), (180502, 8, 'UnitId', 'Id')
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level) values (180501, 180504, -130, 180501, 1, 0, 0, 0, 200, 40, 1), (180502, 180504, -130, 180502, 2, 1, 0, 0, 0, 0, 1)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (180501, 171, 'UnitId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (180501, 180501, 57), (180502, 180504, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (180501, 180501, 57, 180501), (180502, 180504, 10, 180501)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level) values (180501, 180500, 180501, 180501, 118, 1, null, 0)
go
-- The wizard of the order with multiplication (container 180700, definition 180002) is the wizard 180400 row for row (ids + 300), its steps in the order the wizard's code checks them (before the header, the lines, then the header as the details step), with the product list (definition 26713) grouped by LevelId and ParentId; the list keeps the original 2561, by which the wizard's code finds it and ComponentExtensionProvider gives it BasicDocumentProductListExtension. A container business definition (180001) opens the wizard by the order's DocumentDefinitionId, from the order types and from the card.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (180700, 180700, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) select ComponentId + 300, 180700, 180700, case when ComponentDefinitionId = 27119 then 26713 when ComponentDefinitionId > 180000 then ComponentDefinitionId + 300 else ComponentDefinitionId end, ComponentPresentationTypeId, case when OriginalId > 180000 then OriginalId + 300 else OriginalId end, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping from frm_Component where ContainerId = 180400
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) select ComponentId + 300, ParentComponentId + 300, case ComponentId when 180402 then 2 when 180403 then 1 else Position end, Width, Height from frm_ComponentLayout where ComponentId between 180401 and 180499
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) select AttributeValueId + 300, AttributeId, EntityId, EntityElementId + 300, Value from frm_AttributeValue where EntityId = -108 and EntityElementId between 180401 and 180499
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180780, 415, -108, 180707, 'LevelId'), (180781, 416, -108, 180707, 'ParentId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) select ComponentInitialActionId + 300, ComponentId + 300, ComponentActionTypeId from frm_ComponentInitialAction where ComponentId between 180401 and 180499
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) select ComponentActionCollectingDataId + 300, ComponentId + 300, ComponentActionTypeId, ComponentCollectingDataId + 300 from frm_ComponentActionCollectingData where ComponentId between 180401 and 180499
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping, FieldTypeEntityId, FieldTypeEntityElementId) select ComponentDataRequestId + 300, 180700, ComponentCollectingDataId + 300, SourceComponentId + 300, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping, FieldTypeEntityId, FieldTypeEntityElementId from frm_ComponentDataRequest where ContainerId = 180400
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) select SourceEntityId, SourceEntityElementId + 300, ComponentColumnLayoutDefinitionId + 300, 180700 from frm_ComponentColumnLayoutDefinitionDefault where SourceEntityElementId between 180401 and 180499
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) select ComponentColumnLayoutDefinitionId + 300, SourceEntityId, SourceEntityElementId + 300 from frm_ComponentColumnLayoutDefinition where SourceEntityElementId between 180401 and 180499
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId, Format, GroupingLevel) select ComponentColumnLayoutId + 300, ComponentColumnLayoutDefinitionId + 300, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId, Format, case when ComponentColumnLayoutDefinitionId = 180407 then 0 end from frm_ComponentColumnLayout where ComponentColumnLayoutDefinitionId between 180401 and 180499
go
-- A grouped list (LevelId/ParentId) draws no row of column titles (HierarchicalView builds none, unlike NormalView), so its shown columns but the product's name and the quantity box (a number box, which refuses a title in its text) carry their titles in each row (ShowName); the unit column is wide enough for its title and the longest unit ('J.m.: karton').
update frm_ComponentColumnLayout set ShowName = 1 where ComponentColumnLayoutDefinitionId = 180707 and IsHidden = 0 and ColumnEntityElementId not in (180403, 180404)
go
update frm_ComponentColumnLayout set Width = 120 where ComponentColumnLayoutId = 180705
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) select ComponentActionCommandId + 300, CommandId, ComponentActionTypeId, ComponentId + 300, 180700, Ordinal from frm_ComponentActionCommand where ContainerId = 180400
go
insert into frm_ContainerBussinessDefinition (ContainerBussinessDefinitionId, ConditionEntityId, ConditionEntityElementId, ConditionEntityFieldMapping) values (180001, 119, 119, 'DocumentDefinitionId')
go
insert into frm_ContainerBussiness (ContainerBussinessDefinitionId, ContainerBaseId, ContainerBaseViewId, ConditionEntityFieldValue) values (180001, 180400, 180400, 180001), (180001, 180700, 180700, 180002)
go
-- A click on an order loads it (DocumentListExtension: the entity of its stereotype, by Document.Id from the row) and opens its card (container 180600): DocumentCardMainPanel (20994) opens the header (container 180650: panel 19520, remarks 19541) and the lines (container 260: list 19542, repository 413) in its container boxes, then the status buttons (121980, a ControlMultiplicator of the statuses the workflow allows from the current one, StatusList 253 in the change dialog), edit (56507, the wizard again) and delete.
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (180101, 180102, 114, 'Id', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (180101, 180102, 114, 'Id', 'DocumentId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (180101, 180102, 6, 180101)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values (180101, 180100, 180101, 180102, 114, 3, 'Id', 0, 114, 'Id')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (180101, 180100, 180101, 119, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (180103, 1, 0, 180600, 180600, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (180102, 180103, 6, 180102, 180100, 0)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (180102, 180102, 180102, 10, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (180102, 180102, 6)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (180600, 180600, 1), (180650, 180650, 0), (260, 260, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values
 (180601, 180600, 180600, 20994, 1, 20994, null, 0, null, null), (180602, 180600, 180600, 180602, 74, 180602, null, 0, null, null), (180608, 180600, 180600, 180608, 74, 180608, null, 0, null, null),
 (180609, 180600, 180600, 121980, 98, 121980, 180609, 0, null, null), (180610, 180600, 180600, 56507, 3, 56507, null, 0, null, null), (180611, 180600, 180600, 180611, 3, 180611, null, 0, null, null), (180612, 180600, 180600, 180612, 1, 180612, null, 0, null, null),
 (180651, 180650, 180650, 19520, 1, 19520, null, 0, null, null), (180652, 180650, 180650, 180652, 2, 180652, null, 1, -103, 'DocumentNumber'), (180653, 180650, 180650, 180653, 2, 180653, null, 1, -103, 'ClientSummaryShortName'),
 (180654, 180650, 180650, 180654, 27, 180654, null, 1, -103, 'NetValueAfterDiscount'), (180655, 180650, 180650, 180655, 27, 180655, null, 1, -103, 'GrossValueAfterDiscount'), (180656, 180650, 180650, 19541, 2, 19541, null, 0, null, null), (180657, 180650, 180650, 180657, 85, 180657, null, 0, null, null), (180658, 180650, 180650, 180658, 1, 180658, null, 0, null, null),
 (180661, 260, 260, 180661, 1, 180661, null, 0, null, null), (180662, 260, 260, 19542, 60, 19542, 413, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344022, 13, -108, 180662, 'Pozycje dokumentu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (180601, null, 0, null, null), (180602, 180601, 0, null, '-2px'), (180612, 180601, 1, null, '60px'), (180610, 180612, 0, '200px', '50px'), (180611, 180612, 1, '200px', '50px'), (180609, 180612, 2, '200px', '50px'), (180608, 180601, 2, null, null),
 (180651, null, 0, null, null), (180658, 180651, 0, null, '60px'), (180652, 180658, 0, '180px', null), (180653, 180658, 1, '130px', null), (301001, 180658, 2, '190px', null), (180654, 180658, 3, '150px', null), (180655, 180658, 4, '160px', null), (180657, 180651, 1, null, null), (180656, 180657, 0, null, null), (180661, null, 0, null, null), (180662, 180661, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180601, 45, -108, 180601, '1'), (180602, 182, -108, 180602, '180650'), (180603, 346, -108, 180602, '180650'), (180604, 182, -108, 180608, '260'), (180605, 346, -108, 180608, '260'),
 (180609, 13, -108, 180610, 'Edytuj'), (180610, 13, -108, 180611, 'Usuń'), (180611, 87, -108, 180609, 'Name'), (180612, 88, -108, 180609, 'StatusId'), (180613, 251, -108, 180609, '3'), (180614, 45, -108, 180612, '0'), (180615, 118, -108, 180601, 'Dokument'),
 (180651, 45, -108, 180651, '1'), (180652, 181, -108, 180654, 'Netto'), (180653, 36, -108, 180654, '1'), (180654, 5, -108, 180654, '1'), (180655, 181, -108, 180655, 'Brutto'), (180656, 36, -108, 180655, '1'), (180657, 5, -108, 180655, '1'), (180661, 45, -108, 180661, '1')
go
-- The card's values show two decimals in the device's number form (C), as its lines do.
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180658, 250, -108, 180654, 'C'), (180659, 250, -108, 180655, 'C'), (180660, 13, -108, 180657, 'Uwagi')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (180602, 180602, 10), (180603, 180609, 10), (180604, 180608, 10), (180651, 180651, 57), (180661, 180662, 10)
go
-- The card's remarks label (19541, DocumentCardRemarksLabelExtension) takes the order's remarks once the header panel's data holds the order (RefreshStaticData, 40): an AssignValueTo of its TextValue (13) with the order and its Remarks. It stands in a section (180657), which the extension hides with it when the order has no remarks: a row of its own, the whole card's width, under the row of the header's fields (panel 180658), and the header's box (180602) takes the height of what it shows (-2px, WRAP_CONTENT), so a long remark reads whole.
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (180656, 180656, 180651, 42, -108, 13, 180656, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (180656, 180656, 40)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (180656, 180656, 180650, 180651, 114, 1, null, 0, 5, 114, null), (180657, 180656, 180650, 180651, 114, 3, 'Remarks', 0, 5, 114, 'Remarks')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (180601, 180602, 10, 180601), (180602, 180608, 10, 180601), (180603, 180609, 10, 180602), (180604, 180609, 6, 180603), (180605, 180610, 6, 180604), (180606, 180611, 6, 180604), (180651, 180651, 57, 180651), (180661, 180662, 10, 180661)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values
 (180601, 180600, 180601, 180601, 114, 1, null, 0, null, null),
 (180602, 180600, 180602, 180601, 114, 3, 'StatusId', 0, 114, 'StatusId'),
 (180603, 180600, 180603, 180601, 114, 3, 'DocumentId', 0, 114, 'Id'), (180604, 180600, 180603, 180609, 57, 3, 'StatusId', 0, 57, 'StatusId'),
 (180605, 180600, 180604, 180601, 114, 3, 'DocumentId', 0, 114, 'Id'),
 (180651, 180650, 180651, 180651, 114, 1, null, 0, null, null), (180661, 260, 180661, 180661, 114, 1, null, 0, null, null)
go
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (180601, 180609, 57, 'StatusId', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (180601, 180609, 57, 'StatusId', 'StatusId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (180601, 180600, 180603, 114, 0), (180602, 180600, 180604, 114, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ContainerId, ComponentCollectingDataId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (180601, 180600, 180603, 114, 'Id', 114, 'Id', 1), (180602, 180600, 180604, 114, 'Id', 114, 'Id', 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (180609, 180609, 'select s.StatusId, s.Name from dbo_StatusWorkflow sw join dbo_Status s on s.StatusId = sw.DestinationStatusId where sw.SourceStatusId = @StatusId order by s.StatusId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (180609, 180609, '@StatusId', 114, 'StatusId', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (180609, 180609, 'StatusId'), (180608, 413, 'DocumentLineId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, EntityId, EntityOperationMapping, ContainerBussinessDefinitionId) values (180601, 3, 0, null, null, null, 0, 114, 'ChangeStatusId:', null), (180602, 4, 2, null, null, null, 0, null, null, null), (180603, 1, 0, 180400, 180400, 1, 0, null, null, 180001), (180604, 3, 0, null, null, null, 0, 114, 'DeleteDocument', null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (180601, 180601, 6, 180609, 180600, 0), (180602, 180602, 6, 180609, 180600, 1), (180603, 180603, 6, 180610, 180600, 0), (180604, 180602, 6, 180610, 180600, 1), (180605, 180604, 6, 180611, 180600, 0), (180606, 180602, 6, 180611, 180600, 1)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 180662, 180608, 260), (-108, 180609, 180609, 180600)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (180608, -108, 180662), (180609, -108, 180609)
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (180601, 1, 'Name', 'Produkt'), (180602, 8, 'Quantity', 'Ilość'), (180603, 1, 'UnitName', 'J.m.'), (180604, 8, 'NetPriceAfterDiscount', 'Cena netto'), (180605, 8, 'NetValueAfterDiscount', 'Netto'), (180606, 8, 'GrossValueAfterDiscount', 'Brutto'), (180607, 8, 'DocumentLineId', 'Id'), (180608, 1, 'Name', 'Status'), (180609, 8, 'StatusId', 'Id')
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level) values
 (180601, 180608, -130, 180601, 1, 0, 0, 0, 300, 40, 1), (180602, 180608, -130, 180602, 2, 0, 0, 0, 100, 40, 1), (180603, 180608, -130, 180603, 3, 0, 0, 0, 80, 40, 1), (180604, 180608, -130, 180604, 4, 0, 0, 0, 100, 40, 1), (180605, 180608, -130, 180605, 5, 0, 0, 0, 120, 40, 1), (180606, 180608, -130, 180606, 6, 0, 0, 0, 120, 40, 1), (180607, 180608, -130, 180607, 7, 1, 0, 0, 0, 0, 1),
 (180608, 180609, -130, 180608, 1, 0, 0, 0, 200, 40, 1), (180609, 180609, -130, 180609, 2, 1, 0, 0, 0, 0, 1)
go
-- The card's lines show their price and values with two decimals in the device's number form (C), as the order list does.
update frm_ComponentColumnLayout set Format = 'C' where ComponentColumnLayoutId in (180604, 180605, 180606)
go
-- The card's header shows the order's status (a choice bound to StatusId over the statuses, never enabled: rule set 301001 is false, the status changes through the workflow's buttons), beside its number, client and values, on one row.
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (301001, 6, '0')
go
insert into frm_RuleSet (RuleSetId, Name) values (301001, 'Nigdy')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (301001, 301001, 301001)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, EnabledRuleSetId) values (301001, 180650, 180650, 301001, 24, 301001, 301001, 1, -103, 'StatusId', 301001)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (301001, 181, -108, 301001, 'Status'), (301002, 88, -108, 301001, 'StatusId'), (301003, 87, -108, 301001, 'Name')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (301001, 301001, 'select s.StatusId, s.Name from dbo_Status s order by s.StatusId', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (301001, 301001, 'StatusId')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 301001, 301001, 180650)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (301001, -108, 301001)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level) values (301001, 301001, -130, 180608, 1, 0, 0, 0, 200, 40, 1), (301002, 301001, -130, 180609, 2, 1, 0, 0, 0, 0, 1)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (301001, 301001, 10)
go
-- The card's edit and delete buttons follow the document's own rules: the card's panel sets the document as the window's context entity (SetContextEntity, 95), then each button reads its rule (RefreshRuleValues, 96): Edytuj is enabled while Document.getIsEditable is 1 (isEditableDocument: its creator's, new, or neither realized nor replicated), Usuń while getUICanDeleteDocument is 1 (saved, its status marked New and not Realized).
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (346500, 6, '=~@IsEditable~1'), (346501, 6, '=~@UICanDeleteDocument~1')
go
insert into frm_RuleSet (RuleSetId, Name) values (346500, 'Dokument do edycji'), (346501, 'Dokument do usunięcia')
go
insert into frm_RuleElement (RuleElementId, RuleId, Name, RuleElementTypeId, ValueTypeId, ConnectionIsDynamic, IsGlobal) values (346500, 346500, 'IsEditable', 1, 4, 0, 0), (346501, 346501, 'UICanDeleteDocument', 1, 4, 0, 0)
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (346500, 346500, 346500), (346501, 346501, 346501)
go
update frm_Component set EnabledRuleSetId = 346500 where ComponentId = 180610
go
update frm_Component set EnabledRuleSetId = 346501 where ComponentId = 180611
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (346500, 180601, 95), (346501, 180610, 96), (346502, 180611, 96)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (346500, 180601, 95, 180601), (346501, 180610, 96, 180601), (346502, 180611, 96, 180601)
go
-- Id pools the device takes new row ids from (frm_TablePool per SynchTable TableId; the device uploads LastId back): orders, their lines, parties, events and attribute values.
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) values (144, 10), (72, 10), (160, 10), (223, 10), (158, 10), (53, 10), (55, 10), (367, 10)
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) values (180001, 144, 185000, 189999, 0), (180002, 72, 185000, 189999, 0), (180003, 160, 185000, 189999, 0), (180004, 223, 185000, 189999, 0), (180005, 158, 185000, 189999, 0), (180006, 53, 185000, 189999, 0), (180007, 55, 185000, 189999, 0), (180008, 367, 185000, 189999, 0)
go
-- Three orders already on the server: 180001 and 180003 (new), 180002 (approved), with their lines and roles.
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (180011, 1), (180012, 180001), (180013, 180001), (180021, 1), (180022, 180002), (180023, 180002), (180031, 1), (180032, 180002), (180033, 180002)
go
insert into dbo_Document (DocumentId, DocumentNumber, DocumentDefinitionId, ClientPartySummaryId, CreatorPartySummaryId, OwnerPartySummaryId, StatusId, CreateDate, SystemCreateDate, ProductCatalogId, NetValue, GrossValue, Tax, NetValueAfterDiscount, GrossValueAfterDiscount, HeaderDiscountPercent, Remarks) values (180001, 'ZAM/2024/0001', 180001, 180012, 180011, 180011, 180001, '2024-05-06 10:00:00.000', '2024-05-06 10:00:00.000', 180001, 112.00, 134.61, 22.61, 112.00, 134.61, 0, 'Pierwsze zamówienie'), (180002, 'ZAM/2024/0002', 180001, 180022, 180021, 180021, 180002, '2024-05-07 11:30:00.000', '2024-05-07 11:30:00.000', 180001, 120.00, 147.60, 27.60, 120.00, 147.60, 0, null), (180003, 'ZAM/2024/0003', 180001, 180032, 180031, 180031, 180001, '2024-05-08 09:15:00.000', '2024-05-08 09:15:00.000', 180001, 45.50, 55.97, 10.47, 45.50, 55.97, 0, null)
go
insert into dbo_BasicDocumentLine (BasicDocumentLineId, DocumentId, ProductCatalogEntryId, UnitId, Quantity, NetPrice, GrossPrice, NetPriceAfterDiscount, GrossPriceAfterDiscount, DiscountPercent, TaxationRate, NetValue, GrossValue, NetValueAfterDiscount, GrossValueAfterDiscount, Tax, SalesTaxPolicyId, PriceElementId, DefaultNetPrice, DefaultGrossPrice, SystemNetPrice, SystemGrossPrice) values (180001, 180001, 180001, 180001, 2, 45.50, 55.97, 45.50, 55.97, 0, 23, 91.00, 111.93, 91.00, 111.93, 20.93, 180001, 180001, 45.50, 55.97, 45.50, 55.97), (180002, 180001, 180003, 180001, 5, 4.20, 4.54, 4.20, 4.54, 0, 8, 21.00, 22.68, 21.00, 22.68, 1.68, 180002, 180003, 4.20, 4.54, 4.20, 4.54), (180003, 180002, 180002, 180001, 10, 12.00, 14.76, 12.00, 14.76, 0, 23, 120.00, 147.60, 120.00, 147.60, 27.60, 180001, 180002, 12.00, 14.76, 12.00, 14.76), (180004, 180003, 180001, 180001, 1, 45.50, 55.97, 45.50, 55.97, 0, 23, 45.50, 55.97, 45.50, 55.97, 10.47, 180001, 180001, 45.50, 55.97, 45.50, 55.97)
go
insert into dbo_DocumentPartySummary (DocumentPartySummaryId, EntityId, EntityElementId, DocumentRoleTypeId, PartySummaryId) values (180001, 114, 180001, 1, 180011), (180002, 114, 180001, 2, 180012), (180003, 114, 180001, 4, 180011), (180004, 114, 180001, 180001, 180013), (180005, 114, 180002, 1, 180021), (180006, 114, 180002, 2, 180022), (180007, 114, 180002, 4, 180021), (180008, 114, 180002, 180001, 180023), (180009, 114, 180003, 1, 180031), (180010, 114, 180003, 2, 180032), (180011, 114, 180003, 4, 180031), (180012, 114, 180003, 180001, 180033)
go
-- Rule set 180001 (always true: the formula 1) makes the prices available.
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (180001, 6, '1')
go
insert into frm_RuleSet (RuleSetId, Name) values (180001, 'Zawsze')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (180001, 180001, 180001)
go
-- Entity-field formula: the quantity of an order line (entity 118, field Quantity) may not exceed 100 (MaxValueTransformedFormula in the formula language), checked wherever the line is validated.
insert into frm_EntityFieldFormula (EntityFieldFormulaId, EntityId, EntityElementId, TargetEntityId, TargetEntityFieldMapping, Name, MaxValueTransformedFormula, CheckValidation, EnabledFormulaRuleSetId) values (180001, -103, 180001, 118, 'Quantity', 'Ilość pozycji najwyżej 100', '100', 1, 180001)
go
-- Products: one catalog with its entries, units (piece, carton of 12) and net prices in PLN with 23% and 8% VAT; the order definitions take products from that catalog.
insert into dbo_Currency (CurrencyId, Code, Name, MajorUnitSymbol, MinorUnitSymbol) values (180001, 'PLN', 'Złoty', 'zł', 'gr')
go
insert into dbo_SalesTaxPolicy (SalesTaxPolicyId, Name, TaxationRate) values (180001, 'VAT 23%', 23), (180002, 'VAT 8%', 8)
go
insert into dbo_ProductType (ProductTypeId, Name, SupportsPrices, SupportsUnits, SupportsMultipleCatalogs) values (180001, 'Towar', 1, 1, 0)
go
insert into dbo_Product (ProductId, ProductTypeId, Name, ShortName, ExternalNumber, BarCodeList) values (180001, 180001, 'Kawa ziarnista 1 kg', 'Kawa 1kg', 'K-001', '5900000000011'), (180002, 180001, 'Herbata czarna 100 szt.', 'Herbata', 'H-002', '5900000000028'), (180003, 180001, 'Cukier biały 1 kg', 'Cukier', 'C-003', '5900000000035')
go
insert into dbo_ProductCatalog (ProductCatalogId, Name, ContainsProductTypeId, IsAvailable) values (180001, 'Katalog handlowy', 180001, 1)
go
insert into dbo_ProductCatalogEntry (ProductCatalogEntryId, ProductCatalogId, ProductId, Name, ShortName, SalesTaxPolicyId, Sequence) values (180001, 180001, 180001, 'Kawa ziarnista 1 kg', 'Kawa 1kg', 180001, 1), (180002, 180001, 180002, 'Herbata czarna 100 szt.', 'Herbata', 180001, 2), (180003, 180001, 180003, 'Cukier biały 1 kg', 'Cukier', 180002, 3)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (180001, 180001, 180001), (180002, 180002, 180001)
go
insert into dbo_Unit (UnitId, Name, UnitMultiplicationModeId) values (180001, 'szt.', 1), (180002, 'karton', 1)
go
insert into dbo_UnitAssignment (UnitAssignmentId, ProductId, UnitId, Multiplier, DisplayMultiplier, IsBaseUnit, IsDefaultUnit) values (180001, 180001, 180001, 1, 1, 1, 1), (180002, 180001, 180002, 12, 12, 0, 0), (180003, 180002, 180001, 1, 1, 1, 1), (180004, 180003, 180001, 1, 1, 1, 1), (180005, 180003, 180002, 10, 10, 0, 0)
go
insert into dbo_PriceType (PriceTypeId, Name, IsNetPrice) values (180001, 'Cena netto', 1)
go
insert into dbo_PriceList (PriceListId, Name, PricesIncludeSuppliers) values (180001, 'Cennik podstawowy', 0)
go
insert into dbo_Price (PriceId, PriceListId, ProductCatalogEntryId, ValidFrom, AvailableRuleSetId) values (180001, 180001, 180001, '2020-01-01 00:00:00.000', 180001), (180002, 180001, 180002, '2020-01-01 00:00:00.000', 180001), (180003, 180001, 180003, '2020-01-01 00:00:00.000', 180001)
go
insert into dbo_PriceElement (PriceElementId, PriceId, PriceTypeId, CurrencyId, Amount) values (180001, 180001, 180001, 180001, 45.50), (180002, 180002, 180001, 180001, 12.00), (180003, 180003, 180001, 180001, 4.20)
go
insert into dbo_DocumentPriceListDefinition (PriceListId, DocumentDefinitionId) values (180001, 180001), (180001, 180002)
go
-- Expressions, rules and formulas. Rules are prefix formulas ("~" between elements; "@Name" reads the field Name of the context: the order on the wizard's components, the line in the line window, the row in a list) with their variables as frm_RuleElement rows; a rule set holds the rules that must all pass. On the wizard: the promotion choice shows only for the plain order type (visible); the remarks are required on a customer's first order (DOCQUANTITY over the customer's orders is 0); the header discount opens only for a customer with at least 100 zł net of orders (DOCVALUE); in the line window the discount is closed for sugar (a regulated price), on its box and on the price after discount, which gives a discount too (BasicDocumentLineEx.getPriceBehavior opens both alike).
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (180010, 6, '=~@DocumentDefinitionId~180001'), (180011, 6, '=~IFNULL~DOCQUANTITY~NULL~0~NULL~0~NULL~NULL~NULL~NULL~NULL~0~0'), (180012, 6, '>=~IFNULL~DOCVALUE~NULL~1~0~NULL~NULL~NULL~NULL~NULL~0~100'), (180013, 6, '<>~@ProductCatalogEntryId~180003')
go
insert into frm_RuleElement (RuleElementId, RuleId, Name, RuleElementTypeId, ValueTypeId, ConnectionIsDynamic, IsGlobal) values (180010, 180010, 'DocumentDefinitionId', 1, 4, 0, 0), (180013, 180013, 'ProductCatalogEntryId', 1, 4, 0, 0)
go
insert into frm_RuleSet (RuleSetId, Name) values (180010, 'Zamówienie zwykłe'), (180011, 'Pierwsze zamówienie klienta'), (180012, 'Klient z obrotem od 100 zł'), (180013, 'Produkt bez ceny regulowanej')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (180010, 180010, 180010), (180011, 180011, 180011), (180012, 180012, 180012), (180013, 180013, 180013)
go
update frm_Component set VisibleRuleSetId = 180010 where ComponentId in (180411, 180711)
go
update frm_Component set RequiredRuleSetId = 180011 where ComponentId in (180406, 180706)
go
update frm_Component set EnabledRuleSetId = 180012 where ComponentId in (180414, 180714)
go
update frm_Component set EnabledRuleSetId = 180013 where ComponentId in (180506, 180510)
go
-- DOCVALUE and DOCQUANTITY read these queries (repositories 1203, 898 and 899): the customer's orders (of a type, or all when it is null), all of them (filter 0) or this month's (filter 1), of the listed products or all (0); the value net (measure 1) or gross (2), the quantity summed (898) or the number of different products (899).
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values
 (180801, 1203, 'select cast(ifnull(sum(case when @valueMeasureId = 2 then l.GrossValueAfterDiscount else l.NetValueAfterDiscount end), 0) as real) from dbo_Document d join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId join dbo_BasicDocumentLine l on l.DocumentId = d.DocumentId join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = l.ProductCatalogEntryId where ps.PartyRoleId = @clientPartyRoleId and (@documentDefinitionId is null or d.DocumentDefinitionId = @documentDefinitionId) and (0 in (@productIds) or pce.ProductId in (@productIds)) and (ifnull(@filterTypeId, 0) = 0 or strftime(''%Y-%m'', d.CreateDate) = strftime(''%Y-%m'', ''now''))', 0),
 (180802, 898, 'select cast(ifnull(sum(l.Quantity), 0) as real) from dbo_Document d join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId join dbo_BasicDocumentLine l on l.DocumentId = d.DocumentId join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = l.ProductCatalogEntryId where ps.PartyRoleId = @clientPartyRoleId and (@documentDefinitionId is null or d.DocumentDefinitionId = @documentDefinitionId) and (@unitId is null or l.UnitId = @unitId) and (0 in (@productIds) or pce.ProductId in (@productIds)) and (ifnull(@filterTypeId, 0) = 0 or strftime(''%Y-%m'', d.CreateDate) = strftime(''%Y-%m'', ''now''))', 0),
 (180803, 899, 'select cast(count(distinct pce.ProductId) as real) from dbo_Document d join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId join dbo_BasicDocumentLine l on l.DocumentId = d.DocumentId join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = l.ProductCatalogEntryId where ps.PartyRoleId = @clientPartyRoleId and (@documentDefinitionId is null or d.DocumentDefinitionId = @documentDefinitionId) and (0 in (@productIds) or pce.ProductId in (@productIds)) and (ifnull(@filterTypeId, 0) = 0 or strftime(''%Y-%m'', d.CreateDate) = strftime(''%Y-%m'', ''now''))', 0)
go
-- Formula columns (ColumnFormula, attribute 709) in the product list of the order wizard: the gross price from the net price and the VAT rate, and the colour of the quantity (a column named Quantity_Color colours Quantity): red from 10 pieces up, none (NULL: the list's own colour) below.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (709, 3)
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (180801, 8, 'GrossPrice', 'Cena brutto'), (180802, 8, 'Quantity_Color', 'Kolor ilości'), (180803, 8, 'TaxRate', 'VAT %')
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level) values (180801, 180407, -130, 180801, 7, 0, 0, 0, 120, 40, 1), (180802, 180407, -130, 180802, 8, 1, 0, 0, 0, 0, 1), (180803, 180407, -130, 180803, 9, 1, 0, 0, 0, 0, 1)
go
-- The gross price shows two decimals in the device's number form (C), as the price beside it.
update frm_ComponentColumnLayout set Format = 'C' where ComponentColumnLayoutId = 180801
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180801, 709, -130, 180801, 'ROUND~*~@Price~+~1~/~@TaxRate~100~2'), (180802, 709, -130, 180802, '?~>=~@Quantity~10~16711680~NULL')
go
-- The rules read the order: the wizard's root and the line window's panel set it (the line) as their window's context entity (SetContextEntity, 95) from the data they are opened with.
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (180810, 180401, 95), (180811, 180701, 95), (180812, 180501, 95)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (180810, 180401, 95, 180401), (180811, 180701, 95, 180701), (180812, 180501, 95, 180501)
go
-- Checks on leaving the lines of the order with multiplication (definition 180002): app parameter 108 = unit 180002 (karton; a product sold in cartons must come in whole cartons) with 184 = 1 (blocking); the credit limit: app parameters 167 = 1 (check the limit), 168 = attribute 180101 (the client's limit, on its PartyRole), 169 = inventory type 180001 (the receivables, below), 170 = -3323 (block). Hurtownia Jantar's limit is 1000 zł.
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (180001, 0, 100)
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (-358, 1, 'Sprawdzanie limitu kredytowego'), (180101, 1, 'Limit kredytowy'), (180102, 1, 'Atrybut limitu kredytowego'), (180103, 1, 'Należności do limitu kredytowego'), (180104, 1, 'Sposób kontroli limitu kredytowego'), (180105, 1, 'Jednostka pełnych ilości'), (180106, 1, 'Blokada niepełnych ilości')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (167, -358, 0), (168, 180102, 0), (169, 180103, 0), (170, 180104, 0), (108, 180105, 0), (184, 180106, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId, ContextEntityElementId) values (180101, 167, 180001, 180002), (180102, 168, 180001, 180002), (180103, 169, 180001, 180002), (180104, 170, 180001, 180002), (180106, 108, 180001, 180002), (180107, 184, 180001, 180002)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (180101, -358, 285, 180101, '1'), (180102, 180102, 285, 180102, '180101'), (180103, 180103, 285, 180103, '180001'), (180104, 180104, 285, 180104, '-3323'), (180105, 180101, 33, 180001, '1000'), (180106, 180105, 285, 180106, '180002'), (180107, 180106, 285, 180107, '1')
go
-- The credit limit counts the customer's other open orders of the day whose definition works on the same inventory type (DocumentRepository.getDocumentsValue: dd.InventoryTypeId = @InventoryTypeId), so the order with multiplication works on the receivables 180001, where Hurtownia Jantar owes 100 zł (a value entry of the party).
insert into dbo_InventoryType (InventoryTypeId, Name, EntryEntityId, DocumentDetailLevelId, IsInventoryInstanceRequired, IsNetPrice) values (180001, 'Należności', -1, 1, 0, 1)
go
update dbo_DocumentDefinition set InventoryTypeId = 180001 where DocumentDefinitionId = 180002
go
insert into dbo_InventoryEntry (InventoryEntryId, InventoryTypeId, InventoryEntityId, InventoryEntityElementId, EntryEntityId, EntryEntityElementId, Value, EntryDate) values (301001, 180001, 29, 180001, -1, -1, 100, '2024-05-01 08:00:00')
go
-- Maximum discounts of new lines (BasicDocumentLine.determineMaxDiscount): the product scope type 301001 loads pricing on the order with multiplication (LoadPricing, for the client role) and reads each product's maximum from the scope object's attribute 301001; its definition for Hurtownia Jantar allows tea 10% and coffee 5%.
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (301001, 1, 'Rabat maksymalny')
go
insert into dbo_ProductScopeType (ProductScopeTypeId, Name, IsApproved, IsScheduled, Priority, StatusWorkflowDefinitionId, DefinesPricing, DefinesSequence, PricesIncludeSuppliers, ProductScopePresentationModeId, MaxDiscountAttributeId) values (301001, 'Rabaty maksymalne', 1, 0, 1, 1, 0, 0, 0, 1, 301001)
go
insert into dbo_ProductScopeTypeDocumentDefinition (ProductScopeTypeDocumentDefinitionId, ProductScopeTypeId, DocumentDefinitionId, DocumentRoleTypeId, ProductScopeActionId, ProductScopeLogModeId, ProductScopeNarrowingModeId, LoadPricing, PricingPriority, VerificationRuleSetId) values (301001, 301001, 180002, 2, 1, 1, 1, 1, 1, 180001)
go
insert into dbo_ProductScopeDefinition (ProductScopeDefinitionId, ProductScopeTypeId, StatusId, Name, AvailabilityEntityId, AvailabilityEntityElementId, Priority) values (301001, 301001, 180005, 'Rabaty maksymalne Jantar', 33, 180001, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (301001, 301001, 256, '2020-01-01 00:00:00')
go
insert into dbo_ProductScopeObject (ProductScopeObjectId, ProductScopeDefinitionId, EntityId, EntityElementId, Sequence) values (301001, 301001, 82, 180002, 1), (301002, 301001, 82, 180001, 2)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (301001, 301001, 264, 301001, '10'), (301002, 301001, 264, 301002, '5')
go
-- Split an order by supplier: the order type 180009 has the supplier role and app parameter 150 = 1 (a supplier on each line: a new line takes the order's supplier), so leaving its lines with lines of more than one supplier opens the supplier choice (container 181950: SupplierChoiceListExtension, 80507) from the wizard's NextStep; a supplier creates that supplier's order from its lines and opens it in the wizard 180900 (the wizard 180400 row for row, ids + 500, with its rule sets, the lines before the header as in 180700); cancelling it gives the lines back. The order ZAD/2024/0001 has the supplier that its header requires (an existing document keeps its supplier: BasicDocument.getBehaviors).
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, ShortName, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, PriceTypeId) values (180009, 'Zamówienie wg dostawców', 'ZAD', 1, 180005, 180001, 180001, 3, 0, 1, 180001)
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (181901, 180009, 1), (181902, 180009, 2), (181903, 180009, 3), (181904, 180009, 180001)
go
insert into dbo_DocumentRoleContentDefinition (DocumentRoleContentDefinitionId, DocumentRoleDefinitionId, PartyRoleTypeId) values (181902, 181902, 180001), (181903, 181903, 180002), (181904, 181904, 180001)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (181901, 180009, 180001)
go
insert into dbo_DocumentPriceListDefinition (PriceListId, DocumentDefinitionId) values (180001, 180009)
go
insert into frm_ContainerBussiness (ContainerBussinessDefinitionId, ContainerBaseId, ContainerBaseViewId, ConditionEntityFieldValue) values (180001, 180900, 180900, 180009)
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (181901, 1, 'Wybór dostawcy na pozycji')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (150, 181901, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId, ContextEntityElementId) values (181901, 150, 180001, 180009)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (181901, 181901, 285, 181901, '1')
go
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (181911, 1), (181912, 180002), (181913, 180002), (181914, 180003)
go
insert into dbo_Document (DocumentId, DocumentNumber, DocumentDefinitionId, ClientPartySummaryId, CreatorPartySummaryId, OwnerPartySummaryId, SupplierPartySummaryId, StatusId, CreateDate, SystemCreateDate, ProductCatalogId, NetValue, GrossValue, Tax, NetValueAfterDiscount, GrossValueAfterDiscount, HeaderDiscountPercent, Remarks) values (181901, 'ZAD/2024/0001', 180009, 181912, 181911, 181911, 181914, 180001, '2024-05-09 10:00:00.000', '2024-05-09 10:00:00.000', 180001, 24.00, 29.52, 5.52, 24.00, 29.52, 0, null)
go
insert into dbo_BasicDocumentLine (BasicDocumentLineId, DocumentId, ProductCatalogEntryId, UnitId, Quantity, NetPrice, GrossPrice, NetPriceAfterDiscount, GrossPriceAfterDiscount, DiscountPercent, TaxationRate, NetValue, GrossValue, NetValueAfterDiscount, GrossValueAfterDiscount, Tax, SalesTaxPolicyId, PriceElementId, DefaultNetPrice, DefaultGrossPrice, SystemNetPrice, SystemGrossPrice) values (181901, 181901, 180002, 180001, 2, 12.00, 14.76, 12.00, 14.76, 0, 23, 24.00, 29.52, 24.00, 29.52, 5.52, 180001, 180002, 12.00, 14.76, 12.00, 14.76)
go
insert into dbo_DocumentPartySummary (DocumentPartySummaryId, EntityId, EntityElementId, DocumentRoleTypeId, PartySummaryId) values (181901, 114, 181901, 1, 181911), (181902, 114, 181901, 2, 181912), (181903, 114, 181901, 4, 181911), (181904, 114, 181901, 180001, 181913), (181905, 114, 181901, 3, 181914)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (180900, 180900, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, VisibleRuleSetId, RequiredRuleSetId, EnabledRuleSetId) select ComponentId + 500, 180900, 180900, case when ComponentDefinitionId > 180000 then ComponentDefinitionId + 500 else ComponentDefinitionId end, ComponentPresentationTypeId, case when OriginalId > 180000 then OriginalId + 500 else OriginalId end, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, VisibleRuleSetId, RequiredRuleSetId, EnabledRuleSetId from frm_Component where ContainerId = 180400
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) select ComponentId + 500, ParentComponentId + 500, case ComponentId when 180402 then 2 when 180403 then 1 else Position end, Width, Height from frm_ComponentLayout where ComponentId between 180401 and 180499
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) select AttributeValueId + 500, AttributeId, EntityId, EntityElementId + 500, Value from frm_AttributeValue where EntityId = -108 and EntityElementId between 180401 and 180499
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) select ComponentInitialActionId + 500, ComponentId + 500, ComponentActionTypeId from frm_ComponentInitialAction where ComponentId between 180401 and 180499
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) select ComponentActionCollectingDataId + 500, ComponentId + 500, ComponentActionTypeId, ComponentCollectingDataId + 500 from frm_ComponentActionCollectingData where ComponentId between 180401 and 180499
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping, FieldTypeEntityId, FieldTypeEntityElementId) select ComponentDataRequestId + 500, 180900, ComponentCollectingDataId + 500, SourceComponentId + 500, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping, FieldTypeEntityId, FieldTypeEntityElementId from frm_ComponentDataRequest where ContainerId = 180400
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) select SourceEntityId, SourceEntityElementId + 500, ComponentColumnLayoutDefinitionId + 500, 180900 from frm_ComponentColumnLayoutDefinitionDefault where SourceEntityElementId between 180401 and 180499
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) select ComponentColumnLayoutDefinitionId + 500, SourceEntityId, SourceEntityElementId + 500 from frm_ComponentColumnLayoutDefinition where SourceEntityElementId between 180401 and 180499
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId, Format, GroupingLevel) select ComponentColumnLayoutId + 500, ComponentColumnLayoutDefinitionId + 500, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId, Format, null from frm_ComponentColumnLayout where ComponentColumnLayoutDefinitionId between 180401 and 180499
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) select ComponentActionCommandId + 500, CommandId, ComponentActionTypeId, ComponentId + 500, 180900, Ordinal from frm_ComponentActionCommand where ContainerId = 180400
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, ContainerBussinessDefinitionId) values (181951, 1, 0, 180900, 180900, 1, 0, 180001), (181952, 1, 0, 181950, 181950, 8, 0, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (181951, 181951, 6, 181952, 181950, 0), (181952, 180102, 6, 181952, 181950, 1), (181953, 181952, 52, 180901, 180900, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (181951, 181952, 6, 181951), (181952, 180901, 52, 181952)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values (181951, 181950, 181951, 181952, 33, 3, 'PartyRoleId', 0, 33, 'PartyRoleId'), (181952, 180900, 181952, 180901, 119, 1, null, 0, 114, null)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (181950, 181950, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (181951, 181950, 181950, 181951, 1, 181951, null), (181952, 181950, 181950, 80507, 60, 80507, 181950)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344026, 13, -108, 181952, 'Dostawcy pozycji')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (181951, null, 0, '600px', '400px'), (181952, 181951, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (181951, 45, -108, 181951, '1'), (181952, 118, -108, 181952, 'Dostawca')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (181950, 181950, 'select pr.PartyRoleId, pr.Name from dbo_PartyRole pr where pr.PartyRoleTypeId = 180002 order by pr.Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (181950, 181950, 'PartyRoleId')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 181952, 181950, 181950)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (181950, -108, 181952)
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (181951, 1, 'Name', 'Dostawca'), (181952, 8, 'PartyRoleId', 'Id')
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level) values (181951, 181950, -130, 181951, 1, 0, 0, 0, 300, 40, 1), (181952, 181950, -130, 181952, 2, 1, 0, 0, 0, 0, 1)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (181951, 181952, 10)
go
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (181951, 181952, 33, 'PartyRoleId', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (181951, 181952, 33, 'PartyRoleId', 'PartyRoleId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (181951, 181950, 181951, 33, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ContainerId, ComponentCollectingDataId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (181951, 181950, 181951, 33, 'Id', 33, 'PartyRoleId', 1)
go
-- The wizard's NextStep opens the supplier choice only while the order asks for it (Document.UIShouldShowSupplierChoice: on its lines, with lines of more than one supplier).
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (181951, 1, 181953, 114, 'UIShouldShowSupplierChoice', 0, '1')
go
-- Default supplier: the supplier role of the order type 180009 takes its default from the algorithm 181921 (DefaultSupplierAlgorithm, definition 4): method -2902 = the supplier of the client's latest order of this type by this user in a status marked executed (4) or realized (5), read through the document's DocumentDefinitionId, CreatorPartySummaryId and ClientPartySummaryId. Sklep Pod Lipami's realized order ZAD/2023/0007 had Dystrybucja Północ.
insert or ignore into dbo_AlgorithmDefinition (AlgorithmDefinitionId, AttributeValueTypeId) values (4, 2)
go
insert into dbo_Algorithm (AlgorithmId, AlgorithmDefinitionId, Message) values (181921, 4, null)
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (-120, 2, 'Sposób wyznaczania dostawcy'), (-117, 1, 'Definicja dokumentu'), (-116, 1, 'Twórca'), (-115, 1, 'Klient')
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId) values (181921, -120, 273, 4), (181922, -117, 273, 4), (181923, -116, 273, 4), (181924, -115, 273, 4)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (181921, -120, 272, 181921, '-2902'), (181922, -117, 272, 181921, 'DocumentDefinitionId'), (181923, -116, 272, 181921, 'CreatorPartySummaryId'), (181924, -115, 272, 181921, 'ClientPartySummaryId')
go
update dbo_DocumentRoleDefinition set DefaultValueAlgorithmId = 181921 where DocumentRoleDefinitionId = 181903
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (181921, 180009, 109, '2020-01-01 00:00:00.000')
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (181921, 'Zrealizowane', 180001)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (181921, 181921, 5)
go
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (181921, 1), (181922, 180002), (181923, 180003)
go
insert into dbo_Document (DocumentId, DocumentNumber, DocumentDefinitionId, ClientPartySummaryId, CreatorPartySummaryId, OwnerPartySummaryId, SupplierPartySummaryId, StatusId, CreateDate, SystemCreateDate, ProductCatalogId, NetValue, GrossValue, Tax, NetValueAfterDiscount, GrossValueAfterDiscount, HeaderDiscountPercent) values (181902, 'ZAD/2023/0007', 180009, 181922, 181921, 181921, 181923, 181921, '2023-11-20 10:00:00.000', '2023-11-20 10:00:00.000', 180001, 0, 0, 0, 0, 0, 0)
go
-- Split an order among the customers of one chain (split step): the order type 180010 "Zamówienie zbiorcze" has a split key (attribute 181031 "Sieć sklepów" on the PartyRole) and a split target (the plain order 180001), and a new order (status 180001) may be split; the order types offer it to the chain's customers (its schedule, as the other order types have, and its availability 181031 below). Its wizard (container 181000) has the lines step 27077, which opens the catalog's products with the order's lines (container 181050: list 27119 over repository 164, column layout 180407, quantities typed on the window's keyboard 181053, so that a new order gets its lines), and the split step 102167 (DocumentSplitStepExtension), which on being selected refreshes its data with the lines' data source and opens the split table (container 181070: DocumentSplitTableExtension, 101296): one column per customer of the target type's availability whose split key entry is the order's customer's (the branches 181041 and 181042 of Hurtownia Jantar's chain), filled from the split suggestions. Saving makes one order of the target type per customer with its quantities (Document.addAllSplittedDocuments, saved with the order).
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (181031, 2, 'Sieć sklepów')
go
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId, IsIncludedInActionAvailability) values (181031, 'Filia', 1, 150000, 1)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (181041, 180001, 181041, 181043, 181041), (181042, 180001, 181042, 181044, 181042)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (181041, 181041, 'Filia Gdańsk', '2020-01-01 00:00:00.000'), (181042, 181042, 'Filia Sopot', '2020-01-01 00:00:00.000'), (181043, 181041, 'Gdańsk', '2020-01-01 00:00:00.000'), (181044, 181042, 'Sopot', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, Address, IsHistorical, PrimaryAddressGeoCity) values (181041, 181031, 181041, 1, 'Filia Gdańsk', 'Gdańsk', 'ul. Długa 1', 0, 'Gdańsk'), (181042, 181031, 181042, 1, 'Filia Sopot', 'Sopot', 'ul. Morska 2', 0, 'Sopot')
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of each branch, with the city and the address that its role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, Street, HouseNumber, City, Address, ValidFrom) values (181041, 'ul. Długa', '1', 'Gdańsk', 'Gdańsk, ul. Długa 1', '2020-01-01 00:00:00.000'), (181042, 'ul. Morska', '2', 'Sopot', 'Sopot, ul. Morska 2', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (181041, 181041, 38, 181041, 0, 'Siedziba'), (181042, 181042, 38, 181042, 0, 'Siedziba')
go
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (181031, 1), (181032, 180001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, AttributeEntryId) values (181031, 181031, 33, 180001, 181031), (181032, 181031, 33, 181041, 181031), (181033, 181031, 33, 181042, 181031)
go
-- The collective order is offered only to the customers of the chain, those that hold the split key (availability 181031, TaskPartyList.checkAddressation: one group per role type, each element a party role: Jantar, and its two branches); 'Zawsze' 180001 offered it to every customer, whose split then had no one to split among.
insert into dbo_ActionDefinitionAvailability (ActionDefinitionAvailabilityId, Name, SatisfyConditions) values (181031, 'Sieć Jantar', 1)
go
insert into dbo_ActionDefinitionAvailabilityGroup (ActionDefinitionAvailabilityGroupId, ActionDefinitionAvailabilityId, SatisfyConditions) values (181031, 181031, 1), (181032, 181031, 1)
go
insert into dbo_ActionDefinitionAvailabilityGroupElement (ActionDefinitionAvailabilityGroupElementId, ActionDefinitionAvailabilityGroupId, ConcernsUser, EntityId, EntityElementId, FeatureValueId) values (181031, 181031, 0, 34, 180001, 180001), (181032, 181032, 0, 34, 181031, 181041), (181033, 181032, 0, 34, 181031, 181042)
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, ShortName, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, PriceTypeId, SplitKeyId, SplitTargetDocumentDefinitionId) values (180010, 'Zamówienie zbiorcze', 'ZZB', 1, 180005, 180001, 181031, 3, 0, 1, 180001, 181031, 180001)
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (181031, 180010, 1), (181032, 180010, 2)
go
insert into dbo_DocumentRoleContentDefinition (DocumentRoleContentDefinitionId, DocumentRoleDefinitionId, PartyRoleTypeId) values (181032, 181032, 180001)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (181031, 180010, 180001)
go
insert into dbo_DocumentPriceListDefinition (PriceListId, DocumentDefinitionId) values (180001, 180010)
go
insert into dbo_DocumentSplitStatusDefinition (StatusId, DocumentDefinitionId) values (180001, 180010)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (181034, 180010, 109, '2020-01-01 00:00:00.000')
go
insert into dbo_Document (DocumentId, DocumentNumber, DocumentDefinitionId, ClientPartySummaryId, CreatorPartySummaryId, OwnerPartySummaryId, StatusId, CreateDate, SystemCreateDate, ProductCatalogId, NetValue, GrossValue, Tax, NetValueAfterDiscount, GrossValueAfterDiscount, HeaderDiscountPercent) values (181031, 'ZZB/2024/0001', 180010, 181032, 181031, 181031, 180001, '2024-05-10 10:00:00.000', '2024-05-10 10:00:00.000', 180001, 127.00, 156.21, 29.21, 127.00, 156.21, 0)
go
insert into dbo_BasicDocumentLine (BasicDocumentLineId, DocumentId, ProductCatalogEntryId, UnitId, Quantity, NetPrice, GrossPrice, NetPriceAfterDiscount, GrossPriceAfterDiscount, DiscountPercent, TaxationRate, NetValue, GrossValue, NetValueAfterDiscount, GrossValueAfterDiscount, Tax, SalesTaxPolicyId, PriceElementId, DefaultNetPrice, DefaultGrossPrice, SystemNetPrice, SystemGrossPrice) values (181031, 181031, 180001, 180001, 2, 45.50, 55.97, 45.50, 55.97, 0, 23, 91.00, 111.93, 91.00, 111.93, 20.93, 180001, 180001, 45.50, 55.97, 45.50, 55.97), (181032, 181031, 180002, 180001, 3, 12.00, 14.76, 12.00, 14.76, 0, 23, 36.00, 44.28, 36.00, 44.28, 8.28, 180001, 180002, 12.00, 14.76, 12.00, 14.76)
go
insert into dbo_DocumentPartySummary (DocumentPartySummaryId, EntityId, EntityElementId, DocumentRoleTypeId, PartySummaryId) values (181031, 114, 181031, 1, 181031), (181032, 114, 181031, 2, 181032), (181033, 114, 181031, 4, 181031)
go
insert into dbo_DocumentSplitSuggestion (DocumentSplitSuggestionId, DocumentId, PartyRoleId, ProductCatalogEntryId, Quantity) values (181031, 181031, 181041, 180001, 2), (181032, 181031, 181042, 180002, 3)
go
insert into frm_ContainerBussiness (ContainerBussinessDefinitionId, ContainerBaseId, ContainerBaseViewId, ConditionEntityFieldValue) values (180001, 181000, 181000, 180010)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (181000, 181000, 1), (181050, 181050, 1), (181070, 181070, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (181001, 181000, 181000, 2543, 79, 2543, null), (181003, 181000, 181000, 181003, 80, 27077, null), (181004, 181000, 181000, 102167, 80, 102167, null), (181007, 181000, 181000, 27119, 60, 2561, 164),
 (181051, 181050, 181050, 181051, 1, 181051, null), (181052, 181050, 181050, 181052, 60, 27119, 164), (181053, 181050, 181050, 97, 97, 181053, null), (181071, 181070, 181070, 181071, 1, 181071, null), (181072, 181070, 181070, 101296, 9, 101296, 181072)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344023, 13, -108, 181007, 'Produkty zamówienia zbiorczego'), (344024, 13, -108, 181052, 'Pozycje do podziału'), (344025, 13, -108, 181072, 'Podział na klientów sieci')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (181001, null, 0, null, null), (181003, 181001, 1, null, null), (181004, 181001, 2, null, null), (181007, 181003, 0, null, null), (181051, null, 0, null, null), (181052, 181051, 1, null, null), (181053, 181051, 0, '700px', '122px'), (181071, null, 0, null, null), (181072, 181071, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (181001, 118, -108, 181001, 'Zamówienie zbiorcze'), (181003, 118, -108, 181003, 'Pozycje'), (181004, 118, -108, 181004, 'Podział'), (181005, 118, -108, 181052, 'Pozycje zamówienia'), (181006, 118, -108, 181072, 'Podział na klientów'), (181007, 241, -108, 181003, '1'), (181008, 241, -108, 181004, '1'), (181018, 234, -108, 181052, '181053'), (181019, 45, -108, 181051, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (181001, 181001, 57), (181007, 181007, 10), (181052, 181052, 10), (181053, 181052, 65), (181072, 181072, 10), (181073, 181072, 135)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (181001, 181001, 57, 181001), (181003, 181003, 12, 181001), (181004, 181004, 40, 181001), (181007, 181007, 10, 181007), (181052, 181052, 10, 181052), (181073, 181072, 135, 181073)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values (181001, 181000, 181001, 181001, 119, 1, null, 0, null, null), (181007, 181000, 181007, 181001, 119, 1, null, 0, null, null), (181008, 181000, 181007, 181001, 119, 3, 'Id', 0, 114, 'Id'), (181009, 181000, 181007, 181001, 119, 3, 'ProductCatalogId', 0, 114, 'ProductCatalogId'), (181010, 181000, 181007, 181001, 119, 3, 'DocumentDefinitionId', 0, 114, 'DocumentDefinitionId'), (181011, 181000, 181007, 181001, 119, 3, 'ClientPartySummaryId', 0, 114, 'ClientPartySummaryId'), (181052, 181050, 181052, 181051, 119, 3, 'Id', 0, 114, 'Id'), (181014, 181050, 181052, 181051, 119, 1, null, 0, null, null), (181015, 181050, 181052, 181051, 119, 3, 'ProductCatalogId', 0, 114, 'ProductCatalogId'), (181016, 181050, 181052, 181051, 119, 3, 'DocumentDefinitionId', 0, 114, 'DocumentDefinitionId'), (181017, 181050, 181052, 181051, 119, 3, 'ClientPartySummaryId', 0, 114, 'ClientPartySummaryId'), (181073, 181070, 181073, 181071, null, 5, null, 0, null, null)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (181004, 181004, 181004, 40, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (181004, 181004, 12)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (181003, 1, 0, 181050, 181050, 4, 0), (181004, 1, 0, 181070, 181070, 4, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal, ContainerComponentId) values (181003, 181003, 12, 181003, 181000, 0, 181003), (181004, 181004, 40, 181004, 181000, 0, 181004)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (181052, 181052, 'select bdl.BasicDocumentLineId, bdl.ProductCatalogEntryId, pce.ProductId, pce.Name, bdl.Quantity, null BatchId, null SerialNumber, null ProductInstanceId, null InventoryEntryId, null BackgroundColor from dbo_BasicDocumentLine bdl join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId where bdl.DocumentId = @DocumentId order by pce.Sequence', 0), (181072, 181072, 'select bdl.BasicDocumentLineId, bdl.ProductCatalogEntryId, pce.ProductId, pce.Name, bdl.Quantity, null BatchId, null SerialNumber, null ProductInstanceId, null InventoryEntryId, null BackgroundColor from dbo_BasicDocumentLine bdl join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId where 0 = 1', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (181052, 181052, '@DocumentId', 114, 'Id', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (181052, 181052, 'BasicDocumentLineId'), (181072, 181072, 'BasicDocumentLineId')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 181007, 180407, 181000), (-108, 181052, 180407, 181050), (-108, 181072, 181072, 181070)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (181052, -108, 181052), (181072, -108, 181072)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId) values (181052, 181052, -130, 180403, 1, 0, 0, 0, 300, 40, 1, null), (181053, 181052, -130, 180404, 2, 0, 0, 0, 120, 40, 1, 2), (181072, 181072, -130, 180403, 1, 0, 1, 0, 300, 40, 1, null), (181073, 181072, -130, 180404, 2, 0, 1, 0, 120, 40, 1, 2)
go
-- A new collective order takes its catalog on a step before its lines (27076, the pre-header step of this wizard's kind), as the orders wizard 180400 does (its list 180413: the definition's catalogs, the only one taken at once); the lines and the split steps follow it.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (181002, 181000, 181000, 181002, 80, 27076, null, 0, null, null), (181005, 181000, 181000, 181005, 1, 181005, null, 0, null, null), (181006, 181000, 181000, 181006, 24, 181006, 180413, 1, -103, 'ProductCatalogId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (181002, 181001, 0, null, null), (181005, 181002, 0, null, null), (181006, 181005, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (181012, 118, -108, 181002, 'Katalog'), (181013, 45, -108, 181005, '1'), (181014, 181, -108, 181006, 'Katalog'), (181015, 88, -108, 181006, 'ProductCatalogId'), (181016, 87, -108, 181006, 'Name'), (181017, 194, -108, 181006, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (181006, 181006, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (181006, 181006, 10, 181006)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values (181012, 181000, 181006, 181001, 119, 1, null, 0, null, null), (181013, 181000, 181006, 181001, 119, 3, 'DocumentDefinitionId', 0, 114, 'DocumentDefinitionId')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 181006, 180413, 181000)
go
-- An order with multiplication (182001, ZAM/2024/0018, Hurtownia Jantar, receiver Sklep Pod Lipami, supplier Dystrybucja Północ) whose tea line stands at 15% discount while it may take at most 10% (MaxDiscountPercent).
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (182001, 1), (182002, 180001), (182003, 180002), (182004, 180003)
go
insert into dbo_Document (DocumentId, DocumentNumber, DocumentDefinitionId, ClientPartySummaryId, CreatorPartySummaryId, OwnerPartySummaryId, SupplierPartySummaryId, StatusId, CreateDate, SystemCreateDate, ProductCatalogId, NetValue, GrossValue, Tax, NetValueAfterDiscount, GrossValueAfterDiscount, HeaderDiscountPercent) values (182001, 'ZAM/2024/0018', 180002, 182002, 182001, 182001, 182004, 180001, '2024-05-11 10:00:00.000', '2024-05-11 10:00:00.000', 180001, 20.40, 25.09, 4.69, 20.40, 25.09, 0)
go
insert into dbo_BasicDocumentLine (BasicDocumentLineId, DocumentId, ProductCatalogEntryId, UnitId, Quantity, NetPrice, GrossPrice, NetPriceAfterDiscount, GrossPriceAfterDiscount, DiscountPercent, TaxationRate, NetValue, GrossValue, NetValueAfterDiscount, GrossValueAfterDiscount, Tax, SalesTaxPolicyId, PriceElementId, DefaultNetPrice, DefaultGrossPrice, SystemNetPrice, SystemGrossPrice, MaxDiscountPercent) values (182001, 182001, 180002, 180001, 2, 12.00, 14.76, 10.20, 12.55, 15, 23, 24.00, 29.52, 20.40, 25.09, 4.69, 180001, 180002, 12.00, 14.76, 12.00, 14.76, 10)
go
insert into dbo_DocumentPartySummary (DocumentPartySummaryId, EntityId, EntityElementId, DocumentRoleTypeId, PartySummaryId) values (182001, 114, 182001, 1, 182001), (182002, 114, 182001, 2, 182002), (182003, 114, 182001, 4, 182001), (182004, 114, 182001, 180001, 182003), (182005, 114, 182001, 3, 182004)
go
-- Its product list (180707) colours a row by the row's BackgroundColor (attribute 308), which the validation manager sets on a failing line.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (308, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (182001, 308, -108, 180707, 'BackgroundColor')
go
-- An issue of product instances (definition 183001 "Wydanie egzemplarzy": detail level 6 ProductInstance, inventory action 3 DecrementState) whose tea line carries instance 183001 (serial SN-183-1), which is in no inventory of the document's (inventory type 183001 of the user, party role 1), and WYE/2024/0002, whose line carries instance 183002 (SN-183-2), which is in one.
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, ShortName, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, PriceTypeId, InventoryDocumentActionTypeId) values (183001, 'Wydanie egzemplarzy', 'WYE', 1, 180005, 180001, 180001, 3, 0, 6, 180001, 3)
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (183001, 183001, 1), (183002, 183001, 2)
go
-- It issues from the user's own inventory and has no supplier (a document loaded with one gets no inventory detail level: DocumentRepository): the formula of its supplier field (BasicDocument 119, on rule set 183001, this definition) hides the field wherever it is bound (a Visible behavior), and a wizard validates only shown fields, so its header, the last step, on which BasicDocumentHeaderStepExtenstion makes the supplier required, saves without one.
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (183001, 6, '=~@DocumentDefinitionId~183001')
go
insert into frm_RuleElement (RuleElementId, RuleId, Name, RuleElementTypeId, ValueTypeId, ConnectionIsDynamic, IsGlobal) values (183001, 183001, 'DocumentDefinitionId', 1, 4, 0, 0)
go
insert into frm_RuleSet (RuleSetId, Name) values (183001, 'Wydanie egzemplarzy')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (183001, 183001, 183001)
go
insert into frm_EntityFieldFormula (EntityFieldFormulaId, EntityId, EntityElementId, TargetEntityId, TargetEntityFieldMapping, Name, VisibleTransformedFormula, CheckValidation, EnabledFormulaRuleSetId) values (183001, -103, 183001, 119, 'SupplierPartySummaryId', 'Wydanie bez dostawcy', '0', 0, 183001)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (183001, 183001, 180001)
go
insert into dbo_DocumentPriceListDefinition (PriceListId, DocumentDefinitionId) values (180001, 183001)
go
-- Its wizard (container 183400) is the wizard 180400 row for row (ids + 3000) with the lines before the header, so that leaving the lines runs the line validators (as in 180700); its line list (183407) colours a failing row and hands the repository the document's inventory, which turns on its inventory join.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (183400, 183400, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) select ComponentId + 3000, 183400, 183400, case when ComponentDefinitionId > 180000 then ComponentDefinitionId + 3000 else ComponentDefinitionId end, ComponentPresentationTypeId, case when OriginalId > 180000 then OriginalId + 3000 else OriginalId end, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping from frm_Component where ContainerId = 180400
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) select ComponentId + 3000, ParentComponentId + 3000, case ComponentId when 180402 then 2 when 180403 then 1 else Position end, Width, Height from frm_ComponentLayout where ComponentId between 180401 and 180499
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) select AttributeValueId + 3000, AttributeId, EntityId, EntityElementId + 3000, Value from frm_AttributeValue where EntityId = -108 and EntityElementId between 180401 and 180499
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (183007, 308, -108, 183407, 'BackgroundColor')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) select ComponentInitialActionId + 3000, ComponentId + 3000, ComponentActionTypeId from frm_ComponentInitialAction where ComponentId between 180401 and 180499
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) select ComponentActionCollectingDataId + 3000, ComponentId + 3000, ComponentActionTypeId, ComponentCollectingDataId + 3000 from frm_ComponentActionCollectingData where ComponentId between 180401 and 180499
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping, FieldTypeEntityId, FieldTypeEntityElementId) select ComponentDataRequestId + 3000, 183400, ComponentCollectingDataId + 3000, SourceComponentId + 3000, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping, FieldTypeEntityId, FieldTypeEntityElementId from frm_ComponentDataRequest where ContainerId = 180400
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values (183001, 183400, 183403, 183401, 119, 3, 'InventoryTypeId', 0, 114, 'InventoryTypeId'), (183002, 183400, 183403, 183401, 119, 3, 'InventoryEntityId', 0, 114, 'InventoryEntityId'), (183003, 183400, 183403, 183401, 119, 3, 'InventoryEntityElementId', 0, 114, 'InventoryEntityElementId')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) select SourceEntityId, SourceEntityElementId + 3000, ComponentColumnLayoutDefinitionId + 3000, 183400 from frm_ComponentColumnLayoutDefinitionDefault where SourceEntityElementId between 180401 and 180499
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) select ComponentColumnLayoutDefinitionId + 3000, SourceEntityId, SourceEntityElementId + 3000 from frm_ComponentColumnLayoutDefinition where SourceEntityElementId between 180401 and 180499
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId, Format, GroupingLevel) select ComponentColumnLayoutId + 3000, ComponentColumnLayoutDefinitionId + 3000, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId, Format, null from frm_ComponentColumnLayout where ComponentColumnLayoutDefinitionId between 180401 and 180499
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) select ComponentActionCommandId + 3000, CommandId, ComponentActionTypeId, ComponentId + 3000, 183400, Ordinal from frm_ComponentActionCommand where ContainerId = 180400
go
insert into frm_ContainerBussiness (ContainerBussinessDefinitionId, ContainerBaseId, ContainerBaseViewId, ConditionEntityFieldValue) values (180001, 183400, 183400, 183001)
go
insert into dbo_ProductInstance (ProductInstanceId, ProductId, SerialNumber, InventoryEntryId) values (183001, 180002, 'SN-183-1', null), (183002, 180002, 'SN-183-2', 183002)
go
insert into dbo_InventoryEntry (InventoryEntryId, InventoryTypeId, InventoryEntityId, InventoryEntityElementId, EntryEntityId, EntryEntityElementId, ProductInstanceId, Quantity, EntryDate) values (183002, 183001, 29, 1, 82, 180002, 183002, 1, '2024-05-01 08:00:00')
go
insert into dbo_InventoryType (InventoryTypeId, Name, EntryEntityId, DocumentDetailLevelId, IsInventoryInstanceRequired, IsNetPrice) values (183001, 'Magazyn egzemplarzy', 82, 6, 1, 0)
go
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (183001, 1), (183002, 180001)
go
insert into dbo_Document (DocumentId, DocumentNumber, DocumentDefinitionId, ClientPartySummaryId, CreatorPartySummaryId, OwnerPartySummaryId, StatusId, CreateDate, SystemCreateDate, ProductCatalogId, NetValue, GrossValue, Tax, NetValueAfterDiscount, GrossValueAfterDiscount, HeaderDiscountPercent, InventoryTypeId, InventoryEntityId, InventoryEntityElementId) values (183001, 'WYE/2024/0001', 183001, 183002, 183001, 183001, 180001, '2024-05-12 10:00:00.000', '2024-05-12 10:00:00.000', 180001, 12.00, 14.76, 2.76, 12.00, 14.76, 0, 183001, 29, 1), (183002, 'WYE/2024/0002', 183001, 183002, 183001, 183001, 180001, '2024-05-12 11:00:00.000', '2024-05-12 11:00:00.000', 180001, 12.00, 14.76, 2.76, 12.00, 14.76, 0, 183001, 29, 1)
go
insert into dbo_BasicDocumentLine (BasicDocumentLineId, DocumentId, ProductCatalogEntryId, ProductInstanceId, UnitId, Quantity, NetPrice, GrossPrice, NetPriceAfterDiscount, GrossPriceAfterDiscount, DiscountPercent, TaxationRate, NetValue, GrossValue, NetValueAfterDiscount, GrossValueAfterDiscount, Tax, SalesTaxPolicyId, PriceElementId, DefaultNetPrice, DefaultGrossPrice, SystemNetPrice, SystemGrossPrice) values (183001, 183001, 180002, 183001, 180001, 1, 12.00, 14.76, 12.00, 14.76, 0, 23, 12.00, 14.76, 12.00, 14.76, 2.76, 180001, 180002, 12.00, 14.76, 12.00, 14.76), (183002, 183002, 180002, 183002, 180001, 1, 12.00, 14.76, 12.00, 14.76, 0, 23, 12.00, 14.76, 12.00, 14.76, 2.76, 180001, 180002, 12.00, 14.76, 12.00, 14.76)
go
insert into dbo_DocumentPartySummary (DocumentPartySummaryId, EntityId, EntityElementId, DocumentRoleTypeId, PartySummaryId) values (183001, 114, 183001, 1, 183001), (183002, 114, 183001, 2, 183002), (183003, 114, 183001, 4, 183001), (183004, 114, 183002, 1, 183001), (183005, 114, 183002, 2, 183002), (183006, 114, 183002, 4, 183001)
go
-- The wizards whose header is their last step (180700, 180900, 183400) show the supplier on it too: BasicDocumentHeaderStepExtenstion makes the supplier required while that step is selected, so that a new order saved without one is refused there with its field marked, where it can be chosen (it was refused on the hidden first step without a word).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (301003, 180700, 180700, 301003, 24, 301003, 180412, 1, -103, 'SupplierPartySummaryId'), (301004, 180900, 180900, 301004, 24, 301004, 180412, 1, -103, 'SupplierPartySummaryId'), (301005, 183400, 183400, 301005, 24, 301005, 180412, 1, -103, 'SupplierPartySummaryId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (301003, 180702, 3, null, null), (301004, 180902, 3, null, null), (301005, 183402, 3, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (301005, 181, -108, 301003, 'Dostawca'), (301006, 88, -108, 301003, 'PartyRoleId'), (301007, 87, -108, 301003, 'Name'), (301008, 181, -108, 301004, 'Dostawca'), (301009, 88, -108, 301004, 'PartyRoleId'), (301010, 87, -108, 301004, 'Name'), (301011, 181, -108, 301005, 'Dostawca'), (301012, 88, -108, 301005, 'PartyRoleId'), (301013, 87, -108, 301005, 'Name')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 301003, 180712, 180700), (-108, 301004, 180912, 180900), (-108, 301005, 183412, 183400)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (301003, 301003, 10), (301004, 301004, 10), (301005, 301005, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (301003, 301003, 10, 180704), (301004, 301004, 10, 180904), (301005, 301005, 10, 183404)
go
-- Thresholds on the order card: the lines list shows the product's rotation (attribute 301002, a dynamic column of its products, value entity 82), each value coloured by the threshold it reached (dbo_Threshold.ColorRGB, which DocumentPositionListRepository reads as the column's _Color): coffee low (red), tea high (green).
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (301002, 1, 'Rotacja')
go
insert into dbo_ThresholdSet (ThresholdSetId, Name) values (301001, 'Rotacja')
go
insert into dbo_Threshold (ThresholdId, ColorRGB, Name, ThresholdSetId) values (301001, 3046706, 'Wysoka', 301001), (301002, 12986408, 'Niska', 301001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value, ThresholdId) values (301003, 301002, 82, 180001, 'niska', 301002), (301004, 301002, 82, 180002, 'wysoka', 301001), (301005, 301002, 82, 180003, 'średnia', null)
go
insert into frm_RepositoryColumnDynamic (RepositoryColumnDynamicId, SourceEntityId, ValueEntityId) values (301001, 15, 82)
go
insert into frm_ComponentColumnDynamic (ComponentColumnDynamicId, RepositoryColumnDynamicId, SourceEntityElementId) values (301001, 301001, 301002)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level) values (301003, 180608, -131, 301001, 7, 0, 0, 0, 100, 40, 1)
go
