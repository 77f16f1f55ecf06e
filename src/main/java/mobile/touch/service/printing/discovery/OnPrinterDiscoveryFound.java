/*
 * Callback that receives each printer reported by Zebra SDK discovery.
 */
package mobile.touch.service.printing.discovery;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;

public interface OnPrinterDiscoveryFound
{
  void onPrinterFound(DiscoveredPrinter printer);
}
