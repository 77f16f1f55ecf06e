/*
 * Adapts the Zebra SDK DiscoveryHandler to three optional callbacks. The SDK calls discoveryError,
 * discoveryFinished and foundPrinter, and each forwards its argument to the listener stored by the
 * matching setter. A listener left null means that event is ignored. Listeners are read when the
 * event fires, so a listener set after an event misses it.
 */
package mobile.touch.service.printing.discovery;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

public class PrinterDiscoveryHandler implements DiscoveryHandler
{
  private OnPrinterDiscoveryError _onError;
  private OnPrinterDiscoveryFinished _onFinished;
  private OnPrinterDiscoveryFound _onFound;

  @Override
  public void discoveryError(String errorMessage)
  {
    if (this._onError != null)
    {
      this._onError.onError(errorMessage);
    }
  }

  @Override
  public void discoveryFinished()
  {
    if (this._onFinished != null)
    {
      this._onFinished.onFinished();
    }
  }

  @Override
  public void foundPrinter(DiscoveredPrinter discoveredPrinter)
  {
    if (this._onFound != null)
    {
      this._onFound.onPrinterFound(discoveredPrinter);
    }
  }

  public void setOnPrinterDiscoveryError(OnPrinterDiscoveryError onError)
  {
    this._onError = onError;
  }

  public void setOnPrinterDiscoveryFinished(OnPrinterDiscoveryFinished onFinished)
  {
    this._onFinished = onFinished;
  }

  public void setOnPrinterDiscoveryFound(OnPrinterDiscoveryFound onFound)
  {
    this._onFound = onFound;
  }
}
