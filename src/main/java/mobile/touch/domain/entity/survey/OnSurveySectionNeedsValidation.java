/*
 * Callback receiving a survey section together with a DataRow; declares no exceptions.
 */
package mobile.touch.domain.entity.survey;

import zallatia.data.DataRow;

public interface OnSurveySectionNeedsValidation
{
    void notifySectionNeedValidation(SurveySection section, DataRow entity);
}
