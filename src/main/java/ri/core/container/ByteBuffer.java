/*
 * A growable byte array with a write position: curpos counts the valid bytes, and buf is the
 * backing store, which is only ever replaced by a larger copy in growTo. The append methods add at
 * curpos. The size, set and remove methods move curpos or zero-fill up to it. getBytes, toBytes
 * and toString read the first curpos bytes back out.
 */
package ri.core.container;

public class ByteBuffer
{
	/**
	 * Backing store; its length is the capacity, and only the first curpos bytes are content.
	 */
	private byte[]	buf;
	private int		curpos				= 0;

	public ByteBuffer()
	{
		buf = new byte[4000];
	}

	public ByteBuffer(int capacity)
	{
		buf = new byte[capacity];
	}

	/**
	 * The array becomes the backing store as given, but curpos stays 0, so none of its bytes count
	 * as content until size(n) or set extends the size over them.
	 */
	public ByteBuffer(byte[] initialEntries)
	{
		buf = initialEntries;
	}

	public void append(byte[] data)
	{
		int len = (data == null) ? 0 : data.length;
		this.append(data, 0, len);
	}

	/**
	 * Grows when the new end reaches the capacity, so one spare byte always remains. For example,
	 * 4000 bytes into the default buffer gives 0+4000 >= 4000, so it grows to 8000. A 9000-byte
	 * append into 4000 needs more than double, so it grows to 9000*3/2 = 13500.
	 */
	public void append(byte[] data, int loc, int cnt)
	{
		if ((curpos + cnt) >= buf.length)
		{
			int newSize = buf.length * 2;
			int needed = curpos + cnt;
			if (needed > newSize)
				newSize = (needed * 3) / 2;
			growTo(newSize);
		}
		for (int i = loc; i < loc + cnt; i++)
			buf[curpos++] = data[i];
	}

	public void append(byte b)
	{
		int curSize = buf.length;
		if ((curpos + 1) >= curSize)
			growTo(curSize * 2);
		buf[curpos++] = b;
	}

	/**
	 * Returns how many bytes were really dropped. For example, with 5 bytes held and cnt 8, curpos
	 * becomes -3 and the result is 8 + (-3) = 5, with curpos clamped to 0.
	 */
	public int removeFromEnd(int cnt)
	{
		curpos -= cnt;
		if (curpos < 0)
		{
			int actual = cnt + curpos;
			curpos = 0;
			return actual;
		}
		else
			return cnt;
	}

	/**
	 * Copies the bytes after the first cnt into a new array, then clears and re-appends them so
	 * they start at index 0.
	 */
	public int removeFromStart(int cnt)
	{
		int avail = size();
		if (cnt >= avail)
		{
			clear();
			return avail;
		}
		int newLen = avail - cnt;
		byte[] ba = new byte[newLen];
		this.getBytes(cnt, avail, ba, 0);
		clear();
		append(ba);
		return cnt;
	}

	public void clear()
	{
		curpos = 0;
	}

	public int capacity()
	{
		return buf.length;
	}

	public byte get(int loc)
	{
		return buf[loc];
	}

	/**
	 * Copies srcBegin up to srcEnd, cut short to what fits in dst after dstBegin. The range is not
	 * checked against size().
	 */
	public void getBytes(int srcBegin, int srcEnd, byte[] dst, int dstBegin)
	{
		int len = srcEnd - srcBegin;
		int dstLen = dst.length - dstBegin;
		if (dstLen < len)
			len = dstLen;
		for (int i = srcBegin, j = dstBegin, end = srcBegin + len; i < end;)
			dst[j++] = buf[i++];
	}

	/**
	 * The new length is the larger of double the current capacity and minSize. All old bytes are
	 * copied, not only the first curpos.
	 */
	private synchronized void growTo(int minSize)
	{
		int newLen = (buf.length * 2);
		if (newLen < minSize)
			newLen = minSize;
		byte[] newBuf = new byte[newLen];
		for (int i = 0, len = buf.length; i < len; newBuf[i] = buf[i++])
			;
		buf = newBuf;
	}

	/**
	 * A loc at or past the end first extends the size to loc+1 and zero-fills the gap. Only the
	 * low 8 bits of val are stored.
	 */
	public void set(int loc, int val)
	{
		if (loc >= curpos)
			size(loc + 1);
		buf[loc] = (byte) (val & 255);
	}

	public int size()
	{
		return curpos;
	}

	/**
	 * Negative sizes are ignored. A smaller size truncates, and a larger one grows storage if
	 * needed and zero-fills the new bytes.
	 */
	public void size(int val)
	{
		if (val < 0)
			return;
		if (val < curpos)
			curpos = val;
		if (capacity() < val)
			growTo(val);
		while (curpos < val)
			buf[curpos++] = 0;
	}

	/**
	 * When the content exactly fills the backing array, that array itself is returned and not a
	 * copy.
	 */
	public byte[] toBytes()
	{
		if (curpos == buf.length)
			return buf;
		byte[] ba = new byte[curpos];
		for (int i = 0; i < curpos; ba[i] = buf[i++])
			;
		return ba;
	}

	public String toString()
	{
		return new String(buf, 0, curpos);
	}

	/**
	 * Appends lengths on both sides of the 4000-byte default capacity and its doubling to 8000,
	 * and reports any exception.
	 */
	public static void main(String[] args)
	{
		int[] lengthArray = {1, 3999, 4000, 4001, 4002, 4010, 7999, 8000, 8001, 8002, 8010};
		for (int i = 0; i < lengthArray.length; i++)
		{
			try
			{
				int cnt = lengthArray[i];
				System.out.print("Length = " + cnt + "... ");
				ByteBuffer bb = new ByteBuffer();
				byte[] ba = new byte[cnt];
				for (int j = 0; j < cnt; j++)
					ba[j] = (byte) j;
				bb.append(ba);
				System.out.println("is ok");
			}
			catch (Exception e)
			{
				System.out.println("not ok because: " + e);
				e.printStackTrace();
			}
		}
		System.out.println("Done");
	}
}
