// Stand-in for the directory API's little-endian ("LoHi") reader of NCP request and reply buffers.
package com.novell.admin.common.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class EndianInputStream extends DataInputStream
{
    public EndianInputStream(byte[] data)
    {
        super(new ByteArrayInputStream(data));
    }

    public int readLoHiInt() throws IOException
    {
        return readUnsignedByte() | readUnsignedByte() << 8 | readUnsignedByte() << 16 | readUnsignedByte() << 24;
    }

    public short readLoHiShort() throws IOException
    {
        return (short) (readUnsignedByte() | readUnsignedByte() << 8);
    }

    /** A LoHi int count, then that many chars as little-endian 16-bit units. */
    public String readLoHiChars() throws IOException
    {
        int count = readLoHiInt();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++)
            text.append((char) readLoHiShort());
        return text.toString();
    }
}
