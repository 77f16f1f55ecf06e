/*
 * Callback run after a dispatch ends, told whether it succeeded.
 */
package mobile.touch.service.emergencydispatch;

public interface OnFinishEmergencyDispatch
{
  void afterEmergencyDispatch(boolean isSuccess) throws Exception;
}
