/*
 * Builds the printer driver for a saved printer setup: it wraps the connection type id, printer
 * type id and printer name in one PrinterParameters object and constructs the IPrinter class
 * matching the type. It returns null when the setup is incomplete or the type has no case in the
 * switch, so callers must check for null before printing.
 */
package mobile.touch.service.printing;

import zallatia.common.print.IPrinter;
import zallatia.common.print.PrinterType;

import mobile.touch.service.printing.printer.PDFPrinter;
import mobile.touch.service.printing.printer.PrinterParameters;
import mobile.touch.service.printing.printer.datecs.DatecsDPP450Printer;
import mobile.touch.service.printing.printer.escpos.rego.REGOMTP58BPrinter;
import mobile.touch.service.printing.printer.zebra.ZebraMZ320Printer;
import mobile.touch.service.printing.printer.zebra.ZebraRW420Printer;
import mobile.touch.service.printing.printer.zebra.ZebraZQ510Printer;

public class PrinterFactory
{
  public static IPrinter getPrinter(Integer printerConnectionTypeId, Integer printerTypeId, String printerName)
  {
    IPrinter printer = null;

    // All three inputs are required: a type id that is non-null and not PrinterType.NONE, a
    // connection id that is non-null and not -1, and a non-empty name. For example, a connection
    // id of -1 skips construction and the method returns null.
    if ((printerTypeId != null && printerTypeId.intValue() != PrinterType.NONE.getValue())
            && (printerConnectionTypeId != null && printerConnectionTypeId.intValue() != -1)
            && (printerName != null && printerName.isEmpty() == false))
    {
      PrinterType printerType = PrinterType.getType(printerTypeId);

      PrinterParameters printerParameters
              = new PrinterParameters(printerConnectionTypeId, printerName, printerType);

      switch (printerType)
      {
        case ZEBRA_ZQ_510:
        {
          printer = new ZebraZQ510Printer(printerParameters);
          break;
        }
        case ZEBRA_MZ_320:
        {
          printer = new ZebraMZ320Printer(printerParameters);
          break;
        }
        case ZEBRA_RW_420:
        {
          printer = new ZebraRW420Printer(printerParameters);
          break;
        }
        case REGO_MTP_58B:
        {
          printer = new REGOMTP58BPrinter(printerParameters);
          break;
        }
        case DATECS_DPP_450:
        {
          printer = new DatecsDPP450Printer(printerParameters);
          break;
        }
        case PDF:
        {
          printer = new PDFPrinter(printerParameters);
          break;
        }
        default:
        {
        }
      }
    }

    return printer;
  }
}
