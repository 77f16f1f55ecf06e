/*
 * Entity element linking a promotion type to an activity type available for it, carrying its
 * default dating, budget and removal-rule settings. Values arrive through the constructor and are
 * read afterwards through getters. Two static lookups exist: one by the row's own id through the
 * shared entity finder, and one by category, activity type and promotion type through a
 * repository.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeAvailableActivityTypeRepository;

public class ConsumerPromotionTypeAvailableActivityType extends TouchEntityElement
{	
	/**
	 * Shared descriptor handed to the superclass and used as the target entity in find.
	 */
	private static final Entity _entity = EntityType.ConsumerPromotionTypeAvailableActivityType.getEntity();

	private final Integer _consumerPromotionTypeAvailableActivityTypeId;
	private final Integer _consumerPromotionTypeId;
	private final Integer _consumerPromotionActivityTypeId;
	private final boolean _fixedDate;
	/**
	 * Boxed Integers, so a null passed to the constructor is kept and returned by the getters;
	 * callers that unbox them must check for null first.
	 */
	private final Integer _defaultStartDateShift;
	private final Integer _defaultDuration;
	
	private boolean _includeInBudget;
	private final boolean _isDefaultInDefinition;
	private final Integer _defaultRemovalAllowedRuleSetId;
	private final Integer _consumerPromotionActivityCategoryId;
	
	/**
	 * Takes all ten values positionally; several are Integers of the same type, so swapping ids in
	 * a call compiles without error. The three boolean parameters are primitive, so passing a null
	 * Boolean fails on unboxing at the call site.
	 */
	public ConsumerPromotionTypeAvailableActivityType(Integer consumerPromotionTypeAvailableActivityTypeId, Integer consumerPromotionTypeId, Integer consumerPromotionActivityTypeId, boolean fixedDate, Integer defaultStartDateShift, Integer defaultDuration, boolean includeInBudget, boolean isDefaultInDefinition, Integer defaultRemovalAllowedRuleSetId, Integer consumerPromotionActivityCategoryId)
	{
		super(_entity);
		
		_consumerPromotionTypeAvailableActivityTypeId = consumerPromotionTypeAvailableActivityTypeId;
		_consumerPromotionTypeId = consumerPromotionTypeId;
		_consumerPromotionActivityTypeId = consumerPromotionActivityTypeId;
		_fixedDate = fixedDate;
		_defaultStartDateShift = defaultStartDateShift;
		_defaultDuration = defaultDuration;
		_includeInBudget = includeInBudget;
		_isDefaultInDefinition = isDefaultInDefinition;
		_defaultRemovalAllowedRuleSetId = defaultRemovalAllowedRuleSetId;
		_consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
	}
	
	public static ConsumerPromotionTypeAvailableActivityType find(int consumerPromotionTypeAvailableActivityTypeId) 
			throws Exception
	{
		// Primary-key lookup through the entity finder; the returned element is cast to this
		// class.
		EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionTypeAvailableActivityTypeId", consumerPromotionTypeAvailableActivityTypeId);
		return (ConsumerPromotionTypeAvailableActivityType) EntityElementFinder.find(entityIdentity, _entity);
	}
	
	public static ConsumerPromotionTypeAvailableActivityType find(Integer consumerPromotionActivityCategoryId, Integer consumerPromotionActivityTypeId, Integer consumerPromotionTypeId) 
			throws Exception
	{
		// A new repository is built on each call; the arguments are passed on in the same order,
		// category first, then activity type, then promotion type, and the repository's result is
		// returned as is.
		ConsumerPromotionTypeAvailableActivityTypeRepository _consumerPromotionTypeAvailableActivityTypeRepository = new ConsumerPromotionTypeAvailableActivityTypeRepository(null);
		return _consumerPromotionTypeAvailableActivityTypeRepository.findConsumerPromotionTypeAvailableActivityType(consumerPromotionActivityCategoryId, consumerPromotionActivityTypeId, consumerPromotionTypeId);
	}
	
	public Integer getConsumerPromotionActivityCategoryId()
	{
		return _consumerPromotionActivityCategoryId;
	}

	public Integer getConsumerPromotionActivityTypeId()
	{
		return _consumerPromotionActivityTypeId;
	}

	public Integer getConsumerPromotionTypeAvailableActivityTypeId()
	{
		return _consumerPromotionTypeAvailableActivityTypeId;
	}

	public Integer getConsumerPromotionTypeId()
	{
		return _consumerPromotionTypeId;
	}
	
	public Integer getDefaultDuration()
	{
		return _defaultDuration;
	}

	public Integer getDefaultRemovalAllowedRuleSetId()
	{
		return _defaultRemovalAllowedRuleSetId;
	}

	public Integer getDefaultStartDateShift()
	{
		return _defaultStartDateShift;
	}

	public boolean isDefaultInDefinition()
	{
		return _isDefaultInDefinition;
	}
	
	public boolean isFixedDate()
	{
		return _fixedDate;
	}
	
	public boolean isIncludeInBudget()
	{
		return _includeInBudget;
	}
}
