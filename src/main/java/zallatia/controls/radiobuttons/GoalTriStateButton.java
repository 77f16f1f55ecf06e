/*
 * A TriStateButton whose off-state drawable is swapped for the goal_state_no resource right after
 * the superclass constructor runs, in each of the three constructors.
 */
package zallatia.controls.radiobuttons;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.controls.R;

public class GoalTriStateButton extends TriStateButton {
	public GoalTriStateButton(Context context) {
		super(context);
		setGoalStateOff();
	}

	public GoalTriStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGoalStateOff();
	}

	public GoalTriStateButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setGoalStateOff();
	}

	/**
	 * Empty override: a server rule check passed here is neither stored nor handed to
	 * TriStateButton.
	 */
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
	}

	private void setGoalStateOff() {
		Resources resources = getContext().getResources();
		super.setStateOff(resources.getDrawable(R.drawable.goal_state_no));
	}
}
