package mobile.touch.domain.entity.communication;

/**
 * Plain int codes, not an enum, so callers compare against these values directly.
 */
public class ActionMandatoryMode
{
	/**
	 * /// Need to complete for each item.
	 */
	public static final int NeedToCompleteForEachItem = 1;

	/**
	 * /// Necessary for the execution of at least one element.
	 */  
	public static final int NecessaryForTheExecutionOfAtLeastOneElement = 2;
}
