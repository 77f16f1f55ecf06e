/*
 * Integer codes for section line modes, held as plain int constants so they compare against
 * Integer mode ids by value. Manual (2) is the only mode for which SurveySectionLineDefinition
 * evaluates its own visibility rule.
 */
package mobile.touch.domain.entity.survey;

public class SurveySectionLineMode
{
    public final static int ConsumerPromotionActivity = 3;
    public final static int ConsumerPromotionProduct = 4;
    public final static int ProductsInCatalog = 7;
    public final static int ProductsOnInventory = 8;
    public final static int ProductsAvailableInDocument = 13;
    public final static int AttributeEntries = 14;
    public final static int PartyFacts = 9;
    public final static int PartyInRelation = 10;
    public final static int AvailableConsumerPromotionActivity = 18;
    public static final int Manual = 2;
    public static final int ActualProductScope = 5;
    public static final int PartyRoleInCustomerProfile = 6;
    public static final int CurrentPromotion = 11;
    public static final int PartyRoleForOwner = 15;
    public static final int PartyRoleInContract = 16;
    public static final int PlannedPromotion = 12;
}
