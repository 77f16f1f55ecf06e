/*
 * Four view states, Before, While, After and OnError, with no behaviour attached.
 */
package neon.core.synchronize;

public enum SynchViewState
{
	Before,
	While,
	After,
	OnError
}
