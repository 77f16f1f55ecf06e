/*
 * Callback invoked when printer discovery reports that it has finished.
 */
package mobile.touch.service.printing.discovery;

public interface OnPrinterDiscoveryFinished
{
  void onFinished();
}
