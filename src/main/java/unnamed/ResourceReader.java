/*
 * Loads a whole classpath resource into memory and parses it as text (textMode 1: decimal numbers,
 * whitespace, lines) or binary (textMode 0: little-endian ints, zero-terminated strings). Callers
 * step through data via position, which readByte, readBytes, binary readInt, skipLine and
 * skipWhitespace advance, while text readInt and text readString only peek.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {
	private int spaceChar = 32;
	private int tabChar = 9;
	private int carriageReturnChar = 13;
	private int lineFeedChar = 10;
	private int zeroChar = 48;
	private int nineChar = 57;
	private int minusChar = 45;
	
	private String resourceName;
	public byte[] data;
	public int position;
	private int textMode;

	public int length = 0;
	
	/**
	 * The resource is opened twice: the first pass counts its bytes to size data, and the second
	 * fills it.
	 */
	public ResourceReader(GameEngine context, String resourceName, int textMode) {
		position = 0;
		this.resourceName = resourceName;
		this.textMode = textMode;

		try {
			InputStream in = getClass().getResourceAsStream("/" + this.resourceName); 
			length = 0;
			while(in.read() != -1) length++;
			in.close();
			data = new byte[length];
			in = getClass().getResourceAsStream("/" + this.resourceName); 
			in.read(data, 0, length);
			in.close();
		}
		catch(IOException err) {
		}
	}

	public final byte readByte()
	{
		return data[position++];
	}
	/**
	 * Copies up to length bytes into buf from index 0, stopping early at the end of the data.
	 */
	public final void readBytes(byte[] buf, int length)
	{
		int offset = 0;

		while(length-- > 0)
		{
			if(position >= this.length)
			{
				return;
			}

			buf[offset++] = data[position++];
		}
	}

	public final int readInt()
	{
		// Scans digits and minus signs from position without advancing it. "-12\n" gives -12,
		// while no digits, or a number running to the very end of the data, gives 0.
		if(textMode == 1)
		{
			int trace = position, data;
			boolean  end = false;
			String  buf;

			do
			{
				data = (int)this.data[trace] & 0xFF;
				if((data >= zeroChar && data <= nineChar) || data == minusChar)
				{
					trace++;
					if(trace >= length)
					{
						return 0;
					}
				}
				else
				{
					end = true;
				}
			}
			while(!end);

			if(trace - position <= 0)
			{
				return 0;
			}

			buf = new String(this.data, position, trace - position);

			return Integer.parseInt(buf);
		}
		else
		{
			// Little-endian: bytes 01 02 00 00 give 513.
			return (int) data[position++] & 0xFF | ((int) data[position++] & 0xFF) << 8 | ((int) data[position++] & 0xFF) << 16 | ((int) data[position++] & 0xFF) << 24;
		}
	}

	/**
	 * Moves position just past the next line feed and reports whether data remains after it;
	 * binary mode does nothing.
	 */
	public final boolean skipLine()
	{
		boolean end = false;

		if(textMode == 0)
		{
			return false;
		}

		do
		{
			int data = (int) this.data[position] & 0xFF;
			if(data != lineFeedChar)
			{
				if(++position >= length)
				{
					return false;
				}
			}
			else
			{
				end = true;
			}
		}
		while(!end);

		if(++position < length)
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns false when only whitespace remains.
	 */
	public final boolean skipWhitespace()
	{
		boolean   end = false;
		int data;

		if(textMode == 0)
		{
			return false;
		}

		do
		{
			end = true;
			data = (int) this.data[position] & 0xFF;
			if(data == spaceChar || data == tabChar || data == carriageReturnChar || data == lineFeedChar)
			{
				if(++position >= length)
				{
					return false;
				}

				end = false;
			}
		}
		while(!end);

		return true;
	}

	public final String readString()
	{
		int   trace;
		int   data;
		boolean end = false;

		// Binary strings end at a zero byte, which is consumed; without one, position moves to the
		// end and ":end" is returned.
		if(textMode == 0)
		{
			trace = position;
			do
			{
				data = (int) this.data[trace] & 0xFF;
				if(data == 0)
				{
					break;
				}

				if(++trace < length)
				{
					continue;
				}

				position = trace;
				return ":end";
			}
			while(true);

			String  buf;
			buf = new String(this.data, position, trace - position);
			position = trace + 1;

			return buf;
		}
		// Returns the rest of the line without moving position, or ":end" if no CR or LF follows.
		trace = position;
		do
		{
			data = (int) this.data[trace] & 0xFF;
			if(data == carriageReturnChar || data == lineFeedChar)
			{
				end = true;
			}
			else
			{
				if(++trace >= length)
				{
					return ":end";
				}
			}
		}
		while(!end);

		String  buf;
		buf = new String(this.data, position, trace - position);

		return buf;
	}
	
}
