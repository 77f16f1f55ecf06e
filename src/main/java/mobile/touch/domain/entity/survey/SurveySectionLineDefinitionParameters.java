/*
 * Layout identifiers for section lines: text with thumbnail, or text only.
 */
package mobile.touch.domain.entity.survey;

public class SurveySectionLineDefinitionParameters
{
    public final static Integer TextAndThumbnailLayout = -3321;
    public final static Integer TextOnlyLayout = -3320;
}
