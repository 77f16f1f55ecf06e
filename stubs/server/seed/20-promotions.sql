-- Offer area: the product catalog (container 200001, its list ProductInCatalogListExtension 2118 on repository 108), opened from the dashboard's "Oferta" button with catalog 200001 in its static data.
insert into dbo_ProductType (ProductTypeId, Name, SupportsPrices, SupportsUnits, SupportsMultipleCatalogs) values (200001, 'Towar', 1, 1, 0)
go
insert into dbo_Unit (UnitId, Name, UnitMultiplicationModeId) values (200001, 'szt.', 1)
go
insert into dbo_Product (ProductId, Name, ShortName, ExternalNumber, ProductTypeId, Description) values (200001, 'Kawa ziarnista 1 kg', 'Kawa 1kg', 'K-001', 200001, 'Kawa arabica'), (200002, 'Herbata czarna 100 szt.', 'Herbata', 'H-002', 200001, 'Herbata ekspresowa'), (200003, 'Czekolada gorzka 100 g', 'Czekolada', 'C-003', 200001, 'Czekolada 70%')
go
insert into dbo_UnitAssignment (UnitAssignmentId, ProductId, UnitId, Multiplier, DisplayMultiplier, IsBaseUnit, IsDefaultUnit, UnitMultiplicationModeId) values (200001, 200001, 200001, 1, 1, 1, 1, 1), (200002, 200002, 200001, 1, 1, 1, 1, 1), (200003, 200003, 200001, 1, 1, 1, 1, 1)
go
insert into dbo_ProductCatalog (ProductCatalogId, Name, Description, IsAvailable, ContainsProductTypeId) values (200001, 'Katalog podstawowy', 'Produkty w ofercie', 1, 200001)
go
insert into dbo_ProductCatalogEntry (ProductCatalogEntryId, ProductCatalogId, ProductId, Name, ShortName, ExternalNumber, Sequence, SalesTaxPolicyId) values (200001, 200001, 200001, 'Kawa ziarnista 1 kg', 'Kawa 1kg', 'K-001', 1, 180001), (200002, 200001, 200002, 'Herbata czarna 100 szt.', 'Herbata', 'H-002', 2, 180001), (200003, 200001, 200003, 'Czekolada gorzka 100 g', 'Czekolada', 'C-003', 3, 180001)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200001, 108, 'select prdce.ProductCatalogEntryId, prdce.ProductId, prdce.Name, prd.ExternalNumber, prd.ProductTypeId #columns# from dbo_ProductCatalogEntry prdce join dbo_ProductCatalog prdc on prdc.ProductCatalogId = prdce.ProductCatalogId join dbo_Product prd on prd.ProductId = prdce.ProductId #joins# where prdc.ProductCatalogId = @productCatalogId #where# order by prdce.Sequence', 1)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200001, 200001, '@productCatalogId', 80, 'ProductCatalogId', 1, 0, 3, 0), (200002, 200001, '@consumerPromotionTypeId', 219, 'ConsumerPromotionTypeId', 0, 0, 3, 0), (200003, 200001, '@attributeValue', 219, 'AttributeValue', 0, 0, 1, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (200001, 108, 'ProductCatalogEntryId')
go
-- The dashboard's button: its click collects the catalog's id (static data) and loads the catalog (entity 80) for the window it opens.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (200000, 34, 34, 3, 3, 200000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200000, 1, 20, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200000, 13, -108, 200000, 'Oferta')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200000, 1, 0, 200001, 200001, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200000, 200000, 6, 200000, 34, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200000, 6, 200000, 200000)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (200000, 200000, 34, 80, 'ProductCatalogId', 3, '200001')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200000, 200000, 34, 80, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (200000, 200000, 34, 80, 'ProductCatalogId', 80, 'ProductCatalogId', 1)
go
-- The catalog window: a panel holding the product list; the list refreshes at start with the catalog id from the window's static data.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200001, 200001, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200010, 200001, 200001, 1, 1, 200010, null), (200011, 200001, 200001, 2118, 60, 2118, 108)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344036, 13, -108, 200011, 'Produkty katalogu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200010, null, 0, null, null), (200012, 200010, 0, '200px', '50px'), (200014, 200010, 1, '200px', '50px'), (200016, 200010, 2, '200px', '50px'), (200011, 200010, 3, null, null)
go
-- The buttons stand in a column above the list, which takes the window's width.
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (441001, 45, -108, 200010, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200011, 200011, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200011, 10, 200011, 200011)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200011, 200011, 200001, 200010, 80, 3, 'ProductCatalogId', 0, 5, 80, 'ProductCatalogId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200011, -108, 200011)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200011, 200011, 200001)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200011, 'Produkt', 'Name', 1), (200012, 'Indeks', 'ExternalNumber', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200011, 200011, -130, 200011, 1, 400, 50, 0), (200012, 200011, -130, 200012, 2, 200, 50, 0)
go
-- A click on a catalog row opens the product card (container 171, the card the code names) with the row's catalog entry (entity 84) loaded into its static data.
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200011, 200011, 84, 'ProductCatalogEntryId', 'ProductCatalogEntryId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200011, 1, 0, 171, 171, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200011, 200011, 6, 200011, 200001, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200012, 6, 200012, 200011)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200012, 200012, 200001, 200011, 84, 3, 'ProductCatalogEntryId', 0, 1, 84, 'ProductCatalogEntryId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200012, 200012, 200001, 84, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (200012, 200012, 200001, 84, 'ProductCatalogEntryId', 84, 'ProductCatalogEntryId', 1)
go
-- The product card: its details (ProductCardDetailsRepository 917 reads the entry's getters named by the list's columns) and its menu buttons (KPI: KPICardProductCardMenu 75077, history, instances).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (171, 171, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200020, 171, 171, 1, 1, 200020, null), (200021, 171, 171, 200021, 60, 200021, 917), (200022, 171, 171, 75077, 3, 75077, null), (200023, 171, 171, 3, 3, 200023, null), (200024, 171, 171, 3, 3, 200024, null), (200025, 171, 171, 1, 1, 200025, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344037, 13, -108, 200021, 'Szczegóły produktu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200020, null, 0, null, null), (200025, 200020, 0, null, '60px'), (200022, 200025, 0, '200px', '50px'), (200023, 200025, 1, '200px', '50px'), (200024, 200025, 2, '200px', '50px'), (200021, 200020, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200020, 45, -108, 200020, '1'), (200022, 13, -108, 200022, 'KPI'), (200023, 13, -108, 200023, 'Historia'), (200024, 13, -108, 200024, 'Egzemplarze')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200021, 200021, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200021, 10, 200021, 200021)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200021, 200021, 171, 200020, 84, 1, null, 0, 5, 84, null), (200022, 200021, 171, 200021, -197, 3, 'ColumnLayout', 0, 7, -197, 'ColumnLayout')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200021, -108, 200021)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200021, 200021, 171)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200021, 'Nazwa', 'Name', 1), (200022, 'Indeks', 'ProductExternalNumber', 1), (200023, 'Opis', 'Description', 1), (200024, 'Skrót', 'ProductCatalogShortName', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200021, 200021, -130, 200021, 1, 300, 50, 0), (200022, 200021, -130, 200022, 2, 150, 50, 0), (200023, 200021, -130, 200023, 3, 300, 50, 0), (200024, 200021, -130, 200024, 4, 150, 50, 0)
go
-- Customers (party role type 200001) with distribution history facts of the products: sales (fact type 1) and presence on the shelf (fact type 3, shown as a yes or no icon).
insert into dbo_PartyType (PartyTypeId, Name, Description, IsPerson) values (200001, 'Organizacja', 'Firma', 0)
go
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId, IsIncludedInActionAvailability) values (200001, 'Klient oferty', 1, 150000, 1)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (200001, 200001, 200001, 200004, 200001), (200002, 200001, 200002, 200005, 200002)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (200001, 200001, 'Sklep Pod Lipą', '2020-01-01 00:00:00.000'), (200002, 200002, 'Market Bursztyn', '2020-01-01 00:00:00.000'), (200004, 200001, 'Lipa', '2020-01-01 00:00:00.000'), (200005, 200002, 'Bursztyn', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity) values (200001, 200001, 200001, 1, 'Sklep Pod Lipą', 'Lipa', 0, 'Kraków'), (200002, 200001, 200002, 1, 'Market Bursztyn', 'Bursztyn', 0, 'Tarnów')
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of Sklep Pod Lipą and Market Bursztyn, with the city that each role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, City, Address, ValidFrom) values (200001, 'Kraków', 'Kraków', '2020-01-01 00:00:00.000'), (200002, 'Tarnów', 'Tarnów', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (200001, 200001, 38, 200001, 0, 'Siedziba'), (200002, 200002, 38, 200002, 0, 'Siedziba')
go
insert or ignore into dbo_DistributionHistoryFactType (DistributionHistoryFactTypeId, DistributionHistoryValueTypeId) values (1, 2), (3, 1)
go
insert into dbo_DistributionHistoryFactDefinition (DistributionHistoryFactDefinitionId, DistributionHistoryFactTypeId, Name) values (200001, 1, 'Sprzedaż'), (200002, 3, 'Na półce')
go
insert into dbo_DistributionHistoryFact (DistributionHistoryFactId, DistributionHistoryFactDefinitionId, PartyRoleId, ProductId, Date, Value) values (200001, 200001, 200001, 200002, '2024-03-01 00:00:00.000', 12), (200002, 200002, 200001, 200002, '2024-03-01 00:00:00.000', 1), (200003, 200001, 200001, 200002, '2024-04-01 00:00:00.000', 20), (200004, 200002, 200001, 200002, '2024-04-01 00:00:00.000', 0), (200005, 200001, 200002, 200002, '2024-04-01 00:00:00.000', 5), (200006, 200001, 200001, 200001, '2024-04-01 00:00:00.000', 7)
go
insert into dbo_ProductInstance (ProductInstanceId, ProductId, SerialNumber, ExternalNumber, Description) values (200001, 200002, 'SN-1001', 'EX-1', 'Dystrybutor herbaty'), (200002, 200002, 'SN-1002', 'EX-2', 'Ekspozytor')
go
-- The card's buttons collect its catalog entry; KPI also gets the catalog id from KPICardProductCardMenu (ProductCatalog.ProductCatalogId).
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200022, 1, 0, 200004, 200004, 1, 0), (200023, 1, 0, 200003, 200003, 1, 0), (200024, 1, 0, 200005, 200005, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200022, 200022, 6, 200022, 171, 0), (200023, 200023, 6, 200023, 171, 0), (200024, 200024, 6, 200024, 171, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200022, 6, 200023, 200022), (200023, 6, 200023, 200023), (200024, 6, 200023, 200024)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200023, 200023, 171, 200020, 84, 1, null, 0, 5, 84, null)
go
-- KPI of the product (container 200004): its facts summed per definition over the customers, for the entry's product in its catalog.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200041, 200041, 'select dfd.DistributionHistoryFactDefinitionId, dfd.Name, sum(dhf.Value) as Total, count(distinct dhf.PartyRoleId) as Customers from dbo_ProductCatalogEntry prdce join dbo_DistributionHistoryFact dhf on dhf.ProductId = prdce.ProductId join dbo_DistributionHistoryFactDefinition dfd on dfd.DistributionHistoryFactDefinitionId = dhf.DistributionHistoryFactDefinitionId where prdce.ProductCatalogEntryId = @productCatalogEntryId and prdce.ProductCatalogId = @productCatalogId group by dfd.DistributionHistoryFactDefinitionId, dfd.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200041, 200041, '@productCatalogEntryId', 84, 'ProductCatalogEntryId', 1, 0, 3, 0), (200042, 200041, '@productCatalogId', 80, 'ProductCatalogId', 1, 0, 3, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200004, 200004, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200040, 200004, 200004, 1, 1, 200040, null), (200041, 200004, 200004, 200041, 60, 200041, 200041)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344039, 13, -108, 200041, 'KPI produktu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200040, null, 0, null, null), (200041, 200040, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200041, 200041, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200041, 10, 200041, 200041)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200041, 200041, 200004, 200040, 0, 5, null, 0, 5, null, null), (200042, 200041, 200004, 200040, 84, 3, 'ProductCatalogEntryId', 0, 5, 84, 'ProductCatalogEntryId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200041, -108, 200041)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200041, 200041, 200004)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200041, 'Wskaźnik', 'Name', 1), (200042, 'Suma', 'Total', 1), (200043, 'Klientów', 'Customers', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200041, 200041, -130, 200041, 1, 300, 50, 0), (200042, 200041, -130, 200042, 2, 150, 50, 0), (200043, 200041, -130, 200043, 3, 150, 50, 0)
go
-- History: the customers (container 200003); a click on one opens the product's history for that customer (container 200006) with Document.ClientPartySummaryId and Document.SelectedLineProductId, as a document's product story box gives them.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200031, 200031, 'select PartyRoleId, Name, PrimaryAddressGeoCity as City from dbo_PartyRole where PartyRoleTypeId = 200001 order by Name', 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200003, 200003, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200030, 200003, 200003, 1, 1, 200030, null), (200031, 200003, 200003, 200031, 60, 200031, 200031)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344038, 13, -108, 200031, 'Klienci z historią')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200030, null, 0, null, null), (200031, 200030, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200031, 200031, 10)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200031, -108, 200031)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200031, 200031, 200003)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200031, 'Klient', 'Name', 1), (200032, 'Miasto', 'City', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200031, 200031, -130, 200031, 1, 400, 50, 0), (200032, 200031, -130, 200032, 2, 200, 50, 0)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200031, 200031, 114, 'ClientPartySummaryId', 'PartyRoleId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200031, 1, 0, 200006, 200006, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200031, 200031, 6, 200031, 200003, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200031, 6, 200031, 200031)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200031, 200031, 200003, 200030, 84, 1, null, 0, 5, 84, null), (200032, 200031, 200003, 200031, 114, 3, 'ClientPartySummaryId', 0, 1, 114, 'ClientPartySummaryId'), (200033, 200031, 200003, 200030, 84, 3, 'ProductId', 0, 5, 114, 'SelectedLineProductId')
go
-- The product's history for a customer (container 200006): the story panel (ProductStoryMainPanelExtension 39885) over the history list (ProductHistoryOverviewRepository 571), which lists up to 10 dates with the facts of definitions 200001 and 200002.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200006, 200006, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200060, 200006, 200006, 39885, 1, 39885, null), (200061, 200006, 200006, 200061, 60, 200061, 571)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344041, 13, -108, 200061, 'Historia produktu u klienta')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200060, null, 0, null, null), (200061, 200060, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200061, 200061, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200061, 10, 200061, 200061)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200061, 200061, 200006, 200060, 0, 5, null, 0, 5, null, null)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (200061, 200061, 200006, -197, 'RowCount', 3, '10'), (200062, 200061, 200006, -197, 'ExcludedMappings', 1, '200001,200002')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200061, -108, 200061)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200061, 200061, 200006)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200061, 'Data', 'Date', 1), (200062, 'Sprzedaż', 'Value_200001', 1), (200063, 'Na półce', 'Value_200002', 3)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200061, 200061, -130, 200061, 1, 300, 50, 0), (200062, 200061, -130, 200062, 2, 150, 50, 0), (200063, 200061, -130, 200063, 3, 150, 50, 0)
go
-- The history's date shows as the app's other dates (DS, the device's short date).
update frm_ComponentColumnLayout set Format = 'DS' where ComponentColumnLayoutId = 200061
go
-- The history's yes and no icons (ProductHistoryOverviewRepository gives ids 1362 and 1360 for a shelf fact, read from frm_BinaryData by the image column): plain green and red squares; the documents' availability check names the same ids.
insert or ignore into frm_BinaryData (BinaryDataId, Data, Scale) values (1362, X'89504E470D0A1A0A0000000D49484452000000180000001808020000006F15AAAF0000001F4944415478DA63D09B6B4515C4306AD0A841A3068D1A346AD0A841036F1000E08F4B5F00D0F0B80000000049454E44AE426082', 1), (1360, X'89504E470D0A1A0A0000000D49484452000000180000001808020000006F15AAAF0000001F4944415478DA63B8ACAF4F15C4306AD0A841A3068D1A346AD0A841036F1000448AAE5F81DA80C90000000049454E44AE426082', 1)
go
-- Instances of the product (container 200005); a click opens the instance card (container 1588, as the code names it) whose button (ProductInstanceCardMenuButtonExtension 111744) opens the product card again.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200051, 200051, 'select pi.ProductInstanceId, pi.SerialNumber, pi.Description from dbo_ProductInstance pi join dbo_ProductCatalogEntry prdce on prdce.ProductId = pi.ProductId where prdce.ProductCatalogEntryId = @productCatalogEntryId order by pi.SerialNumber', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200081, 200081, 'select pi.ProductInstanceId, pi.SerialNumber, pi.ExternalNumber, pi.Description, prd.Name as ProductName from dbo_ProductInstance pi join dbo_Product prd on prd.ProductId = pi.ProductId where pi.ProductInstanceId = @productInstanceId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200051, 200051, '@productCatalogEntryId', 84, 'ProductCatalogEntryId', 1, 0, 3, 0), (200081, 200081, '@productInstanceId', 794, 'ProductInstanceId', 1, 0, 3, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200005, 200005, 1), (1588, 1588, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200050, 200005, 200005, 1, 1, 200050, null), (200051, 200005, 200005, 200051, 60, 200051, 200051), (200080, 1588, 1588, 1, 1, 200080, null), (200081, 1588, 1588, 200081, 60, 200081, 200081), (200082, 1588, 1588, 111744, 3, 111744, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344040, 13, -108, 200051, 'Egzemplarze produktu'), (344042, 13, -108, 200081, 'Dane egzemplarza')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200050, null, 0, null, null), (200051, 200050, 0, null, null), (200080, null, 0, null, null), (200082, 200080, 0, '300px', '50px'), (200081, 200080, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200080, 45, -108, 200080, '1'), (200082, 13, -108, 200082, 'Karta produktu')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200051, 200051, 10), (200081, 200081, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200051, 10, 200051, 200051), (200052, 6, 200052, 200051), (200081, 10, 200081, 200081), (200082, 6, 200082, 200082)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200051, 200051, 200005, 200050, 84, 3, 'ProductCatalogEntryId', 0, 5, 84, 'ProductCatalogEntryId'), (200052, 200052, 200005, 200051, 794, 3, 'ProductInstanceId', 0, 1, 794, 'ProductInstanceId'), (200053, 200052, 200005, 200050, 84, 3, 'ProductCatalogEntryId', 0, 5, 84, 'ProductCatalogEntryId'), (200081, 200081, 1588, 200080, 794, 3, 'ProductInstanceId', 0, 5, 794, 'ProductInstanceId'), (200082, 200082, 1588, 200080, 0, 5, null, 0, 5, null, null)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200052, 200052, 200005, 794, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (200052, 200052, 200005, 794, 'ProductInstanceId', 794, 'ProductInstanceId', 1), (200082, 200082, 1588, 84, 'ProductCatalogEntryId', 84, 'ProductCatalogEntryId', 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200051, 200051, 794, 'ProductInstanceId', 'ProductInstanceId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200051, 1, 0, 1588, 1588, 1, 0), (200082, 1, 0, 171, 171, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200051, 200051, 6, 200051, 200005, 0), (200082, 200082, 6, 200082, 1588, 0)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200051, -108, 200051), (200081, -108, 200081)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200051, 200051, 200005), (-108, 200081, 200081, 1588)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200051, 'Numer seryjny', 'SerialNumber', 1), (200052, 'Opis', 'Description', 1), (200081, 'Produkt', 'ProductName', 1), (200082, 'Numer ewidencyjny', 'ExternalNumber', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200051, 200051, -130, 200051, 1, 300, 50, 0), (200052, 200051, -130, 200052, 2, 300, 50, 0), (200081, 200081, -130, 200051, 1, 200, 50, 0), (200082, 200081, -130, 200081, 2, 300, 50, 0), (200083, 200081, -130, 200082, 3, 200, 50, 0), (200084, 200081, -130, 200052, 4, 240, 50, 0)
go
-- Window titles (Title 118 on each root panel).
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (118, 3), (36, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200010, 118, -108, 200010, 'Katalog produktów'), (200021, 118, -108, 200020, 'Karta produktu'), (200041, 118, -108, 200040, 'KPI produktu'), (200031, 118, -108, 200030, 'Historia produktu: klient'), (200061, 118, -108, 200060, 'Historia produktu'), (200051, 118, -108, 200050, 'Egzemplarze produktu'), (200081, 118, -108, 200080, 'Karta egzemplarza')
go
-- Shopping cart: one cart for the products of type 200001. The card's "Do koszyka" creates the cart element of its product (ShoppingCartManager, entity 831) for the add window (1666, as the code names it); the catalog's "Koszyk" refreshes the cart (entity 832; elements left at quantity 0 are dropped) and opens it in the preview (1670) whose list is ShoppingCartElementsListExtension 119083.
insert into dbo_ShoppingCartDefinition (ShoppingCartDefinitionId, Name, ProductTypeId) values (200001, 'Koszyk towarów', 200001)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (200012, 200001, 200001, 3, 3, 200012), (200026, 171, 171, 3, 3, 200026)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200026, 200025, 3, '200px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200012, 13, -108, 200012, 'Koszyk'), (200026, 13, -108, 200026, 'Do koszyka')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200012, 1, 0, 1670, 1670, 1, 0), (200026, 1, 0, 1666, 1666, 1, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, EntityId, EntityOperationMapping) values (200013, 3, 0, null, null, null, 0, 832, 'refresh')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200013, 200013, 6, 200012, 200001, 0), (200012, 200012, 6, 200012, 200001, 1), (200026, 200026, 6, 200026, 171, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200013, 6, 200013, 200012), (200026, 6, 200026, 200026)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200013, 200013, 200001, 200010, 80, 1, null, 0, 5, 80, null), (200026, 200026, 171, 200020, 84, 1, null, 0, 5, 84, null)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200013, 200013, 200001, 832, 1), (200026, 200026, 171, 831, 1)
go
-- The add window: the root validation panel (on the windows' dark background) binds the element (SetEntitiesToPerist 57) to the quantity box and the unit label; its "Zapisz" validates the element (a quantity above 0) and only then persists it and closes the window; "Usuń z koszyka" removes it and closes the window.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (1666, 1666, 0), (1670, 1670, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (200100, 1666, 1666, 144, 144, 200100, 0, null, null), (200101, 1666, 1666, 2, 2, 200101, 1, -103, 'UnitName'), (200102, 1666, 1666, 27, 27, 200102, 1, -103, 'Quantity'), (200104, 1666, 1666, 3, 3, 200104, 0, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200100, null, 0, null, null), (200102, 200100, 0, '300px', '80px'), (200101, 200100, 1, '300px', '40px'), (200104, 200100, 2, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200100, 45, -108, 200100, '1'), (200101, 118, -108, 200100, 'Dodaj do koszyka'), (200102, 36, -108, 200102, '1'), (200104, 13, -108, 200104, 'Usuń z koszyka'), (200103, 1, -108, 200100, '-15064012')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200100, 200100, 57)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200100, 57, 200100, 200100), (200104, 6, 200100, 200104)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200100, 200100, 1666, 200100, 831, 1, null, 0, 5, 831, null)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, EntityId, EntityOperationMapping) values (200104, 3, 0, null, null, null, 0, 831, 'remove'), (200105, 4, 2, null, null, null, 0, null, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200104, 200104, 6, 200104, 1666, 0), (200106, 200105, 6, 200104, 1666, 1)
go
-- The cart preview: "Wyczyść" clears the cart (it and "Zamów" in a row, panel 303001, above the list); the list shows its elements, a click on one opens the add window for it.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200113, 200113, 'select sce.ProductId, prd.Name, sce.Quantity, sce.UnitId, u.Name as UnitName from dbo_ShoppingCartElement sce join dbo_Product prd on prd.ProductId = sce.ProductId left join dbo_Unit u on u.UnitId = sce.UnitId where sce.ShoppingCartDefinitionId = @shoppingCartDefinitionId order by prd.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200113, 200113, '@shoppingCartDefinitionId', 832, 'ShoppingCartDefinitionId', 1, 0, 3, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200110, 1670, 1670, 1, 1, 200110, null), (200112, 1670, 1670, 3, 3, 200112, null), (200113, 1670, 1670, 119083, 60, 119083, 200113), (303001, 1670, 1670, 1, 1, 303001, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344045, 13, -108, 200113, 'Zawartość koszyka')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200110, null, 0, null, null), (303001, 200110, 0, null, '50px'), (200112, 303001, 0, '200px', '50px'), (200113, 200110, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200110, 45, -108, 200110, '1'), (200111, 118, -108, 200110, 'Koszyk'), (200112, 13, -108, 200112, 'Wyczyść')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200113, 200113, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200112, 6, 200112, 200112), (200113, 10, 200113, 200113), (200114, 6, 200114, 200113)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200112, 200112, 1670, 200110, 832, 1, null, 0, 5, 832, null), (200113, 200113, 1670, 200110, 832, 1, null, 0, 5, 832, null), (200114, 200113, 1670, 200110, 832, 3, 'ShoppingCartDefinitionId', 0, 5, 832, 'ShoppingCartDefinitionId'), (200115, 200114, 1670, 200110, 832, 1, null, 0, 5, 832, null), (200116, 200114, 1670, 200113, 82, 3, 'ProductId', 0, 1, 82, 'ProductId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200114, 200114, 1670, 831, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200113, 200113, 82, 'ProductId', 'ProductId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, EntityId, EntityOperationMapping) values (200112, 3, 0, null, null, null, 0, 832, 'clear'), (200114, 1, 0, 1666, 1666, 1, 0, null, null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200112, 200112, 6, 200112, 1670, 0), (200114, 200114, 6, 200113, 1670, 0)
go
-- The list reloads on a change of a cart element (RefreshEntityId 831), as when the window its click opens saves a quantity.
update frm_Component set RefreshEntityId = 831 where ComponentId = 200113
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200113, -108, 200113)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200113, 200113, 1670)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200113, 'Produkt', 'Name', 1), (200114, 'Ilość', 'Quantity', 1), (200115, 'Jednostka', 'UnitName', 1), (200116, 'Id', 'ProductId', 1), (200117, 'IdJm', 'UnitId', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200113, 200113, -130, 200113, 1, 400, 50, 0), (200114, 200113, -130, 200114, 2, 150, 50, 0), (200115, 200113, -130, 200115, 3, 150, 50, 0), (200116, 200113, -130, 200116, 4, 0, 50, 1), (200117, 200113, -130, 200117, 5, 0, 50, 1)
go
-- Offer presentations: a visit (communication 200001) to customer 200001 holds three presentations (the third shows the last survey's results, which this customer does not have yet). The catalog's "Prezentacje" lists the customers; a customer's target presentations (TargetOfferPresentationListExtension 96022 on repository 1053) open the presentation window, which starts reading (at its start, or when its content is shown) and ends it (UserActivityTimeLog, TotalTimeSpent) on "Zakończ"; its review button (OfferPresentationReviewButtonDialogExtension 73662) opens the products (OfferPresentationProductListExtension 44283 on repository 600) with the content filter (OfferPresentationProductListFilterExtension 50322).
insert into dbo_OfferPresentationType (OfferPresentationTypeId, Name, Description, ExecutionPlaceId, OfferPresentationContentTypeId, OfferPresentationResultModeId, ProductCatalogId, ProductTypeId) values (200001, 'Produkty z katalogu', 'Prezentacja produktów katalogu', 2, 1, 2, 200001, 200001), (200002, 'Rozmowa', 'Bez treści', 2, 6, 2, null, null), (200003, 'Wyniki ankiety', 'Ostatnie wykonanie ankiety', 2, 5, 3, null, null)
go
insert into dbo_OfferPresentationDefinition (OfferPresentationDefinitionId, Name, ShortName, Description, OfferPresentationTypeId, StatusId) values (200001, 'Nowości sezonu', 'Nowości', 'Nowe produkty w katalogu', 200001, 1), (200002, 'Rozmowa o kawie', 'Kawa', 'Zachęta do zakupu kawy', 200002, 1), (200003, 'Ankieta półki', 'Ankieta', 'Wyniki ostatniej ankiety półki', 200003, 1)
go
insert into dbo_OfferPresentationContentDefinition (OfferPresentationDefinitionId, EntityId, EntityElementId) values (200003, 166, 200001)
go
insert into dbo_Communication (CommunicationId, CustomerPartyRoleId, CreatorPartyRoleId, OwnerPartyRoleId, Subject, DateCreated, DatePlannedStart, DatePlannedEnd) values (200001, 200001, 1, 1, 'Wizyta handlowa', '2024-05-06 09:00:00.000', '2024-05-06 09:00:00.000', '2024-05-06 10:00:00.000')
go
insert into dbo_OfferPresentation (OfferPresentationId, OfferPresentationDefinitionId, CommunicationId, CreatorPartyRoleId, ClientPartyRoleId, CreateDate, IsCompliant, IsMandatory, TotalTimeSpent) values (200001, 200001, 200001, 1, 200001, '2024-05-06 09:00:00.000', 0, 1, 0), (200002, 200002, 200001, 1, 200001, '2024-05-06 09:00:00.000', 0, 0, 0), (200003, 200003, 200001, 1, 200001, '2024-05-06 09:00:00.000', 0, 0, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200091, 1053, 'select opd.OfferPresentationDefinitionId, opd.Name, opt.Name as TypeName, op.OfferPresentationId, op.TotalTimeSpent, case when op.IsCompliant = 1 then ''tak'' else ''nie'' end as Compliant, null as TargetGroupSetId from dbo_OfferPresentation op join dbo_OfferPresentationDefinition opd on opd.OfferPresentationDefinitionId = op.OfferPresentationDefinitionId join dbo_OfferPresentationType opt on opt.OfferPresentationTypeId = opd.OfferPresentationTypeId where op.ClientPartyRoleId = @partyRoleId order by opd.Name', 0), (200131, 200131, 'select 1 as Id, ''Aktualne'' as Name union all select 2, ''Planowane''', 0), (200132, 600, 'select prdce.ProductCatalogEntryId, prdce.ProductId, prdce.Name, prd.ExternalNumber #columns# from dbo_OfferPresentationDefinition opd join dbo_OfferPresentationType opt on opt.OfferPresentationTypeId = opd.OfferPresentationTypeId join dbo_ProductCatalogEntry prdce on prdce.ProductCatalogId = opt.ProductCatalogId join dbo_Product prd on prd.ProductId = prdce.ProductId #joins# where opd.OfferPresentationDefinitionId = @offerPresentationDefinitionId #where# order by prdce.Sequence', 1)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200091, 200091, '@partyRoleId', 33, 'Id', 1, 0, 3, 0), (200132, 200132, '@offerPresentationDefinitionId', 410, 'OfferPresentationDefinitionId', 1, 0, 3, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (200014, 200001, 200001, 3, 3, 200014)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200014, 13, -108, 200014, 'Prezentacje')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200014, 1, 0, 200009, 200009, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200014, 200014, 6, 200014, 200001, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200009, 200009, 1), (200011, 200011, 1), (200012, 200012, 1), (200013, 200013, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200090, 200009, 200009, 1, 1, 200090, null), (200091, 200009, 200009, 200031, 60, 200091, 200031), (200095, 200011, 200011, 1, 1, 200095, null), (200096, 200011, 200011, 96022, 60, 96022, 1053)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344043, 13, -108, 200091, 'Klienci z prezentacjami'), (344044, 13, -108, 200096, 'Prezentacje klienta')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200090, null, 0, null, null), (200091, 200090, 0, null, null), (200095, null, 0, null, null), (200096, 200095, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200090, 118, -108, 200090, 'Prezentacje: klient'), (200095, 118, -108, 200095, 'Prezentacje oferty')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200091, 200091, 10), (200096, 200096, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200091, 6, 200091, 200091), (200096, 10, 200096, 200096), (200097, 6, 200097, 200096)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200091, 200091, 200009, 200091, 33, 3, 'Id', 0, 1, 33, 'Id'), (200096, 200096, 200011, 200095, 0, 5, null, 0, 5, null, null), (200097, 200097, 200011, 200096, 598, 3, 'OfferPresentationId', 0, 1, 598, 'OfferPresentationId'), (200098, 200097, 200011, 200096, 410, 3, 'OfferPresentationDefinitionId', 0, 1, 410, 'OfferPresentationDefinitionId'), (200099, 200097, 200011, 200095, 0, 5, null, 0, 5, null, null)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200097, 200097, 200011, 598, 0), (200098, 200097, 200011, 410, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (200097, 200097, 200011, 598, 'OfferPresentationId', 598, 'OfferPresentationId', 1), (200098, 200097, 200011, 410, 'OfferPresentationDefinitionId', 410, 'OfferPresentationDefinitionId', 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200091, 200091, 33, 'Id', 'PartyRoleId'), (200096, 200096, 598, 'OfferPresentationId', 'OfferPresentationId'), (200097, 200096, 410, 'OfferPresentationDefinitionId', 'OfferPresentationDefinitionId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200091, 1, 0, 200011, 200011, 1, 0), (200097, 1, 0, 200012, 200012, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200091, 200091, 6, 200091, 200009, 0), (200097, 200097, 6, 200096, 200011, 0)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200091, -108, 200091), (200096, -108, 200096)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200091, 200091, 200009), (-108, 200096, 200096, 200011)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200096, 'Prezentacja', 'Name', 1), (200097, 'Typ', 'TypeName', 1), (200098, 'Czas [s]', 'TotalTimeSpent', 1), (200099, 'Zrealizowana', 'Compliant', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200091, 200091, -130, 200031, 1, 400, 50, 0), (200092, 200091, -130, 200032, 2, 200, 50, 0), (200096, 200096, -130, 200096, 1, 300, 50, 0), (200097, 200096, -130, 200097, 2, 250, 50, 0), (200098, 200096, -130, 200098, 3, 150, 50, 0), (200099, 200096, -130, 200099, 4, 150, 50, 0)
go
-- The presentation window: reading starts when the panel refreshes at start for a presentation without content (UIShowReview 0, the condition on its command), else when its content is shown (the review button's click, automatic or the user's, which OfferPresentationReviewButtonDialogExtension refuses for a survey presentation without a survey, so that one logs no time); the labels show the presentation (SetEntitiesToPerist 57); "Podgląd" is the review button, "Zrealizowana" swaps the result (changeExecutionState), "Zakończ" ends reading, saves and closes.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (200120, 200012, 200012, 1, 1, 200120, 0, null, null), (200121, 200012, 200012, 27, 27, 200121, 1, -103, 'TotalTimeSpent'), (200122, 200012, 200012, 12, 12, 200122, 1, -103, 'IsCompliant'), (200123, 200012, 200012, 73662, 3, 73662, 0, null, null), (200124, 200012, 200012, 3, 3, 200124, 0, null, null), (200125, 200012, 200012, 3, 3, 200125, 0, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200120, null, 0, null, null), (303010, 200120, 0, null, '180px'), (200121, 200120, 1, '300px', '80px'), (200122, 200120, 2, '300px', '40px'), (200123, 200120, 3, '300px', '50px'), (200124, 200120, 4, '300px', '50px'), (200125, 200120, 5, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200120, 45, -108, 200120, '1'), (200126, 118, -108, 200120, 'Prezentacja oferty'), (303010, 181, -108, 200121, 'Czas czytania [s]'), (200123, 13, -108, 200123, 'Podgląd'), (200124, 13, -108, 200124, 'Zrealizowana'), (200125, 13, -108, 200125, 'Zakończ'), (347301, 181, -108, 200122, 'Prezentacja zrealizowana'), (347302, 2, -108, 200122, '16777215')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200120, 200120, 57), (200121, 200120, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200120, 57, 200120, 200120), (200121, 10, 200120, 200120), (200123, 6, 200123, 200123), (200124, 6, 200120, 200124), (200125, 6, 200120, 200125)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200120, 200120, 200012, 200120, 598, 1, null, 0, 5, 598, null), (200123, 200123, 200012, 200120, 0, 5, null, 0, 5, null, null)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, EntityId, EntityOperationMapping) values (200121, 3, 0, null, null, null, 0, 598, 'startReading'), (200123, 1, 0, 200013, 200013, 1, 0, null, null), (200124, 3, 0, null, null, null, 0, 598, 'changeExecutionState'), (200125, 3, 0, null, null, null, 0, 598, 'endReading'), (200126, 3, 0, null, null, null, 0, 598, 'persist')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200121, 200121, 10, 200120, 200012, 0), (303012, 200121, 6, 200123, 200012, 0), (200123, 200123, 6, 200123, 200012, 1), (200124, 200124, 6, 200124, 200012, 0), (200125, 200125, 6, 200125, 200012, 0), (200126, 200126, 6, 200125, 200012, 1), (200127, 200105, 6, 200125, 200012, 2)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (200121, 1, 200121, 598, 'UIShowReview', 0, '0')
go
-- The customer's presentations list reloads when a presentation window it opened closes done (its click's commands end).
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (200096, 200096, 200096, 10, 200096, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (200096, 200096, 6)
go
-- The presentation itself at the top of its window: its name, type and description (list 303010 over the window's presentation).
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (303010, 303010, 'select op.OfferPresentationId, opd.Name, opt.Name as TypeName, opd.Description from dbo_OfferPresentation op join dbo_OfferPresentationDefinition opd on opd.OfferPresentationDefinitionId = op.OfferPresentationDefinitionId join dbo_OfferPresentationType opt on opt.OfferPresentationTypeId = opd.OfferPresentationTypeId where op.OfferPresentationId = @offerPresentationId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (303010, 303010, '@offerPresentationId', 598, 'OfferPresentationId', 1, 0, 3, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (303010, 200012, 200012, 303010, 60, 303010, 303010)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344087, 13, -108, 303010, 'Dane prezentacji')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (303010, 303010, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (303010, 10, 303010, 303010)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (303010, 303010, 200012, 200120, 598, 3, 'OfferPresentationId', 0, 5, 598, 'OfferPresentationId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (303010, -108, 303010)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 303010, 303010, 200012)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (303010, 'Prezentacja', 'Name', 1), (303011, 'Typ', 'TypeName', 1), (303012, 'Opis', 'Description', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (303010, 303010, -130, 303010, 1, 300, 50, 0), (303011, 303010, -130, 303011, 2, 250, 50, 0), (303012, 303010, -130, 303012, 3, 400, 50, 0)
go
-- The presentation's products: the content filter (Aktualne/Planowane) and the product list, refreshed when the filter changes.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200130, 200013, 200013, 1, 1, 200130, null), (200131, 200013, 200013, 50322, 24, 50322, 200131), (200132, 200013, 200013, 44283, 60, 44283, 600)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344046, 13, -108, 200132, 'Produkty prezentacji')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200130, null, 0, null, null), (200131, 200130, 0, '300px', '60px'), (200132, 200130, 1, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (87, 3), (88, 3), (181, 3), (26, 3), (201, 3), (202, 3), (2, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200130, 45, -108, 200130, '1'), (200131, 118, -108, 200130, 'Produkty prezentacji'), (200132, 87, -108, 200131, 'Name'), (200133, 88, -108, 200131, 'Id'), (200134, 181, -108, 200131, 'Zawartość'), (200135, 26, -108, 200131, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200131, 200131, 10), (200132, 200132, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200132, 10, 200132, 200132)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200132, 200132, 200013, 200130, 0, 5, null, 0, 5, null, null), (200133, 200132, 200013, 200130, 410, 3, 'OfferPresentationDefinitionId', 0, 5, 410, 'OfferPresentationDefinitionId'), (200134, 200132, 200013, 200131, -234, 3, 'SelectedValue', 0, 2, -234, 'SelectedValue')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (200132, 200132, 200131, 10, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (200132, 200132, 11)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200132, -108, 200132)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200132, 200132, 200013)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200132, 200132, -130, 200011, 1, 400, 50, 0), (200133, 200132, -130, 200012, 2, 200, 50, 0)
go
-- Id pools of the device for the tables this area writes: new row ids come from 205000..209999 (ids 200000..204999 are seeded rows).
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 100 from SynchTable where Name in ('dbo_UserActivityTimeLog')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 200000 + TableId, TableId, 205000, 209999, 0 from SynchTable where Name in ('dbo_UserActivityTimeLog')
go
-- Consumer promotions: the catalog's "Umowy" lists the customers; a customer's contracts (ConsumerPromotionForPartyListExtension 9835) and "Nowa umowa", which lists the contract definitions; a click on one creates the contract (entity 222) for the customer and the definition and opens its wizard (ConsumerPromotionWizardExtension 9506).
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (200001, 222)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (200001, 'Nowa', 200001), (200002, 'Aktywna', 200001)
go
-- 'Nowa' is the workflow's first status (markers New 1 and Default 23): a contract saved without a status gets it from the after-persist statement 163507, wherever it is made.
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (303000, 200001, 1), (303001, 200001, 23)
go
insert into dbo_ActionDefinitionAvailability (ActionDefinitionAvailabilityId, Name, SatisfyConditions) values (200001, 'Zawsze', 1)
go
insert into dbo_ConsumerPromotionType (ConsumerPromotionTypeId, Name, Description, ConsumerPromotionRegistrationModeId, InitializationMethod, StatusWorkflowDefinitionId, LocalPromotionStatusWorkflowDefinitionId, IsApproved) values (200001, 'Umowa ekspozycyjna', 'Ekspozycja produktów u klienta', 1, 1, 200001, 200001, 1), (200002, 'Umowa regałowa', 'Regały i wyspy w sklepie', 1, 1, 200001, 200001, 1)
go
insert into dbo_ConsumerPromotionDefinition (ConsumerPromotionDefinitionId, ConsumerPromotionTypeId, Name, Description, StatusWorkflowDefinitionId, StatusId, ActionDefinitionAvailabilityId, PlannedCost, CreatorPartyRoleId, ActionMultiplicityModeId) values (200001, 200001, 'Ekspozycja kawy', 'Półka z kawą przy kasie', 200001, 200002, 200001, 500, 1, 1), (200002, 200001, 'Gazetka herbat', 'Herbaty w gazetce sklepu', 200001, 200002, 200001, 300, 1, 3), (200003, 200002, 'Regał promocyjny', 'Regał z kawą i herbatą', 200001, 200002, 200001, 500, 1, 3), (200004, 200002, 'Wyspa promocyjna', 'Wyspa z czekoladą', 200001, 200002, 200001, 300, 1, 3)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (200001, 200001, 220, '2020-01-01 00:00:00', '2099-12-31 00:00:00'), (200002, 200002, 220, '2020-01-01 00:00:00', '2099-12-31 00:00:00'), (200003, 200003, 220, '2020-01-01 00:00:00', '2099-12-31 00:00:00'), (200004, 200004, 220, '2020-01-01 00:00:00', '2099-12-31 00:00:00')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200151, 200151, 'select cp.ConsumerPromotionId, cp.Name, cp.DateStart, cp.DateEnd, s.Name as StatusName from dbo_ConsumerPromotion cp left join dbo_Status s on s.StatusId = cp.StatusId where cp.ClientPartyRoleId = @partyRoleId order by cp.DateStart', 0), (200161, 200161, 'select cpd.ConsumerPromotionDefinitionId, cpd.Name, cpd.Description, cpt.Name as TypeName from dbo_ConsumerPromotionDefinition cpd join dbo_ConsumerPromotionType cpt on cpt.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId order by cpd.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200151, 200151, '@partyRoleId', 33, 'Id', 1, 0, 3, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (200016, 200001, 200001, 3, 3, 200016)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200016, 13, -108, 200016, 'Umowy')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200016, 1, 0, 200014, 200014, 1, 0), (200141, 1, 0, 200015, 200015, 1, 0), (200152, 1, 0, 200016, 200016, 1, 0), (200161, 1, 0, 200017, 200017, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200016, 200016, 6, 200016, 200001, 0), (200141, 200141, 6, 200141, 200014, 0), (200152, 200152, 6, 200152, 200015, 0), (200161, 200161, 6, 200161, 200016, 0), (200162, 200105, 6, 200161, 200016, 1)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200014, 200014, 1), (200015, 200015, 1), (200016, 200016, 1), (200017, 200017, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200140, 200014, 200014, 1, 1, 200140, null), (200141, 200014, 200014, 200031, 60, 200141, 200031), (200150, 200015, 200015, 1, 1, 200150, null), (200151, 200015, 200015, 9835, 60, 9835, 200151), (200152, 200015, 200015, 3, 3, 200152, null), (200160, 200016, 200016, 1, 1, 200160, null), (200161, 200016, 200016, 200161, 60, 200161, 200161)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344047, 13, -108, 200141, 'Klienci z umowami'), (344048, 13, -108, 200151, 'Umowy klienta'), (344049, 13, -108, 200161, 'Definicje umów')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200140, null, 0, null, null), (200141, 200140, 0, null, null), (200150, null, 0, null, null), (200152, 200150, 0, '200px', '50px'), (200151, 200150, 1, null, null), (200160, null, 0, null, null), (200161, 200160, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200140, 118, -108, 200140, 'Umowy: klient'), (200150, 118, -108, 200150, 'Umowy klienta'), (200151, 45, -108, 200150, '1'), (200152, 13, -108, 200152, 'Nowa umowa'), (200160, 118, -108, 200160, 'Nowa umowa: definicja')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200141, 200141, 10), (200151, 200151, 10), (200161, 200161, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200141, 6, 200091, 200141), (200151, 10, 200151, 200151), (200152, 6, 200151, 200152), (200161, 6, 200161, 200161)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200141, 200091, 200014, 200141, 33, 3, 'Id', 0, 1, 33, 'Id'), (200151, 200151, 200015, 200150, 0, 5, null, 0, 5, null, null), (200161, 200161, 200016, 200160, 0, 5, null, 0, 5, null, null), (200162, 200161, 200016, 200161, 220, 3, 'ConsumerPromotionDefinitionId', 0, 1, 220, 'ConsumerPromotionDefinitionId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200161, 200161, 200016, 222, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (200161, 200161, 200016, 222, 'ClientPartyRoleId', 33, 'Id', 0), (200162, 200161, 200016, 222, 'ConsumerPromotionDefinitionId', 220, 'ConsumerPromotionDefinitionId', 0)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200141, 200141, 33, 'Id', 'PartyRoleId'), (200151, 200151, 222, 'ConsumerPromotionId', 'ConsumerPromotionId'), (200161, 200161, 220, 'ConsumerPromotionDefinitionId', 'ConsumerPromotionDefinitionId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200141, -108, 200141), (200151, -108, 200151), (200161, -108, 200161)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200141, 200141, 200014), (-108, 200151, 200151, 200015), (-108, 200161, 200161, 200016)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200151, 'Umowa', 'Name', 1), (200152, 'Od', 'DateStart', 1), (200153, 'Do', 'DateEnd', 1), (200154, 'Status', 'StatusName', 1), (200161, 'Definicja', 'Name', 1), (200162, 'Opis', 'Description', 1), (200163, 'Typ', 'TypeName', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200141, 200141, -130, 200031, 1, 400, 50, 0), (200142, 200141, -130, 200032, 2, 200, 50, 0), (200151, 200151, -130, 200151, 1, 300, 50, 0), (200152, 200151, -130, 200152, 2, 250, 50, 0), (200153, 200151, -130, 200153, 3, 250, 50, 0), (200154, 200151, -130, 200154, 4, 150, 50, 0), (200161, 200161, -130, 200161, 1, 300, 50, 0), (200162, 200161, -130, 200162, 2, 400, 50, 0), (200163, 200161, -130, 200163, 3, 250, 50, 0)
go
-- The contract's dates show as the app's other dates (DS, the device's short date).
update frm_ComponentColumnLayout set Format = 'DS' where ComponentColumnLayoutId in (200152, 200153)
go
-- The contract wizard: it binds the new contract (SetEntitiesToPerist 57) to the header step's name and dates; the wizard validates and saves it.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (200170, 200017, 200017, 9506, 79, 9506, 0, null, null), (200171, 200017, 200017, 80, 80, 200171, 0, null, null), (200173, 200017, 200017, 10, 10, 200173, 1, -103, 'Name'), (200174, 200017, 200017, 46, 46, 200174, 1, -103, 'DateStart'), (200175, 200017, 200017, 46, 46, 200175, 1, -103, 'DateEnd')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (200176, 200017, 200017, 24, 24, 200176, 200031, 1, -103, 'ClientPartyRoleId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200170, null, 0, null, null), (200171, 200170, 0, null, null), (200176, 200171, 0, '400px', null), (200173, 200171, 1, '400px', null), (200174, 200171, 2, '400px', null), (200175, 200171, 3, '400px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200170, 118, -108, 200170, 'Umowa z klientem'), (200173, 181, -108, 200173, 'Nazwa umowy'), (200174, 181, -108, 200174, 'Od'), (200175, 181, -108, 200175, 'Do'), (200176, 181, -108, 200176, 'Klient'), (200177, 87, -108, 200176, 'Name'), (200178, 88, -108, 200176, 'PartyRoleId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200170, 200170, 57), (200176, 200176, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200170, 57, 200170, 200170)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200170, 200170, 200017, 200170, 222, 1, null, 0, 5, 222, null)
go
-- App parameter 21 (where a contract's create date comes from; -2910 = the visit's date) at company level (level type 0): the contract's own date.
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (200001, 0, 100)
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (200001, 1, 'Data utworzenia umowy')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (21, 200001, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (200001, 21, 200001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200001, 200001, 285, 200001, '0')
go
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 100 from SynchTable where Name in ('dbo_ConsumerPromotion', 'dbo_ConsumerPromotionLog')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 200000 + TableId, TableId, 205000, 209999, 0 from SynchTable where Name in ('dbo_ConsumerPromotion', 'dbo_ConsumerPromotionLog')
go
-- The contracts list refreshes when a contract is saved (RefreshEntityId 222).
update frm_Component set RefreshEntityId = 222 where ComponentId = 200151
go
-- The contract card (container 479, as the code names it): header (ConsumerPromotionCardHeaderExtension 9836) with the contract's name and description, under it a row (panel 303000) for the card's buttons, its details (ConsumerPromotionDetailsListExtension 10383 on repository 321: the object categories of its type with their object counts) and its products (ConsumerPromotionProductListExtension 9672: a row's action button opens the product card, the extension loading the catalog entry).
insert into dbo_ConsumerPromotionObjectCategory (ConsumerPromotionObjectCategoryId, Name, EntityId, ProductTypeId) values (200001, 'Produkty w ekspozycji', 82, 200001)
go
insert into dbo_ConsumerPromotionTypeObjectCategory (ConsumerPromotionTypeObjectCategoryId, ConsumerPromotionTypeId, ConsumerPromotionObjectCategoryId, SupportsQuantities, SupportsValue, IncludeInBudget) values (200001, 200001, 200001, 1, 1, 1)
go
insert into dbo_ConsumerPromotionObject (ConsumerPromotionObjectId, EntityId, EntityElementId, ConsumerPromotionObjectCategoryId, ObjectEntityId, ObjectEntityElementId, Quantity, Price, UnitId) values (200001, 220, 200001, 200001, 82, 200001, 10, 30, 200001), (200002, 220, 200002, 200001, 82, 200002, 20, 8, 200001)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200181, 321, 'select cpoc.ConsumerPromotionObjectCategoryId as Id, cpoc.Name, 219 as EntityId, cpoc.ConsumerPromotionObjectCategoryId as EntityElementId, (select count(*) from dbo_ConsumerPromotionObject o where o.ConsumerPromotionObjectCategoryId = cpoc.ConsumerPromotionObjectCategoryId and (o.EntityId = 222 and o.EntityElementId = @consumerPromotionId)) as Quantity, null as SurveyAvailabilityModeId, null as AvailableRuleSetId, null as DocumentDefinitionAvailableRuleSetId, null as ExecutionPlaceId, cptoc.MandatoryRuleSetId, null as AdditionalContextEntityElementId, 0 as IsObjectMandatory, 0 as BlockAddingDocument, null as StartShift, null as DurationDays, 219 as SourceEntityId, cpoc.ConsumerPromotionObjectCategoryId as SourceEntityElementId, ''Obiekty'' as GroupName, 1 as Sequence, 0 as NullSequence, 1 as GroupId, null as RowBackgroundColor, 0 as ContainsRequiredField, null as ErrorImage from dbo_ConsumerPromotionTypeObjectCategory cptoc join dbo_ConsumerPromotionObjectCategory cpoc on cpoc.ConsumerPromotionObjectCategoryId = cptoc.ConsumerPromotionObjectCategoryId where cptoc.ConsumerPromotionTypeId = @consumerPromotionTypeId union all select rd.ConsumerPromotionRoleDefinitionId, rt.Name, 747, rd.ConsumerPromotionRoleDefinitionId, (select count(*) from dbo_ConsumerPromotionRole r where r.ConsumerPromotionRoleDefinitionId = rd.ConsumerPromotionRoleDefinitionId and r.EntityId = 222 and r.EntityElementId = @consumerPromotionId), null, null, null, null, rd.MandatoryRuleSetId, null, 0, 0, null, null, 747, rd.ConsumerPromotionRoleDefinitionId, ''Role'', 2, 0, 2, null, 0, null from dbo_ConsumerPromotionRoleDefinition rd join dbo_ConsumerPromotionRoleType rt on rt.ConsumerPromotionRoleTypeId = rd.ConsumerPromotionRoleTypeId where rd.ConsumerPromotionTypeId = @consumerPromotionTypeId', 0), (200182, 311, 'select o.ConsumerPromotionObjectId, prd.ProductId, prd.Name, o.Quantity, o.Price, prdce.ProductCatalogId from dbo_ConsumerPromotionObject o join dbo_Product prd on prd.ProductId = o.ObjectEntityElementId and o.ObjectEntityId = 82 left join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId and prdce.ProductCatalogId = 200001 where o.EntityId = 222 and o.EntityElementId = @consumerPromotionId order by prd.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200181, 200181, '@consumerPromotionId', 222, 'ConsumerPromotionId', 1, 0, 3, 0), (200183, 200181, '@consumerPromotionTypeId', 222, 'ConsumerPromotionTypeId', 1, 0, 3, 0), (200184, 200182, '@consumerPromotionId', 222, 'ConsumerPromotionId', 1, 0, 3, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (479, 479, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (200180, 479, 479, 1, 1, 200180, null, 0, null, null), (200181, 479, 479, 9836, 1, 9836, null, 0, null, null), (200182, 479, 479, 2, 2, 200182, null, 1, -103, 'Name'), (200183, 479, 479, 2, 2, 200183, null, 1, -103, 'Description'), (200184, 479, 479, 10383, 60, 10383, 321, 0, null, null), (200185, 479, 479, 9672, 60, 9672, 311, 0, null, null), (303000, 479, 479, 1, 1, 303000, null, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344050, 13, -108, 200184, 'Kategorie obiektów umowy'), (344051, 13, -108, 200185, 'Produkty umowy')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200180, null, 0, null, null), (200181, 200180, 0, null, '90px'), (303000, 200180, 1, null, '50px'), (200182, 200181, 0, '600px', '40px'), (200183, 200181, 1, '600px', '40px'), (200184, 200180, 2, null, '200px'), (200185, 200180, 3, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200180, 45, -108, 200180, '1'), (200181, 118, -108, 200180, 'Karta umowy'), (200182, 45, -108, 200181, '1'), (200183, 201, -108, 200185, '1'), (200184, 202, -108, 200185, '200001')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200180, 200180, 57), (200181, 200181, 10), (200184, 200184, 10), (200185, 200185, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200180, 57, 200180, 200180), (200184, 10, 200184, 200184), (200185, 10, 200184, 200185), (200186, 61, 200186, 200185)
go
-- The categories' list (ConsumerPromotionDetailsListExtension) finds its contract in its static data (RefreshStaticData 40, before its refresh), which drops the room its hidden error bar holds below the rows.
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200183, 200184, 40)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200187, 40, 200184, 200184)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200180, 200180, 479, 200180, 222, 1, null, 0, 5, 222, null), (200184, 200184, 479, 200180, 222, 1, null, 0, 5, 222, null), (200185, 200184, 479, 200180, 222, 3, 'ConsumerPromotionId', 0, 5, 222, 'ConsumerPromotionId'), (200186, 200184, 479, 200180, 222, 3, 'ConsumerPromotionDefinitionId', 0, 5, 222, 'ConsumerPromotionDefinitionId'), (200187, 200184, 479, 200180, 222, 3, 'ConsumerPromotionTypeId', 0, 5, 222, 'ConsumerPromotionTypeId'), (200188, 200186, 479, 200185, 82, 3, 'ProductId', 0, 1, 82, 'ProductId'), (200189, 200186, 479, 200185, 80, 3, 'ProductCatalogId', 0, 1, 80, 'ProductCatalogId')
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200185, 200185, 82, 'ProductId', 'ProductId'), (200186, 200185, 80, 'ProductCatalogId', 'ProductCatalogId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200151, 1, 0, 479, 479, 1, 0), (200186, 1, 0, 171, 171, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200151, 200151, 6, 200151, 200015, 0), (200186, 200186, 61, 200185, 479, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200153, 6, 200153, 200151)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200153, 200153, 200015, 200151, 222, 3, 'ConsumerPromotionId', 0, 1, 222, 'ConsumerPromotionId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200153, 200153, 200015, 222, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (200153, 200153, 200015, 222, 'ConsumerPromotionId', 222, 'ConsumerPromotionId', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200184, -108, 200184), (200185, -108, 200185)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200184, 200184, 479), (-108, 200185, 200185, 479)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200184, 'Kategoria', 'Name', 1), (200185, 'Liczba', 'Quantity', 1), (200186, 'Produkt', 'Name', 1), (200187, 'Ilość', 'Quantity', 1), (200188, 'Cena', 'Price', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200184, 200184, -130, 200184, 1, 400, 50, 0), (200185, 200184, -130, 200185, 2, 150, 50, 0), (200186, 200185, -130, 200186, 1, 400, 50, 0), (200187, 200185, -130, 200187, 2, 150, 50, 0), (200188, 200185, -130, 200188, 3, 150, 50, 0)
go
-- The contract's prices show two decimals in the device's number form (C), as the orders' lists show them.
update frm_ComponentColumnLayout set Format = 'C' where ComponentColumnLayoutId = 200188
go
-- The row action button's icon (a plain blue square).
insert into frm_BinaryData (BinaryDataId, Data, Scale) values (200001, X'89504E470D0A1A0A0000000D49484452000000180000001808020000006F15AAAF0000001F49444154789C63908B3A4115C4306AD0A841A3068D1A346AD0A841036F1000D89AD01F1B6BD3770000000049454E44AE426082', 1)
go
-- The cart becomes an order: "Zamów" in the cart preview lists the order customers (party role type 180001 of the orders area), then the order types (DocumentDefinitionListExtension 2613, repository 159, which keeps the types of the cart's definition, dbo_ShoppingCartDefinitionAvailableDocumentType, when its refresh has the cart, 832); a type creates the order and opens the orders area's wizard (180400) with the cart, whose product list (BasicDocumentProductListExtension) applies the cart to the new order. The cart makes orders of its own definition 200001 ("Zamówienie z koszyka", the orders area's order 180001 with this catalog as its only catalog, so the orders area's own order keeps its one catalog): its roles, schedule, price list, and the orders area's container business definition opens the wizard for it from the order card.
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, ShortName, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, PriceTypeId) values (200001, 'Zamówienie z koszyka', 'ZKO', 1, 180005, 180001, 180001, 3, 0, 1, 180001)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (200006, 200001, 109, '2020-01-01 00:00:00.000')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (200001, 200001, 1), (200002, 200001, 2), (200003, 200001, 3), (200004, 200001, 180001)
go
insert into dbo_DocumentRoleContentDefinition (DocumentRoleContentDefinitionId, DocumentRoleDefinitionId, PartyRoleTypeId) values (200001, 200002, 180001), (200002, 200003, 180002), (200003, 200004, 180001)
go
insert into dbo_DocumentPriceListDefinition (PriceListId, DocumentDefinitionId) values (180001, 200001)
go
-- The price list's prices of the catalog's entries (net, the orders area's price type and currency).
insert into dbo_Price (PriceId, PriceListId, ProductCatalogEntryId, ValidFrom, AvailableRuleSetId) values (303000, 180001, 200001, '2020-01-01 00:00:00.000', 180001), (303001, 180001, 200002, '2020-01-01 00:00:00.000', 180001), (303002, 180001, 200003, '2020-01-01 00:00:00.000', 180001)
go
insert into dbo_PriceElement (PriceElementId, PriceId, PriceTypeId, CurrencyId, Amount) values (303000, 303000, 180001, 180001, 52.00), (303001, 303001, 180001, 180001, 14.50), (303002, 303002, 180001, 180001, 6.80)
go
insert into frm_ContainerBussiness (ContainerBussinessDefinitionId, ContainerBaseId, ContainerBaseViewId, ConditionEntityFieldValue) values (180001, 180400, 180400, 200001)
go
insert into dbo_ShoppingCartDefinitionAvailableDocumentType (ShoppingCartDefinitionId, DocumentDefinitionId) values (200001, 200001)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (200001, 200001, 200001)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200114, 1670, 1670, 3, 3, 200114, null), (200190, 200019, 200019, 1, 1, 200190, null), (200191, 200019, 200019, 200191, 60, 200191, 200191), (200200, 200020, 200020, 1, 1, 200200, null), (200201, 200020, 200020, 2613, 60, 2613, 159)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344052, 13, -108, 200191, 'Klienci do zamówienia z koszyka'), (344053, 13, -108, 200201, 'Rodzaje dokumentów z koszyka')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200114, 303001, 1, '200px', '50px'), (200190, null, 0, null, null), (200191, 200190, 0, null, null), (200200, null, 0, '600px', '400px'), (200201, 200200, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200114, 13, -108, 200114, 'Zamów'), (200190, 118, -108, 200190, 'Zamówienie z koszyka: klient'), (200191, 45, -108, 200190, '1'), (200200, 118, -108, 200200, 'Rodzaj dokumentu'), (200201, 45, -108, 200200, '1')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200019, 200019, 1), (200020, 200020, 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200191, 200191, 'select pr.PartyRoleId, pr.Name, pr.PrimaryAddressGeoCity City from dbo_PartyRole pr where pr.PartyRoleTypeId = 180001 order by pr.Name', 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200191, 200191, 10), (200201, 200201, 10)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200115, 1, 0, 200019, 200019, 1, 0), (200191, 1, 0, 200020, 200020, 8, 0), (200201, 1, 0, 180400, 180400, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200115, 200115, 6, 200114, 1670, 0), (200191, 200191, 6, 200191, 200019, 0), (200192, 200105, 6, 200191, 200019, 1), (200201, 200201, 6, 200201, 200020, 0), (200202, 200105, 6, 200201, 200020, 1)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200115, 6, 200115, 200114), (200191, 6, 200191, 200191), (200201, 10, 200201, 200201), (200202, 6, 200202, 200201)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200220, 200115, 1670, 200110, 832, 1, null, 0, 5, 832, null), (200221, 200191, 200019, 200191, 33, 3, 'PartyRoleId', 0, 1, 33, 'PartyRoleId'), (200222, 200191, 200019, 200190, 832, 1, null, 0, 5, 832, null), (200223, 200201, 200020, 200200, 33, 1, null, 0, 5, 33, null), (200228, 200201, 200020, 200200, 832, 1, null, 0, 5, 832, null), (200224, 200202, 200020, 200200, 33, 1, null, 0, 5, 33, null), (200225, 200202, 200020, 200201, 109, 3, 'DocumentDefinitionId', 0, 1, 109, 'DocumentDefinitionId'), (200226, 200202, 200020, 200200, 832, 1, null, 0, 5, 832, null)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200191, 200191, 200019, 33, 0), (200202, 200202, 200020, 119, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (200191, 200191, 200019, 33, 'Id', 33, 'PartyRoleId', 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200191, 200191, 33, 'PartyRoleId', 'PartyRoleId'), (200201, 200201, 109, 'DocumentDefinitionId', 'DocumentDefinitionId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200191, -108, 200191), (200201, -108, 200201)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200191, 200191, 200019), (-108, 200201, 200201, 200020)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200201, 'Rodzaj', 'Name', 1), (200202, 'Id', 'DocumentDefinitionId', 8), (200203, 'Stereotyp', 'DocumentStereotypeId', 8)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200191, 200191, -130, 200031, 1, 400, 50, 0), (200192, 200191, -130, 200032, 2, 200, 50, 0), (200201, 200201, -130, 200201, 1, 300, 50, 0), (200202, 200201, -130, 200202, 2, 0, 0, 1), (200203, 200201, -130, 200203, 3, 0, 0, 1)
go
-- The orders wizard's product list also takes the cart from the wizard's data when it refreshes (its collecting data 180403).
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200227, 180403, 180400, 180401, 832, 1, null, 0, 5, 832, null)
go
-- Budgets: app parameter 17 = 1 (contracts use budgets); app parameter 163 = -3314 for contract type 200002 (a new contract takes its definition's planned cost); budget type 200001 (a value) is used by contracts of type 200002 for their planned cost, locking (verification mode 2) when a contract's cost would pass what remains.
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (200002, 1, 'Umowy korzystają z budżetów')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (17, 200002, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (200002, 17, 200001)
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (200003, 1, 'Kopiowanie planowanego kosztu')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (163, 200003, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId, ContextEntityElementId) values (200003, 163, 200001, 200002)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200002, 200002, 285, 200002, '1'), (200003, 200003, 285, 200003, '-3314')
go
insert into dbo_BudgetType (BudgetTypeId, Name, Description, IsApproved, BudgetMeasureId, BudgetValueDefinitionTypeId, ActionDefinitionAvailabilityId, MoveUnusedPrevious) values (200001, 'Budżet ekspozycji', 'Koszt umów ekspozycyjnych', 1, 2, 1, 200001, 0)
go
insert into dbo_BudgetUseType (BudgetUseTypeId, EntityId) values (200001, 221)
go
insert into dbo_BudgetUseDefinition (BudgetUseDefinitionId, BudgetTypeId, BudgetUseTypeId, EntityElementId, BudgetOperationValueTypeId, BudgetVerificationModeId, ModifiesBudget, BudgetNarrowingModeId, BudgetTimeDimensionModeId) values (200001, 200001, 200001, 200002, 6, 2, 1, 1, 2)
go
insert into dbo_Budget (BudgetId, BudgetTypeId, Budget, Used, Allocated, Remaining, Comment) values (200001, 200001, 700, 0, 0, 700, 'Ekspozycje 2026')
go
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 100 from SynchTable where Name in ('dbo_BudgetLog', 'dbo_ConsumerPromotionObject')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 200000 + TableId, TableId, 205000, 209999, 0 from SynchTable where Name in ('dbo_BudgetLog', 'dbo_ConsumerPromotionObject')
go
-- The contract card's "Budżety" (ConsumerInformationBudgetButtonExtension 37819: shown while parameter 17 is on) lists the budgets the contract's type uses (BudgetListMultiRowListExtension 37787) with what remains after their logs; a budget opens its log (BudgetLogListExtension 64775) under its value (BudgetValueLabelExtension 37869); a log row opens its contract's card.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200211, 200211, 'select b.BudgetId, bt.Name, b.Budget, b.Budget - ifnull((select sum(bl.ValueChange) from dbo_BudgetLog bl where bl.BudgetId = b.BudgetId), 0) as Remaining from dbo_Budget b join dbo_BudgetType bt on bt.BudgetTypeId = b.BudgetTypeId join dbo_BudgetUseDefinition bud on bud.BudgetTypeId = b.BudgetTypeId join dbo_BudgetUseType but on but.BudgetUseTypeId = bud.BudgetUseTypeId and but.EntityId = 221 where bud.EntityElementId = @consumerPromotionTypeId order by bt.Name', 0), (200221, 200221, 'select bl.BudgetLogId, bl.EntityId, bl.EntityElementId as ConsumerPromotionId, cp.Name, bl.ValueChange, bl.ValueAfterChange, bl.ChangeDate from dbo_BudgetLog bl left join dbo_ConsumerPromotion cp on bl.EntityId = 222 and cp.ConsumerPromotionId = bl.EntityElementId where bl.BudgetId = @budgetId order by bl.ChangeDate', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200211, 200211, '@consumerPromotionTypeId', 222, 'ConsumerPromotionTypeId', 1, 0, 3, 0), (200221, 200221, '@budgetId', 374, 'BudgetId', 1, 0, 3, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (200189, 479, 479, 37819, 3, 37819, null), (200210, 200021, 200021, 1, 1, 200210, null), (200211, 200021, 200021, 37787, 60, 37787, 200211), (200220, 200022, 200022, 1, 1, 200220, null), (200221, 200022, 200022, 37869, 2, 37869, null), (200222, 200022, 200022, 64775, 60, 64775, 200221)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344054, 13, -108, 200211, 'Budżety umowy'), (344055, 13, -108, 200222, 'Historia budżetu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200189, 303000, 0, '200px', '50px'), (200210, null, 0, null, null), (200211, 200210, 0, null, null), (200220, null, 0, null, null), (200221, 200220, 0, '400px', '50px'), (200222, 200220, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200189, 13, -108, 200189, 'Budżety'), (200210, 118, -108, 200210, 'Budżety umowy'), (200220, 118, -108, 200220, 'Zmiany budżetu'), (200221, 45, -108, 200220, '1')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200021, 200021, 1), (200022, 200022, 1)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200211, 200211, 10), (200222, 200222, 10)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200189, 1, 0, 200021, 200021, 1, 0), (200211, 1, 0, 200022, 200022, 1, 0), (200222, 1, 0, 479, 479, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200189, 200189, 6, 200189, 479, 0), (200211, 200211, 6, 200211, 200021, 0), (200222, 200222, 6, 200222, 200022, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200189, 6, 200184, 200189), (200211, 10, 200211, 200211), (200212, 6, 200212, 200211), (200222, 10, 200222, 200222), (200223, 6, 200223, 200222)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200230, 200211, 200021, 200210, 222, 3, 'ConsumerPromotionTypeId', 0, 5, 222, 'ConsumerPromotionTypeId'), (200231, 200212, 200021, 200211, 374, 3, 'BudgetId', 0, 1, 374, 'BudgetId'), (200232, 200212, 200021, 200211, 374, 3, 'Budget', 0, 1, 374, 'Budget'), (200233, 200222, 200022, 200220, 374, 3, 'BudgetId', 0, 5, 374, 'BudgetId'), (200234, 200223, 200022, 200222, 222, 3, 'ConsumerPromotionId', 0, 1, 222, 'ConsumerPromotionId')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentActionEntityId, Ordinal) values (200221, 200221, 200222, 42, 13, 374, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (200221, 200221, 10)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200211, 200211, 374, 'BudgetId', 'BudgetId'), (200212, 200211, 374, 'Budget', 'Budget'), (200222, 200222, 222, 'ConsumerPromotionId', 'ConsumerPromotionId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200211, -108, 200211), (200222, -108, 200222)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200211, 200211, 200021), (-108, 200222, 200222, 200022)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200211, 'Budżet', 'Name', 1), (200212, 'Wartość', 'Budget', 1), (200213, 'Pozostało', 'Remaining', 1), (200221, 'Umowa', 'Name', 1), (200222, 'Zmiana', 'ValueChange', 1), (200223, 'Po zmianie', 'ValueAfterChange', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200211, 200211, -130, 200211, 1, 300, 50, 0), (200212, 200211, -130, 200212, 2, 150, 50, 0), (200213, 200211, -130, 200213, 3, 150, 50, 0), (200221, 200222, -130, 200221, 1, 300, 50, 0), (200222, 200222, -130, 200222, 2, 150, 50, 0), (200223, 200222, -130, 200223, 3, 150, 50, 0)
go
-- The budgets' values and their changes show two decimals in the device's number form (C).
update frm_ComponentColumnLayout set Format = 'C' where ComponentColumnLayoutId in (200212, 200213, 200222, 200223)
go
-- Sales promotions for the orders area's order (definition 180001) and products: "Kawa 3+" (condition 200001: at least 3 pieces of its objects, coffee; threshold 3 gives 10% off the coffee, a price benefit over its object definition (entity 191, as SalesPromotionPriceBenefitDefinitionRepository reads products only through object definitions), and a free sugar, a gratis (gift type 1) that the order's product list adds as a line, priced at the definition's NetPrice and GrossPrice of 0 (BasicDocumentLine.recalculatePriceAndDiscount)).
insert into dbo_SalesPromotionType (SalesPromotionTypeId, Name) values (200001, 'Promocja handlowa')
go
insert into dbo_SalesPromotionDefinition (SalesPromotionDefinitionId, Name, ShortName, Description, StatusId, SalesPromotionTypeId, ActionDefinitionAvailabilityId, ActionMultiplicityModeId, IsSetPromotion, CreatorPartyRoleId) values (200001, 'Kawa 3+', 'Kawa3', 'Przy 3 kg kawy rabat 10% i cukier gratis', 200002, 200001, 200001, 3, 0, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (200005, 200001, 192, '2020-01-01 00:00:00', '2099-12-31 00:00:00')
go
insert into dbo_SalesPromotionDocumentDefinition (SalesPromotionDocumentDefinitionId, SalesPromotionDefinitionId, DocumentDefinitionId) values (200001, 200001, 180001)
go
insert into dbo_SalesPromotionObjectDefinition (SalesPromotionObjectDefinitionId, SalesPromotionDefinitionId, EntityId, EntityElementId, UnitId) values (200001, 200001, 82, 180001, 180001)
go
insert into dbo_SalesPromotionConditionDefinition (SalesPromotionConditionDefinitionId, SalesPromotionDefinitionId, SalesPromotionConditionTypeId, EntityId, EntityElementId, UnitId, Name, MultiplicityCalculationModeId) values (200001, 200001, 1, -1, null, 180001, 'Kawa', 1)
go
insert into dbo_SalesPromotionConditionThresholdDefinition (SalesPromotionConditionThresholdDefinitionId, SalesPromotionConditionDefinitionId, Value, ThresholdType) values (200001, 200001, 3, 1)
go
insert into dbo_SalesPromotionPriceBenefitDefinition (SalesPromotionPriceBenefitDefinitionId, SalesPromotionConditionThresholdDefinitionId, EntityId, EntityElementId, Discount, DiscountValueModeId) values (200001, 200001, 191, 200001, 10, 1)
go
insert into dbo_SalesPromotionGiftBenefitDefinition (SalesPromotionGiftBenefitDefinitionId, SalesPromotionConditionThresholdDefinitionId, EntityId, EntityElementId, Quantity, UnitId, SalesPromotionGiftTypeId, CalculationModeId, SalesPromotionGiftMultiplicityId, IsObligatory, AllowModification, ActiveInHigherThresholds, NetPrice, GrossPrice) values (200001, 200001, 82, 180003, 1, 180001, 1, 1, 1, 0, 1, 1, 0, 0)
go
-- The orders wizard's product list marks the products of the order's sales promotion (IsInPromotion, its stored query reads @SalesPromotionDefinitionId): the list's refresh also takes the order's promotion.
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200240, 180402, '@SalesPromotionDefinitionId', 114, 'SalesPromotionDefinitionId', 0, 0, 3, 0)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200241, 180403, 180400, 180401, 119, 3, 'SalesPromotionDefinitionId', 0, 5, 114, 'SalesPromotionDefinitionId')
go
-- Carrying out a contract: customer Kiosk Różany has contract 200001 (Ekspozycja kawy) with two activities of type "Ekspozycja na półce", which needs the realized quantity. The contract card's "Realizacja" opens the realization wizard (ConsumerPromotionRealizationWizardExtension 52845, under the root 89019 that the activities list reads) with the contract: its header step (52846), then its details step (52864) with the activities (ConsumerPromotionActivitiesInRealizationExtension 9928); a click on an activity opens the activity wizard (ConsumerPromotionActivityWizardExtension 9950) for its quantity and cost.
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (200003, 200001, 200003, 200006, 200003)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (200003, 200003, 'Kiosk Różany', '2020-01-01 00:00:00.000'), (200006, 200003, 'Róża', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity) values (200003, 200001, 200003, 1, 'Kiosk Różany', 'Róża', 0, 'Kraków')
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of Kiosk Różany, with the city that the role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, City, Address, ValidFrom) values (200003, 'Kraków', 'Kraków', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (200003, 200003, 38, 200003, 0, 'Siedziba')
go
insert into dbo_ConsumerPromotionActivityType (ConsumerPromotionActivityTypeId, Name, Description, IsSingleDay, RequiresQuantity) values (200001, 'Ekspozycja na półce', 'Produkty wystawione na półce', 0, 1)
go
insert into dbo_ConsumerPromotionTypeAvailableActivityType (ConsumerPromotionTypeAvailableActivityTypeId, ConsumerPromotionTypeId, ConsumerPromotionActivityTypeId, IncludeInBudget, IsDefault) values (200001, 200001, 200001, 0, 0)
go
insert into dbo_ConsumerPromotion (ConsumerPromotionId, ClientPartyRoleId, ConsumerPromotionDefinitionId, ConsumerPromotionTypeId, Name, Description, DateStart, DateEnd, CreateDate, CreatorPartyRoleId, StatusId, PlanedCost) values (200001, 200003, 200001, 200001, 'Ekspozycja kawy', 'Półka z kawą przy kasie', '2024-01-01 00:00:00.000', '2099-12-31 00:00:00.000', '2024-01-01 00:00:00.000', 1, 200002, 500)
go
insert into dbo_ConsumerPromotionActivity (ConsumerPromotionActivityId, ConsumerPromotionId, ConsumerPromotionActivityType, ConsumerPromotionTypeActivityAvailableTypeId, Name, DateStart, DateEnd, PlannedQuantity, PlannedCost) values (200001, 200001, 200001, 200001, 'Półka przy kasie', '2024-01-01 00:00:00.000', '2099-12-31 00:00:00.000', 2, 100), (200002, 200001, 200001, 200001, 'Półka w alejce', '2024-01-01 00:00:00.000', '2099-12-31 00:00:00.000', 3, 150)
go
-- The activities of the definitions (category 'Ekspozycja'), which a contract made from a definition copies as its own (ConsumerPromotionActivityRepository.copyPromotionActivities) for its realization.
insert into dbo_ConsumerPromotionActivityCategory (ConsumerPromotionActivityCategoryId, Name, Description) values (303000, 'Ekspozycja', 'Wystawienie produktów')
go
insert into dbo_ConsumerPromotionActivityDefinition (ConsumerPromotionActivityDefinitionId, ConsumerPromotionActivityCategoryId, ConsumerPromotionActivityTypeId, ConsumerPromotionDefinitionId, Name, PlannedQuantity, PlannedCost) values (303000, 303000, 200001, 200001, 'Półka przy kasie', 2, 100), (303001, 303000, 200001, 200002, 'Gazetka na wejściu', 1, 60), (303002, 303000, 200001, 200002, 'Kosz z herbatą', 2, 40)
go
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 100 from SynchTable where Name in ('dbo_ConsumerPromotionActivity')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 200000 + TableId, TableId, 205000, 209999, 0 from SynchTable where Name in ('dbo_ConsumerPromotionActivity')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (200301, 200301, 'select a.ConsumerPromotionActivityId, a.Name, t.Name as TypeName, a.PlannedQuantity, a.Quantity, a.Cost, null as BackgroundColor from dbo_ConsumerPromotionActivity a left join dbo_ConsumerPromotionActivityType t on t.ConsumerPromotionActivityTypeId = a.ConsumerPromotionActivityType where a.ConsumerPromotionId = @consumerPromotionId order by a.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (200301, 200301, '@consumerPromotionId', 222, 'ConsumerPromotionId', 1, 0, 3, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (200030, 200030, 1), (200031, 200031, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, RefreshEntityId) values (200309, 479, 479, 3, 3, 200309, null, 0, null, null, null), (200300, 200030, 200030, 1, 1, 89019, null, 0, null, null, null), (200301, 200030, 200030, 52845, 79, 52845, null, 0, null, null, null), (200302, 200030, 200030, 80, 80, 52846, null, 0, null, null, null), (200303, 200030, 200030, 10, 10, 200303, null, 1, -103, 'Name', null), (200304, 200030, 200030, 46, 46, 200304, null, 1, -103, 'DateStart', null), (200305, 200030, 200030, 46, 46, 200305, null, 1, -103, 'DateEnd', null), (200306, 200030, 200030, 80, 80, 52864, null, 0, null, null, null), (200307, 200030, 200030, 9928, 60, 9928, 200301, 0, null, null, 227)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344056, 13, -108, 200307, 'Akcje realizacji umowy')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (200310, 200031, 200031, 9950, 79, 9950, null, 0, null, null), (200311, 200031, 200031, 80, 80, 200311, null, 0, null, null), (200312, 200031, 200031, 2, 2, 200312, null, 1, -103, 'Name'), (200313, 200031, 200031, 27, 27, 200313, null, 1, -103, 'Quantity'), (200314, 200031, 200031, 27, 27, 200314, null, 1, -103, 'Cost')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (200309, 303000, 1, '200px', '50px'), (200300, null, 0, null, null), (200301, 200300, 0, null, null), (200302, 200301, 0, null, null), (200303, 200302, 0, '400px', null), (200304, 200302, 1, '400px', null), (200305, 200302, 2, '400px', null), (200306, 200301, 1, null, null), (200307, 200306, 0, null, '400px'), (200310, null, 0, null, null), (200311, 200310, 0, null, null), (200312, 200311, 0, '400px', '40px'), (200313, 200311, 1, '400px', null), (200314, 200311, 2, '400px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (200309, 13, -108, 200309, 'Realizacja'), (200300, 118, -108, 200300, 'Realizacja umowy'), (200302, 118, -108, 200302, 'Umowa'), (200303, 181, -108, 200303, 'Nazwa umowy'), (200304, 181, -108, 200304, 'Od'), (200305, 181, -108, 200305, 'Do'), (200306, 118, -108, 200306, 'Akcje'), (200310, 118, -108, 200310, 'Akcja umowy'), (200311, 118, -108, 200311, 'Wykonanie'), (200313, 181, -108, 200313, 'Wykonana ilość'), (200314, 181, -108, 200314, 'Koszt'), (200315, 36, -108, 200314, '1')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (200309, 1, 0, 200030, 200030, 1, 0), (200307, 1, 0, 200031, 200031, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (200309, 200309, 6, 200309, 479, 0), (200307, 200307, 6, 200307, 200030, 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (200301, 200301, 57), (200307, 200307, 10), (200310, 200310, 57)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (200309, 6, 200184, 200309), (200301, 57, 200301, 200301), (200307, 10, 200307, 200307), (200308, 6, 200308, 200307), (200310, 57, 200310, 200310)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (200301, 200301, 200030, 200300, 222, 1, null, 0, 5, 222, null), (200307, 200307, 200030, 200300, 222, 3, 'ConsumerPromotionId', 0, 5, 222, 'ConsumerPromotionId'), (200308, 200308, 200030, 200307, 227, 3, 'ConsumerPromotionActivityId', 0, 1, 227, 'ConsumerPromotionActivityId'), (200310, 200310, 200031, 200310, 227, 1, null, 0, 5, 227, null)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (200308, 200308, 200030, 227, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (200308, 200308, 200030, 227, 'ConsumerPromotionActivityId', 227, 'ConsumerPromotionActivityId', 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (200307, 200307, 227, 'ConsumerPromotionActivityId', 'ConsumerPromotionActivityId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (200307, -108, 200307)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 200307, 200307, 200030)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (200301, 'Akcja', 'Name', 1), (200302, 'Typ', 'TypeName', 1), (200303, 'Plan', 'PlannedQuantity', 1), (200304, 'Wykonano', 'Quantity', 1), (200305, 'Koszt', 'Cost', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (200301, 200307, -130, 200301, 1, 300, 50, 0), (200302, 200307, -130, 200302, 2, 250, 50, 0), (200303, 200307, -130, 200303, 3, 100, 50, 0), (200304, 200307, -130, 200304, 4, 100, 50, 0), (200305, 200307, -130, 200305, 5, 100, 50, 0)
go
-- The activity's cost shows two decimals in the device's number form (C).
update frm_ComponentColumnLayout set Format = 'C' where ComponentColumnLayoutId = 200305
go
-- The contract's objects in its realization: the wizard's 'Akcje' step has 'Obiekty', which opens the object categories of the contract's type with their object counts and the contract's role definitions with their counts (container 303033: ConsumerPromotionDetailsListExtension 10383, the window's root so that it has the contract from its start, over the card's query of repository 321, with the roles added); a role definition opens the contract's roles of it (container 303034: ConsumerPromotionRoleInRealizationListExtension 102689, the window's root, over query 303050; contract 200001 has two merchandisers); a category opens its objects (container 303031: ConsumerPromotionObjectInRealizationList 9927, the window's root, over query 303036 by the contract and the category, which its refresh hands on as EntityElementSelection and ConsumerPromotionObjectCategory); an object opens its card (container 303032, a wizard of one step with ConsumerPromotionObjectValidationPanelExtension 9939 over the object, which its initial action sets to persist): its realized quantity and price, the wizard's 'Zapisz' (validates the object, refusing a quantity of 0 before anything is written, then persists and closes) and 'Usuń' in the menu (ConsumerPromotionObjectInRealizationDeleteButton 9984), which removes the object and closes; the lists refresh on a change of an object (RefreshEntityId 228). Contract 200001 has the coffee and the tea as its objects.
insert into dbo_ConsumerPromotionObject (ConsumerPromotionObjectId, EntityId, EntityElementId, ConsumerPromotionObjectCategoryId, ObjectEntityId, ObjectEntityElementId, Quantity, Price, UnitId) values (303000, 222, 200001, 200001, 82, 200001, 10, 30, 200001), (303001, 222, 200001, 200001, 82, 200002, 20, 8, 200001)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (303033, 303033, 1), (303031, 303031, 1), (303032, 303032, 0), (303034, 303034, 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (303036, 303036, 'select o.ConsumerPromotionObjectId, prd.Name as ProductName, o.Quantity, o.Price, null as BackgroundColor from dbo_ConsumerPromotionObject o join dbo_Product prd on prd.ProductId = o.ObjectEntityElementId and o.ObjectEntityId = 82 where o.EntityId = 222 and o.EntityElementId = @consumerPromotionId and o.ConsumerPromotionObjectCategoryId = @consumerPromotionObjectCategoryId order by prd.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (303036, 303036, '@consumerPromotionId', -129, 'EntityElementId', 1, 0, 3, 0), (303037, 303036, '@consumerPromotionObjectCategoryId', 219, 'ConsumerPromotionObjectCategoryId', 1, 0, 3, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, RefreshEntityId) values (303029, 200030, 200030, 3, 3, 303029, null, 0, null, null, null), (303030, 303033, 303033, 10383, 60, 10383, 321, 0, null, null, 228), (303036, 303031, 303031, 9927, 60, 9927, 303036, 0, null, null, 228), (303040, 303032, 303032, 9939, 79, 9939, null, 0, null, null, null), (303041, 303032, 303032, 27, 27, 303041, null, 1, -103, 'Quantity', null), (303042, 303032, 303032, 27, 27, 303042, null, 1, -103, 'Price', null), (303043, 303032, 303032, 42, 42, 9984, null, 0, null, null, null), (303044, 303032, 303032, 80, 80, 303044, null, 0, null, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344088, 13, -108, 303030, 'Obiekty i role umowy'), (344089, 13, -108, 303036, 'Obiekty kategorii')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (303029, 200306, 1, '200px', '50px', null), (303030, null, 0, null, null, null), (303036, null, 0, null, null, null), (303040, null, 0, null, null, null), (303044, 303040, 0, null, null, null), (303041, 303044, 0, '400px', '80px', null), (303042, 303044, 1, '400px', '80px', null), (303043, 303040, 1, null, null, 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (303029, 13, -108, 303029, 'Obiekty'), (303030, 118, -108, 303030, 'Obiekty umowy: kategorie'), (303036, 118, -108, 303036, 'Obiekty umowy'), (303041, 118, -108, 303040, 'Obiekt umowy'), (303042, 181, -108, 303041, 'Ilość'), (303043, 181, -108, 303042, 'Cena'), (303044, 13, -108, 303043, 'Usuń'), (303045, 118, -108, 303044, 'Wykonanie'), (303046, 36, -108, 303042, '1'), (303047, 36, -108, 303041, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (303030, 303030, 10), (303036, 303036, 10), (303040, 303040, 57)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (303029, 6, 303029, 303029), (303030, 10, 303030, 303030), (303031, 6, 303031, 303030), (303036, 10, 303036, 303036), (303037, 6, 303037, 303036), (303040, 57, 303040, 303040), (303043, 6, 303040, 303043)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (303029, 303029, 200030, 200300, 222, 1, null, 0, 5, 222, null), (303030, 303030, 303033, 303030, 222, 1, null, 0, 5, 222, null), (303031, 303030, 303033, 303030, 222, 3, 'ConsumerPromotionId', 0, 5, 222, 'ConsumerPromotionId'), (303032, 303030, 303033, 303030, 222, 3, 'ConsumerPromotionTypeId', 0, 5, 222, 'ConsumerPromotionTypeId'), (303033, 303031, 303033, 303030, 222, 1, null, 0, 5, 222, null), (303034, 303031, 303033, 303030, 219, 3, 'ConsumerPromotionObjectCategoryId', 0, 1, 219, 'ConsumerPromotionObjectCategoryId'), (303036, 303036, 303031, 303036, 222, 3, 'ConsumerPromotionId', 0, 5, 222, 'ConsumerPromotionId'), (303037, 303036, 303031, 303036, 219, 3, 'ConsumerPromotionObjectCategoryId', 0, 5, -129, 'EntityElementId'), (303038, 303037, 303031, 303036, 228, 3, 'ConsumerPromotionObjectId', 0, 1, 228, 'ConsumerPromotionObjectId'), (303040, 303040, 303032, 303040, 228, 1, null, 0, 5, 228, null)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (303031, 303031, 303033, 219, 0), (303037, 303037, 303031, 228, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (303031, 303031, 303033, 219, 'ConsumerPromotionObjectCategoryId', 219, 'ConsumerPromotionObjectCategoryId', 1), (303037, 303037, 303031, 228, 'ConsumerPromotionObjectId', 228, 'ConsumerPromotionObjectId', 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (303030, 303030, 219, 'ConsumerPromotionObjectCategoryId', 'EntityElementId'), (303036, 303036, 228, 'ConsumerPromotionObjectId', 'ConsumerPromotionObjectId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, EntityId, EntityOperationMapping) values (303029, 1, 0, 303033, 303033, 1, 0, null, null), (303031, 1, 0, 303031, 303031, 1, 0, null, null), (303037, 1, 0, 303032, 303032, 1, 0, null, null), (303043, 3, 0, null, null, null, 0, 228, 'remove')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (303029, 303029, 6, 303029, 200030, 0), (303031, 303031, 6, 303030, 303033, 0), (303037, 303037, 6, 303036, 303031, 0), (303043, 303043, 6, 303043, 303032, 0), (303044, 200105, 6, 303043, 303032, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (303030, -108, 303030), (303036, -108, 303036)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 303030, 303030, 303033), (-108, 303036, 303036, 303031)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (303036, 'Produkt', 'ProductName', 1), (303037, 'Ilość', 'Quantity', 1), (303038, 'Cena', 'Price', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (303030, 303030, -130, 200184, 1, 400, 50, 0), (303031, 303030, -130, 200185, 2, 150, 50, 0), (303036, 303036, -130, 303036, 1, 400, 50, 0), (303037, 303036, -130, 303037, 2, 150, 50, 0), (303038, 303036, -130, 303038, 3, 150, 50, 0)
go
-- The object's price shows two decimals in the device's number form (C).
update frm_ComponentColumnLayout set Format = 'C' where ComponentColumnLayoutId = 303038
go
-- The object card's price shows two decimals in the device's number form (LabelFormat 250: C).
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (250, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (303048, 250, -108, 303042, 'C')
go
insert into dbo_ConsumerPromotionRoleType (ConsumerPromotionRoleTypeId, Name) values (303000, 'Merchandiser')
go
insert into dbo_ConsumerPromotionRoleDefinition (ConsumerPromotionRoleDefinitionId, ConsumerPromotionDocumentLinkTypeId, ConsumerPromotionRoleMultiplicityId, ConsumerPromotionRoleTypeId, ConsumerPromotionTypeId, MandatoryRuleSetId, AvailabilityRuleSetId) values (303000, 1, 2, 303000, 200001, 0, 0)
go
insert into dbo_ConsumerPromotionRole (ConsumerPromotionRoleId, ConsumerPromotionRoleDefinitionId, EntityId, EntityElementId, PartyRoleId) values (303000, 303000, 222, 200001, 1), (303001, 303000, 222, 200001, 140001)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (303050, 303050, 'select r.ConsumerPromotionRoleId, pr.Name as PartyRoleName, null as BackgroundColor from dbo_ConsumerPromotionRole r join dbo_PartyRole pr on pr.PartyRoleId = r.PartyRoleId where r.EntityId = 222 and r.EntityElementId = @consumerPromotionId and r.ConsumerPromotionRoleDefinitionId = @consumerPromotionRoleDefinitionId order by pr.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (303050, 303050, '@consumerPromotionId', 222, 'ConsumerPromotionId', 1, 0, 3, 0), (303051, 303050, '@consumerPromotionRoleDefinitionId', 747, 'ConsumerPromotionRoleDefinitionId', 1, 0, 3, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (303050, 303034, 303034, 102689, 60, 102689, 303050, 753)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344090, 13, -108, 303050, 'Osoby w roli')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (303050, null, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (303050, 303050, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (303050, 10, 303050, 303050)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (303035, 303031, 303033, 303030, -129, 3, 'TargetEntityId', 0, 1, -129, 'TargetEntityId'), (303039, 303031, 303033, 303030, 747, 3, 'ConsumerPromotionRoleDefinitionId', 0, 1, 747, 'ConsumerPromotionRoleDefinitionId'), (303050, 303050, 303034, 303050, 222, 3, 'ConsumerPromotionId', 0, 5, 222, 'ConsumerPromotionId'), (303051, 303050, 303034, 303050, 747, 3, 'ConsumerPromotionRoleDefinitionId', 0, 5, 747, 'ConsumerPromotionRoleDefinitionId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (303032, 303031, 303033, 747, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (303032, 303031, 303033, 747, 'ConsumerPromotionRoleDefinitionId', 747, 'ConsumerPromotionRoleDefinitionId', 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (303031, 303030, -129, 'TargetEntityId', 'EntityId'), (303032, 303030, 747, 'ConsumerPromotionRoleDefinitionId', 'EntityElementId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (303034, 1, 0, 303034, 303034, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (303034, 303034, 6, 303030, 303033, 1)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (303031, 1, 303031, -129, 'TargetEntityId', 0, '219'), (303034, 1, 303034, -129, 'TargetEntityId', 0, '747')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (303050, -108, 303050)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 303050, 303050, 303034)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (303050, 'Osoba', 'PartyRoleName', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (303050, 303050, -130, 303050, 1, 400, 50, 0)
go
-- Suggested promotions and resigning: the code offers them when the lines are left for the header (BasicDocumentWizardExtension.beforeSwitchToDetailsStep), so the order type 'Zamówienie promocyjne' (303500, the orders area's catalog and prices, with "Kawa 3+") has its wizard 303500, the orders wizard 180400 row for row (ids - 180400 + 303500) with its rule sets (remarks required on a customer's first order, the header discount closed under 100 zł of orders; the promotion choice, shown by the plain order's rule set 180010 only for definition 180001, shows here too) and the lines before the header, opened by its DocumentDefinitionId (business definition 180001). App parameter 10 = 1 (company level) turns suggestions on.
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, ShortName, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, PriceTypeId) values (303500, 'Zamówienie promocyjne', 'ZPR', 1, 180005, 180001, 180001, 3, 0, 1, 180001)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (303500, 303500, 109, '2020-01-01 00:00:00.000')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (303500, 303500, 1), (303501, 303500, 2), (303502, 303500, 3), (303503, 303500, 180001)
go
insert into dbo_DocumentRoleContentDefinition (DocumentRoleContentDefinitionId, DocumentRoleDefinitionId, PartyRoleTypeId) values (303501, 303501, 180001), (303502, 303502, 180002), (303503, 303503, 180001)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (303500, 303500, 180001)
go
insert into dbo_DocumentPriceListDefinition (PriceListId, DocumentDefinitionId) values (180001, 303500)
go
insert into dbo_SalesPromotionDocumentDefinition (SalesPromotionDocumentDefinitionId, SalesPromotionDefinitionId, DocumentDefinitionId) values (303500, 200001, 303500)
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (303500, 1, 'Promocje sugerowane')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (10, 303500, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (303500, 10, 200001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (303500, 303500, 285, 303500, '1')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (303500, 303500, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, VisibleRuleSetId, RequiredRuleSetId, EnabledRuleSetId) select ComponentId + 123100, 303500, 303500, case when ComponentDefinitionId > 180000 then ComponentDefinitionId + 123100 else ComponentDefinitionId end, ComponentPresentationTypeId, case when OriginalId > 180000 then OriginalId + 123100 else OriginalId end, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, case ComponentId when 180411 then null else VisibleRuleSetId end, RequiredRuleSetId, EnabledRuleSetId from frm_Component where ContainerId = 180400
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) select ComponentId + 123100, ParentComponentId + 123100, case ComponentId when 180402 then 2 when 180403 then 1 else Position end, Width, Height from frm_ComponentLayout where ComponentId between 180401 and 180499
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) select AttributeValueId + 123100, AttributeId, EntityId, EntityElementId + 123100, Value from frm_AttributeValue where EntityId = -108 and EntityElementId between 180401 and 180499
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) select case ComponentActionTypeId when 57 then 303909 else ComponentInitialActionId + 123100 end, ComponentId + 123100, ComponentActionTypeId from frm_ComponentInitialAction where ComponentId between 180401 and 180499
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) select ComponentActionCollectingDataId + 123100, ComponentId + 123100, ComponentActionTypeId, ComponentCollectingDataId + 123100 from frm_ComponentActionCollectingData where ComponentId between 180401 and 180499
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, FieldTypeEntityId, FieldTypeEntityElementId) select case when ComponentDataRequestId < 190000 then ComponentDataRequestId + 123100 else ComponentDataRequestId + 103750 end, 303500, ComponentCollectingDataId + 123100, SourceComponentId + 123100, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, FieldTypeEntityId, FieldTypeEntityElementId from frm_ComponentDataRequest where ContainerId = 180400
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) select SourceEntityId, SourceEntityElementId + 123100, ComponentColumnLayoutDefinitionId + 123100, 303500 from frm_ComponentColumnLayoutDefinitionDefault where SourceEntityElementId between 180401 and 180499
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) select ComponentColumnLayoutDefinitionId + 123100, SourceEntityId, SourceEntityElementId + 123100 from frm_ComponentColumnLayoutDefinition where SourceEntityElementId between 180401 and 180499
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId, Format) select ComponentColumnLayoutId + 123100, ComponentColumnLayoutDefinitionId + 123100, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId, Format from frm_ComponentColumnLayout where ComponentColumnLayoutDefinitionId between 180401 and 180499
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) select ComponentActionCommandId + 123100, CommandId, ComponentActionTypeId, ComponentId + 123100, 303500, Ordinal from frm_ComponentActionCommand where ContainerId = 180400
go
insert into frm_ContainerBussiness (ContainerBussinessDefinitionId, ContainerBaseId, ContainerBaseViewId, ConditionEntityFieldValue) values (180001, 303500, 303500, 303500)
go
-- Its header, the last step, shows the supplier (as the orders area's wizards whose header is last): the header step makes the supplier required while selected (BasicDocumentHeaderStepExtenstion), and the only supplier field was on the first step.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (303700, 303500, 303500, 303700, 24, 303700, 180412, 1, -103, 'SupplierPartySummaryId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (303700, 303502, 3, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (303700, 181, -108, 303700, 'Dostawca'), (303701, 88, -108, 303700, 'PartyRoleId'), (303702, 87, -108, 303700, 'Name')
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 303700, 303512, 303500)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (303700, 303700, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (303700, 303700, 10, 303504)
go
-- Its promotion choice also gives each promotion's description as its benefits, which the suggestions show.
update frm_Component set RepositoryId = 303511 where ComponentId = 303511
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) select 303511, 303511, replace(Query, 'spd.Name from', 'spd.Name, spd.Description as Benefits from'), IsDynamic from frm_RepositoryQuery where RepositoryQueryId = 180411
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) select 303511, 303511, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection from frm_RepositoryQueryParameter where RepositoryQueryId = 180411
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (303511, 303511, 'SalesPromotionDefinitionId')
go
-- With suggestions on, a wizard without a promotion choice (the order with multiplication) reads the document's promotions from repository 265 (BasicDocument.loadAvailableSalesPromotionRowCollection): the promotion choice's query.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) select 303512, 265, Query, IsDynamic from frm_RepositoryQuery where RepositoryQueryId = 303511
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) select 303512, 303512, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection from frm_RepositoryQueryParameter where RepositoryQueryId = 303511
go
-- A promotion whose thresholds the lines reach, on an order without one: the wizard's NextStep opens the suggestions (container 303600, a dialog; only while Document.IsAnySuggestedPromotion is 1) with the order: SuggestedPromotionsListExtension 31116 over repository 489 (the order's suggested promotions, their benefits). A click makes the promotional order of the promotion's lines and opens it in the wizard; once it is saved, afterSuggestedPromotionRealization hands the source order what is left and the dialog closes. 'Bez promocji' goes on with the order as it is (continueStandardDocument).
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly, EntityId, EntityOperationMapping, ContainerBussinessDefinitionId) values (303600, 1, 0, 303600, 303600, 8, 0, null, null, null), (303601, 1, 0, 303500, 303500, 1, 0, null, null, 180001), (303602, 3, 0, null, null, null, 0, 119, 'afterSuggestedPromotionRealization', null), (303603, 3, 0, null, null, null, 0, 119, 'continueStandardDocument', null)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (303600, 303600, 52, 303501, 303500, 0), (303601, 303601, 6, 303601, 303600, 0), (303602, 303602, 6, 303601, 303600, 1), (303603, 180102, 6, 303601, 303600, 2), (303604, 303603, 6, 303602, 303600, 0), (303605, 180102, 6, 303602, 303600, 1)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (303600, 1, 303600, 119, 'IsAnySuggestedPromotion', 0, '1')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (303600, 303501, 52, 303600), (303601, 303601, 10, 303601), (303602, 303601, 6, 303602), (303603, 303602, 6, 303601)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (303600, 303500, 303600, 303501, 119, 1, null, 0, null, 119, null), (303601, 303600, 303601, 303600, 119, 1, null, 0, 5, 119, null)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (303600, 303600, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (303600, 303600, 303600, 1, 1, 303600, null), (303601, 303600, 303600, 31116, 60, 31116, 489), (303602, 303600, 303600, 3, 3, 303602, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344091, 13, -108, 303601, 'Proponowane promocje')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (303600, null, 0, '700px', '400px'), (303602, 303600, 0, '300px', '60px'), (303601, 303600, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (303600, 45, -108, 303600, '1'), (303601, 118, -108, 303601, 'Promocje sugerowane'), (303602, 13, -108, 303602, 'Bez promocji')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (303601, 303601, 10)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (303601, -108, 303601)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 303601, 303601, 303600)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (303601, 'Promocja', 'Name', 1), (303602, 'Korzyści', 'Benefits', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (303601, 303601, -130, 303601, 1, 250, 50, 0), (303602, 303601, -130, 303602, 2, 400, 50, 0)
go
-- The promotion gallery: 'Galeria promocji' beside the promotion choice opens the chosen promotion's pictures (container 303620: SalesPromotionGallery 7383, a gallery that takes SalesPromotionDefinition.ThumbnailCollection, the photo collection attribute 116 of the promotion, when the window's panel refreshes). "Kawa 3+" has two pictures (plain brown and gold 96x64 squares).
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (116, 11, 'Miniaturki')
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence) values (303620, 116, 529, 200001, 1)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId) values (303620, 116, 192, 200001)
go
insert into dbo_AttributeValueBinary (AttributeValueBinaryId, AttributeValueId, CreateDate, Description, FileType, Name, Sequence, Size, Thumbnail, Value) values (303620, 303620, '2024-01-01 00:00:00.000', 'Kawa na półce', '.png', 'kawa', 1, 162, X'89504E470D0A1A0A0000000D49484452000000600000004008020000006A56E559000000694944415478DAEDD0310D00000803B029410E9A908F036E8E2655D04C1787281024489020418204094290204182040912240841820409122448902004091224489020418204214890204182040912842041820409122448108204091224489020418210244890A07F166378A12DB8351CAC0000000049454E44AE426082', X'89504E470D0A1A0A0000000D49484452000000600000004008020000006A56E559000000694944415478DAEDD0310D00000803B029410E9A908F036E8E2655D04C1787281024489020418204094290204182040912240841820409122448902004091224489020418204214890204182040912842041820409122448108204091224489020418210244890A07F166378A12DB8351CAC0000000049454E44AE426082'), (303621, 303620, '2024-01-01 00:00:00.000', 'Cukier gratis', '.png', 'cukier', 2, 162, X'89504E470D0A1A0A0000000D49484452000000600000004008020000006A56E559000000694944415478DAEDD0310D00000803B009432C729085036E8E2655D04C1787281024489020418204094290204182040912240841820409122448902004091224489020418204214890204182040912842041820409122448108204091224489020418210244890A07F16C634624A3CDAE7510000000049454E44AE426082', X'89504E470D0A1A0A0000000D49484452000000600000004008020000006A56E559000000694944415478DAEDD0310D00000803B009432C729085036E8E2655D04C1787281024489020418204094290204182040912240841820409122448902004091224489020418204214890204182040912842041820409122448108204091224489020418210244890A07F16C634624A3CDAE7510000000049454E44AE426082')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (303620, 303620, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (303603, 303500, 303500, 3, 3, 303603), (303620, 303620, 303620, 1, 1, 303620), (303621, 303620, 303620, 7383, 6, 7383)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (303603, 303509, 4, '300px', '60px'), (303620, null, 0, null, null), (303621, 303620, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (303603, 13, -108, 303603, 'Galeria promocji'), (303620, 45, -108, 303620, '1'), (303621, 118, -108, 303620, 'Galeria promocji')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (303604, 303603, 6, 303604)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (303604, 303500, 303604, 303501, 119, 3, 'SalesPromotionDefinitionId', 0, 5, 192, 'SalesPromotionDefinitionId'), (303621, 303620, 303621, 303620, 192, 3, 'ThumbnailCollection', 0, 5, 192, 'ThumbnailCollection')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (303604, 303604, 303500, 192, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (303604, 303604, 303500, 192, 'SalesPromotionDefinitionId', 192, 'SalesPromotionDefinitionId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (303604, 1, 0, 303620, 303620, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (303606, 303604, 6, 303603, 303500, 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (303620, 303620, 10)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (303621, 303621, 303620, 42, -108, 330, 303621, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (303621, 303621, 10)
go
-- Settlement document: the contract card's 'Rozlicz' (row 303000) opens the window 311020 with the contract, whose list 311021 (AvailableDocumentTypesToGenerateListExtension 986, repository 733) offers the derivations of the contract's type (master entity 221) on request (mode 2, contract 'Aktywna' or 'Nowa', rule set 'Zawsze'); a click generates the settlement document 'Rozliczenie umowy' (basic document 311000 in the documents' workflow 190002, status 'Zatwierdzony' as its Realized status) with a line per product object of category 200001 (content type 8, quantities: value type 9) and saves it (preview rule set 'Nigdy'); its save settles the objects' quantities (link definition 311000: object quantity settlement 2, on status 190003, process type 3). The window also lists the contract's documents (311010); the card's products show their settled quantities and refresh on a saved document. The category's objects are products (file entity 75, as the derivation and the unit conversion read it) from catalog 200001.
update dbo_ConsumerPromotionObjectCategory set EntityId = 75 where ConsumerPromotionObjectCategoryId = 200001
go
insert into dbo_ConsumerPromotionObjectCategoryProductCatalog (ProductCatalogId, ConsumerPromotionObjectCategoryId) values (200001, 200001)
go
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, AllowProductMultiplication, DocumentDetailLevelId, PriceTypeId) values (311000, 'Rozliczenie umowy', 1, 190001, 190002, 190001, 3, 0, 1, 190001)
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (311000, 311000, 1)
go
insert into dbo_DocumentAvailableCatalogDefinition (DocumentAvailableCatalogDefinitionId, DocumentDefinitionId, ProductCatalogId) values (311000, 311000, 200001)
go
insert into dbo_DocumentDerivationDefinition (DocumentDerivationDefinitionId, DerivedDocumentDefinitionId, DisplayName, DocumentDerivationContentTypeId, DocumentDerivationValueTypeId, MasterDocumentDefinitionId, MasterEntityId, ObjectRestrictionEntityId, ObjectRestrictionEntityElementId, DerivedDocumentPreviewRuleSetId) values (311000, 311000, 'Rozliczenie umowy', 8, 9, 200001, 221, 219, 200001, 190002)
go
insert into dbo_DocumentDerivationInitiationDefinition (DocumentDerivationDefinitionId, DocumentDerivationInitiationModeId, SourceDocumentStatusId, AvailabilityRuleSetId) values (311000, 2, 200002, 190001), (311000, 2, 200001, 190001)
go
insert into dbo_ConsumerPromotionDocumentLinkDefinition (ConsumerPromotionDocumentLinkDefinitionId, EntityId, EntityElementId, DocumentDefinitionId, ConsumerPromotionObjectCategoryId, ConsumerPromotionDocumentLinkTypeId, ConsumerPromotionDocumentActionTypeId, ActionValueTypeId, ConsumerPromotionDocumentVerificationModeId, ConsumerPromotionDocumentMultiplicityId, ObjectConsumerPromotionDocumentActionTypeId, ObjectActionConsumerPromotionObjectCategoryId, ObjectActionValueTypeId, ObjectDocumentVerificationModeId, DocumentVerificationMomentId, ConsumerPromotionActivityCategoryId, ObjectQuantitySettlementDocumentActionTypeId, ObjectQuantitySettlementObjectCategoryId, ObjectQuantitySettlementDocumentVerificationModeId) values (311000, 221, 200001, 311000, 200001, 1, 1, 1, 1, 2, 1, 200001, 1, 1, 1, 0, 2, 200001, 2)
go
insert into dbo_ConsumerPromotionDocumentActionStatus (ConsumerPromotionDocumentLinkDefinitionId, StatusId, OperationType, ProcessType) values (311000, 190003, 1, 3)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (311020, 311020, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (311001, 479, 479, 3, 3, 311001, null, null), (311010, 311020, 311020, 311010, 60, 311010, 311010, 114), (311020, 311020, 311020, 1, 1, 311020, null, null), (311021, 311020, 311020, 986, 60, 311021, 733, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344098, 13, -108, 311010, 'Dokumenty rozliczenia umowy'), (344099, 13, -108, 311021, 'Dokumenty do wygenerowania z umowy')
go
update frm_Component set RefreshEntityId = 114 where ComponentId = 200185
go
-- The card's lists reload once its realization ('Realizacja', 200309) is saved: the button's command run ends when the realization closes done, and its click's observers then refresh with the card's contract.
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (200320, 200184, 200309, 10, 200184, 0), (200321, 200185, 200309, 10, 200184, 1)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (200320, 200320, 6), (200321, 200321, 6)
go
update frm_RepositoryQuery set Query = replace(Query, 'o.Quantity, o.Price', 'o.Quantity, o.SettledQuantity, o.Price') where RepositoryQueryId = 200182
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (311001, 303000, 2, '200px', '50px'), (311020, null, 0, null, null), (311021, 311020, 0, null, '250px'), (311010, 311020, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (311001, 13, -108, 311001, 'Rozlicz'), (311020, 45, -108, 311020, '1'), (311021, 118, -108, 311020, 'Rozliczenie umowy: dokument')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (311010, 311010, 'select d.DocumentId, dd.Name, s.Name as StatusName, (select cast(sum(l.Quantity) as integer) from dbo_BasicDocumentLine l where l.DocumentId = d.DocumentId) as Quantity from dbo_Document d join dbo_DocumentDefinition dd on dd.DocumentDefinitionId = d.DocumentDefinitionId left join dbo_Status s on s.StatusId = d.StatusId where d.LinkedEntityId = 222 and d.LinkedEntityElementId = @consumerPromotionId order by d.DocumentId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (311010, 311010, '@consumerPromotionId', 222, 'ConsumerPromotionId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, Mapping, RepositoryId) values (311010, 'DocumentId', 311010)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (311010, 10, 311010), (311021, 10, 311021)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (311001, 6, 311001, 311001), (311010, 10, 311010, 311010), (311021, 10, 311021, 311021)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (311001, 311001, 479, 200180, 222, 1, null, 0, 5, 222, null), (311021, 311021, 311020, 311020, 222, 1, null, 0, 5, 222, null), (311010, 311010, 311020, 311020, 222, 3, 'ConsumerPromotionId', 0, 5, 222, 'ConsumerPromotionId')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (311001, 1, 0, 311020, 311020, 1, 0), (311021, 1000, 0, null, null, null, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (311001, 311001, 6, 311001, 479, 0), (311021, 311021, 6, 311021, 311020, 0)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (311010, -108, 311010), (311021, -108, 311021)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 311010, 311010, 311020), (-108, 311021, 311021, 311020)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId, IsReadOnly) values (311010, 'Dokument umowy', 'Name', 1, 1), (311011, 'Status', 'StatusName', 1, 1), (311012, 'Ilość', 'Quantity', 1, 1), (311021, 'Dokument', 'Name', 1, 1), (311013, 'Rozliczono', 'SettledQuantity', 1, 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden, IsFrozen, IsEditable) values (311010, 311010, -130, 311010, 1, 400, 40, 0, 0, 0), (311011, 311010, -130, 311011, 2, 250, 40, 0, 0, 0), (311012, 311010, -130, 311012, 3, 150, 40, 0, 0, 0), (311021, 311021, -130, 311021, 1, 500, 40, 0, 0, 0), (311013, 200185, -130, 311013, 4, 150, 50, 0, 0, 0)
go
-- Granted gifts list
-- "Kawa 3+" gives a sugar for each 3 coffees (multiplicity 2: proportionately), at most 1 gift of sugar or tea per order (benefit restriction 310000, count of benefits, on while rule set 163000, always true, holds). Gifts past it hold the promotional order's lines step: its NextStep opens container 310000 (a popover, while Document.UIShowNextPopoverToCorrectBenefits is 1) with the order: the validation panel 55957 (GrantedGiftBenefitsValidationPanelExtension) over the granted gifts list 6849 (GrantedGiftBenefitsListExtension, repository 283) and its menu items 53652 (max values back) and 114271 (no benefits); its Zapisz takes the corrected gifts once they keep the limit.
update dbo_SalesPromotionGiftBenefitDefinition set SalesPromotionGiftMultiplicityId = 2 where SalesPromotionGiftBenefitDefinitionId = 200001
go
insert into dbo_SalesPromotionBenefitRestrictionDefinition (SalesPromotionBenefitRestrictionDefinitionId, SalesPromotionDefinitionId, Name, SalesPromotionBenefitRestrictionTypeId, Quantity, RuleSetId, MultipleByPromotionConditionThresholdDefinitionId, UnitId) values (310000, 200001, 'Gratisy: cukier lub herbata', 1, 1, 163000, null, 180001)
go
insert into dbo_SalesPromotionBenefitRestrictionElementDefinition (SalesPromotionBenefitRestrictionDefinitionId, EntityId, EntityElementId) values (310000, 663, 180003), (310000, 663, 180002)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (310000, 1, 0, 310000, 310000, 8, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (310000, 310000, 52, 303501, 303500, 1)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (310000, 1, 310000, 119, 'UIShowNextPopoverToCorrectBenefits', 0, '1')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (310000, 310000, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (310000, 310000, 310000, 55957, 144, 55957, null), (310001, 310000, 310000, 6849, 60, 6849, 283), (310002, 310000, 310000, 42, 42, 53652, null), (310003, 310000, 310000, 42, 42, 114271, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344097, 13, -108, 310001, 'Przyznane gratisy zamówienia')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (310000, null, 0, '800px', '450px', null), (310002, 310000, 0, null, null, 1), (310003, 310000, 1, null, null, 1), (310001, 310000, 2, null, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (310000, 118, -108, 310000, 'Przyznane gratisy'), (310002, 13, -108, 310002, 'Maksymalne ilości'), (310003, 13, -108, 310003, 'Bez gratisów')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (310001, 310001, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (310001, 310001, 10, 310001)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (310001, 310000, 310001, 310000, 119, 1, null, 0, 5, 119, null)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (310001, -108, 310001)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 310001, 310001, 310000)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (310001, 'Gratis', 'Name', 1), (310002, 'Przyznano', 'Value', 8), (310003, 'Ilość', 'SelectedValue', 8), (310004, 'J.m.', 'QuantityUnit', 1), (310005, 'Wybrany', 'CheckValue', 8)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, FieldTypeId) values (310001, 310001, -130, 310001, 1, 0, 0, 0, 300, 50, 1, null), (310002, 310001, -130, 310002, 2, 0, 0, 0, 120, 50, 1, null), (310003, 310001, -130, 310003, 3, 0, 0, 1, 120, 50, 1, 2), (310004, 310001, -130, 310004, 4, 0, 0, 0, 120, 50, 1, null), (310005, 310001, -130, 310005, 5, 1, 0, 0, 0, 0, 1, null)
go
