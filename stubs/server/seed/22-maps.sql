-- Map of the day's route: the dashboard button "Mapa tras" opens the map window (container 229000, in a map window) whose panel (OriginalId 65791, NearbyClientsMapExtension) holds the map (7086, NearbyClientsMapControlExtension) over stored query 229010: the user's customers with their visits (those of the day the map shows, today when it opens, or of the day chosen in its filter 'Dzień wizyty', on the route in planned order; the others as nearby customers). Its day arrows hand the shown day to the query (context -196 CommunicationMinDate): tomorrow's route is the visit of Kiosk Nowa Huta, whose address has no coordinates, which the directions service cannot find (the map's refusal "Nie można odnaleźć jednego z punktów…", once for the window). The week tab hands its shown week (CommunicationMinDate to CommunicationMaxDate, with WeekModeOn), and only that week's visits show, by their day.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId) values (229000, 34, 34, 3, 3)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (229000, 1, 229, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (229000, 13, -108, 229000, 'Mapa tras')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (229000, 1, 0, 229000, -1, 9, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (229000, 229000, 6, 229000, 34, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (229000, 229000, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (229001, 229000, 229000, 1, 1, 65791, null), (229010, 229000, 229000, 124, 124, 7086, 229010)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (229001, null, 0, null, null), (229010, 229001, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (229001, 45, -108, 229001, '1'), (229002, 118, -108, 229001, 'Mapa tras')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (229010, 10, 229010)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (229010, 229010, 'select pr.PartyRoleId as Id, pr.Name, pr.Address, g.Street || '' '' || g.HouseNumber as FirstAddressLine, g.City as SecondAddressLine, c.Latitude, c.Longitude, case when coalesce(cast(julianday(date(cm.DatePlannedStart)) - julianday(date(''now'', ''localtime'')) as integer) = @DayOffset, date(cm.DatePlannedStart) = date(coalesce(@CommunicationMinDate, datetime(''now'', ''localtime'')))) then 1 else 0 end as ClientType, 0 as Visited, 0 as IsVisitPending, 0 as IsVisitCanceled, 0 as IsSuggestedRAO, case when coalesce(cast(julianday(date(cm.DatePlannedStart)) - julianday(date(''now'', ''localtime'')) as integer) = @DayOffset, date(cm.DatePlannedStart) = date(coalesce(@CommunicationMinDate, datetime(''now'', ''localtime'')))) then 1 else 0 end as IsCommunicationOnRoute, cm.CommunicationId, cm.DatePlannedStart as CommunicationPlannedStart, null as RowStyleId from dbo_Communication cm join dbo_PartyRole pr on pr.PartyRoleId = cm.CustomerPartyRoleId join dbo_Party p on p.PartyId = pr.PartyId join dbo_AddressGeo g on g.AddressGeoId = p.PrimaryGeoAddressId left join dbo_Coordinates c on c.CoordinatesId = g.CoordinatesId where cm.OwnerPartyRoleId = 1 and cm.CommunicationDefinitionId = 229001 and (coalesce(@WeekModeOn, 0) = 0 or date(cm.DatePlannedStart) between date(@CommunicationMinDate) and date(@CommunicationMaxDate)) order by cm.DatePlannedStart', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (229010, 229010, 'Id')
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (308000, 229010, '@CommunicationMinDate', -196, 'CommunicationMinDate', 4, 0, 0, 0), (308002, 229010, '@CommunicationMaxDate', -196, 'CommunicationMaxDate', 4, 0, 0, 0), (308003, 229010, '@WeekModeOn', -196, 'WeekModeOn', 5, 0, 0, 0)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (229010, 'Name', 'Nazwa', 1), (229011, 'Address', 'Adres', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (229010, -108, 229010)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 229010, 229010, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (229010, 229010, -130, 229010, 0, 1, 400, 40, 0, 0, 0), (229011, 229010, -130, 229011, 1, 1, 400, 40, 0, 0, 0)
go
-- Four customers in Kraków visited today at 9, 11 and 13 o'clock (the planned order is not the shortest) and one tomorrow at 15 o'clock, whose address has no coordinates yet.
insert into dbo_PartyType (PartyTypeId, Name, Description, IsPerson) values (229001, 'Firma', 'Organizacja', 0)
go
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId) values (229001, 'Klient na trasie', 1, 150000)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryGeoAddressId, PrimaryShortNameId) values (229001, 229001, 229001, 229001, 229008), (229002, 229001, 229002, 229002, 229009), (229003, 229001, 229003, 229003, 229010), (229004, 229001, 229004, 229004, 229011)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (229001, 229001, 'Market Podgórze', '2020-01-01 00:00:00.000'), (229002, 229002, 'Sklep Rynek', '2020-01-01 00:00:00.000'), (229003, 229003, 'Hurtownia Kazimierz', '2020-01-01 00:00:00.000'), (229004, 229004, 'Kiosk Nowa Huta', '2020-01-01 00:00:00.000'), (229008, 229001, 'Podgórze', '2020-01-01 00:00:00.000'), (229009, 229002, 'Rynek', '2020-01-01 00:00:00.000'), (229010, 229003, 'Kazimierz', '2020-01-01 00:00:00.000'), (229011, 229004, 'Nowa Huta', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, Address, PrimaryAddressGeoCity) values (229001, 229001, 229001, 1, 'Market Podgórze', 'Podgórze', 0, 'Kraków, Kalwaryjska 40', 'Kraków'), (229002, 229001, 229002, 1, 'Sklep Rynek', 'Rynek', 0, 'Kraków, Rynek Główny 20', 'Kraków'), (229003, 229001, 229003, 1, 'Hurtownia Kazimierz', 'Kazimierz', 0, 'Kraków, Józefa 12', 'Kraków'), (229004, 229001, 229004, 1, 'Kiosk Nowa Huta', 'Nowa Huta', 0, 'Kraków, Aleja Róż 1', 'Kraków')
go
insert into dbo_Coordinates (CoordinatesId, Latitude, Longitude, Ratio) values (229001, 50.0430, 19.9560, 1), (229002, 50.0614, 19.9366, 1), (229003, 50.0510, 19.9440, 1)
go
insert into dbo_AddressGeo (AddressGeoId, Street, HouseNumber, City, Address, CoordinatesId, ValidFrom) values (229001, 'Kalwaryjska', '40', 'Kraków', 'Kraków, Kalwaryjska 40', 229001, '2020-01-01 00:00:00.000'), (229002, 'Rynek Główny', '20', 'Kraków', 'Kraków, Rynek Główny 20', 229002, '2020-01-01 00:00:00.000'), (229003, 'Józefa', '12', 'Kraków', 'Kraków, Józefa 12', 229003, '2020-01-01 00:00:00.000'), (229004, 'Aleja Róż', '1', 'Kraków', 'Kraków, Aleja Róż 1', null, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (229001, 229001, 38, 229001, 0, 'Siedziba'), (229002, 229002, 38, 229002, 0, 'Siedziba'), (229003, 229003, 38, 229003, 0, 'Siedziba'), (229004, 229004, 38, 229004, 0, 'Siedziba')
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, Sequence, StatusId, StatusWorkflowDefinitionId, AddressTypeEntityId) values (229001, 1, 'Wizyta na trasie', 'Trasa', 1, 229001, 229001, 38)
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (229001, 142)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (229001, 'Zaplanowana', 229001)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (229001, 229001, 1)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, DateCreated, Subject, DatePlannedStart, DatePlannedEnd) select 229000 + n, 229001, 229001, 229000 + n, 1, strftime('%Y-%m-%d %H:%M:%f', 'now'), 'Wizyta', strftime('%Y-%m-%d ', 'now', 'localtime', case n when 4 then '+1 day' else '+0 days' end) || printf('%02d', 7 + 2 * n) || ':00:00.000', strftime('%Y-%m-%d ', 'now', 'localtime', case n when 4 then '+1 day' else '+0 days' end) || printf('%02d', 8 + 2 * n) || ':00:00.000' from (select 1 as n union all select 2 union all select 3 union all select 4)
go
-- App parameter 107 (route optimization on the map) at the company level: on.
insert into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (229001, 0, 100)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (229107, 2, 'Optymalizacja trasy')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (107, 229107, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (229107, 107, 229001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value) values (229107, 229107, 229107, 285, '1')
go
-- The week days of the map's week tab (app parameter 284, many of many; the customers' area gives Monday at its level 150000): Tuesday to Friday too, with their abbreviations (system attribute -539).
insert or ignore into dbo_AttributeEntry (AttributeEntryId, AttributeId, Name, Sequence) values (-3364, 150284, 'Wtorek', 2), (-3365, 150284, 'Środa', 3), (-3366, 150284, 'Czwartek', 4), (-3367, 150284, 'Piątek', 5)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value, AttributeEntryId) values (229284, 150284, 150284, 285, null, -3364), (229285, 150284, 150284, 285, null, -3365), (229286, 150284, 150284, 285, null, -3366), (229287, 150284, 150284, 285, null, -3367), (229288, -539, -3364, 17, 'Wt', null), (229289, -539, -3365, 17, 'Śr', null), (229290, -539, -3366, 17, 'Cz', null), (229291, -539, -3367, 17, 'Pt', null)
go
-- "Aktywności" on the map (ActivitiesClickedOnMap) opens the day's visits (container 229100: a list over stored query 229100, in their planned order).
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (229010, 1, 0, 229100, -1, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (229010, 229010, 121, 229010, 229000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (229100, 229100, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (229100, 229100, 229100, 1, 1, 229100, null), (229101, 229100, 229100, 15, 60, 229101, 229100)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344082, 13, -108, 229101, 'Wizyty dnia na mapie')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (229100, null, 0, null, null), (229101, 229100, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (229100, 45, -108, 229100, '1'), (229101, 118, -108, 229100, 'Wizyty dnia')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (229100, 10, 229101)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (229100, 229100, 'select cm.CommunicationId as Id, pr.Name, substr(cm.DatePlannedStart, 12, 5) as PlannedHour from dbo_Communication cm join dbo_PartyRole pr on pr.PartyRoleId = cm.CustomerPartyRoleId where cm.OwnerPartyRoleId = 1 and cm.CommunicationDefinitionId = 229001 and date(cm.DatePlannedStart) = date(''now'', ''localtime'') order by cm.DatePlannedStart', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (229100, 229100, 'Id')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (229100, 'Name', 'Klient', 1), (229101, 'PlannedHour', 'Godzina', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (229100, -108, 229101)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 229101, 229100, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (229100, 229100, -130, 229100, 0, 1, 400, 40, 0, 0, 0), (229101, 229100, -130, 229101, 1, 1, 200, 40, 0, 0, 0)
go
-- "Podmioty" on the map (NearbyClientsClickedOnMap) opens the customers near the device (the customers' nearby map, container 150700) within 3 km, at most 10.
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (229011, 229010, 122, 229011)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, Value, FieldTypeId) values (229011, 229011, 229000, -196, 'Area', '3000', 3), (229012, 229011, 229000, -196, 'Amount', '10', 3)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (229011, 229011, 229000, -196, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (229011, 229011, 229000, -196, 'Area', -196, 'Area', 0), (229012, 229011, 229000, -196, 'Amount', -196, 'Amount', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (229011, 1, 0, 150700, -1, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (229011, 229011, 122, 229010, 229000, 0)
go
-- The map's business filter "Dzień wizyty" (a combo box in the map's filter panel, layout position 2, over stored query 229020: the days of the user's visits): choosing a day (the combo box's ValueChanged) refreshes the map with the chosen day (days from today) as @DayOffset, whose visits are then the route in place of the map's own day's, the others staying as nearby customers, as the day arrows show that day (a filter leaves the map's title on its own day and turns 'Optymalizuj trasę' off, TouchMapView.filterDataSource; were the map's own day's visits left out, it would put them back as that day's route).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (229020, 229000, 229000, 24, 24, 229020, 229020)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (229020, 229010, 0, null, null, 2)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (229020, 87, -108, 229020, 'Name'), (229021, 88, -108, 229020, 'Id'), (229022, 181, -108, 229020, 'Dzień wizyty')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (229020, 10, 229020)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (229020, 229020, 'select distinct cast(julianday(date(cm.DatePlannedStart)) - julianday(date(''now'', ''localtime'')) as integer) as Id, case cast(julianday(date(cm.DatePlannedStart)) - julianday(date(''now'', ''localtime'')) as integer) when 0 then ''Dziś'' when 1 then ''Jutro'' else date(cm.DatePlannedStart) end as Name from dbo_Communication cm where cm.OwnerPartyRoleId = 1 and cm.CommunicationDefinitionId = 229001 order by 1', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (229020, 229020, 'Id')
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (229020, 229020, 142, 'Id', 'Id')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (229020, 229010, 229020, 10, 229020, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (229020, 229020, 11)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (229020, 229020, 229000, 229020, 142, 3, 'Id', 0, 1, 142, 'DayOffset')
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsCollection, IsGlobal) values (229020, 229010, '@DayOffset', 142, 'DayOffset', 3, 0, 0, 0)
go
-- Both Refreshes of the map (the filter's above, which comes first as the filter loads, and the map's own first one, collecting data 229020 for both) take the range the map window was opened with (its static data, as the customers' nearby map 150701 does): the Period that the calendar's 'Pokaż na mapie' hands over becomes the map's day (CommunicationMinDate, which ComponentMapMediator.initializeMapProperties and the query read) or, with WeekModeOn, its week (to CommunicationMaxDate). Opened from the dashboard, the window has none and the map shows today.
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (229010, 229010, 10, 229020)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (229010, 229020, 229000, 229001, -127, 3, 'StartDate', 0, 5, -196, 'CommunicationMinDate'), (229011, 229020, 229000, 229001, -127, 3, 'EndDate', 0, 5, -196, 'CommunicationMaxDate'), (229012, 229020, 229000, 229001, -196, 3, 'WeekModeOn', 0, 5, -196, 'WeekModeOn')
go
-- "Optymalizacja trasy" in the map window's menu (a menu item of the panel): its click asks the map for OptimalizeRoute (125), which the map's extension (7086) takes in place of the mediator.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (229030, 229000, 229000, 42, 42, 229030)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height, ComponentPresentationTypeLayoutPositionId) values (229030, 229001, 1, null, null, 1)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (229030, 13, -108, 229030, 'Optymalizacja trasy')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (229030, 229010, 229030, 125, null, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (229030, 229030, 6)
go
-- Saturday and Sunday among the map's week days too, so that every day's visits have their day's layer in the week tab.
insert or ignore into dbo_AttributeEntry (AttributeEntryId, AttributeId, Name, Sequence) values (-3368, 150284, 'Sobota', 6), (-3369, 150284, 'Niedziela', 7)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value, AttributeEntryId) values (229292, 150284, 150284, 285, null, -3368), (229293, 150284, 150284, 285, null, -3369), (229294, -539, -3368, 17, 'Sb', null), (229295, -539, -3369, 17, 'Nd', null)
go
-- Three customers a few tens of metres apart at Kleparz, visited the day after tomorrow (off the route; the visits wait for confirmation, a status without the planned marker, so they are not among the visits to carry out): one cluster at a low zoom, three markers at a high one.
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (229002, 'Do potwierdzenia', 229001)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryGeoAddressId, PrimaryShortNameId) values (229005, 229001, 229005, 229005, 229012), (229006, 229001, 229006, 229006, 229013), (229007, 229001, 229007, 229007, 229014)
go
insert into dbo_OrganizationName (OrganizationNameId, PartyId, Name, ValidFrom) values (229005, 229005, 'Piekarnia Kleparz', '2020-01-01 00:00:00.000'), (229006, 229006, 'Apteka Kleparz', '2020-01-01 00:00:00.000'), (229007, 229007, 'Kwiaciarnia Kleparz', '2020-01-01 00:00:00.000'), (229012, 229005, 'Piekarnia', '2020-01-01 00:00:00.000'), (229013, 229006, 'Apteka', '2020-01-01 00:00:00.000'), (229014, 229007, 'Kwiaciarnia', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, Address, PrimaryAddressGeoCity) values (229005, 229001, 229005, 1, 'Piekarnia Kleparz', 'Piekarnia', 0, 'Kraków, Basztowa 1', 'Kraków'), (229006, 229001, 229006, 1, 'Apteka Kleparz', 'Apteka', 0, 'Kraków, Basztowa 3', 'Kraków'), (229007, 229001, 229007, 1, 'Kwiaciarnia Kleparz', 'Kwiaciarnia', 0, 'Kraków, Basztowa 5', 'Kraków')
go
insert into dbo_Coordinates (CoordinatesId, Latitude, Longitude, Ratio) values (229005, 50.0680, 19.9420, 1), (229006, 50.0683, 19.9426, 1), (229007, 50.0677, 19.9428, 1)
go
insert into dbo_AddressGeo (AddressGeoId, Street, HouseNumber, City, Address, CoordinatesId, ValidFrom) values (229005, 'Basztowa', '1', 'Kraków', 'Kraków, Basztowa 1', 229005, '2020-01-01 00:00:00.000'), (229006, 'Basztowa', '3', 'Kraków', 'Kraków, Basztowa 3', 229006, '2020-01-01 00:00:00.000'), (229007, 'Basztowa', '5', 'Kraków', 'Kraków, Basztowa 5', 229007, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (229005, 229005, 38, 229005, 0, 'Siedziba'), (229006, 229006, 38, 229006, 0, 'Siedziba'), (229007, 229007, 38, 229007, 0, 'Siedziba')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, DateCreated, Subject, DatePlannedStart, DatePlannedEnd) select 229000 + n, 229001, 229002, 229000 + n, 1, strftime('%Y-%m-%d %H:%M:%f', 'now'), 'Wizyta', strftime('%Y-%m-%d ', 'now', 'localtime', '+2 days') || printf('%02d', n) || ':00:00.000', strftime('%Y-%m-%d ', 'now', 'localtime', '+2 days') || printf('%02d', n) || ':30:00.000' from (select 5 as n union all select 6 union all select 7)
go
-- The route's visits are carried out ('Wizyty', 'Realizuj wizytę'): their definition has a content of one step, and their workflow the states of a visit carried out, as the visits area's (in progress, done, rejected, not done).
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (308001, 229001, 308001, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (308001, 308001, 'Rozmowa na trasie', 'Ustalenia', 1, 1, 0)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (308002, 'W realizacji', 229001), (308003, 'Zrealizowana', 229001), (308004, 'Odrzucona', 229001), (308005, 'Niezrealizowana', 229001)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (308002, 308002, 7), (308003, 308003, 4), (308004, 308003, 5), (308005, 308004, 3), (308006, 308005, 8)
go
insert into dbo_StatusWorkflow (StatusWorkflowId, StatusWorkflowDefinitionId, SourceStatusId, DestinationStatusId) values (308001, 229001, 229001, 308002), (308002, 229001, 308002, 308003), (308003, 229001, 229001, 308004), (308004, 229001, 229001, 308005), (308005, 229001, 308002, 229001)
go
