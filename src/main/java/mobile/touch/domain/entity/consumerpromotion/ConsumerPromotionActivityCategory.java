/*
 * Represents one activity category of a consumer promotion as an entity element: find loads it by
 * id, setters fill the promotion link, name and description, and the multiplicity is loaded lazily
 * from the category repository on first read. getUICanAddActivity combines two checks. The first
 * is the owning promotion's own canAddActivity answer. The second is the category's multiplicity:
 * a category of multiplicity One accepts an activity only while the promotion has none in it yet.
 * The answer comes back as 1 or 0 rather than a boolean.
 */
package mobile.touch.domain.entity.consumerpromotion;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityCategoryRepository;

public class ConsumerPromotionActivityCategory extends TouchEntityElement
{
    /**
     * Shared entity descriptor, passed to the base constructor and used by find to look instances
     * up.
     */
    private static final Entity _entity = EntityType.ConsumerPromotionActivityCategory.getEntity();

    private ConsumerPromotion _consumerPromotion;
    private Integer _consumerPromotionActivityCategoryId;
    private ConsumerPromotionActivityMultiplicity _consumerPromotionActivityMultiplicity;
    private String _description;
    private String _name;

    public ConsumerPromotionActivityCategory()
    {
        super(_entity);
    }

    public static ConsumerPromotionActivityCategory find(int consumerPromotionActivityCategoryId) throws Exception
    {
        // The identity is keyed on the column name "ConsumerPromotionActivityCategoryId"; the cast
        // assumes the finder returns this type for this entity.
        EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionActivityCategoryId", Integer.valueOf(consumerPromotionActivityCategoryId));

        return (ConsumerPromotionActivityCategory) EntityElementFinder.find(entityIdentity, _entity);
    }

    public ConsumerPromotion getConsumerPromotion()
    {
        return _consumerPromotion;
    }

    public void setConsumerPromotion(ConsumerPromotion consumerPromotion)
    {
        this._consumerPromotion = consumerPromotion;
    }

    public Integer getConsumerPromotionActivityCategoryId()
    {
        return _consumerPromotionActivityCategoryId;
    }

    public void setConsumerPromotionActivityCategoryId(Integer consumerPromotionActivityCategoryId)
    {
        this._consumerPromotionActivityCategoryId = consumerPromotionActivityCategoryId;
    }


    /**
     * Lazy load: the first call asks the repository and caches the result in the field, so later
     * calls and setConsumerPromotionActivityMultiplicity both override or reuse that value.
     */
    public ConsumerPromotionActivityMultiplicity getConsumerPromotionActivityMultiplicity()
    {
        // Null is the "not loaded" marker, so a repository that returns null is queried again on
        // every call.
        if (_consumerPromotionActivityMultiplicity == null)
        {
            try
            {
                // A fresh repository is built on each load, with a null identity.
                ConsumerPromotionActivityCategoryRepository repository = new ConsumerPromotionActivityCategoryRepository(null);
                _consumerPromotionActivityMultiplicity = repository.getMultiplicity(this);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);

                // After a load error the multiplicity falls back to Many, which means
                // getUICanAddActivity then applies no one-activity limit.
                _consumerPromotionActivityMultiplicity = ConsumerPromotionActivityMultiplicity.Many;
            }

        }
        return _consumerPromotionActivityMultiplicity;
    }

    public void setConsumerPromotionActivityMultiplicity(ConsumerPromotionActivityMultiplicity consumerPromotionActivityMultiplicity)
    {
        this._consumerPromotionActivityMultiplicity = consumerPromotionActivityMultiplicity;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        this._description = description;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        this._name = name;
    }


    // Returns 1 when an activity may be added to this category, 0 otherwise
    public Integer getUICanAddActivity() throws Exception {

        boolean result = true;

        // Without a linked promotion the promotion-level check is skipped and adding starts as
        // allowed.
        if (_consumerPromotion != null) {
            result = _consumerPromotion.canAddActivity();
        }

        // Multiplicity is only read, and possibly loaded, when the promotion-level check passed.
        if (result) {
            ConsumerPromotionActivityMultiplicity multiplicity = getConsumerPromotionActivityMultiplicity();

            if (_consumerPromotion != null && multiplicity != null)
                if (multiplicity.equals(ConsumerPromotionActivityMultiplicity.One)) {

                    // Example: a One category whose promotion already holds 1 activity in it gives
                    // count 1, so result is false and the method returns 0.
                    int activityInCategoryCount = _consumerPromotion.getActivityCountInCategory(_consumerPromotionActivityCategoryId);

                    if (activityInCategoryCount == 0)
                        result = true;
                    else
                        result = false;

                }
        }

        // Maps true to 1 and false to 0.
        return (result == false ? 0 : 1);
    }

    public void setUICanAddActivity(Integer value) {
    }


}
