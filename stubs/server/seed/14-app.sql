-- Users of the app-level jobs: akowal (password Stare123, expired), bzablo (Blok123, account blocked on the server), admin14 (Admin123, a super user who may act for the other users), dwybor (Wybor123, may replicate two databases).
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (140001, 1, 140001), (140002, 1, 140002), (140003, 1, 140003), (140004, 1, 140004)
go
insert into dbo_PersonName (PersonNameId, PartyId, GivenName, FamilyName, ValidFrom) values (140001, 140001, 'Anna', 'Kowal', '2020-01-01 00:00:00.000'), (140002, 140002, 'Bogdan', 'Zablocki', '2020-01-01 00:00:00.000'), (140003, 140003, 'Adam', 'Admin', '2020-01-01 00:00:00.000'), (140004, 140004, 'Dorota', 'Wybor', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (140001, 11, 140001, 1, 'Anna Kowal', 'AK', 0), (140002, 11, 140002, 1, 'Bogdan Zablocki', 'BZ', 0), (140003, 11, 140003, 1, 'Adam Admin', 'AA', 0), (140004, 11, 140004, 1, 'Dorota Wybor', 'DW', 0)
go
insert into dbo_AppUser (PartyRoleId, Login, Password, OrgStructureEntryId, IsAllowed, IsCurrentUser, DictionaryId, IsSuperUser) values (140001, 'akowal', '20a75a271b1ed59d7602e110e34bcf1cb689308c', 1, 1, 1, 2, 0), (140002, 'bzablo', 'b85296d84e0e7a75b8ff2d66cb7bd4db05e024de', 1, 1, 1, 2, 0), (140003, 'admin14', '7af2d10b73ab7cd8f603937f7697cb5fe432c7ff', 1, 1, 1, 2, 1), (140004, 'dwybor', '89cc61644b254b6aa462e0cc884c844a3306a106', 1, 1, 1, 2, 0)
go
insert into srv_Account (Login, PasswordExpirationDate, MaximumPasswordAge, IsBlocked) values ('akowal', '2000-01-01 00:00:00', 30, 0), ('bzablo', '2099-12-31 00:00:00', 90, 1), ('admin14', '2099-12-31 00:00:00', 90, 0), ('dwybor', '2099-12-31 00:00:00', 90, 0)
go
-- Error reports are kept in frm_ErrorLog (settings definition 7: logging mode 1) and sent to the server's error log.
insert into frm_Settings (SettingsDefinitionId, Value) values (7, '1')
go
-- Translations of the replication window's texts (opened from the dashboard) for Polski (1) and English (2), the duration's units (DateCalculator), its menu, the update panel and their dialogs among them.
insert into frm_DictionaryEntry (DictionaryEntryId, DictionaryId, Phrase, PhraseContextUniqueId, Translation) values
(140100, 1, 'Replikuj', '5fb0d8da-acaa-447a-91e2-44fedc9996b9', 'Replikuj'),
(140101, 2, 'Replikuj', '5fb0d8da-acaa-447a-91e2-44fedc9996b9', 'Replicate'),
(140102, 1, 'Replikuj multimedia', '24092fe7-5b23-4b2a-a275-c1c6994da7ce', 'Replikuj multimedia'),
(140103, 2, 'Replikuj multimedia', '24092fe7-5b23-4b2a-a275-c1c6994da7ce', 'Replicate multimedia'),
(140104, 1, 'Ostatnia replikacja', '079675ad-27c6-4ed1-b2f2-be798f12c2f3', 'Ostatnia replikacja'),
(140105, 2, 'Ostatnia replikacja', '079675ad-27c6-4ed1-b2f2-be798f12c2f3', 'Last replication'),
(140106, 1, 'Pobrano', '1ae25513-916b-43da-827b-7a6fdf7e8116', 'Pobrano'),
(140107, 2, 'Pobrano', '1ae25513-916b-43da-827b-7a6fdf7e8116', 'Downloaded'),
(140108, 1, 'Wysłano', '9a37f6a3-2fe3-48ab-8717-bb768702d340', 'Wysłano'),
(140109, 2, 'Wysłano', '9a37f6a3-2fe3-48ab-8717-bb768702d340', 'Uploaded'),
(140110, 1, 'Czas trwania', '80a6f20d-c5b8-489f-82f6-0a569c2060ca', 'Czas trwania'),
(140111, 2, 'Czas trwania', '80a6f20d-c5b8-489f-82f6-0a569c2060ca', 'Time'),
(140112, 1, 'Replikacja', '348cab8d-b955-4594-a251-e01706b25cba', 'Replikacja'),
(140113, 2, 'Replikacja', '348cab8d-b955-4594-a251-e01706b25cba', 'Replication'),
(140114, 1, 'Replikacja zakończona sukcesem', 'f33ba2e0-484f-4712-9c02-882fca8fc707', 'Replikacja zakończona sukcesem'),
(140115, 2, 'Replikacja zakończona sukcesem', 'f33ba2e0-484f-4712-9c02-882fca8fc707', 'Replication successful'),
(140116, 1, 'Konfiguracja', '63e86751-94c6-4be7-8649-8d4c983c7971', 'Konfiguracja'),
(140117, 2, 'Konfiguracja', '63e86751-94c6-4be7-8649-8d4c983c7971', 'Configuration'),
(140118, 1, 'dni', '0e4c1d10-667b-44f1-bfd0-e43549e3216d', 'dni'),
(140119, 2, 'dni', '0e4c1d10-667b-44f1-bfd0-e43549e3216d', 'days'),
(140120, 1, 'godzin', '3f1a448e-8254-4069-896b-c1af3bc3ec07', 'godzin'),
(140121, 2, 'godzin', '3f1a448e-8254-4069-896b-c1af3bc3ec07', 'hours'),
(140122, 1, 'minut', 'e60dcc0a-7f26-4f81-9168-24d2452299e2', 'minut'),
(140123, 2, 'minut', 'e60dcc0a-7f26-4f81-9168-24d2452299e2', 'minutes'),
(140124, 1, 'sekund', '18850362-f653-42f2-8009-244465cb44e5', 'sekund'),
(140125, 2, 'sekund', '18850362-f653-42f2-8009-244465cb44e5', 'seconds'),
(140126, 1, 'Wyczyść bazę', 'abe9f898-c668-4cf3-88ca-60bd939fcc9d', 'Wyczyść bazę'),
(140127, 2, 'Wyczyść bazę', 'abe9f898-c668-4cf3-88ca-60bd939fcc9d', 'Delete database'),
(140128, 1, 'Czy na pewno chcesz wyczyścić bazę danych?', '34f669f4-d709-4f50-af06-2d044289f164', 'Czy na pewno chcesz wyczyścić bazę danych?'),
(140129, 2, 'Czy na pewno chcesz wyczyścić bazę danych?', '34f669f4-d709-4f50-af06-2d044289f164', 'Are you sure to delete database?'),
(140130, 1, 'Wyczyść', '34b8283e-4a6d-47da-acb6-ed3a777c70e4', 'Wyczyść'),
(140131, 2, 'Wyczyść', '34b8283e-4a6d-47da-acb6-ed3a777c70e4', 'Delete'),
(140134, 1, 'Wybierz użytkownika', '05e01063-b0ca-4da7-aa2b-7aa16c3485ba', 'Wybierz użytkownika'),
(140135, 2, 'Wybierz użytkownika', '05e01063-b0ca-4da7-aa2b-7aa16c3485ba', 'Select user'),
(140136, 1, 'Nowa wersja aplikacji', '91ed2ddc-eb3b-43b6-ab3d-5ceabff4127a', 'Nowa wersja aplikacji'),
(140137, 2, 'Nowa wersja aplikacji', '91ed2ddc-eb3b-43b6-ab3d-5ceabff4127a', 'New version of the application'),
(140138, 1, 'Zainstaluj', '2556f4cc-a662-44c7-ac7e-50f9a559dd61', 'Zainstaluj'),
(140139, 2, 'Zainstaluj', '2556f4cc-a662-44c7-ac7e-50f9a559dd61', 'Download'),
(140140, 1, 'Brak uprawnień do aktualizacji', 'e19f6a94-d54f-4242-9eef-0115083b770a', 'Brak uprawnień do aktualizacji'),
(140141, 2, 'Brak uprawnień do aktualizacji', 'e19f6a94-d54f-4242-9eef-0115083b770a', 'No permission to update'),
(140142, 1, 'Aktualizacja wymaga włączonej opcji: nieznane źródła.' || char(10) || 'Ustaw odpowiednie uprawnienia i spróbuj ponownie', 'a9c00ff4-7dde-43d0-acd1-eec2da323641', 'Aktualizacja wymaga włączonej opcji: nieznane źródła.' || char(10) || 'Ustaw odpowiednie uprawnienia i spróbuj ponownie'),
(140143, 2, 'Aktualizacja wymaga włączonej opcji: nieznane źródła.' || char(10) || 'Ustaw odpowiednie uprawnienia i spróbuj ponownie', 'a9c00ff4-7dde-43d0-acd1-eec2da323641', 'The update needs the option: unknown sources.' || char(10) || 'Set the permission and try again'),
(140144, 1, 'Pobieranie aktualizacji zakończone sukcesem', '8418c116-1de5-49b2-9971-73fc96a62854', 'Pobieranie aktualizacji zakończone sukcesem'),
(140145, 2, 'Pobieranie aktualizacji zakończone sukcesem', '8418c116-1de5-49b2-9971-73fc96a62854', 'Update download successful'),
(140146, 1, 'Aktualizacja', 'd71a0cfd-7ec8-4840-b775-92b3c7ec7d05', 'Aktualizacja'),
(140147, 2, 'Aktualizacja', 'd71a0cfd-7ec8-4840-b775-92b3c7ec7d05', 'Update')
go
-- The language publication (SynchPublicationId 1, PublicationType.LanguageChange) downloads the dictionaries and their entries again from the start.
insert into SynchPublicationLine (SynchPublicationId, SynchTableId, DownloadTimeRate, IsDownloadEnable, IsUploadEnable, UploadTimeRate) values (1, 390, 1, 1, 0, 1), (1, 426, 1, 1, 0, 1)
go
-- App parameter 46 (how a changed system clock is handled) at the company level: -2956, the clock guard accepts an authentication code.
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (140001, 0, 100)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (140046, 5, 'Zmiana czasu systemowego')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (46, 140046, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (140046, 46, 140001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeEntryId, AttributeId, EntityElementId, EntityId) values (140046, -2956, 140046, 140046, 285)
go
-- dwybor may replicate two databases; app parameter 272 (sync while a visit is started and unfinished) is set for dwybor alone at the user level: -3417, ask.
insert into srv_System (SystemId, Name, Login) values (2, 'Touch Szkolenie', 'dwybor')
go
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (140002, 4, 10)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (140272, 5, 'Replikacja przy rozpoczętej wizycie')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (272, 140272, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, LevelElementId, ParameterDefinitionLevelId) values (140272, 272, 140004, 140002)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeEntryId, AttributeId, EntityElementId, EntityId) values (140272, -3417, 140272, 140272, 285)
go
-- dwybor's visits of one definition (reminders allowed, 15 minutes before by default): 140001 started and not finished, 140002 planned at the customer 150000 of 15-customers.sql.
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (140001, 142)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (140001, 'Rozpoczęta', 140001), (140002, 'Zaplanowana', 140001)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (140001, 140001, 7), (140002, 140002, 1)
go
insert into dbo_ActionReminderTime (ActionReminderTimeId, Minutes) values (140002, 15)
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, AllowSystemReminder, AllowSystemReminders, DefaultSystemReminderTimeId, Name, StatusId, StatusWorkflowDefinitionId) values (140001, 1, 1, 140002, 'Wizyta handlowa', 140002, 140001)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationContentDefinitionId, CommunicationStatusId, DateCreated, DateInitiated, DatePlannedStart, DatePlannedEnd, OwnerPartyRoleId, CreatorPartyRoleId, Subject) values (140001, 140001, 140001, 140001, '2024-01-01 08:00:00.000', '2024-01-01 09:00:00.000', '2024-01-01 09:00:00.000', '2024-01-01 10:00:00.000', 140004, 140004, 'Wizyta w toku')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, DateCreated, DatePlannedStart, DatePlannedEnd, OwnerPartyRoleId, CreatorPartyRoleId, CustomerPartyRoleId, SystemReminderTimeId, Subject) values (140002, 140001, 140002, '2024-01-01 08:00:00.000', '2099-01-01 09:00:00.000', '2099-01-01 10:00:00.000', 140004, 140004, 150000, 140002, 'Wizyta planowana')
go
-- A picture in a multimedia table (a red 1x1 PNG): its Value comes down only when multimedia are replicated.
insert into dbo_AttributeValueBinary (AttributeValueBinaryId, AttributeValueId, CreateDate, Description, FileType, Name, Sequence, Size, Value) values (140001, 140001, '2024-01-01 00:00:00.000', 'Logo', '.png', 'logo', 1, 69, X'89504E470D0A1A0A0000000D4948445200000001000000010802000000907753DE0000000C49444154789C63F8CFC0000003010100C9FE92EF0000000049454E44AE426082')
go
-- Device information is kept every 24 hours (app parameter 15, company level); a spot benchmark times the dashboard's About command (frm_Command 2).
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (140015, 2, 'Okres zapisu informacji o urządzeniu')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (15, 140015, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (140015, 15, 140001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value) values (140015, 140015, 140015, 285, '24')
go
insert into frm_BenchmarkDefinition (BenchmarkDefinitionId, BenchmarkTypeId, CreateDate, LogAll, MinOperationTime, Name) values (140001, 2, '2024-01-01 00:00:00.000', 1, 0, 'Otwarcie okna O programie')
go
insert into frm_BenchmarkStepDefinition (BenchmarkStepDefinitionId, BenchmarkDefinitionId, EntityElementId, EntityId, Name, Ordinal, UseInContainerCopies) values (140001, 140001, 2, -140, 'O programie', 1, 0)
go
-- The dashboard button "Aplikacja" opens this area's menu (container 140050): "Ustawienia" and "Na dziś".
-- Settings, from the menu's "Ustawienia": the application settings list (container 140100, definition 1348, ApplicationSettingsListExtension) with the printer row (-2, shown while app parameter 94 enables printing), the scanner row (-3) and the notifications row, whose click opens the user's aspect settings (container 140200); a button shown only with permission scope 140001 and one whose click is checked against scope 140002 (and logged in dbo_PermissionLog).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (140000, 34, 34, 3, 3, 140000)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (140000, 1, 14, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (140000, 13, -108, 140000, 'Aplikacja')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (140000, 1, 0, 140050, 140050, 2, 0), (140051, 1, 0, 140100, 140100, 2, 0), (140052, 1, 0, 140300, 140300, 2, 0), (140101, 1, 0, 140200, 140200, 2, 0), (140102, 1, 0, -140, -140, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (140000, 140000, 6, 140000, 34, 0), (140051, 140051, 6, 140051, 140050, 0), (140052, 140052, 6, 140052, 140050, 0), (140101, 140101, 6, 140101, 140100, 0), (140102, 140102, 6, 140102, 140100, 0), (140103, 140102, 6, 140103, 140100, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (140050, 140050, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (140050, 140050, 140050, 1, 1, 140050), (140051, 140050, 140050, 3, 3, 140051), (140052, 140050, 140050, 3, 3, 140052)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (140050, null, 0, null, null), (140051, 140050, 0, '300px', '50px'), (140052, 140050, 1, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (140050, 45, -108, 140050, '1'), (140051, 118, -108, 140050, 'Aplikacja'), (140052, 13, -108, 140051, 'Ustawienia'), (140053, 13, -108, 140052, 'Na dziś')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (118, 3), (292, 3)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (140100, 140100, 1), (140200, 140200, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (140100, 140100, 140100, 1, 1, 140100, null), (140101, 140100, 140100, 1348, 60, 140101, 140101), (140102, 140100, 140100, 3, 3, 140102, null), (140103, 140100, 140100, 3, 3, 140103, null), (140200, 140200, 140200, 1, 1, 140200, null), (140201, 140200, 140200, 1349, 60, 140201, 140201)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344000, 13, -108, 140101, 'Ustawienia aplikacji'), (344001, 13, -108, 140201, 'Rodzaje powiadomień')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (140100, null, 0, null, null), (140102, 140100, 0, '300px', '50px'), (140103, 140100, 1, '300px', '50px'), (140101, 140100, 2, null, null), (140200, null, 0, null, null), (140201, 140200, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (140100, 45, -108, 140100, '1'), (140101, 118, -108, 140100, 'Ustawienia'), (140102, 13, -108, 140102, 'Eksport konfiguracji'), (140103, 13, -108, 140103, 'Podgląd uprawnień'), (140200, 45, -108, 140200, '1'), (140201, 118, -108, 140200, 'Powiadomienia'), (140202, 292, -108, 140201, '1')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (140101, 140101, 'select -2 as EntityId, ''Ustawienia drukarki'' as Name union all select -3, ''Skaner kodów'' union all select 716, ''Powiadomienia''', 0), (140201, 140201, 'select art.ActionReminderTimeId as DefinitionId, 716 as EntityId, ''Przypomnienia o wizytach i zadaniach'' as Name, aduc.AspectDefinitionUserConfigurationId, ifnull(aduc.IsActive, 1) as IsActive from dbo_ActionReminderTime art left join dbo_AspectDefinitionUserConfiguration aduc on aduc.EntityId = 716 and aduc.EntityElementId = art.ActionReminderTimeId and aduc.AppUserId = @UserId where art.ActionReminderTimeId = 140002', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (140201, 140201, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (140101, 140101, 'EntityId'), (140201, 140201, 'AspectDefinitionUserConfigurationId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (140101, 140101, 10), (140201, 140201, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (140101, 'Name', 'Ustawienie', 1), (140201, 'Name', 'Powiadomienie', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (140101, -108, 140101), (140201, -108, 140201)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 140101, 140101, 140100), (-108, 140201, 140201, 140200)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (140101, 140101, -130, 140101, 0, 1, 400, 40, 0, 0), (140201, 140201, -130, 140201, 0, 1, 400, 40, 0, 0)
go
insert into dbo_Permission (PermissionId, Name, Description) values (140001, 'Ustawienia', 'Konfiguracja aplikacji')
go
insert into dbo_PermissionScope (PermissionScopeId, PermissionId, PermissionScopeStereotypeId, Name, Description, Permission) values (140001, 140001, 1, 'Eksport konfiguracji', 'Eksport konfiguracji urządzenia', 0), (140002, 140001, 1, 'Podgląd uprawnień', 'Podgląd uprawnień użytkownika', 1)
go
insert into frm_ComponentPermissionScope (ComponentPermissionScopeId, ComponentId, Id) values (140102, 140102, 140001)
go
insert into frm_ComponentActionPermission (ComponentActionPermissionId, ComponentActionTypeId, ComponentId, ContainerBaseViewId, Id) values (140103, 6, 140103, -1, 140002)
go
-- App parameter 94 (printing) is on for akowal alone (user level).
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (140094, 2, 'Drukowanie')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (94, 140094, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, LevelElementId, ParameterDefinitionLevelId) values (140094, 94, 140001, 140002)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value) values (140094, 140094, 140094, 285, '1')
go
-- Release 1.1.0 is offered to dwybor (SrvLogin); its package (a zip, 146 bytes) comes from BinaryData.ashx (entity -228).
insert into dbo_Release (ReleaseId, Name, NewDatabase, ReleaseVersion, ZipFileSize, SrvLogin) values (140001, 'Touch 1.1.0', 0, '1.1.0', 146, 'dwybor')
go
insert into srv_ReleasePackage (ReleaseId, Package) values (140001, X'504B030414000000000090B48E5DF56AC7DB12000000120000000F000000746F7563682D312E312E302E7478744D6F62696C6520546F75636820312E312E30504B0102140314000000000090B48E5DF56AC7DB12000000120000000F0000000000000000000000800100000000746F7563682D312E312E302E747874504B050600000000010001003D0000003F0000000000')
go
-- A cosmic entity (frm_Entity 140001, ancestor -385) NotatkaTerenowa with Numer and Tresc; its persist runs the Instead operation that keeps it as a dbo_AttributeValue of entity 140001 (attribute 140101).
insert into frm_Entity (EntityId, AncestorEntityId, Mapping) values (140001, -385, 'NotatkaTerenowa')
go
insert into frm_EntityField (EntityFieldId, EntityId, FieldTypeId, Mapping) values (140001, 140001, 3, 'Numer'), (140002, 140001, 1, 'Tresc')
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (140101, 1, 'Notatka terenowa')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, RepositoryTypeId, Query, IsDynamic) values (140301, 140301, 6, 'insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (MobileTouch_TablePool_GetNextId(''dbo_AttributeValue''), 140101, 140001, @Numer, @Tresc)', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (140301, 140301, '@Numer', 140001, 'Numer', 3, 0, 0, 0), (140302, 140301, '@Tresc', 140001, 'Tresc', 1, 0, 0, 0)
go
insert into frm_EntityOperationExtension (EntityOperationExtensionId, EntityOperationEntityMapping, EntityOperationExtensionTypeId, EntityOperationTypeMapping, InSeparateTransaction, Ordinal, RepositoryId) values (140301, 'NotatkaTerenowa', 2, 'persist', 0, 0, 140301)
go
-- The activities for today (container 140300, list OriginalId 74405, ActivityListForTodayExtension) show the user's visits planned for today (customer and planned hour, as the visits' own today list 160700) and the sync reminder row, whose last replication time fills the 'Replikacja' column. akowal's reminder definition (app parameter 147) locks after two visits of 'Wizyty' (definition 160001) started since the last replication and reminds as soon as the last one has passed (0 hours).
insert or ignore into dbo_TaskPriority (TaskPriorityId, Name) values (0, 'Nieokreślony')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (140300, 140300, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (140300, 140300, 140300, 1, 1, 140300, null), (140301, 140300, 140300, 60, 60, 74405, 140302)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344002, 13, -108, 140301, 'Czynności na dziś')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (140300, null, 0, null, null), (140301, 140300, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (140300, 45, -108, 140300, '1'), (140301, 118, -108, 140300, 'Na dziś')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (140302, 140302, 'select null as SectionTitle, 142 as EntityId, null as LastReplicationTime, null as PriorityIconId, null as IconId, pr.Name as Title, 1 as ColumnLevel, c.CommunicationDefinitionId as ActivityDefinitionId, null as CarEventOdometer, c.CommunicationId as ActivityId, null as CarEventTime, substr(c.DatePlannedStart, 12, 5) as DateStartShort from dbo_Communication c left join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId where c.OwnerPartyRoleId = @UserId and date(c.DatePlannedStart) = date(''now'', ''localtime'') order by c.DatePlannedStart', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (140303, 140302, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (140302, 140302, 'ActivityId')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (140301, 140301, 10)
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (140301, 'Title', 'Klient', 1), (140302, 'LastReplicationTime', 'Replikacja', 1), (140303, 'DateStartShort', 'Godzina', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (140301, -108, 140301)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 140301, 140301, 140300)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (140301, 140301, -130, 140301, 0, 1, 400, 40, 0, 0), (140303, 140301, -130, 140303, 1, 1, 200, 40, 0, 0), (140302, 140301, -130, 140302, 2, 1, 300, 40, 0, 0)
go
insert into dbo_ReminderMechanism (ReminderMechanismId, ConditionValue, EntityId, Name, ReminderConditionTypeId, ReminderMethodId) values (140001, 2, 140, 'Dwie wizyty bez replikacji', 2, 2), (140002, 0, 140, 'Replikacja po każdej wizycie', 1, 1)
go
insert into dbo_ReminderMechanismActivityType (EntityElementId, ReminderMechanismId) values (160001, 140001)
go
insert into dbo_ReminderDefinitionElement (ReminderMechanismId, ReminderDefinitionId) values (140001, 140001), (140002, 140001)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (140147, 2, 'Przypomnienia o replikacji')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (147, 140147, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, LevelElementId, ParameterDefinitionLevelId) values (140147, 147, 140001, 140002)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value) values (140147, 140147, 140147, 285, '140001')
go
-- Anna Kowalska (150003, a person customer of 15-customers.sql) has a shop-window photo (attribute 140400, type Photo, assigned to the person role type 150001): its row and thumbnail come down with the replication, its picture only from BinaryData.ashx when the customer form's photo is opened and "Pobierz" pressed. The person form (container 150550, the card's Edytuj) shows the customer's photo and file attributes in a binary attribute bag (149) bound to its customer.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (140400, 150550, 150550, 149, 149, 140400)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (140400, 150558, 5, null, null)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (140400, 140400, 150550, 88, null, 150550, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (140400, 140400, 40)
go
-- The bag stands each field in the light box that BackgroundFactory draws (BackgroundStyle 196 = 12, AddressOld), as the photo form's bag 307322 does, so its hint reads on it.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (196, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (140400, 196, -108, 140400, '12')
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (140400, 10, 'Zdjęcie witryny')
go
insert into dbo_AttributeAssignment (AttributeAssignmentId, AttributeId, EntityId, EntityElementId, Sequence) values (140400, 140400, 34, 150001, 9)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId) values (140400, 140400, 33, 150003)
go
insert into dbo_AttributeValueBinary (AttributeValueBinaryId, AttributeValueId, CreateDate, Description, FileType, Name, Sequence, Size, Thumbnail, Value) values (140400, 140400, '2024-01-01 00:00:00.000', 'Witryna', '.png', 'witryna', 1, 159, X'89504E470D0A1A0A0000000D4948445200000018000000100802000000834628C20000001A4944415478DA63F8DFC34015C4306AD0A841A3068D1A441902007657509F46B754080000000049454E44AE426082', X'89504E470D0A1A0A0000000D49484452000000600000004008020000006A56E559000000664944415478DAEDD0310D00000803B0F90F9E99036E8E2655D0EC84830241820409122448902004091224489020418210244890204182040942902041820409122448108204091224489020410812244890204182042148902041820409122408418204097AA898890A2C48B63D940000000049454E44AE426082')
go
-- The visit wizard of 'Nowa wizyta' (16-visits.sql) offers a reminder, the visit's SystemReminderTimeId, from the reminder times; definition 160001 allows reminders (AllowSystemReminders), so a saved planned visit of the user sets its alarm that many minutes before its planned start, again after each sync.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (305001, 305001, 'select ActionReminderTimeId as Id, Minutes || '' min przed'' as Name from dbo_ActionReminderTime order by Minutes', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (305001, 305001, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (305001, 160100, 160100, 2, 24, 305001, 305001, 1, -103, 'SystemReminderTimeId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (305001, 160101, 3, '400px', '80px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (305001, 87, -108, 305001, 'Name'), (305002, 88, -108, 305001, 'Id'), (305003, 181, -108, 305001, 'Przypomnienie')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (305001, 10, 305001)
go
-- The runtime entity NotatkaTerenowa has its windows in this area: the menu's 'Notatki terenowe' opens the notes (container 305100, the notes' dbo_AttributeValue rows) with 'Nowa notatka', which creates an entity 140001 (the app builds its class then: EntityProvider, CosmicEntityElementProvider) and opens its form (container 305200, a validation panel on the windows' dark background #1A2434 with 'Numer' and 'Treść' bound to the note, both required by entity-field formulas); its 'Zapisz' persists the note through the Instead operation above.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (305010, 140050, 140050, 3, 3, 305010)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (305010, 140050, 2, '300px', '50px')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (305010, 1, 0, 305100, 305100, 2, 0), (305101, 1, 0, 305200, 305200, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (305010, 305010, 6, 305010, 140050, 0), (305101, 305101, 6, 305101, 305100, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (305100, 305100, 1), (305200, 305200, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (305100, 305100, 305100, 1, 1, 305100, null, 0, null, null), (305101, 305100, 305100, 3, 3, 305101, null, 0, null, null), (305102, 305100, 305100, 305102, 60, 305102, 305102, 0, null, null), (305200, 305200, 305200, 2, 144, 305200, null, 0, null, null), (305201, 305200, 305200, 2, 27, 305201, null, 1, -103, 'Numer'), (305202, 305200, 305200, 2, 10, 305202, null, 1, -103, 'Tresc')
go
-- The note's number opens empty and an emptied one stays empty (EmptyDefaultValue, 339), so that its entity-field formula refuses it as it refuses an empty text.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (339, 3)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (305205, 339, -108, 305201, '1')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (305100, null, 0, null, null), (305101, 305100, 0, '300px', '50px'), (305102, 305100, 1, null, null), (305200, null, 0, null, null), (305201, 305200, 0, '400px', '100px'), (305202, 305200, 1, '600px', '100px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (305010, 13, -108, 305010, 'Notatki terenowe'), (305100, 45, -108, 305100, '1'), (305101, 118, -108, 305100, 'Notatki terenowe'), (305102, 13, -108, 305101, 'Nowa notatka'), (305103, 13, -108, 305102, 'Numer i treść notatki'), (305200, 118, -108, 305200, 'Notatka terenowa'), (305201, 45, -108, 305200, '1'), (305202, 181, -108, 305201, 'Numer'), (305203, 181, -108, 305202, 'Treść'), (305204, 1, -108, 305200, '-15064012')
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (1, 3)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (305101, 6, 305101, 305101), (305200, 57, 305200, 305200)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (305101, 305101, 305100, 140001, 1)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (305200, 57, 305200, 305200, 5, 1, 140001, 0, 1, 0, 305200)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (305102, 10, 305102), (305200, 57, 305200)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, Ordinal) values (305102, 305102, 305101, 10, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (305102, 305102, 6)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (305102, 305102, 'select AttributeValueId, EntityElementId as Numer, Value as Tresc from dbo_AttributeValue where EntityId = 140001 and AttributeId = 140101 order by EntityElementId', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (305102, 305102, 'AttributeValueId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (305102, 'Numer', 'Numer', 1), (305103, 'Tresc', 'Treść', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (305102, -108, 305102)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 305102, 305102, 305100)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen) values (305102, 305102, -130, 305102, 0, 1, 200, 40, 0, 0), (305103, 305102, -130, 305103, 1, 1, 600, 40, 0, 0)
go
insert into frm_EntityFieldFormula (EntityFieldFormulaId, EntityId, EntityElementId, TargetEntityId, TargetEntityFieldMapping, Name, RequiredTransformedFormula, CheckValidation) values (305201, -103, 305201, 140001, 'Numer', 'Numer notatki', '1', 1), (305202, -103, 305202, 140001, 'Tresc', 'Treść notatki', '1', 1)
go
