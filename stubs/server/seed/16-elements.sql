-- Step elements that link an offer presentation and a consumer promotion: visits of 'Wizyta z ofertą' (definition 167000) have one step 'Oferta i kontrakt', whose offer presentation element (content type 7 over OfferPresentationType 411) lists the presentations of its type carried out during a visit (ExecutionPlaceId 1) that are scheduled for the visit's date. A visit to the Hurtownia Zefir is planned for them after the other areas' visits, as the visit list orders by the planned start and shows ten rows (the planner's tests read the customers 165000..169999 as theirs, the visits' tests all visits of the Apteka Centralna).
insert or ignore into dbo_CommunicationContentType (CommunicationContentTypeId, Name, EntityId) values (7, 'Prezentacja oferty', 411)
go
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (167000, 1, 'Wizyta z ofertą', 'WO', 160001, 160001)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (167000, 167000, 167000, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (167000, 167000, 'Oferta i kontrakt', 'Elementy', 1, 2, 0)
go
insert into dbo_CommunicationStepElementDefinition (CommunicationStepElementDefinitionId, CommunicationStepDefinitionId, CommunicationContentTypeId, EntityElementId, Name, Sequence, RefreshCommunicationContent) values (167000, 167000, 7, 167000, 'Prezentacja z wizyty', 1, '0'), (167001, 167000, 4, 167000, 'Kontrakt z wizyty', 2, '0')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (167000, 167000, 160001, 160002, 1, 1, '2026-01-02 08:00:00.000', 1, 'Oferta w hurtowni', '2039-02-01 09:00:00.000', '2039-02-01 10:00:00.000')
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
go
-- The step's consumer promotion element (content type 4 over ConsumerPromotionType 221) lists the definitions of its type; a type registered when the visit starts (registration mode 2) gets a contract (entity 222) of each definition for the visit's customer, in the first status of its workflow (markers New 1 and Default 23).
insert or ignore into dbo_CommunicationContentType (CommunicationContentTypeId, Name, EntityId) values (4, 'Promocja konsumencka', 221)
go
insert into dbo_StatusWorkflowDefinition (StatusWorkflowDefinitionId, EntityId) values (167000, 222)
go
insert into dbo_Status (StatusId, Name, StatusWorkflowDefinitionId) values (167000, 'Rejestrowany', 167000)
go
insert into dbo_StatusMarker (StatusMarkerId, StatusId, StatusMarkerDefinitionId) values (167000, 167000, 1), (167001, 167000, 23)
go
insert into dbo_ConsumerPromotionType (ConsumerPromotionTypeId, Name, Description, ConsumerPromotionRegistrationModeId, InitializationMethod, StatusWorkflowDefinitionId, LocalPromotionStatusWorkflowDefinitionId, IsApproved) values (167000, 'Kontrakt wizyty', 'Rejestrowany przy wizycie', 2, 1, 167000, 167000, 1)
go
insert into dbo_ConsumerPromotionDefinition (ConsumerPromotionDefinitionId, ConsumerPromotionTypeId, Name, Description, StatusWorkflowDefinitionId, StatusId, ActionDefinitionAvailabilityId, PlannedCost, CreatorPartyRoleId, ActionMultiplicityModeId) values (167000, 167000, 'Półka z kosmetykami', 'Ekspozycja kosmetyków naturalnych', 167000, 167000, 160001, 200, 1, 1)
go
insert into dbo_ActionDefinitionSchedule (ActionDefinitionScheduleId, ActionDefinitionId, EntityId, DateStart, DateEnd) values (167001, 167000, 220, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000')
go
-- A tap on the contract's row (141 ActivityDefinitionEntityId 222, ActivityId its ConsumerPromotionId) loads the contract into the contract wizard (ConsumerPromotionWizardExtension 9506, container 167000): its name and dates are bound to the contract (SetEntitiesToPerist 57), its 'Zapisz' validates and saves it.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (167000, 167000, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (167000, 167000, 167000, 9506, 79, 9506, 0, null, null), (167001, 167000, 167000, 80, 80, 167001, 0, null, null), (167002, 167000, 167000, 10, 10, 167002, 1, -103, 'Name'), (167003, 167000, 167000, 46, 46, 167003, 1, -103, 'DateStart'), (167004, 167000, 167000, 46, 46, 167004, 1, -103, 'DateEnd')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (167000, null, 0, null, null), (167001, 167000, 0, null, null), (167002, 167001, 0, '400px', null), (167003, 167001, 1, '400px', null), (167004, 167001, 2, '400px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (167000, 118, -108, 167000, 'Kontrakt wizyty'), (167002, 181, -108, 167002, 'Nazwa kontraktu'), (167003, 181, -108, 167003, 'Od'), (167004, 181, -108, 167004, 'Do')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (167000, 167000, 57)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (167000, 57, 167000, 167000)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping) values (167000, 167000, 167000, 167000, 222, 1, null, 0, 5, 222, null)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (167001, 1, 0, 167000, 167000, 1, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (167001, 167001, 6, 166000, 160200, 3)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (167001, 1, 167001, 141, 'ActivityDefinitionEntityId', 0, '222')
