/*
 * Turns GLImage objects into PNG files. toBufferedImage handles three image forms: array images,
 * JPEG images first turned into array images, and palette images. It reorders each pixel's
 * channels and writes the rows in reverse order. convert reads each named file through
 * ExternalizerInputStream and writes a ".png" beside it. Each file that fails is printed and
 * skipped, and the final count covers only the files written.
 */
package raldelin.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

import javax.imageio.ImageIO;

import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.JpegGLImage;
import raldelin.gfx.img.PixelSample;
import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.RaldelinExternalizer;

public class PNGExporter {
	BufferedImage bi;

	PNGExporter(GLImage gi) {
		bi = toBufferedImage(gi);
	}

	void export(File f) throws IOException {
		exportImage(bi, f);
	}

	/**
	 * A GLImage that is neither an ArrayGLImage nor a JpegGLImage is cast to CLUGLImage, so any
	 * other type throws ClassCastException.
	 */
	public static BufferedImage toBufferedImage(GLImage gi) {
		if (gi instanceof ArrayGLImage) {
			ArrayGLImage agi = (ArrayGLImage) gi;
			BufferedImage bi = new BufferedImage(gi.getWidth(), gi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			int pix[] = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
			PixelSample ps = agi.getPixelSample();
			int w = gi.getWidth(), h = gi.getHeight();

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int p = ps.next();
					// Source row y lands in row h-y-1, so the first source row becomes the bottom
					// row of the PNG.
					int i = (h - y - 1) * w + x;
					// Moves the low byte to the top, for example 0x11223344 to 0x44112233, which
					// puts the last channel into the alpha position of TYPE_INT_ARGB.
					pix[i] = (p >>> 8) | (p << 24);
				}
			}
			return bi;
		} else if (gi instanceof JpegGLImage) {
			JpegGLImage cgi = (JpegGLImage) gi;
			// JPEG data is first turned into an array image so it can use the same pixel loop as
			// above.
			ArrayGLImage agi = cgi.toArrayGLImage();
			BufferedImage bi = new BufferedImage(gi.getWidth(), gi.getHeight(), BufferedImage.TYPE_INT_ARGB);
			int pix[] = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
			PixelSample ps = agi.getPixelSample();
			int w = gi.getWidth(), h = gi.getHeight();

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int p = ps.next();
					int i = (h - y - 1) * w + x;
					pix[i] = (p >>> 8) | (p << 24);
				}
			}
			return bi;
		} else {
			CLUGLImage cgi = (CLUGLImage) gi;
			// The palette is copied before its channels are reordered, so the image's own table
			// stays as it was.
			int clut[] = cgi.getCLUT().clone();
			for (int c = 0; c < clut.length; c++) {
				clut[c] = (clut[c] >>> 8) | (clut[c] << 24);
			}
			// An 8-bit model allows a palette of at most 256 entries; with hasalpha true each
			// entry keeps its own alpha.
			IndexColorModel icm = new IndexColorModel(8, clut.length, clut, 0, true, 0xFFFFFFFF, 0);
			BufferedImage bi = new BufferedImage(gi.getWidth(), gi.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, icm);
			byte pix[] = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
			int num = gi.getWidth() * gi.getHeight();
			cgi.getPixels();
			int w = gi.getWidth(), h = gi.getHeight();

			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int i = (h - y - 1) * w + x;
					// The palette index is narrowed to a byte, which is enough for any value 0 to
					// 255.
					pix[i] = (byte) cgi.getPix(x, y);
				}
			}
			return bi;
		}
	}

	void exportImage(BufferedImage image, File f) throws IOException {
		try {
			// Write errors are printed and rethrown to the caller.
			ImageIO.write(image, "png", f);
		} catch (IOException e) {
			e.printStackTrace();
			boolean notFound = e instanceof FileNotFoundException;
			throw e;
		}
	}

	public static void export(final GLImage gi, final File f) throws IOException {
		PNGExporter exp = new PNGExporter(gi);
		exp.export(f);
	}

	public static void convert(final String[] args) {
		HashSet converted = new HashSet();
		System.out.println("PNG Export...");
		int oknum = 0;
		for (int l = 0; l < args.length; l++) {
			String tn = args[l].trim();
			if (converted.contains(tn))
				continue;
			converted.add(tn);
			System.out.print("model[" + tn + "]...");
			try {
				File f = new File(args[l]);
				// Drops the last four characters before adding ".png", so "a.tex" becomes "a.png";
				// names shorter than four characters throw and count as failures.
				File wf = new File(f.getParentFile(), f.getName().substring(0, f.getName().length() - 4) + ".png");
				FileInputStream fis = new FileInputStream(f);
				GLImage gi;
				try {
					ExternalizerInputStream eis = new ExternalizerInputStream(fis);
					gi = (GLImage) eis.readObject();
				} finally {
					fis.close();
				}
				PNGExporter ex = new PNGExporter(gi);
				ex.export(wf);
				System.out.println("ok");
				oknum++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("total : " + oknum + " created.");
	}

	public static void main(final String[] main_args) throws IOException {
		Externalizer.setDefault(RaldelinExternalizer.getExternalizer());
		try {
			convert(main_args);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
