/*
 * Describes one component command for the ICommand interface: command and action identifiers,
 * result and command type codes, the target container and how it opens, entity persistence
 * settings, a base view id, a permission scope and business definition data. The long constructor
 * stores every argument as given, and the short one fills the rest with null, false, 0 and -1.
 * copyBusinessCommand derives a command aimed at another container. moveLevel shifts the visible
 * level relative to the fixed ordinal.
 */
package neon.core.component;

import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ContainerBusinessDefinitionParameters;
import zallatia.common.component.ICommand;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityFieldCommandCondition;

import java.math.BigInteger;
import java.util.List;

public class Command implements ICommand
{
	private final BigInteger _commandId;

	private final BigInteger _componentActionCommandId;


	/** Typ wyniku polecenia zamknięcia okna - ComponentCommandResultType **/
	private final int _commandResultTypeId;

	/** Typ polecenia - ComponentCommandType **/
	private final int _commandTypeId;

	/** Identyfikator okna otwieranego lub usuwanego **/
	private Integer _containerId;

	/** Typ okna otwieranego - ContainerOpenType **/
	private Integer _containerOpenTypeId;

	/** Identyfikator encji do persystencji po zamknięciu okna **/
	private Integer _entityId;

	private final String _entityOperationMapping;
	
	/** Typ operacji na encji - EntityOperationType **/
	private Integer _entityOperationTypeId;

	private final boolean _isOpenedContainerReadOnly;

	/** Level. Ordinal number. **/
	private final int _ordinal;

	/** Visible level: the ordinal moved by an offset. **/
	private int _level;
	
	/** Identyfikator widoku z nadanymi komponentami **/
	private final int _containerBaseViewId;
	
	private final Integer _permissionScopeId;
	
	private final Integer _containerBussinessDefinitionId;
	
	/**
	 * Only the long constructor can set a list here. The short constructor and copyBusinessCommand
	 * both leave it null, so callers of the getter must handle null.
	 */
	private final List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> _containerBusinessDefinitionParamsList;
	
	private EntityData _entityData;
	
	/**
	 * Defaults are: no open type, entity, mapping or operation type; not read-only; ordinal and
	 * level 0; base view id -1; and null scope, business definition id, parameter list and entity
	 * data.
	 */
	public Command(BigInteger commandId, int commandResultTypeId, int commandTypeId, Integer containerId, BigInteger componentActionCommandId)
	{
		this(commandId, commandResultTypeId, commandTypeId, containerId, null, null, null, null, false, 0, componentActionCommandId, -1, null, null, null, null);
	}
	
	/**
	 * No argument is checked for null, and the list and EntityData references are kept as passed.
	 */
	public Command(BigInteger commandId, int commandResultTypeId, int commandTypeId, Integer containerId, Integer containerOpenTypeId, Integer entityId,
			String entityOperationMapping, Integer entityOperationTypeId, boolean isOpenedContainerReadOnly, int ordinal, BigInteger componentActionCommandId,
			int containerBaseViewId, Integer permissionScopeId, Integer containerBussinessDefinitionId,
			List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> containerBusinessDefinitionParamsList, EntityData entityData)
	{
		_commandId = commandId;
		_componentActionCommandId = componentActionCommandId;
		_commandResultTypeId = commandResultTypeId;
		_commandTypeId = commandTypeId;
		_containerId = containerId;
		_containerOpenTypeId = containerOpenTypeId;
		_entityId = entityId;
		_entityOperationMapping = entityOperationMapping;
		_entityOperationTypeId = entityOperationTypeId;
		_isOpenedContainerReadOnly = isOpenedContainerReadOnly;
		_ordinal = ordinal;
		// The level starts equal to the ordinal, as if moveLevel(0) had been called.
		_level = ordinal;
		_containerBaseViewId = containerBaseViewId;
		_permissionScopeId = permissionScopeId;
		_containerBussinessDefinitionId = containerBussinessDefinitionId;
		_containerBusinessDefinitionParamsList = containerBusinessDefinitionParamsList;
		_entityData = entityData;
	}

	/**
	 * Keeps this command's ids, types, entity settings, ordinal and EntityData reference. It takes
	 * the container id, base view id and permission scope from the parameter and drops the
	 * parameter list. The copy's level resets to the ordinal, so an earlier moveLevel is lost, and
	 * a null parameter throws NullPointerException.
	 */
	@Override
	public ICommand copyBusinessCommand(ContainerBusinessDefinitionParameters containerBussinessDefinitionParameter)
	{
		Command command = new Command(
				_commandId, 
				_commandResultTypeId, 
				_commandTypeId, 
				containerBussinessDefinitionParameter.getContainerBaseId(),
				_containerOpenTypeId, 
				_entityId, 
				_entityOperationMapping, 
				_entityOperationTypeId, 
				_isOpenedContainerReadOnly, 
				_ordinal,
				_componentActionCommandId, 
				containerBussinessDefinitionParameter.getContainerBaseViewId(),
				containerBussinessDefinitionParameter.getPermissionScopeId(),
				_containerBussinessDefinitionId, 
				null,
				_entityData);
		
		return command;
	}
	
	@Override
	public BigInteger getCommandId()
	{
		return _commandId;
	}
	
	@Override
	public int getCommandResultTypeId()
	{
		return _commandResultTypeId;
	}

	@Override
	public int getCommandTypeId()
	{
		return _commandTypeId;
	}

	@Override
	public BigInteger getComponentActionCommandId()
	{
		return _componentActionCommandId;
	}

	@Override
	public int getContainerBaseViewId()
	{
		return _containerBaseViewId;
	}

	@Override
	public List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> getContainerBusinessDefinitionParametersList()
	{
		return _containerBusinessDefinitionParamsList;
	}

	@Override
	public Integer getContainerBussinessDefinitionId()
	{
		return _containerBussinessDefinitionId;
	}

	@Override
	public Integer getContainerId()
	{
		return _containerId;
	}

	@Override
	public Integer getContainerOpenTypeId()
	{
		return _containerOpenTypeId;
	}

	@Override
	@Nullable
	public EntityData getEntityData()
	{
		return _entityData;
	}

	@Override
	public Integer getEntityId()
	{
		return _entityId;
	}

	@Override
	public String getEntityOperationMapping()
	{
		return _entityOperationMapping;
	}

	@Override
	public Integer getEntityOperationTypeId()
	{
		return _entityOperationTypeId;
	}

	@Override
	public int getLevel()
	{
		return _level;
	}

	@Override
	public int getOrdinal()
	{
		return _ordinal;
	}

	@Override
	public Integer getPermissionScopeId()
	{
		return _permissionScopeId;
	}

	@Override
	public boolean isOpenedContainerReadOnly()
	{
		return _isOpenedContainerReadOnly;
	}

	/**
	 * Offsets are absolute, not cumulative. With ordinal 2, moveLevel(3) and then moveLevel(1)
	 * leaves the level at 3, not 6.
	 */
	@Override
	public void moveLevel(int offset)
	{
		_level = _ordinal + offset;
	}
}
