/*
 * Lists three kinds of visibility change request: Show, Hide and Reverse, with no values attached.
 */
package neon.core.component;

public enum VisibilityChangeState {

	Show,
	Hide,
	Reverse

}
