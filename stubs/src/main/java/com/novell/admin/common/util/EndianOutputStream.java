// Stand-in for the directory API's little-endian ("LoHi") writer of NCP request and reply buffers.
package com.novell.admin.common.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EndianOutputStream extends DataOutputStream
{
    public EndianOutputStream(OutputStream out)
    {
        super(out);
    }

    public void writeLoHiInt(int value) throws IOException
    {
        writeLoHiShort(value);
        writeLoHiShort(value >> 16);
    }

    public void writeLoHiShort(int value) throws IOException
    {
        write(value & 0xff);
        write((value >> 8) & 0xff);
    }

    /** A LoHi int count, then that many chars as little-endian 16-bit units. */
    public void writeLoHiChars(String text) throws IOException
    {
        writeLoHiInt(text.length());
        for (int i = 0; i < text.length(); i++)
            writeLoHiShort(text.charAt(i));
    }
}
