/*
 * Exports the container as an RGB_565 bitmap: prepareView lays it out, then the view draws itself
 * onto a canvas backed by a bitmap of its measured size, which is returned.
 */
package mobile.touch.service.printing.exporter;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import zallatia.common.IControlContainer;
import zallatia.common.print.IPrintExporter;

import mobile.touch.service.printing.printer.PrinterParameters;

public class BitmapPrintExporter extends BasePrintExporter implements IPrintExporter
{
  private final PrinterParameters _printParameters;

  public BitmapPrintExporter(PrinterParameters printParameters)
  {
    this._printParameters = printParameters;
  }

  @Override
  public Object exportPrint(IControlContainer printContainer) throws Exception
  {
    if (this._printParameters != null)
    {
      this.prepareView(printContainer, this._printParameters);
    }

    int width = this._printView.getMeasuredWidth();
    int height = this._printView.getMeasuredHeight();

    // RGB_565 has no alpha channel, so the white background set by prepareView fills the image.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

    Canvas canvas = new Canvas(bitmap);
    this._printView.draw(canvas);

    return bitmap;
  }
}
