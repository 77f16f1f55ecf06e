/*
 * Builds a fixed registry of table descriptors and returns them in a map keyed by entity id. Each
 * descriptor pairs a table name, a short alias and an Entity built from a number. Nothing is read
 * from a database, and every call constructs new objects, so callers do not share instances
 * between calls.
 */
package neon.core.repository;

import zallatia.common.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.Table;

public class TableLoadRepository{

    public Map<Integer, Table> load() {
        // The list is only a staging area. Its order differs from the declaration order below and
        // is lost in the HashMap. A new table must be both created and added to this list, or it
        // never reaches the map.
        List<Table> list = new ArrayList<>();

        Table party = new Table(
                "Party",
                "p",
                new Entity(29)
        );

        Table partyRole = new Table(
                "PartyRole",
                "pr",
                new Entity(33)
        );

        Table partyRelationship = new Table(
                "PartyRelationship",
                "prs",
                new Entity(36)
        );

        Table product = new Table(
                "Product",
                "prd",
                new Entity(82)
        );

        Table productCatalogEntry = new Table(
                "ProductCatalogEntry",
                "prdce",
                new Entity(84)
        );

        // All 25 aliases differ from one another, for example pr for PartyRole and prs for
        // PartyRelationship.
        Table additionalFact = new Table("AdditionalFactInstance", "afi", new Entity(248));

        Table basicDocumentLine = new Table("BasicDocumentLine", "bdl", new Entity(118));

        Table availabilityCheckDocumentLine = new Table("AvailabilityCheckDocumentLine", "acdl", new Entity(153));

        Table priceReductionDocumentLine = new Table("PriceReductionDocumentLine", "prdl", new Entity(359));

        Table task = new Table("Task", "tsk", new Entity(55));

        Table inventoryEntry = new Table("InventoryEntry", "inve", new Entity(266));

        Table consumerPromotion = new Table("ConsumerPromotion", "cp", new Entity(222));

        Table document = new Table("Document", "doc", new Entity(114));

        Table productScopeObject = new Table("ProductScopeObject", "pso", new Entity(264));

        Table consumerPromotionObject = new Table("ConsumerPromotionObject", "cpo", new Entity(228));

        Table raoIndicator = new Table("RAOIndicator", "raoi", new Entity(575));

        Table salesPromotionType = new Table("SalesPromotionType", "spt", new Entity(529));

        Table salesPromotionDefinition = new Table("SalesPromotionDefinition", "spd", new Entity(192));

        Table consumerPromotionDefinition = new Table("ConsumerPromotionDefinition", "cpd", new Entity(220));

        Table consumerPromotionActivity = new Table("ConsumerPromotionActivity", "cpa", new Entity(227));

        Table consumerPromotionActivityType = new Table("ConsumerPromotionActivityType", "cpat", new Entity(225));

        Table consumerPromotionActivityDefinition = new Table("ConsumerPromotionActivityDefinition", "cpad", new Entity(226));

        Table surveyDefinition = new Table("SurveyDefinition", "surd", new Entity(166));

        Table priceList = new Table("PriceList", "prl", new Entity(91));

        Table consumerPromotionRoleType = new Table("ConsumerPromotionRoleType", "cprt", new Entity(749));

        // Each of the 25 variables declared above is added exactly once.
        list.add(party);
        list.add(partyRole);
        list.add(partyRelationship);
        list.add(product);
        list.add(productCatalogEntry);
        list.add(additionalFact);
        list.add(basicDocumentLine);
        list.add(availabilityCheckDocumentLine);
        list.add(task);
        list.add(inventoryEntry);
        list.add(consumerPromotion);
        list.add(priceReductionDocumentLine);
        list.add(document);
        list.add(productScopeObject);
        list.add(consumerPromotionObject);
        list.add(raoIndicator);
        list.add(salesPromotionType);
        list.add(salesPromotionDefinition);
        list.add(consumerPromotionDefinition);
        list.add(surveyDefinition);
        list.add(consumerPromotionActivity);
        list.add(consumerPromotionActivityType);
        list.add(consumerPromotionActivityDefinition);
        list.add(priceList);
        list.add(consumerPromotionRoleType);

        // The numbers given to the Entity constructors all differ. If two tables reported the same
        // entity id, put would keep only the one added later in list order.
        Map<Integer, Table> result = new HashMap<>();

        for (Table table : list){
            result.put(table.getEntity().getId(), table);
        }

        return result;
    }
}
