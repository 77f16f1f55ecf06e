package mobile.touch.repository.addresscollection;

import android.annotation.SuppressLint;

import zallatia.common.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressCollectionDefinition;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItemDefinition;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;

import neon.core.rules.RulesManager;

/**
 * The Map<Integer, ...> in hasAnyAddressesToCollect triggers the lint hint that suggests
 * SparseArray.
 */
@SuppressLint("UseSparseArrays")
public class AddressCollectionService
{
	private final IAddressCollectionSupport _addressCollectionSupportObject;
	private final AddressCollectionRepository _addressCollectionRepository;

	public AddressCollectionService(
			IAddressCollectionSupport addressCollectionSupportObject)
	{
		_addressCollectionSupportObject = addressCollectionSupportObject;

		// If creating the repository fails, the exception goes to ExceptionHandler. The
		// constructor does not throw, and the field stays null.
		AddressCollectionRepository repository = null;
		try
		{
			repository = new AddressCollectionRepository(null);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}

		_addressCollectionRepository = repository;
	}

	/**
	 * Get List of AddressCollection assigned to entity within current entity
	 * element that supports addressCollections.
	 * <p/>
	 * Method loads all AddressCollections with their items.
	 *
	 * @return list of AddressCollection.
	 * @throws Exception
	 *             Exception when reading collections.
	 */
	public List<AddressCollection> getAddressCollections()
			throws Exception
	{
		List<AddressCollection> addressCollections = new ArrayList<>();

		// With no support object, the result is an empty list and no query runs.
		if (_addressCollectionSupportObject != null)
		{
			addressCollections.addAll(_addressCollectionRepository.getAddressCollectionsWithItems(_addressCollectionSupportObject));
		}

		return addressCollections;
	}

	/**
	 * Verify if current state of document has any address to be collected from
	 * customer. Method iterates over all assigned address collection
	 * definitions and checks the availability rule of their items. If any
	 * item's rule is fulfilled method will return true, otherwise false.
	 *
	 * @return <b>true</b> if any addresses collection is required in current
	 *         state of document, otherwise <b>false</b>
	 * @throws Exception
	 *             Exception when reading definitions or calculating rules.
	 */
	public boolean hasAnyAddressesToCollect()
			throws Exception
	{
		boolean result = false;
		RulesManager rulesManager = RulesManager.getInstance();

		AddressCollectionAssignmentRepository addressCollectionAssignmentRepository = new AddressCollectionAssignmentRepository(
				null);
		Map<Integer, AddressCollectionDefinition> addressCollectionDefinitions = addressCollectionAssignmentRepository.getAssignedAddressColletionDefinitions(_addressCollectionSupportObject);
		AddressCollectionItemDefinitionRepository addressColItemDefRepository = new AddressCollectionItemDefinitionRepository(
				null);

		Set<Integer> addressCollectionDefinitionIds = addressCollectionDefinitions.keySet();
		Iterator<Integer> iterator = addressCollectionDefinitionIds.iterator();

		// Both loops stop as soon as one rule evaluates true. The result is therefore true exactly
		// when some item definition's availability rule holds.
		while (iterator.hasNext() && !result)
		{
			Integer addressCollectionDefinitionId = iterator.next();

			List<AddressCollectionItemDefinition> items = addressColItemDefRepository.getAddressCollectionItemDefinitions(addressCollectionDefinitionId);
			Iterator<AddressCollectionItemDefinition> itemsIterator = items.iterator();

			while (itemsIterator.hasNext() && !result)
			{
				AddressCollectionItemDefinition itemDefinition = itemsIterator.next();

				Integer availabiltyRuleSetId = itemDefinition.getAvailabilityRuleSetId();
				// Item definitions without an availability rule set never make addresses required.
				if (availabiltyRuleSetId != null)
				{
					result = rulesManager.calculateFromRule(availabiltyRuleSetId,
							false,
							_addressCollectionSupportObject);
				}

			}
		}

		return result;
	}
}
