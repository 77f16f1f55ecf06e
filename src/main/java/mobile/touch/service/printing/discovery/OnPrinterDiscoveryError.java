/*
 * Callback that receives the error message text when printer discovery fails.
 */
package mobile.touch.service.printing.discovery;

public interface OnPrinterDiscoveryError
{
  void onError(String errorMessage);
}
