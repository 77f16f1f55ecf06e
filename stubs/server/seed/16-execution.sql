-- Goals of a visit (G2): 'Cele wizyty' on the area's window loads the Communication (entity 142) chosen in the 'Wizyta' list and opens the goal window (container 163100, CommunicationGoalWizardExtension, OriginalId 11370) with it as static data; its page shows the visit's goals (CommunicationGoalView, presentation type 133) and Zapisz saves the visit with them.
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
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId) values (163000, 1, 'Wizyta z celem', 'WC', 160001, 160001)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (163000, 163000, 160001, 1)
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
