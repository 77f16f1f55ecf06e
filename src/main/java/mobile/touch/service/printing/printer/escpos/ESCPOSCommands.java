package mobile.touch.service.printing.printer.escpos;

/**
 * Raw ESC/POS byte sequences. Commands that take arguments get them appended by
 * ESCPOSPrinter.buildCommand.
 */
public class ESCPOSCommands
{
    /**
     * ESC @ resets the printer to its defaults, which also undoes the zero line spacing set for
     * images.
     */
    public  static final byte[] INITIALIZE_PRINTER = new byte[] { 0x1B, 0x40 }; 
    public  static final byte[] PRINT_AND_FEED_PAPER = new byte[] { 0x0A }; // Print and feed paper
    public  static final byte[] SELECT_BIT_IMAGE_MODE = new byte[] { 0x1B, 0x2A }; // Select bit-image mode
    public  static final byte[] SET_LINE_SPACING = new byte[] { 0x1B, 0x33 }; // Set line spacing
    public  static final byte[] PRINT_AND_FEED_N_LINES = new byte[] { 0x1B, 0x64 }; //Print and feed n lines -> d
    public  static final byte[] PRINT_AND_RETURN_TO_STANDARD_MODE = new byte[] { 0x0C }; 

}
