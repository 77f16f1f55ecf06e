-- Audit visits (issue 16, G1/G2): 'Wizyta audytowa' (definition 161100, stereotype 5) audits visits of 'Wizyta handlowa' (160001; dbo_CommunicationAuditDefinition, audited entity 140). Ewa Zielińska's visit to the Apteka Centralna (161100, done with its two steps, so not in the visit list) is audited by Jan Nowak's audit visit 161101 of 2039-05-06; its own content has one step 'Ocena audytora'.
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (161100, 5, 'Wizyta audytowa', 'WAU', 160001, 160001)
go
insert into dbo_CommunicationAuditDefinition (AuditedEntityId, AuditedEntityElementId, CommunicationDefinitionId) values (140, 160001, 161100)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (161100, 161100, 161100, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (161100, 161100, 'Ocena audytora', 'Ocena', 1, 1, 0)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationContentDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd, DateInitiated, DateCompleted) values (161100, 160001, 160001, 160003, 160003, 160010, 160010, '2026-01-02 08:00:00.000', 1, 'Wizyta Ewy w aptece', '2039-05-05 09:00:00.000', '2039-05-05 10:00:00.000', '2039-05-05 09:00:00.000', '2039-05-05 10:00:00.000')
go
insert into dbo_CommunicationStep (CommunicationStepId, CommunicationId, CommunicationStepDefinitionId, IsMandatory, Sequence) values (161100, 161100, 160001, 0, 1), (161101, 161100, 160002, 0, 2)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd, AuditedCommunicationId, AuditedUserId, TaskPriorityId) values (161101, 161100, 160001, 160003, 1, 1, '2026-01-02 08:00:00.000', 1, 'Audyt apteki', '2039-05-06 09:00:00.000', '2039-05-06 10:00:00.000', 161100, 160010, 2)
go
-- The execution wizard's 'Kroki wizyty kontrolowanej' (CommunicationAuditStepSwitcherExtension 73100, a label in its own panel): clicking it lists the audited visit's steps ('Wybierz krok'); the chosen one becomes the audited execution's step shown by the step element list (3569).
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (161200, 160200, 160200, 161200, 1, 161200), (161201, 160200, 160200, 73100, 2, 73100)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (161200, 160201, 20, '500px', '50px'), (161201, 161200, 0, '500px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (161200, 13, -108, 161201, 'Kroki wizyty kontrolowanej')
go
