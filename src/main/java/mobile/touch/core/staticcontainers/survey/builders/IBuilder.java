/*
 * Contract for survey section builders: setters for the enabled, visible, can-be-visible and
 * required states, and build(), which creates the View.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.view.View;

public interface IBuilder
{
    
    void setEnabled(boolean isEnabled)
        throws Exception;
    
    void setVisible(boolean isVisible)
        throws Exception;
    
    void setCanBeVisible(boolean canBeVisible)
        throws Exception;
    
    void setRequired(boolean isRequired)
        throws Exception;
    

    View build()
        throws Exception;
}
