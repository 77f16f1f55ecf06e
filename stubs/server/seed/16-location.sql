-- Lock mode at document creation: 'Dokument kontrolny' on the visit card creates an amount document 'Wpłata kontrolna' (definition 164000, the same workflow, cash inventory and amount wizard 160975 as 'Wpłata z wizyty') for the card's visit and its customer; GeolocationDefinition 164000 (mode 5, a mismatch refuses the creation, execution point 3 CreateDocument) is configured for that document definition only, since the highest mode configured for a definition wins.
insert into dbo_DocumentDefinition (DocumentDefinitionId, Name, DocumentStereotypeId, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId, ExecutionPlaceId, ValueInventoryTypeId, ValueInventoryDocumentActionTypeId, ValueInventoryFromDocumentRoleTypeId, ValueInventoryLogCreationMomentId, ValueInventoryStateVerificationModeId) values (164000, 'Wpłata kontrolna', 5, 160970, 160971, 160001, 3, 160970, 2, 1, 1, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart) values (164000, 164000, 109, '2020-01-01 00:00:00'), (164001, 164000, 309, '2020-01-01 00:00:00')
go
insert into dbo_DocumentRoleDefinition (DocumentRoleDefinitionId, DocumentDefinitionId, DocumentRoleTypeId) values (164000, 164000, 1)
go
insert into dbo_DocumentDefinitionInventoryUseStatus (DocumentDefinitionInventoryUseStatusId, DocumentDefinitionId, InventoryTypeId, OperationType, StatusId) values (164000, 164000, 160970, 1, 160971)
go
insert into dbo_GeolocationDefinition (GeolocationDefinitionId, ActionDefinitionAvailabilityId, AvailabilityRuleSetId, GeolocationConfigurationPackageId, GeolocationModeId, GeolocationTypeId, Name) values (164000, 160001, 160001, 164000, 5, 2, 'Blokada dokumentu kontrolnego')
go
insert into dbo_GeolocationConfigurationPackageElement (GeolocationConfigurationPackageElementId, EntityId, EntityElementId, GeolocationConfigurationPackageId, GeolocationExecutionPointId) values (164000, 109, 164000, 164000, 3)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (164000, 160803, 160803, 3, 3, 164000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (164000, 160804, 9, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (164000, 13, -108, 164000, 'Dokument kontrolny')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (164000, 6, 164000, 164000)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (164000, 6, 164000, 160803, 5, 1, 142, 0, 1, 0, 160804)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (164000, 164000, 160803, 365, 'DocumentDefinitionId', 3, '164000'), (164001, 164000, 160803, 365, 'ClientPartySummaryId', 3, '160001')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (164000, 164000, 160803, 365, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (164000, 164000, 160803, 365, 'DocumentDefinitionId', 365, 'DocumentDefinitionId', 0), (164001, 164000, 160803, 365, 'ClientPartySummaryId', 365, 'ClientPartySummaryId', 0), (164002, 164000, 160803, 365, 'CommunicationId', 142, 'CommunicationId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (164000, 1, 0, 160975, 160975, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (164000, 164000, 6, 164000, 160803, 0)
go
-- The names of the location statuses, shown as the reason when a check got no fix (GeolocationStatus codes 3 to 10).
insert into dbo_GeolocationStatus (GeolocationStatusId, Name) values (3, 'Brak lokalizacji klienta'), (4, 'Brak odczytu lokalizacji'), (5, 'Odczytano lokalizację'), (6, 'Zarejestrowano lokalizację'), (7, 'Lokalizacja wyłączona'), (8, 'Moduł GPS wyłączony'), (9, 'Inny problem z lokalizacją'), (10, 'Brak dokładnego odczytu')
go
-- The calendar's icons (EventItem reads BinaryDataId from the BigIconId column of the calendar query 160020, drawn by the day view, and from its SmallIconId column, drawn by the week view): a plain solid blue 24x24 PNG for visits, an orange one for tasks.
insert into frm_BinaryData (BinaryDataId, Data, Scale) values (164900, X'89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf0000001f4944415478da6390cbbf4915c4306ad0a841a3068d1a346ad0a841036f1000558525ae46e8b3ab0000000049454e44ae426082', 1), (164901, X'89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf0000001f4944415478da63f8d0234715c4306ad0a841a3068d1a346ad0a841036f100046719aae6c23a9b90000000049454e44ae426082', 1)
go
