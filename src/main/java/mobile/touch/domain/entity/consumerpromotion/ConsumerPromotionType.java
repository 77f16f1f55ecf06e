/*
 * Entity element describing a consumer promotion type: scalar settings are filled through setters,
 * and three values are loaded lazily on first read. The role definitions and the document
 * derivation definitions come from repositories keyed by the type id. The visibility day count
 * comes from an application parameter scoped to that id, with 0 as the fallback. Each lazy value
 * is cached in its field, so the type id must be set before the first read, and later id changes
 * do not reload anything. existsConsumerPromotionRoleType reads the role definitions through their
 * getter, so it may trigger the first load.
 */
package mobile.touch.domain.entity.consumerpromotion;

import android.support.annotation.NonNull;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleDefinitionRepository;
import mobile.touch.repository.document.DocumentDerivationDefinitionRepository;

public class ConsumerPromotionType extends TouchEntityElement
{
	/**
	 * Shared descriptor passed to the superclass and to find, so every instance belongs to the
	 * same entity.
	 */
	private static final Entity _entity = EntityType.ConsumerPromotionType.getEntity();

	private Integer _consumerPromotionClassificationDefinitionId;

	/**
	 * Stays null until the first read fills it; while it is null, each read queries the repository
	 * again.
	 */
	private List<ConsumerPromotionRoleDefinition> _consumerPromotionRoleDefinitions;

	private Integer _consumerPromotionScopeUpdateModeId;
	private Integer _consumerPromotionTypeId;
	private String _description;

	private List<DocumentDerivationDefinition> _documentDerivationDefinitionCollection;

	private Integer _initializationMethod;
	private Boolean _isApproved;
	private Integer _localPromotionActionDefinitionAvailabilityId;
	private String _localPromotionName;
	private Integer _localPromotionStatusWorkflowDefinitionId;
	private String _name;
	private Integer _numberDaysVisibilityEndedPromotion;
	private Integer _showDaysBeforeStart;
	private Integer _statusWorkflowDefinitionId;

	public ConsumerPromotionType()
	{
		super(_entity);
	}

	public static ConsumerPromotionType find(int id)
		throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionTypeId", id);
		// Looks the row up by the ConsumerPromotionTypeId key and casts the result; a null result
		// passes through the cast unchanged.
		ConsumerPromotionType result = (ConsumerPromotionType) EntityElementFinder
			.find(entityIdentity, _entity);

		return result;
	}


	/**
	 * Sprawdzenie czy dla danego typu roli akcji promocji istnieje rekord
	 * zdefiniowany jako wielokrotny.
	 */
	public boolean existsConsumerPromotionRoleType(Integer consumerPromotionRoleTypeId)
		throws Exception
	{
		// Starts false, so an empty definition list, or one with no matching Many entry, yields
		// false. Example: for definitions (type 3, other multiplicity) and (type 3, Many) with
		// argument 3, the first is skipped, the second sets true and the loop stops.
		boolean result = false;

		// Goes through the getter rather than the field, so the definitions are loaded on first
		// use.
		for (ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition : this.getConsumerPromotionRoleDefinitions())
		{
			// Both conditions must hold on the same definition; a matching type with another
			// multiplicity does not end the search.
			if (consumerPromotionRoleDefinition.getConsumerPromotionRoleTypeId()
				.compareTo(consumerPromotionRoleTypeId) == 0)
			{
				if (consumerPromotionRoleDefinition.getConsumerPromotionRoleMultiplicity()
					.equals(ConsumerPromotionRoleMultiplicity.Many))
				{
					result = true;

					// The first hit settles the answer, so the remaining definitions are not
					// examined.
					break;
				}
			}
		}

		return result;
	}


	public Integer getConsumerPromotionClassificationDefinitionId()
	{
		return _consumerPromotionClassificationDefinitionId;
	}


	public void setConsumerPromotionClassificationDefinitionId(Integer consumerPromotionClassificationDefinitionId)
	{
		_consumerPromotionClassificationDefinitionId = consumerPromotionClassificationDefinitionId;
	}

	public List<ConsumerPromotionRoleDefinition> getConsumerPromotionRoleDefinitions()
		throws Exception
	{
		// Loaded once per instance using the current _consumerPromotionTypeId; set that id first,
		// because a later change keeps the cached list.
		if (_consumerPromotionRoleDefinitions == null)
		{
			ConsumerPromotionRoleDefinitionRepository repository = new ConsumerPromotionRoleDefinitionRepository(null);
			_consumerPromotionRoleDefinitions = repository.getConsumerPromotionRoleDefinitions(_consumerPromotionTypeId);
		}

		return _consumerPromotionRoleDefinitions;
	}

	public Integer getConsumerPromotionScopeUpdateModeId()
	{
		return _consumerPromotionScopeUpdateModeId;
	}


	public void setConsumerPromotionScopeUpdateModeId(Integer consumerPromotionScopeUpdateModeId)
	{
		_consumerPromotionScopeUpdateModeId = consumerPromotionScopeUpdateModeId;
	}


	public Integer getConsumerPromotionTypeId()
	{
		return _consumerPromotionTypeId;
	}


	public void setConsumerPromotionTypeId(Integer consumerPromotionTypeId)
	{
		_consumerPromotionTypeId = consumerPromotionTypeId;
	}


	public String getDescription()
	{
		return _description;
	}


	public void setDescription(String description)
	{
		_description = description;
	}


	/**
	 * The annotation only declares the contract to callers and tools; the value returned is
	 * whatever the repository's findAll produced.
	 */
	@NonNull
	public List<DocumentDerivationDefinition> getDocumentDerivationDefinitionCollection()
		throws Exception
	{
		if (_documentDerivationDefinitionCollection == null)
		{
			DocumentDerivationDefinitionRepository repository = new DocumentDerivationDefinitionRepository(null);
			// Queries by the ConsumerPromotionType entity value together with this type's id, and
			// is cached like the role definitions, so the id must be set before the first call.
			_documentDerivationDefinitionCollection = repository.findAll(EntityType.ConsumerPromotionType.getValue(), _consumerPromotionTypeId);
		}

		return _documentDerivationDefinitionCollection;
	}


	public Integer getInitializationMethod()
	{
		return _initializationMethod;
	}


	public void setInitializationMethod(Integer initializationMethod)
	{
		_initializationMethod = initializationMethod;
	}


	public Boolean getIsApproved()
	{
		return _isApproved;
	}


	public void setIsApproved(Boolean isApproved)
	{
		_isApproved = isApproved;
	}


	public Integer getLocalPromotionActionDefinitionAvailabilityId()
	{
		return _localPromotionActionDefinitionAvailabilityId;
	}


	public void setLocalPromotionActionDefinitionAvailabilityId(Integer localPromotionActionDefinitionAvailabilityId)
	{
		_localPromotionActionDefinitionAvailabilityId = localPromotionActionDefinitionAvailabilityId;
	}


	public String getLocalPromotionName()
	{
		return _localPromotionName;
	}


	public void setLocalPromotionName(String localPromotionName)
	{
		_localPromotionName = localPromotionName;
	}


	public Integer getLocalPromotionStatusWorkflowDefinitionId()
	{
		return _localPromotionStatusWorkflowDefinitionId;
	}


	public void setLocalPromotionStatusWorkflowDefinitionId(Integer localPromotionStatusWorkflowDefinitionId)
	{
		_localPromotionStatusWorkflowDefinitionId = localPromotionStatusWorkflowDefinitionId;
	}


	public String getName()
	{
		return _name;
	}


	public void setName(String name)
	{
		_name = name;
	}


	public Integer getNumberDaysVisibilityEndedPromotion()
		throws Exception
	{
		// Cached after the first read: if the parameter holds 7, every later call returns 7
		// without another lookup, and the fallback 0 is cached the same way.
		if (_numberDaysVisibilityEndedPromotion == null)
		{
			// Parametr 174: liczba dni widoczności promocji po jej zakończeniu.
			IAppParameterValue parameterValue = AppParameterValueManager.getInstance()
				.getAppParameterValue(Integer.valueOf(174), _consumerPromotionTypeId);

			// Both checks are needed: a missing parameter and a parameter present without a value
			// each fall through to the default.
			if (parameterValue != null && parameterValue.hasValue())
			{
				_numberDaysVisibilityEndedPromotion = parameterValue.getValueAsInt();
			}
			else
			{
				// Domyślnie zakładamy, aby promocja nie była pokazywana po zakończeniu.
				_numberDaysVisibilityEndedPromotion = 0;
			}
		}

		return _numberDaysVisibilityEndedPromotion;
	}


	public Integer getShowDaysBeforeStart()
	{
		return _showDaysBeforeStart;
	}


	public void setShowDaysBeforeStart(Integer showDaysBeforeStart)
	{
		_showDaysBeforeStart = showDaysBeforeStart;
	}

	public Integer getStatusWorkflowDefinitionId()
	{
		return _statusWorkflowDefinitionId;
	}

	public void setStatusWorkflowDefinitionId(Integer statusWorkflowDefinitionId)
	{
		_statusWorkflowDefinitionId = statusWorkflowDefinitionId;
	}
}
