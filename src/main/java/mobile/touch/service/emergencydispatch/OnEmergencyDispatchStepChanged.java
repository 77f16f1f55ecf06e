/*
 * Callback that receives dispatch step info when a step changes.
 */
package mobile.touch.service.emergencydispatch;

public interface OnEmergencyDispatchStepChanged
{
  void onChanged(EmergencyDispatchStepInfo emergencyDispatchStepInfo);
}
