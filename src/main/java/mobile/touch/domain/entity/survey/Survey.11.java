package mobile.touch.domain.entity.survey;
import android.util.Pair;
import zallatia.common.print.IPrintSupport;
import zallatia.common.validation.Binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionType;
import mobile.touch.repository.survey.SurveyRepository;

import neon.core.component.AttributeType;
import neon.core.expressions.ExpressionOperand;

public class Survey extends AttributeSupportBaseEntityElement implements IActivityExecution, ISignatureSupport, IAddressCollectionSupport, IPrintSupport
{
	/**
	 * Outer key is the source. Inner key is the feature entity id and feature element id, mapped
	 * to an entry or a value.
	 */
	private final Map<SurveySynchronizationSource, Map<Pair<Integer, Integer>, Object>> _outSynchronizationDirections = new HashMap<SurveySynchronizationSource, Map<Pair<Integer, Integer>, Object>>();

	/**
	 * Target id mapped to feature entity element id mapped to the collection of objects for that
	 * pair.
	 */
	private final Map<Integer, Map<Integer, SurveySynchronizationObjectCollection>> _outSynchronizationObjects = new HashMap<Integer, Map<Integer, SurveySynchronizationObjectCollection>>();

	private final List<SurveyPage> _surveyPageCollection = new ArrayList<SurveyPage>();

	private Integer _linkedEntityId;

	private Integer _linkedEntityElementId;

	private Map<Integer, Map<Integer, Integer>> _synchronizationObjectSourceMap = new HashMap<Integer, Map<Integer, Integer>>(); // [SYNCHRONIZATION_TARGET_ID, [SYNCHRONIZATION_FEATURE_ENTITY_ELEMENT_ID, SURVEY_PAGE_DEFINITION_ID]]

	private ConsumerPromotion _linkedConsumerPromotion;

	private Integer _totalTimeSpent;

	private void synchronizeObjectsOutsideSurvey() throws Exception
	{
		// This clearing runs before the early return, so a survey not linked to a consumer
		// promotion ends with empty structures.
		clearSynchronizedObjectsStructures();
		if ((_linkedEntityId == null) || _linkedEntityId != EntityType.ConsumerPromotion.getValue())
		{
			return; // Only ConsumerPromotion linked entities are supported
		}

		if (_linkedConsumerPromotion == null)
		{
			// The promotion is looked up only while it is still null and is then reused on later
			// runs.
			_linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
		}

		for (SurveyPage surveyPage : _surveyPageCollection)
		{
			this.synchronizeObjectsOutsideSurveyForPage(surveyPage);
		}

		// The repository is called only when at least one section reached the collection step.
		if (!_outSynchronizationObjects.isEmpty())
		{
			SurveyRepository surveyRepository = this.getSurveyRepository();
			surveyRepository.saveSynchronizedObjects(_linkedConsumerPromotion, _outSynchronizationObjects);
		}
	}

	private void synchronizeObjectsOutsideSurveyForPage(SurveyPage page) throws Exception
	{
		for (SurveySection surveySection : page.getSurveySection())
		{
			this.synchronizeObjectsOutsideSurveyForSection(surveySection, page.getSurveyPageDefinitionId());
		}
	}

	private void synchronizeObjectsOutsideSurveyForSection(SurveySection section, int surveyPageDefinitionId) throws Exception
	{
		SurveySectionLineDefinition lineDefinition = section.getLineDefinition();

		if (lineDefinition == null)
		{
			return;
		}

		Integer synchronizationFeatureEntityId = lineDefinition.getObjectSynchronizationFeatureEntityId();
		Integer synchronizationFeatureEntityElementId = lineDefinition.getObjectSynchronizationFeatureEntityElementId();

		if ((_linkedEntityId == EntityType.ConsumerPromotion.getValue()) && (_linkedConsumerPromotion != null) && (synchronizationFeatureEntityId != null) && (synchronizationFeatureEntityElementId != null) && section.isObjectSynchronizationRuleValid())
		{
			ConsumerPromotionType consumerPromotionType = _linkedConsumerPromotion.getConsumerPromotionType();
			Integer synchronizationTargetId = lineDefinition.getSurveyObjectSynchronizationTargetId();

			//Jesli wybrano inny typ obiektu niz w specyfikacji

			if (!this.checkTypeForObjectSynchronizationFeatureEntityId(synchronizationFeatureEntityId, synchronizationFeatureEntityElementId, consumerPromotionType))
			{
				return;
			}

			boolean addObject = true;

			// Without a formula the section is always added. A formula whose result is null or not
			// of type Value or YesNo counts as false, so the section is removed instead.
			String synchFormula = lineDefinition.getObjectSynchronizationTransformedFormula();
			if (synchFormula != null && !synchFormula.isEmpty())
			{
				SurveyFormula surveyFormula = SurveyFormula.create(synchFormula);
				surveyFormula.initialize();
				SurveyElementKey surveySectionKey = SurveyElementKey.getKey(section);
				EntryCollection entryCollection = new EntryCollection();
				entryCollection.put(section.getSurveySectionEntry());

				ExpressionOperand operand = surveyFormula.evaluateExpression(this, entryCollection, surveySectionKey);

				if ((operand != null) && ((operand.getValueType() == AttributeType.Value) || (operand.getValueType() == AttributeType.YesNo)))
				{
					addObject = operand.getResultAsBoolean();
				}
				else
				{
					addObject = false;
				}
			}

			Map<Integer, SurveySynchronizationObjectCollection> synchronizationObjectCollectionMap = _outSynchronizationObjects.get(synchronizationTargetId);

			if (synchronizationObjectCollectionMap == null)
			{
				synchronizationObjectCollectionMap = new HashMap<Integer, SurveySynchronizationObjectCollection>();
				_outSynchronizationObjects.put(synchronizationTargetId, synchronizationObjectCollectionMap);
			}

			SurveySynchronizationObjectCollection surveySynchronizationObjectCollection = synchronizationObjectCollectionMap.get(synchronizationFeatureEntityElementId);

			if (surveySynchronizationObjectCollection == null)
			{
				surveySynchronizationObjectCollection = new SurveySynchronizationObjectCollection();
				synchronizationObjectCollectionMap.put(synchronizationFeatureEntityElementId, surveySynchronizationObjectCollection);
			}

			Map<Integer, Integer> featureForPageMap = _synchronizationObjectSourceMap.get(synchronizationTargetId);
			if (featureForPageMap == null)
			{
				featureForPageMap = new HashMap<Integer, Integer>();
				_synchronizationObjectSourceMap.put(synchronizationTargetId, featureForPageMap);
			}

			// The put records this page as the latest source for the target and feature pair and
			// returns the page that held it before, so the last page to reach a pair wins.
			Integer lastSurveyPageDefinitionId = featureForPageMap.put(synchronizationFeatureEntityElementId, surveyPageDefinitionId);

			if (lastSurveyPageDefinitionId != null && !lastSurveyPageDefinitionId.equals(surveyPageDefinitionId))
			{
				// Object are coming from different page so just remove whatever was added from other pages
				synchronizationObjectCollectionMap.clear();
			}

			if (addObject)
			{
				boolean targetValid = true;
				boolean addMany = false;

				// Object categories depend on canSynchronize. Activity categories are added with
				// addMany only for line mode 18. Any other feature type is added with addMany
				// false.
				if (synchronizationFeatureEntityId == EntityType.ConsumerPromotionObjectCategory.getValue())
				{
					targetValid = this.canSynchronize(section);
				}
				else if (synchronizationFeatureEntityId == EntityType.ConsumerPromotionActivityCategory.getValue())
				{
					if (lineDefinition.getSurveySectionLineModeId() == 18)
					{
						addMany = true;
					}
					else
					{
						addMany = false;
					}
				}

				if (targetValid)
				{
					surveySynchronizationObjectCollection.addSurveySynchronizeObject(section.getEntityId(), section.getEntityElementId(), addMany, section);
				}
			}
			else
			{
				// Remove synchronization object for the section if any
				surveySynchronizationObjectCollection.removeSurveySynchronizeObject(section.getEntityId(), section.getEntityElementId(), section);
			}
		}
	}

	/**
	 * Przeksztalca wartosci w sekcjach ankiety do mapy
	 * @throws Exception
	 */

	private void synchronizeOutsideSurvey() throws Exception
	{
		// Objects are synchronized first. When that step has already loaded the promotion, the
		// values step reuses it instead of looking it up again.
		this.synchronizeObjectsOutsideSurvey();
		this.synchronizeValuesOutsideSurvey();
	}

	private void synchronizeValuesOutsideSurvey() throws Exception
	{
		_outSynchronizationDirections.clear();

		if ((_linkedEntityId != null) && (_linkedEntityId == EntityType.ConsumerPromotion.getValue()) && (_linkedConsumerPromotion == null))
		{
			_linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
		}

		for (SurveyPage item : _surveyPageCollection)
		{
			this.synchronizeValuesOutsideSurveyForPage(item);
		}

		if (!_outSynchronizationDirections.isEmpty())
		{
			SurveyRepository surveyRepository = this.getSurveyRepository();
			surveyRepository.saveSynchronizedValues(_outSynchronizationDirections);
		}
	}

	private void synchronizeValuesOutsideSurveyForPage(SurveyPage page) throws Exception
	{
		// The number of sections on the page is passed to getSource for every section.
		int rowCount;

		if (page.getSurveySection() == null)
		{
			rowCount = 0;
		}
		else
		{
			rowCount = page.getSurveySection().size();
		}

		for (SurveySection item : page.getSurveySection())
		{
			this.synchronizeValuesOutsideSurveyForSection(item, rowCount);
		}
	}

	private void synchronizeValuesOutsideSurveyForSection(SurveySection section, int rowCount) throws Exception
	{
		Map<Integer, Integer> partyRoleVsWorkflow = null;
		for (SurveySectionEntry item : section.getSurveySectionEntry())
		{
			SurveySectionEntrySynchronizationDirection synchDirection = item.getSurveySectionEntrySynchronizationDirection();

			if (synchDirection == null){ continue; }

			boolean isKPIValue = false;
			Integer featureEntityId;
			Integer featureEntityElementId;
			SurveySectionEntrySynchronizationSource synchronizationSource = item.getSurveySectionEntrySynchronizationSource();
			if (synchronizationSource != null && synchronizationSource.equals(SurveySectionEntrySynchronizationSource.KPIValue))
			{
				isKPIValue = true;
			}

			// KPI entries are keyed on ProductScopeType with the entry's synchronization element
			// id, not on its feature ids.
			if (isKPIValue)
			{
				featureEntityId = EntityType.ProductScopeType.getValue();
				featureEntityElementId = item.getSynchronizationEntityElementId();
			}
			else
			{
				featureEntityId = item.getSynchronizationFeatureEntityId();
				featureEntityElementId = item.getSynchronizationFeatureEntityElementId();
			}

			if (featureEntityId == null || featureEntityElementId == null) { continue; }

			SurveySynchronizationSource source = this.getSource(section, item, rowCount);
			if (source == null) { continue; }

			Pair<Integer, Integer> key = Pair.create(featureEntityId, featureEntityElementId);

			// Only ConsumerPromotionToSurvey and Bidirectional entries are collected; other
			// directions are ignored.
			switch (synchDirection)
			{
				case ConsumerPromotionToSurvey:
				case Bidirectional:
					// The per-source map is created only after the workflow check passes, so
					// sources with no passing entry never reach saveSynchronizedValues.
					Map<Pair<Integer, Integer>, Object> list = _outSynchronizationDirections.get(source);

					if (this.isWorkflowCorrect(partyRoleVsWorkflow, item, featureEntityId, featureEntityElementId, source))
					{
						if (list == null)
						{
							list = new HashMap<Pair<Integer, Integer>, Object>();
							_outSynchronizationDirections.put(source, list);
						}

						// The first entry to claim a source and feature pair keeps it; later
						// entries with the same pair are skipped. Pages and sections are walked in
						// list order.
						if (!list.containsKey(key))
						{
							// Attribute and KPI features store the whole entry. Other features
							// store the value by type: the element id for OneOfMany, the element
							// list for ManyOfMany, and the raw value otherwise.
							if ((featureEntityId == EntityType.Attribute.getValue()) || isKPIValue)
							{
								list.put(key, item);
							}
							else
							{
								if (item.getValueType().equals(AttributeValueType.OneOfMany))
								{
									list.put(key, item.getEntityElementId());
								}
								else if (item.getValueType().equals(AttributeValueType.ManyOfMany))
								{
									list.put(key, item.getEntityElementList());
								}
								else
								{
									list.put(key, item.getValue());
								}
							}
						}
					}
					break;
			}
		}
	}


	/**
	 * Metoda zwiekszajaca czas o czas odczytu
	 * @param surveyReadingTime Czas odczytu
	 */
	private void updateTotalTimeSpent(Integer surveyReadingTime)
	{
		// A null total counts as zero before the reading time is added.
		if (_totalTimeSpent == null)
		{
			_totalTimeSpent = 0;
		}

		_totalTimeSpent = _totalTimeSpent + surveyReadingTime;
	}


	/**
	 * Klasa, ktora zawiera jednoznaczny klucz dla sekcji ankiety
	 *
	 */
	public static class SurveySectionSynchronizationKey
	{
		private final Integer entityId;
		private final Integer entityElementId;
		private final Integer lineEntityId;
		private final Integer lineEntityElementId;


		public SurveySectionSynchronizationKey(Integer entityId, Integer entityElementId, Integer lineEntityId, Integer lineEntityElementId)
		{
			this.entityId = entityId;
			this.entityElementId = entityElementId;
			this.lineEntityId = lineEntityId;
			this.lineEntityElementId = lineEntityElementId;
		}


		/**
		 * All four ids take part in equality, matching the four fields used by hashCode.
		 */
		@Override
		public boolean equals(Object other)
		{
			if (other == null)
			{
				return false;
			}

			if (this == other)
			{
				return true;
			}

			if (!(other instanceof SurveySectionSynchronizationKey))
			{
				return false;
			}

			SurveySectionSynchronizationKey that = (SurveySectionSynchronizationKey) other;

			return Binding.objectsEqual(this.entityElementId, that.entityElementId) && Binding.objectsEqual(this.entityId, that.entityId) && Binding.objectsEqual(this.lineEntityElementId, that.lineEntityElementId) && Binding.objectsEqual(this.lineEntityId, that.lineEntityId);
		}


		/**
		 * Null fields hash as 0. Example: fields (1, 2, 3, 4) give ((1*31+2)*31+3)*31+4 = 31810.
		 * Fields (null, null, null, 5) give 5.
		 */
		@Override
		public int hashCode()
		{
			int result = (entityId != null ? entityId.hashCode() : 0);
			result = 31 * result + (entityElementId != null ? entityElementId.hashCode() : 0);
			result = 31 * result + (lineEntityId != null ? lineEntityId.hashCode() : 0);
			result = 31 * result + (lineEntityElementId != null ? lineEntityElementId.hashCode() : 0);

			return result;
		}
	}

}
