-- HTML windows (issue 22, R1): the dashboard button "Prezentacje HTML" opens container 224000, a customer combo whose button opens the customer's HTML presentations (container 224100) with the chosen customer loaded (PartyRole by key) and AttributeValueHTMLPresentation.EntityId = 33 in its static data.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (224900, 34, 34, 3, 3, 224900)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224900, 1, 224, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224900, 13, -108, 224900, 'Prezentacje HTML')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (224900, 1, 0, 224000, 224000, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (224900, 224900, 6, 224900, 34, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (224000, 224000, 1), (224100, 224100, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (224000, 224000, 224000, 1, 1, 224000, null), (224001, 224000, 224000, 24, 24, 224001, 224001), (224002, 224000, 224000, 3, 3, 224002, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224000, null, 0, null, null), (224001, 224000, 0, '500px', null), (224002, 224000, 1, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224000, 45, -108, 224000, '1'), (224001, 118, -108, 224000, 'Prezentacje HTML'), (224002, 181, -108, 224001, 'Klient'), (224003, 87, -108, 224001, 'Name'), (224004, 88, -108, 224001, 'Id'), (224005, 13, -108, 224002, 'Pokaż prezentacje')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (224001, 224001, 10), (224002, 224101, 10)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (224001, 224001, 'select PartyRoleId as Id, Name from dbo_PartyRole where PartyRoleTypeId = 224000 order by Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (224001, 224001, 'Id')
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (224001, 224001, 33, 'PartyRoleId', 'Id'), (224002, 224101, 25, 'Value', 'AttributeValue')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (224001, 224002, 6, 224001), (224002, 224101, 10, 224002), (224003, 224101, 6, 224003)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (224001, 224000, 224001, 224001, 33, 'PartyRoleId', 3, 1, 0, 1, 0, 33, 'PartyRoleId'), (224002, 224100, 224002, 224100, 33, 'Id', 3, 5, 0, 0, 0, 33, 'Id'), (224003, 224100, 224003, 224101, 25, 'Value', 3, 1, 0, 0, 0, 25, 'Value')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (224001, 224000, 224001, 33, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ContainerId, ComponentCollectingDataId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (224001, 224000, 224001, 33, 'Id', 33, 'PartyRoleId', 1)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (224001, 224001, 224000, 787, 'EntityId', 3, '33')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (224001, 1, 0, 224100, 224100, 1, 0), (224002, 1, 0, 1582, 1582, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (224001, 224001, 6, 224002, 224000, 0), (224002, 224002, 6, 224101, 224100, 0)
go
-- The customer's presentations (container 224100): the list 111303 (HTMLListForEntityExtension, which hands the static data's customer to the list on refresh) over HTMLFileChoiceListRepository (1205); a click opens the chosen file (BinaryAttributeValue.Value) in the HTML preview (static container 1582).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (224100, 224100, 224100, 1, 1, 224100, null), (224101, 224100, 224100, 111303, 60, 111303, 1205)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224100, null, 0, null, null), (224101, 224100, 0, null, '300px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224100, 45, -108, 224100, '1'), (224101, 118, -108, 224100, 'Prezentacje klienta')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (224101, 'Name', 'Prezentacja', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (224101, -108, 224101)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 224101, 224101, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (224101, 224101, -130, 224101, 0, 1, 400, 40, 0, 0, 0)
go
-- Below the list, the customer's HTML presentations in a presentation binary bag (275, bag type 1 HTML, fed with the static data's customer on refresh): a click on a file opens it in HTMLActivity (BinaryFileView.showHTML).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (224102, 224100, 224100, 275, 275, 224102)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224102, 224100, 1, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (865, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224102, 865, -108, 224102, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (224003, 224102, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (224004, 224102, 10, 224004)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (224004, 224100, 224004, 224100, 33, null, 1, 5, 0, 0, 0, 33, null)
go
-- Business data: customers of role type 224000 with the HTML presentation attribute (100279, value type 16 HTMLPresentation) assigned to the role type; Hurtownia Orzeł has two archives (one whose index.html is missing), Market Sokół none.
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId) values (224000, 'Klient sieciowy', 1)
go
insert into dbo_Party (PartyId, PartyTypeId) values (224001, 1), (224002, 1)
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (224001, 224000, 224001, 1, 'Hurtownia Orzeł', 'Orzeł', 0), (224002, 224000, 224002, 1, 'Market Sokół', 'Sokół', 0)
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (100279, 16, 'Prezentacja HTML')
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence) values (224001, 100279, 34, 224000, 1)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId) values (224001, 100279, 33, 224001)
go
insert into dbo_AttributeValueBinary (AttributeValueBinaryId, AttributeValueId, Sequence, Name, FileType, Size, Value) values (224001, 224001, 1, 'Katalog wiosna', '.zip', 330, X'504b030414000000080099be8e5d7ed6f01bd4000000280100000a000000696e6465782e68746d6c4d90316bc3301085f7fc8ac38b6d706db215226b68e8100a9db2950e8a748915249db14e3421e4bf574ed2d0ed78dfbd77bc13037b27c580ca48e19115e8414d11b92f12ef5f5e0b29a29eecc81027dd179e76d6e196921eda63ccb0bbd33cdc22166247e69cf396f243b17274801f4b31a8cc97528c604d5fe814993c4eb37dcc9647c4ff6cad9cab3caf1f9b1b3fba06ca033e954fe5b16ce0ebbb817d0a9a2d05a842166bb880219d3c066eb3e1dde13cbe9d37a62aff2e9775cb78e23505ce0c7a989d2bb8d6ab67a185e8ee55badb877e01504b0102140314000000080099be8e5d7ed6f01bd4000000280100000a0000000000000000000000800100000000696e6465782e68746d6c504b0506000000000100010038000000fc0000000000'), (224002, 224001, 2, 'Cennik bez strony startowej', '.zip', 147, X'504b030414000000080099be8e5d136a860b1b000000200000000b00000063656e6e696b2e68746d6cb3c928c9cdb1b349ca4fa9b4734ecdcbcbccb6d107736cf4c13200504b0102140314000000080099be8e5d136a860b1b000000200000000b000000000000000000000080010000000063656e6e696b2e68746d6c504b0506000000000100010039000000440000000000')
go
-- The seed user's information (the page's mtUserImpl.getUser reads it): the superior, Anna Wiśniewska.
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId) values (224001, 'Kierownik regionu', 1)
go
insert into dbo_Party (PartyId, PartyTypeId) values (224003, 1)
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (224003, 224001, 224003, 1, 'Anna Wiśniewska', 'Wiśniewska', 0)
go
insert into dbo_AppUserInfo (PartyRoleId, SuperiorAppUserId) values (1, 224003)
go
