/*
 * Declares the read side of a command: its identifiers, command and result types, target container
 * and how it opens, entity operation details, permission scope, and position by level and ordinal.
 * copyBusinessCommand returns a command built for other business definition parameters, and
 * moveLevel takes a new level.
 */
package zallatia.common.component;

import android.support.annotation.Nullable;
import android.util.Pair;

import zallatia.common.ContainerBusinessDefinitionParameters;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityFieldCommandCondition;

import java.math.BigInteger;
import java.util.List;

public interface ICommand
{
	ICommand copyBusinessCommand(ContainerBusinessDefinitionParameters containerBusinessDefinitionParameters);

	BigInteger getCommandId();

	int getCommandResultTypeId();

	int getCommandTypeId();

	BigInteger getComponentActionCommandId();

	int getContainerBaseViewId();

	List<Pair<EntityFieldCommandCondition, ContainerBusinessDefinitionParameters>> getContainerBusinessDefinitionParametersList();

	Integer getContainerBussinessDefinitionId();

	Integer getContainerId();

	Integer getContainerOpenTypeId();

	/**
	 * May return null, so callers must check before use.
	 */
	@Nullable
	EntityData getEntityData();

	Integer getEntityId();

	String getEntityOperationMapping();

	Integer getEntityOperationTypeId();

	int getLevel();

	int getOrdinal();

	Integer getPermissionScopeId();

	boolean isOpenedContainerReadOnly();

	void moveLevel(int level);
}
