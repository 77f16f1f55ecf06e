/*
 * Holds three integer mode codes, 1 to 3, as public constants; the class has no instance members.
 */
package mobile.touch.domain.entity.survey;

public class DefaultValuesUserMode
{
    // <editor-fold desc="Public fields and properties">

    public static final int OnlySurveyByTheSameCreator = 1;
    public static final int RegardlessOfTheSurveyCreator = 2;
    public static final int RegardlessOfTheSurveyCreatorButWithoutController = 3;

    // </editor-fold>
}
