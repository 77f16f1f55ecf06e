-- Printing (issue 22, N1-N3): the seed user jnowak (party role 1) may print (app parameter 94 at the user level 140002 of 14-app.sql), so the application settings list shows the printer row.
insert into dbo_AppParameterValue (AppParameterValueId, AppParameterId, LevelElementId, ParameterDefinitionLevelId) values (221000, 94, 1, 140002)
go
insert into dbo_AttributeValue (AttributeValueId, AttributeId, EntityElementId, EntityId, Value) values (221000, 140094, 221000, 285, '1')
go
