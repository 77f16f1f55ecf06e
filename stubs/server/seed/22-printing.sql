-- Printing: the seed user jnowak (party role 1) has app parameter 94 (printing) at the user level 140002 of 14-app.sql, off until an administrator turns it on (print containers, repository 847, are not configured yet, and documents ask for them while printing is on); with it on, the application settings list shows the printer row.
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, LevelElementId, ParameterDefinitionLevelId) values (221000, 94, 1, 140002)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value) values (221000, 140094, 221000, 285, '0')
go
-- Print forms: the area's button "Wydruki" on the dashboard opens the customers' print list (container 221100): a row per customer and way (print or PDF) that a print form is offered for; a click takes the customer (entity 33) and the print container's target (entity 592: EntityId 33, EntityElementId = the customer's type, RealizationMethod) into the print choice dialog (container 1166).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (221001, 34, 34, 3, 3, 221001)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (221001, 1, 22, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (221001, 13, -108, 221001, 'Wydruki')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (221001, 1, 0, 221100, 221100, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (221001, 221001, 6, 221001, 34, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (221100, 221100, 1), (1166, 1166, 1), (221200, 221200, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (221100, 221100, 221100, 35, 35, 221100, null), (221101, 221100, 221100, 36, 36, 221101, null), (221110, 221100, 221100, 60, 60, 221110, 221100)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344072, 13, -108, 221110, 'Wydruki dla klientów')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (221100, null, 0, null, null), (221101, 221100, 0, null, null), (221110, 221101, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (221100, 118, -108, 221100, 'Wydruki'), (221101, 13, -108, 221101, 'Wydruki klientów'), (221102, 45, -108, 221101, '1')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (221100, 221100, 'select pr.PartyRoleId * 10 + m.RealizationMethod as RowId, pr.PartyRoleId, pr.PartyRoleTypeId, 33 as EntityId, m.RealizationMethod, pr.Name || m.Suffix as Label from dbo_PartyRole pr join (select 1 as RealizationMethod, '' - wydruk'' as Suffix union all select 2, '' - PDF'') m where exists (select 1 from frm_PrintContainer pc where pc.EntityId = 33 and pc.EntityElementId = pr.PartyRoleTypeId and pc.RealizationMethod = m.RealizationMethod) order by pr.Name, m.RealizationMethod', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (221100, 221100, 'RowId'), (221101, 847, 'PrintContainerId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (221100, 221110, 10), (221101, 221300, 10), (221102, 221204, 57)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (221100, 'Label', 'Klient', 1), (221101, 'Name', 'Wydruk', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (221110, -108, 221110), (221300, -108, 221300)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 221110, 221110, 221100), (-108, 221300, 221300, 1166)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (221100, 221110, -130, 221100, 0, 1, 500, 40, 0, 0), (221101, 221300, -130, 221101, 0, 1, 400, 40, 0, 0)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (221110, 221110, 33, 'PartyRoleId', 'PartyRoleId'), (221111, 221110, 592, 'EntityId', 'EntityId'), (221112, 221110, 592, 'EntityElementId', 'PartyRoleTypeId'), (221113, 221110, 592, 'RealizationMethod', 'RealizationMethod')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (221110, 221110, 6, 221110), (221300, 221300, 6, 221300), (221301, 221300, 10, 221301), (221204, 221204, 57, 221204)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (221110, 221110, 221100, 221110, 33, 'PartyRoleId', 2, 1, 33, 'PartyRoleId', 0, 1, 0), (221111, 221110, 221100, 221110, 592, 'EntityId', 2, 1, 592, 'EntityId', 0, 1, 0), (221112, 221110, 221100, 221110, 592, 'EntityElementId', 2, 1, 592, 'EntityElementId', 0, 1, 0), (221113, 221110, 221100, 221110, 592, 'RealizationMethod', 2, 1, 592, 'RealizationMethod', 0, 1, 0)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (221110, 221110, 221100, 33, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (221110, 221110, 221100, 33, 'Id', 33, 'PartyRoleId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (221110, 1, 0, 1166, 1166, 7, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (221110, 221110, 6, 221110, 221100, 0)
go
-- The print choice dialog (container 1166): the print list (OriginalId 73113, PrintContainerListExtension) lists the print containers for the target that the window was given (PrintContainerRepository 847 over frm_PrintContainer); a click makes the PrintContainer element of the chosen row and opens it in the print window (ContainerOpenType 14).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (221300, 1166, 1166, 60, 60, 73113, 847)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344073, 13, -108, 221300, 'Wydruki do wyboru')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (346312, 118, -108, 221300, 'Wybór wydruku')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (221300, null, 0, null, null)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (221300, 847, 'select PrintContainerId, ContainerBaseId, Name, EntityId, EntityElementId, RealizationMethod, AvailabilityRuleSetId from frm_PrintContainer where EntityId = @EntityId and EntityElementId = @EntityElementId and RealizationMethod = @RealizationMethod order by Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (221300, 221300, '@EntityId', 592, 'EntityId', 3, 0, 0, 0), (221301, 221300, '@EntityElementId', 592, 'EntityElementId', 3, 0, 0, 0), (221302, 221300, '@RealizationMethod', 592, 'RealizationMethod', 3, 0, 0, 0)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (221300, 221300, 592, 'ContainerBaseId', 'ContainerBaseId'), (221301, 221300, 592, 'Name', 'Name'), (221302, 221300, 592, 'EntityId', 'EntityId'), (221303, 221300, 592, 'EntityElementId', 'EntityElementId'), (221304, 221300, 592, 'RealizationMethod', 'RealizationMethod')
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (221300, 221300, 1166, 221300, 592, 'ContainerBaseId', 2, 1, 592, 'ContainerBaseId', 0, 1, 0), (221301, 221300, 1166, 221300, 592, 'Name', 2, 1, 592, 'Name', 0, 0, 0), (221302, 221300, 1166, 221300, 592, 'EntityId', 2, 1, 592, 'EntityId', 0, 0, 0), (221303, 221300, 1166, 221300, 592, 'EntityElementId', 2, 1, 592, 'EntityElementId', 0, 0, 0), (221304, 221300, 1166, 221300, 592, 'RealizationMethod', 2, 1, 592, 'RealizationMethod', 0, 0, 0), (221305, 221301, 1166, 221300, 592, 'EntityId', 3, 5, 592, 'EntityId', 0, 0, 0), (221306, 221301, 1166, 221300, 592, 'EntityElementId', 3, 5, 592, 'EntityElementId', 0, 0, 0), (221307, 221301, 1166, 221300, 592, 'RealizationMethod', 3, 5, 592, 'RealizationMethod', 0, 0, 0), (221204, 221204, 221200, 221200, 33, null, 1, 5, 33, null, 0, 1, 0)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (221300, 221300, 1166, 592, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (221300, 221300, 1166, 592, 'ContainerBaseId', 592, 'ContainerBaseId', 0), (221301, 221300, 1166, 592, 'Name', 592, 'Name', 0), (221302, 221300, 1166, 592, 'EntityId', 592, 'EntityId', 0), (221303, 221300, 1166, 592, 'EntityElementId', 592, 'EntityElementId', 0), (221304, 221300, 1166, 592, 'RealizationMethod', 592, 'RealizationMethod', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (221300, 1, 0, 221200, 221200, 14, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (221300, 221300, 6, 221300, 1166, 0)
go
-- The print form (container 221200, PrintView 191): a panel that binds the customer it was given (SetEntitiesToPersist 57) to its labels: a title and the customer's name and address (two lines high), labels in print mode (attribute 593); offered for customers of type 150000 (15-customers.sql), printed (1) or exported to PDF (2).
insert into frm_PrintContainer (PrintContainerId, ContainerBaseId, Name, EntityId, EntityElementId, RealizationMethod, AvailabilityRuleSetId) values (221200, 221200, 'Karta klienta', 33, 150000, 1, null), (221201, 221200, 'Karta klienta', 33, 150000, 2, null)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (221200, 221200, 221200, 1, 191, 221200, 0, null, null), (221201, 221200, 221200, 2, 2, 221201, 0, null, null), (221202, 221200, 221200, 2, 2, 221202, 1, -103, 'Name'), (221203, 221200, 221200, 2, 2, 221203, 1, -103, 'Address'), (221204, 221200, 221200, 1, 1, 221204, 0, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (221200, null, 0, '70mm', null), (221204, 221200, 0, '70mm', null), (221201, 221204, 0, '70mm', '8mm'), (221202, 221204, 1, '70mm', '8mm'), (221203, 221204, 2, '70mm', '16mm')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (593, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (221201, 13, -108, 221201, 'KARTA KLIENTA'), (221202, 593, -108, 221201, '1'), (221203, 593, -108, 221202, '1'), (221204, 593, -108, 221203, '1'), (221205, 45, -108, 221204, '1')
go
