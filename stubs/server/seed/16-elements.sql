-- Step elements (G2) that link an offer presentation and a consumer promotion: visits of 'Wizyta z ofertą' (definition 167000) have one step 'Oferta i kontrakt'; its offer presentation element (content type 7 over OfferPresentationType 411) lists the presentations of its type carried out during a visit (ExecutionPlaceId 1) that are scheduled for the visit's date. A visit to the Drogeria Lawenda is planned for them.
insert or ignore into dbo_CommunicationContentType (CommunicationContentTypeId, Name, EntityId) values (7, 'Prezentacja oferty', 411)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId) values (167000, 160001, 167000)
go
insert into dbo_OrganizationName (OrganizationNameId, Name, PartyId, ValidFrom) values (167000, 'Drogeria Lawenda', 167000, '2020-01-01 00:00:00.000')
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity, PrimaryAddressGeoStreet) values (167000, 160001, 167000, 1, 'Drogeria Lawenda', 'Lawenda', 0, 'Poznań', 'Kwiatowa 3')
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (167000, 1, 'Wizyta z ofertą', 'WO', 160001, 160001)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (167000, 167000, 167000, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (167000, 167000, 'Oferta i kontrakt', 'Elementy', 1, 2, 0)
go
insert into dbo_CommunicationStepElementDefinition (CommunicationStepElementDefinitionId, CommunicationStepDefinitionId, CommunicationContentTypeId, EntityElementId, Name, Sequence, RefreshCommunicationContent) values (167000, 167000, 7, 167000, 'Prezentacja z wizyty', 1, '0')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (167000, 167000, 160001, 167000, 1, 1, '2026-01-02 08:00:00.000', 1, 'Oferta w drogerii', '2039-02-01 09:00:00.000', '2039-02-01 10:00:00.000')
go
insert into dbo_OfferPresentationType (OfferPresentationTypeId, Name, Description, ExecutionPlaceId, OfferPresentationContentTypeId, OfferPresentationResultModeId) values (167000, 'Rozmowa na wizycie', 'Bez treści', 1, 6, 2)
go
insert into dbo_OfferPresentationDefinition (OfferPresentationDefinitionId, Name, ShortName, Description, OfferPresentationTypeId, StatusId, ActionDefinitionAvailabilityId) values (167000, 'Kosmetyki naturalne', 'Kosmetyki', 'Nowa linia kosmetyków', 167000, 1, 160001)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (167000, 167000, 410, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000')
go
-- A tap on an offer presentation row (141 ActivityDefinitionEntityId 411) loads its definition and hands the row's presentation (entity 598) to the presentation window of the offer area (200012).
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (167000, 1, 0, 200012, 200012, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (167000, 167000, 6, 166000, 160200, 2)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (167000, 1, 167000, 141, 'ActivityDefinitionEntityId', 0, '411')
go
-- Id pool of the device for the presentations it creates.
insert or ignore into frm_Table (TableId, PoolSizeWarningLevel) select TableId, 100 from SynchTable where Name in ('dbo_OfferPresentation')
go
insert into frm_TablePool (TablePoolId, TableId, Starts, Ends, IsClosed) select 167000 + TableId, TableId, 167500, 167999, 0 from SynchTable where Name in ('dbo_OfferPresentation')
