-- Close types and review. Visits of 'Wizyta z przeglądem' (definition 168200) have two steps, 'Ankieta i wpłata przeglądu' (the survey 166000 and the amount document 160970 as elements) and 'Uzgodnienia'; one such visit is planned at the Hurtownia Zefir after the other areas' visits.
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (168200, 1, 'Wizyta z przeglądem', 'WP', 160001, 160001)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (168200, 168200, 168200, 1)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (168200, 168200, 'Ankieta i wpłata przeglądu', 'Elementy', 1, 2, 0), (168201, 168200, 'Uzgodnienia', 'Ustalenia', 2, 2, 0)
go
insert into dbo_CommunicationStepElementDefinition (CommunicationStepElementDefinitionId, CommunicationStepDefinitionId, CommunicationContentTypeId, EntityElementId, Name, Sequence, RefreshCommunicationContent) values (168200, 168200, 3, 166000, 'Ankieta przeglądu', 1, '0'), (168201, 168200, 1, 160970, 'Wpłata przeglądu', 2, '0')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (168200, 168200, 160001, 160002, 1, 1, '2026-01-02 08:00:00.000', 1, 'Przegląd w aptece', '2039-05-06 09:00:00.000', '2039-05-06 10:00:00.000')
go
-- The close types of the execution wizard (CommunicationExecutionCloseTypeListExtension, OriginalId 146850, on each item): a context menu in list style (ContextMenuStyle 486 = 2) whose items run FinishAndBlock or FinishWithoutBlocking and close the wizard; before the last step an item first asks whether to break off the visit: Tak goes on, Nie closes the wizard without finishing.
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (486, 3)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (168200, 160200, 160200, 168200, 145, 168200), (168201, 160200, 160200, 146850, 146, 146850), (168202, 160200, 160200, 146850, 146, 146850)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (168200, 160201, 20, '400px', '120px'), (168201, 168200, 0, null, null), (168202, 168200, 1, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (168200, 486, -108, 168200, '2'), (168201, 13, -108, 168201, 'Zamknij jako zrealizowaną'), (168202, 13, -108, 168202, 'Zamknij bez blokowania')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (168201, 6, 168201, 168201), (168202, 6, 168202, 168202)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (168201, 6, 168201, 160200, 5, 1, 143, 0, 1, 0, 160200), (168202, 6, 168202, 160200, 5, 1, 143, 0, 1, 0, 160200)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (168201, 160205, 6, 168201, 160200, 0), (168202, 160208, 6, 168201, 160200, 1), (168203, 160206, 6, 168202, 160200, 0), (168204, 160208, 6, 168202, 160200, 1)
go
-- The review (CommunicationReviewExtension, OriginalId 3084, on the window's panel): 'Przegląd wizyt' opens window 168300, a choice of the executed visits that have a possible content definition (those a review opens, Communication.isReview) and 'Przegląd wizyty' (CommunicationHistoricalReviewStartButtonExtension, OriginalId 92018), which loads the chosen visit's execution and opens the execution wizard with it; an executed visit opens there as a review.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (168300, 160000, 160000, 3, 3, 168300)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (168300, 160000, 31, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (168300, 13, -108, 168300, 'Przegląd wizyt')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (168300, 1, 0, 168300, 168300, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (168300, 168300, 6, 168300, 160000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (168300, 168300, 1)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (168300, 168300, 'select c.CommunicationId as Id, pr.Name || '' '' || substr(c.DatePlannedStart, 1, 10) as Name from dbo_Communication c join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId where exists (select 1 from dbo_StatusMarker sm where sm.StatusId = c.CommunicationStatusId and sm.StatusMarkerDefinitionId = 4) and exists (select 1 from dbo_CommunicationPossibleContentDefinition cpcd where cpcd.CommunicationDefinitionId = c.CommunicationDefinitionId) order by c.DatePlannedStart', 0)
go
insert into frm_RepositoryKey (RepositoryKeyId, RepositoryId, Mapping) values (168300, 168300, 'Id')
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (168301, 168300, 168300, 3084, 1, 3084, null), (168302, 168300, 168300, 2, 24, 168302, 168300), (168303, 168300, 168300, 3, 3, 92018, null)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (168301, null, 0, null, null), (168302, 168301, 0, '500px', '80px'), (168303, 168301, 1, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (168301, 87, -108, 168302, 'Name'), (168302, 88, -108, 168302, 'Id'), (168303, 181, -108, 168302, 'Wizyta zrealizowana'), (168304, 13, -108, 168303, 'Przegląd wizyty'), (168305, 644, -108, 168302, '0')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (168302, 10, 168302)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (168303, 6, 168303, 168303)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (168303, 6, 168303, 168300, 1, 3, 142, 'CommunicationId', 142, 'CommunicationId', 0, 1, 0, 168302)
go
insert into frm_ComponentColumnData (ComponentColumnDataId, ComponentId, EntityId, Mapping, SourceMapping) values (168302, 168302, 142, 'CommunicationId', 'Id')
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (168303, 168303, 168300, 143, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (168303, 168303, 168300, 143, 'CommunicationId', 142, 'CommunicationId', 1)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (168303, 160003, 6, 168303, 168300, 0)
go
-- The window's title (118 on its root panel); the box shows the chosen visit (644 = 0: the choice, not its caption); 'Przegląd wizyty' offered only with a visit chosen: a choice in the box (Selected, 12) sets the chosen visit, loaded by its CommunicationId, as the window's context entity on the panel (SetContextEntity, 95) and makes the button read its rule again (RefreshRuleValues, 96, also on opening, with no visit yet): enabled while the context's CommunicationId is above 0.
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (347200, 118, -108, 168301, 'Przegląd wizyt')
go
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (347200, 6, '>~@CommunicationId~0')
go
insert into frm_RuleSet (RuleSetId, Name) values (347200, 'Wizyta wybrana')
go
insert into frm_RuleElement (RuleElementId, RuleId, Name, RuleElementTypeId, ValueTypeId, ConnectionIsDynamic, IsGlobal) values (347200, 347200, 'CommunicationId', 1, 4, 0, 0)
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (347200, 347200, 347200)
go
update frm_Component set EnabledRuleSetId = 347200 where ComponentId = 168303
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (347200, 168303, 96)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentCollectingDataId, Ordinal) values (347200, 168301, 168302, 95, 347200, 0), (347201, 168303, 168302, 96, null, 1)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (347200, 347200, 12), (347201, 347201, 12)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, TargetEntityElementId, TargetMapping, IsCollection, IsRequired) values (347200, 347200, 168300, 168302, 142, 3, 'CommunicationId', 0, 1, 142, 'CommunicationId', 0, 1)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (347200, 347200, 168300, 142, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (347200, 347200, 168300, 142, 'CommunicationId', 142, 'CommunicationId', 1)
go
-- In a review (the visit's IsReview is 1, which the execution gives as UIIsReview) the wizard's buttons that finish, reject or close the visit are disabled (the close types here, 'Zakończ wizytę', 'Zakończ bez blokowania' and 'Odrzuć wizytę' in 16-visits.sql): a review changes nothing of the visit. The wizard sets its execution as the window's context entity on opening (SetContextEntity, 95), then the buttons read their rule (RefreshRuleValues, 96).
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (347201, 6, '=~@UIIsReview~0')
go
insert into frm_RuleSet (RuleSetId, Name) values (347201, 'Wizyta poza przeglądem')
go
insert into frm_RuleElement (RuleElementId, RuleId, Name, RuleElementTypeId, ValueTypeId, ConnectionIsDynamic, IsGlobal) values (347201, 347201, 'UIIsReview', 1, 4, 0, 0)
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (347201, 347201, 347201)
go
update frm_Component set EnabledRuleSetId = 347201 where ComponentId in (168201, 168202)
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (347201, 160200, 95), (347202, 160205, 96), (347203, 160206, 96), (347204, 160207, 96), (347205, 168201, 96), (347206, 168202, 96)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (347201, 95, 347201, 160200)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (347201, 95, 347201, 160200, 5, 1, 143, 0, 1, 0, 160200)
go
