-- Audit visits: 'Wizyta audytowa' (definition 161100, stereotype 5) audits visits of 'Wizyta handlowa' (160001; dbo_CommunicationAuditDefinition, audited entity 140). Olga Nowicka's (161101, an employee of this file) visit to the Zielarnia Pod Dębem (161100, a customer of this file; visit 161100 done with its two steps, 'Rozmowa z klientem' with the survey 'Ankieta klienta' and 'Przegląd półki', of content 161400, so not in the visit list) is audited by Jan Nowak's audit visit 161101 of 2039-05-06; its own content has one step 'Ocena audytora'.
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId, ActionDefinitionAvailabilityId) values (161100, 5, 'Wizyta audytowa', 'WAU', 160001, 160001, 160001)
go
insert into dbo_CommunicationAuditDefinition (AuditedEntityId, AuditedEntityElementId, CommunicationDefinitionId) values (140, 160001, 161100)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (161100, 161100, 161100, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (161100, 161100, 'Ocena audytora', 'Ocena', 1, 1, 0)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationContentDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd, DateInitiated, DateCompleted, TaskPriorityId) values (161100, 160001, 161400, 160003, 161100, 161101, 161101, '2026-01-02 08:00:00.000', 1, 'Wizyta Olgi w zielarni', '2039-05-05 09:00:00.000', '2039-05-05 10:00:00.000', '2026-01-02 09:00:00.000', '2026-01-02 10:00:00.000', 2)
go
insert into dbo_PartyRole (PartyRoleId, PartyRoleTypeId, PartyId, StatusId, Name, ShortName, IsHistorical, PrimaryAddressGeoCity, PrimaryAddressGeoStreet) values (161100, 160001, 161100, 1, 'Zielarnia Pod Dębem', 'Zielarnia', 0, 'Poznań', 'Dębowa 4'), (161101, 11, 161101, 1, 'Olga Nowicka', 'ON', 0, null, null)
go
insert into dbo_Party (PartyId, PartyTypeId, PrimaryNameId, PrimaryShortNameId, PrimaryGeoAddressId) values (161100, 160001, 161100, 161102, 161100), (161101, 1, 161101, null, null)
go
-- The main geo address (dbo_Party.PrimaryGeoAddressId) of Zielarnia Pod Dębem, with the city and street that the role shows: each save of the customer form writes the role's address columns from it (PartyRoleRepository.createParams ~524). No coordinates, so no map or route lists it.
insert into dbo_AddressGeo (AddressGeoId, Street, City, Address, ValidFrom) values (161100, 'Dębowa 4', 'Poznań', 'Poznań, Dębowa 4', '2020-01-01 00:00:00.000')
go
insert into dbo_PartyAddress (PartyAddressId, PartyId, EntityId, AddressId, Ordinal, UseName) values (161100, 161100, 38, 161100, 0, 'Siedziba')
go
insert into dbo_OrganizationName (OrganizationNameId, Name, PartyId, ValidFrom) values (161100, 'Zielarnia Pod Dębem', 161100, '2020-01-01 00:00:00.000'), (161102, 'Zielarnia', 161100, '2020-01-01 00:00:00.000')
go
insert into dbo_PersonName (PersonNameId, PartyId, GivenName, FamilyName, ValidFrom) values (161101, 161101, 'Olga', 'Nowicka', '2020-01-01 00:00:00.000')
go
insert into dbo_CommunicationStep (CommunicationStepId, CommunicationId, CommunicationStepDefinitionId, IsMandatory, Sequence) values (161100, 161100, 161401, 0, 1), (161101, 161100, 161402, 0, 2)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (161401, 161400, 'Rozmowa z klientem', 'Ustalenia', 1, 1, 0), (161402, 161400, 'Przegląd półki', 'Ekspozycja', 2, 1, 0)
go
insert into dbo_CommunicationStepElement (CommunicationStepElementId, CommunicationContentTypeId, CommunicationStepElementDefinitionId, CommunicationStepId, EntityElementId, Sequence) values (161401, 3, 161401, 161100, 166000, 1)
go
insert into dbo_CommunicationTask (CommunicationTaskId, CommunicationContentTypeId, CommunicationStepElementDefinitionId, CommunicationStepElementId, EntityElementId, ExecutionState, IsMandatory) values (161401, 3, 161401, 161401, 166000, 5, 0)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd, AuditedCommunicationId, AuditedUserId, TaskPriorityId) values (161101, 161100, 160001, 161100, 1, 1, '2026-01-02 08:00:00.000', 1, 'Audyt zielarni', '2039-05-06 09:00:00.000', '2039-05-06 10:00:00.000', 161100, 161101, 2)
go
-- The execution wizard's 'Kroki wizyty kontrolowanej' (CommunicationAuditStepSwitcherExtension 73100, a label in its own panel): clicking it lists the audited visit's steps ('Wybierz krok'); the chosen one becomes the audited execution's step shown by the step element list (3569).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (161200, 160200, 160200, 161200, 1, 161200), (161201, 160200, 160200, 73100, 2, 73100)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (161200, 160201, 20, '500px', '50px'), (161201, 161200, 0, '500px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (161200, 13, -108, 161201, 'Kroki wizyty kontrolowanej')
go
-- Planning audit visits: 'Zaplanuj kontrolę' on the visit window creates an ActivityModification (entity 261) for operation 3 (create audits), planned hours (1), all statuses (-3) and the source days 2039-06-01..2039-06-30 moved to the target day 2039-06-15 (each audit keeps its audited visit's offset from the first source day and its hours; the wizard shows both days to be changed) and the audit type 'Wizyta audytowa' (ActivityTypeText '140_161100': CommunicationDefinition, definition id), and opens its wizard (container 161300, CreateAuditCommunicationsWizardExtension 57909): the audited type (AuditedCommunicationDefinitionId, -1 all) and the audited employee (AuditedUserId). Zapisz plans one audit visit of that type for each audited visit found.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (161310, 160000, 160000, 3, 3, 161310)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (161310, 160000, 30, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (161310, 13, -108, 161310, 'Zaplanuj kontrolę')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (161310, 6, 161310, 161310)
go
insert into frm_ComponentStaticData (ComponentStaticDataId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, FieldTypeId, Value) values (161310, 161310, 160000, 261, 'OperationId', 3, '3'), (161311, 161310, 160000, 261, 'ModifyByHourId', 3, '1'), (161312, 161310, 160000, 261, 'ActivityStatusId', 3, '-3'), (161313, 161310, 160000, 261, 'SourceDateFrom', 4, '2039-06-01 00:00:00.000'), (161314, 161310, 160000, 261, 'SourceDateTo', 4, '2039-06-30 00:00:00.000'), (161315, 161310, 160000, 261, 'ActivityTypeText', 1, '140_161100'), (161316, 161310, 160000, 261, 'TargetDate', 4, '2039-06-15 00:00:00.000')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (161310, 161310, 160000, 261, 1)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (161310, 161310, 160000, 261, 'OperationId', 261, 'OperationId', 0), (161311, 161310, 160000, 261, 'ModifyByHourId', 261, 'ModifyByHourId', 0), (161312, 161310, 160000, 261, 'ActivityStatusId', 261, 'ActivityStatusId', 0), (161313, 161310, 160000, 261, 'SourceDateFrom', 261, 'SourceDateFrom', 0), (161314, 161310, 160000, 261, 'SourceDateTo', 261, 'SourceDateTo', 0), (161315, 161310, 160000, 261, 'ActivityTypeText', 261, 'ActivityTypeText', 0), (161316, 161310, 160000, 261, 'TargetDate', 261, 'TargetDate', 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (161300, 161300, 0)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (161310, 1, 0, 161300, 161300, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (161310, 161310, 6, 161310, 160000, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (161300, 161300, 161300, 57909, 79, 57909, null, 0, null, null), (161301, 161300, 161300, 161301, 80, 161301, null, 0, null, null), (161303, 161300, 161300, 161303, 24, 161303, 161303, 1, -103, 'AuditedCommunicationDefinitionId'), (161304, 161300, 161300, 161304, 24, 161304, 161304, 1, -103, 'AuditedUserId')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (161300, null, 0, null, null), (161301, 161300, 0, null, null), (161303, 161301, 1, '400px', '80px'), (161304, 161301, 2, '400px', '80px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (161300, 118, -108, 161300, 'Zaplanuj kontrolę'), (161301, 118, -108, 161301, 'Kontrola'), (161305, 87, -108, 161303, 'Name'), (161306, 88, -108, 161303, 'Id'), (161307, 181, -108, 161303, 'Kontroluj'), (161308, 87, -108, 161304, 'Name'), (161309, 88, -108, 161304, 'Id'), (161311, 181, -108, 161304, 'Pracownik')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (161300, 57, 161300), (161303, 10, 161303), (161304, 10, 161304)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (161300, 57, 161300, 161300)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (161300, 57, 161300, 161300, 5, 1, 261, 0, 1, 0, 161300)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (161303, 161303, 'select -1 as Id, ''Wszystkie'' as Name union all select cd.CommunicationDefinitionId, cd.Name from dbo_CommunicationDefinition cd where exists (select 1 from dbo_CommunicationAuditDefinition cad where cad.AuditedEntityId = 140 and cad.AuditedEntityElementId = cd.CommunicationDefinitionId)', 0), (161304, 161304, 'select PartyRoleId as Id, Name from dbo_PartyRole where PartyRoleTypeId = 11 and IsHistorical = 0 and PartyRoleId <> @UserId order by Name', 0)
go
insert into frm_RepositoryQueryParameter (RepositoryQueryParameterId, RepositoryQueryId, Mapping, EntityId, EntityMapping, IsGlobal, IsRequired, FieldTypeId, IsCollection) values (161304, 161304, '@UserId', 33, 'UserId', 1, 0, 3, 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (161303, 161303, 'Id'), (161304, 161304, 'Id')
go
-- Olga's two visits of June 2039 (done) that Jan plans audits of; her visit of May (161100, audited when the audit visit is carried out) lies outside the planned days.
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationContentDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd, TaskPriorityId) values (161102, 160001, 160001, 160003, 161100, 161101, 161101, '2026-01-02 08:00:00.000', 1, 'Wizyta Olgi w zielarni', '2039-06-10 09:00:00.000', '2039-06-10 10:00:00.000', 2), (161103, 160001, 160001, 160003, 161100, 161101, 161101, '2026-01-02 08:00:00.000', 1, 'Druga wizyta Olgi w zielarni', '2039-06-11 11:00:00.000', '2039-06-11 12:00:00.000', 2)
go
-- The audit's own/audited switch of the execution wizard (a SegmentedControl with OriginalId 57113, read by the step element list's Refresh, CommunicationExecutionElementListExtension): 'Kontrola' (0) lists the elements of the audit's own step, 'Wizyta kontrolowana' (1) those of the audited visit's step; it shows only for an audit visit (its visibility is given the execution's UIShowAuditStandardSwitch at the wizard's start) and reloads the list on a change. The audit's own step lists the survey 'Ankieta audytora'; the audited visit's first step 'Ankieta klienta'.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (161400, 160200, 160200, 161400, 107, 57113)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (161400, 160201, 5, '500px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (161400, 199, -108, 161400, '0,Kontrola;1,Wizyta kontrolowana'), (161401, 26, -108, 161400, '0')
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (161400, 161400, 160200, 42, -108, 6, 161400, 0), (161401, 166000, 161400, 10, null, null, 166000, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (161400, 161400, 57), (161401, 161401, 11)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (161400, 161400, 160200, 160200, 143, 3, 'UIShowAuditStandardSwitch', 0, 5, 143, 'UIShowAuditStandardSwitch')
go
insert into dbo_CommunicationStepElementDefinition (CommunicationStepElementDefinitionId, CommunicationStepDefinitionId, CommunicationContentTypeId, EntityElementId, Name, Sequence, RefreshCommunicationContent) values (161400, 161100, 3, 166000, 'Ankieta audytora', 1, '0'), (161401, 161401, 3, 166000, 'Ankieta klienta', 1, '0')
go
-- The audit wizard's days: the audited visits' days ('Kontrolowane dni', a date range over SourceDateFrom and SourceDateTo) and the first day of the audits ('Dzień kontroli', TargetDate), starting at the button's values. The audit type stays the button's: ActivityTypeText is a text ('140_161100', entity and definition) which no list control of the app binds (their selected value is a whole number).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping, ConnectedSecondaryEntityFieldMapping) values (161410, 161300, 161300, 2, 93, 161410, 1, -103, 'SourceDateFrom', 'SourceDateTo'), (161411, 161300, 161300, 2, 46, 161411, 1, -103, 'TargetDate', null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (161410, 161301, 3, '400px', '80px'), (161411, 161301, 4, '400px', '80px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (161410, 181, -108, 161410, 'Kontrolowane dni'), (161411, 181, -108, 161411, 'Dzień kontroli')
go
