// Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the JPEG codec of the old JDK (removed in
// JDK 7). Only the members the program calls, built on javax.imageio.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec
{
	private JPEGCodec()
	{
	}

	public static JPEGImageEncoder createJPEGEncoder(OutputStream dest)
	{
		return new JPEGImageEncoder(dest);
	}
}
