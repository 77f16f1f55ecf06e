/*
 * Lets an entity element offer the elements a command is multiplied over.
 */
package neon.core.component;

import android.support.annotation.NonNull;

import java.util.List;

public interface CommandMultiplicationProvider {

    @NonNull List<CommandMultiplicationSupport> getElementsToMultiplication();

}
