-- Targets, incentives, alerts, reports and messages (issue 21): the dashboard button "Cele i raporty" opens the area's menu (container 210100), one button per window.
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
-- L5 messages: the list window (container 210200) is a tab whose page is the messages tab page (OriginalId 43729, MessageTabPageExtension: its static data holds the logged user as PartyRole.Id); the page's multi-row list reads the user's messages with that id (MessageRepository 605, a dynamic query: opened from an alert, the window's AlertManager and AlertDefinitionId keep only that alert's messages) and is reloaded when a UserMessageStatus (entity 420) is saved.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210200, 210200, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (210200, 210200, 210200, 35, 35, 210200, null, null), (210202, 210200, 210200, 36, 36, 43729, null, null), (210201, 210200, 210200, 60, 60, 210201, 605, 420)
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
-- L3 alerts. The dashboard's main tab runs DashboardExtension (OriginalId 398, 02-dashboard.sql).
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
