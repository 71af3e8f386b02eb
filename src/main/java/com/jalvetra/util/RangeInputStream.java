package com.jalvetra.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wrapper class for InputStream, specifies an offset and max size.
 */
public class RangeInputStream extends BufferedInputStream {

	/** Whether the stream has been started */
	private boolean started = false;
	/** Starting offset in the stream */
	private long start = 0L;
	/** Maximum number of bytes */
	private long maxBytes = 0L;
	/** Current progress */
	private long position = 0;
	/** Marker position */
	private long markedPosition = 0;

	/**
	 * Start 0 means nothing is skipped and the read limit is effectively unbounded.
	 */
	public RangeInputStream(InputStream in) throws IOException
	{
		this(in, 0, Long.MAX_VALUE);
	}

	/**
	 * @param in Input stream
	 * @param start Starting offset (1-based; start-1 bytes are skipped)
	 * @param maxBytes Maximum number of bytes to read
	 */
	public RangeInputStream(InputStream in, long start, long maxBytes) throws IOException
	{
		super(in);
		this.start = start;
		this.maxBytes = maxBytes;
		skipToStart();
	}

	public RangeInputStream(InputStream in, int size) throws IOException
	{
		this(in, size, 0, Long.MAX_VALUE);
	}

	public RangeInputStream(InputStream in, int size, long start, long maxBytes) throws IOException
	{
		super(in, size);
		this.start = start;
		this.maxBytes = maxBytes;
		skipToStart();
	}

	private void skipToStart() throws IOException
	{
		try
		{
			// Start is 1-based, so start 5 skips 4 bytes and start 0 or 1 skips none.
			if (start > 0)
			{
				long curr = start-1;
				while (curr > 0)
				{
					// Loops because skip may move fewer bytes than asked; where it moves none, one
					// byte is read instead, and the end of the source ends the loop.
					long skipped = in.skip(curr);
					if (skipped == 0 && in.read() < 0)
						break;
					curr -= Math.max(skipped, 1);
				}
			}
		}
		catch (IOException ie)
		{
			// Passed on, so reading does not begin at the wrong offset.
			throw ie;
		}
		position = 0;
		// From here on, skip() counts against the range limit instead of passing straight through.
		started = true;
	}

	@Override
	public synchronized int available() throws IOException {
		// Caps the reported count at the total limit, not the bytes remaining.
		return (int)Math.min(super.available(), maxBytes);
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		markedPosition = position;
		super.mark(readlimit);
	}

	@Override
	public synchronized int read() throws IOException {
		if (position >= maxBytes)
		{
			return -1;
		}
		else
		{
			int ret = super.read();
			if (ret >= 0){
				position++;
			}
			return ret;
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (position >= maxBytes && len > 0){
			return -1;
		}
		// Request shrinks to what is left, e.g. limit 100 with 95 read allows at most 5.
		int ret = super.read(b, off, (int)Math.min(len, maxBytes-position));
		if (ret > 0){
			position += ret;
		}
		return ret;
	}

	@Override
	public synchronized void reset() throws IOException {
		// Restores the counter along with the buffer so the range limit stays consistent after
		// reset.
		position = markedPosition;
		super.reset();
	}

	@Override
	public synchronized long skip(long n) throws IOException {
		if (!started)
		{
			return super.skip(n);
		}
		long skipped = super.skip(Math.min(n, maxBytes-position));
		position += skipped;
		return skipped;
	}
}
