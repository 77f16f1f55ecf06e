-- HTML windows: the dashboard button "Prezentacje HTML" opens container 224000, a customer combo whose button opens the customer's HTML presentations (container 224100) with the chosen customer loaded (PartyRole by key) and AttributeValueHTMLPresentation.EntityId = 33 in its static data.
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
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224000, null, 0, null, null), (224001, 224000, 0, '500px', '100px'), (224002, 224000, 1, '300px', '50px')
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
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344074, 13, -108, 224101, 'Prezentacje HTML klienta')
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
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId) values (224000, 'Klient z prezentacją', 1, 150000)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (224001, 1, 224001), (224002, 1, 224002)
go
-- The persons' names, which their customer cards show (Party.getNameText).
insert into dbo_PersonName (PersonNameId, FamilyName, GivenName, PartyId, ValidFrom) values (224001, 'Orzeł', 'Hurtownia', 224001, '2020-01-01 00:00:00.000'), (224002, 'Sokół', 'Market', 224002, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (224001, 224000, 224001, 1, 'Hurtownia Orzeł', 'Hurtownia Orzeł', 0), (224002, 224000, 224002, 1, 'Market Sokół', 'Market Sokół', 0)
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
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId) values (224001, 'Kierownik regionu', 1, 150000)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (224003, 1, 224003)
go
-- Her name, which her card shows (Party.getNameText).
insert into dbo_PersonName (PersonNameId, FamilyName, GivenName, PartyId, ValidFrom) values (224003, 'Wiśniewska', 'Anna', 224003, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (224003, 224001, 224003, 1, 'Anna Wiśniewska', 'Anna Wiśniewska', 0)
go
insert into dbo_AppUserInfo (PartyRoleId, SuperiorAppUserId) values (1, 224003)
go
-- The HTML survey (SurveyHTMLView): "Wypełnij ankietę HTML" creates a survey of the definition chosen in the survey combo (definitions 224010..) for the chosen customer and opens the list of the definition's HTML presentations (container 224200, list 111303 over the created survey: AttributeValueHTMLPresentation.EntityId 162); a click opens the survey window (346) with the chosen file, which shows it in SurveyHTMLView and answers the page through mtSurveyImpl.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (224003, 224000, 224000, 24, 24, 224003, 224003), (224004, 224000, 224000, 3, 3, 224004, null), (224200, 224200, 224200, 1, 1, 224200, null), (224201, 224200, 224200, 111303, 60, 111303, 1205)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344075, 13, -108, 224201, 'Prezentacje ankiety HTML')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224003, 224000, 2, '500px', '100px'), (224004, 224000, 3, '300px', '50px'), (224200, null, 0, null, null), (224201, 224200, 0, null, null)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (224200, 224200, 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224006, 181, -108, 224003, 'Ankieta'), (224007, 87, -108, 224003, 'Name'), (224008, 88, -108, 224003, 'Id'), (224009, 13, -108, 224004, 'Wypełnij ankietę HTML'), (224200, 45, -108, 224200, '1'), (224201, 118, -108, 224200, 'Ankieta HTML')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (224004, 224003, 10), (224005, 224201, 10)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (224003, 224003, 'select SurveyDefinitionId as Id, Name from dbo_SurveyDefinition where SurveyDefinitionId between 224000 and 226999 order by Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (224003, 224003, 'Id')
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (224003, 224003, 166, 'Id', 'Id'), (224004, 224201, 25, 'Value', 'AttributeValue')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (224005, 224004, 6, 224005), (224006, 224201, 10, 224006), (224007, 224201, 6, 224007)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (224005, 224000, 224005, 224003, 166, 'Id', 2, 1, 0, 1, 0, 166, 'Id'), (224006, 224000, 224005, 224001, 33, 'PartyRoleId', 3, 1, 0, 1, 0, 33, 'PartyRoleId'), (224007, 224200, 224006, 224200, 162, null, 1, 5, 0, 0, 0, 162, null), (224008, 224200, 224007, 224201, 25, 'Value', 3, 1, 0, 0, 0, 25, 'Value')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (224005, 224000, 224005, 162, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ContainerId, ComponentCollectingDataId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (224005, 224000, 224005, 162, 'DefinitionId', 166, 'Id', 0), (224006, 224000, 224005, 162, 'ClientPartyRoleId', 33, 'PartyRoleId', 0)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (224005, 224005, 224000, 787, 'EntityId', 3, '162')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (224005, 1, 0, 224200, 224200, 1, 0), (224006, 1, 0, 346, 346, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (224005, 224005, 6, 224004, 224000, 0), (224006, 224006, 6, 224201, 224200, 0)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (224201, -108, 224201)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 224201, 224201, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (224201, 224201, -130, 224101, 0, 1, 400, 40, 0, 0, 0)
go
-- The HTML survey's definition (224010, one page with one text question), its status workflow (Nowa, Wykonana), its schedule (dbo_ActionDefinitionSchedule for entity 166, by which the customer combo of Ankiety lists the customers it is offered to) and its HTML presentation (attribute 100279 of the survey definition, entity 166): the page's Zapisz hands the textarea's text to the question's entry (setSurveyEntryValue, key 224010_224010_224010: section definition, section element, entry definition) and, when the answer comes back without an error or a validation message, saves and locks the survey (saveAndBlock); otherwise it shows the message.
insert into dbo_ActionDefinitionAvailability (ActionDefinitionAvailabilityId, Name, SatisfyConditions) values (224010, 'Klienci sieciowi', 1)
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (224010, 162)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (224010, 'Nowa', 224010), (224011, 'Wykonana', 224010)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (224010, 224010, 1), (224011, 224010, 23), (224012, 224011, 5)
go
insert into dbo_StatusWorkflow (StatusWorkflowId, StatusWorkflowDefinitionId, SourceStatusId, DestinationStatusId) values (224010, 224010, 224010, 224011)
go
insert into dbo_SurveyDefinition (SurveyDefinitionId, Name, ShortName, ActionDefinitionAvailabilityId, IsUserSurvey, SurveyExecutionLevelId, StatusId, StatusWorkflowDefinitionId, ActionMultiplicityModeId) values (224010, 'Ankieta ekspozycji HTML', 'Ekspozycja', 224010, 0, 2, 1, 224010, 3)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (224010, 224010, 166, '2020-01-01 00:00:00', '2099-12-31 00:00:00')
go
insert into dbo_SurveyPageDefinition (SurveyPageDefinitionId, SurveyDefinitionId, Name, Sequence, SurveyElementSaveModeId) values (224010, 224010, 'Ekspozycja', 1, 1)
go
insert into dbo_SurveySectionDefinition (SurveySectionDefinitionId, SurveyPageDefinitionId, Name, Sequence, SurveyElementSaveModeId, SurveySectionPresentationModeId) values (224010, 224010, 'Półka', 1, 1, 1)
go
insert into dbo_SurveySectionEntryDefinition (SurveySectionEntryDefinitionId, SurveySectionDefinitionId, Name, Sequence, AttributeValueTypeId, SurveyElementSaveModeId, BarcodeScannerActionId, SurveySectionEntryAuditModeId, ScannerModeId) values (224010, 224010, 'Uwagi o ekspozycji', 1, 1, 1, 1, 1, 1)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId) values (224010, 100279, 166, 224010)
go
insert into dbo_AttributeValueBinary (AttributeValueBinaryId, AttributeValueId, Sequence, Name, FileType, Size, Value) values (224010, 224010, 1, 'Ankieta ekspozycji', '.zip', 517, X'504b03041400000008000048945d320212348f010000c90200000a000000696e6465782e68746d6c8552c16edb300cbde72b381f6a1bc89ca4e861581c0f0dd043ce1b7658510c8ccc34aa65c990e86cceda7f9f2427598b0dd8c57ed223df7b2258eeb95555b927acabb22546107bb48e7895f4bc7bff21a94a27acec189c15aba4355ba9e88be9c5be78729e9c8dac075162526e4d3d78bd4575ab1b19f4a8719d390ee249fa9a455532fd64b484206beff1031f659039df56e5b667361a8c164a8a66951cb193ee98e549f52da272365678af93f7eb500295ca5afedcdb030d9bb65353481fe9744ea770ff30855daf054bef91b9789dc32fa88de85bd25cb06445b082912a34b6b484977c39b9749d03f9aeff39bbb3f39d663b7c45d553c8905e5fdfcc17f3ef6f7e9eb884f089ef1405b81e367596c631a57971080a6f5e60c9f58aa740d61a1b221dd0020537ff869184abab132a0221c9fd7d733f7f5882dc411675e0f919de8d221e4510ac658dc174a3772638a122cb7f1ab2b1e1d33febe123a46b8b0d7403a3960818b76348f3dc4f1748390ae37c35bdc2e1816e75bd56463459ac7a09dfcbc64dfc22c45d9bc515fe0d504b010214031400000008000048945d320212348f010000c90200000a0000000000000000000000a48100000000696e6465782e68746d6c504b0506000000000100010038000000b70100000000')
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (224020, 16, 'Prezentacja produktu HTML')
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence) values (224020, 224020, 29, 224001, 1)
go
insert into dbo_ProductCatalog (ProductCatalogId, Name, ContainsProductTypeId, IsAvailable) values (224030, 'Katalog HTML', 224030, 1)
go
insert into dbo_Product (ProductId, ProductTypeId, Name, ShortName) values (224030, 224030, 'Ekspres HTML', 'Ekspres')
go
insert into dbo_ProductCatalogEntry (ProductCatalogEntryId, ProductCatalogId, ProductId, Name, ShortName, Sequence) values (224030, 224030, 224030, 'Ekspres HTML', 'Ekspres', 1)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId) values (224030, 100279, 812, 224030)
go
insert into dbo_AttributeValueBinary (AttributeValueBinaryId, AttributeValueId, Sequence, Name, FileType, Size, Value) values (224030, 224030, 1, 'Prezentacja ekspresu', '.zip', 330, X'504b030414000000080099be8e5d7ed6f01bd4000000280100000a000000696e6465782e68746d6c4d90316bc3301085f7fc8ac38b6d706db215226b68e8100a9db2950e8a748915249db14e3421e4bf574ed2d0ed78dfbd77bc13037b27c580ca48e19115e8414d11b92f12ef5f5e0b29a29eecc81027dd179e76d6e196921eda63ccb0bbd33cdc22166247e69cf396f243b17274801f4b31a8cc97528c604d5fe814993c4eb37dcc9647c4ff6cad9cab3caf1f9b1b3fba06ca033e954fe5b16ce0ebbb817d0a9a2d05a842166bb880219d3c066eb3e1dde13cbe9d37a62aff2e9775cb78e23505ce0c7a989d2bb8d6ab67a185e8ee55badb877e01504b0102140314000000080099be8e5d7ed6f01bd4000000280100000a0000000000000000000000800100000000696e6465782e68746d6c504b0506000000000100010038000000fc0000000000')
go
-- The HTML presentation selector (1583, ContainerViewHelper.showPresentationSelector, opened from a page by openProductInCatalogCard for a catalog entry whose catalog (812) has an HTML presentation 100279): the list 111303 over 1205 fed on refresh with the element the opener hands on; a click opens the file in the HTML preview (1582).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (1583, 1583, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (224300, 1583, 1583, 1, 1, 224300, null), (224301, 1583, 1583, 111303, 60, 111303, 1205)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344076, 13, -108, 224301, 'Prezentacje HTML produktu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224300, null, 0, null, null), (224301, 224300, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224300, 45, -108, 224300, '1'), (224301, 118, -108, 224300, 'Prezentacje HTML')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (224300, 224301, 10)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (224300, 224301, 25, 'Value', 'AttributeValue')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (224301, 224301, 6, 224301)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (224301, 1583, 224301, 224301, 25, 'Value', 3, 1, 0, 0, 0, 25, 'Value')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (224301, -108, 224301)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 224301, 224301, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (224301, 224301, -130, 224101, 0, 1, 400, 40, 0, 0, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (224300, 1, 0, 1582, 1582, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (224300, 224300, 6, 224301, 1583, 0)
go
-- The product card a page opens by openProductCard (669, the dialog ContainerViewHelper.showProductCardView names): the product whose id the opener puts in its static data (Product.ProductId), its name and short name.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (669, 669, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (224400, 669, 669, 1, 1, 224400, null), (224401, 669, 669, 224401, 60, 224401, 224401)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344077, 13, -108, 224401, 'Dane produktu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224400, null, 0, '600px', '300px'), (224401, 224400, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224400, 45, -108, 224400, '1'), (224401, 118, -108, 224400, 'Karta produktu')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (224401, 224401, 'select ProductId, Name, ShortName from dbo_Product where ProductId = @productId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (224401, 224401, '@productId', 82, 'ProductId', 1, 0, 3, 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (224401, 224401, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (224401, 10, 224401, 224401)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (224401, 224401, 669, 224400, 82, 3, 'ProductId', 0, 5, 82, 'ProductId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (224401, -108, 224401)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 224401, 224401, -1)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (224401, 'Nazwa', 'Name', 1), (224402, 'Skrót', 'ShortName', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (224401, 224401, -130, 224401, 1, 300, 50, 0), (224402, 224401, -130, 224402, 2, 200, 50, 0)
go
-- The document types a page's createDocumentFromCart offers (245, the dialog ContainerViewHelper.showDocumentCreator names, with the page's customer, the chosen type and the cart in its static data): DocumentDefinitionListExtension 2613 over repository 159; a type creates the document (entity 119) and opens its business window (the cart's order 200001 opens the orders wizard 180400, which applies the cart), then the dialog closes.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (245, 245, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (224410, 245, 245, 1, 1, 224410, null), (224411, 245, 245, 2613, 60, 2613, 159)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344078, 13, -108, 224411, 'Rodzaje dokumentów ze strony')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224410, null, 0, '600px', '400px'), (224411, 224410, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224410, 118, -108, 224410, 'Dokument z koszyka'), (224411, 45, -108, 224410, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (224411, 224411, 10)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (224411, 1, 0, 180400, 180400, 1, 0), (224412, 4, 2, null, null, null, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (224411, 224411, 6, 224411, 245, 0), (224412, 224412, 6, 224411, 245, 1)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (224411, 10, 224411, 224411), (224412, 6, 224412, 224411)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (224411, 224411, 245, 224410, 33, 3, 'Id', 0, 5, 33, 'Id'), (224412, 224411, 245, 224410, 109, 3, 'DocumentDefinitionId', 0, 5, 109, 'DocumentDefinitionId'), (224413, 224412, 245, 224410, 33, 3, 'Id', 0, 5, 33, 'Id'), (224414, 224412, 245, 224411, 109, 3, 'DocumentDefinitionId', 0, 1, 109, 'DocumentDefinitionId'), (224415, 224412, 245, 224410, 832, 1, null, 0, 5, 832, null)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (224412, 224412, 245, 119, 1)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (224411, 224411, 109, 'DocumentDefinitionId', 'DocumentDefinitionId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (224411, -108, 224411)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 224411, 224411, -1)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (224411, 'Rodzaj', 'Name', 1), (224412, 'Id', 'DocumentDefinitionId', 8), (224413, 'Stereotyp', 'DocumentStereotypeId', 8)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (224411, 224411, -130, 224411, 1, 300, 50, 0), (224412, 224411, -130, 224412, 2, 0, 0, 1), (224413, 224411, -130, 224413, 3, 0, 0, 1)
go
-- An incentive's HTML presentation (the page's mtIncentiveImpl): in container 224000 the combo "Premia" lists the user's incentives and "Pokaż prezentację premii" opens the presentations list (224100) with the chosen incentive loaded (entity 742 by IncentiveId) and AttributeValueHTMLPresentation.EntityId = 742; the incentive definition "Premia za wizyty" (210001) has an HTML presentation (attribute 100279 on entity 741).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (224500, 224000, 224000, 24, 24, 224500, 224500), (224501, 224000, 224000, 3, 3, 224501, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224500, 224000, 4, '500px', '100px'), (224501, 224000, 5, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224500, 181, -108, 224500, 'Premia'), (224501, 87, -108, 224500, 'Name'), (224502, 88, -108, 224500, 'Id'), (224503, 13, -108, 224501, 'Pokaż prezentację premii')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (224500, 224500, 10)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (224500, 224500, 'select i.IncentiveId as Id, d.Name from dbo_Incentive i join dbo_IncentiveDefinition d on d.IncentiveDefinitionId = i.IncentiveDefinitionId where i.PartyRoleId = @UserId order by d.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (224500, 224500, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (224500, 224500, 'Id')
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (224500, 224500, 742, 'IncentiveId', 'Id')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (224500, 224501, 6, 224500)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (224500, 224000, 224500, 224500, 742, 'IncentiveId', 3, 1, 0, 1, 0, 742, 'IncentiveId')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (224500, 224000, 224500, 742, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ContainerId, ComponentCollectingDataId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (224500, 224000, 224500, 742, 'IncentiveId', 742, 'IncentiveId', 1)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (224500, 224500, 224000, 787, 'EntityId', 3, '742')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (224500, 1, 0, 224100, 224100, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (224500, 224500, 6, 224501, 224000, 0)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId) values (224500, 100279, 741, 210001)
go
insert into dbo_AttributeValueBinary (AttributeValueBinaryId, AttributeValueId, Sequence, Name, FileType, Size, Value) values (224500, 224500, 1, 'Prezentacja premii', '.zip', 330, X'504b030414000000080099be8e5d7ed6f01bd4000000280100000a000000696e6465782e68746d6c4d90316bc3301085f7fc8ac38b6d706db215226b68e8100a9db2950e8a748915249db14e3421e4bf574ed2d0ed78dfbd77bc13037b27c580ca48e19115e8414d11b92f12ef5f5e0b29a29eecc81027dd179e76d6e196921eda63ccb0bbd33cdc22166247e69cf396f243b17274801f4b31a8cc97528c604d5fe814993c4eb37dcc9647c4ff6cad9cab3caf1f9b1b3fba06ca033e954fe5b16ce0ebbb817d0a9a2d05a842166bb880219d3c066eb3e1dde13cbe9d37a62aff2e9775cb78e23505ce0c7a989d2bb8d6ab67a185e8ee55badb877e01504b0102140314000000080099be8e5d7ed6f01bd4000000280100000a0000000000000000000000800100000000696e6465782e68746d6c504b0506000000000100010038000000fc0000000000')
go
-- The consumer promotion definition card a page opens by openConsumerPromotionDefinitionCard (452, the window ContainerViewHelper.showConsumerPromotionDefinitionCardView names, with ConsumerPromotionDefinition.ConsumerPromotionDefinitionId in its static data) for a definition without an HTML presentation: its name and description.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (452, 452, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (224600, 452, 452, 1, 1, 224600, null), (224601, 452, 452, 224601, 60, 224601, 224601)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344079, 13, -108, 224601, 'Dane definicji promocji')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (224600, null, 0, null, null), (224601, 224600, 0, null, '300px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (224600, 45, -108, 224600, '1'), (224601, 118, -108, 224600, 'Karta umowy')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (224601, 224601, 'select ConsumerPromotionDefinitionId, Name, Description from dbo_ConsumerPromotionDefinition where ConsumerPromotionDefinitionId = @consumerPromotionDefinitionId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsRequired, IsGlobal, FieldTypeId, IsCollection) values (224601, 224601, '@consumerPromotionDefinitionId', 220, 'ConsumerPromotionDefinitionId', 1, 0, 3, 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (224601, 224601, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (224601, 10, 224601, 224601)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (224601, 224601, 452, 224600, 220, 3, 'ConsumerPromotionDefinitionId', 0, 5, 220, 'ConsumerPromotionDefinitionId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (224601, -108, 224601)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 224601, 224601, -1)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (224601, 'Nazwa', 'Name', 1), (224602, 'Opis', 'Description', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Width, Height, IsHidden) values (224601, 224601, -130, 224601, 1, 300, 50, 0), (224602, 224601, -130, 224602, 2, 400, 50, 0)
go
-- The consumer promotion definitions list (ConsumerPromotionListRepository 304, the page's getConsumerPromotionDefinitionsBaseInformation): each definition with its type, availability and schedule (upcoming, ended, days left); the repository adds the type filter at #where# and drops rows the customer is not addressed by and ended rows past their type's visibility.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (224700, 304, 'select cpd.ConsumerPromotionDefinitionId, cpd.Name, cpd.ConsumerPromotionTypeId, cpt.Name as ConsumerPromotionTypeName, cpd.Description, case when ads.DateStart > datetime(''now'', ''localtime'') then 1 else 0 end as IsUpcoming, cast(julianday(ads.DateEnd) - julianday(''now'', ''localtime'') as integer) as DayCount, cpd.ActionDefinitionAvailabilityId, ada.Name as ActionDefinitionAvailabilityName, case when ads.DateEnd < datetime(''now'', ''localtime'') then 1 else 0 end as IsHistorical, ads.DateEnd, null as TextColor from dbo_ConsumerPromotionDefinition cpd join dbo_ConsumerPromotionType cpt on cpt.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId left join dbo_ActionDefinitionAvailability ada on ada.ActionDefinitionAvailabilityId = cpd.ActionDefinitionAvailabilityId left join dbo_ActionDefinitionSchedule ads on ads.ActionDefinitionId = cpd.ConsumerPromotionDefinitionId and ads.EntityId = 220 where 1 = 1 #where# order by cpd.Name', 0)
go
-- The windows a page's mtCommonImpl opens (ContainerViewHelper.showMyCard and showPlanner name them and hand them no data): the logged user's card (851: the user's name, login and superior, through the global UserId) and the planner (1116: a PlannerView over the planner's customers (809) and visits (165002), whose PlannerManager its SetBindEntity creates and its Refresh reads from the planner's own data).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (851, 851, 1), (1116, 1116, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (307000, 851, 851, 1, 1, 307000, null), (307001, 851, 851, 307001, 60, 307001, 307001), (307100, 1116, 1116, 1, 1, 307100, null), (307101, 1116, 1116, 194, 194, 307101, 809)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344095, 13, -108, 307001, 'Dane użytkownika')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (307000, null, 0, null, null), (307001, 307000, 0, null, null), (307100, null, 0, null, null), (307101, 307100, 0, null, '500px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (307000, 45, -108, 307000, '1'), (307001, 118, -108, 307000, 'Moja karta'), (307100, 45, -108, 307100, '1'), (307101, 118, -108, 307100, 'Planer'), (307102, 608, -108, 307101, '165002'), (307103, 609, -108, 307101, 'IconId'), (307104, 610, -108, 307101, 'PartyRoleId'), (307105, 611, -108, 307101, 'Day'), (307106, 732, -108, 307101, '0,1,2')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (307001, 307001, 'select pr.PartyRoleId, pr.Name, u.Login, s.Name as SuperiorName from dbo_PartyRole pr join dbo_AppUser u on u.PartyRoleId = pr.PartyRoleId left join dbo_AppUserInfo i on i.PartyRoleId = pr.PartyRoleId left join dbo_PartyRole s on s.PartyRoleId = i.SuperiorAppUserId where pr.PartyRoleId = @UserId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (307001, 307001, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (307001, 307001, 10), (307101, 307101, 88), (307102, 307101, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (307101, 307101, 88, 307101), (307102, 307101, 10, 307102)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (307101, 307101, 1116, 566, 1)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (307102, 307102, 1116, 307101, 566, null, 1, 7, 566, null, 0, 1, 0)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (307001, -108, 307001), (307101, -108, 307101)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 307001, 307001, -1), (-108, 307101, 307101, -1)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (307001, 'Użytkownik', 'Name', 1), (307002, 'Login', 'Login', 1), (307003, 'Przełożony', 'SuperiorName', 1), (307101, 'Klient', 'Name', 1), (307102, 'Miasto', 'City', 1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (307001, 307001, -130, 307001, 1, 1, 300, 50, 0, 0, 0), (307002, 307001, -130, 307002, 2, 1, 200, 50, 0, 0, 0), (307003, 307001, -130, 307003, 3, 1, 300, 50, 0, 0, 0), (307101, 307101, -130, 307101, 0, 1, 250, 40, 0, 1, 0), (307102, 307101, -130, 307102, 1, 1, 150, 40, 0, 1, 0)
go
-- The single roles of a consumer promotion definition (ConsumerPromotionSingleRoleList 1121, the page's getConsumerPromotionDefinitionById): the definition's roles whose role definition is of multiplicity Single (1), with their role type and party role. 'Ekspozycja kawy' and 'Gazetka herbat' have their keepers; the keeper's role definition belongs to no contract type, so the contracts of their type take no role from it.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (307200, 1121, 'select cprd.ConsumerPromotionRoleTypeId, cprt.Name as ConsumerPromotionTypeName, cpr.ConsumerPromotionRoleDefinitionId, cpr.PartyRoleId, pr.Name as PartyRoleName from dbo_ConsumerPromotionRole cpr join dbo_ConsumerPromotionRoleDefinition cprd on cprd.ConsumerPromotionRoleDefinitionId = cpr.ConsumerPromotionRoleDefinitionId join dbo_ConsumerPromotionRoleType cprt on cprt.ConsumerPromotionRoleTypeId = cprd.ConsumerPromotionRoleTypeId left join dbo_PartyRole pr on pr.PartyRoleId = cpr.PartyRoleId where cpr.EntityId = 220 and cpr.EntityElementId = @ConsumerPromotionDefinitionId and cprd.ConsumerPromotionRoleMultiplicityId = 1 order by cprd.ConsumerPromotionRoleTypeId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (307200, 307200, '@ConsumerPromotionDefinitionId', 220, 'ConsumerPromotionDefinitionId', 0, 1, 3, 0)
go
insert into dbo_ConsumerPromotionRoleType (ConsumerPromotionRoleTypeId, Name) values (307200, 'Opiekun ekspozycji')
go
insert into dbo_ConsumerPromotionRoleDefinition (ConsumerPromotionRoleDefinitionId, ConsumerPromotionRoleTypeId, ConsumerPromotionRoleMultiplicityId) values (307200, 307200, 1)
go
insert into dbo_ConsumerPromotionRole (ConsumerPromotionRoleId, ConsumerPromotionRoleDefinitionId, EntityId, EntityElementId, PartyRoleId) values (307200, 307200, 220, 200001, 224003), (307201, 307200, 220, 200002, 1)
go
-- The consumer promotion definition card (452) shows the definition's photos in a gallery (6): when the card's list refreshes, AssignValueTo (ImageCollection 330) hands it the definition's ThumbnailCollection (its photo collection attribute 116, assigned to the definitions of type 200001); 'Ekspozycja kawy' has two photos.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (742, 3)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (307400, 452, 452, 6, 6, 307400)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (307400, 224600, 1, null, '150px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (307400, 742, -108, 307400, '1')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (307400, 307400, 224601, 42, -108, 330, 307400, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (307400, 307400, 10)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (307400, 307400, 452, 224600, 220, 3, 'ThumbnailCollection', 0, 5, 220, 'ThumbnailCollection')
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (116, 11, 'Zdjęcia umowy')
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence) values (307400, 116, 221, 200001, 1)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId) values (307400, 116, 220, 200001)
go
insert into dbo_AttributeValueBinary (AttributeValueBinaryId, AttributeValueId, Sequence, Name, FileType, Size, Value, Thumbnail) values (307400, 307400, 1, 'Półka przy kasie', '.png', 106, X'89504e470d0a1a0a0000000d4948445200000030000000200802000000dbb66c4b000000314944415478daedce410d00000804a08b6326d319d516ce071b01c874bd1221212121212121212121212121212121a14b0b3e71cc5b73d5c04b0000000049454e44ae426082', X'89504e470d0a1a0a0000000d4948445200000030000000200802000000dbb66c4b000000314944415478daedce410d00000804a08b6326d319d516ce071b01c874bd1221212121212121212121212121212121a14b0b3e71cc5b73d5c04b0000000049454e44ae426082'), (307401, 307400, 2, 'Stojak z kawą', '.png', 106, X'89504e470d0a1a0a0000000d4948445200000030000000200802000000dbb66c4b000000324944415478daedce310d00000803b0c941049af07fe2827034a980a6a65f8990909090909090909090909090909090d0a505f744ec3d8b2927790000000049454e44ae426082', X'89504e470d0a1a0a0000000d4948445200000030000000200802000000dbb66c4b000000324944415478daedce310d00000803b0c941049af07fe2827034a980a6a65f8990909090909090909090909090909090d0a505f744ec3d8b2927790000000049454e44ae426082')
go
