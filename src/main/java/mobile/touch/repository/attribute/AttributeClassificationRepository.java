/*
 * Loads attribute classification definitions from the local database and groups them by entity and
 * entity element. It keeps only definitions whose classification passes its availability rule set
 * and which have at least one attribute. loadAttributeClassifications streams the joined
 * classification rows and, for each accepted definition, asks getAttributeList for its attribute
 * ids. That lookup fills the _attrList cache from the content table on first use and reuses it
 * afterwards. The cache is the only state shared between calls and is never reset, so later calls
 * see the content loaded the first time.
 */
package mobile.touch.repository.attribute;

import android.util.Pair;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import mobile.touch.domain.entity.attribute.AttributeClassificationDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.rules.RulesChecker;

public class AttributeClassificationRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String CLASSIFICATION_DEFINITION_QUERY = "select ac.AttributeClassificationId, ac.EntityId, ac.EntityElementId, " +
            "ac.AvailabilityRuleSetId, acd.Name, acd.Description, acd.Sequence, acd.AttributeClassificationDefinitionId, acd.ManagedManually\n" +
            "from dbo_AttributeClassification ac\n" +
            "join dbo_AttributeClassificationDefinition acd on acd.AttributeClassificationId = ac.AttributeClassificationId " +
            "order by ac.EntityId, ac.EntityElementId, ac.AttributeClassificationId, acd.Sequence";

    private static final String CLASSIFICATION_CONTENT_DEFINITION_QUERY = "select AttributeClassificationDefinitionId, AttributeId " +
            "from dbo_AttributeClassificationDefinitionContent";

    /**
     * Cache from definition id to its attribute ids. It stays null until the first
     * getAttributeList call loads it, and the ids keep the order in which the content query
     * returned them.
     */
    private LinkedHashMap<Integer, List<Integer>> _attrList;

    public AttributeClassificationRepository(RepositoryIdentity identity)
            throws Exception
    {
        super(identity);
    }

    @Override
    public EntityElement find(EntityIdentity entityIdentity)
            throws Exception
    {
        return null;
    }

    @Override
    public EntityElement modify(EntityElement item)
            throws Exception
    {
        return null;
    }

    /**
     * Returns, for each (EntityId, EntityElementId) pair, the definitions of one classification
     * only: the first classification, in id order, whose availability rule set passes for
     * rulesContext. Keys keep query order because the map is a LinkedHashMap. A key can end up
     * with an empty list when none of that classification's definitions have attributes.
     */
    public HashMap<Pair<Integer,Integer>, List<AttributeClassificationDefinition>> loadAttributeClassifications(Object rulesContext)
            throws LibraryException
    {
        HashMap<Pair<Integer,Integer>, List<AttributeClassificationDefinition>> result =
                new LinkedHashMap<Pair<Integer, Integer>, List<AttributeClassificationDefinition>>();

        // The ordering is required. Rows for one entity/element pair arrive together and each
        // classification's definitions arrive by Sequence, so both the single
        // lastAttributeClassificationId marker and the order of each list depend on it.
        IDataReader reader = this._connector.executeReader(
                "select ac.AttributeClassificationId, ac.EntityId, ac.EntityElementId, ac.AvailabilityRuleSetId, acd.Name, acd.Description, " +
                "acd.Sequence, acd.AttributeClassificationDefinitionId, acd.ManagedManually\n" +
                "from dbo_AttributeClassification ac\n" +
                "join dbo_AttributeClassificationDefinition acd on acd.AttributeClassificationId = ac.AttributeClassificationId " +
                "order by ac.EntityId, ac.EntityElementId, ac.AttributeClassificationId, acd.Sequence");
        try
        {

        int attributeClassificationIdOrdinal = reader.getOrdinal("AttributeClassificationId");
        int entityIdOrdinal = reader.getOrdinal("EntityId");
        int entityElementIdOrdinal = reader.getOrdinal("EntityElementId");
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
        int nameOrdinal = reader.getOrdinal("Name");
        int descriptionOrdinal = reader.getOrdinal("Description");
        int sequenceOrdinal = reader.getOrdinal("Sequence");
        int attributeClassificationDefinitionIdOrdinal = reader.getOrdinal("AttributeClassificationDefinitionId");
        int managedManuallyOrdinal = reader.getOrdinal("ManagedManually");

        Integer attributeClassificationId, entityId, entityElementId, availabilityRuleSetId, sequence, attributeClassificationDefinitionId, managedManually;
        Integer lastAttributeClassificationId = null;
        String name, description;

        AttributeClassificationDefinition entity;
        List<AttributeClassificationDefinition> attributeClassificationDefinitionList;
        // Rule sets are evaluated row by row against the given context. AvailabilityRuleSetId
        // comes from the classification table, so all definitions of one classification pass or
        // fail together.
        RulesChecker rulesChecker = new RulesChecker(rulesContext);

        //załadowanie definicji klasyfikacji atrybutów
        while (reader.nextResult())
        {
            attributeClassificationId = reader.getInt32(attributeClassificationIdOrdinal);
            entityId = reader.getInt32(entityIdOrdinal);
            entityElementId = reader.getInt32(entityElementIdOrdinal);
            availabilityRuleSetId = reader.getInt32(availabilityRuleSetIdOrdinal);
            name = reader.getNString(nameOrdinal);
            description = reader.getNString(descriptionOrdinal);
            sequence = reader.getInt32(sequenceOrdinal);
            attributeClassificationDefinitionId = reader.getInt32(attributeClassificationDefinitionIdOrdinal);
            managedManually = reader.getInt32(managedManuallyOrdinal);

            if (rulesChecker.getSingleRuleResult(availabilityRuleSetId))
            {
                entity = new AttributeClassificationDefinition();
                entity.setAttributeClassificationDefinitionId(attributeClassificationDefinitionId);
                entity.setName(name);
                entity.setDescription(description);
                entity.setSequence(sequence);
                // ManagedManually is stored as an integer flag, and only the value 1 maps to true.
                entity.setManagedManually(managedManually == 1);
                entity.setState(EntityState.Unchanged);

                // Pair compares its members by value, so a freshly created Pair finds an existing
                // key. The first passing row of a pair opens its list and fixes which
                // classification that pair will use.
                if (!result.containsKey(Pair.create(entityId, entityElementId)))
                {
                    attributeClassificationDefinitionList = new ArrayList<AttributeClassificationDefinition>();
                    lastAttributeClassificationId = attributeClassificationId;
                    result.put(Pair.create(entityId, entityElementId), attributeClassificationDefinitionList);
                }
                else
                {
                    attributeClassificationDefinitionList = result.get(Pair.create(entityId, entityElementId));
                }

                // Rows of later classifications for the same pair are dropped here. For example,
                // take pair (5, 7) with classification 10, whose rule fails, and classifications
                // 11 and 12, which both pass. The rows of 10 are skipped, the first row of 11 sets
                // the marker to 11, and so 12's definitions never match. The marker cannot be null
                // at this point, because the key for this pair was created by an earlier passing
                // row that also set it.
                if (lastAttributeClassificationId.equals(attributeClassificationId))
                {
                    List<Integer> attributeList = this.getAttributeList(attributeClassificationDefinitionId);

                    // Definitions with no rows in the content table get null and are left out of
                    // the result.
                    if (attributeList != null)
                    {
                        entity.setAttributeList(attributeList);
                        attributeClassificationDefinitionList.add(entity);
                    }
                }
            }
        }

        }
        finally
        {
            // Closing in finally releases the reader even when a rule check or the content load
            // throws.
            reader.close();
        }

        return result;
    }

    private List<Integer> getAttributeList(Integer attributeClassificationDefinitionId)
            throws LibraryException
    {
        // The whole content table is loaded once, and later lookups are served from the cache. A
        // definition id with no content returns null.
        if (this._attrList == null)
        {
            this.loadAttributeList();
        }

        return this._attrList.get(attributeClassificationDefinitionId);
    }

    private void loadAttributeList()
            throws LibraryException
    {
        this._attrList = new LinkedHashMap<Integer, List<Integer>>();

        IDataReader reader = this._connector.executeReader(CLASSIFICATION_CONTENT_DEFINITION_QUERY);
        try
        {

        int attributeClassificationDefinitionIdOrdinal = reader.getOrdinal("AttributeClassificationDefinitionId");
        int attributeIdOrdinal = reader.getOrdinal("AttributeId");

        Integer attributeId, attrClassificationDefinitionId;
        List<Integer> list;

        while (reader.nextResult())
        {
            attributeId = reader.getInt32(attributeIdOrdinal);
            attrClassificationDefinitionId = reader.getInt32(attributeClassificationDefinitionIdOrdinal);

            // Groups attribute ids by definition id. The query has no ORDER BY, so the order
            // within each list is whatever the database returns.
            if (!this._attrList.containsKey(attrClassificationDefinitionId))
            {
                list = new ArrayList<Integer>();
                this._attrList.put(attrClassificationDefinitionId, list);
            }
            else
            {
                list = this._attrList.get(attrClassificationDefinitionId);
            }

            list.add(attributeId);
        }
        }
        finally
        {
            // The reader is closed even if reading a row fails.
            reader.close();
        }
    }
}
