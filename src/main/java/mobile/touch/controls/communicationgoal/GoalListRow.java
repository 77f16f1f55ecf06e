/*
 * Choice-list row that carries the CommunicationGoal it stands for, set at construction, along
 * with the id and display name passed to ChoiceListRow.
 */
package mobile.touch.controls.communicationgoal;

import zallatia.controls.choicelist.ChoiceListRow;

import mobile.touch.domain.entity.communication.CommunicationGoal;

public class GoalListRow extends ChoiceListRow
{
    private final CommunicationGoal _goal;

    public GoalListRow(int id, String displayName, CommunicationGoal goal)
    {
        super(id, displayName);

        _goal = goal;
    }

    public CommunicationGoal getGoal()
    {
        return _goal;
    }
}
