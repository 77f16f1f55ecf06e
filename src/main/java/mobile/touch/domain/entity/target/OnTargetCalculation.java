/*
 * Callback that receives the non-null list of calculated targets.
 */
package mobile.touch.domain.entity.target;

import android.support.annotation.NonNull;

import java.util.List;

public interface OnTargetCalculation
{
	void afterTargetCalculation(@NonNull List<Target> targets)  throws Exception;
}
