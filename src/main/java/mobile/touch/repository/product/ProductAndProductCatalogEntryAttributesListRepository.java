/*
 * Takes the attribute rows produced by the base name-value repository and assigns each row a
 * display group by attribute classification. groupByClassification collects the distinct entity
 * and element id pairs in the rows and drops product type entities when a product catalog entity
 * is present. It then gathers the ids of every attribute those entities classify from
 * AttributeClassificationCache. Unclassified rows get group 1 with the details title, and each
 * classification definition then takes the next group number and claims the rows of its
 * attributes.
 */
package mobile.touch.repository.product;

import android.util.Pair;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeClassificationCache;
import mobile.touch.domain.entity.attribute.AttributeClassificationDefinition;
import mobile.touch.repository.BaseNameValueRepository;

public class ProductAndProductCatalogEntryAttributesListRepository extends BaseNameValueRepository {

	public ProductAndProductCatalogEntryAttributesListRepository(RepositoryIdentity identity) {
		super(identity);
	}

	/**
	 * This is computed once, when the class loads, so the title uses whatever the dictionary
	 * translates at that moment.
	 */
	private static final String DESCRIPTION_TITLE = Dictionary.getInstance().translate("d34efc7d-682d-427d-a13d-3114bda45f18",
			"Szczegóły", ContextType.UserMessage);

	private static final String ATTRIBUTE_ID_COLUMN_MAPPING = "AttributeId";

	private static final String ENTITY_ID_COLUMN_MAPPING = "EntityId";

	private static final String ENTITY_ELEMENT_ID_COLUMN_MAPPING = "EntityElementId";

	private static final String GROUP_ID_COLUMN_MAPPING = "GroupId";

	private static final String GROUP_NAME_COLUMN_MAPPING = "GroupName";

	@Override
	public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager,
			FilterManager filterManager) throws Exception {

		// The cast assumes the base repository returns a Data; grouping rewrites the GroupId and
		// GroupName values of its table in place, so the same object is returned.
		Data data = (Data)super.getData(clientRequestInfo, entityData, sortManager, filterManager);

		this.groupByClassification(data.getData());
		
		return data;
	}

	private void groupByClassification(DataTable data) throws Exception {

		DataRowCollection rows = data.getRows();

		// With no rows there is nothing to group, and the column lookups are skipped.
		if (rows.isEmpty())
		{
			return;
		}

		DataColumnCollection columns = data.getColumns();

		int attributeIdColumnIndex = columns.getColumnIndex(ProductAndProductCatalogEntryAttributesListRepository.ATTRIBUTE_ID_COLUMN_MAPPING);
		int entityIdColumnIndex = columns.getColumnIndex(ProductAndProductCatalogEntryAttributesListRepository.ENTITY_ID_COLUMN_MAPPING);
		int entityElementIdColumnIndex = columns.getColumnIndex(ProductAndProductCatalogEntryAttributesListRepository.ENTITY_ELEMENT_ID_COLUMN_MAPPING);
		int groupIdColumnIndex = columns.getColumnIndex(ProductAndProductCatalogEntryAttributesListRepository.GROUP_ID_COLUMN_MAPPING);
		int groupNameColumnIndex = columns.getColumnIndex(ProductAndProductCatalogEntryAttributesListRepository.GROUP_NAME_COLUMN_MAPPING);


		//Wyłaniamy wszystkie unikalne encje, żeby móc je później
		//podmienić zgodnie z klasyfikacjami - jeśli jesteśmy w klasyfikacji
		//przy wyszukiwaniu atrybutów zwykle encja produktu katalogowego się powtarza
		//więc nie ma sensu tracić czasu na zbędne iteracje.
		List<Pair<Integer, Integer>> entityList = new ArrayList<Pair<Integer, Integer>>();

		Iterator<DataRow> iterator = rows.fullIterator();

		boolean hasProductCatalog = false;

		while(iterator.hasNext())
		{
			DataRow dataRow = iterator.next();
			Integer entityId = dataRow.getValueAsInt(entityIdColumnIndex);
			Integer entityElementId = dataRow.getValueAsInt(entityElementIdColumnIndex);

			// Once a row with the ProductCatalog entity id is seen, the flag stays true for the
			// rest of the loop, because the check runs only while the flag is false.
			if(!hasProductCatalog)
			{
				if(entityId == EntityType.ProductCatalog.getValue())
				{
					hasProductCatalog = true;
				}
				else{
					hasProductCatalog = false;
				}
			}

			// Pair equality compares both members, so the list holds each entity and element
			// combination once; the check is a linear search for each row.
			if(!entityList.contains(Pair.create(entityId, entityElementId)))
			{
				entityList.add(Pair.create(entityId, entityElementId));
			}
		}

		//Lista z wszystkimi ID atrybutów należącymi do klasyfikacji.
		List<Integer> attributeListContainedInClassification = new ArrayList<Integer>();

		ListIterator<Pair<Integer, Integer>> listIterator = entityList.listIterator();

		while(listIterator.hasNext())
		{

			Pair<Integer, Integer> entity = listIterator.next();

			// Product type entities are removed from entityList itself, so the final
			// classification pass skips them as well.
			if(hasProductCatalog)
			{
				if(entity.first == EntityType.ProductType.getValue())
				{
					listIterator.remove();
					continue;
				}
			}

			attributeListContainedInClassification.addAll(AttributeClassificationCache.getInstance().
					getAttributeListContainedInClassification(entity.first, entity.second, null));
		}

		// Group 1 is reserved for unclassified attributes, and classification groups start at 2.
		int nextGroupId = 1;

		//Przejście podstawowe - na samym początku do atrybutów bez żadnej klasyfikacji ustawiamy Grupę Szczegółów
		iterator = rows.fullIterator();

		while(iterator.hasNext())
		{
			DataRow dataRow = iterator.next();
			Integer attributeId = dataRow.getValueAsInt(attributeIdColumnIndex);

			if(!attributeListContainedInClassification.contains(attributeId))
			{
				dataRow.setValue(groupIdColumnIndex, nextGroupId);
				dataRow.setValue(groupNameColumnIndex, DESCRIPTION_TITLE);
			}
		}

		// Without any classified attribute, every row is already in group 1, so the classification
		// pass is not needed.
		if(attributeListContainedInClassification.isEmpty())
		{
			return;
		}

		// Numbers keep rising across all entities, and the counter moves on for each definition
		// even if no row matches, so group ids can have gaps. Example: attribute 10 is
		// unclassified, 20 is in definition A and 30 is in definition B of the same entity. If A
		// is visited first, 10 gets group 1, 20 gets group 2 and 30 gets group 3.
		for(Pair<Integer, Integer> entity : entityList)
		{

			HashMap<AttributeClassificationDefinition, List<Integer>> classificationDefinitionListHashMap =
				AttributeClassificationCache.getInstance().
					getAttributeClassificationList(entity.first, entity.second, null);


			for(Map.Entry<AttributeClassificationDefinition, List<Integer>> classificationDef : classificationDefinitionListHashMap.entrySet())
			{

				AttributeClassificationDefinition attributeClassificationDefinition = classificationDef.getKey();

				//Zwiększamy numer grupy... nie powinno być takiej sytuacji żeby numer grupy
				//Nie był zwiększony tylko jeśli pusta jest lista atrybutów z klasyfikacją
				nextGroupId++;
				//Przejście trzecie - prziporządkowanie zgodnie z kolejnością klasyfikacji.
				iterator = rows.fullIterator();
				//w tym zagnieżdżeniu każdorazowo przy kolejnej iteracji zmieniamy ID grupy.

				while(iterator.hasNext())
				{
					DataRow dataRow = iterator.next();
					Integer attributeId = dataRow.getValueAsInt(attributeIdColumnIndex);

					List<Integer> attributeList = classificationDef.getValue();

					if(attributeList.contains(attributeId) && attributeList.contains(attributeId))
					{

						// An attribute listed in several definitions ends up in the group of the
						// definition visited last, since each pass overwrites GroupId and
						// GroupName.
						dataRow.setValue(groupIdColumnIndex, nextGroupId);
						dataRow.setValue(groupNameColumnIndex, attributeClassificationDefinition.getName());

					}

				}

			}

		}

	}

}
