-- The dashboard (container 34): a panel holding a label and a button that opens the replication window (-114), and the stored queries the login and the dashboard read (frm_RepositoryQuery, keyed by RepositoryId).
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (34, 34, 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (1, 19, 'select 0 PermissionId, '''' Name, '''' Description where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (2, 20, 'select 0 PermissionScopeId, 0 PermissionId, 0 PermissionScopeStereotypeId, '''' Name, '''' Description, 0 Permission where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (3, -138, 'select '''' Phrase, '''' Translation, null PhraseContextUniqueId where @dictionaryId is null and 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (4, 46, 'select 0 AttributeId, 0 AttributeValueTypeId, 0 ValuesFromEntityId, 0 ValuesFromEntityElementId, '''' Name, 0 HierarchyMultiplicity, 0 SortModeId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (5, -141, 'select 2 ComponentId, 3 AttributeTypeId, ''Pulpit'' Value, 13 AttributeId, null EntryId, -108 EntityId where @containerId = 34 union all select 3, 3, ''Synchronizacja'', 13, null, -108 where @containerId = 34', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (6, -146, 'select 1 ComponentId, 1 ComponentDefinitionId, 1 ComponentPresentationTypeId, null ComponentCollectingDataId, null RepositoryId, 1 OriginalId, null RefreshConditionEntityMapping, null RefreshConditionEntityFieldValue, null RefreshEntityId, null ConnectedEntityId, null ConnectedEntityElementMapping, 0 Autobinding, null ConnectedCollectionEntityFieldMapping, null ConnectedCollectionMappingEnitytFieldMapping, null ConnectedSecondaryEntityFieldMapping, null RequiredRuleSetId, null EnabledRuleSetId, null VisibleRuleSetId, null ValidationAlgorithmId, null ValidationRuleSetId, null DefaultValueAlgorithms, null DefaultValueAlgorithmActivateRuleSetId, 0 IsBusinessConfigurationOn where @containerId = 34 union all select 2, 2, 2, null, null, 2, null, null, null, null, null, 0, null, null, null, null, null, null, null, null, null, null, 0 where @containerId = 34 union all select 3, 3, 3, null, null, 3, null, null, null, null, null, 0, null, null, null, null, null, null, null, null, null, null, 0 where @containerId = 34', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (7, -145, 'select null ComponentId, null ComponentActionTypeId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (8, -149, 'select null EntityId, null EntityMapping, null ComponentActionTypeId, null DataProvidedSourceTypeId, null ComponentId, null Alias where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (9, -148, 'select null ComponentCollectingDataId, null EntityId, null EntityMapping, null Value, null FieldTypeId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (10, -155, 'select null ComponentCollectingDataId, null EntityId, null EntityMapping, null Value where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (11, -144, 'select null ComponentDataRequestId, null ComponentCollectingDataId, null SourceComponentId, null EntityElementId, null ComponentActionTypeId, null DataRequestTypeId, null IsRequired, null Mapping, null Level, null FieldTypeEntityId, null FieldTypeEntityElementId, null DataProvidedSourceTypeId, null IsCollection, null TargetEntityElementId, null TargetMapping where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (12, -164, 'select null ComponentId, null ComponentActionTypeId, null ComponentCollectingDataId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (13, -147, 'select null ComponentId, null SourceComponentId, null ComponentCollectingDataId, null ComponentActionTypeId, null ComponentActionEntityElementId, null ComponentActionEntityId, null ComponentObservationId, null Ordinal where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (14, -150, 'select null ComponentId, null SourceComponentId, null ComponentActionTypeId, null ComponentObservationId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (15, -156, 'select 3 ComponentId, 1 ComponentActionCommandId, ''1'' CommandId, 1 CommandTypeId, 0 CommandResultTypeId, -114 ContainerBaseId, -114 ContainerBaseViewId, 2 ContainerOpenTypeId, null EntityId, null EntityOperationTypeId, null EntityOperationMapping, 0 IsOpenedContainerReadOnly, null PermissionScopeId, 0 Ordinal, null ContainerBussinessDefinitionId where @containerId = 34', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (16, -215, 'select null ComponentActionTypeId, null ComponentActionCommandId, null EntityElementId, null Value, null Mapping, null Ordinal, null ComponentActionCommandConditionTypeId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (17, -157, 'select 3 ComponentId, 6 ComponentActionTypeId, 1 ComponentActionCommandId, null ContainerComponentId where @containerId = 34', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (18, -158, 'select null ComponentEntityCreationId, null ComponentCollectingDataId, null EntityId, null IsCreated, null ConditionComponentDataRequestId, null ConditionValue where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (19, -159, 'select null ComponentCollectingDataId, null EntityId, null EntityMapping, null SourceEntityId, null SourceEntityMapping, null IsKey, null DataRequestEntityId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (20, -216, 'select null ComponentId, null ComponentActionTypeId, null Id, null ContainerBaseViewId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (21, -305, 'select null ComponentId, null Id, null Value, null PermissionEntityId, null FeatureEntityElementId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (22, -285, 'select null ComponentId, null Id where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (23, -418, 'select null ComponentRuleServerId, null ContainerId, null ComponentId, null ComponentPresentationTypeLayoutPositionId, null RuleActionTypeId, null ComponentCollectingDataId, null PreviousId, null OriginalId, null Name, null RepositoryId, null UserMessage, null LayoutComponentPresentationTypeId where 0', 0)
go
insert into frm_RepositoryQuery (RepositoryQueryId, RepositoryId, Query, IsDynamic) values (24, -153, 'select null ParentComponentId, 1 ComponentId, 0 Position, null Width, null Height, null MinWidth, null MinHeight, null ComponentPresentationTypeLayoutPositionId, null Padding, null Margin where @containerId = 34 union all select 1, 2, 0, null, null, null, null, null, null, null where @containerId = 34 union all select 1, 3, 1, ''300px'', ''60px'', null, null, null, null, null where @containerId = 34', 0)
go
