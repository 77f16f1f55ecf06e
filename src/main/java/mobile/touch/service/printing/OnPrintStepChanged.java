/*
 * Callback interface that receives a PrintStepInfo whenever a print step changes.
 */
package mobile.touch.service.printing;

public interface OnPrintStepChanged
{
    void onChanged(PrintStepInfo printStepInfo);
}
