-- Customers: the customer list window (container 150000) opened from the dashboard button "Klienci".
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (150000, 150000, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (150000, 150000, 150000, 1, 1, 150000, null), (150001, 150000, 150000, 15, 60, 150001, 42), (150006, 150000, 150000, 3, 3, 150006, null), (150002, 150000, 150000, 24, 24, 150002, 150001), (150003, 150000, 150000, 200, 200, 150003, null), (150004, 150000, 150000, 616, 141, 150004, null), (150005, 150000, 150000, 197, 197, 150005, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344003, 13, -108, 150001, 'Lista klientów')
go
-- The list's filters are its children in layout position 2 (business filters of the list's filter view).
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (150000, null, 0, null, null, null), (150002, 150000, 0, null, '60px', null), (150006, 150000, 1, '300px', '50px', null), (150001, 150000, 2, null, null, null), (150003, 150001, 0, null, null, 2), (150004, 150001, 1, null, null, 2), (150005, 150001, 2, null, null, 2)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (87, 3), (88, 3), (118, 3), (181, 3), (182, 3), (346, 3), (605, 3), (606, 3), (607, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150000, 45, -108, 150000, '1'), (150001, 118, -108, 150000, 'Klienci'), (150002, 87, -108, 150002, 'Name'), (150003, 88, -108, 150002, 'Id'), (150004, 181, -108, 150002, 'Typ klienta'), (150005, 13, -108, 150003, 'Brak aktywności'), (150006, 13, -108, 150004, 'Schemat akcji'), (150007, 606, -108, 150005, '34'), (150008, 607, -108, 150005, '150000')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (150000, 10, 150001), (150001, 10, 150002)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (150001, 150001, 'select PartyRoleTypeId as Id, Name from dbo_PartyRoleType where PartyRoleTypeId <> 11 order by Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (150001, 150001, 'Id')
go
-- The role type chosen in the combo box, and the filters applied in the list's filter view, refresh the list (observations with their data requests: the combo box's value as PartyRoleType.Id, the filters' values as LackActivityFilter and ActionSchema SelectedValues, the attribute filter's data).
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (150000, 150001, 150002, 10, 150001, 0), (150001, 150001, 150001, 10, 150001, 1), (150002, 150004, 150002, 10, 150002, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150000, 150000, 11), (150001, 150001, 63), (150002, 150002, 11)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150002, 150001, 150000, 150002, 34, 3, 'Id', 0, 1, 34, 'Id'), (150003, 150001, 150000, 150003, 584, 3, 'SelectedValues', 0, 2, 584, 'SelectedValues'), (150004, 150001, 150000, 150004, 300, 3, 'SelectedValues', 0, 2, 300, 'SelectedValues'), (150005, 150001, 150000, 150005, 579, 3, 'SelectedValue', 0, 7, 579, 'SelectedValue'), (150006, 150002, 150000, 150002, 34, 3, 'Id', 0, 1, 34, 'Id')
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (150000, 150000, '@PartyRoleTypeId', 34, 'Id', 3, 0, 0, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (150000, 42, 'select pr.PartyRoleId, pr.PartyRoleTypeId, pr.Name, pr.PrimaryAddressGeoCity as City, (select count(*) from dbo_Party p join dbo_AddressGeo g on g.AddressGeoId = p.PrimaryGeoAddressId where p.PartyId = pr.PartyId and g.CoordinatesId is not null) as HasCoordinates #columns# from dbo_PartyRole pr #joins# where pr.PartyRoleTypeId <> 11 and pr.PartyRoleTypeId = ifnull(@PartyRoleTypeId, pr.PartyRoleTypeId) #where#', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (150000, 42, 'PartyRoleId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (150000, 'Name', 'Nazwa', 1), (150001, 'City', 'Miejscowość', 1), (150002, 'Name', 'Typ', 1), (150003, 'RequiredQuantity', 'Wymagane', 1), (150004, 'PlannedQuantity', 'Zaplanowane', 1), (150005, 'ExecutedQuantity', 'Wykonane', 1), (150006, 'RequiredQuantityInTime', 'Wymagane w czasie', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (150001, -108, 150002)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 150002, 150001, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (150002, 150001, -130, 150002, 0, 1, 300, 40, 0, 0, 0)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (150000, -108, 150001)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 150001, 150000, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (150000, 150000, -130, 150000, 0, 1, 400, 40, 0, 0, 0), (150001, 150000, -130, 150001, 1, 1, 300, 40, 0, 0, 0), (150003, 150000, -130, 150003, 2, 1, 120, 40, 1, 0, 0), (150004, 150000, -130, 150004, 3, 1, 120, 40, 1, 0, 0), (150005, 150000, -130, 150005, 4, 1, 120, 40, 1, 0, 0), (150006, 150000, -130, 150006, 5, 1, 120, 40, 1, 0, 0)
go
-- A click on a customer opens the card chosen by the customer's role type (business definition 14, the one ContainerViewHelper.showPartyRoleCard reads), with the customer loaded from the row's PartyRoleId.
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (150000, 150001, 33, 'PartyRoleId', 'PartyRoleId'), (150001, 150001, 33, 'PartyRoleTypeId', 'PartyRoleTypeId'), (150002, 150002, 34, 'Id', 'Id')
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
-- The customers of the other areas' role types open the same cards: a person's (party type 1) the person card, the others the organization card.
insert into frm_ContainerBussiness (ContainerBaseId, ContainerBussinessDefinitionId, ContainerBaseViewId, PermissionScopeId, ConditionEntityFieldValue) values (150200, 14, -1, null, 160001), (150200, 14, -1, null, 162600), (150200, 14, -1, null, 180001), (150200, 14, -1, null, 180002), (150200, 14, -1, null, 181031), (150200, 14, -1, null, 200001), (150200, 14, -1, null, 210001), (150200, 14, -1, null, 229001), (150250, 14, -1, null, 170001), (150200, 14, -1, null, 190001), (150250, 14, -1, null, 224000), (150250, 14, -1, null, 224001)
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
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150200, 150200, 10), (150250, 150250, 10), (150201, 150200, 118), (150251, 150250, 118)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Level, DataProvidedSourceTypeId, TargetEntityElementId) values (150200, 150200, 150200, 150200, 33, 1, 0, 5, 33), (150250, 150250, 150250, 150250, 33, 1, 0, 5, 33)
go
-- Registering a customer: "Nowy klient" creates a customer of the organization type (its role type, party type and status from static data) and opens the customer form (container 150500) with it; the card's "Edytuj" opens the same form with the card's customer. The list and the card reload once a saved customer changed (RefreshEntityId 33).
update frm_Component set RefreshEntityId = 33 where ComponentId in (150001, 150200, 150250)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150009, 13, -108, 150006, 'Nowy klient')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150006, 150006, 6, 150006)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, Value, FieldTypeId) values (150000, 150006, 150000, 33, 'PartyRoleTypeId', '150000', 3), (150001, 150006, 150000, 33, 'PartyTypeId', '150000', 3), (150002, 150006, 150000, 33, 'StatusId', '1', 3)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (150006, 150006, 150000, 33, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (150006, 150006, 150000, 33, 'PartyRoleTypeId', 33, 'PartyRoleTypeId', 0), (150007, 150006, 150000, 33, 'PartyTypeId', 33, 'PartyTypeId', 0), (150008, 150006, 150000, 33, 'StatusId', 33, 'StatusId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (150500, 1, 0, 150500, -1, 1, 0), (150550, 1, 0, 150550, -1, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150006, 150500, 6, 150006, 150000, 0), (150205, 150500, 6, 150205, 150200, 0), (150255, 150550, 6, 150255, 150250, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150205, 150200, 150200, 42, 42, 150205), (150255, 150250, 150250, 42, 42, 150255)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (150205, 150200, 2, null, null, 1), (150255, 150250, 2, null, null, 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150205, 13, -108, 150205, 'Edytuj'), (150255, 13, -108, 150255, 'Edytuj')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150205, 150205, 6, 150205), (150255, 150255, 6, 150255)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Level, DataProvidedSourceTypeId, TargetEntityElementId) values (150205, 150205, 150200, 150200, 33, 1, 0, 5, 33), (150255, 150255, 150250, 150250, 33, 1, 0, 5, 33)
go
-- The customer form (container 150500): a validation panel that persists its customer on save and closes; the name box bound to the customer's organization name; the registered identifiers (NIP, REGON), addresses and attributes controls refreshed with the customer.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (150500, 150500, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150500, 150500, 150500, 144, 144, 150500), (150508, 150500, 150500, 8, 8, 150508), (150501, 150500, 150500, 10, 10, 150501), (150502, 150500, 150500, 82, 82, 150502), (150503, 150500, 150500, 75, 75, 150503), (150504, 150500, 150500, 78, 78, 150504), (150505, 150500, 150500, 77, 77, 150505), (150506, 150500, 150500, 76, 76, 150506), (150507, 150500, 150500, 131, 131, 150507)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344204, 1, -108, 150500, '-15064012')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150500, null, 0, null, null), (150508, 150500, 0, null, null), (150501, 150508, 0, null, '110px'), (150502, 150508, 1, null, null), (150503, 150508, 2, null, null), (150504, 150508, 3, null, null), (150505, 150508, 4, null, null), (150506, 150508, 5, null, null), (150507, 150508, 6, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150500, 45, -108, 150500, '1'), (150501, 118, -108, 150500, 'Klient'), (150502, 181, -108, 150501, 'Nazwa'), (150503, 45, -108, 150508, '1'), (150504, 181, -108, 150502, 'Identyfikatory')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (150500, 57, 150500)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150500, 150500, 57, 150500)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (150501, 150501, 150500, 41, 13, 150501, 0), (150502, 150502, 150500, 10, null, 150500, 0), (150503, 150503, 150500, 10, null, 150500, 0), (150504, 150504, 150500, 10, null, 150500, 0), (150505, 150505, 150500, 10, null, 150500, 0), (150506, 150506, 150500, 10, null, 150500, 0), (150507, 150507, 150500, 88, null, 150500, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150501, 150501, 40), (150502, 150502, 40), (150503, 150503, 40), (150504, 150504, 40), (150505, 150505, 40), (150506, 150506, 40), (150507, 150507, 40)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, FieldTypeEntityId, FieldTypeEntityElementId, TargetEntityElementId, TargetMapping) values (150500, 150500, 150500, 150500, 33, 1, null, 0, 5, null, null, 33, null), (150501, 150501, 150500, 150500, 33, 1, null, 0, 5, null, null, 33, null), (150502, 150501, 150500, 150500, 33, 3, 'DefaultOrganizationName', 1, 5, -102, 44, 33, 'DefaultOrganizationName'), (150503, 150501, 150500, 150500, 44, 3, 'Name', 2, 5, -103, null, 44, 'Name')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (150501, 4, 2, null, -1, null, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150500, 150501, 54, 150500, 150500, 0)
go
-- A validation rule set on the customer form: the name box (150501) takes rule set 304020, whose one rule wants the name to begin with a capital letter (frm_ValidationRuleSetElement's own id is the set's id, as ValidationRuleRepository reads it).
insert into frm_ValidationRule (ValidationRuleId, Message, Regex) values (304020, 'Nazwa klienta zaczyna się wielką literą.', '\p{Lu}.*')
go
insert into frm_ValidationRuleSetElement (ValidationRuleSetElementId, Sequence, ValidationRuleId) values (304020, 1, 304020)
go
update frm_Component set ValidationRuleSetId = 304020 where ComponentId = 150501
go
-- The person form (container 150550), opened from the person card: given and family name bound to the customer's person name, the addresses, saved as the customer form is.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (150550, 150550, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150550, 150550, 150550, 144, 144, 150550), (150558, 150550, 150550, 8, 8, 150558), (150551, 150550, 150550, 10, 10, 150551), (150552, 150550, 150550, 10, 10, 150552), (150553, 150550, 150550, 75, 75, 150553), (150554, 150550, 150550, 78, 78, 150554), (150555, 150550, 150550, 77, 77, 150555)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344205, 1, -108, 150550, '-15064012')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150550, null, 0, null, null), (150558, 150550, 0, null, null), (150551, 150558, 0, null, '110px'), (150552, 150558, 1, null, '110px'), (150553, 150558, 2, null, null), (150554, 150558, 3, null, null), (150555, 150558, 4, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150550, 45, -108, 150550, '1'), (150551, 118, -108, 150550, 'Klient indywidualny'), (150552, 181, -108, 150551, 'Imię'), (150553, 181, -108, 150552, 'Nazwisko'), (150554, 45, -108, 150558, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (150550, 57, 150550)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150550, 150550, 57, 150550)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (150551, 150551, 150550, 41, 13, 150551, 0), (150552, 150552, 150550, 41, 13, 150552, 0), (150553, 150553, 150550, 10, null, 150550, 0), (150554, 150554, 150550, 10, null, 150550, 0), (150555, 150555, 150550, 10, null, 150550, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150551, 150551, 40), (150552, 150552, 40), (150553, 150553, 40), (150554, 150554, 40), (150555, 150555, 40)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, FieldTypeEntityId, FieldTypeEntityElementId, TargetEntityElementId, TargetMapping) values (150550, 150550, 150550, 150550, 33, 1, null, 0, 5, null, null, 33, null), (150551, 150551, 150550, 150550, 33, 1, null, 0, 5, null, null, 33, null), (150552, 150551, 150550, 150550, 33, 3, 'DefaultPersonName', 1, 5, -102, 45, 33, 'DefaultPersonName'), (150553, 150551, 150550, 150550, 45, 3, 'GivenName', 2, 5, -103, null, 45, 'GivenName'), (150554, 150552, 150550, 150550, 33, 1, null, 0, 5, null, null, 33, null), (150555, 150552, 150550, 150550, 33, 3, 'DefaultPersonName', 1, 5, -102, 45, 33, 'DefaultPersonName'), (150556, 150552, 150550, 150550, 45, 3, 'FamilyName', 2, 5, -103, null, 45, 'FamilyName')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150550, 150501, 54, 150550, 150550, 0)
go
-- The card's additional actions (menu item 71552, PartyRoleAdditionalActionMenuItemExtension, which adds whether the customer has a phone, e-mail and address): a popover (container 150400) whose buttons call or write to the customer through TelecomAddressSys and EmailAddressSys, then close it.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150202, 150200, 150200, 42, 42, 71552), (150253, 150250, 150250, 42, 42, 71552)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (150202, 150200, 1, null, null, 1), (150253, 150250, 1, null, null, 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150203, 13, -108, 150202, 'Akcje'), (150253, 13, -108, 150253, 'Akcje')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150200, 150202, 6, 150210), (150250, 150253, 6, 150260)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150210, 150210, 150200, 150200, 33, 3, 'Id', 0, 5, 33, 'Id'), (150260, 150260, 150250, 150250, 33, 3, 'Id', 0, 5, 33, 'Id')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (150200, 1, 0, 150400, -1, 7, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150200, 150200, 6, 150202, 150200, 0), (150250, 150200, 6, 150253, 150250, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (150400, 150400, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150400, 150400, 150400, 1, 1, 150400), (150401, 150400, 150400, 3, 3, 150401), (150402, 150400, 150400, 3, 3, 150402)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150400, null, 0, null, null), (150401, 150400, 0, '300px', '50px'), (150402, 150400, 1, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150400, 45, -108, 150400, '1'), (150401, 118, -108, 150400, 'Akcje klienta'), (150402, 13, -108, 150401, 'Zadzwoń'), (150403, 13, -108, 150402, 'Wyślij e-mail')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150401, 150401, 6, 150401), (150402, 150402, 6, 150402)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150401, 150401, 150400, 150400, 41, 3, 'Number', 0, 5, 41, 'Number'), (150402, 150401, 150400, 150400, 33, 3, 'HasDefaultTelecomAddress', 0, 5, 33, 'HasDefaultTelecomAddress'), (150403, 150402, 150400, 150400, 40, 3, 'Email', 0, 5, 40, 'Email'), (150404, 150402, 150400, 150400, 33, 3, 'HasDefaultEmailAddress', 0, 5, 33, 'HasDefaultEmailAddress')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (150401, 150401, 150400, -167, 1), (150402, 150402, 150400, -168, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (150401, 150401, 150400, -167, 'Number', 41, 'Number', 0), (150402, 150402, 150400, -168, 'EmailAddress', 40, 'Email', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, EntityId, EntityOperationMapping, IsOPenedContainerReadOnly) values (150401, 3, 0, null, -1, null, -167, 'Use', 0), (150402, 3, 0, null, -1, null, -168, 'Use', 0), (150403, 4, 2, null, -1, null, null, null, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150401, 150401, 6, 150401, 150400, 0), (150402, 150403, 6, 150401, 150400, 1), (150403, 150402, 6, 150402, 150400, 0), (150404, 150403, 6, 150402, 150400, 1)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandId, ComponentActionCommandConditionTypeId, EntityElementId, Mapping, Value, Ordinal) values (150401, 150401, 1, 33, 'HasDefaultTelecomAddress', '1', 0), (150402, 150403, 1, 33, 'HasDefaultEmailAddress', '1', 0)
go
-- Each button is enabled only where its address exists: the popover's panel loads the customer from the Id it is opened with and sets it as the window's context entity (SetContextEntity, 95); then each button reads its rule (RefreshRuleValues, 96). An enabled rule reads the context entity's getters (RulesManager.getValueFromEntityElement), not the flags the menu item's extension adds to the data, so it reads the same default addresses through the customer's DefaultTelecomAddressId and DefaultEmailAddressId (null without one): 'Zadzwoń' while the phone's id is above 0, 'Wyślij e-mail' while the e-mail's is.
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (150400, 6, '>~@DefaultTelecomAddressId~0'), (150401, 6, '>~@DefaultEmailAddressId~0')
go
insert into frm_RuleSet (RuleSetId, Name) values (150400, 'Klient z telefonem'), (150401, 'Klient z adresem e-mail')
go
insert into frm_RuleElement (RuleElementId, RuleId, Name, RuleElementTypeId, ValueTypeId, ConnectionIsDynamic, IsGlobal) values (150400, 150400, 'DefaultTelecomAddressId', 1, 4, 0, 0), (150401, 150401, 'DefaultEmailAddressId', 1, 4, 0, 0)
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (150400, 150400, 150400), (150401, 150401, 150401)
go
update frm_Component set EnabledRuleSetId = 150400 where ComponentId = 150401
go
update frm_Component set EnabledRuleSetId = 150401 where ComponentId = 150402
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (150400, 150400, 95), (150401, 150401, 96), (150402, 150402, 96)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150403, 150400, 95, 150403)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150405, 150403, 150400, 150400, 33, 3, 'Id', 0, 5, 33, 'Id')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (150403, 150403, 150400, 33, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (150403, 150403, 150400, 33, 'Id', 33, 'Id', 1)
go
-- The card's addresses (list 918, PartyRoleGeoAddressListExtension, repository 96): each row's action button takes the device's location fix as the address's coordinates.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (150206, 150200, 150200, 60, 60, 918, 96), (150256, 150250, 150250, 60, 60, 918, 96)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344004, 13, -108, 150206, 'Adresy klienta'), (344005, 13, -108, 150256, 'Adresy klienta')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150206, 150200, 3, null, null), (150256, 150250, 3, null, null)
go
update frm_ComponentLayout set Height = '300px' where ComponentId in (150201, 150251)
go
update frm_Container set HasComponentWithColumns = 1 where ContainerId in (150200, 150250)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150206, 201, -108, 150206, '1'), (150256, 201, -108, 150256, '1'), (150207, 524, -108, 150206, 'ActionButtonActivity'), (150257, 524, -108, 150256, 'ActionButtonActivity'), (150208, 202, -108, 150206, '78'), (150258, 202, -108, 150256, '78')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (201, 3), (202, 3), (524, 3)
go
-- The addresses' action button icon (MultirowListButtonIcon 202 = 78, read from frm_BinaryData): a plain blue square with the word GPS.
insert into frm_BinaryData (BinaryDataId, Data, Scale) values (78, X'89504E470D0A1A0A0000000D4948445200000050000000500802000000017365FA0000048549444154785EE598DB6F545514877F7FC98878251A4134C6F820467D302126BC494C2480E1C517B150BC001A6281044182C100E51248AC2462A21814D4049996022DB5A12DF426BD536999CEB4A5D34EDBB91C57986458B37FE71C86C2D372E57BFAD65E679F3D679FBDF719443E3CF7BF02AC6C0356B6012BDB80956DC0CA3660651BB0B20D58D906AC6C0356B6012BDB80956DC0CA3660651BB0B20D58D906AC6C0356B6012BDB80956DC0CA3660651BB0B20D58D906AC6C0356B6012BDB80956DC0CA366015CEAB5FD6ED38D5FD576B7C209E9A486532D95C723AD33F92AAED1CAD3C3BB0BAB2E589F5D54E891710D99C373E95EEB8993C5137B4627FF3236BDDBEF2C805CBAADA7E6F8E498F9333997426174FCEF6C6A61A7BC7A570EBC92EA9E5AA20C02A8817375FF8F5CA2DB9CBF090F13B856E8B80B8DC3DF6D2E7179DDAB77634F4C4A6DCA6147CB74180952FCB76378E4CCCBAFD048453EBA683A3FBD6D4820D358542F98913C9923AE51B0E02AC98D72AEA4627D3BA83BE91D4C61F3A657ACB7C935B7C7D5BFD86E31D351D89DC9DE7EF94EB429D7D61F385F2E3EDB7534557DEF55B4FA1C191E80D9D6A1D4CBEB7AF79D167B58FAFAB7E65CBA5B5DFB59DBD16F7ED3104B0622E5D1FD31D47DB124F97DF7D0E9A37B6D7CBEBED485DEBD1CDC9FBA9B332AA42AAB77832BFB9FDB2532BC86FCD3D8600560ECBF75ED1BD0E8FCF3CFBC9796E16822EF768C0CF6FACD55959960AA9997456A7F46C9F3360E570B4BA685EED5453AE4474B947039629AAB37ACD935D40A7F46C9F3360E520734CF7FAF6AEBFB94D38BADCA301AFAB6AD7593DA5CF7724744AE2FAD0E4DE3FFB561E6879EED3FB9B6505C0CA215EBC4E3AF359A77484B429F8C59B7C16ADAF4FDF7D8CB244E9940E59AB6403FFE68F3EDEC9C2012B8774F1CEFBE847519DD5291DA5B4E19055CA7951379DE8949386DB4E85BCE7D246978403560ECE137EE6E3077DC241D1D833FEF2173E8F4B36C5AADA7FC78AF74527DE3FD8C285BE809583F30E2FDDE9FF0EEB365E690396A923CB52E7CDC91FEB875655B6CC0B385AE69199255D579CEC92BDD759BD2564E3E4125FC0CAC159A5B7FDD2C56D2234AA1253734366D94F0DC3FA9A7C9E0D02AC1CDE29DE87E504FF247D1E44424715929A330B8B37B3E9D92CB7F105AC988BFF8CEAABFFDC30EC2C5D91D05185A4C2917EE5D8C35E585251A7AF291F18DCC617B06296D059BAB9FFF60747AFC961787E59544E0E6B0E5DD559EF210D38DF5EBE28F69CE97DF7DBA67C77B203CB76D57A63425FF358CD2097FB0256BEDCD7D792F750077CCF9017D87779F705AC82908FB5D34DB17B7E0FCB127AA629A60B9D067CE520E45CEDD4720C26A6E561706D1060158EEC8A729CAE6E4F0C8E4ECB0D65B239D95AFA4752F26D78E8DCC09AC3579D8D3AF200037EAC2C2A4BE657A7BAE58796392C2702F935F3FFB1C83C17B9FEFBF6A7CA7D56D010C0CA3660651BB0B20D58D906AC6C0356B6012BDB80956DC0CA3660651BB0B20D58D906AC6C0356B6012BDB80956DC0CA3660651BB0B20D58D906AC6C0356B6012BDB80956DC0CA3660651BB0B20D58D906AC6C0356B6012BDBFC07DB9B174CEB353A5E0000000049454E44AE426082', 1)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (150206, 150206, 150200, 10, 150200, 1), (150256, 150256, 150250, 10, 150250, 1)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150206, 150206, 40), (150207, 150206, 118), (150256, 150256, 40), (150257, 150256, 118)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (150206, 150206, 38, 'AddressGeoId', 'AddressGeoId'), (150256, 150256, 38, 'AddressGeoId', 'AddressGeoId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150206, 150206, 61, 150206), (150256, 150256, 61, 150256)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150206, 150206, 150200, 150206, 38, 3, 'AddressGeoId', 0, 1, 38, 'AddressGeoId'), (150207, 150206, 150200, 150200, 33, 1, null, 0, 5, 33, null), (150256, 150256, 150250, 150256, 38, 3, 'AddressGeoId', 0, 1, 38, 'AddressGeoId'), (150257, 150256, 150250, 150250, 33, 1, null, 0, 5, 33, null)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (150200, 'Address', 'Adres', 1), (150201, 'Latitude', 'Szerokość', 1), (150202, 'Longitude', 'Długość', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (150200, -108, 150206), (150250, -108, 150256)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 150206, 150200, -1), (-108, 150256, 150250, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (150200, 150200, -130, 150200, 0, 1, 450, 40, 0, 0, 0), (150201, 150200, -130, 150201, 1, 1, 150, 40, 0, 0, 0), (150202, 150200, -130, 150202, 2, 1, 150, 40, 0, 0, 0), (150250, 150250, -130, 150200, 0, 1, 450, 40, 0, 0, 0), (150251, 150250, -130, 150201, 1, 1, 150, 40, 0, 0, 0), (150252, 150250, -130, 150202, 2, 1, 150, 40, 0, 0, 0)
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
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, FieldTypeEntityId, FieldTypeEntityElementId, TargetEntityElementId, TargetMapping) values (150310, 150302, 150300, 150300, 33, 1, null, 0, 5, null, null, 33, null), (150311, 150302, 150300, 150300, 33, 3, 'DefaultGeographicAddress', 1, 5, -102, 38, 33, 'DefaultGeographicAddress'), (150312, 150302, 150300, 150300, 38, 3, 'DisplayAddress', 2, 5, -103, null, 38, 'DisplayAddress')
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150301, 150301, 150300, 150300, 33, 3, 'DisplayNameText', 0, 5, 33, 'DisplayNameText'), (150303, 150303, 150300, 150300, 33, 3, 'TelecomAddress', 0, 5, 33, 'TelecomAddress'), (150304, 150304, 150300, 150300, 33, 3, 'EMail', 0, 5, 33, 'EMail'), (150305, 150305, 150300, 150300, 33, 3, 'StatusName', 0, 5, 33, 'StatusName')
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
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId, IsIncludedInActionAvailability) values (150000, 'Klient', 1, 150000, 1), (150001, 'Klient indywidualny', 1, 150000, 1)
go
-- Registered identifiers of organizations (party type 150000): NIP and REGON, checked by the NIP (6) and REGON (7) algorithms.
insert or ignore into dbo_AlgorithmDefinition (AlgorithmDefinitionId, AttributeValueTypeId) values (6, 1), (7, 1)
go
insert into dbo_Algorithm (AlgorithmId, AlgorithmDefinitionId, Message) values (150000, 6, 'Niepoprawny NIP.'), (150001, 7, 'Niepoprawny REGON.')
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name, IsSystem) values (-330, 1, 'Wyrażenie walidacji', 1)
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence) values (150004, -330, 273, 6, 1), (150005, -330, 273, 7, 1)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150006, -330, 272, 150000, '^[0-9-]+$'), (150007, -330, 272, 150001, '^[0-9]+$')
go
insert into dbo_RegisteredIdentifierType (RegisteredIdentifierTypeId, Type, RegistrationAuthority) values (150000, 'NIP', 'Urząd skarbowy'), (150001, 'REGON', 'GUS')
go
insert into dbo_RegisteredIdentifierTypeUse (RegisteredIdentifierTypeUseId, EntityId, EntityElementId, RegisteredIdentifierTypeId, ValidationAlgorithmId) values (150000, 30, 150000, 150000, 150000), (150001, 30, 150000, 150001, 150001)
go
insert into dbo_RegisteredIdentifier (RegisteredIdentifierId, PartyId, RegisteredIdentifierTypeId, Identifier, Type, ValidFrom) values (150000, 150001, 150000, '5260250274', 'NIP', '2020-01-01 00:00:00.000')
go
-- The customers' address form: commune (system attribute -110), then street, house number, postal code and city from the geo dictionary, and the location.
insert into dbo_AddressGeoDefinitionElement (AddressGeoDefinitionElementId, AddressGeoDefinitionId, AddressGeoElementId, AddressGeoElementEditModeId, Sequence) values (150005, 150000, 8, 2, 0), (150000, 150000, 1, 3, 1), (150001, 150000, 2, 1, 2), (150002, 150000, 3, 3, 3), (150003, 150000, 4, 3, 4), (150004, 150000, 9, 1, 5)
go
-- The geo dictionary (external data source 1, the one the address form looks for): a zipped SQLite file (geo.db: City, Street, PostalCode) that the replication downloads with multimedia and the app attaches as "geo"; the cities, streets and postal codes stored queries (1371, 1373, 1374) read it.
insert into frm_ExternalDataSource (ExternalDataSourceId, FileType, Mapping, SourceType, Data) values (1, '.zip', 'geo', 'db', X'504b030414000000080029b38e5d9d1babe8d1010000004000000600000067656f2e6462edd9416b13411806e099d9d56d0edd094808c183538a10c1c8a691426fd61821588a9a82a017c7740cc36eb2b29d52e36d8b077f85bfa0b7fe000f92bb376fe2b5b79ee3c599444cd64bc18b8aef03bb3bdfbbcbec97e397ed3ddad146899769369446b44899504aee08410809ece19305ff979a928b05e4569faeda8517be23fc3dbf622f000000000000f01fcb57bca05aabd13c36f245a27a2653cacccf7efb71677baf23f6b6efee74c43c13f5f9b5bb2ff4c8a881cac4ab4c0f653616b11adf14edf47064c68bbb36d1c5fa617a6096eb5d3954c2a8d7e646bec282eada1acd9fcd5a710fcaa49dee2fadbc424b8b5cd48bdbfe4e533f769ab5f29c06d54a85e6ebb34edcd3ee6085b7bb44d48b3b5df4dec58f75b339e35f083fb72700000000000000f80795994fbc6bacfbed895689eebf8965486d729575a70f32197f3c3d72f3bfcf3fb8f9ff2bff641700000000000000f0b7e1fe25e2d19a9df0596ba3116d44a16783920da6ad66a3797b33644b75d4dc0ae9cf3a6a4451733eff9f107ec63ff3895d00000000000000c01f55f52fdb619f5e77d3bedf9b1ca747b21f6b3548cb9ebd512ab9cffa4fb54ad2912c3397b83f06a6debdc9f1e14056e82c59b709bb9fa4999693b707b1fc0e504b0102140314000000080029b38e5d9d1babe8d101000000400000060000000000000000000000a4810000000067656f2e6462504b0506000000000100010034000000f50100000000')
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name, IsSystem) values (-110, 5, 'Gmina', 1)
go
insert into dbo_AttributeEntry (AttributeEntryId, AttributeId, Name, Sequence) values (150010, -110, 'Kraków', 1), (150011, -110, 'Wieliczka', 2)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic, ExternalDataSourceId) values (150010, 1371, 'select CityId, Name from geo.City where CountyId = ifnull(@CountyId, CountyId)', 0, 1), (150011, 1373, 'select StreetId, Name from geo.Street where CountyId = ifnull(@CountyId, CountyId) and PostId = ifnull(@PostId, PostId)', 0, 1), (150012, 1374, 'select PostId, PostalCode from geo.PostalCode where CountyId = ifnull(@CountyId, CountyId)', 0, 1)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (150010, 150010, '@CountyId', 277, 'CountyId', 3, 0, 0, 0), (150011, 150011, '@CountyId', 277, 'CountyId', 3, 0, 0, 0), (150012, 150011, '@PostId', 278, 'PostId', 3, 0, 0, 0), (150013, 150012, '@CountyId', 277, 'CountyId', 3, 0, 0, 0)
go
insert into dbo_PartyRoleTypePossibleAddressType (PartyRoleTypeId, AddressTypeId) values (150000, 1), (150000, 2), (150000, 3), (150000, 4), (150001, 1), (150001, 2), (150001, 3), (150001, 4)
go
-- The other areas' role types, whose customers open the same cards and forms (frm_ContainerBussiness above; each takes address form 150000 where it is defined), take the same address types.
insert into dbo_PartyRoleTypePossibleAddressType (PartyRoleTypeId, AddressTypeId) values (160001, 1), (160001, 2), (160001, 3), (160001, 4), (162600, 1), (162600, 2), (162600, 3), (162600, 4), (170001, 1), (170001, 2), (170001, 3), (170001, 4), (180001, 1), (180001, 2), (180001, 3), (180001, 4), (180002, 1), (180002, 2), (180002, 3), (180002, 4), (181031, 1), (181031, 2), (181031, 3), (181031, 4), (190001, 1), (190001, 2), (190001, 3), (190001, 4), (200001, 1), (200001, 2), (200001, 3), (200001, 4), (210001, 1), (210001, 2), (210001, 3), (210001, 4), (224000, 1), (224000, 2), (224000, 3), (224000, 4), (224001, 1), (224001, 2), (224001, 3), (224001, 4), (229001, 1), (229001, 2), (229001, 3), (229001, 4)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryGeoAddressId, PrimaryTelecomAddressId, PrimaryEmailAddressId, PrimaryShortNameId) values (150000, 150000, 150000, 150000, 150000, 150000, 150004), (150001, 150000, 150001, 150001, 150001, 150001, 150005), (150002, 150000, 150002, 150002, 150002, null, 150006), (150003, 1, 150003, 150003, 150003, null, null)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (150000, 150000, 'Kwiaciarnia Róża', '2020-01-01 00:00:00.000'), (150001, 150001, 'Hurtownia Zorza', '2020-01-01 00:00:00.000'), (150002, 150002, 'Delikatesy Malwa', '2020-01-01 00:00:00.000'), (150004, 150000, 'Róża', '2020-01-01 00:00:00.000'), (150005, 150001, 'Zorza', '2020-01-01 00:00:00.000'), (150006, 150002, 'Malwa', '2020-01-01 00:00:00.000')
go
insert into dbo_PersonName (PersonNameId, PartyId, GivenName, FamilyName, ValidFrom) values (150003, 150003, 'Anna', 'Kowalska', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, Address, PrimaryAddressGeoCity) values (150000, 150000, 150000, 1, 'Kwiaciarnia Róża', 'Róża', 0, 'Kraków, Floriańska 10, 31-019', 'Kraków'), (150001, 150000, 150001, 1, 'Hurtownia Zorza', 'Zorza', 0, 'Wieliczka, Słowackiego 5, 32-020', 'Wieliczka'), (150002, 150000, 150002, 1, 'Delikatesy Malwa', 'Malwa', 0, 'Kraków, Długa 40, 31-146', 'Kraków'), (150003, 150001, 150003, 1, 'Anna Kowalska', 'Anna Kowalska', 0, 'Kraków, Wielicka 2, 30-552', 'Kraków')
go
-- App parameter 91 (the order of a person's names, PersonName.getName) at level 150000: -3000, the given name first, as the seed writes its person customers: each save of the customer form writes a person's role Name and ShortName (PartyRoleRepository ~803-855) from it.
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (150000, 0, 100)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (150091, 5, 'Kolejność imienia i nazwiska')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (91, 150091, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (150091, 91, 150000)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeEntryId, AttributeId, EntityElementId, EntityId) values (150091, -3000, 150091, 150091, 285)
go
insert into dbo_Coordinates (CoordinatesId, Latitude, Longitude, Ratio) values (150000, 50.0633, 19.9393, 1), (150001, 49.9871, 20.0648, 1), (150002, 50.0694, 19.9381, 1), (150003, 50.0385, 19.9600, 1)
go
insert into dbo_AddressGeo (AddressGeoId, Street, HouseNumber, City, PostalCode, Address, CoordinatesId, ValidFrom) values (150000, 'Floriańska', '10', 'Kraków', '31-019', 'Kraków, Floriańska 10, 31-019', 150000, '2020-01-01 00:00:00.000'), (150001, 'Słowackiego', '5', 'Wieliczka', '32-020', 'Wieliczka, Słowackiego 5, 32-020', 150001, '2020-01-01 00:00:00.000'), (150002, 'Długa', '40', 'Kraków', '31-146', 'Kraków, Długa 40, 31-146', 150002, '2020-01-01 00:00:00.000'), (150003, 'Wielicka', '2', 'Kraków', '30-552', 'Kraków, Wielicka 2, 30-552', 150003, '2020-01-01 00:00:00.000')
go
insert into dbo_AddressTelecom (AddressTelecomId, Number, ValidFrom) values (150000, '12 421 10 10', '2020-01-01 00:00:00.000'), (150001, '12 278 20 20', '2020-01-01 00:00:00.000'), (150002, '12 633 30 30', '2020-01-01 00:00:00.000'), (150003, '601 400 400', '2020-01-01 00:00:00.000')
go
insert into dbo_AddressEmail (AddressEmailId, Email, ValidFrom) values (150000, 'roza@kwiaciarnia.example', '2020-01-01 00:00:00.000'), (150001, 'biuro@zorza.example', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (150000, 150000, 38, 150000, 0, 'Siedziba'), (150001, 150001, 38, 150001, 0, 'Siedziba'), (150002, 150002, 38, 150002, 0, 'Siedziba'), (150003, 150003, 38, 150003, 0, 'Dom'), (150004, 150000, 41, 150000, 0, 'Biuro'), (150005, 150001, 41, 150001, 0, 'Biuro'), (150006, 150002, 41, 150002, 0, 'Biuro'), (150007, 150003, 41, 150003, 0, 'Komórka'), (150008, 150000, 40, 150000, 0, 'Biuro'), (150009, 150001, 40, 150001, 0, 'Biuro')
go
-- The labels the address and identifier dialogs offer (dbo_UseMode by the address's or identifier's entity: 38 geo, 40 e-mail, 41 telecom, 42 web, 53 registered identifier), as the rows above use them.
insert into dbo_UseMode (UseModeId, EntityId, Name) values (150000, 38, 'Siedziba'), (150001, 41, 'Biuro'), (150002, 41, 'Komórka'), (150003, 40, 'Biuro'), (150004, 53, 'NIP'), (150005, 53, 'REGON'), (150006, 38, 'Dom'), (150007, 42, 'Firmowa'), (150008, 42, 'Sklep internetowy')
go
-- Lack of activity: a visit definition (at geo addresses, so that the nearby map narrows its customers by its availability) and a visit done three days ago at Kwiaciarnia Róża (status marker 2: done).
insert into dbo_ActionDefinitionAvailability (ActionDefinitionAvailabilityId, Name, SatisfyConditions) values (150000, 'Zawsze', 1)
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, Name, ShortName, ActionDefinitionAvailabilityId, Sequence, StatusId, AddressTypeEntityId) values (150000, 'Wizyta handlowa', 'Wizyta', 150000, 1, 150000, 38)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (150000, 'Zrealizowana', null)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (150000, 150000, 2)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, DateCreated, DateInitiated, Subject) values (150000, 150000, 150000, 150000, 1, strftime('%Y-%m-%d %H:%M:%f', 'now', '-3 days'), strftime('%Y-%m-%d %H:%M:%f', 'now', '-3 days'), 'Wizyta')
go
-- Cukiernia Wanilia, whose only activity is a visit done two days ago (Kwiaciarnia Róża also has a visit planned in 14-app.sql): the customer the lack-of-activity filter drops.
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (304001, 150000, 304001, 304002, 304001)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (304001, 304001, 'Cukiernia Wanilia', '2020-01-01 00:00:00.000'), (304002, 304001, 'Wanilia', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity) values (304001, 150000, 304001, 1, 'Cukiernia Wanilia', 'Wanilia', 0, 'Kraków')
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of Cukiernia Wanilia, with the city that the role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, City, Address, ValidFrom) values (304001, 'Kraków', 'Kraków', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (304001, 304001, 38, 304001, 0, 'Siedziba')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, DateCreated, DateInitiated, Subject) values (304001, 150000, 150000, 304001, 1, strftime('%Y-%m-%d %H:%M:%f', 'now', '-2 days'), strftime('%Y-%m-%d %H:%M:%f', 'now', '-2 days'), 'Wizyta')
go
-- Action schema: visits required this month for organization customers, with what each has done.
insert into dbo_TimePeriodType (TimePeriodTypeId, Name) values (150000, 'Miesiąc')
go
insert into dbo_TimePeriod (TimePeriodId, TimePeriodTypeId, Name, StartDate, EndDate, State) values (150000, 150000, 'Bieżący miesiąc', strftime('%Y-%m-%d 00:00:00.000', 'now', 'start of month'), strftime('%Y-%m-%d 23:59:59.000', 'now', 'start of month', '+1 month', '-1 day'), 1)
go
insert into dbo_ActionSchemaType (ActionSchemaTypeId, Name, PartyRoletypeId, TimePeriodTypeId) values (150000, 'Wizyty w miesiącu', 150000, 150000)
go
insert into dbo_ActionSchemaExecution (PartyRoleId, TimePeriodId, ActionSchemaTypeId, RequiredQuantity, PlannedQuantity, ExecutedQuantity, RequiredQuantityInTime) values (150000, 150000, 150000, 2, 2, 1, 1), (150001, 150000, 150000, 2, 1, 2, 2), (150002, 150000, 150000, 1, 0, 0, 1)
go
-- Customer attributes: segment and sales channel (one of many), assortment (many of many), assigned to both customer role types, with the customers' values.
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (150000, 5, 'Segment'), (150001, 5, 'Kanał sprzedaży'), (150002, 6, 'Asortyment')
go
insert into dbo_AttributeEntry (AttributeEntryId, AttributeId, Name, Sequence) values (150000, 150000, 'A', 1), (150001, 150000, 'B', 2), (150002, 150000, 'C', 3), (150003, 150001, 'Tradycyjny', 1), (150004, 150001, 'Nowoczesny', 2), (150005, 150002, 'Pieczywo', 1), (150006, 150002, 'Słodycze', 2), (150007, 150002, 'Napoje', 3)
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence) values (150000, 150000, 34, 150000, 1), (150001, 150001, 34, 150000, 2), (150002, 150000, 34, 150001, 1), (150003, 150001, 34, 150001, 2), (150006, 150002, 34, 150000, 3)
go
-- Attribute entries (repository 70) are chosen by their id.
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (150020, 70, 'AttributeEntryId')
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, AttributeEntryId) values (150000, 150000, 33, 150000, 150000), (150001, 150000, 33, 150001, 150001), (150002, 150000, 33, 150002, 150000), (150003, 150001, 33, 150000, 150003), (150004, 150001, 33, 150001, 150004), (150005, 150001, 33, 150002, 150004)
go
-- Relationships on the organization card: the customer's suppliers (relation list 863, repository 150610) and "Dodaj dostawcę" (menu item 14515, RelationListAddMenuExtension), which creates a relationship of type 150000 (the card's customer as client, direction 0) and opens the relationship form (container 150600).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (150610, 150200, 150200, 60, 60, 863, 150610, 36), (150611, 150200, 150200, 42, 42, 14515, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344006, 13, -108, 150610, 'Dostawcy klienta')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (150610, 150200, 4, null, '200px', null), (150611, 150200, 5, null, null, 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150610, 13, -108, 150611, 'Dodaj dostawcę')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (150610, 150610, 'select prs.PartyRelationshipId, s.Name, t.SupplierSideName as TypeName from dbo_PartyRelationship prs join dbo_PartyRole s on s.PartyRoleId = prs.SupplierRoleId join dbo_PartyRelationshipType t on t.PartyRelationshipTypeId = prs.PartyRelationshipTypeId where prs.ClientRoleId = @PartyRoleId order by s.Name', 0), (150611, 40, 'select pr.PartyRoleId as Id, pr.Name from dbo_PartyRole pr join dbo_PartyRelationshipConstraint prsc on prsc.PartyRelationshipTypeId = @PartyRelationshipTypeId and pr.PartyRoleId <> @FirstPartyRoleId and (@Direction = 0 and prsc.ClientRoleTypeId = @FirstRoleTypeId and prsc.SupplierRoleTypeId = pr.PartyRoleTypeId or @Direction = 1 and prsc.SupplierRoleTypeId = @FirstRoleTypeId and prsc.ClientRoleTypeId = pr.PartyRoleTypeId) order by pr.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (150610, 150610, '@PartyRoleId', 33, 'Id', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (150610, 150610, 'PartyRelationshipId'), (150611, 40, 'Id')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (150610, 150610, 150200, 10, 150210, 2)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150610, 150610, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (150610, 'Name', 'Dostawca', 1), (150611, 'TypeName', 'Relacja', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (150610, -108, 150610)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 150610, 150610, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (150610, 150610, -130, 150610, 0, 1, 450, 40, 0, 0, 0), (150611, 150610, -130, 150611, 1, 1, 300, 40, 0, 0, 0)
go
-- The organization card holds more than a screen: its details, addresses and suppliers sit in a vertical scroll panel (304000).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (304000, 150200, 150200, 8, 8, 304000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (304000, 150200, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (304000, 45, -108, 304000, '1')
go
update frm_ComponentLayout set ParentComponentId = 304000 where ComponentId in (150201, 150206, 150610)
go
update frm_ComponentLayout set Height = '250px' where ComponentId = 150206
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150611, 150611, 6, 150611)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150611, 150611, 150200, 150200, 33, 3, 'Id', 0, 5, 33, 'Id')
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, Value, FieldTypeId) values (150610, 150611, 150200, 36, 'TypeId', '150000', 3), (150611, 150611, 150200, 36, 'Direction', '0', 3)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (150611, 150611, 150200, 36, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (150610, 150611, 150200, 36, 'TypeId', 36, 'TypeId', 0), (150611, 150611, 150200, 36, 'FirstPartyRoleId', 33, 'Id', 0), (150612, 150611, 150200, 36, 'Direction', 36, 'Direction', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (150600, 1, 0, 150600, -1, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150611, 150600, 6, 150611, 150200, 0)
go
-- A customer's status: the customer form's status combo box (304040) lists the statuses of the customer's role type workflow (1 'Aktywny', 304040 'Zawieszony') and is bound to the customer's StatusId; saving a changed status writes its PartyRoleStatusLog (PartyRoleRepository.updateEntity), which the card lists (304041) under the suppliers.
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (304040, 'Zawieszony', 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (304040, 150500, 150500, 24, 24, 304040, 304040, 1, -103, 'StatusId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (304040, 150508, 9, null, '110px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (304040, 87, -108, 304040, 'Name'), (304041, 88, -108, 304040, 'Id'), (304042, 181, -108, 304040, 'Status')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (304040, 10, 304040)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304040, 304040, 10, 304040)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304040, 304040, 150500, 150500, 33, 3, 'PartyRoleTypeId', 0, 5, 33, 'PartyRoleTypeId')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (304040, 304040, 'select s.StatusId as Id, s.Name from dbo_Status s join dbo_PartyRoleType t on t.StatusWorkflowDefinitionId = s.StatusWorkflowDefinitionId where t.PartyRoleTypeId = @PartyRoleTypeId order by s.StatusId', 0), (304041, 304041, 'select l.PartyRoleStatusLogId, strftime(''%Y-%m-%d %H:%M'', l.ChangeDate) as ChangeDate, si.Name as InitialStatus, sf.Name as FinalStatus from dbo_PartyRoleStatusLog l left join dbo_Status si on si.StatusId = l.InitialStatusId left join dbo_Status sf on sf.StatusId = l.FinalStatusId where l.PartyRoleId = @PartyRoleId order by l.ChangeDate desc', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (304040, 304040, '@PartyRoleTypeId', 33, 'PartyRoleTypeId', 3, 0, 0, 0), (304041, 304041, '@PartyRoleId', 33, 'Id', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (304040, 304040, 'Id'), (304041, 304041, 'PartyRoleStatusLogId')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (304041, 150200, 150200, 60, 60, 304041, 304041, 33)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344092, 13, -108, 304041, 'Historia statusu klienta')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (304041, 304000, 5, null, '200px')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (304041, 304041, 150200, 10, 150210, 3)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (304041, 304041, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (304041, 'ChangeDate', 'Data zmiany', 1), (304042, 'InitialStatus', 'Poprzedni status', 1), (304043, 'FinalStatus', 'Status', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (304041, -108, 304041)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 304041, 304041, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (304041, 304041, -130, 304041, 0, 1, 300, 40, 0, 0, 0), (304042, 304041, -130, 304042, 1, 1, 300, 40, 0, 0, 0), (304043, 304041, -130, 304043, 2, 1, 300, 40, 0, 0, 0)
go
-- Additional facts of a customer: the organization card's 'Dodaj fakt' creates an AdditionalFactInstance of definition 'Ekspozycja konkurencji' (304050) concerning the card's customer (entity 33) and opens the fact form (container 304050), whose attribute bag shows the definition's attributes (assigned to entity 249, AdditionalFactDefinition): the competitor's brand and the number of shelves (at most 20); the card lists the customer's facts (304054) when it opens and, since a saved AdditionalFactInstance announces no refresh (it keeps TouchPersistanceEntityElement.getRefreshElement's null), again when the fact form closes saved, which ends the command run of 'Dodaj fakt' (304053) and refreshes its click's observers.
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (304051, 1, 'Marka konkurencji'), (304052, 2, 'Liczba półek')
go
insert into dbo_AdditionalFactDefinition (AdditionalFactDefinitionId, Name, MainAttributeId, ManualMode) values (304050, 'Ekspozycja konkurencji', 304051, 1)
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence, MaximumValue) values (304051, 304051, 249, 304050, 1, null), (304052, 304052, 249, 304050, 2, '20')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (304053, 150200, 150200, 42, 42, 304053, null, null), (304054, 150200, 150200, 60, 60, 304054, 304054, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344093, 13, -108, 304054, 'Fakty dodatkowe klienta')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (304053, 150200, 6, null, null, 1), (304054, 304000, 6, null, '200px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (304053, 13, -108, 304053, 'Dodaj fakt')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304053, 304053, 6, 304053)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304053, 304053, 150200, 150200, 33, 3, 'Id', 0, 5, 33, 'Id')
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, Value, FieldTypeId) values (304053, 304053, 150200, 248, 'AdditionalFactDefinitionId', '304050', 3), (304054, 304053, 150200, 248, 'ConcernsEntityId', '33', 3)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (304053, 304053, 150200, 248, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (304053, 304053, 150200, 248, 'AdditionalFactDefinitionId', 248, 'AdditionalFactDefinitionId', 0), (304054, 304053, 150200, 248, 'ConcernsEntityId', 248, 'ConcernsEntityId', 0), (304055, 304053, 150200, 248, 'ConcernsEntityElementId', 33, 'Id', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (304050, 1, 0, 304050, -1, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (304053, 304050, 6, 304053, 150200, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (304050, 304050, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (304050, 304050, 304050, 144, 144, 304050), (304055, 304050, 304050, 8, 8, 304055), (304056, 304050, 304050, 131, 131, 304056)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344210, 1, -108, 304050, '-15064012')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (304050, null, 0, null, null), (304055, 304050, 0, null, null), (304056, 304055, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (304050, 45, -108, 304050, '1'), (304051, 118, -108, 304050, 'Fakt dodatkowy'), (304052, 45, -108, 304055, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (304050, 57, 304050)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304050, 304050, 57, 304050)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Level, DataProvidedSourceTypeId, TargetEntityElementId) values (304050, 304050, 304050, 304050, 248, 1, 0, 5, 248)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (304056, 304056, 304050, 88, null, 304050, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (304056, 304056, 40)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (304050, 150501, 54, 304050, 304050, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (304054, 304054, 'select afi.AdditionalFactInstanceId, afd.Name, b.Value as Brand, n.Value as Shelves from dbo_AdditionalFactInstance afi join dbo_AdditionalFactDefinition afd on afd.AdditionalFactDefinitionId = afi.AdditionalFactDefinitionId left join dbo_AttributeValue b on b.EntityId = 248 and b.EntityElementId = afi.AdditionalFactInstanceId and b.AttributeId = 304051 left join dbo_AttributeValue n on n.EntityId = 248 and n.EntityElementId = afi.AdditionalFactInstanceId and n.AttributeId = 304052 where afi.ConcernsEntityId = 33 and afi.ConcernsEntityElementId = @PartyRoleId order by afi.CreateDate', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (304054, 304054, '@PartyRoleId', 33, 'Id', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (304054, 304054, 'AdditionalFactInstanceId')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (304054, 304054, 150200, 10, 150210, 4)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (304054, 304054, 10)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (304057, 304054, 304053, 10, 150210, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (304057, 304057, 6)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (304054, 'Name', 'Fakt', 1), (304055, 'Brand', 'Marka konkurencji', 1), (304056, 'Shelves', 'Liczba półek', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (304054, -108, 304054)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 304054, 304054, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (304054, 304054, -130, 304054, 0, 1, 350, 40, 0, 0, 0), (304055, 304054, -130, 304055, 1, 1, 350, 40, 0, 0, 0), (304056, 304054, -130, 304056, 2, 1, 150, 40, 0, 0, 0)
go
-- The relationship form (container 150600): a validation panel that persists the relationship on save, with the supplier combo box (2788, SelectPartyRoleForRelationshipListExtension) bound to its SecondPartyRoleId.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (150600, 150600, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (150600, 150600, 150600, 144, 144, 150600, null), (150602, 150600, 150600, 8, 8, 150602, null), (150601, 150600, 150600, 24, 24, 2788, 40)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344206, 1, -108, 150600, '-15064012')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150600, null, 0, null, null), (150602, 150600, 0, null, null), (150601, 150602, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150600, 45, -108, 150600, '1'), (150601, 118, -108, 150600, 'Dostawca klienta'), (150602, 45, -108, 150602, '1'), (150603, 181, -108, 150601, 'Dostawca'), (150604, 87, -108, 150601, 'Name'), (150605, 88, -108, 150601, 'Id')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (150600, 57, 150600), (150601, 10, 150601)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150600, 150600, 57, 150600)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (150601, 150601, 150600, 41, 26, 150601, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150601, 150601, 40)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, FieldTypeEntityId, FieldTypeEntityElementId, TargetEntityElementId, TargetMapping) values (150600, 150600, 150600, 150600, 36, 1, null, 0, 5, null, null, 36, null), (150601, 150601, 150600, 150600, 36, 1, null, 0, 5, null, null, 36, null), (150602, 150601, 150600, 150600, 36, 3, 'SecondPartyRoleId', 1, 5, -103, null, 36, 'SecondPartyRoleId')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150600, 150501, 54, 150600, 150600, 0)
go
-- The supplier combo box lists the party roles that dbo_PartyRelationshipConstraint allows on the other side of the relationship (repository 40, RepositoryPartyRelationshipConstraint, read as PartyRoleRepository's constraint queries read it): its refresh takes the relationship's type, direction and first role type, and leaves out the first role (the card's customer).
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304010, 150601, 10, 304010)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304010, 304010, 150600, 150600, 36, 3, 'TypeId', 0, 5, 36, 'TypeId'), (304011, 304010, 150600, 150600, 36, 3, 'Direction', 0, 5, 36, 'Direction'), (304012, 304010, 150600, 150600, 36, 3, 'FirstPartyRoleTypeId', 0, 5, 36, 'FirstPartyRoleTypeId'), (304013, 304010, 150600, 150600, 36, 3, 'FirstPartyRoleId', 0, 5, 36, 'FirstPartyRoleId')
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (304010, 150611, '@PartyRelationshipTypeId', 36, 'TypeId', 3, 0, 0, 0), (304011, 150611, '@Direction', 36, 'Direction', 3, 0, 0, 0), (304012, 150611, '@FirstRoleTypeId', 36, 'FirstPartyRoleTypeId', 3, 0, 0, 0), (304013, 150611, '@FirstPartyRoleId', 36, 'FirstPartyRoleId', 3, 0, 0, 0)
go
-- Relationship type 150000: a customer's supplier (one supplier may serve many clients; stereotype 2, so no owner follows from it); Hurtownia Zorza supplies Delikatesy Malwa. A customer on the route (role type 229001, 22-maps.sql) takes a supplier of type 150000 as well.
insert into dbo_PartyRelationshipType (PartyRelationshipTypeId, Name, ClientSideName, SupplierSideName, ClientSideMultiplicityId, SupplierSideMultiplicityId, PartyRelationshipStereotypeId) values (150000, 'Dostawca', 'Odbiorca', 'Dostawca', 1, 1, 2)
go
insert into dbo_PartyRelationshipConstraint (PartyRelationshipTypeId, SupplierRoleTypeId, ClientRoleTypeId) values (150000, 150000, 150000), (150000, 150000, 229001)
go
insert into dbo_PartyRelationship (PartyRelationshipId, PartyRelationshipTypeId, ClientRoleId, SupplierRoleId) values (150000, 150000, 150002, 150001)
go
-- Owners: the customer form's attendant (196, PartyRoleOwnerBagListView): one combo box per attendant owner type of the customer's role type, listing the employees (repository 811); a new customer gets the user as its attendant (the owner type is primary and its availability 150000 always holds).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150509, 150500, 150500, 196, 196, 150509)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150509, 150508, 7, null, null)
go
update frm_Container set HasComponentWithColumns = 1 where ContainerId = 150500
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (150509, 150509, 150500, 10, null, 150500, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (150509, 150509, 40)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (150509, 'Name', 'Pracownik', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (150509, -108, 150509)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 150509, 150509, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (150509, 150509, -130, 150509, 0, 1, 400, 40, 0, 0, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (150509, 811, 'select pr.PartyRoleId, pr.Name from dbo_PartyRole pr where @PartyRoleOwnerStereotypeId = 1 and pr.PartyRoleTypeId = 11 or @PartyRoleOwnerStereotypeId = 2 and pr.PartyRoleId <> @PartyRoleId and pr.PartyRoleTypeId in (select prsc.SupplierRoleTypeId from dbo_PartyRoleOwnerType prot join dbo_PartyRelationshipConstraint prsc on prsc.PartyRelationshipTypeId = prot.PartyRoleTypeRelationshipId and prsc.ClientRoleTypeId = prot.PartyRoleTypeId where prot.PartyRoleOwnerTypeId = @PartyRoleOwnerTypeId) order by pr.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (304030, 150509, '@PartyRoleOwnerStereotypeId', 750, 'PartyRoleOwnerStereotypeId', 3, 0, 0, 0), (304031, 150509, '@PartyRoleId', 33, 'Id', 3, 0, 0, 0), (304032, 150509, '@PartyRoleOwnerTypeId', 565, 'Id', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (150509, 811, 'PartyRoleId')
go
insert into dbo_PartyRoleOwnerDefinition (PartyRoleOwnerDefinitionId, PartyRoleOwnerStereotypeId) values (150000, 1)
go
insert into dbo_PartyRoleOwnerType (PartyRoleOwnerTypeId, PartyRoleOwnerDefinitionId, PartyRoleTypeId, Name, ActionDefinitionAvailabilityId, IsPrimary, AutoUpdateAssignment, AutoUpdateOwner, AllowRelationshipDelete, HistoryLogMode) values (150000, 150000, 150000, 'Opiekun', 150000, 1, 0, 0, 0, 0)
go
-- The payer: the customer form's payer (264, PartyRoleOwnerBagListView of the payer stereotype 2), optional, offers the customers that relationship type 'Płatnik' (304030) allows as its supplier side; saving the owner writes that relationship (AutoUpdateAssignment) through PartyRoleRepository.insertOrUpdateUserRelationship, which reads the constraint. Delikatesy Malwa pays for Hurtownia Zorza already.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (304030, 150500, 150500, 264, 264, 304030)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (304030, 150508, 8, null, null)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (304030, 304030, 150500, 10, null, 150500, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (304030, 304030, 40)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (304030, -108, 304030)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 304030, 304030, -1)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (441001, 'Name', 'Płatnik', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (304030, 304030, -130, 441001, 0, 1, 400, 40, 0, 0, 0)
go
insert into dbo_PartyRelationshipType (PartyRelationshipTypeId, Name, ClientSideName, SupplierSideName, ClientSideMultiplicityId, SupplierSideMultiplicityId, PartyRelationshipStereotypeId) values (304030, 'Płatnik', 'Płaci za', 'Płatnik', 1, 1, 2)
go
insert into dbo_PartyRelationshipConstraint (PartyRelationshipTypeId, SupplierRoleTypeId, ClientRoleTypeId) values (304030, 150000, 150000)
go
insert into dbo_PartyRoleOwnerDefinition (PartyRoleOwnerDefinitionId, PartyRoleOwnerStereotypeId) values (304030, 2)
go
insert into dbo_PartyRoleOwnerType (PartyRoleOwnerTypeId, PartyRoleOwnerDefinitionId, PartyRoleTypeId, Name, ActionDefinitionAvailabilityId, IsPrimary, AutoUpdateAssignment, AutoUpdateOwner, AllowRelationshipDelete, HistoryLogMode, PartyRoleTypeRelationshipId, RequiredRuleSetId) values (304030, 304030, 150000, 'Płatnik', 150000, 0, 1, 0, 0, 0, 304030, 304031)
go
-- A payer is optional: the owner type's required rule set (304031) is false.
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (304031, 6, '0')
go
insert into frm_RuleSet (RuleSetId, Name) values (304031, 'Nigdy')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (304031, 304031, 304031)
go
insert into dbo_PartyRoleOwner (PartyRoleOwnerId, PartyRoleId, PartyRoleOwnerTypeId, AppUserId, ChangeDate) values (304030, 150001, 304030, 150002, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRelationship (PartyRelationshipId, PartyRelationshipTypeId, ClientRoleId, SupplierRoleId) values (304030, 304030, 150001, 150002)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (150010, 1, 150010)
go
insert into dbo_PersonName (PersonNameId, PartyId, GivenName, FamilyName, ValidFrom) values (150010, 150010, 'Marek', 'Wierzba', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (150010, 11, 150010, 1, 'Marek Wierzba', 'MW', 0)
go
-- Customers near me: "W pobliżu" on the customer list makes a NearbyClients entity (radius 3000 m, at most 10 customers, until the user chooses others; the role types of this area's customers, which the query's /*#typeWhere#*/ keeps) for the map window (container 150700); the window's panel (65791, NearbyClientsMapExtension) holds the map (7086, NearbyClientsMapControlExtension) over repository 292 (NearbyClientsRepository), which lists the customers within the radius of the device's location.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (150007, 150000, 150000, 42, 42, 150007)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (150007, 150000, 3, null, null, 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150700, 13, -108, 150007, 'W pobliżu')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150700, 150007, 6, 150700)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, Value, FieldTypeId) values (150700, 150700, 150000, -196, 'Area', '3000', 3), (150701, 150700, 150000, -196, 'Amount', '10', 3), (150702, 150700, 150000, -196, 'PartyRoleTypeIds', '150000,150001', 1)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (150700, 150700, 150000, -196, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (150700, 150700, 150000, -196, 'Area', -196, 'Area', 0), (150701, 150700, 150000, -196, 'Amount', -196, 'Amount', 0), (150702, 150700, 150000, -196, 'PartyRoleTypeIds', -196, 'PartyRoleTypeIds', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (150700, 1, 0, 150700, -1, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (150700, 150700, 6, 150007, 150000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (150700, 150700, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (150700, 150700, 150700, 1, 1, 65791, null), (150701, 150700, 150700, 124, 124, 7086, 292)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (150700, null, 0, null, null), (150701, 150700, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (150701, 45, -108, 150700, '1'), (150702, 118, -108, 150700, 'Klienci w pobliżu')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (150700, 10, 150701)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (150701, 150701, 10, 150701)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (150700, 150701, 150700, 150700, -196, 1, null, 0, 5, -196, null), (150701, 150701, 150700, 150700, -196, 3, 'Area', 0, 5, -196, 'Area'), (150702, 150701, 150700, 150700, -196, 3, 'Amount', 0, 5, -196, 'Amount')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (150700, 'Name', 'Nazwa', 1), (150701, 'Address', 'Adres', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (150700, -108, 150701)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 150701, 150700, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (150700, 150700, -130, 150700, 0, 1, 400, 40, 0, 0, 0), (150701, 150700, -130, 150701, 1, 1, 400, 40, 0, 0, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (150700, 292, 'select * from (select pr.PartyRoleId as Id, pr.Name, pr.Address, c.Latitude, c.Longitude, 1 as ClientType, 0 as Visited, 0 as IsVisitPending, 0 as IsVisitCanceled, 0 as IsSuggestedRAO, 0 as IsCommunicationOnRoute, null as CommunicationId, null as CommunicationPlannedStart, null as RowStyleId, ((c.Latitude - @Latitude) * @LatitudeDegreeLength) * ((c.Latitude - @Latitude) * @LatitudeDegreeLength) + ((c.Longitude - @Longitude) * @LongitudeDegreeLength) * ((c.Longitude - @Longitude) * @LongitudeDegreeLength) as Distance2 from dbo_PartyRole pr join dbo_Party p on p.PartyId = pr.PartyId join dbo_AddressGeo g on g.AddressGeoId = p.PrimaryGeoAddressId join dbo_Coordinates c on c.CoordinatesId = g.CoordinatesId where pr.PartyRoleTypeId <> 11 /*#typeWhere#*/) where Distance2 <= @Area * @Area order by Distance2 limit cast(@Amount as integer)', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (150700, 150700, '@Latitude', -195, 'Latitude', 2, 0, 0, 0), (150701, 150700, '@Longitude', -195, 'Longitude', 2, 0, 0, 0), (150702, 150700, '@LatitudeDegreeLength', -195, 'LatitudeDegreeLength', 2, 0, 0, 0), (150703, 150700, '@LongitudeDegreeLength', -195, 'LongitudeDegreeLength', 2, 0, 0, 0), (150704, 150700, '@Area', -196, 'Area', 3, 0, 0, 0), (150705, 150700, '@Amount', -196, 'Amount', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (150700, 292, 'Id')
go
-- The nearby radius and count: 'W pobliżu' opens, with its NearbyClients entity, a popover (container 304060) whose combo boxes choose the entity's radius (Area, over repository 290, NearbyClientsDistance) and count (Amount, over repository 291); 'Pokaż' closes the popover and opens the nearby map with that entity.
update frm_Command set ContainerBaseId = 304060, ContainerOpenTypeId = 7 where CommandId = 150700
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (304060, 304060, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (304060, 304060, 304060, 1, 1, 304060, null, 0, null, null), (304061, 304060, 304060, 24, 24, 304061, 290, 1, -103, 'Area'), (304062, 304060, 304060, 24, 24, 304062, 291, 1, -103, 'Amount'), (304063, 304060, 304060, 3, 3, 304063, null, 0, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (304060, null, 0, null, null), (304061, 304060, 0, '400px', '110px'), (304062, 304060, 1, '400px', '110px'), (304063, 304060, 2, '400px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (304060, 45, -108, 304060, '1'), (304061, 118, -108, 304060, 'Klienci w pobliżu'), (304062, 87, -108, 304061, 'Name'), (304063, 88, -108, 304061, 'Id'), (304064, 181, -108, 304061, 'Promień'), (304065, 87, -108, 304062, 'Name'), (304066, 88, -108, 304062, 'Id'), (304067, 181, -108, 304062, 'Liczba klientów'), (304068, 13, -108, 304063, 'Pokaż')
go
-- Its panel has the windows' dark background (#1A2434), on which the combo boxes' labels are drawn in white (ComboBox style's headerTextColor).
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344200, 1, -108, 304060, '-15064012')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (1, 3)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (304060, 57, 304060), (304061, 10, 304061), (304062, 10, 304062)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (304061, 290, 'select 1000 as Id, ''1 km'' as Name union all select 3000, ''3 km'' union all select 5000, ''5 km'' union all select 10000, ''10 km''', 0), (304062, 291, 'select 5 as Id, ''5'' as Name union all select 10, ''10'' union all select 20, ''20''', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (304061, 290, 'Id'), (304062, 291, 'Id')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304060, 304060, 57, 304060), (304063, 304063, 6, 304063)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304060, 304060, 304060, 304060, -196, 1, null, 0, 5, -196, null), (304063, 304063, 304060, 304060, -196, 1, null, 0, 5, -196, null)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (304063, 1, 0, 150700, -1, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (304063, 304063, 6, 304063, 304060, 1), (304064, 150403, 6, 304063, 304060, 0)
go
-- The nearby map's warning bar (no fix good enough before the GPS timeout) has a button that asks for a new fix: its icon (binary 1248) is a plain orange square.
insert or ignore into frm_BinaryData (BinaryDataId, Data, Scale) values (1248, X'89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf0000001f4944415478da637856a74415c4306ad0a841a3068d1a346ad0a841036f100021eb6daed48647f90000000049454e44ae426082', 1)
go
-- A tap on a customer's point of the nearby map (its ActionButtonClick) opens the point's details (container 304070) in the map's popup (InContainerNoDuplicate, hosted by the map): the panel (OriginalId 65249, MapPointDetailsExtension; the name's label in dark text, attribute 2) counts the customer's visits of the map's period and shows 'Dodaj wizytę' (66158: creates a visit of definition 160001 for the customer and opens the visit wizard 160100) when there is none, the visit icon (126532) for one, 'Wizyty (n)' (66979) for more; both show the customer's visits of the period (container 304075). Icons: a plain green 160x160 square with the words 'Dodaj wizytę' (add) and a plain blue one with the word 'Wizyta' (the visit), each filling its 80px button.
insert into frm_BinaryData (BinaryDataId, Data, Scale) values (304070, X'89504E470D0A1A0A0000000D49484452000000A0000000A0080200000004ADF07A000010C349444154785EED9DF97F14451AC6F72F1ADD5DD155914B0414501110F10051014505445011445D7683BA22B020A8289000E1947013AE04929890841B0249B892C94D4292C9353926A97DAD3265E77DAB7BBA9349265BD4F3F9FE32334FBDDDD3CF747755F74CCD5F7C1B1E3368CC5FE853069D30016B8E0958734CC09A6302D61C13B0E6988035C704AC392660CD31016B8E0958734CC09A6302D61C13B0E6988035C704AC392660CD31016B8E0958734CC09A6302D61C13B0E6988035C704AC392660CD31016B8E0958734CC09A6302D61C13B0E6988035C704AC392660CD31016B8E0958734CC09A6302D61C13B01AA612B54516BC3C2E6AF3444F03C6ABC3D5C13A5ADB5B9BDA82B5CD81A2BA929CAADC53FEB42D393BBE485BF6FC9E9769917E087E4B5CD41659F0F2B8A8CD13BD12B0B30A02FE15D9DFFF63F393B45AFF01AF3417B54516BC3C2E6AF344140216AA0ED6CC4F5A4C0BF613F0EA72515B64C1CBE3A2364F442D60A1B8ABDB1FDC3890968D3A7845B9A82DB2E0E571519B27A21C30E319D3B25107AF2517B54516BC3C2E6AF344AF042C5E7A60C3E38F6D19316AE7F8D9273EDA7465EBBD6035F6750A3A5FB47274C1ABC8456DFD9F5E0C18312076C8AAB3EB42ED21EC66AC25D4FAD48EE76913CAB83DAF40072DC5FF5B61C05FD35C0BD5A0A35E18284A2DCA587976DD848429B48992BF6F1ABC243526A324EB6E636573A805BAFA270A4ECD4C9C230D7815B9681D6048FCE8B78EBCFFF599957BF20E9C2BBF082B53D7520FEFA8BDA33DD05257525F9A597AF697CB9BA71F990D9F78DABCB7E9BB80053312E7B4B5B7E1068CEDCA4DA0662B2FED9B0629E26644E9C59993F7BF419B5B199FF0DA8DEA5BB825575A71C6E35B46F8BCBC2F6CB2D7EDDA8259C7E6D10ACEA5A8CD137D1D30001F76DC8031487D70FC33D42C88C9580E036BDCC646E05C96B19C1611C03100767DDCC6A26B55B98FC40DC3CF72D16A3E9B2D60A70ED6B1327B2D2DE2508ADA3C118580FFB66950697D196EC3D8C7A73EA766E09BCC55D8EA425F9D59414B0D881D0A47636C253A74EB287E8A8B16F4D96C010741C6EF1E9F4FEBD895A2364F44216060DD855F701BC6F6E61FA2CE698767C1C90C5B5D085ABD7EE81D54EDE74B71D8E74574F57C9D5BE0CADD9CEFB2D7BC71F8DD27B73FFB70DC3038C743AF6241F2673955B95D6BFCAE82805F793EC63E2E6AF34474027EF3C87BB80D63B02DA8F3D2DDABD8C758535B10BA5A2377BE00DB71C48EE79767AD696C6DC226C6A0ADB514ECBEF52DF5D8C4585943C50727173EBA79F8A39B9F9A97F46979430576748AAE1E0067FD897B6D3B77B086D0F3C285187BFBE807D48C4D5CD4E689E8040C9F6EDC86B1D286726483DD179BF8AE093B0A72C233CA1D1D2A48CFC2D35FE097190BB605C7EC7ED15A6ACCEE49F024F671A185BA04FAD8B81063306EA44E6CE2A2364F442760D899701BC69A43CDC806A30B6C62ECC0CD23B42070F06622B63206C76469D89DB70FBFCCD8969C1DB4D4D69C9DD8C7459D6E8003032EC418ECD6D4894D5CD4E689E804FCB0AA9B0AFB0DB2298FCFEF1EFB901604A0E782AD8C5DA8B82C0DD7ABF2F0CB8CC1EE454B29F739E6E27DD9810BA90E574A1BEBC14205D1097884F2105D5F866CCAD321F462684160F8F6E7B0B5EB76AC6ABA875F666CE8B631B4D4B06D63B18F8B3A050F6E1C08E788F597624FFBD360B00BC330381A416F19B7B7087A03B40E3671519B27A213F08CC439B88DAA93059B099B18836E0B2D083C143B185BBB1E155A42ADF865C660CC464BC122B08F8B3A81F9C98B0B0345D81A4E103F2D854D5CD4E689E804FCD3C54DB80D6309F90790CD53C0CA547A3BE0B5E77FC626D7A2D5B0838BDA3C11858061F35534DEC56D54173A227B8856DEED18123F9A96727988862EBAF371D85974B9D8C1456D9E8842C03084C50D6C2E55F6BC9375B1E28A34E4DECBC72F330623725ACA6527EBE8ED93D8C1189C8097652C7F7AD7F801B14384ED810D8F6313175D2E7670519B27FA3A608847396055DE6CE8F930E99770C3A4CDAABBD13076C23E2E64531E60E8E70F3EB8D8C445978B1D5CD4E689BE0B18C6BE6BCEAF57A66B77BBB00F2E7434B50547EF9A682D050F9BDC5DE850DEFFA0DF355B94B2149BB890CDE76563BAA777038631BEB8E11F77755B4DD0F61E8EC30DFFCB7773B09BB1C6D6A6EFB2D78CDC310EBA48F0C9F8366BB59B4B9530F8565EAA84F3F4DC3F2E550EFFE0E44278881D9D42EBA6BC2B35E5E04CAB07866165AA1D9D916ABE701BB37BF44AC09EE4FC951DBB5D33ACA09575F71544F666437A71267630E6AF2B9E756C1E7CB2810F931615D7956247A7E89BC50E2E6AF344940376F3A5BBEEDD2EFCFACC4A5A0A766237B70B0FDF3A869FE242D5E6272DC60E955C56F3D96C4C6AF344D402AE6ABA372FE9535A50C9322F37FCA143BE2CE33B5A44F042C2ABB5CD01DCC6A2BCEA1B70ACC6CF72D16A270B4E61535779AA861D5CD4E68928047CABE60E9C351F891B46AB39F0D2BE69BF159FC1B588D24BB226EF7F9336B7322161CACD9ADBB8255776D9F9415B9FF6D9BC2F5A0AC6427BF30F615FA7CE94663FB17594FB6AD8C1456D9EE8AD8043EDA1E65073A0A50E4E423955B9C985A930F658921AF3ECAF2FD122EE19B7E79595D96B538AD2E15407C56129752DF570D44D2BCE58E5F14B779FA7C54000954D55D0872FA92F85357CEFF80279BEC0EF878BD611BC76704642FEC1C24051B02D083DF082803FF1F689998973E45D7D5C888BD6C10E2E6AF3444F0336440AE5B5F486D646EAF48409B8BF00A33E1C2F637070A24E4F9880FB0BCAEB3047EF9CA44E4F9880A30FF4D4A61F99ADBCC0B2386529F57BC2041C6570A416953754D8DD1B758F0938CAE0543B05A379FAB5DF6E60028E323858AECAC62A7A43A57B9880A38C0CB539D45CD65071CA9FB634FD9B01B143A9B37B988035C704AC392660CD31016B8E0958734CC09A6302D61C13B0E6988035C704AC39FD2E60CB15D93F456D0697988035C7041C19F01A73515BDF63028E0C788DB9A8ADEF31014706BCC65CD4D6F7988023035E632E6AEB7BFA5DC0FFA7E06CB9A8ADEF310147069C2D17B5393071EFD4FF9EFD21BD38D35F575CD752DFD6DE56D95475BD2A2FFEDAAE59C7E629A73E7443F8804BEAF10F20613DA80DCD345318F053CFEA733F5A3DA0E2BA52E4410621371E3782B657C80F8E6B82B50E5F5E7C70E3403AFF126CF76EAF095DC4E4FD6FA69764615F57E5DEBB31C3329DB57BC2079C907F102D2CAD38037994B396C093C8467F504B67D6410621371E37F2D97CBFFCA3E425681112E57C1D72BA62FC820BA1FA504A398136557B47FBF2AC35740D9D091FF0C2D35FA22535B436A01FF52A7F298BFE54059AD0DFE1C3E6468B430621371E37F2F1C98C2B1BABD0F359A5E7D02224BB72F722734BA875E09691DD5E136BF16EFCF4F93F99ABE84A3A103EE027B73F8B17C2D88BFB5EB77AE03C811D8CC193560F1C88B0433527127670B9F1B891684E27B7EA601D63764F424B01FEBAE9093AF3C491DBC77BB226B2EDEB87DEA19317C0A76765F6DAE1DB9F7B2876F0D4436FC391191942EDA1570F4CA7AB6A47F8808182801F2D064DB7AD9CA10856CEEAF9366B3532DCA92DA4CB421E21379EB00AB4D489E643B78DA13F27DF785931FDEBCCA373910D14F6AF1D9C25DB2A27899A73E263EB0A3CB175149D532CBBEC3C5D553B5C05BCF37A025AC6B13B49F2D547373F453F898C9F331EE3FF7F20482E4C45861DD7F7D065218F10B539A09C6DBCB639603DEAD03997AA8335B4AB055D04642BAD2F53CE39816C42D426514E209452944E9DB02F611F632F1F788B3A95B80A989E62A163295F854EBC7C1E8E30D6FF55919346412F9F4E9CF061D222BA2CE411A2363BE0F8861BF3C9C9D09CDD93F7BF814DD06948EED26980B335ECF4C8039F1EBA509FF7D5564E01F6C929DC2301C6EE9E847DF6AB417115F0E0F867E89C7DF2A4659DBAE65CF9C5AB95D7E543781BC2333EE135F9A410141C14FFFB6409086413A23625CA0F3B9C4495BFFCBF58710539CF94665B0D74EA3C58E7913B5FA0A57CDE575B797C4653930B06C40EC13E2F4769570103F9D537D13296A4C68897CE975F924FAEBF141B77759B7C28A76B8EC9582E9F14CAABEE728696209B10B551BE4CFB8A7E0AE1C00B9F2D6A06606884CCD0DC3A29DAFE1B879121A3248BD61120A710B54994B3E4B957493DBE7E6087DB80E9EC7EE23F34A0B3679DC5F59DA3F3E69EF8443E84BE8CF8990D9DD6513987A0CFFB96122C4A594AD3BD17AC1EB7E7156A16400F99F65FE4D487F0BEE8AC6974BA5409720A519B443991AE7BB99FDAC16DC0B34F7C8496216617B07616A057051DAE415B9FB66E6BF12B393AF47CFFF802BA149FF72DE5E33336D35E1EF412C2FE57F19A733FD156628261E8CDA297E07C2CE717A520B310B5497A1830732C6EC56DC0D01FA61B1146B1D6AB8FF202DEAD9A3BF2C9EFCFAF1F43BA09A8836D053985A84D0249D0BFCBAB6CAA0A9BAE8FF72DE824D262F62E3A7BD9B66BBB690509320B519BA4878768E658DC8ADB80016BEF496841F267D6B9ABB6E6EC144EEBB00ACE5B9FA7C5C88742572BAFD1FA02E414A236019C11E88816D27DEED7C9D4AC84CE72955E9C09A7157AD16DD2BE69B4B9049985A84DA2EC64297B9D3DC443C01B2E6F412B044136B436C88772D803DD7DF964535B90FE9198EC5D53905388DA7CFC2A7173A80539E15CE0692A2E181CA30A707E599EB5063D997B2F9FB6B5427B0020E58859403726E83D9BD3564FF01030EC2E6885E0546F7D28EF2EA0BF45A23BD9CCA373697D01720A51DBD4436FD3497FEF36568E555D7174C63A0A10A257FF1DE64614D03D1E34423547B200BA26D8CDD8697F1A75229ED935E1940B9BC443C08FC40DA3EF5C0ADD1FA43719A5A088C33C86D8CD853C2F1F78CB7AE410822EB1721C19167A190709CED36246420794EFF7E0CD44C8D86E3FA6372E4131F67FAB0943F0D82BF1E2A0455FB5C343C0C0850AFC61974237FEE820520AF6185A5982DD5CC8432F30B9145D9C8F8F97ECA674164ABC7D82B6429C2C3C8D9BA9646D623753F2F13BC9708483C108ACD890F8D170EEFFEACC8A94A274AB99AE801DDE02FEF1C206CB9A74D167A9FFB23ABF485B861D9DFAE1C2065A5982DD5C6E3C6E4417275875761DB65AE47042912C49FD376EA6126AD58DDB85427405ECF016B0F24F2585D0C4F8CA2BA842CEF3C76037971B8F1BD1C5096077B11B98963694DB1D63ADC01099DE73A3A20D3DCD942C45EBD8E12DE0876207D38E2BE37D576AA6DF74617C2E192842CD12DC80CB8DC78DE8E2247BF2F08D2321E7E38D15E8BDDFAE2DC0EDBB8AB6F2F19E7C8AFF37653F1C0946809BAF6E77F8B3538AB78081CCD2B378B136532A1EBB93847DE4823E0537E072E37123BA38C9848429D8CD874CA3768EA7663BE0B3FBE9E97FC21B2F0C14C1108366469B48E0F3F16DD66A3897C391A026582BE663869D24A72A173A6BF0D2C4BD53BBF1D53BCF016BCCD9B20B288FB01FC7DE6669FA378C7F8B63FA91D9F455379880FF24AF1A7F3F467983B6CF80FEB3B80A0B7D40FAAA4B4CC07F00BB084A170E8FCEDD85DEE6B43F4DAC89DD757B37DCEF01430F79D8B6B1B0A756076BBAE6CB5666AFA5FEBE445E2884D1A9FC1EA757EEDF80EDBACD424575250E3707FB06FA854E21EA74C004AC504BA8D5FDB7DA7A8F1F6C2E2B51A70326602CD86FBADD658D3870EEC82E3B0FC3DFEE5DA7F499808560F3D534D79E2BBFB822FBFB6E9FEDFA27F76FC0F7092660CD31016B8E0958734CC09A6302D61C13B0E6988035C704AC392660CD31016B8E0958734CC09A6302D61C13B0E6988035C704AC392660CD31016B8E0958734CC09A6302D61C13B0E6988035C704AC392660CD31016B8E0958734CC09A6302D61C13B0E6988035C704AC392660CD31016B8E0958734CC09A6302D69CFF01456E82EA330C0D030000000049454E44AE426082', 1), (304071, X'89504E470D0A1A0A0000000D49484452000000A0000000A0080200000004ADF07A00000AD849444154785EED9BF9731CC515C7F94F966008015720C481504011203826A1B84202053840AA428A2389916363F021430C3EB864F081284E1B87D8C631D8940B23DB05F1856520A56325A3CBB2A49591B45E59B7B45A499DA76E69D4F35ECFEC48AE52492FEFD5E717F57CA767A6BFD3DDAF7B56E7C5E615098C398F16099C108399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E64C6983952BA84C0821D0E0D367FB51CB0E0C0E5DFA5409551ADE3F98447A886DC75254699831BFB8273D88F48DAD695B838E9AA0550921041AFCC937ADB869959AFB460D551ACA123D58ADD4C9963EAA34DCF16A25562B0517B535F8B00E5AD55403DFB10E2A9B1C020D5EBCBD01DFA352AF7FDE4495C0CC45A5D0BFB15AC7ACA571AA075ED8D588A54A2DD9DE606BF0611DB4AAA906BE631D543639041A3C7BD577F81E953A56D54995C083F935583A1A8FBE5B4BF54041693B962AF5ABD5DFD91A7C5807AD6AAA81EF5807954D0E81069FFF64516B5706DD655FFFD085F38BA9785D4113527AF1CE972D54EFACBCAD7B00CA6D191298A0B54D35F01DEBA0B2C921D0E0584027BB2BAF8A2AA16763DD6814D77753BD73783850D64E95D311FC603AA86C72083378E5AED3F836955AB5FB3492413EDCDB3F960FC35C6C4FC7CEDCDB39C1AF26354F53F083E9A032C44F97C4EF5B5FFDDCCEC4D6AF5285355DB5C9BEF69E817466081A10C6B68654FA4865E7C6FDCDF76FA846E35C386106DF99E74874F7C7713F833E6D0BCA133DE5FE8CFA810D38F776A6E877AFC5630356E888A28912706E515D372A4C75659C7390E1829CE264079E59E20D3D13BE93893D487553DF43F9B849830833D8B954A53325EAE89B0E25D19A38EF339C7BD34536BCAA17FD1DB72CD29888A2891270EEBCCD75B854A9BF6C3A852EE1013D0CAB95CADD9198F09D4CF8418686A20E78610603472B1D932BCA75F7C57D533534D013EF9FB24B606CB1F5D73C576E1F3571BCA68B5E1D8B7444D14489987E839BDBF1AB76D47FB736FF3C720689E1BDBCEC99D209DFC9B93C0878FCC7374FD29B44643178ED5E477A6CAF56693EFCF3DCB22B9795D925DDE9C1193963BDF3C90F1CFD66C3BE667A752CD211451325CCE9799F7D8FCAA1E16E78FE04BD19788414C9FC777F7BF65CEE843E08CC1A3022DEBBAEFAAADCB21F2D2C81F9E2EAE565D0614AEADDFB4859E7E32C06C3F4896B556A97F55437FBF361C8054CF9A964DA2EBFFD954AEF14DA0F201E76BD8C58A4238A266BC044634E9FB534DE3F80B768F20F38DEB6B96F389A62EEC6B1B9101F8B1076FD074F74DCF26205BDAE019C86CC0B9FAFD41F82F7160D590CBE646149866C51C10CEA099ED9E6CB87777E3DB2D7F85161CA2E5FF171A3774A5553AF7D48E9C4FBC74F8F0C7436486682CA4280E91F9FAFD4D9EE81DFBC34D69470CF4890EA74A45ADB8EF99E0822914AFFC0D58190CC04958D176706F0E601C736834D16830158C8E25A958279D41C45AD037E9BF2851FD6DBE57B8BDB4CF9158BE343F88551271A7BE97563E7DC529086E093958209057594DB5E762C166054B435305B43A7471A9A3C1A90CC04958D97998B4A71A54A15BA72179BEC06BFFD450BAE55299847CD51788BED7218B14D394C637639F40953FEC8DBB576B989CD8792F4BAB1736BA967FF9DC067EA55D09C35BE0CD1F06D2D1EFD0E57F8522D486790005E53EF2D4720A5092A9B00B852F2FD8D92DDE03FBF538B6B550AE6513804F9945D089DC39EF35BDA7D29C98D2F0C672E6FB95E97BF06AC4CB04E0795519EDEDA40C70978C9E6F8F37F0FC8FC91184EBF7EC5987F3B8EE361FC504507ADC7809426A88C02EBEC7BD655AF2F68DE1F6F87C52EB4676FFF207D103B3A7A47928920B21B7CC59238AE5529984763A45D0A4A7D7B207B8ADAECA34FFDAB3EE6DA5B808044915E3736D1969ABFA58E36CA99CECCECD1D1850219F2F76D78BDB47134B187053AB4233A1AF452C6267ADB3029D426FBF069D9029E94566593DD6000DE265A2FCCA630B4DA8590DFDB672DF70F923B0A53CE942D319A785390D20495D94033D10F97C98E8C377704F1F21EBC5E82B366E854EB4F645A81F9F8870B7016E681C426A8CC86AED6A207ADCD2692C11F1E752C6CE0B12139B24BD077885FBF58611F85859373D1F5B1FF23BF0D96EAA0320FB825FA02C14CF1CB9559DC8DE9812A9DC1E79A6F9DB02C44E59B02920603129BA0328FDFBF5E45879CE8412BB4896470CE16C7D6C4D6AF527663C26C819616B08440239BF34559ECFFC86F83A53AA8CCF0607E0D5DD182BB37AD74EC5A38414B3B08589B5EBCA0A4AB0FEFD7DE6AADB228486C82CA3C3EFD2F7E81944E68727724AEFB47B93754407E83453A688536910C86CBE05AF52E9DFDA7F3B7005F9477D81ADA452042A6462CD5416531BD46ECEBC79537B7F79BCC2E22B038463540C7A2BF3C294B8C7C5D08C2D91D9D2B6603DD9957AE9D1F6732A4021AC42392C100CD4150AC2B702C0AD77CEA5889DA413F5DD860B50E2AFBDD6B55DDE4A348535BBF73C7319CE364B728434605C82DE88936B4C7ABE04412A0030F04FDC63ADF358E2A5783D84435783799875038F7CCA0E9B1CE1FF4E3A30D56EB409ADB5FA9EC24292EBC8EBF58316E7781C7DFC3EB251430085D3EFA75218806FFDE80899D5FB782C7CE7E4C7FDC02F15BFFC7D3594BE3CE8EAE488320A21ABCF423C7BE81173019CF5CE4786C58603887652FC2BF7961B50EA4A11B4C11835E2EA6D74B41ED6802E64B7A16E2F312DFFA30283C3DCCF4F898CE491FCAAF8156051E7BB7B6FE8CE3A531416FC026AAC173563B7E64E345C8B4E4DC22F702BDA708ACD611451325E8E50CE1D34AC80F873D16F8B76983C2D3671D364CD064DE04BD019BA806C34C19D257DEFB4FE0B2617D4133568F46D04FF83CF0093AA268A204BD9CE1278BE3F62F90EC686C757F5D4040DE7BB205EF1CD0B04FD95B9CA5D3C38A1466655CAA83DE804D548381FDFE0FFB76A0AD799B905FD466DD28C727E888A28912F4721EB002C46A1D6BF73A12492790BDD3DD2114B61EDE09BA48F3E27045A799F8F1011DF4EA36E3307895EBE38C89AB720353C490DFC43B3FF2DBE0137444D144097A398F396B1CF3112C7EAE0DF8BAE004F28F9C2D757B8ADA6A937D9057D3B5133DE5AEBCAAEDC752A0EF490FC2BA00860198F2E76EACF1161AB80A1DB41E9B7118FC7F4561354E1DD0F7A5E98218EC06EDC242FC6DF3C817D2E98518ECE0FE0DF8B713C98E0CFDD1E7B4400C1EE3829CE29F2D8B434F4D75E29D87F0F5FA54460C1E26286D365177261DF271708A23060F1362703A3364FF2474DA21060F136470AA2B03F331D54F23C4E0616C8361D5DEDA9529ACE98275BFF75F0BD317319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073C460E688C1CC118399230633470C668E18CC1C319839623073FE07C94D4981FBF5B5D10000000049454E44AE426082', 1)
go
-- The activity types a map point offers (repository 192, TaskTypeRepository, which the map's tap reads through NearbyClientsMapControlExtension.prepareData): the visit definitions, with their availability and workflow; none where audit visits are asked for.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (304079, 192, 'select cd.CommunicationDefinitionId as ActionDefinitionId, cd.Name, cd.ActionDefinitionAvailabilityId, cd.StatusWorkflowDefinitionId, null as AvailabilityRuleSetId, 140 as EntityId, ''Wizyta'' as ActivityType, null as ImageId, null as __ParamEntityId, null as __ParamEntityElementId from dbo_CommunicationDefinition cd where cd.CommunicationDefinitionId = ifnull(@activityDefinitionId, cd.CommunicationDefinitionId) and ifnull(@onlyAuditCommunications, 1) = 0 order by cd.Name', 0)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (52, 3)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304070, 150701, 61, 304070)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304070, 304070, 150700, 150701, 33, 3, 'Id', 0, 1, 33, 'Id'), (304071, 304070, 150700, 150701, 33, 3, 'Name', 0, 1, 33, 'Name'), (304072, 304070, 150700, 150701, -127, 3, 'StartDate', 0, 7, -127, 'StartDate'), (304073, 304070, 150700, 150701, -127, 3, 'EndDate', 0, 7, -127, 'EndDate')
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (304070, 150701, 33, 'Id', 'Id'), (304071, 150701, 33, 'Name', 'Name')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (304070, 1, 0, 304070, -1, 4, 0), (304072, 1, 0, 160100, 160100, 2, 0), (304073, 1, 0, 304075, -1, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal, ContainerComponentId) values (304070, 304070, 61, 150701, 150700, 0, 150701), (304072, 304072, 6, 304072, 304070, 0, null), (304073, 304073, 6, 304073, 304070, 0, null), (304074, 304073, 6, 304074, 304070, 0, null)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (304070, 304070, 0), (304075, 304075, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (304070, 304070, 304070, 1, 1, 65249), (304071, 304070, 304070, 2, 2, 304071), (304072, 304070, 304070, 163, 163, 66158), (304073, 304070, 304070, 3, 3, 66979), (304074, 304070, 304070, 163, 163, 126532)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (304070, null, 0, null, null), (304071, 304070, 0, '400px', '50px'), (304072, 304070, 1, '80px', '80px'), (304073, 304070, 2, '300px', '50px'), (304074, 304070, 3, '80px', '80px')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (2, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (304070, 45, -108, 304070, '1'), (304071, 52, -108, 304072, '304070'), (304072, 13, -108, 304073, 'Wizyty'), (304073, 52, -108, 304074, '304071'), (304074, 2, -108, 304071, '1118481')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (304070, 10, 304070)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (304071, 304071, 304070, 42, -108, 13, 304071, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (304071, 304071, 10)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304074, 304071, 304070, 304070, 33, 3, 'Name', 0, 5, 33, 'Name')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304072, 304072, 6, 304072), (304073, 304073, 6, 304073), (304074, 304074, 6, 304073)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, Value, FieldTypeId) values (304072, 304072, 304070, 142, 'CommunicationDefinitionId', '160001', 3)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304075, 304072, 304070, 304070, 33, 3, 'Id', 0, 5, 142, 'CustomerPartyRoleId'), (304076, 304073, 304070, 304070, 33, 3, 'Id', 0, 5, 33, 'Id'), (304077, 304073, 304070, 304070, -127, 3, 'StartDate', 0, 5, -127, 'StartDate'), (304078, 304073, 304070, 304070, -127, 3, 'EndDate', 0, 5, -127, 'EndDate')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (304072, 304072, 304070, 142, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (304072, 304072, 304070, 142, 'CommunicationDefinitionId', 142, 'CommunicationDefinitionId', 0), (304073, 304072, 304070, 142, 'CustomerPartyRoleId', 142, 'CustomerPartyRoleId', 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (304075, 304075, 304075, 1, 1, 304075, null), (304076, 304075, 304075, 15, 60, 304076, 304075)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344094, 13, -108, 304076, 'Wizyty klienta')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (304075, null, 0, null, null), (304076, 304075, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (304075, 45, -108, 304075, '1'), (304076, 118, -108, 304075, 'Wizyty klienta')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (304075, 10, 304076)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304076, 304076, 10, 304076)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304079, 304076, 304075, 304075, 33, 3, 'Id', 0, 5, 33, 'Id'), (304080, 304076, 304075, 304075, -127, 3, 'StartDate', 0, 5, -127, 'StartDate'), (304081, 304076, 304075, 304075, -127, 3, 'EndDate', 0, 5, -127, 'EndDate')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (304075, 304075, 'select cm.CommunicationId as Id, cm.Subject, substr(cm.DatePlannedStart, 1, 16) as Planned from dbo_Communication cm where cm.CustomerPartyRoleId = @PartyRoleId and date(cm.DatePlannedStart) between date(@StartDate) and date(@EndDate) order by cm.DatePlannedStart', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (304075, 304075, '@PartyRoleId', 33, 'Id', 3, 0, 0, 0), (304076, 304075, '@StartDate', -127, 'StartDate', 4, 0, 0, 0), (304077, 304075, '@EndDate', -127, 'EndDate', 4, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (304075, 304075, 'Id')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (304075, 'Subject', 'Temat', 1), (304076, 'Planned', 'Termin', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (304075, -108, 304076)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 304076, 304075, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (304075, 304075, -130, 304075, 0, 1, 400, 40, 0, 0, 0), (304076, 304075, -130, 304076, 1, 1, 300, 40, 0, 0, 0)
go
-- The customer list on the map: 'Na mapie' (menu item 76524, PartyRoleListShowOnMapMenuItemExtension) of the customer list (OriginalId 1782, the organization list it looks for) hands the ids of the listed customers that have coordinates (the list's HasCoordinates) to the map window 304090 as NearbyClients.PartyRoleContextList; its map (7086 over stored query 304090) shows those customers; a list without any customer with coordinates gives the extension's warning instead.
update frm_Component set OriginalId = 1782 where ComponentId = 150001
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (304090, 150000, 150000, 42, 42, 76524)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (304090, 150000, 4, null, null, 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (304090, 13, -108, 304090, 'Na mapie'), (304091, 45, -108, 304091, '1'), (304092, 118, -108, 304091, 'Klienci na mapie')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304090, 304090, 6, 304090)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, Value, FieldTypeId) values (304090, 304090, 150000, -196, 'IsFromList', '1', 3)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (304090, 1, 0, 304090, -1, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (304090, 304090, 6, 304090, 150000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (304090, 304090, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (304091, 304090, 304090, 1, 1, 65791, null), (304092, 304090, 304090, 124, 124, 7086, 304090)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (304091, null, 0, null, null), (304092, 304091, 0, null, null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (304090, 10, 304092)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (304091, 304092, 10, 304091)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (304090, 304091, 304090, 304091, -196, 3, 'PartyRoleContextList', 0, 5, -196, 'PartyRoleContextList'), (304091, 304091, 304090, 304091, -196, 3, 'UIShowNoAddressWarring', 0, 5, -196, 'UIShowNoAddressWarring'), (304092, 304091, 304090, 304091, -196, 3, 'IsFromList', 0, 5, -196, 'IsFromList')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (304090, 304090, 'select pr.PartyRoleId as Id, pr.Name, pr.Address, c.Latitude, c.Longitude, 0 as ClientType, 0 as Visited, 0 as IsVisitPending, 0 as IsVisitCanceled, 0 as IsSuggestedRAO, 0 as IsCommunicationOnRoute, null as CommunicationId, null as CommunicationPlannedStart, null as RowStyleId from dbo_PartyRole pr join dbo_Party p on p.PartyId = pr.PartyId join dbo_AddressGeo g on g.AddressGeoId = p.PrimaryGeoAddressId join dbo_Coordinates c on c.CoordinatesId = g.CoordinatesId where instr('','' || @PartyRoleContextList, '','' || pr.PartyRoleId || '','') > 0 order by pr.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (304090, 304090, '@PartyRoleContextList', -196, 'PartyRoleContextList', 1, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (304090, 304090, 'Id')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (304090, 'Name', 'Nazwa', 1), (304091, 'Address', 'Adres', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (304090, -108, 304092)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 304092, 304090, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (304090, 304090, -130, 304090, 0, 1, 400, 40, 0, 0, 0), (304091, 304090, -130, 304091, 1, 1, 400, 40, 0, 0, 0)
go
-- The map's app parameters (own definition level 150000): no RAO suggestions (95), the planner's week days (284, many of many over the system day entries -3363..-3369; abbreviations in system attribute -539).
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (150000, 0, 100)
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name, IsSystem) values (-539, 1, 'Skrót', 1)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (150095, 2, 'Sugestie RAO'), (150284, 6, 'Dni tygodnia')
go
insert or ignore into dbo_AttributeEntry (AttributeEntryId, AttributeId, Name, Sequence) values (-3363, 150284, 'Poniedziałek', 1)
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (95, 150095, 0), (284, 150284, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (150095, 95, 150000), (150284, 284, 150000)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value, AttributeEntryId) values (150095, 150095, 150095, 285, '0', null), (150284, 150284, 150284, 285, null, -3363), (150285, -539, -3363, 17, 'Pn', null)
go
-- The user's home (coordinates kept as the party's address of entity 48), the map's start point until the device reports a fix.
insert into dbo_Coordinates (CoordinatesId, Latitude, Longitude, Ratio) values (150010, 50.0550, 19.9450, 1)
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal) values (150010, 1, 48, 150010, 0)
go
