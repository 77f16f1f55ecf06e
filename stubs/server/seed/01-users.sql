-- The one system the server offers, the seed user (login jnowak, password Start123: Password is its SHA-1, as ValueEncoder keeps it), its party (a person) and party role, the dictionaries.
insert into srv_System (SystemId, Name) values (1, 'Touch')
go
insert into dbo_PartyType (PartyTypeId, Name, Description, IsPerson) values (1, 'Osoba', 'Osoba fizyczna', 1)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (1, 1, 1)
go
insert into dbo_PersonName (PersonNameId, PartyId, GivenName, FamilyName, ValidFrom) values (1, 1, 'Jan', 'Nowak', '2020-01-01 00:00:00.000')
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (1, 33)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (1, 'Aktywny', 1)
go
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId) values (11, 'Użytkownik', 1)
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical) values (1, 11, 1, 1, 'Jan Nowak', 'JN', 0)
go
insert into dbo_AppUser (PartyRoleId, Login, Password, OrgStructureEntryId, IsAllowed, IsCurrentUser, DictionaryId, IsSuperUser) values (1, 'jnowak', '0f8c3907779fa0a1b6247cd751ea6c26fbe8e445', 1, 1, 1, 2, 0)
go
insert into srv_Account (Login, PasswordExpirationDate, MaximumPasswordAge) values ('jnowak', '2099-12-31 00:00:00', 90)
go
insert into frm_Dictionary (DictionaryId, Name) values (1, 'Polski')
go
insert into frm_Dictionary (DictionaryId, Name) values (2, 'English')
go
insert into frm_Dictionary (DictionaryId, Name) values (3, 'Deutsch')
go
