/*
 * Integer ids of map layers, used as keys for cluster layers, for example in
 * MapPointCollection.getPointsInLayer.
 */
package zallatia.controls.maps;

public class MapLayers {
    /**
     * Category layers use the ids 0 to 4.
     */
    public static final int ClientsWithVisitLayer = 0;
    public static final int SuggestedCustomersLayer = 1;
    public static final int NearbyClientsLayer = 2;
    public static final int OtherPointsLayer = 3;
    public static final int ClientContextLayer = 4;

    /**
     * Weekday layers use consecutive negative ids, from Monday at -3363 down to Sunday at -3369,
     * so they never collide with the category ids. In a TreeMap keyed by id they sort before those
     * ids.
     */
    public static final int MondayClientsLayer = -3363;
    public static final int TuesdayClientsLayer = -3364;
    public static final int WednesdayClientsLayer = -3365;
    public static final int ThursdayClientsLayer = -3366;
    public static final int FridayClientsLayer = -3367;
    public static final int SaturdayClientsLayer = -3368;
    public static final int SundayClientsLayer = -3369;
}
