/*
 * Collects distribution history fact definition ids together with the value type id the repository
 * reports for each. The two are kept as two lists aligned by index.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.TouchEntityElement;
import mobile.touch.repository.DistributionHistoryFactDefinitionRepository;

public class DistributionHistoryFactDefinitionList extends TouchEntityElement {

	/**
	 * Entry i here pairs with entry i of _unitMarkersForProduct.
	 */
	private List<Integer> _distributionHistoryFactDefinitionIdList = new ArrayList<Integer>();
	private List<Integer>  _unitMarkersForProduct = new ArrayList<Integer>();
	
	public DistributionHistoryFactDefinitionList(Entity entity) {
		super(entity);
	}

	/**
	 * The value type is looked up before either add, so if the repository throws, neither list
	 * grows and the pairing holds.
	 */
	public void addDefinitionData(Integer distributionHistoryFactDefinitionId) throws Exception {
		DistributionHistoryFactDefinitionRepository factDefinitionRepository = new DistributionHistoryFactDefinitionRepository(null);
		Integer valueTypeId  = factDefinitionRepository.findDistributionHistoryValueTypeId(distributionHistoryFactDefinitionId);
		
		_distributionHistoryFactDefinitionIdList.add(distributionHistoryFactDefinitionId);
		_unitMarkersForProduct.add(valueTypeId);
	}

	/**
	 * Returns the live list, not a copy. Changing it without the marker list breaks the index
	 * pairing.
	 */
	public List<Integer> getDistributionHistoryFactDefinitionIdList() {
		return _distributionHistoryFactDefinitionIdList;
	}

	public List<Integer> getUnitMarkerList() {
		return _unitMarkersForProduct;
	}

	public int size() {
		return _distributionHistoryFactDefinitionIdList.size();
	}
	
}
