/*
 * Answers whether an element is visible; the check may throw.
 */
package neon.core.expressions;

public interface IVisibilityCalculator
{
    boolean isVisible() throws Exception;
}
