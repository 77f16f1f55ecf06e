/*
 * Base for exporters that turn a control container into print output; exportPrint here returns
 * null and is overridden. prepareView treats the container as an Android View and measures it
 * within the media size minus the root Panel's margins. It then lays the view out offset by those
 * margins on a white background and keeps it in _printView for subclasses to draw.
 */
package mobile.touch.service.printing.exporter;

import android.view.View;

import zallatia.common.IControlContainer;
import zallatia.common.layout.OffsetValue;
import zallatia.common.print.IPrintExporter;
import zallatia.controls.Panel;

import mobile.touch.service.printing.printer.PrinterParameters;

public class BasePrintExporter implements IPrintExporter
{
  protected View _printView;

  @Override
  public Object exportPrint(IControlContainer container) throws Exception
  {
    return null;
  }

  protected void prepareView(IControlContainer printContainer, PrinterParameters printParameters)
  {
    // A container that is not a View fails here with ClassCastException.
    this._printView = (View) printContainer;

    int topMargin = 0;
    int leftMargin = 0;
    int bottomMargin = 0;
    int rightMargin = 0;

    if (this._printView instanceof Panel)
    {
      Panel panel = (Panel) this._printView;
      OffsetValue margin = panel.getMargin();
      if (margin != null)
      {
        topMargin = margin.getTop();
        leftMargin = margin.getLeft();
        bottomMargin = margin.getBottom();
        rightMargin = margin.getRight();
      }
    }

    // AT_MOST lets the view shrink to its content. For example, a media width of 576 with margins
    // of 10 and 10 caps the width at 556.
    int widthMeasureSpec
            = View.MeasureSpec.makeMeasureSpec(
            printParameters.mediaWidth - leftMargin - rightMargin,
            View.MeasureSpec.AT_MOST);

    int heightMeasureSpec
            = View.MeasureSpec.makeMeasureSpec(
            printParameters.mediaLength - topMargin - bottomMargin,
            View.MeasureSpec.AT_MOST);

    this._printView.measure(widthMeasureSpec, heightMeasureSpec);

    int width = this._printView.getMeasuredWidth();
    int height = this._printView.getMeasuredHeight();
    this._printView.layout(leftMargin, topMargin, leftMargin + width, topMargin + height);
    this._printView.setBackgroundColor(0xFFFFFFFF);
  }
}
