/*
 * Holds the container id plus the optional user and layout definition ids that the load repository
 * binds as query parameters; the one-argument constructor leaves both optional ids null.
 */
package neon.core.repository.component;

import zallatia.repository.ILoadRepositoryParameter;

public class ComponentColumnLoadRepositoryParameter implements
		ILoadRepositoryParameter {
	private final int _containerId;
	private Integer _userId;
	private Integer _layoutDefinitionId;

	public ComponentColumnLoadRepositoryParameter(int containerId) {
		this._containerId = containerId;
	}

	public ComponentColumnLoadRepositoryParameter(int containerId,
			Integer userId, Integer layoutDefinitionId) {
		this(containerId);
		this._userId = userId;
		this._layoutDefinitionId = layoutDefinitionId;
	}

	public int getContainerId() {
		return _containerId;
	}

	public Integer getLayoutDefinitionId() {
		return _layoutDefinitionId;
	}

	public Integer getUserId() {
		return _userId;
	}
}
