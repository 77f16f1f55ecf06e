package mobile.touch.domain.entity.address;

import android.content.Intent;

import zallatia.common.entity.Entity;
import zallatia.controls.Application;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.EntityFunction;

/**
 * E-mail address that can open the device's mail composer through the use() entity function.
 */
public class EmailAddressSys extends TouchEntityElement
{
    // <editor-fold defaultstate="collapsed" desc=" Fields ">
    private static final Entity _entity;

    private String _address;

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Static Constructor ">
    static
    {
        _entity = EntityType.EmailAddressSys.getEntity();
    }

    //  </editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Constructors ">
    public EmailAddressSys()
    {
        super(_entity);
    }

    public EmailAddressSys(String emailAddress)
    {
        super(_entity);

        this._address = emailAddress;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Public Methods ">
    @EntityFunction
    public void use()
            throws Exception
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // This MIME type keeps the chooser to apps that handle e-mail.
        emailIntent.setType("message/rfc822");
        // EXTRA_EMAIL expects a String array; only this single recipient is passed.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{_address});
        // Required because the activity is started from the application context rather than an
        // activity.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Application.getInstance().getApplication().startActivity(emailIntent);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc=" Setters ">
    
    /**
     * Sets the email address.
     * @param emailAddress Email address.
     */
    public void setEmailAddress(String emailAddress)
    {
        _address = emailAddress;
    }
    
    //</editor-fold>
}
