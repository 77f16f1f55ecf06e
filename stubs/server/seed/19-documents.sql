-- Other documents: the dashboard button "Dokumenty" (component 190000) opens container 190001: clients on the left, the document definitions (DocumentDefinitionListExtension, definition 2613, repository 159) on the right; a click on a definition creates the document for the selected client and opens its wizard.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (190000, 34, 34, 3, 3, 190000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190000, 1, 19, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190000, 13, -108, 190000, 'Dokumenty')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190000, 1, 0, 190001, 190001, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (190000, 190000, 6, 190000, 34, 0)
go
-- Container 190001: root panel 190010 (horizontal), client list 190011 (repository 190001), definition list 190012.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190001, 190001, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (190010, 190001, 190001, 1, 1, 190010, null), (190011, 190001, 190001, 60, 60, 190011, 190001), (190012, 190001, 190001, 2613, 60, 2613, 159)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344027, 13, -108, 190011, 'Klienci obszaru'), (344028, 13, -108, 190012, 'Rodzaje dokumentów')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190010, null, 0, null, null), (190011, 190010, 0, '300px', null), (190012, 190010, 1, '430px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190010, 45, -108, 190010, '0')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (345202, 118, -108, 190010, 'Dokumenty')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190011, 10, 190011), (190012, 10, 190012)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (190001, 190001, 'select pr.PartyRoleId, pr.Name from dbo_PartyRole pr where pr.PartyRoleTypeId = 190001 order by pr.Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190001, 'PartyRoleId', 190001), (190002, 'DocumentDefinitionId', 159)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (190011, 'Klient', 'Name', 1), (190012, 'Dokument', 'Name', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (190011, -108, 190011), (190012, -108, 190012)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 190011, 190011, 190001), (-108, 190012, 190012, 190001)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable) values (190011, -130, 190011, 190011, 0, 300, 40, 0, 0, 0), (190012, -130, 190012, 190012, 0, 400, 40, 0, 0, 0)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (190011, 190011, 33, 'Id', 'PartyRoleId'), (190012, 190012, 109, 'DocumentDefinitionId', 'DocumentDefinitionId'), (190013, 190012, 109, 'DocumentStereotypeId', 'DocumentStereotypeId')
go
-- Clients (party role type 190001), organizations with their own parties and names (their customer cards and forms show them; the short name, which a save of the customer form writes to the role, is the party's PrimaryShortNameId row), and their party summaries.
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId, IsIncludedInActionAvailability) values (190001, 'Klient rozliczany', 1, 150000, 1)
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (190001, 190001, 190001, 1, 'Sklep Pod Jaworem', 'Jawor', 0), (190002, 190001, 190002, 1, 'Market Zielony', 'Zielony', 0)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId) values (190001, 150000, 190001, 190003), (190002, 150000, 190002, 190004)
go
insert into dbo_OrganizationName (OrganizationNameId, Name, PartyId, ValidFrom) values (190001, 'Sklep Pod Jaworem', 190001, '2020-01-01 00:00:00.000'), (190002, 'Market Zielony', 190002, '2020-01-01 00:00:00.000'), (190003, 'Jawor', 190001, '2020-01-01 00:00:00.000'), (190004, 'Zielony', 190002, '2020-01-01 00:00:00.000')
go
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (190001, 190001), (190002, 190002), (190003, 1)
go
-- Document definitions: statuses (marker 2 = available), schedule, availability, the client role (document role type 1).
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (190001, 109), (190002, 114)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (190001, 'Aktywna', 190001), (190002, 'Nowy', 190002), (190003, 'Zatwierdzony', 190002)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (190001, 190001, 2), (190002, 190002, 1), (190003, 190002, 23), (190004, 190003, 5)
go
insert into dbo_ActionDefinitionAvailability (ActionDefinitionAvailabilityId, Name, SatisfyConditions) values (190001, 'Zawsze', 1)
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId) values (190001, 'Badanie dostępności', 3, 190001, 190002, 190001, 3, 0, 1)
go
-- Van stock count (190002): an availability check that updates the user's van inventory (type 190001, action 4 InventoryUpdate, inventory of the document's user role 1), changing it on save in status "Nowy".
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, InventoryTypeId, InventoryDocumentActionTypeId, InventoryFromDocumentRoleTypeId, InventoryLogCreationMomentId) values (190002, 'Inwentaryzacja samochodu', 3, 190001, 190002, 190001, 3, 0, 1, 190001, 4, 1, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (190001, 190001, 109, '2020-01-01 00:00:00'), (190002, 190002, 109, '2020-01-01 00:00:00')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (190001, 190001, 1), (190002, 190002, 1)
go
insert into dbo_InventoryType (InventoryTypeId, Name, EntryEntityId, DocumentDetailLevelId, IsInventoryInstanceRequired, IsNetPrice) values (190001, 'Magazyn samochodowy', 82, 1, 0, 0)
go
insert into dbo_InventoryTypePartyRoleAssignment (InventoryTypeId, PartyRoleTypeId) values (190001, 11)
go
insert into dbo_DocumentDefinitionInventoryUseStatus (DocumentDefinitionInventoryUseStatusId, DocumentDefinitionId, InventoryTypeId, OperationType, StatusId) values (190001, 190002, 190001, 1, 190002)
go
-- The van of the seed user (party 1): 24 bottles of water, 12 of juice.
insert into dbo_InventoryEntry (InventoryEntryId, InventoryTypeId, InventoryEntityId, InventoryEntityElementId, EntryEntityId, EntryEntityElementId, Quantity, EntryDate) values (190001, 190001, 29, 1, 82, 190001, 24, '2026-01-02 08:00:00'), (190002, 190001, 29, 1, 82, 190002, 12, '2026-01-02 08:00:00')
go
-- The van's stock (container 190300, opened by the button 190013): the inventory list (InventoryEntryListExtension, 16998) over repository 190300, the user's quantities per product and values per value inventory.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (190013, 190001, 190001, 3, 3, 190013)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190013, 302103, 0, '210px', '60px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190013, 13, -108, 190013, 'Stan magazynu')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190013, 1, 0, 190300, 190300, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (190013, 190013, 6, 190013, 190001, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190300, 190300, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (190300, 190300, 190300, 1, 1, 190300, null), (190301, 190300, 190300, 60, 60, 16998, 190300)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344030, 13, -108, 190301, 'Stan magazynu przedstawiciela')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (346301, 118, -108, 190300, 'Stan magazynu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190300, null, 0, null, null), (190301, 190300, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190301, 10, 190301)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (190300, 190300, 'select it.Name || '': '' || p.Name as Name, vv.ProductId as ProductId, vv.Quantity as Quantity, null as Value, 1 as Sequence from dbo_InventoryQuantityVV vv join dbo_InventoryType it on it.InventoryTypeId = vv.InventoryTypeId join dbo_Product p on p.ProductId = vv.ProductId join dbo_AppUser au on au.IsCurrentUser = 1 join dbo_PartyRole pr on pr.PartyRoleId = au.PartyRoleId where vv.InventoryEntityId = 29 and vv.InventoryEntityElementId = pr.PartyId union all select it.Name, null, null, vv.Value, 2 from dbo_InventoryValueVV vv join dbo_InventoryType it on it.InventoryTypeId = vv.InventoryTypeId join dbo_AppUser au on au.IsCurrentUser = 1 join dbo_PartyRole pr on pr.PartyRoleId = au.PartyRoleId where vv.ProductId = -1 and vv.InventoryEntityId = 29 and vv.InventoryEntityElementId = pr.PartyId order by 5, 1', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190300, 'Name', 190300)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId, IsReadOnly) values (190301, 'Pozycja', 'Name', 1, 1), (190302, 'Ilość', 'Quantity', 8, 1), (190303, 'Wartość', 'Value', 8, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (190301, -108, 190301)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 190301, 190301, 190300)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable) values (190301, -130, 190301, 190301, 0, 600, 40, 0, 0, 0), (190302, -130, 190302, 190301, 1, 150, 40, 0, 0, 0), (190303, -130, 190303, 190301, 2, 150, 40, 0, 0, 0)
go
-- The cash shows two decimals in the device's number form (C), as the app's other money.
update frm_ComponentColumnLayout set Format = 'C' where ComponentColumnLayoutId = 190303
go
-- The area's buttons stand in a column (panel 302103) right of the lists: 'Stan magazynu' and 'Lista dokumentów', which opens the list of the documents of the area's clients (container 302100: DocumentListExtension, definition 208, over stored query 302100); a click on a document loads it as the entity of its stereotype and opens, by its definition, the document card of an order or invoice (container 180600, the card of the orders' list) or the product scopes of a shelf audit (container 302200), and the list refreshes once that window closes.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (302103, 190001, 190001, 1, 1, 302103, null), (302102, 190001, 190001, 3, 3, 302102, null), (302100, 302100, 302100, 1, 1, 302100, null), (302101, 302100, 302100, 208, 60, 302101, 302100)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344084, 13, -108, 302101, 'Dokumenty klientów')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (302103, 190010, 2, '210px', null), (302102, 302103, 1, '210px', '60px'), (302100, null, 0, null, null), (302101, 302100, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (302100, 45, -108, 302103, '1'), (302101, 13, -108, 302102, 'Lista dokumentów'), (302102, 118, -108, 302101, 'Dokumenty klientów')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (346302, 118, -108, 302100, 'Lista dokumentów')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (302100, 302100, 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (302102, 1, 0, 302100, 302100, 1, 0), (302101, 1, 0, 180600, 180600, 1, 0), (302105, 1, 0, 302200, 302200, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (302102, 302102, 6, 302102, 190001, 0), (302101, 302101, 6, 302101, 302100, 0), (302104, 302101, 6, 302101, 302100, 1), (302105, 302105, 6, 302101, 302100, 2), (302112, 302101, 6, 302101, 302100, 9), (302113, 302101, 6, 302101, 302100, 10), (302114, 302101, 6, 302101, 302100, 11), (302115, 302101, 6, 302101, 302100, 12), (302116, 302101, 6, 302101, 302100, 13)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (302101, 1, 302101, 119, 'DocumentDefinitionId', 0, '190006'), (302104, 1, 302104, 119, 'DocumentDefinitionId', 0, '190008'), (302105, 1, 302105, 154, 'DocumentDefinitionId', 0, '190009'), (302112, 1, 302112, 119, 'DocumentDefinitionId', 0, '180001'), (302113, 1, 302113, 119, 'DocumentDefinitionId', 0, '180002'), (302114, 1, 302114, 119, 'DocumentDefinitionId', 0, '180009'), (302115, 1, 302115, 119, 'DocumentDefinitionId', 0, '200001'), (302116, 1, 302116, 119, 'DocumentDefinitionId', 0, '303500')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (302100, 302100, 'select d.DocumentId, d.DocumentNumber, dd.Name DocumentType, dd.DocumentStereotypeId, pr.Name Client, d.CreateDate, ifnull(d.GrossValueAfterDiscount, d.GrossValue) GrossValue, s.Name Status from dbo_Document d join dbo_DocumentDefinition dd on dd.DocumentDefinitionId = d.DocumentDefinitionId join dbo_PartySummary ps on ps.PartySummaryId = d.ClientPartySummaryId join dbo_PartyRole pr on pr.PartyRoleId = ps.PartyRoleId left join dbo_Status s on s.StatusId = d.StatusId where pr.PartyRoleTypeId = 190001 order by d.DocumentId desc', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (302100, 302100, 'DocumentId')
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (302101, 1, 'DocumentNumber', 'Numer'), (302102, 1, 'DocumentType', 'Rodzaj'), (302103, 1, 'Client', 'Klient'), (302104, 7, 'CreateDate', 'Data'), (302105, 8, 'GrossValue', 'Brutto'), (302106, 1, 'Status', 'Status'), (302107, 8, 'DocumentId', 'Id'), (302108, 8, 'DocumentStereotypeId', 'Stereotyp')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (302100, -108, 302101)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 302101, 302100, 302100)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, Format) values (302101, 302100, -130, 302101, 1, 0, 0, 0, 190, 40, 1, null), (302102, 302100, -130, 302102, 2, 0, 0, 0, 190, 40, 1, null), (302103, 302100, -130, 302103, 3, 0, 0, 0, 150, 40, 1, null), (302104, 302100, -130, 302104, 4, 0, 0, 0, 100, 40, 1, 'DS'), (302105, 302100, -130, 302105, 5, 0, 0, 0, 100, 40, 1, 'C'), (302106, 302100, -130, 302106, 6, 0, 0, 0, 150, 40, 1, null), (302107, 302100, -130, 302107, 7, 1, 0, 0, 0, 0, 1, null), (302108, 302100, -130, 302108, 8, 1, 0, 0, 0, 0, 1, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (302101, 302101, 10)
go
insert into frm_ComponentDataProvided (ComponentDataProvidedId, ComponentId, EntityId, EntityMapping, ComponentActionTypeId, DataProvidedSourceTypeId) values (302101, 302101, 114, 'Id', 6, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (302101, 302101, 114, 'Id', 'DocumentId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (302101, 302101, 6, 302101)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values (302101, 302100, 302101, 302101, 114, 3, 'Id', 0, 114, 'Id')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (302101, 302100, 302101, 119, 0)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (302101, 302101, 302101, 10, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (302101, 302101, 6)
go
-- A click on a cash withdrawal or deposit (entity AmountDocument 365) opens it in the amount document's window, its wizard (190200): its amount and its summary with the cash.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (302106, 1, 0, 190200, 190200, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (302106, 302106, 6, 302101, 302100, 3), (302107, 302106, 6, 302101, 302100, 4)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (302106, 1, 302106, 365, 'DocumentDefinitionId', 0, '190003'), (302107, 1, 302107, 365, 'DocumentDefinitionId', 0, '190004')
go
-- A click on a price reduction (190005, entity PriceReductionDocument 358) opens it in its wizard (190400), a click on an availability check or a van stock count (190001, 190002, entity AvailabilityCheckDocument 154) in theirs (190100), a click on a settlement (190007, entity SettlementDocument 438) in its wizard (190500), the wizards that made them.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (302107, 1, 0, 190400, 190400, 1, 0), (302108, 1, 0, 190100, 190100, 1, 0), (302109, 1, 0, 190500, 190500, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (302108, 302107, 6, 302101, 302100, 5), (302109, 302108, 6, 302101, 302100, 6), (302110, 302108, 6, 302101, 302100, 7), (302111, 302109, 6, 302101, 302100, 8)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (302108, 1, 302108, 358, 'DocumentDefinitionId', 0, '190005'), (302109, 1, 302109, 154, 'DocumentDefinitionId', 0, '190001'), (302110, 1, 302110, 154, 'DocumentDefinitionId', 0, '190002'), (302111, 1, 302111, 438, 'DocumentDefinitionId', 0, '190007')
go
-- The product scopes of a shelf audit (container 302200): the compliance worked out on the document (stored query 302200: each scope's type, its products, the compliant ones, the percentage and whether the whole scope is compliant) and the scope's products with their availability and compliance (stored query 302201).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (302200, 302200, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (302200, 302200, 302200, 1, 1, 302200, null), (302201, 302200, 302200, 60, 60, 302201, 302200), (302202, 302200, 302200, 60, 60, 302202, 302201)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344085, 13, -108, 302201, 'Zakresy produktowe dokumentu'), (344086, 13, -108, 302202, 'Produkty zakresu na półce')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (302200, null, 0, null, null), (302201, 302200, 0, null, '200px'), (302202, 302200, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (302200, 45, -108, 302200, '1'), (302201, 118, -108, 302200, 'Zgodność asortymentu')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (302201, 302201, 10), (302202, 302202, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (302201, 302201, 10, 302201), (302202, 302202, 10, 302201)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (302201, 10, 302201, 302200, 5, 3, 154, 0, 0, 'Id', 302200, 114, 'Id')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (302200, 302200, 'select ps.ProductScopeId, pst.Name ScopeType, ps.ProductsCount, ps.CompliantProductsCount, ps.CompliantProductsPercentage, ps.IsCompliant from dbo_DocumentProductScope dps join dbo_ProductScope ps on ps.ProductScopeId = dps.ProductScopeId join dbo_ProductScopeType pst on pst.ProductScopeTypeId = ps.ProductScopeTypeId where dps.DocumentId = @DocumentId order by pst.Name', 0), (302201, 302201, 'select psl.ProductScopeLineId, p.Name ProductName, psl.Availability, psl.IsCompliant from dbo_DocumentProductScope dps join dbo_ProductScopeLine psl on psl.ProductScopeId = dps.ProductScopeId join dbo_Product p on p.ProductId = psl.ProductId where dps.DocumentId = @DocumentId order by p.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (302200, 302200, '@DocumentId', 114, 'Id', 3, 0, 0, 0), (302201, 302201, '@DocumentId', 114, 'Id', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (302200, 302200, 'ProductScopeId'), (302201, 302201, 'ProductScopeLineId')
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (302201, 1, 'ScopeType', 'Zakres'), (302202, 8, 'ProductsCount', 'Produkty'), (302203, 8, 'CompliantProductsCount', 'Zgodne'), (302204, 8, 'CompliantProductsPercentage', 'Zgodność %'), (302205, 2, 'IsCompliant', 'Zgodny'), (302206, 1, 'ProductName', 'Produkt'), (302207, 2, 'Availability', 'Dostępny'), (302208, 2, 'IsCompliant', 'Zgodny')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (302201, -108, 302201), (302202, -108, 302202)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 302201, 302201, 302200), (-108, 302202, 302202, 302200)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, Format) values (302201, 302201, -130, 302201, 1, 0, 0, 0, 350, 40, 1, null), (302202, 302201, -130, 302202, 2, 0, 0, 0, 130, 40, 1, null), (302203, 302201, -130, 302203, 3, 0, 0, 0, 130, 40, 1, null), (302204, 302201, -130, 302204, 4, 0, 0, 0, 150, 40, 1, null), (302205, 302201, -130, 302205, 5, 0, 0, 0, 130, 40, 1, null), (302206, 302202, -130, 302206, 1, 0, 0, 0, 400, 40, 1, null), (302207, 302202, -130, 302207, 2, 0, 0, 0, 150, 40, 1, null), (302208, 302202, -130, 302208, 3, 0, 0, 0, 150, 40, 1, null)
go
-- A click on a definition: the client (list 190011) and the definition (own row) are collected; DocumentDefinitionListExtension creates the document of the definition's stereotype; the command whose condition matches the stereotype opens its wizard.
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190012, 6, 190012, 190012)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190012, 6, 190012, 190001, 1, 3, 33, 1, 0, 'Id', 190011, 33, 'Id'), (190013, 6, 190012, 190001, 1, 3, 109, 1, 0, 'DocumentDefinitionId', 190012, 109, 'DocumentDefinitionId'), (190014, 6, 190012, 190001, 1, 3, 109, 0, 0, 'DocumentStereotypeId', 190012, 109, 'DocumentStereotypeId')
go
-- A client chosen in list 190011 (Selected) refreshes the definitions with its Id (DocumentDefinitionListRepository reads PartyRole.Id for the availability check, TaskPartyList.checkAddressation), so a client is offered only the definitions its availability admits, as the orders area's types dialog does.
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (302120, 10, 302120, 190012)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (302120, 10, 302120, 190001, 1, 3, 33, 0, 0, 'Id', 190011, 33, 'Id')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (302120, 190012, 190011, 10, 302120, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (302120, 302120, 12)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190001, 1, 0, 190100, 190100, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (190001, 190001, 6, 190012, 190001, 0)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (190001, 1, 190001, 109, 'DocumentStereotypeId', 0, '3')
go
-- An order (stereotype 1): the document is a BasicDocument (119) for the client and the definition, and the command opens, by its definition (business definition 180001 of the orders area), the wizard that 'Zamówienia' opens for it: 180400 for 'Zamówienie' and 'Zamówienie z koszyka', 180700 for 'Zamówienie z krotnością', 180900 for 'Zamówienie wg dostawców', 303500 for 'Zamówienie promocyjne'.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, ContainerBussinessDefinitionId) values (190005, 1, 0, 180400, 180400, 1, 0, 180001)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (190005, 190005, 6, 190012, 190001, 4)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (190005, 1, 190005, 109, 'DocumentStereotypeId', 0, '1')
go
-- Container 190100: the availability check wizard (NewAvailabilityDocumentWizardExtension, 28744): pre-header step 28745, product step 28746 (its content, container 190110, opens when it is selected), summary step 28748 (AvailabilityCheckDocumentSummaryStepExtension, whose extension the step's OriginalId picks).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190100, 190100, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (190100, 190100, 190100, 28744, 79, 28744), (190101, 190100, 190100, 80, 80, 28745), (190102, 190100, 190100, 28746, 80, 28746), (190103, 190100, 190100, 28748, 80, 28748), (190104, 190100, 190100, 2, 2, 190104), (190105, 190100, 190100, 2, 2, 190105)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (190106, 190100, 190100, 24, 24, 190106, 190002, 1, -103, 'ProductCatalogId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190100, null, 0, null, null), (190101, 190100, 0, null, null), (190102, 190100, 1, null, null), (190103, 190100, 2, null, null), (190104, 190101, 0, null, null), (190105, 190103, 0, null, '40px'), (190106, 190101, 1, '400px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190100, 13, -108, 190104, 'Badanie dostępności: dalej do produktów'), (190101, 13, -108, 190105, 'Podsumowanie badania')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (346303, 118, -108, 190101, 'Katalog'), (346304, 118, -108, 190102, 'Produkty'), (346305, 118, -108, 190103, 'Podsumowanie')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (87, 3), (88, 3), (181, 3), (194, 3), (241, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190107, 241, -108, 190102, '1')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190102, 88, -108, 190106, 'ProductCatalogId'), (190103, 87, -108, 190106, 'Name'), (190104, 181, -108, 190106, 'Katalog'), (190105, 194, -108, 190106, '1')
go
-- The wizard collects the document (SetEntitiesToPerist, 57) at its start and binds the pre-header fields to it (the catalog combo box, 190106, to ProductCatalogId); the combo box lists the catalogs available to the document's definition (a document opened from the documents' list comes without its definition's row).
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190100, 57, 190100), (190106, 10, 190106)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190100, 57, 190100, 190100), (190106, 10, 190106, 190106)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, SourceComponentId, TargetEntityElementId) values (190100, 57, 190100, 190100, 5, 1, 154, 0, 0, 190100, 154), (190106, 10, 190106, 190100, 5, 5, 0, 0, 0, 190100, null)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190107, 10, 190106, 190100, 5, 3, 154, 0, 0, 'DocumentDefinitionId', 190100, 109, 'DocumentDefinitionId')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (190002, 190002, 'select pc.ProductCatalogId, pc.Name from dbo_ProductCatalog pc join dbo_DocumentAvailableCatalogDefinition dacd on dacd.ProductCatalogId = pc.ProductCatalogId where dacd.DocumentDefinitionId = @DocumentDefinitionId and pc.IsAvailable = 1 order by pc.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (190002, 190002, '@DocumentDefinitionId', 109, 'DocumentDefinitionId', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190003, 'ProductCatalogId', 190002)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190102, 12, 190102, 190102)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, SourceComponentId) values (190102, 12, 190102, 190100, 5, 5, 0, 0, 0, 190100)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190102, 1, 0, 190110, 190110, 4, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal, ContainerComponentId) values (190102, 190102, 12, 190102, 190100, 0, 190102)
go
-- The summary step: selected, it refreshes its static data (RefreshStaticData, 40), into which its extension (28748) puts the product list's data source; its list 302010 then loads (Refresh, 10) from repository 780 (AvailabilityCheckDocumentReasumeListRepository), which counts the list's rows present, absent and unchecked (app parameter 71: the sections -3001, -3002, -3003; 72 = -2972: for the whole assortment) for the document's definition (the three definitions of this wizard).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (302010, 190100, 190100, 60, 60, 302010, 780)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344083, 13, -108, 302010, 'Podsumowanie sprawdzenia')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (302010, 190103, 1, null, '450px')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (302010, 302010, 190103, 10, 302010, 0), (302011, 190103, 190103, 40, 302011, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (302010, 302010, 40), (302011, 302011, 12)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (302010, 10, 302010, 190100, 5, 3, -197, 0, 0, 'DataSource', 190103, -197, 'DataSource'), (302012, 10, 302010, 190100, 5, 1, 154, 0, 0, null, 190100, 154, null), (302011, 40, 302011, 190100, 5, 5, 0, 0, 0, null, 190100, null, null)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId, IsReadOnly) values (302010, 'Grupa', 'GroupName', 1, 1), (302011, 'Pozycje', 'Name', 1, 1), (302012, 'Liczba', 'Value1', 8, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (302010, -108, 302010)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 302010, 302010, 190100)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable) values (302010, -130, 302010, 302010, 0, 300, 40, 0, 0, 0), (302011, -130, 302011, 302010, 1, 300, 40, 0, 0, 0), (302012, -130, 302012, 302010, 2, 120, 40, 0, 0, 0)
go
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (302010, 0, 100)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (302010, 6, 'Sekcje podsumowania badania'), (302011, 1, 'Zakres podsumowania badania')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (71, 302010, 0), (72, 302011, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId, ContextEntityElementId) values (302010, 71, 302010, 190001), (302011, 72, 302010, 190001), (302014, 71, 302010, 190002), (302015, 72, 302010, 190002), (302016, 71, 302010, 190009), (302017, 72, 302010, 190009)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (302010, 302010, 285, 302010, '-3001'), (302011, 302010, 285, 302010, '-3002'), (302012, 302010, 285, 302010, '-3003'), (302013, 302011, 285, 302011, '-2972'), (302014, 302010, 285, 302014, '-3001'), (302015, 302010, 285, 302014, '-3002'), (302016, 302010, 285, 302014, '-3003'), (302017, 302011, 285, 302015, '-2972'), (302018, 302010, 285, 302016, '-3001'), (302019, 302010, 285, 302016, '-3002'), (302020, 302010, 285, 302016, '-3003'), (302021, 302011, 285, 302017, '-2972')
go
-- The van stock count counts a product by its quantity: app parameter 36 (availability and quantity correlation) -2946 makes a line with a quantity over zero present, so that the summary counts it.
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (302022, 6, 'Korelacja obecności i ilości')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (36, 302022, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId, ContextEntityElementId) values (302022, 36, 302010, 190002)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (302022, 302022, 285, 302022, '-2946')
go
-- Container 190110: the product list without multiplication (AvailabilityDocumentProductListExtension, 28757) over repository 203.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190110, 190110, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (190110, 190110, 190110, 1, 1, 190110, null), (190111, 190110, 190110, 28757, 60, 28757, 203), (190112, 190110, 190110, 97, 97, 190112, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344029, 13, -108, 190111, 'Produkty do sprawdzenia')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190110, null, 0, null, null), (190111, 190110, 1, null, null), (190112, 190110, 0, '700px', '122px')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (234, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190111, 234, -108, 190111, '190112')
go
-- The keyboards lie above their lists (vertical panels), where a finger reaches their keys.
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (302000, 45, -108, 190110, '1'), (302001, 45, -108, 190410, '1'), (302002, 45, -108, 190517, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190111, 10, 190111), (190112, 65, 190111)
go
-- The amount document (stereotype 5): wizard 190200 (AmountDocumentWizardExtension, 36646) with the amount step 36647 (the cash balance and the gross amount, bound to the document) and a summary step that shows the document's cash balance and its gross amount, read-only.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190002, 1, 0, 190200, 190200, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (190002, 190002, 6, 190012, 190001, 1)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (190002, 1, 190002, 109, 'DocumentStereotypeId', 0, '5')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190200, 190200, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (190200, 190200, 190200, 79, 79, 36646, null, null, null), (190201, 190200, 190200, 80, 80, 36647, null, null, null), (190202, 190200, 190200, 80, 80, 190202, null, null, null), (190203, 190200, 190200, 2, 2, 190203, 1, -103, 'UIAmountInventoryTypeName'), (190204, 190200, 190200, 2, 2, 190204, 1, -103, 'UIAmountInventoryBalance'), (190205, 190200, 190200, 27, 27, 190205, 1, -103, 'GrossValue'), (190206, 190200, 190200, 2, 2, 190206, null, null, null), (302300, 190200, 190200, 2, 2, 302300, 1, -103, 'UIAmountInventoryTypeName'), (302301, 190200, 190200, 2, 2, 302301, 1, -103, 'UIAmountInventoryBalance'), (302302, 190200, 190200, 27, 27, 302302, 1, -103, 'GrossValue')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190200, null, 0, null, null), (190201, 190200, 0, null, null), (190202, 190200, 1, null, null), (190203, 190201, 0, null, null), (190204, 190201, 1, null, null), (190205, 190201, 2, '300px', null), (190206, 190202, 0, null, null), (302300, 190202, 1, null, null), (302301, 190202, 2, null, null), (302302, 190202, 3, '300px', null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (36, 3), (190, 3), (250, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190200, 181, -108, 190205, 'Kwota brutto'), (190201, 36, -108, 190205, '1'), (190202, 13, -108, 190206, 'Podsumowanie dokumentu kwotowego'), (302300, 181, -108, 302302, 'Kwota brutto'), (302301, 36, -108, 302302, '1'), (302302, 4, -108, 302302, '0')
go
-- The amount and the summary's amount show two decimals in the device's number form (C).
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (302303, 250, -108, 302302, 'C'), (302304, 250, -108, 190205, 'C')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (345203, 118, -108, 190201, 'Kwota'), (345204, 118, -108, 190202, 'Podsumowanie')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190200, 57, 190200)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190200, 57, 190200, 190200)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, SourceComponentId, TargetEntityElementId) values (190200, 57, 190200, 190200, 5, 1, 365, 0, 0, 190200, 365)
go
-- Amount documents: cash withdrawal (190003) decrements the user's cash (value inventory 190002) and is locked below zero (verification 2), cash deposit (190004) increments it; both change the cash in status "Nowy".
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, ValueInventoryTypeId, ValueInventoryDocumentActionTypeId, ValueInventoryFromDocumentRoleTypeId, ValueInventoryLogCreationMomentId, ValueInventoryStateVerificationModeId) values (190003, 'Wypłata z kasy', 5, 190001, 190002, 190001, 3, 190002, 3, 1, 1, 2), (190004, 'Wpłata do kasy', 5, 190001, 190002, 190001, 3, 190002, 2, 1, 1, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (190003, 190003, 109, '2020-01-01 00:00:00'), (190004, 190004, 109, '2020-01-01 00:00:00')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (190003, 190003, 1), (190004, 190004, 1)
go
insert into dbo_InventoryType (InventoryTypeId, Name, EntryEntityId, DocumentDetailLevelId, IsInventoryInstanceRequired, IsNetPrice) values (190002, 'Kasa', -1, 1, 0, 0)
go
insert into dbo_InventoryTypePartyRoleAssignment (InventoryTypeId, PartyRoleTypeId) values (190002, 11)
go
insert into dbo_DocumentDefinitionInventoryUseStatus (DocumentDefinitionInventoryUseStatusId, DocumentDefinitionId, InventoryTypeId, OperationType, StatusId) values (190002, 190003, 190002, 1, 190002), (190003, 190004, 190002, 1, 190002)
go
insert into dbo_InventoryEntry (InventoryEntryId, InventoryTypeId, InventoryEntityId, InventoryEntityElementId, EntryEntityId, EntryEntityElementId, Value, EntryDate) values (190003, 190002, 29, 1, -1, -1, 500, '2026-01-02 08:00:00')
go
-- The price reduction (stereotype 2): wizard 190400 (PriceReductionDocumentWizardExtension, 34825) with the pre-header 34857 (catalog), the lines step 34858 (its content, container 190410: the keyboard and the product list, definition 730, OriginalId 35178, over repository 530) and the details 34859.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190003, 1, 0, 190400, 190400, 1, 0), (190402, 1, 0, 190410, 190410, 4, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal, ContainerComponentId) values (190003, 190003, 6, 190012, 190001, 2, null), (190402, 190402, 12, 190402, 190400, 0, 190402)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (190003, 1, 190003, 109, 'DocumentStereotypeId', 0, '2')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190400, 190400, 0), (190410, 190410, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (190400, 190400, 190400, 79, 79, 34825, null, null, null, null), (190401, 190400, 190400, 80, 80, 34857, null, null, null, null), (190402, 190400, 190400, 80, 80, 34858, null, null, null, null), (190403, 190400, 190400, 80, 80, 34859, null, null, null, null), (190404, 190400, 190400, 24, 24, 190404, 190002, 1, -103, 'ProductCatalogId'), (190405, 190400, 190400, 2, 2, 190405, null, null, null, null), (190410, 190410, 190410, 1, 1, 190410, null, null, null, null), (190411, 190410, 190410, 730, 60, 35178, 530, null, null, null), (190412, 190410, 190410, 97, 97, 190412, null, null, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344032, 13, -108, 190411, 'Produkty do obniżki')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (347100, 118, -108, 190401, 'Katalog'), (347101, 118, -108, 190402, 'Produkty'), (347102, 118, -108, 190403, 'Podsumowanie')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190400, null, 0, null, null), (190401, 190400, 0, null, null), (190402, 190400, 1, null, null), (190403, 190400, 2, null, null), (190404, 190401, 0, '400px', null), (190405, 190403, 0, null, null), (190410, null, 0, null, null), (190412, 190410, 0, '700px', '122px'), (190411, 190410, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190400, 88, -108, 190404, 'ProductCatalogId'), (190401, 87, -108, 190404, 'Name'), (190402, 181, -108, 190404, 'Katalog'), (190403, 194, -108, 190404, '1'), (190404, 241, -108, 190402, '1'), (190411, 241, -108, 190403, '1'), (190405, 13, -108, 190405, 'Podsumowanie przeceny'), (190406, 234, -108, 190411, '190412')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190400, 57, 190400), (190404, 10, 190404), (190411, 10, 190411), (190412, 65, 190411)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190400, 57, 190400, 190400), (190404, 10, 190404, 190404), (190402, 12, 190402, 190402), (190411, 10, 190411, 190411)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190400, 57, 190400, 190400, 5, 1, 358, 0, 0, null, 190400, 358, null), (190404, 10, 190404, 190400, 5, 5, 0, 0, 0, null, 190400, null, null), (190408, 10, 190404, 190400, 5, 3, 358, 0, 0, 'DocumentDefinitionId', 190400, 109, 'DocumentDefinitionId'), (190402, 12, 190402, 190400, 5, 5, 0, 0, 0, null, 190400, null, null), (190411, 10, 190411, 190410, 5, 1, 358, 0, 0, null, 190410, 358, null), (190412, 10, 190411, 190410, 5, 3, 358, 0, 0, 'Id', 190410, 114, 'Id'), (190413, 10, 190411, 190410, 5, 3, 358, 0, 0, 'ProductCatalogId', 190410, 114, 'ProductCatalogId'), (190414, 10, 190411, 190410, 5, 3, 358, 0, 0, 'ProductScopeList', 190410, 114, 'ProductScopeList')
go
-- The lines step's menu item 36130 (under the action bar's Menu, where its name shows) shows only the chosen positions (SelectedLinesMenuItemsWithoutMultiplicationExtension); the details step lists the positions (36133, repository 531, built from the document), a click opens the position (container 190420, a wizard over the document's selected line bound to the row's line: its reduction percent, 0 to 100 %, which its save writes to the line) and, once the position closes, refreshes the list.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (190413, 190410, 190410, 42, 42, 36130, null, null, null, null), (190430, 190430, 190430, 1, 1, 190430, null, null, null, null), (190406, 190430, 190430, 60, 60, 36133, 531, null, null, null), (190420, 190420, 190420, 79, 79, 190420, null, null, null, null), (190421, 190420, 190420, 80, 80, 190421, null, null, null, null), (190422, 190420, 190420, 2, 2, 190422, null, 1, -103, 'ProductName'), (190423, 190420, 190420, 27, 27, 190423, null, 1, -103, 'ReductionPercent')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344031, 13, -108, 190406, 'Pozycje obniżki')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190420, 190420, 0), (190430, 190430, 1)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (190413, 190410, 2, null, null, 1)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190430, null, 0, null, null), (190406, 190430, 1, null, null), (190420, null, 0, null, null), (190421, 190420, 0, null, null), (190422, 190421, 0, null, null), (190423, 190421, 1, '300px', null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (526, 3), (273, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190409, 181, -108, 190423, 'Rabat %'), (190410, 36, -108, 190423, '1')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (347103, 118, -108, 190421, 'Pozycja przeceny')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190406, 10, 190406), (190420, 57, 190420)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190403, 12, 190403, 190403), (190406, 10, 190406, 190406), (190407, 6, 190407, 190406), (190420, 57, 190420, 190420)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190403, 12, 190403, 190400, 5, 1, 358, 0, 0, null, 190400, 114, null), (190406, 10, 190406, 190430, 5, 1, 114, 0, 0, null, 190430, 114, null), (190407, 6, 190407, 190430, 5, 1, 359, 1, 0, null, 190406, 359, null), (190420, 57, 190420, 190420, 5, 1, 359, 0, 0, null, 190420, 359, null)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190406, 1, 0, 190420, 190420, 1, 0), (190403, 1, 0, 190430, 190430, 3, 0), (190420, 4, 2, 190420, 190420, null, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal, ContainerComponentId) values (190406, 190406, 6, 190406, 190430, 0, null), (190403, 190403, 12, 190403, 190400, 0, 190403), (190420, 190420, 54, 190420, 190420, 0, null)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (302020, 190406, 190406, 10, 190406, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (302020, 302020, 6)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId, IsReadOnly) values (190406, 'Pozycja', 'ProductName', 1, 1), (190407, 'Ilość', 'Quantity', 8, 1), (190408, 'Rabat %', 'ReductionPercent', 8, 1), (190409, 'Cena po', 'EndPrice', 8, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (190406, -108, 190406)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 190406, 190406, 190430)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable, Format) values (190406, -130, 190406, 190406, 0, 400, 40, 0, 0, 0, null), (190407, -130, 190407, 190406, 1, 120, 40, 0, 0, 0, null), (190408, -130, 190408, 190406, 2, 120, 40, 0, 0, 0, 'P'), (190409, -130, 190409, 190406, 3, 120, 40, 0, 0, 0, null)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190531, 'ProductCatalogEntryId', 531)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (190530, 530, 'SELECT prdce.ProductCatalogEntryId as ProductCatalogEntryId, prd.ProductId as ProductId, prd.Name as Name, prd.BarCodeList as BarCodeList, prdce.Sequence as Sequence, prdl.PriceReductionDocumentLineId as PriceReductionDocumentLineId, prdl.Quantity as Quantity, ifnull(prdl.UnitId, ua.UnitId) as UnitId, u.Name as Unit, ifnull(prdl.StartGrossPrice, (select prie.Amount from dbo_Price pri join dbo_PriceElement prie on prie.PriceId = pri.PriceId join dbo_DocumentPriceListDefinition dpld on dpld.PriceListId = pri.PriceListId where pri.ProductCatalogEntryId = prdce.ProductCatalogEntryId and dpld.DocumentDefinitionId = @DocumentDefinitionId limit 1)) as StartPrice, prdl.EndGrossPrice as EndPrice, prdl.ReductionPercent as ReductionPercent, case when prdl.PriceReductionDocumentLineId is null then 0 else 1 end as WasInspected, 1 as IsEditable, 1 as ListRowEditable, 1 as ActivateActionButton, 0 as EditFromRestriction, null as LevelId, null as ParentId, cast(prdce.ProductCatalogEntryId as Text) as RowId, null as QuantityPrecision, null as BudgetState #columns# from dbo_ProductCatalogEntry prdce join dbo_Product prd on prd.ProductId = prdce.ProductId join dbo_UnitAssignment ua on ua.ProductId = prd.ProductId and ua.IsBaseUnit = 1 left outer join dbo_PriceReductionDocumentLine prdl on prdl.DocumentId = @DocumentId and prdl.ProductCatalogEntryId = prdce.ProductCatalogEntryId left outer join dbo_Unit u on u.UnitId = ifnull(prdl.UnitId, ua.UnitId) #joins# where prdce.ProductCatalogId = @ProductCatalogId /*#whereDocAvailableDefinition#*/ order by #orders# prdce.Sequence, prd.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (190530, 190530, '@DocumentId', 114, 'Id', 3, 0, 0, 0), (190531, 190530, '@ProductCatalogId', 114, 'ProductCatalogId', 3, 0, 0, 0), (190532, 190530, '@DocumentDefinitionId', 114, 'DocumentDefinitionId', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190530, 'RowId', 530)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId, IsReadOnly) values (190411, 'Produkt', 'Name', 1, 1), (190412, 'Jedn.', 'Unit', 1, 1), (190413, 'Cena', 'StartPrice', 8, 1), (190414, 'Rabat %', 'ReductionPercent', 8, 1), (190415, 'Ilość', 'Quantity', 8, 0)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (190411, -108, 190411)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 190411, 190411, 190410)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable, FieldTypeId) values (190411, -130, 190411, 190411, 0, 400, 40, 0, 0, 0, null), (190412, -130, 190412, 190411, 1, 120, 40, 0, 0, 0, null), (190413, -130, 190413, 190411, 2, 120, 40, 0, 0, 0, 2), (190414, -130, 190414, 190411, 3, 120, 40, 0, 0, 1, 2), (190415, -130, 190415, 190411, 4, 120, 40, 0, 0, 1, 2)
go
-- The prices show two decimals in the device's number form (C), as the orders' lists show them.
update frm_ComponentColumnLayout set Format = 'C' where ComponentColumnLayoutId in (190409, 190413)
go
-- The list writes only the quantity to its line (PriceReductionDocumentProductListExtension.rewriteEntityValues): the reduction is the position window's, so its cell here is shown (as a percentage), not typed into; the price is the line's or, before there is one, the price list's (the list's refresh hands the query the document's definition).
update frm_ComponentColumnLayout set IsEditable = 0, Format = 'P' where ComponentColumnLayoutId = 190414
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190415, 10, 190411, 190410, 5, 3, 358, 0, 0, 'DocumentDefinitionId', 190410, 114, 'DocumentDefinitionId')
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, PriceTypeId) values (190005, 'Przecena', 2, 190001, 190002, 190001, 3, 0, 1, 190001)
go
-- Gross shelf prices of the catalog (price list 190001 for the price reduction, always available: rule set 190001).
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (190001, 6, '1')
go
insert into frm_RuleSet (RuleSetId, Name) values (190001, 'Zawsze')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (190001, 190001, 190001)
go
insert into dbo_Currency (CurrencyId, Code, Name, MajorUnitSymbol, MinorUnitSymbol) values (190001, 'PLN', 'Złoty', 'zł', 'gr')
go
insert into dbo_PriceType (PriceTypeId, Name, IsNetPrice) values (190001, 'Cena brutto', 0)
go
insert into dbo_PriceList (PriceListId, Name, PricesIncludeSuppliers) values (190001, 'Ceny półkowe', 0)
go
insert into dbo_Price (PriceId, PriceListId, ProductCatalogEntryId, ValidFrom, AvailableRuleSetId) values (190001, 190001, 190001, '2020-01-01 00:00:00.000', 190001), (190002, 190001, 190002, '2020-01-01 00:00:00.000', 190001), (190003, 190001, 190003, '2020-01-01 00:00:00.000', 190001)
go
insert into dbo_PriceElement (PriceElementId, PriceId, PriceTypeId, CurrencyId, Amount) values (190001, 190001, 190001, 190001, 2.50), (190002, 190002, 190001, 190001, 4.00), (190003, 190003, 190001, 190001, 9.90)
go
insert into dbo_DocumentPriceListDefinition (PriceListId, DocumentDefinitionId) values (190001, 190005)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (190005, 190005, 109, '2020-01-01 00:00:00')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (190005, 190005, 1)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (190005, 190005, 190001)
go
-- Derived documents: the button 190432 above the list of the price reduction's positions window (190430, a vertical panel) opens the dialog 190440 with the document, whose list 190441 (AvailableDocumentTypesToGenerateListExtension, definition 986, repository 733) offers the derivations of the document's definition; a click generates the derived document (a replenishment order, basic document 190006, with the positions' quantities carried over), saves it (no preview: rule set 190002 is never true) and closes the dialog.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190440, 190440, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (190432, 190430, 190430, 3, 3, 190432, null), (190440, 190440, 190440, 1, 1, 190440, null), (190441, 190440, 190440, 986, 60, 190441, 733)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344033, 13, -108, 190441, 'Dokumenty do wygenerowania')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190432, 190430, 0, '300px', '60px'), (190440, null, 0, '600px', '300px'), (190441, 190440, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190432, 13, -108, 190432, 'Generuj dokument'), (302003, 45, -108, 190430, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190441, 10, 190441)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190432, 6, 190432, 190432), (190441, 10, 190441, 190441)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190432, 6, 190432, 190430, 5, 1, 114, 0, 0, null, 190430, 114, null), (190441, 10, 190441, 190440, 5, 1, 114, 0, 0, null, 190440, 114, null)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190432, 1, 0, 190440, 190440, 8, 0), (190441, 1000, 0, null, null, null, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (190432, 190432, 6, 190432, 190430, 0), (190441, 190441, 6, 190441, 190440, 0)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId, IsReadOnly) values (190441, 'Dokument pochodny', 'Name', 1, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (190441, -108, 190441)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 190441, 190441, 190440)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable) values (190441, -130, 190441, 190441, 0, 500, 40, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190733, 'DocumentDefinitionId', 733)
go
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (190002, 6, '0')
go
insert into frm_RuleSet (RuleSetId, Name) values (190002, 'Nigdy')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (190002, 190002, 190002)
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, PriceTypeId) values (190006, 'Zamówienie uzupełniające', 1, 190001, 190002, 190001, 3, 0, 1, 190001)
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (190006, 190006, 1), (190007, 190006, 2), (190008, 190005, 2)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (190006, 190006, 190001)
go
insert into dbo_DocumentPriceListDefinition (PriceListId, DocumentDefinitionId) values (190001, 190006)
go
insert into dbo_DocumentDerivationDefinition (DocumentDerivationDefinitionId, DerivedDocumentDefinitionId, DisplayName, DocumentDerivationContentTypeId, DocumentDerivationValueTypeId, MasterDocumentDefinitionId, MasterEntityId, DerivedDocumentPreviewRuleSetId) values (190001, 190006, 'Zamówienie uzupełniające', 2, 1, 190005, 109, 190002)
go
-- A replenishment order by hand is offered on a saved price reduction (rule set 190003: it was loaded in a status, Document.getLoadedStatusId), after its first save, whose status change to 'Nowy' derives the previewed one (309000, below): a price reduction gives one order, previewed on its save or, once that preview is left, by hand.
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (190003, 6, '>~@LoadedStatusId~0')
go
insert into frm_RuleSet (RuleSetId, Name) values (190003, 'Przecena zapisana')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (190003, 190003, 190003)
go
insert into frm_RuleElement (RuleElementId, RuleId, Name, RuleElementTypeId, ValueTypeId, ConnectionIsDynamic, IsGlobal) values (190003, 190003, 'LoadedStatusId', 1, 4, 0, 0)
go
insert into dbo_DocumentDerivationInitiationDefinition (DocumentDerivationDefinitionId, DocumentDerivationInitiationModeId, SourceDocumentStatusId, AvailabilityRuleSetId) values (190001, 2, 190002, 190003)
go
-- Derived documents to preview: on saving a new price reduction (status 'Nowy' set, initiation mode 1) its definition derives a replenishment order (309000), previewed (rule set 190001 'Zawsze'). The wizard's Save action opens them with command 309000 as ModalMultiplicator (19): one modal window per derived document (a second derivation would get none: the wizard ends before its Save action runs, Wizard.persisted, so the first window's result reaches no open window), opened by business definition 21 (DocumentWizards) by its DocumentDefinitionId: the order wizard 180400, which saves it.
insert into dbo_DocumentDerivationDefinition (DocumentDerivationDefinitionId, DerivedDocumentDefinitionId, DisplayName, DocumentDerivationContentTypeId, DocumentDerivationValueTypeId, MasterDocumentDefinitionId, MasterEntityId, DerivedDocumentPreviewRuleSetId) values (309000, 190006, 'Zamówienie uzupełniające z przeceny', 2, 1, 190005, 109, 190001)
go
insert into dbo_DocumentDerivationInitiationDefinition (DocumentDerivationDefinitionId, DocumentDerivationInitiationModeId, SourceDocumentStatusId, AvailabilityRuleSetId) values (309000, 1, 190002, 190001)
go
insert into frm_ContainerBussinessDefinition (ContainerBussinessDefinitionId, ConditionEntityId, ConditionEntityElementId, ConditionEntityFieldMapping) values (21, -103, 109, 'DocumentDefinitionId')
go
insert into frm_ContainerBussiness (ContainerBaseId, ContainerBussinessDefinitionId, ContainerBaseViewId, PermissionScopeId, ConditionEntityFieldValue) values (180400, 21, 180400, null, '190006')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, ContainerBussinessDefinitionId) values (309000, 1, 0, null, -1, 19, 0, 21)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (309000, 309000, 54, 190400, 190400, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (309000, 54, 309000, 190400)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (309000, 54, 309000, 190400, 5, 1, 358, 0, 0, null, 190400, 358, null)
go
-- Settlement (stereotype 6): "Rozliczenie należności" (190007) settles the client's open invoices (basic documents of definition 190008) by value (line measure 2, detail level 4 Document, gross price type). Wizard 190500 (SettlementDocumentWizardExtension, 46764): pre-header 46765, positions step 46766 (its content, container 190510: the manual value with its order, the keyboard and the position list, OriginalId 46920, over repository 643; the button 190516 opens the dialog 190520 with the value to spread and its order, on the windows' dark background, Background 1 = #1A2434, which its white captions read on), details step 46767 (container 190530: the settled positions, definition 876, repository 646).
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, EntityId, EntityOperationMapping) values (190004, 1, 0, 190500, 190500, 1, 0, null, null), (190502, 1, 0, 190510, 190510, 4, 0, null, null), (190503, 1, 0, 190530, 190530, 3, 0, null, null), (190516, 1, 0, 190520, 190520, 8, 0, null, null), (190518, 3, 0, null, null, null, 0, 438, 'ManualSettlementValueWithAlgorithm'), (190519, 4, 2, null, null, null, 0, null, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal, ContainerComponentId) values (190004, 190004, 6, 190012, 190001, 3, null), (190502, 190502, 12, 190502, 190500, 0, 190502), (190503, 190503, 12, 190503, 190500, 0, 190503), (190516, 190516, 6, 190516, 190510, 0, null), (190518, 190518, 6, 190518, 190520, 0, null), (190519, 190519, 6, 190518, 190520, 1, null)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (190004, 1, 190004, 109, 'DocumentStereotypeId', 0, '6')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190500, 190500, 0), (190510, 190510, 1), (190520, 190520, 0), (190530, 190530, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (190500, 190500, 190500, 79, 79, 46764, null, null, null, null), (190501, 190500, 190500, 80, 80, 46765, null, null, null, null), (190502, 190500, 190500, 80, 80, 46766, null, null, null, null), (190503, 190500, 190500, 80, 80, 46767, null, null, null, null), (190504, 190500, 190500, 2, 2, 190504, null, null, null, null), (190510, 190510, 190510, 1, 1, 190510, null, null, null, null), (190511, 190510, 190510, 60, 60, 46920, 643, null, null, null), (190512, 190510, 190510, 97, 97, 190512, null, null, null, null), (190513, 190510, 190510, 1, 1, 190513, null, null, null, null), (190520, 190520, 190520, 1, 1, 190520, null, null, null, null), (190521, 190520, 190520, 1, 1, 190521, null, null, null, null), (190514, 190520, 190520, 27, 27, 190514, null, 1, -103, 'ValueForSettlement'), (190515, 190520, 190520, 24, 24, 190515, 190005, 1, -103, 'ManualSettlementAlgorithmId'), (190518, 190520, 190520, 3, 3, 190518, null, null, null, null), (190516, 190510, 190510, 3, 3, 190516, null, null, null, null), (190517, 190510, 190510, 1, 1, 190517, null, null, null, null), (190530, 190530, 190530, 1, 1, 190530, null, null, null, null), (190531, 190530, 190530, 876, 60, 190531, 646, null, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344034, 13, -108, 190511, 'Należności do rozliczenia'), (344035, 13, -108, 190531, 'Rozliczone pozycje')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190500, null, 0, null, null), (190501, 190500, 0, null, null), (190502, 190500, 1, null, null), (190503, 190500, 2, null, null), (190504, 190501, 0, null, null), (190510, null, 0, null, null), (190513, 190510, 0, null, '80px'), (190516, 190513, 0, '250px', '60px'), (190520, null, 0, '700px', '300px'), (190521, 190520, 0, null, '120px'), (190514, 190521, 0, '300px', null), (190515, 190521, 1, '350px', null), (190518, 190520, 1, '300px', '60px'), (190517, 190510, 1, null, null), (190512, 190517, 0, '700px', '122px'), (190511, 190517, 1, null, null), (190530, null, 0, null, null), (190531, 190530, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190500, 13, -108, 190504, 'Rozliczenie należności: dalej do płatności'), (190501, 241, -108, 190502, '1'), (190502, 241, -108, 190503, '1'), (190503, 45, -108, 190513, '0'), (190504, 181, -108, 190514, 'Kwota do rozliczenia'), (190505, 36, -108, 190514, '1'), (190506, 88, -108, 190515, 'Id'), (190507, 87, -108, 190515, 'Name'), (190508, 181, -108, 190515, 'Kolejność'), (190509, 13, -108, 190516, 'Rozlicz kwotę'), (190512, 13, -108, 190518, 'Rozlicz'), (190513, 45, -108, 190521, '0'), (302004, 45, -108, 190520, '1'), (344213, 1, -108, 190520, '-15064012'), (190510, 234, -108, 190511, '190512'), (190511, 45, -108, 190510, '1')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (346306, 118, -108, 190501, 'Rozliczenie należności'), (346307, 118, -108, 190502, 'Należności'), (346308, 118, -108, 190503, 'Podsumowanie')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190500, 57, 190500), (190510, 57, 190510), (190511, 10, 190511), (190512, 65, 190511), (190520, 57, 190520), (190515, 10, 190515), (190531, 10, 190531)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190500, 57, 190500, 190500), (190502, 12, 190502, 190502), (190503, 12, 190503, 190503), (190510, 57, 190510, 190510), (190511, 10, 190511, 190511), (190520, 57, 190520, 190520), (190515, 10, 190515, 190515), (190516, 6, 190516, 190516), (190518, 6, 190518, 190518), (190531, 10, 190531, 190531)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190500, 57, 190500, 190500, 5, 1, 438, 0, 0, null, 190500, 438, null), (190502, 12, 190502, 190500, 5, 5, 0, 0, 0, null, 190500, null, null), (190503, 12, 190503, 190500, 5, 1, 438, 0, 0, null, 190500, 114, null), (190510, 57, 190510, 190510, 5, 1, 438, 0, 0, null, 190510, 438, null), (190511, 10, 190511, 190510, 5, 1, 438, 0, 0, null, 190510, 438, null), (190512, 10, 190511, 190510, 5, 3, 438, 0, 0, 'Id', 190510, 114, 'Id'), (190513, 10, 190511, 190510, 5, 3, 438, 0, 0, 'ClientPartyRoleId', 190510, 114, 'ClientPartyRoleId'), (190520, 57, 190520, 190520, 5, 1, 438, 0, 0, null, 190520, 438, null), (190515, 10, 190515, 190520, 5, 5, 0, 0, 0, null, 190520, null, null), (190516, 6, 190516, 190510, 5, 1, 438, 0, 0, null, 190510, 438, null), (190518, 6, 190518, 190520, 5, 1, 438, 0, 0, null, 190520, 438, null), (190531, 10, 190531, 190530, 5, 1, 114, 0, 0, null, 190530, 114, null)
go
-- The manual value's order (ManualSettlementAlgorithmId): 1 oldest first, 2 largest first, 3 smallest first.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (190005, 190005, 'select 1 as Id, ''Od najstarszych'' as Name union all select 2, ''Od największych'' union all select 3, ''Od najmniejszych''', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190005, 'Id', 190005)
go
-- Repository 643: the client's open invoices, each with what other settlements took (RemainingValue) and what this settlement takes (SettledQuantity, the value for value measure).
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (190643, 643, 'select 114 as SettledEntityId, d.DocumentId as SettledEntityElementId, d.DocumentId as SettledDocumentId, d.DocumentDefinitionId as SettledDocumentDefinitionId, dd.DocumentStereotypeId as SettledDocumentStereotypeId, d.DocumentNumber as DocumentNumber, d.CreateDate as DocumentCreateDate, dd.Name as DocumentTypeName, d.Remarks as DocumentRemarks, cpr.Name as ClientName, epr.Name as EmployeeName, null as ProductId, null as ProductCatalogEntryId, null as ProductName, null as UnitId, null as Unit, d.GrossValue as PositionValue, d.GrossValue as PositionGrossValue, d.NetValue as PositionNetValue, ifnull(s.Gross, 0) as PositionSettledValue, ifnull(s.Gross, 0) as PositionSettledGrossValue, ifnull(s.Net, 0) as PositionSettledNetValue, d.GrossValue - ifnull(s.Gross, 0) as RemainingValue, d.GrossValue - ifnull(s.Gross, 0) as RemainingGrossValue, d.NetValue - ifnull(s.Net, 0) as RemainingNetValue, d.NetValue - ifnull(s.Net, 0) as RemainingRevertedValue, cur.SettledGrossValue as SettledQuantity, null as PositionQuantity, null as PositionPseudoQuantity, null as PositionSettledQuantity, null as PositionSettledPseudoQuantity, null as PositionRemainingQuantity, null as PositionRemainingPseudoQuantity, null as InventoryQuantity, null as InventoryQuantityInPseudoUnit, null as SalesTaxPolicy, null as TaxationRate, null as Tax, null as SettlementLimitationTypeId, null as SettledQuantityTextColor, 2 as TextBoxPrecision, 0 as EditFromRestriction, 1 as IsEditable, 1 as ListRowEditable, 1 as ActivateActionButton, null as BudgetState from dbo_Document d join dbo_DocumentDefinition dd on dd.DocumentDefinitionId = d.DocumentDefinitionId join dbo_PartySummary cps on cps.PartySummaryId = d.ClientPartySummaryId join dbo_PartyRole cpr on cpr.PartyRoleId = cps.PartyRoleId left outer join dbo_PartySummary eps on eps.PartySummaryId = d.CreatorPartySummaryId left outer join dbo_PartyRole epr on epr.PartyRoleId = eps.PartyRoleId left outer join (select SettledEntityElementId, sum(SettledGrossValue) as Gross, sum(SettledNetValue) as Net from dbo_SettlementDocumentLine where SettledEntityId = 114 and DocumentId <> @DocumentId group by SettledEntityElementId) s on s.SettledEntityElementId = d.DocumentId left outer join dbo_SettlementDocumentLine cur on cur.DocumentId = @DocumentId and cur.SettledEntityId = 114 and cur.SettledEntityElementId = d.DocumentId where d.DocumentDefinitionId = 190008 and cps.PartyRoleId = @ClientPartyRoleId and d.GrossValue - ifnull(s.Gross, 0) > 0 order by d.CreateDate', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (190643, 190643, '@DocumentId', 114, 'Id', 3, 0, 0, 0), (190644, 190643, '@ClientPartyRoleId', 114, 'ClientPartyRoleId', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190643, 'SettledEntityElementId', 643), (190646, 'EntityElementId', 646)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId, IsReadOnly) values (190511, 'Dokument', 'DocumentNumber', 1, 1), (190512, 'Wartość', 'PositionGrossValue', 8, 1), (190513, 'Do zapłaty', 'RemainingValue', 8, 1), (190514, 'Rozliczono', 'SettledQuantity', 8, 0), (190531, 'Dokument', 'DocumentNumber', 1, 1), (190532, 'Rodzaj', 'DocumentType', 1, 1), (190533, 'Rozliczono', 'SettledValue', 8, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (190511, -108, 190511), (190531, -108, 190531)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 190511, 190511, 190510), (-108, 190531, 190531, 190530)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable, FieldTypeId) values (190511, -130, 190511, 190511, 0, 300, 40, 0, 0, 0, null), (190512, -130, 190512, 190511, 1, 150, 40, 0, 0, 0, 2), (190513, -130, 190513, 190511, 2, 150, 40, 0, 0, 0, 2), (190514, -130, 190514, 190511, 3, 150, 40, 0, 0, 1, 2), (190531, -130, 190531, 190531, 0, 300, 40, 0, 0, 0, null), (190532, -130, 190532, 190531, 1, 250, 40, 0, 0, 0, null), (190533, -130, 190533, 190531, 2, 150, 40, 0, 0, 0, 2)
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, DocumentLineMeasureId, PriceTypeId) values (190007, 'Rozliczenie należności', 6, 190001, 190002, 190001, 3, 0, 4, 2, 190001), (190008, 'Faktura', 1, 190001, 190002, 190001, 3, 0, 1, null, 190001)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (190007, 190007, 109, '2020-01-01 00:00:00')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (190009, 190007, 1), (190010, 190008, 1)
go
-- Market Zielony's open invoices: FV/1/2026 for 100 zł and FV/2/2026 for 50 zł, both approved, with no discount (their values after discounts are their values), and their lines, 10 and 5 bottles of apple juice at 8.13 zł net (a basic document's card adds its values up from its lines, BasicDocument.addAllLines).
insert into dbo_Document (DocumentId, DocumentDefinitionId, DocumentNumber, CreateDate, SystemCreateDate, ClientPartySummaryId, CreatorPartySummaryId, StatusId, GrossValue, NetValue, NetValueAfterDiscount, GrossValueAfterDiscount, CurrencyId) values (190010, 190008, 'FV/1/2026', '2026-01-05 10:00:00.000', '2026-01-05 10:00:00.000', 190002, 190003, 190003, 100, 81.30, 81.30, 100, 190001), (190011, 190008, 'FV/2/2026', '2026-01-10 10:00:00.000', '2026-01-10 10:00:00.000', 190002, 190003, 190003, 50, 40.65, 40.65, 50, 190001)
go
insert into dbo_BasicDocumentLine (BasicDocumentLineId, DocumentId, ProductCatalogEntryId, UnitId, Quantity, NetPrice, GrossPrice, NetPriceAfterDiscount, GrossPriceAfterDiscount, DiscountPercent, TaxationRate, NetValue, GrossValue, NetValueAfterDiscount, GrossValueAfterDiscount, Tax, SalesTaxPolicyId, PriceElementId, DefaultNetPrice, DefaultGrossPrice, SystemNetPrice, SystemGrossPrice) values (190010, 190010, 190002, 190001, 10, 8.13, 10.00, 8.13, 10.00, 0, 23, 81.30, 100.00, 81.30, 100.00, 18.70, 190001, 190002, 8.13, 10.00, 8.13, 10.00), (190011, 190011, 190002, 190001, 5, 8.13, 10.00, 8.13, 10.00, 0, 23, 40.65, 50.00, 40.65, 50.00, 9.35, 190001, 190002, 8.13, 10.00, 8.13, 10.00)
go
-- The product list: its columns (name, availability as a tri-state button, must-stock: IsObligatory from the document's product scopes), the document and its fields from the container's static data for Refresh, and repository 203 (DocumentProductListRepository fills #columns#, #joins#, #where#, #orders# and the line markers).
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId, IsReadOnly) values (190111, 'Produkt', 'Name', 1, 1), (190112, 'Dostępny', 'Availability', 9, 0), (190113, 'Jedn.', 'UnitName', 1, 1), (190114, 'Stan', 'InventoryQuantity', 8, 1), (190115, 'Ilość', 'Quantity', 8, 0), (190116, 'Obowiązkowy', 'IsObligatory', 2, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (190111, -108, 190111)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 190111, 190111, 190110)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable, FieldTypeId) values (190111, -130, 190111, 190111, 0, 400, 40, 0, 0, 0, null), (190112, -130, 190112, 190111, 1, 120, 40, 0, 0, 1, null), (190113, -130, 190113, 190111, 2, 120, 40, 0, 0, 0, null), (190114, -130, 190114, 190111, 3, 120, 40, 0, 0, 0, 2), (190115, -130, 190115, 190111, 4, 120, 40, 0, 0, 1, 2), (190116, -130, 190116, 190111, 5, 160, 40, 0, 0, 0, null)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190111, 10, 190111, 190111)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190111, 10, 190111, 190110, 5, 1, 154, 0, 0, null, 190110, 154, null), (190112, 10, 190111, 190110, 5, 3, 154, 0, 0, 'Id', 190110, 114, 'Id'), (190113, 10, 190111, 190110, 5, 3, 154, 0, 0, 'DocumentDefinition', 190110, 114, 'DocumentDefinition'), (190114, 10, 190111, 190110, 5, 3, 154, 0, 0, 'DocumentDefinitionId', 190110, 114, 'DocumentDefinitionId'), (190115, 10, 190111, 190110, 5, 3, 154, 0, 0, 'ProductCatalogId', 190110, 114, 'ProductCatalogId'), (190116, 10, 190111, 190110, 5, 3, 154, 0, 0, 'ClientPartySummaryId', 190110, 114, 'ClientPartySummaryId'), (190117, 10, 190111, 190110, 5, 3, 154, 0, 0, 'InventoryTypeId', 190110, 114, 'InventoryTypeId'), (190118, 10, 190111, 190110, 5, 3, 154, 0, 0, 'InventoryEntityId', 190110, 114, 'InventoryEntityId'), (190119, 10, 190111, 190110, 5, 3, 154, 0, 0, 'InventoryEntityElementId', 190110, 114, 'InventoryEntityElementId'), (190120, 10, 190111, 190110, 5, 3, 154, 0, 0, 'ProductScopeList', 190110, 114, 'ProductScopeList')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (190203, 203, 'SELECT prdce.ProductCatalogEntryId as ProductCatalogEntryId, prd.ProductId as ProductId, prd.Name as Name, prd.BarCodeList as BarCodeList, prdce.Sequence as Sequence, acdl.AvailabilityCheckDocumentLineId as AvailabilityCheckDocumentLineId, acdl.Availability as Availability, acdl.Quantity as Quantity, ifnull(acdl.UnitId, ua.UnitId) as UnitId, u.Name as UnitName, ifnull(acdl.UnitId, ua.UnitId) as AvailabilityUnitId, acdl.BatchId as BatchId, acdl.SerialNumber as SerialNumber, acdl.ProductInstanceId as ProductInstanceId, case when acdl.AvailabilityCheckDocumentLineId is null then 0 else 1 end as WasInspected, case when acdl.AvailabilityCheckDocumentLineId is null then 0 else 1 end as WasInspectedFilter, 0 as EditFromRestriction, 1 as IsEditable, null as TwoStateAvailabilityCheck #columns# from dbo_ProductCatalogEntry prdce join dbo_Product prd on prd.ProductId = prdce.ProductId join dbo_UnitAssignment ua on ua.ProductId = prd.ProductId and ua.IsBaseUnit = 1 /*BeforeLineJoin*/ left outer join dbo_AvailabilityCheckDocumentLine acdl on acdl.DocumentId = @DocumentId and acdl.ProductCatalogEntryId = prdce.ProductCatalogEntryId /*AfterLineJoin*/ left outer join dbo_UnitAssignment ua2 on ua2.ProductId = prd.ProductId and ua2.UnitId = acdl.UnitId left outer join dbo_Unit u on u.UnitId = ifnull(acdl.UnitId, ua.UnitId) #joins# where prdce.ProductCatalogId = ifnull(@ProductCatalogId, (select min(dacd.ProductCatalogId) from dbo_DocumentAvailableCatalogDefinition dacd where dacd.DocumentDefinitionId = @DocumentDefinitionId)) /*whereDocAvailableDefinition*/ #where# order by #orders# prdce.Sequence, prd.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (190203, 190203, '@DocumentId', 114, 'Id', 3, 0, 0, 0), (190204, 190203, '@ProductCatalogId', 114, 'ProductCatalogId', 3, 0, 0, 0), (190205, 190203, '@DocumentDefinitionId', 114, 'DocumentDefinitionId', 3, 0, 0, 0), (190206, 190203, '@InventoryTypeId', 114, 'InventoryTypeId', 3, 0, 0, 0), (190207, 190203, '@InventoryEntityId', 114, 'InventoryEntityId', 3, 0, 0, 0), (190208, 190203, '@InventoryEntityElementId', 114, 'InventoryEntityElementId', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190203, 'ProductCatalogEntryId', 203)
go
-- Products: catalog 190001 (available to the definitions), units szt and karton (12 szt), three products.
insert into dbo_Unit (UnitId, Name, UnitMultiplicationModeId) values (190001, 'szt', 1), (190002, 'karton', 1)
go
insert into dbo_Product (ProductId, Name, ShortName, BarCodeList) values (190001, 'Woda mineralna 1,5 l', 'Woda', '5900000000017'), (190002, 'Sok jabłkowy 1 l', 'Sok', '5900000000024'), (190003, 'Herbata czarna 100 g', 'Herbata', '5900000000031')
go
insert into dbo_UnitAssignment (UnitAssignmentId, ProductId, UnitId, Multiplier, DisplayMultiplier, IsBaseUnit, IsDefaultUnit, UnitMultiplicationModeId) values (190001, 190001, 190001, 1, 1, 1, 1, 1), (190002, 190001, 190002, 12, 12, 0, 0, 1), (190003, 190002, 190001, 1, 1, 1, 1, 1), (190004, 190002, 190002, 12, 12, 0, 0, 1), (190005, 190003, 190001, 1, 1, 1, 1, 1)
go
insert into dbo_ProductCatalog (ProductCatalogId, Name, IsAvailable) values (190001, 'Katalog podstawowy', 1)
go
insert into dbo_SalesTaxPolicy (SalesTaxPolicyId, Name, TaxationRate) values (190001, 'VAT 23%', 23)
go
insert into dbo_ProductCatalogEntry (ProductCatalogEntryId, ProductCatalogId, ProductId, Name, Sequence, SalesTaxPolicyId) values (190001, 190001, 190001, 'Woda mineralna 1,5 l', 1, 190001), (190002, 190001, 190002, 'Sok jabłkowy 1 l', 2, 190001), (190003, 190001, 190003, 'Herbata czarna 100 g', 3, 190001)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (190001, 190001, 190001), (190002, 190002, 190001)
go
-- Id pools (frm_TablePool over frm_Table, keyed by SynchTable.TableId) for the rows the device creates: 60 ids for each uploaded table, from 193000 on (pool ids 190000 + TableId).
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 5 from SynchTable where IsUploadEnable = 1
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 190000 + TableId, TableId, 193000 + 60 * (row_number() over (order by TableId) - 1), 193059 + 60 * (row_number() over (order by TableId) - 1), 0 from SynchTable where IsUploadEnable = 1
go
-- Product scope: the shelf audit 'Audyt asortymentu' (190009, an availability check realized on save: status 190004) with the client's role (2) works out the must-stock assortment (type 190001, its products on a light green background in the product list: presentation set 302420, mode 3 MentionTheBackgroundColor): water and tea must be on the shelf (action 4 ProductShouldExist), every position logged (log mode 2); definition 190001 is accepted (status 190001), assigned to Market Zielony (party role 190002) and scheduled (entity 256).
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (190003, 114)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (190004, 'Zrealizowany', 190003)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (190005, 190004, 1), (190006, 190004, 23), (190007, 190004, 5)
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId) values (190009, 'Audyt asortymentu', 3, 190001, 190003, 190001, 3, 0, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (190013, 190009, 109, '2020-01-01 00:00:00')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (190011, 190009, 1), (190012, 190009, 2)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (190009, 190009, 190001)
go
insert into dbo_ProductScopePresentationSet (ProductScopePresentationSetId, Color, Name, ProductScopePresentationModeId) values (302420, -3610935, 'Asortyment obowiązkowy', 3)
go
insert into dbo_ProductScopeType (ProductScopeTypeId, Name, IsApproved, IsScheduled, Priority, StatusWorkflowDefinitionId, DefinesPricing, DefinesSequence, PricesIncludeSuppliers, ProductScopePresentationModeId, ProductScopePresentationSetId) values (190001, 'Asortyment obowiązkowy', 1, 0, 1, 190001, 0, 0, 0, 3, 302420)
go
insert into dbo_ProductScopeTypeDocumentDefinition (ProductScopeTypeDocumentDefinitionId, ProductScopeTypeId, DocumentDefinitionId, DocumentRoleTypeId, ProductScopeActionId, ProductScopeLogModeId, ProductScopeNarrowingModeId, LoadPricing) values (190001, 190001, 190009, 2, 4, 2, 1, 0)
go
insert into dbo_ProductScopeDefinition (ProductScopeDefinitionId, ProductScopeTypeId, StatusId, Name, AvailabilityEntityId, AvailabilityEntityElementId, Priority) values (190001, 190001, 190001, 'Asortyment Marketu Zielonego', 33, 190002, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (190012, 190001, 256, '2020-01-01 00:00:00')
go
insert into dbo_ProductScopeObject (ProductScopeObjectId, ProductScopeDefinitionId, EntityId, EntityElementId, Sequence) values (190001, 190001, 82, 190001, 1), (190002, 190001, 82, 190003, 2)
go
-- The shelf audit's summarizing dialog: the summarizing dialog command (1066, the orders' dialog 184100 for any other definition) opens, by the document's definition (business definition 302400), container 918 for the audit. Once the lines are left, the lines step's TechnicalAction hands the document and its definition to it; the wizard opens it whenever container 918 has a business command (definition 125) for the document's definition, and goes on to the summary after 'Tak'.
insert into frm_ContainerBussinessDefinition (ContainerBussinessDefinitionId, ConditionEntityId, ConditionEntityElementId, ConditionEntityFieldMapping) values (302400, -103, 109, 'DocumentDefinitionId'), (125, -103, 109, 'DocumentDefinitionId')
go
insert into frm_ContainerBussiness (ContainerBaseId, ContainerBussinessDefinitionId, ContainerBaseViewId, PermissionScopeId, ConditionEntityFieldValue) values (184100, 302400, 184100, null, '-1'), (918, 302400, 918, null, '190009'), (302500, 125, 302500, null, '190009')
go
update frm_Command set ContainerBussinessDefinitionId = 302400 where CommandId = 1066
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (302400, 1066, 115, 190102, 190100, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (302400, 190102, 115, 302400)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (302400, 115, 302400, 190100, 5, 1, 154, 0, 0, null, 190100, 114, null), (302401, 115, 302400, 190100, 5, 3, 154, 0, 0, 'DocumentDefinitionId', 190100, 109, 'DocumentDefinitionId')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (302400, 190100, 190102, 52, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (302400, 302400, 115)
go
-- Container 918: the scope details (DocumentProductScopeDetailsListExtension, 45880: an attribute list over repository 638, which works out each scope type of ProductScopeTypeIdList on the document: a row a scope type, its name and the share of its products present; with no row it closes the dialog done), the scroll panel 113051 with the scope's products (DocumentProductScopeDetailsExtension, 46159, which hides the panel when container 918 has no business command for the definition; stored query 302413: the lines of the scope worked out last for the document's client and definition, the document's own, which it links only on save; a tap opens the scope line's window by business definition 125) and the bottom buttons (46424): 'Tak' closes it done, 'Wróć' aborted.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (918, 918, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (302410, 918, 918, 1, 1, 302410, null), (302411, 918, 918, 45880, 162, 45880, 638), (302412, 918, 918, 8, 8, 113051, null), (302413, 918, 918, 46159, 60, 46159, 302413), (302414, 918, 918, 46424, 120, 46424, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (302410, null, 0, '700px', null), (302411, 302410, 0, null, '110px'), (302412, 302410, 1, null, '220px'), (302413, 302412, 0, null, '200px'), (302414, 302410, 2, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (13, 3), (45, 3), (280, 3), (284, 3), (465, 3), (466, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (302410, 45, -108, 302410, '1'), (302411, 465, -108, 302411, 'ProductScopeTypeName'), (302416, 466, -108, 302411, 'Value'), (302412, 13, -108, 302411, 'Zgodność asortymentu'), (302413, 13, -108, 302413, 'Produkty zakresu'), (302414, 280, -108, 302414, 'Tak'), (302415, 284, -108, 302414, 'Wróć')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (302411, 302411, 10), (302413, 302413, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (302411, 302411, 10, 302411), (302413, 302413, 10, 302413), (302414, 302413, 6, 302414)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (302411, 10, 302411, 918, 5, 1, 114, 0, 0, null, 302410, 114, null), (302412, 10, 302413, 918, 5, 3, 114, 0, 0, 'ClientPartySummaryId', 302410, 114, 'ClientPartySummaryId'), (302413, 10, 302413, 918, 5, 3, 109, 0, 0, 'DocumentDefinitionId', 302410, 109, 'DocumentDefinitionId'), (302414, 6, 302414, 918, 1, 3, 798, 1, 0, 'ProductScopeLineId', 302413, 798, 'ProductScopeLineId'), (302415, 6, 302414, 918, 1, 3, 264, 0, 0, 'ProductScopeObjectId', 302413, 264, 'ProductScopeObjectId'), (302416, 6, 302414, 918, 5, 3, 109, 0, 0, 'DocumentDefinitionId', 302410, 109, 'DocumentDefinitionId')
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, Value, FieldTypeId) values (302411, 302411, 918, 255, 'ProductScopeTypeIdList', '190001', 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (302413, 302413, 'select psl.ProductScopeLineId, psl.ProductScopeObjectId, p.Name ProductName from dbo_ProductScopeLine psl join dbo_Product p on p.ProductId = psl.ProductId where psl.ProductScopeId = (select max(ps.ProductScopeId) from dbo_ProductScope ps join dbo_PartySummary s on s.PartyRoleId = ps.ClientPartyRoleId where s.PartySummaryId = @ClientPartySummaryId and ps.DocumentDefinitionId = @DocumentDefinitionId) order by p.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (302413, 302413, '@ClientPartySummaryId', 114, 'ClientPartySummaryId', 3, 0, 0, 0), (302414, 302413, '@DocumentDefinitionId', 109, 'DocumentDefinitionId', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (302413, 302413, 'ProductScopeLineId')
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (302411, 1, 'ProductScopeTypeName', 'Zakres'), (302413, 1, 'Value', 'Obecne %'), (302414, 1, 'ProductName', 'Produkt'), (302415, 8, 'ProductScopeLineId', 'Id'), (302416, 8, 'ProductScopeObjectId', 'Obiekt')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (302411, -108, 302411), (302413, -108, 302413)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 302411, 302411, 918), (-108, 302413, 302413, 918)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, Format) values (302411, 302411, -130, 302411, 1, 0, 0, 0, 300, 40, 1, null), (302413, 302411, -130, 302413, 2, 0, 0, 0, 300, 40, 1, null), (302414, 302413, -130, 302414, 1, 0, 0, 0, 600, 40, 1, null), (302415, 302413, -130, 302415, 2, 1, 0, 0, 0, 0, 1, null), (302416, 302413, -130, 302416, 3, 1, 0, 0, 0, 0, 1, null)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (302414, 302413, 798, 'ProductScopeLineId', 'ProductScopeLineId'), (302415, 302413, 264, 'ProductScopeObjectId', 'ProductScopeObjectId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (302414, 302414, 918, 798, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (302414, 302414, 918, 798, 'ProductScopeLineId', 798, 'ProductScopeLineId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, ContainerBussinessDefinitionId) values (302413, 1, 0, null, -1, 1, 0, 125), (302414, 4, 2, null, null, null, 0, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (302413, 302413, 6, 302413, 918, 0), (302414, 302414, 72, 302414, 918, 0)
go
-- The scope line's window (container 302500, business definition 125 for the shelf audit), with the line (ProductScopeLine, loaded by its id) and its object: the KPI remarks panel (ProductScopeKPIRemarksPanelExtension, 75019) hands the line's KPI remarks to the product, whose label shows them once the properties load ('Brak uwag KPI' when there are none); the object's properties (ProductScopeObjectPropertiesListExtension, 49482) list the attributes of the product scope object (stored query 302505).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (302500, 302500, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (302500, 302500, 302500, 1, 1, 302500, null), (302502, 302500, 302500, 75019, 1, 75019, null), (302504, 302500, 302500, 2, 2, 302504, null), (302505, 302500, 302500, 49482, 60, 49482, 302505)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (302500, null, 0, null, null), (302502, 302500, 0, null, '60px'), (302504, 302502, 0, null, null), (302505, 302500, 1, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (375, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (302500, 45, -108, 302500, '1'), (302502, 45, -108, 302502, '1'), (302504, 375, -108, 302504, 'Brak uwag KPI'), (302505, 13, -108, 302505, 'Właściwości obiektu'), (302506, 118, -108, 302500, 'Produkt zakresu')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (302505, 302505, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (302505, 302505, 10, 302505)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentCollectingDataId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentActionEntityId, Ordinal) values (302504, 302504, 302505, 302504, 42, 13, -128, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (302504, 302504, 10)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (302504, 42, 302504, 302500, 5, 3, 82, 0, 0, 'KPIValueRemarks', 302500, 82, 'KPIValueRemarks'), (302505, 10, 302505, 302500, 5, 3, 264, 0, 0, 'ProductScopeObjectId', 302500, 264, 'ProductScopeObjectId')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (302505, 302505, 'select av.AttributeValueId, a.Name, av.Value from dbo_AttributeValue av join dbo_Attribute a on a.AttributeId = av.AttributeId where av.EntityId = 264 and av.EntityElementId = @ProductScopeObjectId order by a.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (302505, 302505, '@ProductScopeObjectId', 264, 'ProductScopeObjectId', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (302505, 302505, 'AttributeValueId')
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (302505, 1, 'Name', 'Właściwość'), (302506, 1, 'Value', 'Wartość')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (302505, -108, 302505)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 302505, 302505, 302500)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, Format) values (302505, 302505, -130, 302505, 1, 0, 0, 0, 400, 40, 1, null), (302506, 302505, -130, 302506, 2, 0, 0, 0, 300, 40, 1, null)
go
-- The properties of the must-stock assortment's objects: water on 4 facings of the middle shelf, tea on 2 of the top one.
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (302500, 1, 'Liczba facingów'), (302501, 1, 'Półka')
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (302500, 302500, 264, 190001, '4'), (302501, 302501, 264, 190001, 'środkowa'), (302502, 302500, 264, 190002, '2'), (302503, 302501, 264, 190002, 'górna')
go
