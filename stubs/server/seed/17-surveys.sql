-- Surveys: the dashboard button "Ankiety" opens the survey header wizard (container 170000): wizard 29460 > step 29469 > pre-header panel 29470 holding the survey combo 29468 (SurveySelectRepository 477), the execution-level combo 51723 (SurveyExecutionLevelListRepository 695), the customer combo 29472 (PartyRoleForSurveySelectRepository 478) and the combo of the customer's locked surveys of that definition, one of which the new survey may control (repository 170302, Survey.AuditedSurveyId). Its Save creates the Survey from the chosen definition and customer and opens the survey window (static container 346), then closes the wizard.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (170900, 34, 34, 3, 3, 170900)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (170900, 1, 17, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (170900, 13, -108, 170900, 'Ankiety')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (170900, 1, 0, 170000, 170000, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (170900, 170900, 6, 170900, 34, 0)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (13, 3), (45, 3), (87, 3), (88, 3), (118, 3), (181, 3), (273, 3), (348, 3), (686, 3)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (170000, 170000, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (170001, 170000, 170000, 29460, 79, 29460, null), (170002, 170000, 170000, 29469, 80, 29469, null), (170003, 170000, 170000, 29470, 1, 29470, null), (170004, 170000, 170000, 29468, 24, 29468, 477), (170005, 170000, 170000, 51723, 24, 51723, 695), (170006, 170000, 170000, 29472, 24, 29472, 478), (170007, 170000, 170000, 170007, 24, 170007, 170302)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (170001, null, 0, null, null), (170002, 170001, 0, null, null), (170003, 170002, 0, null, null), (170004, 170003, 0, '500px', null), (170005, 170003, 1, '500px', null), (170006, 170003, 2, '500px', null), (170007, 170003, 3, '500px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (170001, 273, -108, 170001, '1'), (170002, 118, -108, 170001, 'Nowa ankieta'), (170003, 45, -108, 170003, '1'), (170004, 181, -108, 170004, 'Ankieta'), (170005, 87, -108, 170004, 'Name'), (170006, 88, -108, 170004, 'SurveyDefinitionId'), (170007, 181, -108, 170005, 'Poziom wykonania'), (170008, 87, -108, 170005, 'Name'), (170009, 88, -108, 170005, 'Id'), (170010, 181, -108, 170006, 'Klient'), (170011, 87, -108, 170006, 'Name'), (170012, 88, -108, 170006, 'PartyRoleId'), (170013, 348, -108, 170004, '0'), (170014, 348, -108, 170006, '0'), (170015, 181, -108, 170007, 'Kontrola ankiety'), (170016, 87, -108, 170007, 'Name'), (170017, 88, -108, 170007, 'Id')
go
-- The header wizard's 'Zapisz' stays enabled after its save (SaveButtonEnabledAfterSave): a survey window left unsaved brings the user back to the wizard, which then opens a survey again.
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (346000, 686, -108, 170001, '1')
go
-- The combos load on start (initial Refresh); each refreshes the other when the user chooses (SurveyHeaderWizardStepExtension, and the observations on Selected; a refresh raises no Selected: SelectRowAfterRefresh 0), collecting the other's value: each value is read from the chosen row (frm_ComponentColumnData): the survey combo gives SurveyDefinition.Id, ActionDefinitionAvailabilityId and IsUserSurvey, the customer combo PartyRole.Id, the execution-level combo Survey.ConcernsEntityElementId.
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (170001, 170004, 10), (170002, 170006, 10), (170003, 170005, 10), (170004, 170007, 10)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (170001, 170004, 166, 'Id', 'SurveyDefinitionId'), (170002, 170004, 166, 'ActionDefinitionAvailabilityId', 'ActionDefinitionAvailabilityId'), (170003, 170004, 166, 'IsUserSurvey', 'IsUserSurvey'), (170004, 170006, 33, 'Id', 'PartyRoleId'), (170005, 170005, 162, 'ConcernsEntityElementId', 'Id'), (170006, 170007, 162, 'AuditedSurveyId', 'Id')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentCollectingDataId, ComponentActionTypeId, Ordinal) values (170001, 170004, 170006, 170001, 10, 0), (170002, 170006, 170004, 170002, 10, 0), (170003, 170005, 170004, 170003, 10, 0), (170004, 170007, 170004, 170005, 10, 0), (170005, 170007, 170006, 170005, 10, 1)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (170001, 170001, 12), (170002, 170002, 12), (170003, 170003, 12), (170004, 170004, 12), (170005, 170005, 12)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (170001, 170004, 10, 170001), (170002, 170006, 10, 170002), (170003, 170005, 10, 170003), (170004, 170001, 54, 170004), (170005, 170007, 10, 170005)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (170001, 170000, 170001, 170006, 33, 'Id', 2, 1, 0, 0, 0, 33, 'Id'), (170002, 170000, 170002, 170004, 166, 'Id', 2, 1, 0, 0, 0, 166, 'Id'), (170003, 170000, 170002, 170004, 166, 'ActionDefinitionAvailabilityId', 2, 1, 0, 0, 0, 166, 'ActionDefinitionAvailabilityId'), (170004, 170000, 170002, 170004, 166, 'IsUserSurvey', 2, 1, 0, 0, 0, 166, 'IsUserSurvey'), (170005, 170000, 170003, 170004, 166, 'Id', 2, 1, 0, 0, 0, 166, 'Id'), (170006, 170000, 170003, 170006, 33, 'Id', 2, 1, 0, 0, 0, 33, 'Id'), (170007, 170000, 170004, 170004, 166, 'Id', 2, 1, 0, 1, 0, 166, 'Id'), (170008, 170000, 170004, 170006, 33, 'Id', 2, 1, 0, 0, 0, 33, 'Id'), (170009, 170000, 170004, 170005, 162, 'ConcernsEntityElementId', 2, 1, 0, 0, 0, 162, 'ConcernsEntityElementId'), (170010, 170000, 170004, 170007, 162, 'AuditedSurveyId', 2, 1, 0, 0, 0, 162, 'AuditedSurveyId'), (170011, 170000, 170005, 170004, 166, 'Id', 2, 1, 0, 0, 0, 166, 'Id'), (170012, 170000, 170005, 170006, 33, 'Id', 2, 1, 0, 0, 0, 33, 'Id')
go
-- Save creates the Survey (DefinitionId, ClientPartyRoleId), opens it in the survey window (346), then closes the wizard when the survey is done.
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ContainerId, ComponentCollectingDataId, EntityId, IsCreated) values (170001, 170000, 170004, 162, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ContainerId, ComponentCollectingDataId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (170001, 170000, 170004, 162, 'DefinitionId', 166, 'Id', 0), (170002, 170000, 170004, 162, 'ClientPartyRoleId', 33, 'Id', 0), (170003, 170000, 170004, 162, 'ConcernsEntityElementId', 162, 'ConcernsEntityElementId', 0), (170004, 170000, 170004, 162, 'AuditedSurveyId', 162, 'AuditedSurveyId', 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (170001, 1, 0, 346, 346, 1, 0), (170002, 4, 2, 170000, 170000, null, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (170001, 170001, 54, 170001, 170000, 0), (170002, 170002, 54, 170001, 170000, 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (170001, 477, 'select sd.SurveyDefinitionId, sd.Name, sd.ExecutionPlaceId, sd.ActionDefinitionAvailabilityId, sd.IsUserSurvey, sd.AvailabilityRuleSetId, null SurveyAvailabilityModeId, null AvailabilityRuleSetIdLinked, null AdditionalContextEntityElementId, null StartShift, null DurationDays from dbo_SurveyDefinition sd order by sd.Name', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (170302, 170302, 'select v.SurveyId as Id, strftime(''%Y-%m-%d %H:%M'', v.CreateDate) as Name from dbo_Survey v join dbo_StatusMarker sm on sm.StatusId = v.StatusId and sm.StatusMarkerDefinitionId = 5 where v.SurveyDefinitionId = @SurveyDefinitionId and v.ClientPartyRoleId = @PartyRoleId and v.AuditedSurveyId is null order by v.CreateDate desc', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (170303, 170302, '@SurveyDefinitionId', 166, 'Id', 3, 0, 0, 0), (170304, 170302, '@PartyRoleId', 33, 'Id', 3, 0, 0, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (170002, 695, 'select PartyRoleId Id, Name from #partyRole# pr', 0)
go
-- Customers (party role type 170001, included in action availability), the availability that lets every such customer take a survey, the survey status workflow (New and Default: Nowa, Realized: Wykonana) and the survey definitions with their schedule.
insert into dbo_PartyRoleType (PartyRoleTypeId, Name, StatusWorkflowDefinitionId, AddressGeoDefinitionId, IsIncludedInActionAvailability) values (170001, 'Klient ankietowany', 1, 150000, 1)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryGeoAddressId) values (170001, 1, 170001, 170001), (170002, 1, 170002, 170002)
go
-- The persons' names, which their customer cards show (Party.getNameText).
insert into dbo_PersonName (PersonNameId, FamilyName, GivenName, PartyId, ValidFrom) values (170001, 'Pod Lipami', 'Sklep', 170001, '2020-01-01 00:00:00.000'), (170002, 'Zorza', 'Delikatesy', 170002, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, Address, PrimaryAddressGeoCity, IsHistorical) values (170001, 170001, 170001, 1, 'Sklep Pod Lipami', 'Sklep Pod Lipami', 'Kraków, ul. Lipowa 1', 'Kraków', 0), (170002, 170001, 170002, 1, 'Delikatesy Zorza', 'Delikatesy Zorza', 'Tarnów, ul. Wałowa 7', 'Tarnów', 0)
go
-- Their main geo address (dbo_Party.PrimaryGeoAddressId), the address each role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, Street, HouseNumber, City, Address, ValidFrom) values (170001, 'ul. Lipowa', '1', 'Kraków', 'Kraków, ul. Lipowa 1', '2020-01-01 00:00:00.000'), (170002, 'ul. Wałowa', '7', 'Tarnów', 'Tarnów, ul. Wałowa 7', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (170001, 170001, 38, 170001, 0, 'Siedziba'), (170002, 170002, 38, 170002, 0, 'Siedziba')
go
insert into dbo_ActionDefinitionAvailability (ActionDefinitionAvailabilityId, Name, SatisfyConditions) values (170001, 'Wszyscy klienci', 1)
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (170001, 162)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (170001, 'Nowa', 170001), (170002, 'Wykonana', 170001)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (170001, 170001, 1), (170002, 170001, 23), (170003, 170002, 5)
go
insert into dbo_StatusWorkflow (StatusWorkflowId, StatusWorkflowDefinitionId, SourceStatusId, DestinationStatusId) values (170001, 170001, 170001, 170002)
go
insert into dbo_SurveyDefinition (SurveyDefinitionId, Name, ShortName, ActionDefinitionAvailabilityId, IsUserSurvey, SurveyExecutionLevelId, StatusId, StatusWorkflowDefinitionId, ActionMultiplicityModeId) values (170001, 'Ankieta sklepu', 'Sklep', 170001, 0, 2, 1, 170001, 3)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (170001, 170001, 166, '2020-01-01 00:00:00', '2099-12-31 00:00:00')
go
-- The shop survey (definition 170001): page "Sklep" with section "Dane ogólne" asking one question of each value type (text, number, yes/no, one of many, many of many, date, photo, photos, files; an answer is required unless its RequiredTransformedFormula, here 1 = 0, says otherwise); the choices come from attributes 170001 (shop type) and 170002 (brands).
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (170001, 5, 'Typ sklepu'), (170002, 6, 'Marki')
go
insert into dbo_AttributeEntry (AttributeEntryId, AttributeId, Name, Sequence) values (170001, 170001, 'Osiedlowy', 1), (170002, 170001, 'Supermarket', 2), (170003, 170002, 'Lipton', 1), (170004, 170002, 'Tetley', 2), (170005, 170002, 'Saga', 3)
go
-- Repository 228: the lock choice at the end of a survey (TypeId 0 saves and locks it, 1 saves it for later), each with its icon (frm_BinaryData: plain 24 px squares, green for lock, blue for save).
insert into frm_BinaryData (BinaryDataId, Data, Scale) values (170001, X'89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf0000001f4944415478da63d0e8b1a10a62183568d4a05183460d1a3568d4a08137080016201c1f10d220ea0000000049454e44ae426082', 1), (170002, X'89504e470d0a1a0a0000000d49484452000000180000001808020000006f15aaaf0000001f4944415478da63d088da4215c4306ad0a841a3068d1a346ad0a841036f100019a6b99fc2236a120000000049454e44ae426082', 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (170004, 228, 'select 0 as TypeId, ''Zapisz i zablokuj'' as Name, 170001 as IconId union all select 1, ''Zapisz bez blokowania'', 170002', 0)
go
-- SurveyEntryManyFromManyListRepository (237): the choices of a one-of-many or many-of-many question (EntryId, Name), by default the entries of the question's attribute; the repository fills the placeholders for attributes whose values come from other entities.
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (170003, 237, 'select ifnull(#entryIdMapping#, atreb.AttributeEntryId) as EntryId, ifnull(#nameMapping#, atreb.Name) as Name, atreb.AvailableRuleId as AvailabilityRuleSetId /*isValid*/ from dbo_SurveySectionEntryDefinition sursed join dbo_Attribute atrb on atrb.AttributeId = sursed.EntityElementId left join dbo_AttributeEntry atreb on atreb.AttributeId = atrb.AttributeId #joins# where sursed.SurveySectionEntryDefinitionId = @SurveySectionEntryDefinitionId order by atreb.Sequence', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (170003, 170003, '@SurveySectionEntryDefinitionId', 168, 'Id', 3, 0, 0, 0)
go
insert into dbo_SurveyPageDefinition (SurveyPageDefinitionId, SurveyDefinitionId, Name, Sequence, SurveyElementSaveModeId) values (170001, 170001, 'Sklep', 1, 1)
go
insert into dbo_SurveySectionDefinition (SurveySectionDefinitionId, SurveyPageDefinitionId, Name, Sequence, SurveyElementSaveModeId, SurveySectionPresentationModeId) values (170001, 170001, 'Dane ogólne', 1, 1, 1)
go
insert into dbo_SurveySectionEntryDefinition (SurveySectionEntryDefinitionId, SurveySectionDefinitionId, Name, Sequence, AttributeValueTypeId, EntityId, EntityElementId, SurveyElementSaveModeId, BarcodeScannerActionId, SurveySectionEntryAuditModeId, ScannerModeId, RequiredTransformedFormula) values (170001, 170001, 'Uwagi o sklepie', 1, 1, null, null, 1, 1, 1, 1, '=~1~0'), (170002, 170001, 'Liczba kas', 2, 2, null, null, 1, 1, 1, 1, null), (170003, 170001, 'Czynny w niedziele', 3, 4, null, null, 1, 1, 1, 1, null), (170004, 170001, 'Typ sklepu', 4, 5, 15, 170001, 1, 1, 1, 1, null), (170005, 170001, 'Obecne marki', 5, 6, 15, 170002, 1, 1, 1, 1, null), (170006, 170001, 'Data ostatniej dostawy', 6, 12, null, null, 1, 1, 1, 1, '=~1~0'), (170007, 170001, 'Zdjęcie witryny', 7, 10, null, null, 1, 1, 1, 1, '=~1~0'), (170018, 170001, 'Zdjęcia półek', 8, 11, null, null, 1, 1, 1, 1, '=~1~0'), (170019, 170001, 'Załączniki', 9, 9, null, null, 1, 1, 1, 1, '=~1~0')
go
-- The sales audit (definition 170002, two pages, once per customer: ActionMultiplicityModeId 1, where the shop survey may repeat: 3): "Sprzedaż" computes the turnover per checkout from two answers (a value formula in dbo_SurveySectionEntryProperty, recalculated whenever either answer changes; the result is not editable: EnabledTransformedFormula 1 = 0); "Ekspozycja" shows the shelf count only when there is a company rack and the reason only when there is none (VisibleTransformedFormula on @entry).
insert into dbo_SurveyDefinition (SurveyDefinitionId, Name, ShortName, ActionDefinitionAvailabilityId, IsUserSurvey, SurveyExecutionLevelId, StatusId, StatusWorkflowDefinitionId, ActionMultiplicityModeId) values (170002, 'Audyt sprzedaży', 'Audyt', 170001, 0, 2, 1, 170001, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (170002, 170002, 166, '2020-01-01 00:00:00', '2099-12-31 00:00:00')
go
insert into dbo_SurveyPageDefinition (SurveyPageDefinitionId, SurveyDefinitionId, Name, Sequence, SurveyElementSaveModeId) values (170002, 170002, 'Sprzedaż', 1, 1), (170003, 170002, 'Ekspozycja', 2, 1)
go
insert into dbo_SurveySectionDefinition (SurveySectionDefinitionId, SurveyPageDefinitionId, Name, Sequence, SurveyElementSaveModeId, SurveySectionPresentationModeId) values (170002, 170002, 'Obroty', 1, 1, 1), (170003, 170003, 'Półka', 1, 1, 1)
go
insert into dbo_SurveySectionEntryDefinition (SurveySectionEntryDefinitionId, SurveySectionDefinitionId, Name, Sequence, AttributeValueTypeId, SurveyElementSaveModeId, BarcodeScannerActionId, SurveySectionEntryAuditModeId, ScannerModeId, RequiredTransformedFormula, EnabledTransformedFormula, VisibleTransformedFormula) values (170011, 170002, 'Liczba kas', 1, 2, 1, 1, 1, 1, null, null, null), (170012, 170002, 'Obrót dzienny', 2, 3, 1, 1, 1, 1, null, null, null), (170013, 170002, 'Obrót na kasę', 3, 3, 1, 1, 1, 1, '=~1~0', '=~1~0', null), (170014, 170003, 'Regał firmowy', 1, 4, 1, 1, 1, 1, null, null, null), (170015, 170003, 'Liczba półek', 2, 2, 1, 1, 1, 1, null, null, '=~@170014~1'), (170016, 170003, 'Powód braku regału', 3, 1, 1, 1, 1, 1, null, null, '=~@170014~0')
go
insert into dbo_SurveySectionEntryProperty (SurveySectionEntryPropertyId, SurveySectionEntryDefinitionId, TransformedFormula, CheckValidation, FormulaCalculationMomentId) values (170001, 170013, '/~@170012~@170011', 0, 4)
go
-- Signatures: the visit protocol (definition 170003, one question) collects "Podpisy ankiety": the customer's and the representative's signature, each offered when rule set 170001 (always true) holds, or a reason for the lack of one (dbo_SignatureLackReason, repository 726). Locking such a survey opens the collect-signatures dialog (container 1016, which the code names): a validation panel (54842, SignatureDialogValidationPanelExtension) on the windows' dark background (Background 1, under the white header of the signatures) with the signature bag list (177) bound to the survey from the window's data.
insert into dbo_SurveyDefinition (SurveyDefinitionId, Name, ShortName, ActionDefinitionAvailabilityId, IsUserSurvey, SurveyExecutionLevelId, StatusId, StatusWorkflowDefinitionId, ActionMultiplicityModeId) values (170003, 'Protokół wizyty', 'Protokół', 170001, 0, 2, 1, 170001, 3)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (170003, 170003, 166, '2020-01-01 00:00:00', '2099-12-31 00:00:00')
go
insert into dbo_SurveyPageDefinition (SurveyPageDefinitionId, SurveyDefinitionId, Name, Sequence, SurveyElementSaveModeId) values (170004, 170003, 'Protokół', 1, 1)
go
insert into dbo_SurveySectionDefinition (SurveySectionDefinitionId, SurveyPageDefinitionId, Name, Sequence, SurveyElementSaveModeId, SurveySectionPresentationModeId) values (170004, 170004, 'Ustalenia', 1, 1, 1)
go
insert into dbo_SurveySectionEntryDefinition (SurveySectionEntryDefinitionId, SurveySectionDefinitionId, Name, Sequence, AttributeValueTypeId, SurveyElementSaveModeId, BarcodeScannerActionId, SurveySectionEntryAuditModeId, ScannerModeId) values (170017, 170004, 'Ustalenia z klientem', 1, 1, 1, 1, 1, 1)
go
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (170001, 6, '1')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (170001, 170001, 170001)
go
insert into dbo_SignatureCollectionDefinition (SignatureCollectionDefinitionId, Name, DisplayName) values (170001, 'Podpisy ankiety', 'Podpisy')
go
insert into dbo_SignatureCollectionAssignment (SignatureCollectionAssignmentId, EntityId, EntityElementId, SignatureCollectionDefinitionId) values (170001, 166, 170003, 170001)
go
insert into dbo_SignatureDefinition (SignatureDefinitionId, SignatureCollectionDefinitionId, Name, SignatureOriginId, AvailabilityRuleSetId, SignatoryStatement) values (170001, 170001, 'Podpis klienta', 2, 170001, 'Potwierdzam udzielone odpowiedzi.'), (170002, 170001, 'Podpis przedstawiciela', 1, 170001, null)
go
insert into dbo_SignatureLackReason (SignatureLackReasonId, Name) values (170001, 'Klient odmówił podpisu'), (170002, 'Brak osoby upoważnionej')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (170005, 726, 'select SignatureLackReasonId, Name from dbo_SignatureLackReason order by Name', 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (1016, 1016, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (170201, 1016, 1016, 54842, 144, 54842), (170202, 1016, 1016, 170202, 177, 170202)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (170201, null, 0, null, null), (170202, 170201, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (170201, 118, -108, 170201, 'Podpisy'), (170202, 1, -108, 170201, '-15064012')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (170201, 170202, 88)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (170201, 170202, 88, 170201)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (170201, 1016, 170201, 170201, 162, null, 1, 5, 0, 0, 0, 162, null)
go
-- The photo history (container 1354, which the code names, opened by a photo question's history button with the question's PhotoHistoryContext): the list 91638 (HistoricalPhotoListExtension) of the photos that earlier surveys of the same customer took for the same question (repository 170301); a click shows them full screen.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (1354, 1354, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (170301, 1354, 1354, 1, 1, 170301, null), (170302, 1354, 1354, 91638, 60, 91638, 170301)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (344017, 13, -108, 170302, 'Historia zdjęć')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (170301, null, 0, null, null), (170302, 170301, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (170301, 45, -108, 170301, '1'), (170302, 118, -108, 170301, 'Historia zdjęć')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (170301, 170302, 10)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (170301, 170302, 10, 170301)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, FieldTypeEntityId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (170301, 1354, 170301, 170301, -345, 'PartyRoleId', 3, 5, -103, 0, 0, 0, -345, 'PartyRoleId'), (170302, 1354, 170301, 170301, -345, 'AdditionalEntityElementId', 3, 5, -103, 0, 0, 0, -345, 'AdditionalEntityElementId')
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (170301, 170301, 'select b.SurveySectionEntryBinaryValueId as BinaryId, b.Name as Name, b.CreateDate as PhotoDate, pr.ShortName as ShortName, sd.Name as SurveyName, 1 as Type from dbo_SurveySectionEntryBinaryValue b join dbo_SurveySectionEntry e on e.SurveySectionEntryId = b.SurveySectionEntryId join dbo_SurveySection s on s.SurveySectionId = e.SurveySectionId join dbo_SurveyPage p on p.SurveyPageId = s.SurveyPageId join dbo_Survey v on v.SurveyId = p.SurveyId join dbo_SurveyDefinition sd on sd.SurveyDefinitionId = v.SurveyDefinitionId join dbo_PartyRole pr on pr.PartyRoleId = v.ClientPartyRoleId where v.ClientPartyRoleId = @PartyRoleId and e.SurveySectionEntryDefinitionId = @EntryDefinitionId order by b.CreateDate desc', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, FieldTypeId, IsRequired, IsGlobal, IsCollection) values (170301, 170301, '@PartyRoleId', -345, 'PartyRoleId', 3, 0, 0, 0), (170302, 170301, '@EntryDefinitionId', -345, 'AdditionalEntityElementId', 3, 0, 0, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (170301, 170301, 'BinaryId')
go
insert into frm_ComponentColumn (ComponentColumnId, Mapping, Name, ColumnTypeId) values (170301, 'Name', 'Zdjęcie', 1), (170302, 'PhotoDate', 'Data', 1), (170303, 'SurveyName', 'Ankieta', 1)
go
insert into frm_ComponentColumnLayoutDefinition (ComponentColumnLayoutDefinitionId, SourceEntityId, SourceEntityElementId) values (170301, -108, 170302)
go
insert into frm_ComponentColumnLayoutDefinitionDefault (SourceEntityId, SourceEntityElementId, ComponentColumnLayoutDefinitionId, ContainerBaseViewId) values (-108, 170302, 170301, -1)
go
insert into frm_ComponentColumnLayout (ComponentColumnLayoutId, ComponentColumnLayoutDefinitionId, ColumnEntityId, ColumnEntityElementId, Ordinal, Level, Width, Height, IsHidden, IsFrozen, IsEditable) values (170301, 170301, -130, 170301, 0, 1, 300, 40, 0, 0, 0), (170302, 170301, -130, 170302, 1, 1, 300, 40, 0, 0, 0), (170303, 170301, -130, 170303, 2, 1, 300, 40, 0, 0, 0)
go
-- The photo's date shows as the app's other dates (DS, the device's short date).
update frm_ComponentColumnLayout set Format = 'DS' where ComponentColumnLayoutId = 170302
go
-- Comparison of a controlled survey with the survey before it: app parameter 283 (global level 170001) is 1.
insert or ignore into dbo_ParameterDefinitionLevel (ParameterDefinitionLevelId, ParameterDefinitionLevelTypeId, Priority) values (170001, 0, 100)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (170283, 2, 'Porównanie ankiety kontrolowanej z poprzednią')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (283, 170283, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId) values (170283, 283, 170001)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (170283, 170283, 285, 170283, '1')
go
