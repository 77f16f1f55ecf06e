/*
 * Decides whether a rule type and action kind can be handled, given an optional roles row.
 */
package zallatia.common.component;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.data.IDataRow;

public interface OnServerRuleCheck
{
    boolean canHandleAction(@NonNull Integer ruleTypeId, @NonNull RuleActionType ruleActionType, @Nullable IDataRow accessibilityRolesProvider);
}
