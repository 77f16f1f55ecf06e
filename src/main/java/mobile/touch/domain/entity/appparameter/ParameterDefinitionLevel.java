/*
 * Plain holder for one parameter definition level: a fixed id plus a level type, an entity
 * element, feature references and a priority, all nullable Integers or an enum.
 */
package mobile.touch.domain.entity.appparameter;

public class ParameterDefinitionLevel {

	/**
	 * This field is final and has no setter, so the id chosen at construction stays for the
	 * object's life.
	 */
	private final Integer _parameterDefinitionLevelId;
	private Integer _entityElementId;
	private Integer _featureEntityElementId;
	private Integer _featureEntityId;
	/**
	 * Holds the enum constant itself; its number comes from getValue on the constant.
	 */
	private ParameterDefinitionLevelType _parameterDefinitionLevelTypeId;
	private Integer _priority;

	/**
	 * Leaves the type, element ids, feature ids and priority null until their setters run.
	 */
	public ParameterDefinitionLevel(Integer parameterDefinitionLevelId) {

		_parameterDefinitionLevelId = parameterDefinitionLevelId;
	}

	/**
	 * The arguments follow a different order from the fields: the type comes before
	 * entityElementId, and featureEntityId comes before featureEntityElementId.
	 */
	public ParameterDefinitionLevel(Integer parameterDefinitionLevelId, ParameterDefinitionLevelType parameterDefinitionLevelTypeId, Integer entityElementId, Integer featureEntityId, Integer featureEntityElementId, Integer priority) {
		_parameterDefinitionLevelId = parameterDefinitionLevelId;
		_parameterDefinitionLevelTypeId = parameterDefinitionLevelTypeId;
		_entityElementId = entityElementId;
		_featureEntityId = featureEntityId;
		_featureEntityElementId = featureEntityElementId;
		_priority = priority;
	}

	public Integer getEntityElementId() {
		return _entityElementId;
	}

	public void setEntityElementId(Integer entityElementId) {
		_entityElementId = entityElementId;
	}

	public Integer getFeatureEntityElementId() {
		return _featureEntityElementId;
	}

	public void setFeatureEntityElementId(Integer featureEntityElementId) {
		_featureEntityElementId = featureEntityElementId;
	}

	public Integer getFeatureEntityId() {
		return _featureEntityId;
	}

	public void setFeatureEntityId(Integer featureEntityId) {
		_featureEntityId = featureEntityId;
	}

	public Integer getParameterDefinitionLevelId() {

		return _parameterDefinitionLevelId;
	}

	public ParameterDefinitionLevelType getParameterDefinitionLevelTypeId() {
		return _parameterDefinitionLevelTypeId;
	}

	public void setParameterDefinitionLevelTypeId(ParameterDefinitionLevelType parameterDefinitionLevelTypeId) {

		_parameterDefinitionLevelTypeId = parameterDefinitionLevelTypeId;
	}

	public Integer getPriority() {

		return _priority;
	}

	public void setPriority(Integer priority) {

		_priority = priority;
	}
}
