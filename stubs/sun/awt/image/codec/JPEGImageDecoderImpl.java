// Stand-in for sun.awt.image.codec.JPEGImageDecoderImpl, the decoder of the old JDK JPEG codec
// (removed in JDK 7). Only the members the program calls, built on javax.imageio.
package sun.awt.image.codec;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class JPEGImageDecoderImpl
{
	private InputStream in;

	public JPEGImageDecoderImpl(InputStream in)
	{
		this.in = in;
	}

	/**
	 * As the old codec, which threw its unchecked ImageFormatException, a stream that is no
	 * JPEG image throws an unchecked exception.
	 */
	public BufferedImage decodeAsBufferedImage()
	{
		try{
			BufferedImage bi = ImageIO.read(in);
			if(bi == null) throw new IOException("not a JPEG image");
			return bi;
		}catch(IOException e){
			throw new UncheckedIOException(e);
		}
	}
}
