/*
 * Converts a laid-out control tree into a multi-page A4 PDF with iText. exportPrint lays the view
 * out, adopts the root Panel's margins as page margins, then walks the tree recursively with
 * createPDFObject. Labels become text columns, labels inside a MultiRowList also get bordered
 * table cells, VerticalSpacer becomes a horizontal rule and ImageView becomes an embedded PNG, all
 * drawn on the writer's direct content. The fields _currentTop and _currentYOffset map layout y to
 * page y, and checkNewPage moves to a new page whenever a control would cross the bottom margin.
 * After the document closes, a PdfStamper pass writes a page-number footer on every page, and the
 * stamped output stream is returned.
 */
package mobile.touch.service.printing.exporter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.IControlContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.OffsetValue;
import zallatia.common.print.IPrintExporter;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.RowPanel;

import com.itextpdf.license.LicenseKey;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import mobile.touch.service.printing.printer.PrinterParameters;

public class PDFPrintExporter extends BasePrintExporter implements IPrintExporter
{
  /**
   * A4 size in PDF points; all drawing coordinates below use points with y growing upward from the
   * page bottom.
   */
  private static final float PAGE_HEIGHT = PageSize.A4.getHeight();
  private static final float PAGE_WIDTH = PageSize.A4.getWidth();
  /**
   * Footer prefix, translated once when the class loads and followed by the page numbers in
   * getFooterTable.
   */
  private static final String PAGE_TEXT
    = Dictionary.getInstance().translate("8525ae7d-05b8-4830-9ee1-e42387498b9c", "Strona", ContextType.UserMessage);
          
  private final static int LABEL_BOTTOM_PADDING = 4; /* Bottom padding used for labels inside table cells */

  /**
   * Aliases under which exportPrint registers the Roboto fonts; getFont looks them up by these
   * names.
   */
  private final static String FONT_BOLD_ALIAS = "RobotoBold";
  private final static String FONT_BOLD_NAME = "assets/fonts/Roboto-Bold.ttf";
  private final static String FONT_ITALIC_ALIAS = "RobotoItalic";
  private final static String FONT_ITALIC_NAME = "assets/fonts/Roboto-Italic.ttf";
  private final static String FONT_REGULAR_ALIAS = "RobotoRegular";
  private final static String FONT_REGULAR_NAME = "assets/fonts/Roboto-Regular.ttf";
  /**
   * Asset path of the iText license key loaded by the constructor.
   */
  private final static String LICENSE_KEY_FILE = "licenses/itextkey.xml";

  private final PrinterParameters _printParameters;
  private Document _pdfDocument;
  /**
   * True when the next table cell is the first of a table or the first after a page break, so its
   * position anchors the cell grid.
   */
  private boolean _startTableOnPage;
  /**
   * Page y that corresponds to layout y 0 on the current page; a layout y is converted by
   * subtracting it from this value.
   */
  private float _currentTop;
  /**
   * Running layout-to-page shift, grown by checkNewPage at each page break.
   */
  private float _currentYOffset;
  private float _printTopMargin;
  private float _printLeftMargin;
  private float _printBottomMargin;
  private float _printRightMargin;
  /**
   * Running x and bottom y where the next table cell rectangle is drawn; cells abut each other
   * instead of using their own x.
   */
  private float _lastTableCellX;
  private float _lastTableCellY;
  private float _tableCellHeight;
  /**
   * Right edge of the current MultiRowList in page x, used to stretch a row's last cell.
   */
  private float _tableRight;
  private int _pageNumber;

  public PDFPrintExporter(Context context, PrinterParameters printParameters)
  {
    this._printParameters = printParameters;

    try
    {
      // A missing or unreadable key is passed to ExceptionHandler and construction continues.
      InputStream licenseKeyStream = context.getAssets().open(PDFPrintExporter.LICENSE_KEY_FILE);
      LicenseKey.loadLicenseFile(licenseKeyStream);
      licenseKeyStream.close();
    }
    catch (IOException e)
    {
      ExceptionHandler.handleException(e);
    }
  }

  @Override
  public Object exportPrint(IControlContainer container) throws Exception
  {
    if (this._printParameters != null)
    {
      super.prepareView(container, this._printParameters);
    }

    // A Panel root supplies the page margins; otherwise the margin fields keep their current
    // values.
    if (this._printView instanceof Panel)
    {
      Panel panel = (Panel) this._printView;
      OffsetValue margin = panel.getMargin();
      if (margin != null)
      {
        this._printTopMargin = margin.getTop();
        this._printLeftMargin = margin.getLeft();
        this._printBottomMargin = margin.getBottom();
        this._printRightMargin = margin.getRight();
      }
    }

    this._pdfDocument = new Document(PageSize.A4,
            this._printLeftMargin,
            this._printRightMargin,
            this._printTopMargin,
            this._printBottomMargin);

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The writer must be attached before open(), and the fonts must be registered before getFont
    // is called in createPDFObject.
    PdfWriter pdfWriter = PdfWriter.getInstance(this._pdfDocument, stream);
    FontFactory.register("assets/fonts/Roboto-Regular.ttf", "RobotoRegular");
    FontFactory.register("assets/fonts/Roboto-Bold.ttf", "RobotoBold");
    FontFactory.register("assets/fonts/Roboto-Italic.ttf", "RobotoItalic");
    this._pdfDocument.open();
    this.addMetaData();

    // Layout y 0 starts at the top margin; for example, with a top margin of 20 it maps to 842 -
    // 20 = 822.
    this._currentYOffset = this._printTopMargin;
    this._currentTop = PDFPrintExporter.PAGE_HEIGHT - this._currentYOffset;
    PdfContentByte contentByte = pdfWriter.getDirectContent();

    contentByte.saveState();
    // prepareView laid the root out at (leftMargin, topMargin), so passing -topMargin cancels the
    // root's y while x keeps the left margin offset.
    this.createPDFObject(contentByte, this._printView, 0, -this._printTopMargin, false, null);
    contentByte.restoreState();

    // Closing finishes the PDF bytes in stream; the page count needed for "X / Y" footers is only
    // known from here on.
    this._pdfDocument.close();

    // footers
    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
    PdfReader pdfReader = new PdfReader(stream.toByteArray());
    PdfStamper stamper = new PdfStamper(pdfReader, stream2);
    int pageCount = pdfReader.getNumberOfPages();

    for (int page = 1; page <= pageCount; page++)
    {
      PdfPTable footerTable = this.getFooterTable(page, pageCount);
      // writeSelectedRows takes the table's top y, so the footer hangs 6 points below the bottom
      // margin line; with a bottom margin of 20, the 13.8-point cell spans about y 0.2 to 14.
      footerTable.writeSelectedRows(0, -1, this._printLeftMargin,
              this._printBottomMargin - 6f,
              stamper.getOverContent(page));
    }

    // Closing the stamper writes the footered PDF into stream2, which is returned as the stream
    // rather than as bytes.
    stamper.close();
    pdfReader.close();

    return stream2;
  }

  private void addMetaData()
  {
  }

  /**
   * controlY is the control's bottom edge in layout coordinates. When that edge falls below the
   * bottom margin, the shift is recomputed so the control's top lands at the new page's top
   * margin. Trace with height 842, margins 20 and 20, _currentTop 822: a control 30 high ending at
   * layout 810 gives 822 - 810 - 20 = -8. The offset becomes 20 + 40 + 22 = 82, _currentTop
   * becomes 1684 - 82 = 1602, and the control's bottom maps to 792, with its top at 822.
   */
  private void checkNewPage
  (PdfContentByte contentByte, float controlY, float controlHeight)
  {
    float floatHeight = this._currentTop - controlY - this._printBottomMargin;
    if (floatHeight < 0)
    {
      this.newPage(contentByte);
      this._currentYOffset += this._printTopMargin + this._printBottomMargin + (floatHeight + controlHeight);
      this._currentTop = (PDFPrintExporter.PAGE_HEIGHT * (this._pageNumber + 1)) - this._currentYOffset;
    }
  }

  /**
   * Draws one control and recurses into its children. A child's page x is locationAbsX plus its
   * own getX(), and its layout y is locationAbsY plus its own getY(). isTable stays true below a
   * MultiRowList, and parentCell is the RowPanel whose direct child is being drawn.
   */
  private void createPDFObject(PdfContentByte contentByte, View parentControl,
                               float locationAbsX, float locationAbsY, boolean isTable, ViewGroup parentCell) throws DocumentException, IOException
  {
    // Zero-sized or non-visible controls are skipped together with their whole subtree.
    if ((parentControl.getWidth() > 0) && (parentControl.getHeight() > 0)
            && (parentControl.getVisibility() == View.VISIBLE))
    {
      // Children of a MultiRowList are drawn as table cells, and the flag re-anchors the cell grid
      // at the table's first cell.
      if (parentControl instanceof MultiRowList)
      {
        this._startTableOnPage = true;
        this._tableRight = (parentControl.getRight() + locationAbsX);
        ViewGroup groupView = (ViewGroup) parentControl;
        int childCount = groupView.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
          View childControl = groupView.getChildAt(i);
          this.createPDFObject(contentByte, childControl, locationAbsX + groupView.getX(),
                  locationAbsY + groupView.getY(), true, null);
        }
      }
      else
      {
        // Not chained with else: after a label is drawn, the same control is still tested against
        // RowPanel, ViewGroup, VerticalSpacer and ImageView below.
        if ((parentControl instanceof Label) && (((Label) parentControl).getIsPrintMode() || (isTable)))
        {
          int controlWidth, controlHeight;
          Label label = (Label) parentControl;
          controlWidth = label.getWidth();
          // Inside a row, the row's height is used so every cell in it gets the same rectangle and
          // the same page-break test.
          if(isTable && parentCell != null)
            controlHeight = parentCell.getHeight();
          else
            controlHeight = label.getHeight();

          float controlX = label.getX();
          float controlY = label.getY();
          float labelHeight = label.getHeight();
          float floatX = locationAbsX + controlX;
          // Bottom edge of the label in layout coordinates.
          float floatY = locationAbsY + controlY + labelHeight;
          // Despite its name, this is a y position: the bottom edge of the control, or of the row
          // in a table, and it is what checkNewPage tests.
          float floatHeight = label.getY() + locationAbsY + controlHeight;

          int paddingLeft = label.getPaddingLeft();
          int paddingRight = label.getPaddingRight();
          int paddingBottom;
          if(isTable == true)
          {
            paddingBottom = LABEL_BOTTOM_PADDING;
          }
          else
          {
            paddingBottom = label.getPaddingBottom();
          }

          // Must run before floatY2 is computed, because a page break changes _currentTop.
          this.checkNewPage(contentByte, floatHeight, controlHeight);

          float lineHeight = label.getLineHeight() + paddingBottom;
          // For example, a text size of 20 gives an 18-point font.
          float fontSize = label.getTextSize() * .9F;
          // labelTextBuilder builds the printed string as prefix followed by text. Either part may be
          // absent.
          StringBuilder labelTextBuilder = new StringBuilder();
          if (label.getPrefix() != null)
          {
            labelTextBuilder.append(label.getPrefix());
          }
          String labelText;
          if (label.getText().length() > 0)
          {
            labelText = label.getText().toString();
            labelTextBuilder.append(labelText);
          }
          else
          {
            labelText = "";
            labelTextBuilder.append("");
          }

          // The combined prefix and text are what gets printed; for example, prefix "Qty: " and
          // text "5" give "Qty: 5".
          labelText = labelTextBuilder.toString();

          float floatX2 = floatX + paddingLeft;
          float floatY2 = this._currentTop - floatY;
          float columnWidth = controlWidth - paddingLeft - paddingRight;

          // Only an exact START or END maps to left or right alignment; any other horizontal
          // gravity is centred.
          int columnAlignment = label.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
          if(columnAlignment == Gravity.START)
          {
            columnAlignment = com.itextpdf.text.Element.ALIGN_LEFT;
          }
          else if(columnAlignment == Gravity.END)
          {
            columnAlignment = com.itextpdf.text.Element.ALIGN_RIGHT;
          }
          else
          {
            columnAlignment = com.itextpdf.text.Element.ALIGN_CENTER;
          }
          Typeface typeface = label.getTypeface();

          String fontName = PDFPrintExporter.FONT_REGULAR_ALIAS;
          // BOLD_ITALIC and NORMAL both fall to the regular font.
          int style = typeface.getStyle();
          switch (style)
          {
            case Typeface.BOLD:
              fontName = PDFPrintExporter.FONT_BOLD_ALIAS;
              break;

            case Typeface.ITALIC:
              fontName = PDFPrintExporter.FONT_ITALIC_ALIAS;
              break;

            default:
              break;
          }

          int textRenderMode = com.itextpdf.text.Font.NORMAL;
          // Identity-H encoding with the font embedded lets Unicode text beyond a single-byte code
          // page be drawn.
          Font font
                  = FontFactory.getFont(fontName, com.itextpdf.text.pdf.BaseFont.IDENTITY_H,
                  BaseFont.EMBEDDED, fontSize, textRenderMode);

          Phrase phrase = new Phrase(labelText, font);
          float textWidth = ColumnText.getWidth(phrase);
          // Text up to 5% wider than the column is given its full width, as long as it still ends
          // left of the right page margin, so it stays on one line. For a 100-point column, text
          // 104 wide widens the column to 104, while text 106 wide keeps 100 and wraps.
          if(textWidth > columnWidth)
          {
            if(textWidth <= 1.05f * columnWidth)
            {
              if(textWidth + floatX2 < PDFPrintExporter.PAGE_WIDTH - this._printRightMargin)
              {
                columnWidth = textWidth;
              }
            }
          }

          float leadingScale = 1.2F;
          // For example, an 18-point font gives a leading of 21.6.
          float leading = fontSize * leadingScale;
          if (isTable == true)
          {
            // A cell whose x is left of the running x starts a new row, so x, bottom y and height
            // are reset from it; cells must therefore be visited left to right.
            if (this._startTableOnPage)
            {
              this._startTableOnPage = false;
              this._lastTableCellX = floatX;
              this._lastTableCellY = this._currentTop - floatHeight;
              this._tableCellHeight = controlHeight;
            }
            else if (this._lastTableCellX > floatX)
            {
              this._lastTableCellX = floatX;
              this._tableCellHeight = controlHeight;
              this._lastTableCellY = this._currentTop - floatHeight;
            }

            float colLength;
            // A cell that ends less than 10 points short of the table edge is stretched to reach
            // it. For example, table right 500, running x 400 and width 95 give a gap of 5, so
            // colLength is 100; a gap of 10 or more, or a negative gap, keeps 95.
            if ((this._tableRight - this._lastTableCellX - controlWidth < 10f)
                    && (this._tableRight - this._lastTableCellX - controlWidth > 0f))
            {
              colLength = this._tableRight - this._lastTableCellX;
            }
            else
            {
              colLength = controlWidth;
            }

            contentByte.resetRGBColorStroke();
            contentByte.setLineWidth(0f);
            contentByte.rectangle(this._lastTableCellX, this._lastTableCellY, colLength, this._tableCellHeight);
            contentByte.stroke();
            this._lastTableCellX += colLength;
          }

          // floatY2 is the label's bottom edge in page y. The table box sits one line height
          // lower, and both boxes are raised by one leading in setSimpleColumn.
          float lowerLeftY, upperRightY;
          if (isTable)
          {
            lowerLeftY = floatY2 - lineHeight;
            upperRightY = floatY2 - lineHeight + labelHeight + paddingBottom;
          }
          else
          {
            lowerLeftY = floatY2 - labelHeight;
            upperRightY = floatY2 + paddingBottom;
          }


          contentByte.setLineWidth(0f);
          contentByte.setTextRenderingMode(0);
          contentByte.setRGBColorFill(0, 0, 0);
          ColumnText columnText = new ColumnText(contentByte);


          columnText.setSimpleColumn(phrase, floatX2, lowerLeftY + leading,
                  floatX2 + columnWidth, upperRightY + leading, leading, columnAlignment);

          int status = columnText.go();

          // Text that does not fit the box is dropped: clearChunks discards the remainder, so the
          // next go() reports no more text and the loop ends.
          while (ColumnText.hasMoreText(status))
          {
            columnText.clearChunks();
            status = columnText.go();
          }
        }
        // Direct children of a row get the row as parentCell; deeper ViewGroups pass null, so
        // labels nested further down use their own height.
        if (parentControl instanceof RowPanel)
        {
          ViewGroup groupView = (ViewGroup) parentControl;
          int childCount = groupView.getChildCount();
          for (int i = 0; i < childCount; i++)
          {
            View childControl = groupView.getChildAt(i);
            this.createPDFObject(contentByte, childControl, locationAbsX + groupView.getX(),
                    locationAbsY + groupView.getY(), isTable, groupView);
          }
        }
        else
        {
          if (parentControl instanceof ViewGroup)
          {
            ViewGroup groupView = (ViewGroup) parentControl;
            int childCount = groupView.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
              View childControl = groupView.getChildAt(i);
              this.createPDFObject(contentByte, childControl, locationAbsX + groupView.getX(),
                      locationAbsY + groupView.getY(), isTable, null);
            }
          }
          else
          {
            if (parentControl instanceof VerticalSpacer)
            {
              float spacerHeight = parentControl.getHeight();
              float floatY = parentControl.getY() + locationAbsY + spacerHeight;
              // The rule is drawn across the spacer's width, paddingBottom points above its bottom
              // edge.
              this.checkNewPage(contentByte, floatY, spacerHeight);

              int controlWidth = parentControl.getWidth();
              int paddingLeft = parentControl.getPaddingLeft();
              int paddingBottom = parentControl.getPaddingBottom();
              float floatX = parentControl.getX() + locationAbsX + paddingLeft;
              float floatY2 = this._currentTop - floatY + paddingBottom;
              contentByte.resetRGBColorStroke();
              contentByte.setLineWidth(0f);
              contentByte.moveTo(floatX, floatY2);
              contentByte.lineTo(controlWidth + floatX, floatY2);
              contentByte.stroke();
            }
            else if (parentControl instanceof ImageView)
            {
              ImageView imageView = (ImageView) parentControl;
              Drawable drawable = imageView.getDrawable();
              if (drawable != null)
              {
                byte[] imageBytes = this.getImageData(drawable);
                if (imageBytes != null)
                {
                  Image image = Image.getInstance(imageBytes);
                  if (image != null)
                  {
                    float imageHeight = imageView.getHeight();
                    float imageY = imageView.getY() + locationAbsY + imageHeight;
                    // The page check runs before the position is computed, because a break changes
                    // _currentTop.
                    this.checkNewPage(contentByte, imageY, imageHeight);

                    float imageWidth = imageView.getWidth();

                    int paddingLeft = imageView.getPaddingLeft();
                    int paddingBottom = imageView.getPaddingBottom();

                    float floatX = imageView.getX();
                    float x = locationAbsX + floatX;
                    float imageX = x + paddingLeft;
                    // The lower-left corner sits paddingLeft to the right of the view's left edge
                    // and paddingBottom below its bottom edge.
                    float floatY = this._currentTop - imageY - paddingBottom;
                    image.setAbsolutePosition(imageX, floatY);
                    // The image is stretched to exactly the view's size, whatever the source
                    // aspect ratio.
                    image.scaleAbsolute(imageWidth, imageHeight);
                    contentByte.addImage(image);
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds a one-column, borderless table spanning the page width between the margins, holding a
   * single 13.8-point cell. The cell's right-aligned 8-point regular text reads PAGE_TEXT, a
   * space, then "2 / 5" for page 2 of 5. Because the paragraph is added with addElement, its own
   * alignment is the one that applies.
   */
  private PdfPTable getFooterTable
          (int currentPage, int pageCount) throws Exception
  {
    PdfPTable pdfPTable = new PdfPTable(1);
    float[] columnsWidth = new float[1];
    columnsWidth[0] = 100f;
    pdfPTable.setWidths(columnsWidth);
    pdfPTable.setTotalWidth(
            PDFPrintExporter.PAGE_WIDTH - this._printLeftMargin - this._printRightMargin);
    pdfPTable.setLockedWidth(true);
    PdfPCell pdfPCell = new PdfPCell();
    float cellHeight = 13.8f;
    pdfPCell.setFixedHeight(cellHeight);
    pdfPCell.setBorder(Rectangle.NO_BORDER);
    pdfPCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    pdfPCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
    int textRenderMode = com.itextpdf.text.Font.NORMAL;
    Font font
            = FontFactory.getFont
            (PDFPrintExporter.FONT_REGULAR_ALIAS, BaseFont.IDENTITY_H,
                    BaseFont.EMBEDDED, 8f, textRenderMode);
    StringBuilder stringBuilder =
            new StringBuilder(PDFPrintExporter.PAGE_TEXT);
    stringBuilder.append(' ');
    stringBuilder.append(currentPage);
    stringBuilder.append(" / ");
    stringBuilder.append(pageCount);
    Paragraph par = new Paragraph(1.0f, stringBuilder.toString(), font);
    par.setAlignment(Paragraph.ALIGN_RIGHT);
    pdfPCell.addElement(par);
    pdfPTable.addCell(pdfPCell);
    return pdfPTable;
  }

  /**
   * Returns PNG bytes of the drawable. Drawables that are not BitmapDrawable are rendered at their
   * intrinsic size, or at their current bounds (at least 1) when they have no intrinsic size.
   */
  private byte[] getImageData
          (Drawable drawable)
  {
    byte[] result = null;
    Bitmap bitmap = null;
    if (drawable instanceof BitmapDrawable)
    {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    }
    else
    {
      int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, drawable.getBounds().width());
      int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, drawable.getBounds().height());
      bitmap = Bitmap.createBitmap(width,
              height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
    }
    if (bitmap != null)
    {
      ByteArrayOutputStream byteArrayOutputStream
              = new ByteArrayOutputStream();
      // PNG is lossless, so the quality value of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG,
              100, byteArrayOutputStream);
      result = byteArrayOutputStream.toByteArray();
    }
    return result;
  }

  /**
   * The page counter drives the _currentTop arithmetic in checkNewPage, and re-arming
   * _startTableOnPage makes the first cell on the new page re-anchor the grid. Restoring the
   * graphics state before newPage and saving it after keeps each saveState matched by a
   * restoreState on every page.
   */
  private void newPage
          (PdfContentByte contentByte)
  {
    this._pageNumber++;
    this._startTableOnPage = true;
    contentByte.restoreState();
    this._pdfDocument.newPage();
    contentByte.saveState();
  }
}
