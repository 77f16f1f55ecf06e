/*
 * Loads one container's file-generation settings from a repository data source filtered by
 * ContainerBaseId. The settings are authorization and send methods, target entity and element ids,
 * file extension, generator name, name template and repository id. find is the only method that
 * fills every field at once. The other members are plain accessors, and each setter replaces one
 * value.
 */
package mobile.touch.domain.entity.emergencydispatch;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.service.emergencydispatch.AuthorizationMethod;
import mobile.touch.service.emergencydispatch.SendMethod;

import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;

public class FileGeneratorContainer extends TouchEntityElement
{
	private AuthorizationMethod _authorization;
	
	private Integer _containerBaseId;
	
	private String _entityElementIds;
	
	private Integer _entityId;
	
	private String _extension;
	
	private String _generatorName;	
	
	private String _nameTemplate;	
	
	private Integer _repositoryId;
	
	private SendMethod _sendMethod;
	
	private static final Entity _entity = new Entity(EntityType.FileGeneratorContainer.getValue());
	
	public FileGeneratorContainer()
	{
		super(_entity);
	}
	
	/**
	 * Builds a new instance directly rather than through EntityElementFinder. It queries
	 * FileGeneratorContainerRepository with the given id as context.
	 */
	public static FileGeneratorContainer find(int containerBaseId)
			throws Exception
	{
		FileGeneratorContainer fileGeneratorContainer = new FileGeneratorContainer();
		
		RepositoryIdentity repositoryId = new RepositoryIdentity(Repository.FileGeneratorContainerRepository.getValue());
		
		EntityData contextData = new EntityData();
		// The filter key uses the ContainerBase entity from neon.core, not the domain EntityType
		// imported above.
		contextData.setValue(neon.core.entity.EntityType.ContainerBase.getEntity(), "ContainerBaseId", containerBaseId);
		
		DataSource dataSource = new DataSource(repositoryId, 0, DataSourceProvider.getInstance());
		dataSource.setContextData(contextData);
		
		// load must run before getDataRowCollection, which reads the loaded rows.
		dataSource.load();
		
		DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
		// Only the first row is read, so the query is expected to return at least one row. Any
		// further rows are ignored.
		DataRow dataRow = dataRowCollection.get(0);
		
		// The stored integer code is turned into an enum through AuthorizationMethod.getType.
		// SendMethod is mapped the same way further down.
		fileGeneratorContainer._authorization = 
				AuthorizationMethod.getType(dataRow.getValueAsInt(dataRow.getColumnId("Authorization")));
		fileGeneratorContainer._containerBaseId = containerBaseId;
		// The "EntityElementId" column is kept as a string in _entityElementIds and is returned by
		// getEntityElementId.
		fileGeneratorContainer._entityElementIds = dataRow.getValueAsString(dataRow.getColumnId("EntityElementId"));
		fileGeneratorContainer._entityId = dataRow.getValueAsInt(dataRow.getColumnId("EntityId"));
		fileGeneratorContainer._extension = dataRow.getValueAsString(dataRow.getColumnId("Extension"));
		fileGeneratorContainer._generatorName = dataRow.getValueAsString(dataRow.getColumnId("GeneratorName"));
		fileGeneratorContainer._nameTemplate = dataRow.getValueAsString(dataRow.getColumnId("NameTemplate"));
		fileGeneratorContainer._repositoryId = dataRow.getValueAsInt(dataRow.getColumnId("RepositoryId"));
		fileGeneratorContainer._sendMethod = 
				SendMethod.getType(dataRow.getValueAsInt(dataRow.getColumnId("SendMethod")));
		
		return fileGeneratorContainer;
	}
	
	public AuthorizationMethod getAuthorization()
	{
		return _authorization;
	}
	
	public void setAuthorization(AuthorizationMethod value)
	{
		_authorization = value;
	}
	
	public Integer getContainerBaseId()
	{
		return _containerBaseId;
	}
	
	public void setContainerBaseId(Integer value)
	{
		_containerBaseId = value;
	}
	
	public String getEntityElementId()
	{
		return _entityElementIds;
	}
	
	public void setEntityElementId(String value)
	{
		_entityElementIds = value;
	}
	
	public Integer getEntityId()
	{
		return _entityId;
	}
	
	public void setEntityId(Integer value)
	{
		_entityId = value;
	}
	
	public String getExtension()
	{
		return _extension;
	}
	
	public void setExtension(String value)
	{
		_extension = value;
	}
	
	public String getGeneratorName()
	{
		return _generatorName;
	}
	
	public void setGeneratorName(String value)
	{
		_generatorName = value;
	}
	
	public String getNameTemplate()
	{
		return _nameTemplate;
	}
	
	public void setNameTemplate(String value)
	{
		_nameTemplate = value;
	}
	
	public Integer getRepositoryId()
	{
		return _repositoryId;
	}
	
	public void setRepositoryId(Integer value)
	{
		_repositoryId = value;
	}
	
	public SendMethod getSendMethod()
	{
		return _sendMethod;
	}
	
	/**
	 * Unlike setAuthorization, this setter takes an integer code and maps it through
	 * SendMethod.getType, the same mapping find uses for the stored column.
	 */
	public void setSendMethod(Integer value)
	{
		SendMethod method = SendMethod.Ftp;
		
		_sendMethod = SendMethod.getType(value);		
	}

}
