-- Other documents (issue 19): the dashboard button "Dokumenty" (component 190000) opens container 190001: clients on the left, the document definitions (DocumentDefinitionListExtension, definition 2613, repository 159) on the right; a click on a definition creates the document for the selected client and opens its wizard.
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
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190010, null, 0, null, null), (190011, 190010, 0, '400px', null), (190012, 190010, 1, '600px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190010, 45, -108, 190010, '0')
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
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable) values (190011, -130, 190011, 190011, 0, 300, 40, 0, 0, 0), (190012, -130, 190012, 190012, 0, 500, 40, 0, 0, 0)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (190011, 190011, 33, 'Id', 'PartyRoleId'), (190012, 190012, 109, 'DocumentDefinitionId', 'DocumentDefinitionId'), (190013, 190012, 109, 'DocumentStereotypeId', 'DocumentStereotypeId')
go
-- Clients (party role type 190001) and their party summaries.
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, IsIncludedInActionAvailability) values (190001, 'Klient', 1, 1)
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (190001, 190001, 1, 1, 'Sklep Pod Lipami', 'Lipy', 0), (190002, 190001, 1, 1, 'Market Zielony', 'Zielony', 0)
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
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190013, 190010, 2, '240px', '60px')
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
-- A click on a definition: the client (list 190011) and the definition (own row) are collected; DocumentDefinitionListExtension creates the document of the definition's stereotype; the command whose condition matches the stereotype opens its wizard.
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190012, 6, 190012, 190012)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190012, 6, 190012, 190001, 1, 3, 33, 1, 0, 'Id', 190011, 33, 'Id'), (190013, 6, 190012, 190001, 1, 3, 109, 1, 0, 'DocumentDefinitionId', 190012, 109, 'DocumentDefinitionId'), (190014, 6, 190012, 190001, 1, 3, 109, 0, 0, 'DocumentStereotypeId', 190012, 109, 'DocumentStereotypeId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190001, 1, 0, 190100, 190100, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (190001, 190001, 6, 190012, 190001, 0)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (190001, 1, 190001, 109, 'DocumentStereotypeId', 0, '3')
go
-- Container 190100: the availability check wizard (NewAvailabilityDocumentWizardExtension, 28744): pre-header step 28745, product step 28746 (its content, container 190110, opens when it is selected), summary step 28747 (AvailabilityCheckDocumentSummaryStepExtension, 28748).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190100, 190100, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (190100, 190100, 190100, 28744, 79, 28744), (190101, 190100, 190100, 80, 80, 28745), (190102, 190100, 190100, 28746, 80, 28746), (190103, 190100, 190100, 28748, 80, 28747), (190104, 190100, 190100, 2, 2, 190104), (190105, 190100, 190100, 2, 2, 190105)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (190106, 190100, 190100, 24, 24, 190106, 190002, 1, -103, 'ProductCatalogId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190100, null, 0, null, null), (190101, 190100, 0, null, null), (190102, 190100, 1, null, null), (190103, 190100, 2, null, null), (190104, 190101, 0, null, null), (190105, 190103, 0, null, null), (190106, 190101, 1, '400px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190100, 13, -108, 190104, 'Badanie dostępności: dalej do produktów'), (190101, 13, -108, 190105, 'Podsumowanie badania')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (87, 3), (88, 3), (181, 3), (194, 3), (241, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190107, 241, -108, 190102, '1')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190102, 88, -108, 190106, 'ProductCatalogId'), (190103, 87, -108, 190106, 'Name'), (190104, 181, -108, 190106, 'Katalog'), (190105, 194, -108, 190106, '1')
go
-- The wizard collects the document (SetEntitiesToPerist, 57) at its start and binds the pre-header fields to it (the catalog combo box, 190106, to ProductCatalogId); the combo box lists the catalogs available to the definition.
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190100, 57, 190100), (190106, 10, 190106)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190100, 57, 190100, 190100), (190106, 10, 190106, 190106)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, SourceComponentId, TargetEntityElementId) values (190100, 57, 190100, 190100, 5, 1, 154, 0, 0, 190100, 154), (190106, 10, 190106, 190100, 5, 5, 0, 0, 0, 190100, null)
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
-- Container 190110: the product list without multiplication (AvailabilityDocumentProductListExtension, 28757) over repository 203.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190110, 190110, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (190110, 190110, 190110, 1, 1, 190110, null), (190111, 190110, 190110, 28757, 60, 28757, 203), (190112, 190110, 190110, 97, 97, 190112, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190110, null, 0, null, null), (190111, 190110, 1, null, null), (190112, 190110, 0, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (234, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190111, 234, -108, 190111, '190112')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190111, 10, 190111), (190112, 65, 190111)
go
-- The amount document (stereotype 5): wizard 190200 (AmountDocumentWizardExtension, 36646) with the amount step 36647 (the cash balance and the gross amount, bound to the document) and a summary step.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (190002, 1, 0, 190200, 190200, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (190002, 190002, 6, 190012, 190001, 1)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (190002, 1, 190002, 109, 'DocumentStereotypeId', 0, '5')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190200, 190200, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (190200, 190200, 190200, 79, 79, 36646, null, null, null), (190201, 190200, 190200, 80, 80, 36647, null, null, null), (190202, 190200, 190200, 80, 80, 190202, null, null, null), (190203, 190200, 190200, 2, 2, 190203, 1, -103, 'UIAmountInventoryTypeName'), (190204, 190200, 190200, 2, 2, 190204, 1, -103, 'UIAmountInventoryBalance'), (190205, 190200, 190200, 27, 27, 190205, 1, -103, 'GrossValue'), (190206, 190200, 190200, 2, 2, 190206, null, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190200, null, 0, null, null), (190201, 190200, 0, null, null), (190202, 190200, 1, null, null), (190203, 190201, 0, null, null), (190204, 190201, 1, null, null), (190205, 190201, 2, '300px', null), (190206, 190202, 0, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (36, 3), (190, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190200, 181, -108, 190205, 'Kwota brutto'), (190201, 36, -108, 190205, '1'), (190202, 13, -108, 190206, 'Podsumowanie dokumentu kwotowego')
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
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190400, null, 0, null, null), (190401, 190400, 0, null, null), (190402, 190400, 1, null, null), (190403, 190400, 2, null, null), (190404, 190401, 0, '400px', null), (190405, 190403, 0, null, null), (190410, null, 0, null, null), (190412, 190410, 0, null, null), (190411, 190410, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190400, 88, -108, 190404, 'ProductCatalogId'), (190401, 87, -108, 190404, 'Name'), (190402, 181, -108, 190404, 'Katalog'), (190403, 194, -108, 190404, '1'), (190404, 241, -108, 190402, '1'), (190411, 241, -108, 190403, '1'), (190405, 13, -108, 190405, 'Podsumowanie przeceny'), (190406, 234, -108, 190411, '190412')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (190400, 57, 190400), (190404, 10, 190404), (190411, 10, 190411), (190412, 65, 190411)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (190400, 57, 190400, 190400), (190404, 10, 190404, 190404), (190402, 12, 190402, 190402), (190411, 10, 190411, 190411)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (190400, 57, 190400, 190400, 5, 1, 358, 0, 0, null, 190400, 358, null), (190404, 10, 190404, 190400, 5, 5, 0, 0, 0, null, 190400, null, null), (190402, 12, 190402, 190400, 5, 5, 0, 0, 0, null, 190400, null, null), (190411, 10, 190411, 190410, 5, 1, 358, 0, 0, null, 190410, 358, null), (190412, 10, 190411, 190410, 5, 3, 358, 0, 0, 'Id', 190410, 114, 'Id'), (190413, 10, 190411, 190410, 5, 3, 358, 0, 0, 'ProductCatalogId', 190410, 114, 'ProductCatalogId'), (190414, 10, 190411, 190410, 5, 3, 358, 0, 0, 'ProductScopeList', 190410, 114, 'ProductScopeList')
go
-- The lines step's menu item 36130 shows only the chosen positions (SelectedLinesMenuItemsWithoutMultiplicationExtension); the details step lists the positions (36133, repository 531, built from the document), a click opens the position (container 190420, a wizard without autosave over the line: its reduction percent).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (190413, 190410, 190410, 42, 42, 36130, null, null, null, null), (190430, 190430, 190430, 1, 1, 190430, null, null, null, null), (190406, 190430, 190430, 60, 60, 36133, 531, null, null, null), (190420, 190420, 190420, 79, 79, 190420, null, null, null, null), (190421, 190420, 190420, 80, 80, 190421, null, null, null, null), (190422, 190420, 190420, 2, 2, 190422, null, 1, -103, 'ProductName'), (190423, 190420, 190420, 27, 27, 190423, null, 1, -103, 'ReductionPercent')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190420, 190420, 0), (190430, 190430, 1)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (190413, 190410, 2, null, null, 1)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190430, null, 0, null, null), (190406, 190430, 0, null, null), (190420, null, 0, null, null), (190421, 190420, 0, null, null), (190422, 190421, 0, null, null), (190423, 190421, 1, '300px', null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (526, 3), (273, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190407, 526, -108, 190413, '1'), (190408, 273, -108, 190420, '1'), (190409, 181, -108, 190423, 'Rabat %'), (190410, 36, -108, 190423, '1')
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
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId, IsReadOnly) values (190406, 'Pozycja', 'ProductName', 1, 1), (190407, 'Ilość', 'Quantity', 8, 1), (190408, 'Rabat %', 'ReductionPercent', 8, 1), (190409, 'Cena po', 'EndPrice', 8, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (190406, -108, 190406)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 190406, 190406, 190430)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ColumnEntityId, ColumnEntityElementId, ComponentColumnLayoutDefinitionId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable) values (190406, -130, 190406, 190406, 0, 400, 40, 0, 0, 0), (190407, -130, 190407, 190406, 1, 120, 40, 0, 0, 0), (190408, -130, 190408, 190406, 2, 120, 40, 0, 0, 0), (190409, -130, 190409, 190406, 3, 120, 40, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (190531, 'ProductCatalogEntryId', 531)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (190530, 530, 'SELECT prdce.ProductCatalogEntryId as ProductCatalogEntryId, prd.ProductId as ProductId, prd.Name as Name, prd.BarCodeList as BarCodeList, prdce.Sequence as Sequence, prdl.PriceReductionDocumentLineId as PriceReductionDocumentLineId, prdl.Quantity as Quantity, ifnull(prdl.UnitId, ua.UnitId) as UnitId, u.Name as Unit, prdl.StartGrossPrice as StartPrice, prdl.EndGrossPrice as EndPrice, prdl.ReductionPercent as ReductionPercent, case when prdl.PriceReductionDocumentLineId is null then 0 else 1 end as WasInspected, 1 as IsEditable, 1 as ListRowEditable, 1 as ActivateActionButton, 0 as EditFromRestriction, null as LevelId, null as ParentId, cast(prdce.ProductCatalogEntryId as Text) as RowId, null as QuantityPrecision, null as BudgetState #columns# from dbo_ProductCatalogEntry prdce join dbo_Product prd on prd.ProductId = prdce.ProductId join dbo_UnitAssignment ua on ua.ProductId = prd.ProductId and ua.IsBaseUnit = 1 left outer join dbo_PriceReductionDocumentLine prdl on prdl.DocumentId = @DocumentId and prdl.ProductCatalogEntryId = prdce.ProductCatalogEntryId left outer join dbo_Unit u on u.UnitId = ifnull(prdl.UnitId, ua.UnitId) #joins# where prdce.ProductCatalogId = @ProductCatalogId /*#whereDocAvailableDefinition#*/ order by #orders# prdce.Sequence, prd.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (190530, 190530, '@DocumentId', 114, 'Id', 3, 0, 0, 0), (190531, 190530, '@ProductCatalogId', 114, 'ProductCatalogId', 3, 0, 0, 0)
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
-- Derived documents: the button 190432 in the price reduction's positions window (190430) opens the dialog 190440 with the document, whose list 190441 (AvailableDocumentTypesToGenerateListExtension, definition 986, repository 733) offers the derivations of the document's definition; a click generates the derived document (a replenishment order, basic document 190006, with the positions' quantities carried over), saves it (no preview: rule set 190002 is never true) and closes the dialog.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (190440, 190440, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (190432, 190430, 190430, 3, 3, 190432, null), (190440, 190440, 190440, 1, 1, 190440, null), (190441, 190440, 190440, 986, 60, 190441, 733)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190432, 190430, 1, '300px', '60px'), (190440, null, 0, '600px', '300px'), (190441, 190440, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190432, 13, -108, 190432, 'Generuj dokument')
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
insert into dbo_DocumentDerivationInitiationDefinition (DocumentDerivationDefinitionId, DocumentDerivationInitiationModeId, SourceDocumentStatusId, AvailabilityRuleSetId) values (190001, 2, 190002, 190001)
go
-- Settlement (stereotype 6, I8): "Rozliczenie należności" (190007) settles the client's open invoices (basic documents of definition 190008) by value (line measure 2, detail level 4 Document, gross price type). Wizard 190500 (SettlementDocumentWizardExtension, 46764): pre-header 46765, positions step 46766 (its content, container 190510: the manual value with its order, the keyboard and the position list, OriginalId 46920, over repository 643; the button 190516 opens the dialog 190520 with the value to spread and its order), details step 46767 (container 190530: the settled positions, definition 876, repository 646).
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
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (190500, null, 0, null, null), (190501, 190500, 0, null, null), (190502, 190500, 1, null, null), (190503, 190500, 2, null, null), (190504, 190501, 0, null, null), (190510, null, 0, null, null), (190513, 190510, 0, null, '80px'), (190516, 190513, 0, '250px', '60px'), (190520, null, 0, '700px', '300px'), (190521, 190520, 0, null, '120px'), (190514, 190521, 0, '300px', null), (190515, 190521, 1, '350px', null), (190518, 190520, 1, '300px', '60px'), (190517, 190510, 1, null, null), (190512, 190517, 0, null, null), (190511, 190517, 1, null, null), (190530, null, 0, null, null), (190531, 190530, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (190500, 13, -108, 190504, 'Rozliczenie należności: dalej do płatności'), (190501, 241, -108, 190502, '1'), (190502, 241, -108, 190503, '1'), (190503, 45, -108, 190513, '0'), (190504, 181, -108, 190514, 'Kwota do rozliczenia'), (190505, 36, -108, 190514, '1'), (190506, 88, -108, 190515, 'Id'), (190507, 87, -108, 190515, 'Name'), (190508, 181, -108, 190515, 'Kolejność'), (190509, 13, -108, 190516, 'Rozlicz kwotę'), (190512, 13, -108, 190518, 'Rozlicz'), (190513, 45, -108, 190521, '0'), (190510, 234, -108, 190511, '190512'), (190511, 45, -108, 190510, '1')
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
-- Market Zielony's open invoices: FV/1/2026 for 100 zł and FV/2/2026 for 50 zł, both approved.
insert into dbo_Document (DocumentId, DocumentDefinitionId, DocumentNumber, CreateDate, SystemCreateDate, ClientPartySummaryId, CreatorPartySummaryId, StatusId, GrossValue, NetValue, CurrencyId) values (190010, 190008, 'FV/1/2026', '2026-01-05 10:00:00.000', '2026-01-05 10:00:00.000', 190002, 190003, 190003, 100, 81.30, 190001), (190011, 190008, 'FV/2/2026', '2026-01-10 10:00:00.000', '2026-01-10 10:00:00.000', 190002, 190003, 190003, 50, 40.65, 190001)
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
-- Product scope (I12): the shelf audit 'Audyt asortymentu' (190009, an availability check realized on save: status 190004) with the client's role (2) works out the must-stock assortment (type 190001): water and tea must be on the shelf (action 4 ProductShouldExist), every position logged (log mode 2); definition 190001 is accepted (status 190001), assigned to Market Zielony (party role 190002) and scheduled (entity 256).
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
insert into dbo_ProductScopeType (ProductScopeTypeId, Name, IsApproved, IsScheduled, Priority, StatusWorkflowDefinitionId, DefinesPricing, DefinesSequence, PricesIncludeSuppliers, ProductScopePresentationModeId) values (190001, 'Asortyment obowiązkowy', 1, 0, 1, 190001, 0, 0, 0, 1)
go
insert into dbo_ProductScopeTypeDocumentDefinition (ProductScopeTypeDocumentDefinitionId, ProductScopeTypeId, DocumentDefinitionId, DocumentRoleTypeId, ProductScopeActionId, ProductScopeLogModeId, ProductScopeNarrowingModeId, LoadPricing) values (190001, 190001, 190009, 2, 4, 2, 1, 0)
go
insert into dbo_ProductScopeDefinition (ProductScopeDefinitionId, ProductScopeTypeId, StatusId, Name, AvailabilityEntityId, AvailabilityEntityElementId, Priority) values (190001, 190001, 190001, 'Asortyment Marketu Zielonego', 33, 190002, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (190012, 190001, 256, '2020-01-01 00:00:00')
go
insert into dbo_ProductScopeObject (ProductScopeObjectId, ProductScopeDefinitionId, EntityId, EntityElementId, Sequence) values (190001, 190001, 82, 190001, 1), (190002, 190001, 82, 190003, 2)
go
