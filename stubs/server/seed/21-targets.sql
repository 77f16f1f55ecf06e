-- Targets, incentives, alerts, reports and messages: the dashboard button "Cele i raporty" opens the area's menu (container 210100), one button per window.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (210000, 34, 34, 3, 3, 210000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210000, 1, 21, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210000, 13, -108, 210000, 'Cele i raporty')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210000, 1, 0, 210100, 210100, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210000, 210000, 6, 210000, 34, 0)
go
-- The menu (container 210100): a vertical panel of buttons.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210100, 210100, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (210100, 210100, 210100, 1, 1, 210100), (210101, 210100, 210100, 3, 3, 210101)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210100, null, 0, null, null), (210101, 210100, 0, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210100, 45, -108, 210100, '1'), (210101, 13, -108, 210101, 'Wiadomości'), (210102, 118, -108, 210100, 'Cele i raporty')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (118, 3)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210101, 1, 0, 210200, 210200, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210101, 210101, 6, 210101, 210100, 0)
go
-- Messages: the list window (container 210200) is a tab whose page is the messages tab page (OriginalId 43729, MessageTabPageExtension: its static data holds the logged user as PartyRole.Id); the page's multi-row list reads the user's messages with that id (MessageRepository 605, a dynamic query: opened from an alert, the window's AlertManager and AlertDefinitionId keep only that alert's messages) and is reloaded when a UserMessageStatus (entity 420) is saved.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210200, 210200, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (210200, 210200, 210200, 35, 35, 210200, null, null), (210202, 210200, 210200, 36, 36, 43729, null, null), (210201, 210200, 210200, 60, 60, 210201, 605, 420)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344057, 13, -108, 210201, 'Moje wiadomości')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210200, null, 0, null, null), (210202, 210200, 0, null, null), (210201, 210202, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210200, 13, -108, 210202, 'Skrzynka'), (210201, 118, -108, 210200, 'Wiadomości')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210201, 210201, 10, 210201)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210201, 210201, 210200, 210202, 33, 'Id', 2, 5, 33, 'Id', 0, 1, 0), (210202, 210201, 210200, 210200, 638, null, 1, 5, 638, null, 0, 0, 0), (210203, 210201, 210200, 210200, 636, 'AlertDefinitionId', 2, 5, 636, 'AlertDefinitionId', 0, 0, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210200, 605, 'select msg.MessageId, msg.Subject, msg.CreateDate, case ums.IsRead when 1 then ''Przeczytana'' else ''Nowa'' end as ReadText #columns# from dbo_Message msg left join dbo_UserMessageStatus ums on ums.EntityId = 418 and ums.EntityElementId = msg.MessageId and ums.UserPartyRoleId = @PartyRoleId #joins# where 1 = 1 #where# order by msg.CreateDate desc', 1)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210200, 210200, '@PartyRoleId', 33, 'Id', 0, 1, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210200, 605, 'MessageId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210200, 210201, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210200, 'Subject', 'Temat', 1), (210201, 'CreateDate', 'Data', 7), (210202, 'ReadText', 'Stan', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210200, -108, 210201)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210201, 210200, 210200)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, Format) values (210200, 210200, -130, 210200, 0, 1, 300, 40, 0, 0, null), (210201, 210200, -130, 210201, 1, 1, 200, 40, 0, 0, 'DT'), (210202, 210200, -130, 210202, 2, 1, 150, 40, 0, 0, null)
go
-- Business rows: two message definitions and three messages from head office.
insert into dbo_MessageDefinition (MessageDefinitionId, Name, Description, MessageStereotypeId) values (210000, 'Komunikat centrali', 'Wiadomość z centrali do przedstawicieli', 1)
go
insert into dbo_Message (MessageId, CreateDate, CreatorPartyRoleId, MessageDefinitionId, MessageText, Subject, TaskPriorityId) values (210000, '2026-12-01 08:00:00.000', 1, 210000, 'Od poniedziałku obowiązuje nowy cennik.', 'Nowy cennik', null), (210001, '2026-12-02 09:30:00.000', 1, 210000, 'Prosimy o wizyty u klientów z segmentu A do piątku.', 'Wizyty w segmencie A', null), (210002, '2026-12-03 10:15:00.000', 1, 210000, 'Spotkanie regionalne w czwartek o 9:00.', 'Spotkanie regionalne', null)
go
-- A click on a message collects its MessageId from the clicked row (column data, source type 1) as Message.Id and loads the Message by it (entity creation 418, not created), then opens the message.
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (210200, 210201, 418, 'MessageId', 'MessageId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210200, 210201, 6, 210200)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210200, 210200, 210200, 210201, 418, 'MessageId', 2, 1, 418, 'Id', 0, 1, 0)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (210200, 210200, 210200, 418, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (210200, 210200, 210200, 418, 'MessageId', 418, 'Id', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210200, 1, 0, 210300, 210300, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210200, 210200, 6, 210201, 210200, 0)
go
-- The message (container 210300): its root panel is the message details (OriginalId 43728, which ComponentExtensionProvider maps to MessageDetailsExtension), which binds the Message of the window's data to its labels (SetEntitiesToPerist); the menu item 43847 marks it unread.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210300, 210300, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (210300, 210300, 210300, 1, 1, 43728, 0, null, null), (210301, 210300, 210300, 2, 2, 210301, 1, -103, 'Subject'), (210302, 210300, 210300, 2, 2, 210302, 1, -103, 'UICreateDateText'), (210303, 210300, 210300, 2, 2, 210303, 1, -103, 'MessageText'), (210304, 210300, 210300, 42, 42, 43847, 0, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (210300, null, 0, null, null, null), (210301, 210300, 0, null, null, null), (210302, 210300, 1, null, null, null), (210303, 210300, 2, null, null, null), (210304, 210300, 3, null, null, 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210300, 45, -108, 210300, '1'), (210301, 118, -108, 210300, 'Wiadomość'), (210302, 13, -108, 210304, 'Oznacz jako nieprzeczytaną')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210300, 210300, 57)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210300, 210300, 57, 210300)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210300, 210300, 210300, 210300, 418, null, 1, 5, 418, null, 0, 1, 0)
go
-- Id pools of the device for the rows this area's jobs write (frm_Table keyed by SynchTable.TableId): user activity log 367, message status 368.
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) values (367, 10), (368, 10)
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) values (219000, 367, 219000, 219199, 0), (219001, 368, 219200, 219399, 0)
go
-- Alerts. The dashboard's main tab runs DashboardExtension (OriginalId 398, 02-dashboard.sql).
-- Alert definitions over urgent messages (definition 210001; the target group set 210000 holds that message definition, entity 419): all urgent messages in their schedule (type 210000), the unread ones (type 210001: attribute -344, message range, with an entry other than -3299 "all"), and one of an entity type alerts do not cover (products, 82), which is skipped.
insert into dbo_MessageDefinition (MessageDefinitionId, Name, Description, MessageStereotypeId) values (210001, 'Pilny komunikat', 'Wiadomość wymagająca szybkiej reakcji', 1)
go
insert into dbo_TargetGroupSet (TargetGroupSetId, Name) values (210000, 'Pilne komunikaty')
go
insert into dbo_TargetGroup (TargetGroupId, TargetGroupSetId) values (210000, 210000)
go
insert into dbo_TargetGroupElement (TargetGroupId, EntityId, EntityElementId) values (210000, 419, 210001)
go
insert into dbo_AlertType (AlertTypeId, EntityId, MobileRepositoryId) values (210000, 418, null), (210001, 418, null), (210002, 82, null)
go
insert into dbo_AlertDefinition (AlertDefinitionId, AlertTypeId, Name, SatisfyCondition, TargetGroupSetId) values (210000, 210000, 'Pilne komunikaty', 1, 210000), (210001, 210001, 'Nieprzeczytane pilne komunikaty', 1, 210000), (210002, 210002, 'Nowe produkty', 1, 210000)
go
insert or ignore into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (-344, 5, 'Zakres wiadomości')
go
insert into dbo_AttributeEntry (AttributeEntryId, AttributeId, Name, Sequence) values (210000, -344, 'Nieprzeczytane', 1)
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence) values (210000, -344, 635, 210001, 1)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, AttributeEntryId) values (210000, -344, 636, 210001, 210000)
go
-- The alert list (container 1241, which DashboardExtension opens with the AlertManager and view -1): its list (OriginalId 79627, AlertListExtension) counts the AlertResult rows per definition; a click passes the AlertManager, the definition and the alerted entity type on and opens the messages, filtered by the alert.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (1241, 1241, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (211000, 1241, 1241, 1, 1, 211000, null, null), (211001, 1241, 1241, 60, 60, 79627, 211000, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344070, 13, -108, 211001, 'Alerty do przejrzenia')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (211000, null, 0, null, null), (211001, 211000, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (211000, 45, -108, 211000, '1'), (211001, 118, -108, 211000, 'Alerty')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (211000, 211000, 'select ar.AlertDefinitionId, ald.Name, count(*) as ElementCount, ar.EntityId as TargetEntityId, ar.TypeEntityElementId as EntityElementId from dbo_AlertResult ar join dbo_AlertDefinition ald on ald.AlertDefinitionId = ar.AlertDefinitionId group by ar.AlertDefinitionId, ald.Name, ar.EntityId, ar.TypeEntityElementId order by ald.Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (211000, 211000, 'AlertDefinitionId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (211000, 211001, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (211000, 'Name', 'Alert', 1), (211001, 'ElementCount', 'Liczba', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (211000, -108, 211001)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 211001, 211000, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (211000, 211000, -130, 211000, 0, 1, 400, 40, 0, 0), (211001, 211000, -130, 211001, 1, 1, 100, 40, 0, 0)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (211000, 211001, 636, 'AlertDefinitionId', 'AlertDefinitionId'), (211001, 211001, -129, 'TargetEntityId', 'TargetEntityId'), (211002, 211001, -129, 'EntityElementId', 'EntityElementId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (211000, 211001, 6, 211000)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (211000, 211000, 1241, 211000, 638, null, 1, 5, 638, null, 0, 1, 0), (211001, 211000, 1241, 211001, 636, 'AlertDefinitionId', 2, 1, 636, 'AlertDefinitionId', 0, 1, 0), (211002, 211000, 1241, 211001, -129, 'TargetEntityId', 2, 1, -129, 'TargetEntityId', 0, 1, 0), (211003, 211000, 1241, 211001, -129, 'EntityElementId', 2, 1, -129, 'EntityElementId', 0, 1, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (211000, 1, 0, 210200, 210200, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (211000, 211000, 6, 211001, 1241, 0)
go
-- The user's alert settings (container 211100, from the menu): a multi-choice list (definition 1349, AspectDefinitionUserConfigurationListExtension) of the alert definitions; a row switched off is kept as AspectDefinitionUserConfiguration (entity 636, IsActive 0), which AlertRepository then leaves out.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (211002, 210100, 210100, 3, 3, 211002)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (211002, 210100, 1, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (211002, 13, -108, 211002, 'Ustawienia alertów')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (211100, 1, 0, 211100, 211100, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (211100, 211100, 6, 211002, 210100, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (211100, 211100, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (211100, 211100, 211100, 1, 1, 211100, null), (211101, 211100, 211100, 1349, 60, 211101, 211100)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344071, 13, -108, 211101, 'Alerty do otrzymywania')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (211100, null, 0, null, null), (211101, 211100, 0, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (292, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (211100, 45, -108, 211100, '1'), (211101, 118, -108, 211100, 'Ustawienia alertów'), (211102, 292, -108, 211101, '1')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (211100, 211100, 'select ald.AlertDefinitionId as DefinitionId, 636 as EntityId, ald.Name, aduc.AspectDefinitionUserConfigurationId, ifnull(aduc.IsActive, 1) as IsActive from dbo_AlertDefinition ald left join dbo_AspectDefinitionUserConfiguration aduc on aduc.EntityId = 636 and aduc.EntityElementId = ald.AlertDefinitionId and aduc.AppUserId = @UserId order by ald.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (211100, 211100, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (211100, 211100, 'AspectDefinitionUserConfigurationId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (211100, 211101, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (211100, 'Name', 'Alert', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (211100, -108, 211101)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 211101, 211100, 211100)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (211100, 211100, -130, 211100, 0, 1, 400, 40, 0, 0)
go
-- The list takes the AlertManager from the window's global data: it observes the root's RefreshGlobalData (43) and takes the AlertManager (638) of the root's global data.
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (211100, 211101, 211100, 43, 211100, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (211100, 211100, 43)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (211100, 211100, 211100, 211100, 638, null, 1, 6, 638, null, 0, 1, 0)
go
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) values (42, 10)
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) values (219002, 42, 219400, 219499, 0)
go
-- Targets. Business rows: two customers of the area (party role type 210001) served by the user (a relationship of stereotype 1), a visit definition 210001 with its status workflow and the plain visit's content (content definition 160001 of 16-visits.sql, so that 'Realizuj wizytę' opens its wizard), the target kind, the user's targets (AppUser, entity 2) of this month: average visits a day (type 22, recalculated when a visit is saved; its profile is the target group set 210100, visits of definition 210001) and sales this month (type 2, value in documents), which the user splits over the planned visits.
insert into dbo_PartyType (PartyTypeId, Name, Description, IsPerson) values (210001, 'Firma', 'Organizacja', 0)
go
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId) values (210001, 'Klient sieciowy', 1, 150000)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (210001, 210001, 210001, 210003, 210001), (210002, 210001, 210002, 210004, 210002)
go
insert into dbo_OrganizationName (OrganizationNameId, Name, PartyId, ValidFrom) values (210001, 'Market Orzeł', 210001, '2020-01-01 00:00:00.000'), (210002, 'Delikatesy Sokół', 210002, '2020-01-01 00:00:00.000'), (210003, 'Orzeł', 210001, '2020-01-01 00:00:00.000'), (210004, 'Sokół', 210002, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity, PrimaryAddressGeoStreet) values (210001, 210001, 210001, 1, 'Market Orzeł', 'Orzeł', 0, 'Kraków', 'Długa 7'), (210002, 210001, 210002, 1, 'Delikatesy Sokół', 'Sokół', 0, 'Kraków', 'Krótka 3')
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of Market Orzeł and Delikatesy Sokół, with the city and street that each role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, Street, City, Address, ValidFrom) values (210001, 'Długa 7', 'Kraków', 'Kraków, Długa 7', '2020-01-01 00:00:00.000'), (210002, 'Krótka 3', 'Kraków', 'Kraków, Krótka 3', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (210001, 210001, 38, 210001, 0, 'Siedziba'), (210002, 210002, 38, 210002, 0, 'Siedziba')
go
insert into dbo_PartyRelationshipType (PartyRelationshipTypeId, Name, PartyRelationshipStereotypeId, ClientSideName, SupplierSideName) values (210001, 'Obsługa klienta', 1, 'Klient', 'Przedstawiciel')
go
insert into dbo_PartyRelationship (PartyRelationshipId, ClientRoleId, SupplierRoleId, PartyRelationshipTypeId) values (210001, 210001, 1, 210001), (210002, 210002, 1, 210001)
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (210001, 142)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (210001, 'Zaplanowana', 210001), (210002, 'Zrealizowana', 210001), (210003, 'Niezrealizowana', 210001)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (210001, 210001, 1), (210002, 210001, 23), (210003, 210001, 19), (210004, 210002, 4), (210005, 210002, 5), (210006, 210003, 8)
go
insert into dbo_StatusWorkflow (StatusWorkflowId, StatusWorkflowDefinitionId, SourceStatusId, DestinationStatusId) values (210001, 210001, 210001, 210002), (210002, 210001, 210001, 210003)
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (210001, 1, 'Wizyta sieciowa', 'WS', 210001, 210001)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (210001, 210001, 160001, 1)
go
insert into dbo_TargetGroupSet (TargetGroupSetId, Name) values (210100, 'Wizyty sieciowe')
go
insert into dbo_TargetGroup (TargetGroupId, TargetGroupSetId) values (210100, 210100)
go
insert into dbo_TargetGroupElement (TargetGroupId, EntityId, EntityElementId) values (210100, 140, 210001)
go
insert into dbo_TargetKind (TargetKindId, Name, TargetStereotypeId) values (210001, 'Cele sprzedażowe', 1)
go
insert into dbo_TargetType (TargetTypeId, Name) values (2, 'Wartość w dokumentach'), (22, 'Średnia liczba wizyt dziennie')
go
insert into dbo_TargetTemplate (TargetTemplateId, Name, TargetKindId, TargetTypeId, TargetGroupSetId, IsOngoingRecalculationAvailable, IsCommunicationLevel, IsPartyRoleLevel, DailyTargetModelId, TargetRankingDefinitionId) values (210001, 'Wizyty dziennie', 210001, 22, 210100, 1, 0, 0, 2, null), (210002, 'Sprzedaż w miesiącu', 210001, 2, 210100, 1, 0, 0, 1, 210001)
go
insert into dbo_Target (TargetId, EntityId, EntityElementId, TargetTemplateId, TargetTemplateName, TargetTypeName, TargetGroupSetName, TargetValue, AccomplishedValue, DateStart, DateEnd) values (210001, 2, 1, 210001, 'Wizyty dziennie', 'Średnia liczba wizyt dziennie', 'Wizyty sieciowe', 4, 0, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000'), (210002, 2, 1, 210002, 'Sprzedaż w miesiącu', 'Wartość w dokumentach', 'Wizyty sieciowe', 10000, 0, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000')
go
-- Three visits of the user made this month (two on one day), and the server's activity view of them (dbo_ActivityVV, dbo_ActivityDefinitionVV), from which target profiles are worked out; the server lists there each visit carried out that a device uploads.
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, CreatorPartyRoleId, OwnerPartyRoleId, DateCreated, DatePlannedStart, DatePlannedEnd, Subject, IsAdditionalActivity, IsApproved, IsRAOBased) values (210001, 210001, 210002, 210001, 1, 1, '2026-12-01 08:00:00.000', '2026-12-01 09:00:00.000', '2026-12-01 10:00:00.000', 'Wizyta sieciowa', 0, 0, 0), (210002, 210001, 210002, 210002, 1, 1, '2026-12-01 08:00:00.000', '2026-12-01 11:00:00.000', '2026-12-01 12:00:00.000', 'Wizyta sieciowa', 0, 0, 0), (210003, 210001, 210002, 210001, 1, 1, '2026-12-02 08:00:00.000', '2026-12-02 09:00:00.000', '2026-12-02 10:00:00.000', 'Wizyta sieciowa', 0, 0, 0)
go
insert into dbo_ActivityVV (EntityElementId, EntityId, DefinitionId, DefinitionEntityId, CustomerPartyRoleId, StatusId) values (210001, 142, 210001, 140, 210001, 210002), (210002, 142, 210001, 140, 210002, 210002), (210003, 142, 210001, 140, 210001, 210002)
go
insert into dbo_ActivityDefinitionVV (EntityElementId, EntityId) values (210001, 140)
go
-- The average a day over the visits of the profile (TargetAverageNumberOfCommunicationsPerDay 1194; the list comes as text, IsCollection).
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210400, 1194, 'select count(*) * 1.0 / count(distinct date(c.DatePlannedStart)) as Average from dbo_Communication c where c.CommunicationId in (@CommunicationIdList)', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210400, 210400, '@CommunicationIdList', 711, 'CommunicationIdList', 0, 0, 1, 1)
go
-- The targets window (container 210400, menu button "Cele"): a tab with the user's targets (list over dbo_Target, realized = base + daily value) and a button "Nowa wizyta" that creates a Communication (entity 142) of definition 210001 and opens the visit wizard (container 210410).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (210103, 210100, 210100, 3, 3, 210103)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210103, 210100, 2, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210103, 13, -108, 210103, 'Cele')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210103, 1, 0, 210400, 210400, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210103, 210103, 6, 210103, 210100, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210400, 210400, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (210400, 210400, 210400, 35, 35, 210400, null, null), (210401, 210400, 210400, 36, 36, 210401, null, null), (210402, 210400, 210400, 60, 60, 210402, 210401, 169), (210403, 210400, 210400, 3, 3, 210403, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344058, 13, -108, 210402, 'Cele przedstawiciela')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210400, null, 0, null, null), (210401, 210400, 0, null, null), (210403, 210401, 0, '300px', '50px'), (210402, 210401, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210400, 118, -108, 210400, 'Cele'), (210401, 13, -108, 210401, 'Moje cele'), (210402, 45, -108, 210401, '1'), (210403, 13, -108, 210403, 'Nowa wizyta')
go
-- The summary's numbers: money (a value in documents, target type 2) with two decimals and grouping, as the app's C format shows it (SQLite's printf groups only integers), visits (a count, a daily average) without trailing zeros.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210401, 210401, 'select t.TargetId, t.TargetTemplateId, tt.TargetRankingDefinitionId, t.EntityElementId as UserId, t.TargetTemplateName, t.TargetValue, ifnull(t.AccomplishedValue, 0) + ifnull(t.DailyAccomplishedValue, 0) as Realized, t.TargetTemplateName || '': '' || case tt.TargetTypeId when 2 then printf(''%,d'', round(ifnull(t.AccomplishedValue, 0) + ifnull(t.DailyAccomplishedValue, 0), 2)) || substr(printf(''%.2f'', ifnull(t.AccomplishedValue, 0) + ifnull(t.DailyAccomplishedValue, 0)), -3) || '' z '' || printf(''%,d'', t.TargetValue) || substr(printf(''%.2f'', t.TargetValue), -3) else printf(''%g'', round(ifnull(t.AccomplishedValue, 0) + ifnull(t.DailyAccomplishedValue, 0), 2)) || '' z '' || printf(''%g'', t.TargetValue) end as Summary from dbo_Target t join dbo_TargetTemplate tt on tt.TargetTemplateId = t.TargetTemplateId where t.EntityId = 2 and t.EntityElementId = @UserId order by t.TargetTemplateName', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210401, 210401, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210401, 210401, 'TargetId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210400, 210402, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210400, 'Summary', 'Cel', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210400, -108, 210402)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210402, 210400, 210400)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (210400, 210400, -130, 210400, 0, 1, 600, 40, 0, 0)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (210403, 6, 210403, 210403)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (210403, 210403, 210400, 142, 'CommunicationDefinitionId', 3, '210001')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (210403, 210403, 210400, 142, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (210403, 210403, 210400, 142, 'CommunicationDefinitionId', 142, 'CommunicationDefinitionId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210403, 1, 0, 210410, 210410, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210403, 210403, 6, 210403, 210400, 0)
go
-- The visit wizard (container 210410: CommunicationWizardExtension 3058, planned start and end 3174, the customer 3062 over this area's customers); Zapisz saves the visit through the app's code, which recalculates the user's targets.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210410, 210410, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, ConnectedSecondaryEntityFieldMapping) values (210410, 210410, 210410, 3058, 79, 3058, null, 0, null, null, null), (210411, 210410, 210410, 210411, 80, 210411, null, 0, null, null, null), (210412, 210410, 210410, 2, 93, 3174, null, 1, -103, 'DatePlannedStart', 'DatePlannedEnd'), (210413, 210410, 210410, 3062, 24, 3062, 210410, 1, -103, 'CustomerPartyRoleId', null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210410, null, 0, null, null), (210411, 210410, 0, null, null), (210412, 210411, 0, '400px', '100px'), (210413, 210411, 1, '400px', '80px')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (87, 3), (88, 3), (181, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210410, 118, -108, 210410, 'Nowa wizyta'), (210411, 118, -108, 210411, 'Termin i klient'), (210412, 87, -108, 210413, 'Name'), (210413, 88, -108, 210413, 'Id'), (210414, 181, -108, 210413, 'Klient'), (347300, 181, -108, 210412, 'Termin wizyty')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (210410, 57, 210410), (210411, 10, 210413)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (210410, 57, 210410, 210410)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, TargetEntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (210410, 57, 210410, 210410, 5, 1, 142, 142, 0, 1, 0, 210410)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210410, 210410, 'select PartyRoleId as Id, Name from dbo_PartyRole where PartyRoleTypeId = 210001 and IsHistorical = 0 order by Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210410, 210410, 'Id')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 219100 + TableId, TableId, 219500, 219699, 0 from SynchTable where Name in ('dbo_Communication', 'dbo_Target')
go
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 10 from SynchTable where Name in ('dbo_Communication', 'dbo_Target')
go
-- A planned visit of next week, waiting for its share of the sales target.
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, CreatorPartyRoleId, OwnerPartyRoleId, DateCreated, DatePlannedStart, DatePlannedEnd, Subject, IsAdditionalActivity, IsApproved, IsRAOBased) values (210004, 210001, 210001, 210002, 1, 1, '2026-12-01 08:00:00.000', '2027-01-05 09:00:00.000', '2027-01-05 10:00:00.000', 'Wizyta sieciowa', 0, 0, 0)
go
-- A click on a target opens its card (container 210430) with the Target (entity 169) loaded by its id.
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (210400, 210402, 169, 'TargetId', 'TargetId'), (210401, 210402, 33, 'Id', 'UserId'), (210402, 210402, 772, 'TargetRankingDefinitionId', 'TargetRankingDefinitionId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210402, 210402, 6, 210402)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210402, 210402, 210400, 210402, 169, 'TargetId', 2, 1, 169, 'Id', 0, 1, 0), (210403, 210402, 210400, 210402, 33, 'Id', 2, 1, 33, 'Id', 0, 1, 0), (210404, 210402, 210400, 210402, 772, 'TargetRankingDefinitionId', 2, 1, 772, 'TargetRankingDefinitionId', 0, 0, 0)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (210402, 210402, 210400, 169, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (210402, 210402, 210400, 169, 'TargetId', 169, 'Id', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210402, 1, 0, 210430, 210430, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210402, 210402, 6, 210402, 210400, 0)
go
-- The target card: its name, value and realization bound to the Target (numbers in read-only numeric boxes: IsDecimal 36, Enabled 4), and "Rozdziel na wizyty", which creates a TargetManager (entity 713) from the target (template, names, parent value; targets of visits, entity 142) and opens the split (container 210420).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210430, 210430, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (210430, 210430, 210430, 1, 1, 210430, 0, null, null), (210431, 210430, 210430, 2, 2, 210431, 1, -103, 'TargetTemplateName'), (210432, 210430, 210430, 27, 27, 210432, 1, -103, 'TargetValue'), (210433, 210430, 210430, 27, 27, 210433, 1, -103, 'DailyAccomplishedValue'), (210434, 210430, 210430, 3, 3, 210434, 0, null, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210430, null, 0, null, null), (210431, 210430, 0, null, null), (210432, 210430, 1, '400px', '60px'), (210433, 210430, 2, '400px', '60px'), (210434, 210430, 3, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210430, 45, -108, 210430, '1'), (210431, 118, -108, 210430, 'Cel'), (210432, 13, -108, 210434, 'Rozdziel na wizyty'), (210433, 181, -108, 210432, 'Wartość celu'), (210434, 181, -108, 210433, 'Realizacja bieżąca'), (210435, 36, -108, 210432, '1'), (210436, 36, -108, 210433, '1'), (210437, 4, -108, 210432, '0'), (210438, 4, -108, 210433, '0')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210430, 210430, 57)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210430, 210430, 57, 210430), (210434, 210434, 6, 210434)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210430, 210430, 210430, 210430, 169, null, 1, 5, 169, null, 0, 1, 0), (210434, 210434, 210430, 210430, 169, 'TargetTemplateId', 3, 5, 169, 'TargetTemplateId', 0, 1, 0), (210435, 210434, 210430, 210430, 169, 'TargetTemplateName', 3, 5, 169, 'TargetTemplateName', 0, 0, 0), (210436, 210434, 210430, 210430, 169, 'TargetTypeName', 3, 5, 169, 'TargetTypeName', 0, 0, 0), (210437, 210434, 210430, 210430, 169, 'TargetGroupSetName', 3, 5, 169, 'TargetGroupSetName', 0, 0, 0), (210438, 210434, 210430, 210430, 169, 'TargetValue', 3, 5, 169, 'TargetValue', 0, 0, 0)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (210434, 210434, 210430, 713, 'TargetEntityId', 3, '142')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (210434, 210434, 210430, 713, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (210434, 210434, 210430, 713, 'TargetEntityId', 713, 'TargetEntityId', 0), (210435, 210434, 210430, 713, 'TargetTemplateId', 169, 'TargetTemplateId', 0), (210436, 210434, 210430, 713, 'TargetTemplateName', 169, 'TargetTemplateName', 0), (210437, 210434, 210430, 713, 'TargetTypeName', 169, 'TargetTypeName', 0), (210438, 210434, 210430, 713, 'TargetGroupSetName', 169, 'TargetGroupSetName', 0), (210439, 210434, 210430, 713, 'ParentTargetValue', 169, 'TargetValue', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210434, 1, 0, 210420, 210420, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210434, 210434, 6, 210434, 210430, 0)
go
-- The split (container 210420): the parent value, the used and the left totals bound to the TargetManager (the window's data), side by side in a horizontal panel (306020) so that the table shows its rows above its bottom bar, and the app's numeric keyboard (97), which types into the table's chosen cell (KeyboardComponentId 234), and a table in edit mode (IsEditMode 589) of the user's visits of definition 210001 with their share of the target (a row per visit, editable while the visit is planned; in money's form, C, two decimals); the table hands itself to the TargetManager (SetBindEntity) before it loads (Refresh).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210420, 210420, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (210420, 210420, 210420, 1, 1, 210420, null, 0, null, null), (210421, 210420, 210420, 27, 27, 210421, null, 1, -103, 'ParentTargetValue'), (210422, 210420, 210420, 27, 27, 210422, null, 1, -103, 'UsedTargetValue'), (210423, 210420, 210420, 27, 27, 210423, null, 1, -103, 'LeftTargetValue'), (210425, 210420, 210420, 97, 97, 210425, null, 0, null, null), (210424, 210420, 210420, 9, 9, 210424, 210420, 0, null, null), (306020, 210420, 210420, 1, 1, 306020, null, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344060, 13, -108, 210424, 'Podział celu na wizyty')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210420, null, 0, null, null), (306020, 210420, 0, null, '60px'), (210421, 306020, 0, '300px', '60px'), (210422, 306020, 1, '300px', '60px'), (210423, 306020, 2, '300px', '60px'), (210425, 210420, 3, '948px', '122px'), (210424, 210420, 4, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210420, 45, -108, 210420, '1'), (210421, 118, -108, 210420, 'Podział celu na wizyty'), (210422, 181, -108, 210421, 'Cel'), (210423, 181, -108, 210422, 'Rozdzielono'), (210424, 181, -108, 210423, 'Pozostało'), (210425, 36, -108, 210421, '1'), (210426, 36, -108, 210422, '1'), (210427, 36, -108, 210423, '1'), (210428, 4, -108, 210421, '0'), (210429, 4, -108, 210422, '0'), (210439, 4, -108, 210423, '0'), (210440, 589, -108, 210424, '1'), (210441, 234, -108, 210424, '210425'), (306020, 45, -108, 306020, '0')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (589, 3), (36, 3), (4, 3), (234, 3)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210420, 210420, 57), (210421, 210424, 88), (210422, 210424, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210420, 210420, 57, 210420), (210421, 210424, 88, 210421), (210422, 210424, 10, 210422)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210420, 210420, 210420, 210420, 713, null, 1, 5, 713, null, 0, 1, 0), (210421, 210421, 210420, 210420, 713, null, 1, 5, 713, null, 0, 1, 0), (210422, 210422, 210420, 210420, 169, 'TargetTemplateId', 2, 5, 169, 'TargetTemplateId', 0, 1, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210420, 210420, 'select c.CommunicationId as ActivityId, pr.Name as Customer, strftime(''%d.%m.%Y'', c.DatePlannedStart) as PlannedDate, t.TargetId, t.TargetValue, case when c.CommunicationStatusId = 210001 then 1 else 0 end as IsNotDone, null as TargetTemplateStructureLevelId from dbo_Communication c join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId left join dbo_Target t on t.EntityId = 142 and t.EntityElementId = c.CommunicationId and t.TargetTemplateId = @TargetTemplateId where c.CommunicationDefinitionId = 210001 and c.OwnerPartyRoleId = @UserId order by IsNotDone desc, c.DatePlannedStart', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210420, 210420, '@UserId', 33, 'UserId', 1, 0, 3, 0), (210421, 210420, '@TargetTemplateId', 169, 'TargetTemplateId', 0, 1, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210420, 210420, 'ActivityId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId, IsReadOnly) values (210420, 'Customer', 'Klient', 1, 1), (210421, 'PlannedDate', 'Termin', 1, 1), (210422, 'TargetValue', 'Cel wizyty', 8, 0)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210420, -108, 210424)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210424, 210420, 210420)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable, Format) values (210420, 210420, -130, 210420, 0, 1, 300, 40, 0, 1, 0, null), (210421, 210420, -130, 210421, 1, 1, 250, 40, 0, 0, 0, null), (210422, 210420, -130, 210422, 2, 1, 200, 40, 0, 0, 1, 'C')
go
-- The sales of documents of a target's profile (TargetValueInDocuments 1054): what a visit's share of the sales target is measured by once it is saved.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210421, 1054, 'select ifnull(sum(d.NetValue), 0) as TargetValue from dbo_Document d where d.DocumentId in (@DocumentIdList)', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210422, 210421, '@DocumentIdList', 711, 'DocumentIdList', 0, 0, 1, 1)
go
-- The card's ranking button (OriginalId 105496, TargetRealizationRankingButtonExtension) in its panel (OriginalId 105495), which stays only for a target of the user whose template has a ranking (TargetRankingDefinition 210001, sequenced by the value, measure 2); it opens the ranking (container 210440) with the template, the user and the ranking definition.
insert into dbo_TargetRankingDefinition (TargetRankingDefinitionId, Name, MeasureForSequenceId) values (210001, 'Ranking sprzedaży', 2)
go
insert into dbo_TargetRankingMeasureVisibilityDefinition (TargetRankingMeasureId, TargetRankingDefinitionId) values (1, 210001), (2, 210001)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (210435, 210430, 210430, 1, 1, 105495), (210436, 210430, 210430, 3, 3, 105496)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210435, 210430, 4, null, null), (210436, 210435, 0, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210442, 13, -108, 210436, 'Ranking')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210436, 210436, 6, 210436)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210439, 210436, 210430, 210430, 169, 'TargetTemplateId', 3, 5, 169, 'TargetTemplateId', 0, 1, 0), (210440, 210436, 210430, 210430, 33, 'Id', 2, 5, 33, 'Id', 0, 1, 0), (210441, 210436, 210430, 210430, 772, 'TargetRankingDefinitionId', 2, 5, 772, 'TargetRankingDefinitionId', 0, 1, 0)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (210436, 210436, 210430, 742, 'UIMaxResultNumber', 3, '10')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210436, 1, 0, 210440, 210440, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210436, 210436, 6, 210436, 210430, 0)
go
-- Other sales representatives of the region and their sales targets of this month, for the ranking.
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (210011, 1, 210011), (210012, 1, 210012), (210013, 1, 210013)
go
insert into dbo_PersonName (PersonNameId, PartyId, GivenName, FamilyName, ValidFrom) values (210011, 210011, 'Marta', 'Wójcik', '2020-01-01 00:00:00.000'), (210012, 210012, 'Piotr', 'Zając', '2020-01-01 00:00:00.000'), (210013, 210013, 'Ewa', 'Lis', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (210011, 11, 210011, 1, 'Marta Wójcik', 'MW', 0), (210012, 11, 210012, 1, 'Piotr Zając', 'PZ', 0), (210013, 11, 210013, 1, 'Ewa Lis', 'EL', 0)
go
insert into dbo_Target (TargetId, EntityId, EntityElementId, TargetTemplateId, TargetTemplateName, TargetTypeName, TargetValue, AccomplishedValue, DateStart, DateEnd) values (210011, 2, 210011, 210002, 'Sprzedaż w miesiącu', 'Wartość w dokumentach', 10000, 7200, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000'), (210012, 2, 210012, 210002, 'Sprzedaż w miesiącu', 'Wartość w dokumentach', 12000, 5100, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000'), (210013, 2, 210013, 210002, 'Sprzedaż w miesiącu', 'Wartość w dokumentach', 8000, 8400, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000')
go
-- The ranking (container 210440): a list (definition 1458, TargetRankingListViewExtension) over TargetRankingListRepository 1169, which numbers the places, marks the user's row and works out the distance to the best and to the next.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210440, 210440, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (210440, 210440, 210440, 1, 1, 210440, null), (210441, 210440, 210440, 1458, 60, 210441, 1169)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344061, 13, -108, 210441, 'Ranking przedstawicieli')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210440, null, 0, null, null), (210441, 210440, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210443, 45, -108, 210440, '1'), (210444, 118, -108, 210440, 'Ranking')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210440, 1169, 'select 0 as RowId, pr.Name, t.EntityElementId as PartyRoleId, ifnull(t.AccomplishedValue, 0) + ifnull(t.DailyAccomplishedValue, 0) as Value, t.TargetValue, round(100.0 * (ifnull(t.AccomplishedValue, 0) + ifnull(t.DailyAccomplishedValue, 0)) / t.TargetValue, 2) as AccomplishedProgress, null as IconId, null as ValueToBest, null as ValueToNext, 1 as LayoutId, null as SelectedRowBackgroundColor, null as RowIdBackgroundColor, 1000 as OrgStructureLevelToSort, 1 as TargetStereotypeId, null as ValueFormat from dbo_Target t join dbo_PartyRole pr on pr.PartyRoleId = t.EntityElementId where t.EntityId = 2 and t.TargetTemplateId = @TargetTemplateId order by Value desc', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210440, 210440, '@TargetTemplateId', 169, 'TargetTemplateId', 0, 1, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210440, 1169, 'PartyRoleId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210440, 210441, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210441, 210441, 10, 210441)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210442, 210441, 210440, 210440, 169, 'TargetTemplateId', 2, 5, 169, 'TargetTemplateId', 0, 1, 0), (210443, 210441, 210440, 210440, 33, 'Id', 2, 5, 33, 'Id', 0, 1, 0), (210444, 210441, 210440, 210440, 772, 'TargetRankingDefinitionId', 2, 5, 772, 'TargetRankingDefinitionId', 0, 1, 0), (210445, 210441, 210440, 210440, 742, 'UIMaxResultNumber', 2, 5, 742, 'UIMaxResultNumber', 0, 1, 0)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210440, 'RowId', 'Miejsce', 1), (210441, 'Name', 'Przedstawiciel', 1), (210442, 'Value', 'Sprzedaż', 1), (210443, 'ValueToBest', 'Do najlepszego', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210440, -108, 210441)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210441, 210440, 210440)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (210440, 210440, -130, 210440, 0, 1, 100, 40, 0, 0), (210441, 210440, -130, 210441, 1, 1, 300, 40, 0, 0), (210442, 210440, -130, 210442, 2, 1, 200, 40, 0, 0), (210443, 210440, -130, 210443, 3, 1, 200, 40, 0, 0)
go
-- Application parameters of the target kind 210001 (company level, value in attribute 210001 of the value, entity 285): 213 targets for visits, 215 daily targets.
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (210001, 1, 'Tak lub nie')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (213, 210001, 0), (215, 210001, 0)
go
insert into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (210001, 0, 1)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ContextEntityElementId, ParameterDefinitionLevelId) values (210001, 213, 210001, 210001), (210002, 215, 210001, 210001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210001, 210001, 285, 210001, '1'), (210002, 210001, 285, 210002, '1')
go
-- The visit wizard also shows the visit's own targets (TargetBagListView 225: the templates allowed for the visit definition, for a customer of the template's profile related to the user); their values are saved with the visit. The list is refreshed when the customer changes (it observes the customer's ValueChanged, 11, with its Refresh, 10).
insert into dbo_TargetTemplateAllowedCommDefinition (TargetTemplateId, CommunicationDefinitionId) values (210002, 210001)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (210414, 210410, 210410, 225, 225, 210414)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210414, 210411, 2, '400px', null)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (210412, 10, 210414)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (210414, 10, 210414, 210414)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, TargetEntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (210414, 10, 210414, 210410, 5, 1, 142, 142, 0, 1, 0, 210410)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (210414, 210414, 210413, 10, 210414, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (210414, 210414, 11)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210414, 'TargetValue', 'Cel', 8)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210414, -108, 210414)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210414, 210414, 210410)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (210414, 210414, -130, 210414, 0, 1, 200, 40, 0, 0)
go
-- The "Na dziś" page of the targets window (OriginalId 95990, TargetThisDayTabPageExtension): its Refresh loads the target kind (entity 779); the page stays while the kind shows daily targets and targets for visits and the user has a target for today (DayTargetVerificatuion 1050), and lists today's visits against the daily targets.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210402, 1050, 'select 1 from dbo_Target t join dbo_TargetTemplate tt on tt.TargetTemplateId = t.TargetTemplateId where tt.TargetKindId = @targetKindId and tt.DailyTargetModelId = 2 and t.EntityId = 2 and t.EntityElementId = @userId and date(''now'', ''localtime'') between date(t.DateStart) and date(t.DateEnd)', 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (210404, 210400, 210400, 36, 36, 95990, null, null), (210405, 210400, 210400, 60, 60, 210405, 210403, 169)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344059, 13, -108, 210405, 'Cele na dziś')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210404, 210400, 1, null, null), (210405, 210404, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210404, 13, -108, 210404, 'Na dziś'), (210405, 45, -108, 210404, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210401, 210404, 10), (210402, 210405, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210404, 210404, 10, 210404)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (210404, 210404, 210400, 779, 'TargetKindId', 3, '210001')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (210404, 210404, 210400, 779, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (210404, 210404, 210400, 779, 'TargetKindId', 779, 'TargetKindId', 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210403, 210403, 'select t.TargetId, t.TargetTemplateName || '': '' || (select count(*) from dbo_Communication c where c.OwnerPartyRoleId = @UserId and c.CommunicationDefinitionId = 210001 and date(c.DatePlannedStart) = date(''now'', ''localtime'')) || '' z '' || printf(''%g'', t.TargetValue) as Summary from dbo_Target t join dbo_TargetTemplate tt on tt.TargetTemplateId = t.TargetTemplateId where tt.TargetKindId = 210001 and tt.DailyTargetModelId = 2 and t.EntityId = 2 and t.EntityElementId = @UserId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210403, 210403, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210403, 210403, 'TargetId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210405, 'Summary', 'Dziś', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210405, -108, 210405)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210405, 210405, 210400)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (210405, 210405, -130, 210405, 0, 1, 600, 40, 0, 0)
go
-- Incentives of the current period (time period 210001) in a system calculated on the device (scheme 3), in PLN (measure 2): "Premia za wizyty" = visits a day (the daily value of target 210001) and its bonus, 100 PLN per visit a day, which reads the first (a dependency); "Premia z błędem" whose two components read each other (a configured cycle: the incentive gets the calculation error status, marker 31, and the loop message).
insert into dbo_TimePeriodType (TimePeriodTypeId, Name) values (210001, 'Kwartał')
go
insert into dbo_TimePeriod (TimePeriodId, TimePeriodTypeId, Name, Year, StartDate, EndDate, State) values (210001, 210001, 'Bieżący kwartał', 2026, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000', 1)
go
insert or ignore into dbo_IncentiveMeasure (IncentiveMeasureId, Name) values (2, 'PLN')
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (210010, 742)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (210010, 'Naliczana', 210010), (210011, 'Błąd wyliczenia', 210010)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (210010, 210010, 1), (210011, 210011, 31)
go
insert into dbo_IncentiveSystemType (IncentiveSystemTypeId, Name, IncentiveCalculationSchemeId, IncentiveMeasureId, ResultsStatusWorkflowDefinitonId, TimePeriodTypeId, IsActive, AllowEstimation, GracePeriodDays) values (210001, 'Premie kwartalne', 3, 2, 210010, 210001, 1, 1, 0)
go
insert into dbo_IncentiveRankingDefinition (IncentiveRankingDefinitionId, Name) values (210001, 'Ranking premii')
go
insert into dbo_IncentiveDefinition (IncentiveDefinitionId, Name, IncentiveSystemTypeId, StatusId, CreatorPartyRoleId, ActionDefinitionAvailabilityId, GracePeriodDays, IsCalculatedFromHierarchy, IncentiveRankingDefinitionId, TransformedFormula) values (210001, 'Premia za wizyty', 210001, 210010, 1, 0, 0, 0, 210001, '@Es#742!748!210002!#AccomplishedValue!3'), (210002, 'Premia z błędem', 210001, 210010, 1, 0, 0, 0, null, '@Es#742!748!210004!#AccomplishedValue!3')
go
insert into dbo_IncentiveComponentDefinition (IncentiveComponentDefinitionId, IncentiveDefinitionId, Name, IncentiveComponentTypeId, ParentIncentiveComponentDefinitionId, IsCalculatedFromHierarchy, TargetTemplateId, TransformedFormula) values (210001, 210001, 'Wizyty dziennie', 1, 0, 0, 210001, '@Es#765!169!0!#DailyAccomplishedValue!3'), (210002, 210001, 'Premia za wizyty', 1, 0, 0, null, '*~@Es#742!748!210001!#AccomplishedValue!3~100'), (210003, 210002, 'Składnik A', 1, 0, 0, 210001, '+~@Es#742!748!210004!#AccomplishedValue!3~@Es#765!169!0!#DailyAccomplishedValue!3'), (210004, 210002, 'Składnik B', 1, 0, 0, null, '@Es#742!748!210003!#AccomplishedValue!3')
go
insert into dbo_Incentive (IncentiveId, IncentiveDefinitionId, PartyRoleId, TimePeriodId, StatusId, Value, DailyAccomplishedValue) values (210001, 210001, 1, 210001, 210010, 0, 0), (210002, 210002, 1, 210001, 210010, 0, 0), (210011, 210001, 210011, 210001, 210010, 250, 0), (210012, 210001, 210012, 210001, 210010, 120, 0)
go
insert into dbo_IncentiveComponent (IncentiveComponentId, IncentiveId, IncentiveComponentDefinitionId, EntityId, EntityElementId, IsActive, Value) values (210001, 210001, 210001, 169, 210001, 1, 0), (210002, 210001, 210002, null, null, 1, 0), (210003, 210002, 210003, 169, 210001, 1, 0), (210004, 210002, 210004, null, null, 1, 0)
go
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 10 from SynchTable where Name in ('dbo_Incentive', 'dbo_IncentiveComponent')
go
-- The incentives window (container 210500, menu button "Premie"): the user's incentives of the current period with their value, status and comments; a click opens the incentive's components (container 210510, OriginalId 102604, IncentiveComponentListContainerExtension), and "Ranking premii" the ranking of the definition (IncentiveRankingListRepository 1164, list definition 1449, IncentiveRankingListViewExtension).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (210104, 210100, 210100, 3, 3, 210104)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210104, 210100, 3, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210104, 13, -108, 210104, 'Premie')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210104, 1, 0, 210500, 210500, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210104, 210104, 6, 210104, 210100, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210500, 210500, 1), (210510, 210510, 1), (210520, 210520, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (210500, 210500, 210500, 1, 1, 210500, null, null), (210501, 210500, 210500, 60, 60, 210501, 210500, 742)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344062, 13, -108, 210501, 'Moje premie')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210500, null, 0, null, null), (210501, 210500, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210500, 45, -108, 210500, '1'), (210501, 118, -108, 210500, 'Premie')
go
-- The incentive's amount with two decimals and grouping, as the targets' money.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210500, 210500, 'select inc.IncentiveId, inc.IncentiveDefinitionId, inc.TimePeriodId, inc.PartyRoleId, incd.Name || '': '' || printf(''%,d'', round(ifnull(inc.Value, 0) + ifnull(inc.DailyAccomplishedValue, 0), 2)) || substr(printf(''%.2f'', ifnull(inc.Value, 0) + ifnull(inc.DailyAccomplishedValue, 0)), -3) || '' PLN'' as Summary, s.Name as StatusName, ifnull(inc.Comments, '''') as Comments from dbo_Incentive inc join dbo_IncentiveDefinition incd on incd.IncentiveDefinitionId = inc.IncentiveDefinitionId join dbo_Status s on s.StatusId = inc.StatusId where inc.PartyRoleId = @UserId order by incd.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210500, 210500, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210500, 210500, 'IncentiveId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210500, 210501, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210500, 'Summary', 'Premia', 1), (210501, 'StatusName', 'Stan', 1), (210502, 'Comments', 'Uwagi', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210500, -108, 210501)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210501, 210500, 210500)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (210500, 210500, -130, 210500, 0, 1, 250, 40, 0, 0), (210501, 210500, -130, 210501, 1, 1, 150, 40, 0, 0), (210502, 210500, -130, 210502, 2, 1, 540, 40, 0, 0)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (210500, 210501, 742, 'IncentiveId', 'IncentiveId'), (210501, 210501, 742, 'IncentiveDefinitionId', 'IncentiveDefinitionId'), (210502, 210501, 742, 'TimePeriodId', 'TimePeriodId'), (210503, 210501, 33, 'Id', 'PartyRoleId')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210501, 210501, 6, 210501)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210501, 210501, 210500, 210501, 742, 'IncentiveId', 2, 1, 742, 'IncentiveId', 0, 1, 0), (210502, 210501, 210500, 210501, 742, 'IncentiveDefinitionId', 2, 1, 742, 'IncentiveDefinitionId', 0, 1, 0), (210503, 210501, 210500, 210501, 742, 'TimePeriodId', 2, 1, 742, 'TimePeriodId', 0, 1, 0), (210504, 210501, 210500, 210501, 33, 'Id', 2, 1, 33, 'Id', 0, 1, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210501, 1, 0, 210510, 210510, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210501, 210501, 6, 210501, 210500, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (210510, 210510, 210510, 1, 1, 102604, null), (210511, 210510, 210510, 60, 60, 210511, 210510), (210512, 210510, 210510, 3, 3, 210512, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344063, 13, -108, 210511, 'Składniki premii')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210510, null, 0, null, null), (210512, 210510, 0, '300px', '50px'), (210511, 210510, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210510, 45, -108, 210510, '1'), (210511, 118, -108, 210510, 'Składniki premii'), (210512, 13, -108, 210512, 'Ranking premii')
go
-- A component's value: money with two decimals and grouping; one taken from a target of visits without trailing zeros, as the target shows it.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210510, 210510, 'select ic.IncentiveComponentId, iccd.Name || '': '' || case when ifnull(tt.TargetTypeId, 2) = 2 then printf(''%,d'', round(ifnull(ic.Value, 0) + ifnull(ic.DailyAccomplishedValue, 0), 2)) || substr(printf(''%.2f'', ifnull(ic.Value, 0) + ifnull(ic.DailyAccomplishedValue, 0)), -3) else printf(''%g'', round(ifnull(ic.Value, 0) + ifnull(ic.DailyAccomplishedValue, 0), 2)) end as Summary from dbo_IncentiveComponent ic join dbo_IncentiveComponentDefinition iccd on iccd.IncentiveComponentDefinitionId = ic.IncentiveComponentDefinitionId left join dbo_TargetTemplate tt on tt.TargetTemplateId = iccd.TargetTemplateId where ic.IncentiveId = @IncentiveId order by iccd.IncentiveComponentDefinitionId', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210510, 210510, '@IncentiveId', 742, 'IncentiveId', 0, 1, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210510, 210510, 'IncentiveComponentId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210510, 210511, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210511, 210511, 10, 210511), (210512, 210512, 6, 210512)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210511, 210511, 210510, 210510, 742, 'IncentiveId', 2, 5, 742, 'IncentiveId', 0, 1, 0), (210512, 210512, 210510, 210510, 742, 'IncentiveDefinitionId', 2, 5, 742, 'IncentiveDefinitionId', 0, 1, 0), (210513, 210512, 210510, 210510, 742, 'TimePeriodId', 2, 5, 742, 'TimePeriodId', 0, 1, 0), (210514, 210512, 210510, 210510, 33, 'Id', 2, 5, 33, 'Id', 0, 1, 0)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (210512, 210512, 210510, 742, 'UIMaxResultNumber', 3, '1')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210510, 'Summary', 'Składnik', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210510, -108, 210511)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210511, 210510, 210510)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (210510, 210510, -130, 210510, 0, 1, 500, 40, 0, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210512, 1, 0, 210520, 210520, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210512, 210512, 6, 210512, 210510, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (210520, 210520, 210520, 1, 1, 210520, null), (210521, 210520, 210520, 1449, 60, 210521, 1164)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344064, 13, -108, 210521, 'Premie przedstawicieli')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210520, null, 0, null, null), (210521, 210520, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210520, 45, -108, 210520, '1'), (210521, 118, -108, 210520, 'Ranking premii')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210520, 1164, 'select 0 as RowId, pr.Name, inc.PartyRoleId, ifnull(inc.Value, 0) + ifnull(inc.DailyAccomplishedValue, 0) as Value, null as IconId, null as ValueToBest, null as ValueToNext, 1 as LayoutId, null as SelectedRowBackgroundColor, null as RowIdBackgroundColor, null as UIStructureName from dbo_Incentive inc join dbo_PartyRole pr on pr.PartyRoleId = inc.PartyRoleId where inc.IncentiveDefinitionId = @IncentiveDefinitionId and inc.TimePeriodId = @TimePeriodId order by Value desc', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210520, 210520, '@IncentiveDefinitionId', 742, 'IncentiveDefinitionId', 0, 1, 3, 0), (210521, 210520, '@TimePeriodId', 742, 'TimePeriodId', 0, 1, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210520, 1164, 'PartyRoleId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210520, 210521, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210521, 210521, 10, 210521)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210521, 210521, 210520, 210520, 742, 'IncentiveDefinitionId', 2, 5, 742, 'IncentiveDefinitionId', 0, 1, 0), (210522, 210521, 210520, 210520, 742, 'TimePeriodId', 2, 5, 742, 'TimePeriodId', 0, 1, 0), (210523, 210521, 210520, 210520, 33, 'Id', 2, 5, 33, 'Id', 0, 1, 0), (210524, 210521, 210520, 210520, 742, 'UIMaxResultNumber', 2, 5, 742, 'UIMaxResultNumber', 0, 1, 0)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210520, 'RowId', 'Miejsce', 1), (210521, 'Name', 'Przedstawiciel', 1), (210522, 'Value', 'Premia', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210520, -108, 210521)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210521, 210520, 210520)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (210520, 210520, -130, 210520, 0, 1, 100, 40, 0, 0), (210521, 210520, -130, 210521, 1, 1, 300, 40, 0, 0), (210522, 210520, -130, 210522, 2, 1, 200, 40, 0, 0)
go
-- Reports. Months (period type 210002) around today: three back, the current one and the next; the reports "Sprzedaż klientów" (210001: a row per customer, visits and sales; two months back offered, none forward) and its drill-down "Sprzedaż produktów klienta" (210002: a row per customer and product); "Raport centralny" (210003) is defined (dbo_ReportDefinition) but its report is not on the device.
insert into dbo_TimePeriodType (TimePeriodTypeId, Name) values (210002, 'Miesiąc')
go
insert into dbo_TimePeriod (TimePeriodId, TimePeriodTypeId, Name, Year, StartDate, EndDate, State) select 210021 + n, 210002, strftime('%m.%Y', 'now', 'start of month', (n - 3) || ' months'), cast(strftime('%Y', 'now', 'start of month', (n - 3) || ' months') as integer), strftime('%Y-%m-%d 00:00:00.000', 'now', 'start of month', (n - 3) || ' months'), strftime('%Y-%m-%d 23:59:59.000', 'now', 'start of month', (n - 2) || ' months', '-1 day'), 1 from (select 0 as n union all select 1 union all select 2 union all select 3 union all select 4)
go
insert into dbo_GenericReport (GenericReportId, Name, PeriodTypeId, BackAvailability, ForwardAvailability, VisualizationMode, EntityId) values (210001, 'Sprzedaż klientów', 210002, 2, 0, 1, 33), (210002, 'Sprzedaż produktów klienta', 210002, 2, 0, 1, 33)
go
insert into dbo_ReportDefinition (ReportDefinitionId, Name, Description, EntityId, EntityElementId, Ordinal) values (210001, 'Sprzedaż klientów', 'Wizyty i sprzedaż u klientów w miesiącu', 304, 210001, 1), (210003, 'Raport centralny', 'Raport liczony w centrali', 304, 210003, 2)
go
insert into dbo_GenericReportData (GenericReportDataId, GenericReportId, TimePeriodId, EntityElementId, Ordinal, Data) values (210101, 210001, 210024, 210001, 1, 'Market Orzeł' || char(9) || '3' || char(9) || '4250.50'), (210102, 210001, 210024, 210002, 2, 'Delikatesy Sokół' || char(9) || '1' || char(9) || '980.00'), (210103, 210001, 210023, 210001, 1, 'Market Orzeł' || char(9) || '4' || char(9) || '5100.00'), (210104, 210001, 210023, 210002, 2, 'Delikatesy Sokół' || char(9) || '2' || char(9) || '1500.25'), (210105, 210001, 210022, 210001, 1, 'Market Orzeł' || char(9) || '2' || char(9) || '2300.00'), (210106, 210001, 210022, 210002, 2, 'Delikatesy Sokół' || char(9) || '3' || char(9) || '2750.00'), (210107, 210001, 210021, 210001, 1, 'Market Orzeł' || char(9) || '1' || char(9) || '900.00')
go
insert into dbo_GenericReportData (GenericReportDataId, GenericReportId, TimePeriodId, EntityElementId, Ordinal, Data) values (210201, 210002, 210024, 210001, 1, 'Kawa ziarnista 1 kg' || char(9) || '20' || char(9) || '2400.00'), (210202, 210002, 210024, 210001, 2, 'Herbata czarna' || char(9) || '37' || char(9) || '1850.50'), (210203, 210002, 210024, 210002, 1, 'Kawa ziarnista 1 kg' || char(9) || '8' || char(9) || '980.00'), (210204, 210002, 210023, 210001, 1, 'Kawa ziarnista 1 kg' || char(9) || '30' || char(9) || '3600.00'), (210205, 210002, 210023, 210001, 2, 'Herbata czarna' || char(9) || '30' || char(9) || '1500.00'), (210206, 210002, 210023, 210002, 1, 'Herbata czarna' || char(9) || '30' || char(9) || '1500.25')
go
-- The report rows are about customers (context definitions 210001 of the report, 210002 of its drill-down); the drill-down 210001 keeps the detail rows of the clicked row's customer.
insert into dbo_GenericReportContextDefinition (GenericReportContextDefinitionId, EntityId, FeatureEntityElementId) values (210001, 33, null), (210002, 33, null)
go
insert into dbo_GenericReportDataContext (GenericReportDataId, GenericReportContextDefinitionId, EntityElementId) select GenericReportDataId, case GenericReportId when 210001 then 210001 else 210002 end, EntityElementId from dbo_GenericReportData where GenericReportDataId between 210101 and 210299
go
insert into dbo_GenericReportDetailContextRelationship (GenericReportDetailContextGroupRelationshipId, GenericReportContextDefinitionId, DetailGenericReportContextDefinitionId, GenericReportDetailId) values (210001, 210001, 210002, 210001)
go
-- The reports window (container 210600, menu button "Raporty"): a tab; its page "Raporty" lists the report definitions (OriginalId 26184, GenericReportListExtension). A click loads the GenericReport (entity 304) by the row's GenericReportId, only when the row's IsAvailable is 1 (the creation's condition); otherwise the extension says the report is not on the device.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (210105, 210100, 210100, 3, 3, 210105)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210105, 210100, 4, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210105, 13, -108, 210105, 'Raporty')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210105, 1, 0, 210600, 210600, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210105, 210105, 6, 210105, 210100, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210600, 210600, 1), (210700, 210700, 1), (210710, 210710, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (210600, 210600, 210600, 35, 35, 210600, null), (210601, 210600, 210600, 36, 36, 210601, null), (210610, 210600, 210600, 60, 60, 26184, 210600)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344065, 13, -108, 210610, 'Dostępne raporty')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210600, null, 0, null, null), (210601, 210600, 0, null, null), (210610, 210601, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210600, 118, -108, 210600, 'Raporty'), (210601, 13, -108, 210601, 'Raporty'), (210602, 45, -108, 210601, '1')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210600, 210600, 'select rd.ReportDefinitionId, rd.Name, rd.EntityElementId as GenericReportId, case when gr.GenericReportId is null then 0 else 1 end as IsAvailable, ifnull(rd.Description, '''') as Description from dbo_ReportDefinition rd left join dbo_GenericReport gr on gr.GenericReportId = rd.EntityElementId where rd.EntityId = 304 order by rd.Ordinal', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210600, 210600, 'ReportDefinitionId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210600, 210610, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210600, 'Name', 'Raport', 1), (210601, 'Description', 'Opis', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210610, -108, 210610)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210610, 210610, 210600)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (210600, 210610, -130, 210600, 0, 1, 300, 40, 0, 0), (210601, 210610, -130, 210601, 1, 1, 400, 40, 0, 0)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (210610, 210610, 304, 'GenericReportId', 'GenericReportId'), (210611, 210610, 727, 'ReportDefinitionId', 'ReportDefinitionId'), (210612, 210610, 727, 'IsAvailable', 'IsAvailable')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210610, 210610, 6, 210610)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210610, 210610, 210600, 210610, 304, 'GenericReportId', 2, 1, 304, 'GenericReportId', 0, 1, 0), (210611, 210610, 210600, 210610, 727, 'ReportDefinitionId', 2, 1, 727, 'ReportDefinitionId', 0, 0, 0), (210612, 210610, 210600, 210610, 727, 'IsAvailable', 2, 1, 727, 'IsAvailable', 0, 0, 0)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated, ConditionComponentDataRequestId, ConditionValue) values (210610, 210610, 210600, 304, 0, 210612, '1')
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (210610, 210610, 210600, 304, 'GenericReportId', 304, 'GenericReportId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210610, 1, 0, 210700, 210700, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210610, 210610, 6, 210610, 210600, 0)
go
-- The report (container 210700): the report panel (OriginalId 48745, ReportPanelWithColumnListExtension) with the report's name, the period (a sequence combo over the months the report offers: the current one and BackAvailability back, ForwardAvailability forward; its arrow steps to the next one) and the report's rows of that period (MobileReportRepository 442, cells col_0.. from dbo_GenericReportData). A click on a row opens its drill-down (GenericReportDetail 210001) for the row's customer and month.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (210700, 210700, 210700, 1, 1, 48745, null, 0, null, null), (210701, 210700, 210700, 2, 2, 210701, null, 1, -103, 'Name'), (210702, 210700, 210700, 24, 24, 210702, 210702, 0, null, null), (210703, 210700, 210700, 60, 60, 210703, 442, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344068, 13, -108, 210703, 'Wiersze raportu')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210700, null, 0, null, null), (210701, 210700, 0, '900px', '40px'), (210702, 210700, 1, '900px', '60px'), (210703, 210700, 2, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (87, 3), (88, 3), (181, 3), (303, 3), (363, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210700, 45, -108, 210700, '1'), (210701, 118, -108, 210700, 'Raport'), (210702, 87, -108, 210702, 'Name'), (210703, 88, -108, 210702, 'TimePeriodId'), (210704, 181, -108, 210702, 'Okres'), (210705, 303, -108, 210702, '4'), (210706, 363, -108, 210702, '1')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210700, 210700, 57), (210701, 210702, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210700, 210700, 57, 210700), (210702, 210702, 10, 210702), (210704, 210703, 6, 210704)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210702, 210702, 'select tp.TimePeriodId, tp.Name from dbo_TimePeriod tp join dbo_TimePeriod cur on cur.TimePeriodTypeId = tp.TimePeriodTypeId and date(''now'', ''localtime'') between date(cur.StartDate) and date(cur.EndDate) where tp.TimePeriodTypeId = @PeriodTypeId and (select count(*) from dbo_TimePeriod b where b.TimePeriodTypeId = tp.TimePeriodTypeId and b.StartDate >= tp.StartDate and b.StartDate < cur.StartDate) <= ifnull(@BackAvailability, 0) and (select count(*) from dbo_TimePeriod f where f.TimePeriodTypeId = tp.TimePeriodTypeId and f.StartDate <= tp.StartDate and f.StartDate > cur.StartDate) <= ifnull(@ForwardAvailability, 0) order by case when tp.TimePeriodId = cur.TimePeriodId then 0 else 1 end, tp.StartDate desc', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210702, 210702, '@PeriodTypeId', 304, 'PeriodTypeId', 0, 1, 3, 0), (210703, 210702, '@BackAvailability', 304, 'BackAvailability', 0, 0, 3, 0), (210704, 210702, '@ForwardAvailability', 304, 'ForwardAvailability', 0, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210702, 210702, 'TimePeriodId'), (210703, 442, 'GenericReportDataId')
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210700, 210700, 210700, 210700, 304, null, 1, 5, 304, null, 0, 1, 0), (210702, 210702, 210700, 210700, 304, 'PeriodTypeId', 3, 5, 304, 'PeriodTypeId', 0, 1, 0), (210703, 210702, 210700, 210700, 304, 'BackAvailability', 3, 5, 304, 'BackAvailability', 0, 0, 0), (210704, 210702, 210700, 210700, 304, 'ForwardAvailability', 3, 5, 304, 'ForwardAvailability', 0, 0, 0), (210705, 210703, 210700, 210700, 304, null, 1, 5, 304, null, 0, 1, 0), (210706, 210703, 210700, 210702, 161, 'TimePeriodId', 3, 1, 161, 'TimePeriodId', 0, 1, 0), (210707, 210704, 210700, 210703, -197, 'SelectedRows', 3, 7, -197, 'SelectedRows', 0, 1, 0)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210702, 'Name', 'Okres', 1), (210703, 'col_0', 'Klient', 1), (210704, 'col_1', 'Wizyty', 8), (210705, 'col_2', 'Sprzedaż', 8)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210702, -108, 210702), (210703, -108, 210703)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210702, 210702, 210700), (-108, 210703, 210703, 210700)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, Format) values (210702, 210702, -130, 210702, 0, 1, 300, 40, 0, 0, null), (210703, 210703, -130, 210703, 0, 1, 300, 40, 0, 0, null), (210704, 210703, -130, 210704, 1, 1, 120, 40, 0, 0, 'I'), (210705, 210703, -130, 210705, 2, 1, 200, 40, 0, 0, 'C')
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (210702, 210702, 161, 'TimePeriodId', 'TimePeriodId')
go
-- The list follows the period: the combo's ValueChanged (11) refreshes it (10) with the report and the chosen TimePeriodId.
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (210700, 210703, 210702, 10, 210703, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (210700, 210700, 11)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (210704, 210704, 210700, 304, 'GenericReportId', 3, '210002'), (210705, 210704, 210700, 700, 'GenericReportDetailId', 3, '210001')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (210704, 210704, 210700, 304, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (210704, 210704, 210700, 304, 'GenericReportId', 304, 'GenericReportId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (210704, 1, 0, 210710, 210710, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (210704, 210704, 6, 210703, 210700, 0)
go
-- The drill-down (container 210710): the report panel with the detail report's name and its rows for the clicked row's month (the report's CurrentPeriodId, taken from the row) and customer (the context relationship).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (210710, 210710, 210710, 1, 1, 48745, null, 0, null, null), (210711, 210710, 210710, 2, 2, 210711, null, 1, -103, 'Name'), (210713, 210710, 210710, 60, 60, 210713, 442, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344069, 13, -108, 210713, 'Szczegóły wiersza')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210710, null, 0, null, null), (210711, 210710, 0, '900px', '40px'), (210713, 210710, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210710, 45, -108, 210710, '1'), (210711, 118, -108, 210710, 'Szczegóły raportu')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210710, 210710, 57), (210711, 210713, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210710, 210710, 57, 210710), (210713, 210713, 10, 210713)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210710, 210710, 210710, 210710, 304, null, 1, 5, 304, null, 0, 1, 0), (210713, 210713, 210710, 210710, 304, null, 1, 5, 304, null, 0, 1, 0), (210714, 210713, 210710, 210710, 304, 'CurrentPeriodId', 3, 5, 161, 'TimePeriodId', 0, 1, 0)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210713, 'col_0', 'Produkt', 1), (210714, 'col_1', 'Ilość', 8), (210715, 'col_2', 'Sprzedaż', 8), (210716, 'TimePeriodName', 'Miesiąc', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210713, -108, 210713)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210713, 210713, 210710)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, Format) values (210713, 210713, -130, 210713, 0, 1, 300, 40, 0, 0, null), (210714, 210713, -130, 210714, 1, 1, 120, 40, 0, 0, 'I'), (210715, 210713, -130, 210715, 2, 1, 200, 40, 0, 0, 'C'), (210716, 210713, -130, 210716, 3, 1, 150, 40, 0, 0, null)
go
-- Chart: the reports window's second page "Wykres" holds a Chart (140, line/bar, offered with its list) of the monthly sales and visits of "Sprzedaż klientów" (sales as bars, visits as a line on the second axis). A click on a series opens its point's details (ChartDetailsRepository 1008: the columns of the clicked month).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (210602, 210600, 210600, 36, 36, 210602, null), (210620, 210600, 210600, 140, 140, 210620, 210620)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210602, 210600, 1, null, null), (210620, 210602, 0, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (377, 3), (713, 3), (715, 3), (716, 3), (717, 3), (718, 3), (720, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210620, 13, -108, 210602, 'Wykres'), (210621, 45, -108, 210602, '1'), (210622, 118, -108, 210620, 'Sprzedaż w miesiącach'), (210623, 713, -108, 210620, '0'), (210624, 716, -108, 210620, '0'), (210625, 715, -108, 210620, '0'), (210626, 377, -139, 210620, '0'), (210627, 377, -139, 210621, '1'), (210628, 717, -139, 210621, '1'), (210629, 718, -139, 210621, '-16744320'), (210630, 377, -139, 210622, '2'), (210631, 717, -139, 210622, '0'), (210632, 718, -139, 210622, '-2354116'), (210633, 720, -108, 210620, 'Słupki i linia')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210620, 210620, 'select tp.TimePeriodId, tp.Name, sum(cast(substr(r.Rest, instr(r.Rest, char(9)) + 1) as real)) as Sales, sum(cast(substr(r.Rest, 1, instr(r.Rest, char(9)) - 1) as integer)) as Visits from (select TimePeriodId, substr(Data, instr(Data, char(9)) + 1) as Rest from dbo_GenericReportData where GenericReportId = 210001) r join dbo_TimePeriod tp on tp.TimePeriodId = r.TimePeriodId group by tp.TimePeriodId, tp.Name, tp.StartDate order by tp.StartDate', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210620, 210620, 'TimePeriodId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210620, 210620, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210620, 'Name', 'Miesiąc', 1), (210621, 'Sales', 'Sprzedaż', 8), (210622, 'Visits', 'Wizyty', 8)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210620, -108, 210620)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210620, 210620, 210600)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, Format) values (210620, 210620, -130, 210620, 0, 1, 300, 40, 0, 0, null), (210621, 210620, -130, 210621, 1, 1, 200, 40, 0, 0, 'C'), (210622, 210620, -130, 210622, 2, 1, 120, 40, 0, 0, 'I')
go
-- A tap on a bar of the chart (ClickOnChartSeries 148, which selects the bar's row) opens its month's details in a dialog (container 306600): a list over ChartDetailsRepository 1008, which reads the chart's columns, the chosen row and the series colours from the chart's component data.
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (306600, 148, 306600, 210620)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (306600, 1, 0, 306600, 306600, 8, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (306600, 306600, 148, 210620, 210600, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (306600, 306600, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (306600, 306600, 306600, 1, 1, 306600, null), (306601, 306600, 306600, 60, 60, 306601, 1008)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (306600, null, 0, '700px', '420px'), (306601, 306600, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (306600, 45, -108, 306600, '1'), (306601, 13, -108, 306601, 'Szczegóły miesiąca')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (306601, 306601, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (306601, 10, 306601, 306601)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (306600, 306600, 210600, 210620, -197, 'ColumnLayout', 3, 7, -197, 'ColumnLayout', 0, 1, 0), (306601, 306600, 210600, 210620, -197, 'SelectedRows', 3, 7, -197, 'SelectedRows', 0, 1, 0), (306602, 306600, 210600, 210620, -344, 'ColumnColors', 3, 7, -344, 'ColumnColors', 0, 0, 0), (306603, 306601, 306600, 306600, -197, 'ColumnLayout', 3, 5, -197, 'ColumnLayout', 0, 1, 0), (306604, 306601, 306600, 306600, -197, 'SelectedRows', 3, 5, -197, 'SelectedRows', 0, 1, 0), (306605, 306601, 306600, 306600, -344, 'ColumnColors', 3, 5, -344, 'ColumnColors', 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (306601, 1008, 'Name')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (306601, 'Name', 'Kolumna', 1), (306602, 'Value', 'Wartość', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (306601, -108, 306601)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 306601, 306601, 306600)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, Format) values (306601, 306601, -130, 306601, 0, 1, 300, 40, 0, 0, null), (306602, 306601, -130, 306602, 1, 1, 200, 40, 0, 0, null)
go
-- The chart's second page in its chooser: a pie (ChartType 2) of the months' sales, an inner Chart (306610) over the chart's rows (a Chart hands its data to the charts it holds).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (306610, 210600, 210600, 140, 140, 306610, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (306610, 210620, 0, null, null)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (712, 3), (714, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (306610, 713, -108, 306610, '2'), (306611, 716, -108, 306610, '2'), (306612, 720, -108, 306610, 'Kołowy'), (306613, 118, -108, 306610, 'Udział miesięcy w sprzedaży'), (306614, 377, -139, 306610, '0'), (306615, 377, -139, 306611, '1'), (306616, 714, -108, 306610, '0'), (306617, 712, -108, 306610, '0')
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (306610, -108, 306610)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 306610, 306610, 210600)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, Format) values (306610, 306610, -130, 210620, 0, 1, 300, 40, 0, 0, null), (306611, 306610, -130, 210621, 1, 1, 200, 40, 0, 0, 'C')
go
-- Close of the day: the reports window's page "Dzień" lists the products sold today (CloseDayReportRepository 682, which fills #joins# with the attribute filter of its data and leaves it empty without one): quantity, net value and documents per product of the day's document lines.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (306630, 210600, 210600, 36, 36, 306630, null), (306631, 210600, 210600, 60, 60, 306631, 682)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (306630, 210600, 3, null, null), (306631, 306630, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (306630, 13, -108, 306630, 'Dzień'), (306631, 45, -108, 306630, '1'), (306632, 13, -108, 306631, 'Sprzedaż dnia')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (306631, 682, 'select pce.ProductId, pce.Name as Product, sum(bdl.Quantity) as Quantity, sum(bdl.NetValue) as NetValue, count(distinct bdl.DocumentId) as Documents from dbo_BasicDocumentLine bdl join dbo_Document d on d.DocumentId = bdl.DocumentId join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = bdl.ProductCatalogEntryId #joins# where date(d.CreateDate) = date(''now'', ''localtime'') group by pce.ProductId, pce.Name order by pce.Name', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (306631, 682, 'ProductId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (306631, 306631, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (306631, 'Product', 'Produkt', 1), (306632, 'Quantity', 'Ilość', 8), (306633, 'NetValue', 'Wartość netto', 8), (306634, 'Documents', 'Dokumenty', 8)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (306631, -108, 306631)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 306631, 306631, 210600)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, Format) values (306631, 306631, -130, 306631, 0, 1, 350, 40, 0, 0, null), (306632, 306631, -130, 306632, 1, 1, 150, 40, 0, 0, 'N'), (306633, 306631, -130, 306633, 2, 1, 200, 40, 0, 0, 'C'), (306634, 306631, -130, 306634, 3, 1, 150, 40, 0, 0, 'I')
go
-- KPI lists: the reports window's page "KPI" holds two panels, each a caption and a KPI list (FirstKPIListExtension): the month's visits and sales of "Sprzedaż klientów" (OriginalId 74563) and the head office's KPIs (OriginalId 77980, over the data of "Raport centralny", which the device does not hold, so the list is empty and its panel is hidden).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (210603, 210600, 210600, 36, 36, 210603, null), (210630, 210600, 210600, 1, 1, 210630, null), (210631, 210600, 210600, 2, 2, 210631, null), (210632, 210600, 210600, 60, 60, 74563, 210632), (210635, 210600, 210600, 1, 1, 210635, null), (210636, 210600, 210600, 2, 2, 210636, null), (210637, 210600, 210600, 60, 60, 77980, 210637)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344066, 13, -108, 210632, 'Sprzedaż klientów w miesiącu'), (344067, 13, -108, 210637, 'KPI centrali')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210603, 210600, 2, null, null), (210630, 210603, 0, null, null), (210631, 210630, 0, '900px', '40px'), (210632, 210630, 1, '900px', '200px'), (210635, 210603, 1, null, null), (210636, 210635, 0, '900px', '40px'), (210637, 210635, 1, '900px', '200px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210640, 13, -108, 210603, 'KPI'), (210641, 45, -108, 210603, '1'), (210642, 13, -108, 210631, 'Wskaźniki miesiąca'), (210643, 13, -108, 210636, 'Wskaźniki centrali'), (210644, 45, -108, 210630, '1'), (210645, 45, -108, 210635, '1')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210632, 210632, 'select 1 as KpiId, ''Wizyty w miesiącu'' as Name, sum(cast(substr(r.Rest, 1, instr(r.Rest, char(9)) - 1) as real)) as Value, ''I'' as ValueFormat from (select TimePeriodId, substr(Data, instr(Data, char(9)) + 1) as Rest from dbo_GenericReportData where GenericReportId = 210001) r join dbo_TimePeriod tp on tp.TimePeriodId = r.TimePeriodId where date(''now'', ''localtime'') between date(tp.StartDate) and date(tp.EndDate) union all select 2, ''Sprzedaż w miesiącu'', sum(cast(substr(r.Rest, instr(r.Rest, char(9)) + 1) as real)), ''C'' from (select TimePeriodId, substr(Data, instr(Data, char(9)) + 1) as Rest from dbo_GenericReportData where GenericReportId = 210001) r join dbo_TimePeriod tp on tp.TimePeriodId = r.TimePeriodId where date(''now'', ''localtime'') between date(tp.StartDate) and date(tp.EndDate)', 0), (210637, 210637, 'select GenericReportDataId as KpiId, Data as Name, 0 as Value from dbo_GenericReportData where GenericReportId = 210003', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210632, 210632, 'KpiId'), (210637, 210637, 'KpiId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (210632, 210632, 10), (210637, 210637, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (210632, 'Name', 'Wskaźnik', 1), (210633, 'Value', 'Wartość', 8)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (210632, -108, 210632), (210637, -108, 210637)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 210632, 210632, 210600), (-108, 210637, 210637, 210600)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, Format) values (210632, 210632, -130, 210632, 0, 1, 400, 40, 0, 0, null), (210633, 210632, -130, 210633, 1, 1, 200, 40, 0, 0, null), (210637, 210637, -130, 210632, 0, 1, 400, 40, 0, 0, null), (210638, 210637, -130, 210633, 1, 1, 200, 40, 0, 0, 'C')
go
-- The month's visits are a count and its sales money: the value column takes each row's format (ColumnFormatMapping 437), I for the visits, C for the sales.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (437, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210646, 437, -139, 210633, 'ValueFormat')
go
