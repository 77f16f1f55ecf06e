/*
 * Describes one threshold in a threshold set, with a name and an optional RGB color held as an
 * Integer. Instances are built through the constructor with all four values and expose only
 * getters. find loads a threshold by its id through EntityElementFinder, keyed on ThresholdId, and
 * casts the result to Threshold.
 */
package mobile.touch.domain.entity.attribute;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class Threshold
    extends TouchEntityElement
{
    //region Private Fields
    private static final Entity _entity = EntityType.Threshold.getEntity();
    
    private Integer _thresholdId;
    private Integer _thresholdSetId;
    private String _name;
    /**
     * May be null; no default color is applied here.
     */
    private Integer _colorRGB;
    //endregion
    
    //region Constructor
    /**
     * Konstruktor klasy.
     */
    public Threshold(Integer thresholdId, Integer thresholdSetId, String name, Integer colorRGB) {
        super(_entity);
        
        _thresholdId = thresholdId;
        _thresholdSetId = thresholdSetId;
        _name = name;
        _colorRGB = colorRGB;
    }
    //endregion

    //region Public Methods
    public static Threshold find(int id)
            throws Exception {
        EntityIdentity entityIdentity = new EntityIdentity("ThresholdId", id);
        // The cast throws ClassCastException if the finder returns an element of another class.
        return (Threshold)EntityElementFinder.find(entityIdentity, _entity);
    }
    //endregion

    //region Public Properties
    public Integer getColorRGB() {
        return _colorRGB;
    }

    public String getName() {
        return _name;
    }

    public Integer getThresholdId() {
        return _thresholdId;
    }

    public Integer getThresholdSetId() {
        return _thresholdSetId;
    }
    //endregion
}
