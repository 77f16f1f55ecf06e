-- Goals of a visit: 'Cele wizyty' on the area's window loads the Communication (entity 142) chosen in the 'Wizyta' list and opens the goal window (container 163100, CommunicationGoalWizardExtension, OriginalId 11370) with it as static data; its page shows the visit's goals (CommunicationGoalView, presentation type 133) and Zapisz saves the visit with them.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (163001, 160000, 160000, 3, 3, 163001)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163001, 160000, 30, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163001, 13, -108, 163001, 'Cele wizyty')
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (163001, 6, 163001, 163001)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId) values (163001, 6, 163001, 160000, 1, 3, 142, 'CommunicationId', 142, 'CommunicationId', 0, 1, 0, 160002)
go
insert into frm_ComponentEntityCreation (ComponentEntityCreationId, ComponentCollectingDataId, ContainerId, EntityId, IsCreated) values (163001, 163001, 160000, 142, 0)
go
insert into frm_ComponentEntityCreationObtain (ComponentEntityCreationObtainId, ComponentCollectingDataId, ContainerId, EntityId, EntityMapping, SourceEntityId, SourceEntityMapping, IsKey) values (163001, 163001, 160000, 142, 'CommunicationId', 142, 'CommunicationId', 1)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (163001, 1, 0, 163100, 163100, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (163001, 163001, 6, 163001, 160000, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (163100, 163100, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (163100, 163100, 163100, 11370, 79, 11370), (163101, 163100, 163100, 163101, 80, 163101), (163102, 163100, 163100, 2, 133, 163102)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163100, null, 0, null, null), (163101, 163100, 0, null, null), (163102, 163101, 0, '600px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163100, 118, -108, 163100, 'Cele wizyty'), (163101, 118, -108, 163101, 'Cele')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (163100, 57, 163100), (163102, 10, 163102)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (163100, 57, 163100, 163100), (163102, 10, 163102, 163102)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (163100, 57, 163100, 163100, 5, 1, 142, 0, 1, 0, 163100), (163102, 10, 163102, 163100, 5, 1, 142, 0, 1, 0, 163100)
go
-- Visits of 'Wizyta z celem' (definition 163000) may have the goals 'Ekspozycja kawy' and 'Nowy produkt'; a goal is mandatory for them (parameter 221 in the context of that definition, at company level 160001). A visit to the Kiosk Pod Kasztanem is planned for them in 2039, after the other tests' visits in the visit list.
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId, AllowSystemReminders) values (163000, 1, 'Wizyta z celem', 'WC', 160001, 160001, 0)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (163000, 163000, 163000, 1)
go
insert or ignore into dbo_CommunicationContentType (CommunicationContentTypeId, Name, EntityId) values (5, 'Cele', 237)
go
insert into dbo_CommunicationStepDefinition (CommunicationStepDefinitionId, CommunicationContentDefinitionId, Name, Description, Sequence, PresentationModeId, AllMandatoryTaskRequiredRuleSetId) values (163000, 163000, 'Cele i ustalenia', 'Cele', 1, 1, 0)
go
insert into dbo_CommunicationStepElementDefinition (CommunicationStepElementDefinitionId, CommunicationStepDefinitionId, CommunicationContentTypeId, EntityElementId, Name, Sequence, RefreshCommunicationContent) values (163000, 163000, 5, null, 'Realizacja celów', 1, '0')
go
insert into dbo_CommunicationGoal (CommunicationGoalId, Name, Description) values (163000, 'Ekspozycja kawy', 'Kawa na półce przy kasie'), (163001, 'Nowy produkt', 'Wprowadzenie herbaty')
go
insert into dbo_CommunicationDefinitionGoal (CommunicationGoalId, CommunicationDefinitionId, AvailabilityRuleSetId, IsDefault) values (163000, 163000, null, 0), (163001, 163000, null, 0)
go
insert into dbo_Attribute (AttributeId, AttributeValueTypeId, Name) values (163221, 1, 'Cel wizyty wymagany')
go
insert or ignore into dbo_AppParameter (AppParameterId, AttributeId, IsClientContext) values (221, 163221, 0)
go
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, ParameterDefinitionLevelId, ContextEntityElementId) values (163221, 221, 160001, 163000)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163221, 163221, 285, 163221, '1')
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (163000, 163000, 160001, 160001, 1, 1, '2026-01-02 08:00:00.000', 1, 'Cele w kiosku', '2039-05-04 09:00:00.000', '2039-05-04 10:00:00.000')
go
-- Lacks: the execution wizard's page lists the reasons for unrealized mandatory tasks (CommunicationLackListRepository, repository 204) in a combo box bound to the execution's LackReasonIdForAllTasks; 'Zakończ wizytę' finishes and closes only while UICanCloseLackReason is 1, i.e. every unrealized mandatory task of the visit has a reason.
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId, Autobinding, ConnectedEntityId, ConnectedEntityElementMapping) values (163200, 160200, 160200, 2, 24, 163200, 204, 1, -103, 'LackReasonIdForAllTasks')
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163200, 160201, 0, '500px', '80px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163200, 87, -108, 163200, 'Name'), (163201, 88, -108, 163200, 'CommunicationLackReasonId'), (163202, 181, -108, 163200, 'Powód niewykonania')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (163200, 10, 163200)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (163200, 1, 160205, 143, 'UICanCloseLackReason', 0, '1'), (163201, 1, 160206, 143, 'UICanCloseLackReason', 0, '1')
go
insert into dbo_CommunicationLackReason (CommunicationLackReasonId, Name) values (163000, 'Klient nieobecny'), (163001, 'Brak czasu')
go
-- The visit's own reason: 'Odrzuć wizytę' opens the small window 'Odrzucenie wizyty' (container 163230, a validation panel on the windows' dark background, SaveMode 2: it checks its controls, saves nothing itself and runs its Save commands) with the wizard's execution; its combo box of the same reasons is bound to the execution's CommunicationLack (its CommunicationLackReasonId, SelectedValue) once the panel has the execution, so it shows as the lack sets it (visible, required, editable). Its 'Zapisz' without a reason marks the box and shows 'Formularz zawiera błędy'; with one it runs the execution's Reject, which copies the reason to the visit's lack, and closes as done, and the wizard then closes (16-visits.sql ~170). The wizard's own steps hold no box of this reason, so its Zapisz does not ask for it.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (163230, 1, 0, 163230, 163230, 1, 0)
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (163230, 163230, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, RepositoryId) values (163230, 163230, 163230, 2, 144, 163230, null), (163210, 163230, 163230, 2, 24, 163210, 204)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163230, null, 0, null, null), (163210, 163230, 0, '500px', '80px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163230, 1, -108, 163230, '-15064012'), (163231, 118, -108, 163230, 'Odrzucenie wizyty'), (163232, 45, -108, 163230, '1'), (163233, 836, -108, 163230, '2'), (163210, 87, -108, 163210, 'Name'), (163211, 88, -108, 163210, 'CommunicationLackReasonId'), (163212, 181, -108, 163210, 'Powód odrzucenia wizyty')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (163230, 57, 163230), (163210, 10, 163210)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (163230, 57, 163230, 163230), (163231, 54, 163231, 163230)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, IsCollection, IsRequired, Level, SourceComponentId) values (163230, 57, 163230, 163230, 5, 1, 143, 0, 1, 0, 163230), (163231, 54, 163231, 163230, 5, 1, 143, 0, 1, 0, 163230)
go
insert into frm_ComponentObservation (ComponentObservationId, ComponentId, SourceComponentId, ComponentActionTypeId, ComponentActionEntityElementId, ComponentCollectingDataId, Ordinal) values (163210, 163210, 163230, 41, 26, 163210, 0)
go
insert into frm_ComponentObservationAction (ComponentObservationActionId, ComponentObservationId, ComponentActionTypeId) values (163210, 163210, 40)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentCollectingDataId, ContainerId, SourceComponentId, EntityElementId, DataRequestTypeId, Mapping, Level, DataProvidedSourceTypeId, FieldTypeEntityId, FieldTypeEntityElementId, TargetEntityElementId, TargetMapping) values (163210, 163210, 163230, 163230, 143, 1, null, 0, 5, null, null, 143, null), (163211, 163210, 163230, 163230, 143, 3, 'CommunicationLack', 1, 5, -102, 149, 143, 'CommunicationLack'), (163212, 163210, 163230, 163230, 149, 3, 'CommunicationLackReasonId', 2, 5, -103, null, 149, 'CommunicationLackReasonId')
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (163230, 160207, 54, 163230, 163230, 0), (163231, 160208, 54, 163230, 163230, 1)
go
-- Signature at finish: visits of 'Wizyta z celem' (their content offered by possible content definition 163000) collect the customer's signature (collection 'Podpisy wizyty', assigned to that possible content definition, entity 151; rule set 163000 is always true). Their 'Zakończ wizytę' neither finishes nor closes the wizard while UIShowSignatureControl is 1: it opens the signature window and then closes the wizard (container 163300: the validation panel 54842, SignatureDialogValidationPanelExtension, on the windows' dark background, with the signature bag list, presentation type 177, bound to the execution), whose Zapisz validates the signatures and saves the execution (finishAndBlock).
insert into frm_Rule (RuleId, ValueTypeId, TransformedExpression) values (163000, 6, '1')
go
insert into frm_RuleSetElement (RuleSetElementId, RuleSetId, RuleId) values (163000, 163000, 163000)
go
insert into dbo_SignatureCollectionDefinition (SignatureCollectionDefinitionId, Name, DisplayName) values (163000, 'Podpisy wizyty', 'Podpisy')
go
insert into dbo_SignatureCollectionAssignment (SignatureCollectionAssignmentId, EntityId, EntityElementId, SignatureCollectionDefinitionId) values (163000, 151, 163000, 163000)
go
insert into dbo_SignatureDefinition (SignatureDefinitionId, SignatureCollectionDefinitionId, Name, SignatureOriginId, AvailabilityRuleSetId, SignatoryStatement) values (163000, 163000, 'Podpis klienta wizyty', 2, 163000, 'Potwierdzam wizytę.')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (163300, 163300, 0)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (163300, 163300, 163300, 54842, 144, 54842), (163301, 163300, 163300, 163301, 177, 163301)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (163300, null, 0, null, null), (163301, 163300, 0, null, null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (163300, 118, -108, 163300, 'Podpisy wizyty'), (163305, 1, -108, 163300, '-15064012')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentId, ComponentActionTypeId) values (163301, 163301, 88)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentId, ComponentActionTypeId, ComponentCollectingDataId) values (163301, 163301, 88, 163301)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ContainerId, ComponentCollectingDataId, SourceComponentId, EntityElementId, Mapping, DataRequestTypeId, DataProvidedSourceTypeId, Level, IsRequired, IsCollection, TargetEntityElementId, TargetMapping) values (163301, 163300, 163301, 163300, 143, null, 1, 5, 0, 0, 0, 143, null)
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (163301, 1, 0, 163300, 163300, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (163301, 163301, 6, 160205, 160200, 2), (163302, 160208, 6, 160205, 160200, 3)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (163302, 1, 160205, 143, 'UIShowSignatureControl', 1, '0'), (163303, 1, 160206, 143, 'UIShowSignatureControl', 1, '0'), (163304, 1, 163301, 143, 'UICanCloseLackReason', 0, '1'), (163305, 1, 163301, 143, 'UIShowSignatureControl', 1, '1'), (163306, 1, 163302, 143, 'UICanCloseLackReason', 0, '1'), (163307, 1, 163302, 143, 'UIShowSignatureControl', 1, '1')
go
