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
-- L5 messages: the list window (container 210200) is a tab whose page is the messages tab page (OriginalId 43729, MessageTabPageExtension: its static data holds the logged user as PartyRole.Id); the page's multi-row list reads the user's messages with that id and is reloaded when a UserMessageStatus (entity 420) is saved.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (210200, 210200, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, RefreshEntityId) values (210200, 210200, 210200, 35, 35, 210200, null, null), (210202, 210200, 210200, 36, 36, 43729, null, null), (210201, 210200, 210200, 60, 60, 210201, 210200, 420)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (210200, null, 0, null, null), (210202, 210200, 0, null, null), (210201, 210202, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (210200, 13, -108, 210202, 'Skrzynka'), (210201, 118, -108, 210200, 'Wiadomości')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (210201, 210201, 10, 210201)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210201, 210201, 210200, 210202, 33, 'Id', 2, 5, 33, 'Id', 0, 1, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (210200, 210200, 'select m.MessageId, m.Subject, m.CreateDate, case ums.IsRead when 1 then ''Przeczytana'' else ''Nowa'' end as ReadText from dbo_Message m left join dbo_UserMessageStatus ums on ums.EntityId = 418 and ums.EntityElementId = m.MessageId and ums.UserPartyRoleId = @PartyRoleId order by m.CreateDate desc', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (210200, 210200, '@PartyRoleId', 33, 'Id', 0, 1, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (210200, 210200, 'MessageId')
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
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (210300, 210300, 210300, 210300, 418, null, 1, 5, null, null, 0, 1, 0)
go
-- Id pools of the device for the rows this area's jobs write (frm_Table keyed by SynchTable.TableId): user activity log 367, message status 368.
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) values (367, 10), (368, 10)
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) values (219000, 367, 219000, 219199, 0), (219001, 368, 219200, 219399, 0)
go
