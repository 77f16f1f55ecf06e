-- Users of the app-level jobs (issue 14): akowal (password Stare123, expired), bzablo (Blok123, account blocked on the server), admin14 (Admin123, a super user who may act for the other users), dwybor (Wybor123, may replicate two databases).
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
-- Translations of the replication window's texts (opened from the dashboard) for Polski (1) and English (2).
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
(140117, 2, 'Konfiguracja', '63e86751-94c6-4be7-8649-8d4c983c7971', 'Configuration')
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
-- dwybor's visits of one definition (reminders allowed, 15 minutes before by default): 140001 started and not finished, 140002 planned.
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
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, DateCreated, DatePlannedStart, DatePlannedEnd, OwnerPartyRoleId, CreatorPartyRoleId, SystemReminderTimeId, Subject) values (140002, 140001, 140002, '2024-01-01 08:00:00.000', '2099-01-01 09:00:00.000', '2099-01-01 10:00:00.000', 140004, 140004, 140002, 'Wizyta planowana')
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
