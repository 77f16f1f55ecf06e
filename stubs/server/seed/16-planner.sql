-- The planner: the dashboard button 'Planer' (component 165099) creates a PlannerManager (entity 566) and opens container 165000, whose PlannerView (194) lists the customers of party role type 160001 (PlannerPartyRoleListRepository 809) with their RAO indicator spans.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (165099, 34, 34, 3, 3, 165099)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (165099, 1, 165, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (165099, 13, -108, 165099, 'Planer')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (165099, 6, 165099, 165099)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (165099, 165099, 34, 566, 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (165099, 1, 0, 165000, 165000, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (165099, 165099, 6, 165099, 34, 0)
go
-- The planner window: the PlannerManager it was opened with is put among the window's data (57), handed to the planner (SetBindEntity 88), then the planner loads (Refresh 10). Its events are the visits (stored query 165002: a row per customer and day).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (165000, 165000, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (165000, 165000, 165000, 1, 1, 165000, null), (165001, 165000, 165000, 194, 194, 165001, 809), (165003, 165000, 165000, 3, 3, 165003, null), (165004, 165000, 165000, 3, 3, 165004, null), (165005, 165000, 165000, 3, 3, 165005, null), (165006, 165000, 165000, 1, 1, 165006, null), (165007, 165000, 165000, 3, 3, 165007, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (165000, null, 0, null, null), (165001, 165000, 1, null, '500px'), (165006, 165000, 0, null, '50px'), (165003, 165006, 0, '230px', '50px'), (165004, 165006, 1, '230px', '50px'), (165005, 165006, 2, '230px', '50px'), (165007, 165006, 3, '230px', '50px')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (118, 3), (608, 3), (609, 3), (610, 3), (611, 3), (732, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (165000, 45, -108, 165000, '1'), (165001, 118, -108, 165000, 'Planer'), (165002, 608, -108, 165001, '165002'), (165003, 609, -108, 165001, 'IconId'), (165004, 610, -108, 165001, 'PartyRoleId'), (165005, 611, -108, 165001, 'Day'), (165006, 732, -108, 165001, '0,1,2'), (165007, 13, -108, 165003, 'Zaplanuj wizytę'), (165009, 13, -108, 165004, 'Pokaż dzień'), (165010, 13, -108, 165005, 'Pokaż okres'), (165011, 45, -108, 165006, '0'), (165012, 13, -108, 165007, 'Aspekty RAO')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (165000, 165000, 57), (165001, 165001, 88), (165002, 165001, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (165000, 165000, 57, 165000), (165001, 165001, 88, 165001), (165002, 165001, 10, 165002)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (165000, 165000, 165000, 165000, 566, null, 1, 5, 566, null, 0, 1, 0), (165001, 165001, 165000, 165000, 566, null, 1, 5, 566, null, 0, 1, 0), (165002, 165002, 165000, 165000, 566, null, 1, 5, 566, null, 0, 1, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (165001, 809, 'select pr.PartyRoleId, pr.Name, pr.PrimaryAddressGeoCity as City #columns# from dbo_PartyRole pr #joins# where pr.PartyRoleTypeId = 160001 and pr.IsHistorical = 0 #where# order by pr.Name', 0), (165002, 165002, 'select c.CustomerPartyRoleId as PartyRoleId, c.DatePlannedStart as Day, 165900 as IconId, 1 as IsCurrentUserVisit from dbo_Communication c join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId and pr.PartyRoleTypeId = 160001', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (165001, 809, 'PartyRoleId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId, IsReadOnly) values (165001, 'Name', 'Klient', 1, 1), (165002, 'City', 'Miasto', 1, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (165001, -108, 165001)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 165001, 165001, 165000)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable, Format) values (165001, 165001, -130, 165001, 0, 1, 250, 40, 0, 1, 0, null), (165002, 165001, -130, 165002, 1, 1, 150, 40, 0, 1, 0, null)
go
-- App parameter 95 (RAO suggestions) is on for jnowak (user level, which goes before the global value that turns it off for the customers' map); with it the RAO importance threshold (96) and relative distance (97, % of the largest distance between today's customers) that today's list reads.
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (140002, 4, 10)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (165095, 2, 'Sugestie RAO'), (165096, 1, 'Próg ważności RAO'), (165097, 1, 'Odległość względna RAO')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (95, 165095, 0), (96, 165096, 0), (97, 165097, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, LevelElementId, ParameterDefinitionLevelId) values (165095, 95, 1, 140002), (165096, 96, 1, 140002), (165097, 97, 1, 140002)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value) values (165095, 165095, 165095, 285, '1'), (165096, 165096, 165096, 285, '0'), (165097, 165097, 165097, 285, '50')
go
-- The planner's customers (of the visits' customer type 160001, so that the visit wizard offers them).
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryGeoAddressId, PrimaryShortNameId) values (165001, 160001, 165001, 165001, 165004), (165002, 160001, 165002, 165002, 165005), (165003, 160001, 165003, 165003, 165006)
go
insert into dbo_OrganizationName (OrganizationNameId, Name, PartyId, ValidFrom) values (165001, 'Sklep Pod Lipami', 165001, '2020-01-01 00:00:00.000'), (165002, 'Delikatesy Malwa', 165002, '2020-01-01 00:00:00.000'), (165003, 'Piekarnia Kłos', 165003, '2020-01-01 00:00:00.000'), (165004, 'Lipy', 165001, '2020-01-01 00:00:00.000'), (165005, 'Malwa', 165002, '2020-01-01 00:00:00.000'), (165006, 'Kłos', 165003, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity, PrimaryAddressGeoStreet) values (165001, 160001, 165001, 1, 'Sklep Pod Lipami', 'Lipy', 0, 'Poznań', 'Lipowa 7'), (165002, 160001, 165002, 1, 'Delikatesy Malwa', 'Malwa', 0, 'Swarzędz', 'Polna 3'), (165003, 160001, 165003, 1, 'Piekarnia Kłos', 'Kłos', 0, 'Gniezno', 'Długa 9')
go
-- The customers' coordinates (their party's geo address, of the address type of entity 38 that the customer type may have): Poznań, Swarzędz (about 10 km away) and Gniezno (about 38 km from Swarzędz).
insert into dbo_Coordinates (CoordinatesId, Latitude, Longitude, Ratio) values (164001, 52.4064, 16.9252, 1), (164002, 52.4120, 17.0780, 1), (164003, 52.5350, 17.5950, 1)
go
insert into dbo_AddressGeo (AddressGeoId, City, Street, CoordinatesId, ValidFrom) values (165001, 'Poznań', 'Lipowa 7', 164001, '2020-01-01 00:00:00.000'), (165002, 'Swarzędz', 'Polna 3', 164002, '2020-01-01 00:00:00.000'), (165003, 'Gniezno', 'Długa 9', 164003, '2020-01-01 00:00:00.000')
go
-- Each is its party's address (dbo_PartyAddress 164001..164003, below the device's pool, entity 38, valid from 2020), as the party loads its geographic addresses and a visit's reminder shows the primary one on the map.
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (164001, 165001, 38, 165001, 0, 'Siedziba'), (164002, 165002, 38, 165002, 0, 'Siedziba'), (164003, 165003, 38, 165003, 0, 'Siedziba')
go
insert into dbo_AddressType (AddressTypeId, EntityId) values (165001, 38)
go
insert or ignore into dbo_PartyRoleTypePossibleAddressType (PartyRoleTypeId, AddressTypeId) values (160001, 165001)
go
-- RAO: two indicator definitions of one type; open indicators for two customers (a suggestion from two days on), a fulfilled one for the third. Task priorities 1-3 are the ones the RAO summary names (high, medium, low).
insert or ignore into dbo_TaskPriority (TaskPriorityId, Name) values (1, 'Wysoki'), (2, 'Średni'), (3, 'Niski')
go
insert into dbo_RAOIndicatorType (RAOIndicatorTypeId, Name, Description, RAOIndicatorStereotypeId) values (165001, 'Sprzedaż', 'Wskaźniki sprzedaży', 1)
go
insert into dbo_RAOIndicatorDefinition (RAOIndicatorDefinitionId, Name, Description, Importance, RAOIndicatorTypeId) values (165001, 'Spadek sprzedaży', 'Sprzedaż niższa niż przed miesiącem', 80, 165001), (165002, 'Brak ekspozycji', 'Produkt nie jest wystawiony', 40, 165001)
go
insert into dbo_RAOIndicator (RAOIndicatorId, RAOIndicatorDefinitionId, ConcernsPartyRoleId, ConcernsUserId, StartDate, EndDate, Importance, IsFulfilled, TaskPriorityId) values (165001, 165001, 165001, null, strftime('%Y-%m-%d 00:00:00.000', 'now', '+2 days'), strftime('%Y-%m-%d 00:00:00.000', 'now', '+6 days'), 90, 0, 1), (165002, 165002, 165002, null, strftime('%Y-%m-%d 00:00:00.000', 'now', '+3 days'), strftime('%Y-%m-%d 00:00:00.000', 'now', '+9 days'), 30, 0, 3), (165003, 165001, 165003, null, strftime('%Y-%m-%d 00:00:00.000', 'now'), strftime('%Y-%m-%d 00:00:00.000', 'now', '+5 days'), 50, 1, 2)
go
-- 'Zaplanuj wizytę' plans a visit (definition 165001: the visits area's workflow, at the customer's address of entity 38, which RAO measures distances by) for the customer and day of the planner's chosen cell (the PlannerManager's SelectedPartyRoleId, SelectedDate and SelectedEndDate) in the visits' wizard (container 160100).
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (165003, 6, 165003, 165003)
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId, AddressTypeEntityId) values (165001, 1, 'Wizyta z planera', 'WP', 160001, 160001, 38)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (165003, 165003, 165000, 165000, 566, null, 1, 5, 566, null, 0, 1, 0)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (165003, 165003, 165000, 142, 'CommunicationDefinitionId', 3, '165001')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (165003, 165003, 165000, 142, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (165003, 165003, 165000, 142, 'CommunicationDefinitionId', 142, 'CommunicationDefinitionId', 0), (165004, 165003, 165000, 142, 'CustomerPartyRoleId', 566, 'SelectedPartyRoleId', 0), (165005, 165003, 165000, 142, 'DatePlannedStart', 566, 'SelectedDate', 0), (165006, 165003, 165000, 142, 'DatePlannedEnd', 566, 'SelectedEndDate', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (165003, 1, 0, 160100, 160100, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (165003, 165003, 6, 165003, 165000, 0)
go
-- The RAO filter (RAOFilterView 199, RAOFilterViewExtension 1092) in the planner's filter panel (position 2): its aspects (RAODefinitionsRepository 825), priorities (RepositoryPriorityList 78) and suggestion options (RAOSuggestionFilterOptionsRepository 1303); applying it reloads the planner (ApplyClick 63 -> Refresh 10) with the chosen aspects as the ElementSelection's SelectedList that PlannerPartyRoleListRepository reads.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (165002, 165000, 165000, 1092, 199, 1092)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (165002, 165001, 0, null, null, 2)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (165008, 13, -108, 165002, 'Sugestie RAO')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (165003, 825, 'select RAOIndicatorDefinitionId, Name, RAOIndicatorTypeId as GroupId from dbo_RAOIndicatorDefinition order by Name', 0), (165004, 78, 'select TaskPriorityId, Name from dbo_TaskPriority where TaskPriorityId in (1, 2, 3) order by TaskPriorityId', 0), (165005, 1303, 'select 1 as TypeId, ''Z otwartą sugestią'' as Name union all select 2, ''Ze spełnioną sugestią''', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (165003, 825, 'RAOIndicatorDefinitionId'), (165004, 78, 'TaskPriorityId'), (165005, 1303, 'TypeId')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (165001, 165001, 165001, 10, 165004, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (165001, 165001, 63)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (165004, 165004, 165000, 165000, 566, null, 1, 5, 566, null, 0, 1, 0), (165005, 165004, 165000, 165002, 581, 'RAOIndicatorDefinitionId', 3, 7, -234, 'SelectedList', 0, 0, 0)
go
-- ShowDay and ShowPeriod: 'Pokaż dzień' and 'Pokaż okres' hand the PlannerManager to a calendar window (165100, 165200: the Calendar control, presentation type 26, over the user's visits, stored query 165006, priority 2 as in 160020: the day and week views draw each bubble in its blue), whose first actions load it (Refresh) and show the planner's chosen day (ShowDay 126: the SelectedDate as the Period's StartDate) or the chosen period in the view that matches the planner's (ShowPeriod 149: the period's last day, its SelectedEndDate, as the StartDate, and the CalendarDefaultSelectedViewType; the calendar shows the Monday-first week or the month holding that day, and a week of the planner follows the locale, Sunday-first in en-US, so only its last day lies in the calendar's week whichever day the locale starts it on).
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (165004, 6, 165005, 165004), (165005, 6, 165005, 165005)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (165004, 1, 0, 165100, 165100, 2, 0), (165005, 1, 0, 165200, 165200, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (165004, 165004, 6, 165004, 165000, 0), (165005, 165005, 6, 165005, 165000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (165100, 165100, 0), (165200, 165200, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (165006, 165006, 'select c.CommunicationId as Id, 0 as ColumnLevel, substr(c.DatePlannedStart, 1, 10) as TaskDate, c.DateCreated, null as CalendarBigIconId, 142 as EntityTypeId, c.CommunicationDefinitionId as TypeId, 142 as Type, c.DatePlannedStart as StartDate, c.DatePlannedEnd as EndDate, c.DatePlannedStart, c.DatePlannedEnd, 0 as IsAllDayEvent, cd.ActivityStereotypeId, null as InBusinessHours, 2 as Priority, 0 as Completed, pr.Name as Header, c.Subject as Description, pr.Name as Context, pr.PrimaryAddressGeoCity as Address, null as SecondHeader, 164900 as BigIconId, 164900 as SmallIconId from dbo_Communication c join dbo_CommunicationDefinition cd on cd.CommunicationDefinitionId = c.CommunicationDefinitionId join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId where c.OwnerPartyRoleId = @UserId and c.DatePlannedStart is not null order by c.DatePlannedStart', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (165006, 165006, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (165006, 165006, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (165100, 165100, 165100, 2, 26, 165100, 165006), (165200, 165200, 165200, 2, 26, 165200, 165006)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (165100, null, 0, null, null), (165200, null, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (346310, 118, -108, 165100, 'Kalendarz dnia'), (346311, 118, -108, 165200, 'Kalendarz okresu')
go
-- The action bar's 'Kopiuj/Przenieś' and 'Nowa aktywność' draw the icons of IconCopyMove 350 and IconAdd 221, the Kalendarz's placeholders (frm_BinaryData 160601, 160602 in 16-visits.sql).
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (221, 3), (350, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (165102, 350, -108, 165100, '160601'), (165103, 221, -108, 165100, '160602'), (165202, 350, -108, 165200, '160601'), (165203, 221, -108, 165200, '160602')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (165100, 10, 165100), (165101, 126, 165100), (165200, 10, 165200), (165201, 149, 165200)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (165101, 126, 165101, 165100), (165201, 149, 165201, 165200)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, Level, IsRequired, IsCollection) values (165006, 165005, 165000, 165000, 566, null, 1, 5, 566, null, 0, 1, 0), (165101, 165101, 165100, 165100, 566, 'SelectedDate', 3, 5, -127, 'StartDate', 0, 0, 0), (165201, 165201, 165200, 165200, 566, 'SelectedEndDate', 3, 5, -127, 'StartDate', 0, 0, 0), (165202, 165201, 165200, 165200, 566, 'CalendarDefaultSelectedViewType', 3, 5, 566, 'CalendarDefaultSelectedViewType', 0, 0, 0)
go
-- The two calendars' 'Nowa aktywność' (NewEvent 44: 'new' in the action bar, or an empty slot pressed) and 'Kopiuj/Przenieś' (CopyMove 93: 'copy') run the Kalendarz's commands: 160620 (16-visits.sql) hands the chosen day or slot (the Period in the calendar's static data, CurrentPlannedDate 0) to the activity type choice 160620 and its visit wizard, 164310 (16-copymove.sql) opens the copy/move window 164300 with a new ActivityModification (261) of the Kalendarz's values; a saved visit reloads the calendar (RefreshEntityId 141, TaskActivity).
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (165110, 44, 165110, 165100), (165111, 93, 165111, 165100), (165210, 44, 165210, 165200), (165211, 93, 165211, 165200)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (165110, 165110, 165100, 142, 'CurrentPlannedDate', 3, '0'), (165111, 165111, 165100, 261, 'OperationId', 3, '1'), (165112, 165111, 165100, 261, 'ModifyByHourId', 3, '1'), (165113, 165111, 165100, 261, 'ActivityStatusId', 3, '-3'), (165114, 165111, 165100, 261, 'SourceDateFrom', 4, '2039-06-20 00:00:00.000'), (165115, 165111, 165100, 261, 'SourceDateTo', 4, '2039-06-20 00:00:00.000'), (165116, 165111, 165100, 261, 'ActivityTypeText', 1, '140_160001'), (165117, 165111, 165100, 261, 'TargetDate', 4, '2039-06-22 00:00:00.000'), (165210, 165210, 165200, 142, 'CurrentPlannedDate', 3, '0'), (165211, 165211, 165200, 261, 'OperationId', 3, '1'), (165212, 165211, 165200, 261, 'ModifyByHourId', 3, '1'), (165213, 165211, 165200, 261, 'ActivityStatusId', 3, '-3'), (165214, 165211, 165200, 261, 'SourceDateFrom', 4, '2039-06-20 00:00:00.000'), (165215, 165211, 165200, 261, 'SourceDateTo', 4, '2039-06-20 00:00:00.000'), (165216, 165211, 165200, 261, 'ActivityTypeText', 1, '140_160001'), (165217, 165211, 165200, 261, 'TargetDate', 4, '2039-06-22 00:00:00.000')
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (165110, 165110, 165100, 165100, -127, 3, 'StartDate', 0, 5, -127, 'StartDate'), (165111, 165110, 165100, 165100, -127, 3, 'EndDate', 0, 5, -127, 'EndDate'), (165210, 165210, 165200, 165200, -127, 3, 'StartDate', 0, 5, -127, 'StartDate'), (165211, 165210, 165200, 165200, -127, 3, 'EndDate', 0, 5, -127, 'EndDate')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (165111, 165111, 165100, 261, 1), (165211, 165211, 165200, 261, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (165111, 165111, 165100, 261, 'OperationId', 261, 'OperationId', 0), (165112, 165111, 165100, 261, 'ModifyByHourId', 261, 'ModifyByHourId', 0), (165113, 165111, 165100, 261, 'ActivityStatusId', 261, 'ActivityStatusId', 0), (165114, 165111, 165100, 261, 'SourceDateFrom', 261, 'SourceDateFrom', 0), (165115, 165111, 165100, 261, 'SourceDateTo', 261, 'SourceDateTo', 0), (165116, 165111, 165100, 261, 'ActivityTypeText', 261, 'ActivityTypeText', 0), (165117, 165111, 165100, 261, 'TargetDate', 261, 'TargetDate', 0), (165211, 165211, 165200, 261, 'OperationId', 261, 'OperationId', 0), (165212, 165211, 165200, 261, 'ModifyByHourId', 261, 'ModifyByHourId', 0), (165213, 165211, 165200, 261, 'ActivityStatusId', 261, 'ActivityStatusId', 0), (165214, 165211, 165200, 261, 'SourceDateFrom', 261, 'SourceDateFrom', 0), (165215, 165211, 165200, 261, 'SourceDateTo', 261, 'SourceDateTo', 0), (165216, 165211, 165200, 261, 'ActivityTypeText', 261, 'ActivityTypeText', 0), (165217, 165211, 165200, 261, 'TargetDate', 261, 'TargetDate', 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (165110, 160620, 44, 165100, 165100, 0), (165111, 164310, 93, 165100, 165100, 0), (165210, 160620, 44, 165200, 165200, 0), (165211, 164310, 93, 165200, 165200, 0)
go
update frm_Component set RefreshEntityId = 141 where ComponentId in (165100, 165200)
go
-- The RAO aspects (window 165300): 'Aspekty RAO' lists the user's indicators with their customer and span (RAOAspectListRepository 829 fills #columns#, the RAO summary and FulfilledByOthers; RAOAspectListExtension 69740 takes over the row choice).
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (165007, 1, 0, 165300, 165300, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (165007, 165007, 6, 165007, 165000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (165300, 165300, 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (165007, 829, 'select raoi.RAOIndicatorId, rid.Name as Aspect, pr.Name as Customer, substr(raoi.StartDate, 1, 10) || '' - '' || substr(raoi.EndDate, 1, 10) as Span, raoi.IsFulfilled #columns# from dbo_RAOIndicator raoi join dbo_RAOIndicatorDefinition rid on rid.RAOIndicatorDefinitionId = raoi.RAOIndicatorDefinitionId join dbo_PartyRole pr on pr.PartyRoleId = raoi.ConcernsPartyRoleId left join /*RAOSummary*/dbo_RAOIndicatorSummary raois on raois.ConcernsPartyRoleId = raoi.ConcernsPartyRoleId #joins# where ifnull(raoi.ConcernsUserId, @UserId) = @UserId #where# order by pr.Name, rid.Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (165007, 165007, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (165007, 829, 'RAOIndicatorId')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (165300, 165300, 165300, 1, 1, 165300, null), (165301, 165300, 165300, 15, 60, 69740, 829)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344014, 13, -108, 165301, 'Aspekty RAO przedstawiciela')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (165300, null, 0, null, null), (165301, 165300, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (165013, 45, -108, 165300, '1'), (165014, 118, -108, 165300, 'Aspekty RAO')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (165301, 10, 165301)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId, IsReadOnly) values (165003, 'Customer', 'Klient', 1, 1), (165004, 'Aspect', 'Aspekt', 1, 1), (165005, 'Span', 'Okres', 1, 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (165301, -108, 165301)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 165301, 165301, 165300)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable, Format) values (165003, 165301, -130, 165003, 0, 1, 300, 40, 0, 0, 0, null), (165004, 165301, -130, 165004, 1, 1, 300, 40, 0, 0, 0, null), (165005, 165301, -130, 165005, 2, 1, 300, 40, 0, 0, 0, null)
go
-- The mark of a planned visit in a customer's day cell (the events' IconId, read from frm_BinaryData): a plain solid green 24x24 PNG. The planner reloads its events when a visit or task is saved (RefreshEntityId 141, TaskActivity, what a saved visit reports).
update frm_Component set RefreshEntityId = 141 where ComponentId = 165001
go
insert into frm_BinaryData (BinaryDataId, Data, Scale) values (165900, X'89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf0000001f4944415478da635098604015c4306ad0a841a3068d1a346ad0a841036f1000e7dcf8104a5440600000000049454e44ae426082', 1)
go
