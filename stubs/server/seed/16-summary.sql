-- Summary at finish: visits of 'Wizyta z podsumowaniem' (definition 162000, the content of 'Wizyta z celem') have the sales target of the month (template 210002, allowed for the definition) with a value for the visit, so the execution's UIShowCommunicationSummary is true once 'Zakończ wizytę' has saved it: instead of closing the wizard it opens the summary (container 162100: the summary tab, CommunicationSummaryTabControlExtension 76091, whose 'Zamknij' ends it; its page lists the visit's targets, TargetBagListView 225) and then closes the wizard. The page takes the visit (entity 142) from the Communication of the execution it is given.
insert into dbo_CommunicationDefinition (CommunicationDefinitionId, ActivityStereotypeId, Name, ShortName, StatusId, StatusWorkflowDefinitionId, AllowSystemReminders) values (162000, 1, 'Wizyta z podsumowaniem', 'WP', 160001, 160001, 0)
go
insert into dbo_CommunicationPossibleContentDefinition (CommunicationPossibleContentDefinitionId, CommunicationDefinitionId, CommunicationContentDefinitionId, Priority) values (162000, 162000, 163000, 1)
go
insert into dbo_TargetTemplateAllowedCommDefinition (TargetTemplateId, CommunicationDefinitionId) values (210002, 162000)
go
insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, CreatorPartyRoleId, DateCreated, Direction, Subject, DatePlannedStart, DatePlannedEnd) values (162000, 162000, 160001, 210001, 1, 1, '2026-01-02 08:00:00.000', 1, 'Podsumowanie w markecie', '2039-05-05 09:00:00.000', '2039-05-05 10:00:00.000')
go
insert into dbo_Target (TargetId, EntityId, EntityElementId, TargetTemplateId, TargetTemplateName, TargetTypeName, TargetGroupSetName, TargetValue, AccomplishedValue, DateStart, DateEnd) values (162000, 142, 162000, 210002, 'Sprzedaż w miesiącu', 'Wartość w dokumentach', 'Wizyty sieciowe', 500, 0, '2020-01-01 00:00:00.000', '2099-12-31 00:00:00.000')
go
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (162100, 1, 0, 162100, 162100, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (162100, 162100, 6, 160205, 160200, 1), (162101, 160208, 6, 160205, 160200, 4)
go
insert into frm_ComponentActionCommandCondition (ComponentActionCommandConditionId, ComponentActionCommandConditionTypeId, ComponentActionCommandId, EntityElementId, Mapping, Ordinal, Value) values (162000, 1, 160206, 143, 'UIShowCommunicationSummary', 2, 'false'), (162100, 1, 162100, 143, 'UICanCloseLackReason', 0, '1'), (162101, 1, 162100, 143, 'UIShowSignatureControl', 1, '0'), (162102, 1, 162100, 143, 'UIShowCommunicationSummary', 2, 'true'), (162103, 1, 162101, 143, 'UICanCloseLackReason', 0, '1'), (162104, 1, 162101, 143, 'UIShowSignatureControl', 1, '0'), (162105, 1, 162101, 143, 'UIShowCommunicationSummary', 2, 'true')
go
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (162100, 162100, 1)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (162100, 162100, 162100, 76091, 35, 76091), (162101, 162100, 162100, 162101, 36, 162101), (162102, 162100, 162100, 225, 225, 162102)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (162100, null, 0, null, null), (162101, 162100, 0, null, null), (162102, 162101, 0, '230px', null)
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (162100, 118, -108, 162100, 'Podsumowanie wizyty'), (162101, 13, -108, 162101, 'Cele wizyty')
go
insert into frm_ComponentInitialAction (ComponentInitialActionId, ComponentActionTypeId, ComponentId) values (162102, 10, 162102)
go
insert into frm_ComponentActionCollectingData (ComponentActionCollectingDataId, ComponentActionTypeId, ComponentCollectingDataId, ComponentId) values (162102, 10, 162102, 162102)
go
insert into frm_ComponentDataRequest (ComponentDataRequestId, ComponentActionTypeId, ComponentCollectingDataId, ContainerId, DataProvidedSourceTypeId, DataRequestTypeId, EntityElementId, Mapping, TargetEntityElementId, TargetMapping, IsCollection, IsRequired, Level, SourceComponentId, FieldTypeEntityId, FieldTypeEntityElementId) values (162102, 10, 162102, 162100, 5, 1, 143, null, 143, null, 0, 1, 0, 162100, null, null), (162103, 10, 162102, 162100, 5, 3, 143, 'Communication', 142, null, 0, 1, 1, 162100, -102, 142)
go
