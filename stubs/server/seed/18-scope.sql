-- Product scope on orders (issue 18, I3): the customer Sklep Zakresowy (184001) has the scope type 184001 "Produkty obowiązkowe" on the order with multiplication (180002, client role 2): every product of the scope must be ordered (action 2 ProductShouldBeAdded), every position logged (log mode 2), the list not narrowed (1), checked while rule set 180001 (always true) holds; its definition 184001 (status Aktywna 180005) is assigned to that customer, scheduled (entity 256) and holds the tea (180002), shown on an amber background in the product list (presentation set 184001, mode 3 MentionTheBackgroundColor). Its credit limit (attribute 180101) is 5000 zł (the orders of a day count together).
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (184001, 180001, 184001)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (184001, 184001, 'Sklep Zakresowy', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity) values (184001, 180001, 184001, 1, 'Sklep Zakresowy', 'Zakresowy', 0, 'Olsztyn')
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
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (184100, 184100, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (184101, 184100, 184100, 184101, 1, 184101, null), (184102, 184100, 184100, 46424, 120, 46424, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (184101, null, 0, '600px', '200px'), (184102, 184101, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (184101, 45, -108, 184101, '1'), (184102, 280, -108, 184102, 'Tak'), (184103, 284, -108, 184102, 'Wróć')
go
