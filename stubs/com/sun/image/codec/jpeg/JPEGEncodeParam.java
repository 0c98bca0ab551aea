// Stand-in for com.sun.image.codec.jpeg.JPEGEncodeParam of the old JDK JPEG codec (removed in
// JDK 7). Holds only the quality the program sets.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam
{
	float quality = 0.75f;

	JPEGEncodeParam()
	{
	}

	/**
	 * forceBaseline is ignored: the javax.imageio writer always writes baseline JPEG.
	 */
	public void setQuality(float quality, boolean forceBaseline)
	{
		this.quality = quality;
	}
}
