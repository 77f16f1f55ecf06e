-- Devices and outside servers. Emergency dispatch: the dashboard button "Wysyłka awaryjna" creates an EmergencyDispatchDocument (entity 820) for container 220100 and opens that window: the documents' date range and "Wyślij", the business action generate, which sends the file made from the container's template (frm_FileGeneratorContainer, repository 1269) to the FTP server (R.string.server, ftp.example).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (220000, 34, 34, 3, 3, 220000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (220000, 1, 22, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (220000, 13, -108, 220000, 'Wysyłka awaryjna')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (220000, 6, 220000, 220000)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (220000, 220000, 34, 820, 'ContainerBaseId', 3, '220100')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (220000, 220000, 34, 820, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (220000, 220000, 34, 820, 'ContainerBaseId', 820, 'ContainerBaseId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (220000, 1, 0, 220100, 220100, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (220000, 220000, 6, 220000, 34, 0)
go
-- The window: its first action puts the dispatch document it was opened with among the entities to save, which binds the date range to it; "Wyślij" runs its generate.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (220100, 220100, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, ConnectedSecondaryEntityFieldMapping) values (220100, 220100, 220100, 1, 1, 220100, 0, null, null, null), (220101, 220100, 220100, 2, 93, 220101, 1, -103, 'DateStart', 'DateEnd'), (220102, 220100, 220100, 3, 3, 220102, 0, null, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (220100, null, 0, null, null), (220101, 220100, 0, '400px', '100px'), (220102, 220100, 1, '300px', '50px')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (13, 3), (45, 3), (118, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (220100, 45, -108, 220100, '1'), (220101, 118, -108, 220100, 'Wysyłka awaryjna'), (220102, 13, -108, 220102, 'Wyślij'), (441002, 181, -108, 220101, 'Okres')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (220100, 57, 220100)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (220100, 57, 220100, 220100), (220102, 6, 220102, 220102)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (220100, 57, 220100, 220100, 5, 1, 820, 0, 1, 0, 220100), (220102, 6, 220102, 220100, 5, 1, 820, 0, 1, 0, 220100)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, EntityId, EntityOperationMapping) values (220102, 3, 0, 820, 'generate')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (220102, 220102, 6, 220102, 220100, 0)
go
-- What the window sends: a text file (template repository 220001, named by its "fileInfo" row) with one line per document of the chosen dates (sub-repository "documents"), over FTP as the user who is logged in.
insert into frm_FileGeneratorContainer (ContainerBaseId, Authorization, EntityId, Extension, GeneratorName, NameTemplate, RepositoryId, SendMethod) values (220100, 595, 820, '.txt', 'Wysyłka awaryjna', 'awaria_[FileDate]', 220001, 594)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (220000, 1269, 'select Authorization, EntityElementId, EntityId, Extension, GeneratorName, NameTemplate, RepositoryId, SendMethod from frm_FileGeneratorContainer where ContainerBaseId = @ContainerBaseId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (220000, 220000, '@ContainerBaseId', -149, 'ContainerBaseId', 3, 1, 0, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (220001, 220001, 'DOKUMENTY
-##context:documents##-
##DocumentNumber##;##DocumentDate##;##GrossValue##

-##endContext:documents##-
', 0), (220002, 220002, 'select strftime(''%Y%m%d%H%M%S'', ''now'', ''localtime'') as FileDate', 0), (220003, 220003, 'select d.DocumentNumber, substr(d.CreateDate, 1, 10) as DocumentDate, d.GrossValue from dbo_Document d where d.CreateDate >= @DateStart and d.CreateDate < date(@DateEnd, ''+1 day'') order by d.CreateDate', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (220001, 220003, '@DateStart', 820, 'DateStart', 4, 0, 0, 0), (220002, 220003, '@DateEnd', 820, 'DateEnd', 4, 0, 0, 0)
go
insert into frm_RepositoryDetail (RepositoryDetailId, RepositoryId, Mapping, SubRepositoryId) values (220001, 220001, 'fileInfo', 220002), (220002, 220001, 'documents', 220003)
go
-- Two documents of today, which the file lists.
insert into dbo_Document (DocumentId, DocumentNumber, CreateDate, NetValue, GrossValue) values (220001, 'ZAM/22/001', datetime('now', 'localtime'), 100, 123), (220002, 'ZAM/22/002', datetime('now', 'localtime'), 200, 246)
go
-- Customers' photos and files: the dashboard button "Zdjęcia klientów" opens container 307310, a customer combo (the survey customers, role type 170001) whose "Pokaż zdjęcia" opens the customer's photo form (container 307320) with the chosen customer loaded (PartyRole by key).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (307300, 34, 34, 3, 3, 307300)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (307300, 1, 23, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (307300, 13, -108, 307300, 'Zdjęcia klientów')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (307300, 1, 0, 307310, 307310, 1, 0), (307312, 1, 0, 307320, 307320, 1, 0), (307321, 4, 2, null, -1, null, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (307300, 307300, 6, 307300, 34, 0), (307312, 307312, 6, 307312, 307310, 0), (307320, 307321, 54, 307320, 307320, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (307310, 307310, 1), (307320, 307320, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (307310, 307310, 307310, 1, 1, 307310, null), (307311, 307310, 307310, 24, 24, 307311, 307311), (307312, 307310, 307310, 3, 3, 307312, null), (307320, 307320, 307320, 144, 144, 307320, null), (307321, 307320, 307320, 8, 8, 307321, null), (307322, 307320, 307320, 149, 149, 307322, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344211, 1, -108, 307320, '-15064012')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (307310, null, 0, null, null), (307311, 307310, 0, '500px', '100px'), (307312, 307310, 1, '300px', '50px'), (307320, null, 0, null, null), (307321, 307320, 0, null, null), (307322, 307321, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (307310, 45, -108, 307310, '1'), (307311, 118, -108, 307310, 'Zdjęcia klientów'), (307312, 181, -108, 307311, 'Klient'), (307313, 87, -108, 307311, 'Name'), (307314, 88, -108, 307311, 'Id'), (307315, 13, -108, 307312, 'Pokaż zdjęcia'), (307320, 45, -108, 307320, '1'), (307321, 118, -108, 307320, 'Zdjęcia klienta'), (307322, 45, -108, 307321, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (307311, 307311, 10), (307320, 307320, 57)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (307311, 307311, 'select PartyRoleId as Id, Name from dbo_PartyRole where PartyRoleTypeId = 170001 order by Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (307311, 307311, 'Id')
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (307311, 307311, 33, 'PartyRoleId', 'Id')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (307312, 307312, 6, 307312), (307320, 307320, 57, 307320)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (307312, 307310, 307312, 307311, 33, 'PartyRoleId', 3, 1, 0, 1, 0, 33, 'PartyRoleId'), (307320, 307320, 307320, 307320, 33, null, 1, 5, 0, 1, 0, 33, null)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (307312, 307310, 307312, 33, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ContainerId, ComponentCollectingDataId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (307312, 307310, 307312, 33, 'Id', 33, 'PartyRoleId', 1)
go
-- 'Pokaż zdjęcia' is offered only with a customer chosen, as 'Przegląd wizyty' (16-review.sql): a choice in the combo (Selected, 12) sets the chosen customer, loaded by its Id (the button's collecting data 307312), as the window's context entity on the panel (SetContextEntity, 95) and makes the button read its rule again (RefreshRuleValues, 96, also on opening, with no customer yet): enabled while the context's Id is above 0; the photo form (307320) binds its bag to the customer and has nothing to show without one.
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (307360, 6, '>~@Id~0')
go
insert into frm_RuleSet (RuleSetId, Name) values (307360, 'Klient wybrany')
go
insert into frm_RuleElement (RuleElementId, RuleId, Name, RuleElementTypeId, ValueTypeId, ConnectionIsDynamic, IsGlobal) values (307360, 307360, 'Id', 1, 4, 0, 0)
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (307360, 307360, 307360)
go
update frm_Component set EnabledRuleSetId = 307360 where ComponentId = 307312
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (307360, 307312, 96)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (307360, 307310, 307311, 95, 307312, 0), (307361, 307312, 307311, 96, null, 1)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (307360, 307360, 12), (307361, 307361, 12)
go
-- The photo form (container 307320): a validation panel that puts its customer among the entities to save and persists it on save, then closes; its binary attribute bag (149, BinaryAttributeBagListView) is bound to the customer (SetBindEntity 88 once the panel has its entities) and shows one photo or file control per photo, photo collection and file collection attribute of the customer's role type, each in a light box (BackgroundStyle 196: 12, a gradient drawn by BackgroundFactory) where its grey hint ('Dodaj zdjęcia') reads.
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (307322, 307322, 307320, 88, null, 307320, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (307322, 307322, 40)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (196, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344212, 196, -108, 307322, '12')
go
-- The survey customers' photo attributes (role type 170001): the shop window (one photo), the shelves (photos) and the customer's documents (files).
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (307301, 10, 'Zdjęcie witryny'), (307302, 11, 'Zdjęcia regałów'), (307303, 9, 'Dokumenty klienta')
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence) values (307301, 307301, 34, 170001, 1), (307302, 307302, 34, 170001, 2), (307303, 307303, 34, 170001, 3)
go
-- Viewing a customer's photos and files: "Przeglądaj zdjęcia" (container 307310) opens container 307330 with the chosen customer: a list of the customer's photo attributes whose image column (ColumnType 11) shows each attribute's photos (thumbnails from ImageCollectionRepositoryId 307332, business attribute binaries: BinaryDataSourceTypeId 2); a tap on a photo (ImageSelectClick 86) opens the photo review (container 307340: ImageReview 125, fed with the tapped photo and its siblings on RefreshStaticData 40), which downloads a photo that is not on the device first; below, the customer's shelf photos and documents in a binary file view (96, SetAttribute 59 with the two attribute values taken from the customer's collections).
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (304, 3), (341, 3)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (307313, 307310, 307310, 3, 3, 307313, null), (307330, 307330, 307330, 1, 1, 307330, null), (307331, 307330, 307330, 307331, 60, 307331, 307331), (307335, 307330, 307330, 96, 96, 307335, null), (307340, 307340, 307340, 1, 1, 307340, null), (307341, 307340, 307340, 125, 125, 307341, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344096, 13, -108, 307331, 'Zdjęcia i pliki klienta')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (307313, 307310, 2, '300px', '50px'), (307330, null, 0, null, null), (307331, 307330, 0, null, '380px'), (307335, 307330, 1, null, '160px'), (307340, null, 0, null, null), (307341, 307340, 0, null, null)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (307330, 307330, 1), (307340, 307340, 0)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (307316, 13, -108, 307313, 'Przeglądaj zdjęcia'), (307330, 45, -108, 307330, '1'), (307331, 118, -108, 307330, 'Multimedia klienta'), (307332, 304, -108, 307331, '307332'), (307333, 341, -108, 307331, '2'), (307340, 45, -108, 307340, '1'), (307341, 118, -108, 307340, 'Zdjęcie')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (307313, 1, 0, 307330, 307330, 1, 0), (307331, 1, 0, 307340, 307340, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (307313, 307313, 6, 307313, 307310, 0), (307331, 307331, 86, 307331, 307330, 0)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (307331, 307331, 10), (307335, 307335, 59), (307341, 307341, 40)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (307313, 307313, 6, 307313), (307331, 307331, 10, 307331), (307332, 307331, 86, 307332), (307335, 307335, 59, 307335), (307341, 307341, 40, 307341)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, FieldTypeEntityId, FieldTypeEntityElementId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (307313, 307310, 307313, 307311, 33, 'PartyRoleId', 3, 1, null, null, 0, 1, 0, 33, 'PartyRoleId'), (307331, 307330, 307331, 307330, 33, 'Id', 3, 5, null, null, 0, 1, 0, 33, 'Id'), (307332, 307330, 307332, 307331, -199, null, 1, 7, null, null, 0, 1, 0, -199, null), (307335, 307330, 307335, 307330, 33, 'PartyRolePhotoCollectionAttributes', 3, 5, -102, 79, 0, 0, 0, 33, 'PartyRolePhotoCollectionAttributes'), (307336, 307330, 307335, 307330, 307302, null, 4, 5, null, null, 1, 0, 0, 79, null), (307337, 307330, 307335, 307330, 33, 'PartyRoleBinaryCollectionAttributes', 3, 5, -102, 26, 0, 0, 0, 33, 'PartyRoleBinaryCollectionAttributes'), (307338, 307330, 307335, 307330, 307303, null, 4, 5, null, null, 1, 0, 0, 26, null), (307341, 307340, 307341, 307340, -199, null, 1, 5, null, null, 0, 1, 0, -199, null)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (307313, 307310, 307313, 33, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ContainerId, ComponentCollectingDataId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (307313, 307310, 307313, 33, 'Id', 33, 'PartyRoleId', 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (307331, 307331, 'select av.AttributeValueId, a.Name, null as Images from dbo_AttributeValue av join dbo_Attribute a on a.AttributeId = av.AttributeId where av.EntityId = 33 and av.EntityElementId = @PartyRoleId and a.AttributeValueTypeId in (10, 11) order by a.Name', 0), (307332, 307332, 'select av.AttributeValueId, b.AttributeValueBinaryId as __ValueElementId, b.Thumbnail as __Value, b.Name as __ValueName, null as __ValuePath, 27 as __TypeId, b.FileType as __ValueExtension from dbo_AttributeValueBinary b join dbo_AttributeValue av on av.AttributeValueId = b.AttributeValueId where av.EntityId = 33 and av.EntityElementId = @PartyRoleId order by b.Sequence', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (307331, 307331, '@PartyRoleId', 33, 'Id', 0, 1, 3, 0), (307332, 307332, '@PartyRoleId', 33, 'Id', 0, 1, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (307331, 307331, 'AttributeValueId'), (307332, 307332, 'AttributeValueId')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (307331, -108, 307331)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 307331, 307331, -1)
go
insert into frm_ComponentColumn (ComponentColumnId, Name, Mapping, ColumnTypeId) values (307331, 'Atrybut', 'Name', 1), (307332, 'Zdjęcia', 'Images', 11)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (307331, 307331, -130, 307331, 1, 1, 250, 100, 0, 0, 0), (307332, 307331, -130, 307332, 2, 1, 600, 100, 0, 0, 0)
go
-- A shelf photo of Delikatesy Zorza kept on the server (its picture comes down only with multimedia, on Wi-Fi; its thumbnail with the row).
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId) values (307350, 307302, 33, 170002)
go
insert into dbo_AttributeValueBinary (AttributeValueBinaryId, AttributeValueId, Sequence, Name, FileType, Size, Value, Thumbnail) values (307350, 307350, 1, 'Regał z kawą', '.png', 106, X'89504e470d0a1a0a0000000d4948445200000030000000200802000000dbb66c4b000000314944415478daedce410d00000804a08b6326d319d516ce071b01c874bd1221212121212121212121212121212121a14b0b3e71cc5b73d5c04b0000000049454e44ae426082', X'89504e470d0a1a0a0000000d4948445200000030000000200802000000dbb66c4b000000314944415478daedce410d00000804a08b6326d319d516ce071b01c874bd1221212121212121212121212121212121a14b0b3e71cc5b73d5c04b0000000049454e44ae426082')
go
