-- Product scope on orders: the customer Sklep Zakresowy (184001) has the scope type 184001 "Produkty obowiązkowe" on the order with multiplication (180002, client role 2): every product of the scope must be ordered (action 2 ProductShouldBeAdded), every position logged (log mode 2), the list not narrowed (1), checked while rule set 180001 (always true) holds; its definition 184001 (status Aktywna 180005) is assigned to that customer, scheduled (entity 256) and holds the tea (180002), shown on an amber background in the product list (presentation set 184001, mode 3 MentionTheBackgroundColor). Its credit limit (attribute 180101) is 5000 zł (the orders of a day count together).
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (184001, 180001, 184001, 184002, 184001)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (184001, 184001, 'Sklep Zakresowy', '2020-01-01 00:00:00.000'), (184002, 184001, 'Zakresowy', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity) values (184001, 180001, 184001, 1, 'Sklep Zakresowy', 'Zakresowy', 0, 'Olsztyn')
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of Sklep Zakresowy, with the city that the role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, City, Address, ValidFrom) values (184001, 'Olsztyn', 'Olsztyn', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (184001, 184001, 38, 184001, 0, 'Siedziba')
go
insert into dbo_PartySummary (PartySummaryId, PartyRoleId) values (184001, 184001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (184001, 180101, 33, 184001, '5000')
go
insert into dbo_ProductScopePresentationSet (ProductScopePresentationSetId, Color, Name, ProductScopePresentationModeId) values (184001, -8062, 'Obowiązkowe', 3)
go
insert into dbo_ProductScopeType (ProductScopeTypeId, Name, IsApproved, IsScheduled, Priority, StatusWorkflowDefinitionId, DefinesPricing, DefinesSequence, PricesIncludeSuppliers, ProductScopePresentationModeId, ProductScopePresentationSetId) values (184001, 'Produkty obowiązkowe', 1, 0, 1, 1, 0, 0, 0, 3, 184001)
go
insert into dbo_ProductScopeTypeDocumentDefinition (ProductScopeTypeDocumentDefinitionId, ProductScopeTypeId, DocumentDefinitionId, DocumentRoleTypeId, ProductScopeActionId, ProductScopeLogModeId, ProductScopeNarrowingModeId, LoadPricing, VerificationRuleSetId) values (184001, 184001, 180002, 2, 2, 2, 1, 0, 180001)
go
insert into dbo_ProductScopeDefinition (ProductScopeDefinitionId, ProductScopeTypeId, StatusId, Name, AvailabilityEntityId, AvailabilityEntityElementId, Priority) values (184001, 184001, 180005, 'Obowiązkowe Sklepu Zakresowego', 33, 184001, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (184001, 184001, 256, '2020-01-01 00:00:00')
go
insert into dbo_ProductScopeObject (ProductScopeObjectId, ProductScopeDefinitionId, EntityId, EntityElementId, Sequence) values (184001, 184001, 82, 180002, 1)
go
-- The product list of the order with multiplication (180707) takes the order's product scopes (Document.ProductScopeList) with its data, so that DocumentProductListRepository flags the mandatory rows (IsObligatory, IsCompliantBase).
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, TargetEntityElementId, TargetMapping) values (184001, 180700, 180703, 180701, 119, 3, 'ProductScopeList', 0, 114, 'ProductScopeList')
go
-- A failed scope check on leaving the lines fires the lines step's (180703) TechnicalAction with command 1066 (the code's summarizing dialog command): it opens the summarizing dialog (container 184100) with its bottom buttons (46424). "Tak" closes it done (command 180102), and the wizard, observing the TechnicalAction, goes on to the header (NextStep 52); "Wróć" closes it aborted and the lines show only the mandatory products not ordered.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (45, 3), (280, 3), (284, 3)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (1066, 1, 0, 184100, 184100, 8, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (184001, 1066, 115, 180703, 180700, 0), (184002, 180102, 72, 184102, 184100, 0)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (184001, 180701, 180703, 52, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (184001, 184001, 115)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (184100, 184100, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (184101, 184100, 184100, 184101, 1, 184101, null), (184102, 184100, 184100, 46424, 120, 46424, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (184101, null, 0, '700px', null), (184102, 184101, 3, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (184101, 45, -108, 184101, '1'), (184102, 280, -108, 184102, 'Tak'), (184103, 284, -108, 184102, 'Wróć')
go
-- What the dialog shows (as the shelf audit's 918): the lines step's TechnicalAction hands it the order (BasicDocument 119 as Document 114) and its definition; its panel shows the title (ShowTitle: a root panel hides the dialog's title bar without it) and holds the question of the code's own scope check (ProductScopeCompliant: header and the message for ProductShouldBeAdded), the scope details (DocumentProductScopeDetailsListExtension, 45880: the attribute list over repository 638 for the scope type 184001, its name and the share of its products ordered) and the scope's products not ordered (stored query 347003: the lines of the scope worked out last for the order's client and definition whose product has no line on the order, by the order's lines as 'product|net value#...'). The audit's product panel (46159) is not used: it shows only where container 918 has a business command for the definition, and such a command holds the lines step even when the order complies.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (13, 3), (118, 3), (165, 3), (465, 3), (466, 3)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (347001, 180703, 115, 347001), (347002, 347002, 10, 347002), (347003, 347003, 10, 347003)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsRequired, Level, Mapping, SourceComponentId, TargetEntityElementId, TargetMapping) values (347001, 115, 347001, 180700, 5, 1, 119, 0, 0, null, 180701, 114, null), (347002, 115, 347001, 180700, 5, 3, 119, 0, 0, 'DocumentDefinitionId', 180701, 109, 'DocumentDefinitionId'), (347003, 10, 347002, 184100, 5, 1, 114, 0, 0, null, 184101, 114, null), (347004, 10, 347003, 184100, 5, 3, 114, 0, 0, 'ClientPartySummaryId', 184101, 114, 'ClientPartySummaryId'), (347005, 10, 347003, 184100, 5, 3, 114, 0, 0, 'DocumentDefinitionId', 184101, 114, 'DocumentDefinitionId'), (347006, 10, 347003, 184100, 5, 3, 114, 0, 0, 'NetValuesLinesConcatenation', 184101, 114, 'NetValuesLinesConcatenation')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (347001, 184100, 184100, 347001, 2, 347001, null), (347002, 184100, 184100, 45880, 162, 45880, 638), (347003, 184100, 184100, 347003, 60, 347003, 347003)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (347001, 184101, 0, null, null), (347002, 184101, 1, null, '110px'), (347003, 184101, 2, null, '200px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (347001, 118, -108, 184101, 'Brak spełnienia obligatoryjności'), (347007, 165, -108, 184101, '1'), (347002, 13, -108, 347001, 'W dokumencie znajdują się produkty, które nie spełniają obligatoryjności. Należy zamówić wszystkie produkty oznaczone jako obligatoryjne. Czy chcesz kontynuować?'), (347003, 465, -108, 347002, 'ProductScopeTypeName'), (347004, 466, -108, 347002, 'OrderedPercentage'), (347005, 13, -108, 347002, 'Zgodność zakresu'), (347006, 13, -108, 347003, 'Brakujące produkty zakresu')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (347002, 347002, 10), (347003, 347003, 10)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, Value, FieldTypeId) values (347002, 347002, 184100, 255, 'ProductScopeTypeIdList', '184001', 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (347003, 347003, 'select psl.ProductScopeLineId, p.Name ProductName from dbo_ProductScopeLine psl join dbo_Product p on p.ProductId = psl.ProductId where psl.ProductScopeId = (select max(ps.ProductScopeId) from dbo_ProductScope ps join dbo_PartySummary s on s.PartyRoleId = ps.ClientPartyRoleId where s.PartySummaryId = @ClientPartySummaryId and ps.DocumentDefinitionId = @DocumentDefinitionId) and ''#'' || ifnull(@Lines, '''') not like ''%#'' || psl.ProductId || ''|%'' order by p.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (347001, 347003, '@ClientPartySummaryId', 114, 'ClientPartySummaryId', 3, 0, 0, 0), (347002, 347003, '@DocumentDefinitionId', 114, 'DocumentDefinitionId', 3, 0, 0, 0), (347003, 347003, '@Lines', 114, 'NetValuesLinesConcatenation', 1, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (347003, 347003, 'ProductScopeLineId')
go
insert into frm_ComponentColumn (ComponentColumnId, ColumnTypeId, Mapping, Name) values (347001, 1, 'ProductScopeTypeName', 'Zakres'), (347002, 1, 'OrderedPercentage', 'Zamówione %'), (347003, 1, 'ProductName', 'Produkt'), (347004, 8, 'ProductScopeLineId', 'Id')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (347002, -108, 347002), (347003, -108, 347003)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 347002, 347002, 184100), (-108, 347003, 347003, 184100)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, IsHidden, IsFrozen, IsEditable, Width, Height, Level, Format) values (347001, 347002, -130, 347001, 1, 0, 0, 0, 300, 40, 1, null), (347002, 347002, -130, 347002, 2, 0, 0, 0, 300, 40, 1, null), (347003, 347003, -130, 347003, 1, 0, 0, 0, 600, 40, 1, null), (347004, 347003, -130, 347004, 2, 1, 0, 0, 0, 0, 1, null)
go
-- The scope's statistic (its products, the compliant ones, the percentage, IsCompliant) is worked out when the order is saved in a status marked realized (5; DocumentRepository.updateStatistictsForScopes): a sent order (Wysłane) goes on to 'Zrealizowane' (181921) from its card.
insert into dbo_StatusWorkflow (StatusWorkflowId, StatusWorkflowDefinitionId, SourceStatusId, DestinationStatusId) values (184001, 180001, 180003, 181921)
go
