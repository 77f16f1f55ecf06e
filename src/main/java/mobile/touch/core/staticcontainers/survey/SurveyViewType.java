/*
 * Names the survey view kinds; Unset is first, with ordinal zero.
 */
package mobile.touch.core.staticcontainers.survey;

public enum SurveyViewType
{
	Unset,
	SurveyView,
	SurveyPageView,
	SurveySectionContentView;
}
