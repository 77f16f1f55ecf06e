/*
 * Declares one factory method that creates a view and returns it as an IControlContainer.
 */
package neon.core;

import zallatia.common.IControlContainer;

public interface ITouchWindow {

    IControlContainer createView();
}
