// Stand-in for com.sun.image.codec.jpeg.JPEGImageEncoder of the old JDK JPEG codec (removed in
// JDK 7). Writes through the javax.imageio JPEG writer.
package com.sun.image.codec.jpeg;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder
{
	private OutputStream out;

	JPEGImageEncoder(OutputStream out)
	{
		this.out = out;
	}

	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage bi)
	{
		return new JPEGEncodeParam();
	}

	/**
	 * The javax.imageio writer takes no alpha channel, so an image with alpha is drawn onto an
	 * RGB image first and its alpha is lost.
	 */
	public void encode(BufferedImage bi, JPEGEncodeParam param) throws IOException
	{
		if(bi.getColorModel().hasAlpha() || bi.getType() == BufferedImage.TYPE_CUSTOM){
			BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			bi = rgb;
		}
		Iterator it = ImageIO.getImageWritersByFormatName("jpeg");
		if(!it.hasNext()) throw new IOException("no JPEG writer");
		ImageWriter writer = (ImageWriter)it.next();
		ImageWriteParam wp = writer.getDefaultWriteParam();
		wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		wp.setCompressionQuality(param.quality);
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try{
			writer.setOutput(ios);
			writer.write(null, new IIOImage(bi, null, null), wp);
		}finally{
			ios.flush();
			writer.dispose();
		}
	}
}
