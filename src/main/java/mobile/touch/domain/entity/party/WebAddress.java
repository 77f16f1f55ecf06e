/*
 * Models a web address entity that extends Address with a single URL string. setUrl stores the
 * value, raises the "Url" property change and then calls modified(). The display address and
 * getValue both return that URL. canBeSaved and validate add URL checks to the parent's rules, and
 * equals and hashCode extend the parent's comparison with the URL. find fetches an instance by id
 * through EntityElementFinder, using the shared _entity metadata.
 */
package mobile.touch.domain.entity.party;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.validation.PropertyValidation;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;

public class WebAddress
    extends Address
{
    //region Constants

    private static final int MaxWebAddressLength = 200;

    //endregion

    //region Static Fields

    protected static final Entity _entity = EntityType.WebAddress.getEntity();

    /**
     * The three user messages (length limit, format and required) are resolved once at class load
     * from the dictionary by key, with default text.
     */
    private static final String WebAddressLengthErrorMessage = Dictionary.getInstance().translate("9bada6c1-5599-4d75-b95a-cb777f39b2c6", "Adres WWW nie może być dłuższy niż", ContextType.UserMessage);
    private static final String WebAddressProperlyErrorMessage = Dictionary.getInstance().translate("5949c338-0963-45d3-898b-3cfb258384a0", "Adres WWW musi być prawidłowy.", ContextType.UserMessage);
    private static final String WebAddressRequirementErrorMessage = Dictionary.getInstance().translate("6ec74d5a-874e-49df-be0b-37600c4c22d2", "Adres WWW jest wymagany.", ContextType.UserMessage);

    //endregion

    //region Fields

    private String _url;

    //endregion

    //region Constructors

    public WebAddress(int id, Date validFrom, Date validTo, String useName, boolean isRequired)
    {
        // Builds an address with a null URL, which canBeSaved rejects until setUrl supplies a
        // non-empty value.
        this(id, validFrom, validTo, null, useName, isRequired);
    }

    public WebAddress(int id, Date validFrom, Date validTo, String url, String useName, boolean isRequired)
    {
        super(_entity, id, validFrom, validTo, useName, isRequired);

        _url = url;
    }

    //endregion

    //region Public Methods

    public static WebAddress find(int id)
        throws Exception
    {
        EntityIdentity entityIdentity = new EntityIdentity("AddressWebPageId", id);
        return (WebAddress)EntityElementFinder.find(entityIdentity, _entity);
    }

    @Override
    public boolean canBeSaved()
    {
        boolean result = true;
        boolean parentSave = super.canBeSaved();
        // A null or empty URL gives false, so an address whose URL is "" cannot be saved, whatever
        // the parent says.
        boolean hasUrl = _url != null ? !_url.isEmpty() : false;

        if (!parentSave || !hasUrl)
        {
            result = false;
        }

        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        // Starts as true for the identity case. Any other object must have the same runtime class
        // and pass Address.equals before the URLs are compared, and two null URLs count as equal.
        boolean result = true;

        if (this != o)
        {
            if (o != null && getClass() == o.getClass())
            {
                if (!super.equals(o))
                {
                    result = false;
                }
                else
                {
                    WebAddress entity = (WebAddress) o;

                    if (_url != null)
                    {
                        result = _url.equals(entity._url);
                    }
                    else if (entity._url != null)
                    {
                        result = false;
                    }
                }
            }
            else
            {
                result = false;
            }

        }
        return result;
    }

    @Override
    public String getDisplayAddress()
    {
        return _url;
    }

    public String getUrl()
    {
        return _url;
    }

    public void setUrl(String url)
        throws Exception
    {
        _url = url;
        // The property name "Url" matches the name that getValidateInfo and validate use.
        onPropertyChange("Url", _url);
        modified();
    }

    @Override
    public PropertyValidation getValidateInfo(String propertyName)
        throws Exception
    {
        PropertyValidation result;

        if (propertyName.equals("Url"))
        {
            // Hands the required, length and format messages, the 200-character limit and the
            // isRequired() flag to the helper, which decides which failure, if any, to report.
            result = EntityValidationHelper.validateWebAddress(this, propertyName, _url, WebAddressRequirementErrorMessage, WebAddressLengthErrorMessage, WebAddressProperlyErrorMessage, MaxWebAddressLength, isRequired());
        }
        else
        {
            result = super.getValidateInfo(propertyName);
        }

        return result;
    }

    @Override
    public String getValue()
    {
        return _url;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + (_url != null ? _url.hashCode() : 0);

        return result;
    }

    @Override
    public void setId(Integer id)
    {
        // Only delegates to Address.setId.
        super.setId(id);
    }

    @Override
    public List<PropertyValidation> validate()
        throws Exception
    {
        List<PropertyValidation> result = new ArrayList<PropertyValidation>();
        List<PropertyValidation> parentList = super.validate();
        PropertyValidation propertyValidation;

        // Parent results keep their order; the URL result is appended only when the helper returns
        // non-null.
        result.addAll(parentList);

        propertyValidation = getValidateInfo("Url");

        if (propertyValidation != null)
        {
            result.add(propertyValidation);
        }

        return result;
    }

    //endregion
}
