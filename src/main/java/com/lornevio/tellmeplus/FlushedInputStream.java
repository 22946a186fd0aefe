package com.lornevio.tellmeplus;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream whose skip keeps going until n bytes are skipped or the end is reached, so that
 * BitmapFactory.decodeStream does not stop early on a slow network stream.
 */
public class FlushedInputStream extends FilterInputStream
{
	public FlushedInputStream(InputStream inputStream)
	{
		super(inputStream);
	}
	
	@Override
	public long skip(long n) throws IOException
	{
		long totalBytesSkipped = 0;
		while (totalBytesSkipped < n)
		{
			long bytesSkipped = in.skip(n - totalBytesSkipped);
			if (bytesSkipped == 0)
			{
				// skip can return 0 before the end; reading one byte tells them apart
				if (read() < 0)
					break;
				bytesSkipped = 1;
			}
			totalBytesSkipped += bytesSkipped;
		}
		return totalBytesSkipped;
	}
}
