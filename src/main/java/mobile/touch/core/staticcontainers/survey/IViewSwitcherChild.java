package mobile.touch.core.staticcontainers.survey;

/**
 * Implemented by views kept in a switcher's item cache.
 */
public interface IViewSwitcherChild
{
  /***
   * This method is called, when view is restored from item cache.
   */
  void restored();
}
