// Stands in for the Datecs SDK's Printer: builds ESC/POS commands (a melody has none and is not sent), sends them on flush (bytes a failed send lost are not sent again); status asks the printer over the link (DLE EOT 1) and is idle when it answers.
package com.datecs.api.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Printer
{
    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    private static final int DLE = 0x10;
    private static final int EOT = 0x04;
    private static final int BAND_HEIGHT = 256;
    private static final int[] BAYER = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

    private final InputStream _input;
    private final OutputStream _output;
    private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
    private boolean _closed;

    public Printer(InputStream input, OutputStream output) throws IOException
    {
        if (output == null)
        {
            throw new IOException("Printer output stream is not open");
        }

        this._input = input;
        this._output = output;
    }

    public void reset() throws IOException
    {
        this.checkOpen();
        this._buffer.write(ESC);
        this._buffer.write('@');
    }

    public void printImage(int[] argb, int width, int height, int align, boolean dither) throws IOException
    {
        this.checkOpen();
        this._buffer.write(ESC);
        this._buffer.write('a');
        this._buffer.write(align);

        int bytesPerRow = (width + 7) / 8;
        for (int top = 0; top < height; top += BAND_HEIGHT)
        {
            int rows = Math.min(BAND_HEIGHT, height - top);
            this._buffer.write(GS);
            this._buffer.write('v');
            this._buffer.write('0');
            this._buffer.write(0);
            this._buffer.write(bytesPerRow & 0xFF);
            this._buffer.write(bytesPerRow >> 8);
            this._buffer.write(rows & 0xFF);
            this._buffer.write(rows >> 8);
            for (int y = top; y < top + rows; y++)
            {
                for (int column = 0; column < bytesPerRow; column++)
                {
                    int bits = 0;
                    for (int bit = 0; bit < 8; bit++)
                    {
                        int x = (column * 8) + bit;
                        if ((x < width) && isDark(argb[(y * width) + x], dither ? BAYER[((y & 3) * 4) + (x & 3)] * 16 + 8 : 128))
                        {
                            bits |= 0x80 >> bit;
                        }
                    }
                    this._buffer.write(bits);
                }
            }
        }
    }

    public void feedPaper(int lines) throws IOException
    {
        this.checkOpen();
        for (int left = lines; left > 0; left -= 255)
        {
            this._buffer.write(ESC);
            this._buffer.write('J');
            this._buffer.write(Math.min(left, 255));
        }
    }

    public void melody(String melody) throws IOException
    {
        this.checkOpen();
    }

    public void flush() throws IOException
    {
        this.checkOpen();
        try
        {
            this._output.write(this._buffer.toByteArray());
            this._output.flush();
        }
        finally
        {
            this._buffer.reset();
        }
    }

    public int getStatus() throws IOException
    {
        this.checkOpen();
        this._output.write(new byte[] { DLE, EOT, 1 });
        this._output.flush();
        if (this._input.read() < 0)
        {
            throw new IOException("Printer does not answer");
        }

        return 0;
    }

    public void close()
    {
        this._closed = true;
        this._buffer.reset();
    }

    private void checkOpen() throws IOException
    {
        if (this._closed)
        {
            throw new IOException("Printer is closed");
        }
    }

    private static boolean isDark(int argb, int threshold)
    {
        int alpha = argb >>> 24;
        int luminance = ((299 * ((argb >> 16) & 0xFF)) + (587 * ((argb >> 8) & 0xFF)) + (114 * (argb & 0xFF))) / 1000;
        return (alpha >= 128) && (luminance < threshold);
    }
}
