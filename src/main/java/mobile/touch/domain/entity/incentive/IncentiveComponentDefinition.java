/*
 * Describes how an incentive component is computed: its formula rule, measure type, target
 * template references and parent link in the component hierarchy. IncentiveComponent reads the
 * formula and the measure type from it to recalculate and format values. For the attribute support
 * base class, attributes are defined on the component type, while their values are stored against
 * this definition and read through a lazily created repository. Additional fact instances, keyed
 * by their definitions, are loaded on first request and cached.
 */
package mobile.touch.domain.entity.incentive;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinition;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.additionalfact.AdditionalFactInstanceRepository;
import mobile.touch.repository.incentive.IncentiveComponentDefinitionRepository;

import neon.core.rules.Rule;

public class IncentiveComponentDefinition extends AttributeSupportBaseEntityElement
{
	/**
	 * Shared entity descriptor used by the base constructors, the finder and
	 * getAttributeValueEntityId.
	 */
	private static final Entity _entity = EntityType.IncentiveComponentDefinition.getEntity();

	private Integer _incentiveComponentDefinitionId;
	private Integer _incentiveDefinitionId;
	/**
	 * Id of the parent definition in the component hierarchy.
	 */
	private Integer _parentIncentiveComponentDefinitionId;
	/**
	 * Serves both as the attribute source element id and as a key when loading additional facts.
	 */
	private Integer _incentiveComponentTypeId;
	private String _name;
	private Boolean _isCalculatedFromHierarchy;
	/**
	 * Rule evaluated by IncentiveComponent.recalculateValue; when it is null, recalculation stores
	 * nothing.
	 */
	private Rule _transformedFormula;
	private Integer _targetTemplateId;
	private Integer _targetTemplateStructureLevelId;
	private String _description;

	/**
	 * Created on first use by getIncentiveComponentDefinitionRepository and reused afterwards.
	 */
	private IncentiveComponentDefinitionRepository _incentiveComponentDefinitionRepository;
	/**
	 * Neither this nor _incentiveMeasureId is set by the constructors; both are filled only
	 * through their setters.
	 */
	private String _measureName;
	private Integer _incentiveMeasureId;

	/**
	 * Cache for getAdditionalFactInstanceMap; null until the first request.
	 */
	private Map<AdditionalFactDefinition, List<AdditionalFactInstance>> _additionalFactInstanceMap;

	public IncentiveComponentDefinition()
	{
		super(_entity, null);
	}

	/**
	 * Leaves the owner null and the measure id and measure name unset.
	 */
	public IncentiveComponentDefinition(Integer incentiveComponentDefinitionId, Integer incentiveDefinitionId,
			Integer parentIncentiveComponentDefinitionId, Integer incentiveComponentTypeId, String name,
			Boolean isCalculatedFromHierarchy, Rule transformedFormula, Integer targetTemplateId,
			Integer targetTemplateStructureLevelId, String description)
	{
		super(_entity, null);

		this._incentiveComponentDefinitionId = incentiveComponentDefinitionId;
		this._incentiveDefinitionId = incentiveDefinitionId;
		this._parentIncentiveComponentDefinitionId = parentIncentiveComponentDefinitionId;
		this._incentiveComponentTypeId = incentiveComponentTypeId;
		this._name = name;
		this._isCalculatedFromHierarchy = isCalculatedFromHierarchy;
		this._transformedFormula = transformedFormula;
		this._targetTemplateId = targetTemplateId;
		this._targetTemplateStructureLevelId = targetTemplateStructureLevelId;
		this._description = description;
	}

	/**
	 * Loads a definition by primary key through the shared finder.
	 */
	public static IncentiveComponentDefinition find(int incentiveComponentDefinitionId)
			throws Exception
	{
		EntityIdentity identity = new EntityIdentity("IncentiveComponentDefinitionId", incentiveComponentDefinitionId);
		IncentiveComponentDefinition incentiveComponentDefinition =
				(IncentiveComponentDefinition) EntityElementFinder.find(identity, _entity);
		return incentiveComponentDefinition;
	}

	/**
	 * Queries the repository using the component type and this definition as the two entity keys,
	 * then returns the cached map. If the repository returns null, the query runs again on the
	 * next call.
	 */
	public Map<AdditionalFactDefinition, List<AdditionalFactInstance>> getAdditionalFactInstanceMap()
			throws Exception
	{
		if (_additionalFactInstanceMap == null)
		{
			AdditionalFactInstanceRepository additionalFactInstanceRepository = (AdditionalFactInstanceRepository)
					RepositoryFactory.getInstance().getEntityRepository(EntityType.AdditionalFactInstance.getValue());

			_additionalFactInstanceMap = additionalFactInstanceRepository.getAdditionalFactInstanceMap(
					EntityType.IncentiveComponentType.getValue(), _incentiveComponentTypeId,
					EntityType.IncentiveComponentDefinition.getValue(), _incentiveComponentDefinitionId);
		}

		return _additionalFactInstanceMap;
	}

	/**
	 * Attributes are defined on the component type, so its id serves as the attribute element id.
	 */
	@Override
	public Integer getAttributeEntityElementId()
			throws Exception
	{
		return _incentiveComponentTypeId;
	}

	@Override
	public Integer getAttributeEntityId()
			throws Exception
	{
		return EntityType.IncentiveComponentType.getValue();
	}

	/**
	 * Attribute values are stored against this definition's own id and entity.
	 */
	@Override
	public Integer getAttributeValueEntityElementId()
	{
		return _incentiveComponentDefinitionId;
	}

	@Override
	public Integer getAttributeValueEntityId()
	{
		return this.getEntity().getId();
	}

	public String getDescription()
	{
		return _description;
	}

	public Integer getIncentiveComponentDefinitionId()
	{
		return _incentiveComponentDefinitionId;
	}

	public void setIncentiveComponentDefinitionId(Integer incentiveComponentDefinitionId)
	{
		this._incentiveComponentDefinitionId = incentiveComponentDefinitionId;
	}

	/**
	 * Creates the repository with a null argument on first use and keeps it for the object's
	 * lifetime; the same instance also serves as the attribute support repository.
	 */
	public IncentiveComponentDefinitionRepository getIncentiveComponentDefinitionRepository()
			throws Exception
	{
		if (_incentiveComponentDefinitionRepository == null)
		{
			_incentiveComponentDefinitionRepository = new IncentiveComponentDefinitionRepository(null);
		}

		return _incentiveComponentDefinitionRepository;
	}

	public Integer getIncentiveComponentTypeId()
	{
		return _incentiveComponentTypeId;
	}

	public void setIncentiveComponentTypeId(Integer incentiveComponentTypeId)
	{
		this._incentiveComponentTypeId = incentiveComponentTypeId;
	}

	public Integer getIncentiveDefinitionId()
	{
		return _incentiveDefinitionId;
	}

	public void setIncentiveDefinitionId(Integer incentiveDefinitionId)
	{
		this._incentiveDefinitionId = incentiveDefinitionId;
	}

	/**
	 * Returns the no-measure type when no measure id has been set; otherwise maps the id through
	 * IncentiveMeasure.getType.
	 */
	public IncentiveMeasure getIncentiveMeasureType()
	{
		IncentiveMeasure result = IncentiveMeasure.IncentiveMeasureNoMeasure;

		if (_incentiveMeasureId != null)
		{
			result = IncentiveMeasure.getType(_incentiveMeasureId);
		}

		return result;
	}

	public Boolean getIsCalculatedFromHierarchy()
	{
		return _isCalculatedFromHierarchy;
	}

	public void setIsCalculatedFromHierarchy(Boolean isCalculatedFromHierarchy)
	{
		this._isCalculatedFromHierarchy = isCalculatedFromHierarchy;
	}

	public String getMeasureName()
	{
		return _measureName;
	}

	public void setMeasureName(String measureName)
	{
		this._measureName = measureName;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public Integer getParentIncentiveComponentDefinitionId()
	{
		return _parentIncentiveComponentDefinitionId;
	}

	public void setParentIncentiveComponentDefinitionId(Integer parentIncentiveComponentDefinitionId)
	{
		this._parentIncentiveComponentDefinitionId = parentIncentiveComponentDefinitionId;
	}

	public Integer getTargetTemplateId()
	{
		return _targetTemplateId;
	}

	public void setTargetTemplateId(Integer targetTemplateId)
	{
		this._targetTemplateId = targetTemplateId;
	}

	public Integer getTargetTemplateStructureLevelId()
	{
		return _targetTemplateStructureLevelId;
	}

	public void setTargetTemplateStructureLevelId(Integer targetTemplateStructureLevelId)
	{
		this._targetTemplateStructureLevelId = targetTemplateStructureLevelId;
	}

	public Rule getTransformedFormula()
	{
		return _transformedFormula;
	}

	public void setTransformedFormula(Rule transformedFormula)
	{
		this._transformedFormula = transformedFormula;
	}

	public void setIncentiveMeasureId(Integer incentiveMeasureId)
	{
		this._incentiveMeasureId = incentiveMeasureId;
	}

	@Override
	protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
	{
		return this.getIncentiveComponentDefinitionRepository();
	}
}
