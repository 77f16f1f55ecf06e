-- The dashboard (container 34): its main tab (OriginalId 398, DashboardExtension) has one page, 6 ("Pulpit"), whose scroll panel 1 holds one button per area, each opening that area's first window (frm_Command, OpenWindow on Click). Area seed files add their own button here: a frm_Component of container 34, its frm_ComponentLayout under panel 1 (vertical: Orientation 45 = 1), its text and its command.
insert into frm_Container (ContainerId, ContainerBaseId, HasComponentWithColumns) values (34, 34, 0)
go
insert or ignore into frm_Attribute (AttributeId, AttributeTypeId) values (13, 3), (45, 3), (118, 3)
go
insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (5, 34, 34, 35, 35, 398), (6, 34, 34, 36, 36, 6), (1, 34, 34, 8, 8, 1), (3, 34, 34, 3, 3, 3), (4, 34, 34, 3, 3, 4)
go
insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, Width, Height) values (5, null, 0, null, null), (6, 5, 0, null, null), (1, 6, 0, null, null), (3, 1, 1, '300px', '50px'), (4, 1, 2, '300px', '50px')
go
insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (1, 13, -108, 6, 'Pulpit'), (2, 13, -108, 3, 'Synchronizacja'), (3, 13, -108, 4, 'O programie'), (4, 45, -108, 1, '1'), (5, 118, -108, 5, 'Pulpit')
go
-- Command type 1 opens a window (ContainerOpenType 2, modal); -114 is the replication window, -140 the About window.
insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (1, 1, 0, -114, -114, 2, 0), (2, 1, 0, -140, -140, 2, 0)
go
insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (1, 1, 6, 3, 34, 0), (2, 2, 6, 4, 34, 0)
go
