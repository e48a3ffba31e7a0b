package ri.core.pipe;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class Header
{
	/**
	 * 0: command To (depends upon context)
	 * 1: key To (depends upon context)
	 * 2: command Return (depends upon context)
	 * 3: key Return (depends upon context)
	 * 4-5: payload length
	 * 
	 * Depending upon the perspective (sending or receiving) different members take on different roles. If sending, then
	 * the To*** is the destination and the Rtn*** is the source. If receiving, then the To*** is really the source and
	 * the Rtn*** is the destination.
	 * 
	 * When key=-1 (KEY_AUTOSOURCEKEY), then the key field is not used/specified by the sender. This enables the
	 * PipeClient to send out a Pkt without consuming the key resource.
	 * 
	 * "Payload Length" is coded as 2 bytes (unsigned) so max value can 2**16-1 or 65535 bytes.
	 **/
	public static final int HDRLEN = 6;
	private byte _hdrTmp[] = new byte[HDRLEN];
	private int _toCmd, _toKey;
	private int _rtnCmd, _rtnKey;
	private int _ploadSize;

	/**
	 * A null array leaves every field 0; otherwise the array must hold at least HDRLEN bytes.
	 */
	public Header(byte[] hdrBytes)
	{
		if (hdrBytes != null)
		{
			// Masking reads each byte as unsigned 0..255, so a key written as -1 by setRtnKeyAuto
			// reads back as 255.
			_toCmd = hdrBytes[0] & 0xFF;
			_toKey = hdrBytes[1] & 0xFF;
			_rtnCmd = hdrBytes[2] & 0xFF;
			_rtnKey = hdrBytes[3] & 0xFF;

			_ploadSize = calcPayloadSizeFor(hdrBytes);
		}
	}
	

	public Header(int toCmd, int toKey, int rtnCmd, int rtnKey)
	{
		_toCmd = toCmd;
		_toKey = toKey;
		_rtnCmd = rtnCmd;
		_rtnKey = rtnKey;
		_ploadSize = 0;
	}

	
	public Header()
	{
	}


	public static final int calcPayloadSizeFor(byte hdrBytes[])
	{
		if (hdrBytes == null)
		{
			return 0;
		}
		// The length is big-endian, high byte first: bytes 0x01, 0x2C give 256 + 44 = 300. The
		// range is 0..65535.
		int i = (hdrBytes[4] & 0xFF) << 8;
		i += (hdrBytes[5] & 0xFF);
		return i < 0 ? 0 : i;
	}


	public final String[] getAsStringArray()
	{
		return new String[]{"" + _toCmd, "" + _toKey, "" + _rtnCmd, "" + _rtnKey, "" + payloadSize()};
	}


	public final byte[] getBytes()
	{
		_hdrTmp[0] = (byte) _toCmd;
		_hdrTmp[1] = (byte) _toKey;
		_hdrTmp[2] = (byte) _rtnCmd;
		_hdrTmp[3] = (byte) _rtnKey;
		// Only the low 16 bits are written, so a size of 70000 goes out as 4464.
		_hdrTmp[4] = (byte) ((_ploadSize >>> 8) & 0xFF);
		_hdrTmp[5] = (byte) (_ploadSize & 0xFF);
		// Each call returns the same internal array. The next getBytes or sendTo overwrites it, so
		// copy it to keep it.
		return _hdrTmp;
	}


	public final int getCmd()
	{
		return _toCmd;
	}


	/**
	 * Matches the five entries of getAsStringArray.
	 */
	public static final int getFldCnt()
	{
		return 5;
	}


	public final int getKey()
	{
		return _toKey;
	}


	public final int getRtnCmd()
	{
		return _rtnCmd;
	}


	public final int getRtnKey()
	{
		return _rtnKey;
	}


	/**
	 * Command 10 marks a chained packet and command 2 a new sub-message. Any other command is a
	 * final packet, so isChained, isNewSubMsg and isFinalPkt never overlap.
	 */
	public final boolean isChained()
	{
		if (_toCmd == 10)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public final boolean isFinalPkt()
	{
		if (_toCmd != 10 && _toCmd != 2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public final boolean isNewSubMsg()
	{
		if (_toCmd == 2)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public final int payloadSize()
	{
		return _ploadSize;
	}


	public final void sendTo(Writer out) throws IOException
	{
		if (out == null)
		{
			throw new IOException("Unable to send Pkt header because: underlying socket is null (1)");
		}
		out.write(toString());
	}


	public final void sendTo(RiSocketIo out) throws IOException
	{
		if (out == null)
		{
			throw new IOException("Unable to send Pkt header because: underlying socket is null (2)");
		}
		out.write(getBytes());
	}


	public final void sendTo(RiSocketIo out, int payloadSize) throws IOException
	{
		// The size is stored before the null check, so it is kept even when this throws.
		_ploadSize = payloadSize;
		if (out == null)
		{
			throw new IOException("Unable to send Pkt header because: underlying socket is null (3)");
		}
		out.write(getBytes());
	}


	public final void sendTo(OutputStream out, int payloadSize) throws IOException
	{
		_ploadSize = payloadSize;
		if (out == null)
		{
			throw new IOException("Unable to send Pkt header because: underlying socket is null (4)");
		}

		out.write(getBytes());
	}


	public final void setCmd(int cmd)
	{
		_toCmd = cmd;
	}


	public final void setKey(int key)
	{
		_toKey = key;
	}


	public final void setPayloadSize(int payloadSize)
	{
		_ploadSize = payloadSize;
	}


	public final void setRtnCmd(int rtnCmd)
	{
		_rtnCmd = rtnCmd;
	}


	public final void setRtnKey(int rtnKey)
	{
		_rtnKey = rtnKey;
	}


	public final void setRtnKeyAuto()
	{
		_rtnKey = -1;
	}


	@Override
	public String toString()
	{
		return "Header=(" + _toCmd + ',' + _toKey + ',' + _rtnCmd + ',' + _rtnKey + ',' + _ploadSize + ")";
	}

}
