/*
 * Memoizes repository lookups made while evaluating survey values: attribute values, the product
 * id of a catalog entry, the last survey id per default-value mode pair, ready survey ids, and
 * section entries. Each getter checks its map first, queries a repository only on a miss, and
 * stores the answer. Repositories are created lazily on first use. Cache keys cover only some of
 * the arguments, so a value cached under a key is returned for later calls whatever their other
 * arguments (client, linked entity, create date and so on). No method here clears or evicts
 * entries, so the maps live as long as the instance.
 */
package mobile.touch.domain.entity.survey;

import android.util.Pair;

import zallatia.common.Date;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.product.ProductCatalogEntryRepository;
import mobile.touch.repository.survey.SurveySectionEntryRepository;

public class SurveyInfoCache 
{
	/**
	 * Key is (featureAttributeId, entityElementId), in that order, mapped to the raw attribute
	 * value, which may be null.
	 */
	private Map<Pair<Integer, Integer>, Object> _attributeAttributeValueCache;
	
	/**
	 * Levels: (surveyDefinitionId, historical data usage) -> (section entry definition id, line
	 * entity element id or -1) -> entity id -> entity element id -> entries.
	 */
	private Map<Pair<Integer, TouchRuleOperatorSurveyValueHistoricalDataUsage>,Map<Pair<Integer, Integer>, Map<Integer, Map<Integer, List<SurveySectionEntry>>>>> _entriesCache;
	/**
	 * Key is (defaultValueModeId, defaultValuesUserModeId); the value may be null when the
	 * repository found no survey.
	 */
	private Map<Pair<Integer, Integer>, Integer> _lastSurveyIds;
	/**
	 * Ready survey ids keyed by (surveyDefinitionId, historical data usage) only.
	 */
	private Map<Pair<Integer, TouchRuleOperatorSurveyValueHistoricalDataUsage>, List<Integer>> _lockedCurrentSurveyIdsCache;
	private Map<Integer, Integer> _productCatalogEntryToProductIdMap;
	private AttributeValueRepository _attributeValueRepository;
	private ProductCatalogEntryRepository _productCatalogEntryRepository;
	private SurveySectionEntryRepository _surveySectionEntryRepository;
	
	public SurveyInfoCache()
	{
		_attributeAttributeValueCache = new LinkedHashMap<Pair<Integer,Integer>, Object>();
		_entriesCache =  new LinkedHashMap<Pair<Integer,TouchRuleOperatorSurveyValueHistoricalDataUsage>,Map<Pair<Integer, Integer>, Map<Integer, Map<Integer, List<SurveySectionEntry>>>>>();
		_lastSurveyIds = new LinkedHashMap<Pair<Integer,Integer>, Integer>();
		_lockedCurrentSurveyIdsCache = new LinkedHashMap<Pair<Integer,TouchRuleOperatorSurveyValueHistoricalDataUsage>,List<Integer>>();
		_productCatalogEntryToProductIdMap = new LinkedHashMap<Integer, Integer>();
	}
	
	/**
	 * containsKey rather than a null check lets a null attribute value be cached, so a missing
	 * value is not queried again.
	 */
	public Object getAttributeAttributeValue(Integer entityElementId, Integer featureAttributeId) throws Exception
	{
		if (_attributeValueRepository == null)
		{
			_attributeValueRepository = (AttributeValueRepository)
					RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
		}
		
		// The pair puts featureAttributeId first even though the method takes entityElementId
		// first.
		Pair<Integer, Integer> key = Pair.create(featureAttributeId, entityElementId);
		
		Object value;
		if (_attributeAttributeValueCache.containsKey(key))
		{
			value = _attributeAttributeValueCache.get(key);
		}
		else
		{
			value = _attributeValueRepository.getAttributeEntryAttributeValue(entityElementId, featureAttributeId);
			_attributeAttributeValueCache.put(key, value);
		}
		
		return value;
	}
	
	/**
	 * Returns 0 unless the survey is present and not done, both mode ids are non-null, and the
	 * default value mode is not 1. Example: modes (2, 3) query the repository once; a later call
	 * with (2, 3) reuses that id even for another survey definition.
	 */
	public Integer getLastSurveyId(
			Integer surveyDefinitionId, 
			Date createDate,
			Integer clientPartyRoleId, 
			Integer linkedEntityId, 
			Integer linkedEntityElementId, 
			Integer concernsEntityId, 
			Integer concernsEntityElementId,
			Survey survey, 
			Integer defaultValueModeId, 
			Integer defaultValuesUserModeId) throws Exception
	{
		Integer result = 0;
		
		if (survey != null
				&& !survey.isDoneSurvey()
				&& defaultValueModeId != null
				&& defaultValuesUserModeId != null
				&& !defaultValueModeId.equals(1))
		{
			Pair<Integer, Integer> key = new Pair<Integer, Integer>(defaultValueModeId, defaultValuesUserModeId);
			
			if (!_lastSurveyIds.containsKey(key))
			{
				Integer lastSurveyId = getSurveySectionEntryRepository()
						.getLastSurveyId(
								surveyDefinitionId, 
								clientPartyRoleId, 
								linkedEntityId, 
								linkedEntityElementId, 
								concernsEntityId, 
								concernsEntityElementId, 
								survey.getId(), 
								createDate,
								defaultValueModeId, 
								defaultValuesUserModeId);
				
				_lastSurveyIds.put(key, lastSurveyId);
			}
			
			// A null id from the repository is cached as null and reported as 0.
			Integer surveyId = _lastSurveyIds.get(key);
			if (surveyId != null)
			{
				result = surveyId;
			}
		}
		
		return result;
	}
	
	/**
	 * A null catalog entry id returns null without a lookup. A null product id from the repository
	 * is stored, but it reads back as a miss, so that entry is queried again on the next call.
	 */
	public Integer getProductId(Integer productCatalogEntryId) throws Exception
	{
		Integer productId = null;
		
		if(productCatalogEntryId != null)
		{
			productId = _productCatalogEntryToProductIdMap.get(productCatalogEntryId);
			if(productId == null)
			{
				productId = getProductCatalogEntryRepository().getProductId(productCatalogEntryId);
				_productCatalogEntryToProductIdMap.put(productCatalogEntryId, productId);
			}
		}
		
		return productId;
	}
	
	/**
	 * Looks up the cached nested map for this definition, usage, entry definition and line, and
	 * fetches it on a miss. It then picks the entries for entityId and entityElementId, returning
	 * a new list that callers may change.
	 */
	public List<SurveySectionEntry> getSurveyValue(
			Integer surveyDefinitionId,
			Integer surveySectionEntryDefinitionId,
			Date createDate,
			Integer clientPartyRoleId, 
			Integer linkedEntityId, 
			Integer linkedEntityElementId, 
			Integer concernsEntityId, 
			Integer concernsEntityElementId, 
			Integer surveyId, 
			Integer entityId,
			Integer entityElementId,
			TouchRuleOperatorSurveyValueHistoricalDataUsage historicalDataUsage,
			Integer lineEntityElementId,
			Integer creatorPartyRoleId) throws Exception
	{
		List<SurveySectionEntry> result = new ArrayList<SurveySectionEntry>();
		Map<Integer, Map<Integer, List<SurveySectionEntry>>> surveyValues = null;
		Pair<Integer, Integer> key;
		
		// A null line entity element id becomes -1, so lines without an element share one key.
		key = new Pair<Integer, Integer>(surveySectionEntryDefinitionId, (lineEntityElementId == null ? -1 : lineEntityElementId.intValue()));
		Pair<Integer, TouchRuleOperatorSurveyValueHistoricalDataUsage> primaryKey = Pair.create(surveyDefinitionId, historicalDataUsage);
		
		Map<Pair<Integer, Integer>, Map<Integer, Map<Integer,List<SurveySectionEntry>>>> valuesFromCache = _entriesCache.get(primaryKey);
		if(valuesFromCache != null)
		{
			surveyValues = valuesFromCache.get(key);
		}
		
		// If there are no ready survey ids, nothing is fetched or cached for this key and the
		// result is empty. The id list itself is still cached by getLockedCurrentSurveyIds, so the
		// repository is not asked for it again.
		if(surveyValues == null)
		{
			List<Integer> surveyIds = getLockedCurrentSurveyIds(
					surveyDefinitionId, createDate, clientPartyRoleId, 
					linkedEntityId, linkedEntityElementId, concernsEntityId, 
					concernsEntityElementId, surveyId, 
					historicalDataUsage, creatorPartyRoleId);
			
			if(surveyIds != null && !surveyIds.isEmpty())
			{
				SurveySectionEntryRepository surveySectionEntryRepository = getSurveySectionEntryRepository();
				
				surveyValues = surveySectionEntryRepository.getSurveyValue(
						surveyIds, surveySectionEntryDefinitionId, lineEntityElementId, surveyDefinitionId);
				
				Map<Pair<Integer, Integer>, Map<Integer, Map<Integer,List<SurveySectionEntry>>>> cachedValues =
						_entriesCache.get(primaryKey);
				
				if(cachedValues == null)
				{
					cachedValues = new HashMap<Pair<Integer, Integer>, Map<Integer, Map<Integer,List<SurveySectionEntry>>>>();
					_entriesCache.put(primaryKey, cachedValues);
				}
				
				cachedValues.put(key, surveyValues);
			}
		}
		
		if(surveyValues != null)
		{	
			Map<Integer, List<SurveySectionEntry>> values = surveyValues.get(entityId);
			if(values != null)
			{
				List<SurveySectionEntry> entries = values.get(entityElementId);
				if(entries != null)
				{
					result.addAll(entries);
				}
			}
			else
			{
				// Fallback when entityId is absent: if exactly one entity is present, all of its
				// entries are returned whatever entityElementId is. Example: {5: {10: [a], 11:
				// [b]}} with entityId 7 gives [a, b]; with two entities present it gives an empty
				// list.
				if(surveyValues.size() == 1)
				{
					for(List<SurveySectionEntry> entries : surveyValues.values().iterator().next().values())
					{
						if(entries != null)
						{
							result.addAll(entries);
						}
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * The cache key ignores every argument except surveyDefinitionId and historicalDataUsage. The
	 * first call's client, linked and concerned entities, survey and creator therefore decide the
	 * ids for all later calls with that key, and a null result is cached too.
	 */
	private List<Integer> getLockedCurrentSurveyIds(
			Integer surveyDefinitionId, Date createDate, Integer clientPartyRoleId, Integer linkedEntityId, 
			Integer linkedEntityElementId, Integer concernsEntityId, Integer concernsEntityElementId, 
			Integer surveyId, TouchRuleOperatorSurveyValueHistoricalDataUsage historicalDataUsage,
			Integer creatorPartyRoleId) throws Exception
	{
		Pair<Integer, TouchRuleOperatorSurveyValueHistoricalDataUsage> key = Pair.create(surveyDefinitionId, historicalDataUsage);
		
		if(!_lockedCurrentSurveyIdsCache.containsKey(key))
		{
			SurveySectionEntryRepository surveySectionEntryRepository = getSurveySectionEntryRepository();
			
			List<Integer> surveyIds = surveySectionEntryRepository.getReadySurveyIds(
					surveyDefinitionId, clientPartyRoleId, linkedEntityId, linkedEntityElementId, 
					concernsEntityId, concernsEntityElementId, surveyId, historicalDataUsage, creatorPartyRoleId);
			
			_lockedCurrentSurveyIdsCache.put(key, surveyIds);
		}
		
		return _lockedCurrentSurveyIdsCache.get(key);
	}
	
	/**
	 * Created once with a null constructor argument and reused for every later product lookup.
	 */
	private ProductCatalogEntryRepository getProductCatalogEntryRepository() throws Exception
	{
		if (_productCatalogEntryRepository == null)
		{
			_productCatalogEntryRepository =
					new ProductCatalogEntryRepository(null);
		}
		
		return _productCatalogEntryRepository;
	}
	
	/**
	 * Shared by getLastSurveyId, getSurveyValue and getLockedCurrentSurveyIds; created on the
	 * first call that needs it.
	 */
	private SurveySectionEntryRepository getSurveySectionEntryRepository() throws Exception
	{
		if (_surveySectionEntryRepository == null)
		{
			_surveySectionEntryRepository = new SurveySectionEntryRepository(null);
		}
		
		return _surveySectionEntryRepository;
	}
	
}
