/*
 * Builds an SWF movie from numbered PNG frames in one directory: for each frame index it reads the
 * aNN, bNN and cNN images, scales them by the percentage in scale, and turns them into two layers
 * of image and shape definitions. The c image with b drawn over it becomes a JPEG with a separate
 * alpha channel at depth 1 with normal blending. The a image becomes an opaque JPEG at depth 2
 * with screen blending, and each layer is cropped to its content and placed at the crop offset.
 * newframe adds definition tags to the movie at once but buffers each frame's place and remove
 * tags in frameTags, which start then appends frame by frame, each frame closed by a ShowFrame.
 * The showed and lastshown fields carry each depth's state from one frame to the next, so frames
 * must be built in increasing order.
 */
package tool;

import com.flagstone.transform.Background;
import com.flagstone.transform.EnableDebugger;
import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.MovieTag;
import com.flagstone.transform.Place3;
import com.flagstone.transform.Remove2;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.datatype.Blend;
import com.flagstone.transform.datatype.Bounds;
import com.flagstone.transform.datatype.Color;
import com.flagstone.transform.image.DefineJPEGImage2;
import com.flagstone.transform.image.DefineJPEGImage3;
import com.flagstone.transform.shape.ShapeTag;
import com.flagstone.transform.util.image.ImageShape;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import raldelin.util.RaldelinUtil;

/**
 * 複数のpngからSWFフレームを作る.
 */
public class SWFMaker{
	String dir;
	int scale=100;
	float fps=25.0f;
	boolean filter;
	Movie mov;
	/**
	 * Next character id; each layer that has content in a frame takes two ids, one for the image
	 * and one for its shape.
	 */
	int id=1;
	/**
	 * Whether depth 1 or depth 2 currently holds an object, which decides between a show placement
	 * and a replace placement.
	 */
	boolean showed1, showed2;
	/**
	 * Shape id last placed at depth 1 or 2, or 0 when that depth is empty, so a remove is emitted
	 * only once after content disappears.
	 */
	int lastshown1, lastshown2;
	/**
	 * Per-frame lists of Place3 and Remove2 tags; an entry stays null for a frame where neither
	 * depth changes.
	 */
	ArrayList[] frameTags;
	
	public static void main(String[] args)throws Exception{
		SWFMaker m = new SWFMaker();
		m.convert(args);
	}

	void convert(String[] args)throws Exception{

		int i=0;
		// Options are read as flag and value pairs and scanning stops at the first other word; the
		// last argument is never read as a flag, because it is the directory.
		for(i=0;  i<args.length-1; i++){
			if("-fps".equals(args[i])){
				i+=1;
				fps = Float.parseFloat(args[i]);
			}else if("-scale".equals(args[i])){
				i+=1;
				scale = Integer.parseInt(args[i]);
			}else if("-scale".equals(args[i])){
				i+=1;
				scale = Integer.parseInt(args[i]);
			}else{
				break;
			}
		}

		dir = args[i];

		start();
	}

	// ヘッダーを作る
	MovieHeader movheader(){
		MovieHeader mh = new MovieHeader();
		BufferedImage i = read(dir+"/c00.png");
		// SWF sizes are in twips, 20 per pixel. For example, width 640 at scale 50 gives
		// 640*50/100 = 320 pixels, times 20 = 6400 twips.
		mh.setFrameSize(new Bounds(0,0,i.getWidth() * scale/100*20, i.getHeight() * scale/100*20));
		mh.setCompressed(false);
		System.out.println("i... "+i.getWidth()+" "+i.getHeight());
		// The frame count is the first index from 1 to 299 with no aNN.png; with a01 to a09
		// present, a10 is missing and the count is 10, covering a00 to a09.
		for(int j=1; j<300; j++){
			File file = new File(String.format("%s/a%02d.png", dir, j));
			if(!file.exists()) {
				mh.setFrameCount(j);
				break;
			}
		}
		System.out.println("count... "+mh.getFrameCount());
		mh.setFrameRate(fps);
		return mh;
	}
	
	void start()throws Exception{
		
		mov = new Movie();
		
		MovieHeader mh = movheader();
		mov.add(mh);
		mov.add(new Background(new Color(0,0,0x33)));

		
		// Filled by newframe, one slot per frame index.
		frameTags = new ArrayList[mh.getFrameCount()];
		
		for(int fr=0; fr<mh.getFrameCount(); fr++){
			System.out.println("frame "+fr);
			newframe(fr);
		}
		mov.add(new EnableDebugger("a"));
		// All definition tags are already in the movie at this point, so every placement follows
		// the definitions it refers to.
		for(int fr=0; fr<mh.getFrameCount(); fr++){
			if(frameTags[fr]!=null) for(int j=0; j<frameTags[fr].size(); j++){
				MovieTag t = (MovieTag)frameTags[fr].get(j);
				System.out.println(""+fr+" place "+t);
				mov.add(t);
			}
			mov.add(ShowFrame.getInstance());
		}

		mov.encodeToFile(new File(dir, "out.swf"));
		
	}
	
	BufferedImage read(String path){
		try{
			return ImageIO.read(new File(path));
		}catch(Exception ex){
			ex.printStackTrace();
			System.out.println("path : "+path);
		}
		return null;
	}

	/** 画像から左、右、上、下の余白を削った画像を作る */
	BufferedImage trim(BufferedImage src, int[] bounds, int trimmask){

		// Reads the raster directly, so src must be backed by an int buffer, such as TYPE_INT_ARGB
		// or TYPE_INT_RGB.
		int[] pix = ((DataBufferInt)src.getRaster().getDataBuffer()).getData();
		int w = src.getWidth();
		int h = src.getHeight();
		
		int minx=w, maxx=0, miny=h, maxy=0;
		for(int y=0; y<h; y++){
			for(int x=0; x<w; x++){
				// A pixel counts as content when it shares any bit with the mask: 0xff000000 keeps
				// pixels with nonzero alpha, and 0x00ffffff keeps pixels that are not pure black.
				if((pix[x+y*w]&trimmask) == 0) continue;
				minx = Math.min(minx, x);
				maxx = Math.max(maxx, x);
				miny = Math.min(miny, y);
				maxy = Math.max(maxy, y);
			}
		}
		// No content pixel at all leaves minx at w and maxx at 0, so the method returns null and
		// bounds keeps its previous values.
		if(minx>maxx||miny>maxy) return null;
		System.out.println("mxx "+minx+" "+maxx+" "+miny+" "+maxy+"  "+((pix[0]&trimmask)>>>24));
		int w2 = maxx-minx+1, h2 = maxy-miny+1;
		BufferedImage trimmed = new BufferedImage(w2,h2, src.getType());
		int[] ipix = ((DataBufferInt)trimmed.getRaster().getDataBuffer()).getData();
		for(int y=0; y<h2; y++){
			for(int x=0; x<w2; x++){
				ipix[x+y*w2] = pix[(x+minx)+(y+miny)*w];
			}
		}
		// Inclusive pixel box of the content within src, which callers turn into the placement
		// offset.
		bounds[0] = minx;
		bounds[1] = miny;
		bounds[2] = maxx;
		bounds[3] = maxy;
		return trimmed;
	}
	
	byte[] encodeImage(BufferedImage image)throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", baos);
		return baos.toByteArray();
	}


	byte[] encodeJpeg(BufferedImage image)throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		JPEGImageEncoder enc = JPEGCodec.createJPEGEncoder(baos);
		JPEGEncodeParam par = enc.getDefaultJPEGEncodeParam(image);
		par.setQuality(0.8f, false);
		enc.encode(image, par);
		return baos.toByteArray();
	}
	
	int[] bounds = new int[4];
	void newframe(int frame)throws Exception{
		BufferedImage a = read(String.format("%s/a%02d.png", dir, frame));
		BufferedImage b = read(String.format("%s/b%02d.png", dir, frame));		
		BufferedImage c = read(String.format("%s/c%02d.png", dir, frame));
		
		int w = c.getWidth()*scale/100;
		int h = c.getHeight()*scale/100;
		
		((Graphics2D)c.getGraphics()).setComposite(AlphaComposite.SrcOver);
		// Copies b onto c at the same position, leaving out b's top and bottom rows.
		c.getGraphics().drawImage(b,  0,1,b.getWidth(), b.getHeight()-1,  0,1,b.getWidth(), b.getHeight()-1, null);		

		BufferedImage c2 = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		((Graphics2D)c2.getGraphics()).setComposite(AlphaComposite.Src);
		// Scales the combined image to w by h; Src replaces the destination pixels, including
		// their alpha.
		c2.getGraphics().drawImage(c, 0,0, w, h, null);
	
		BufferedImage c4;
		if((c4=trim(c2,bounds,0xff000000))!=null){
	
			// The first width*height bytes receive one alpha byte per pixel in row order; the
			// remaining bytes stay zero.
			byte[] imgbuf = new byte[c4.getWidth()*c4.getHeight()+8*31+256*4];
		
			int[] pix = ((DataBufferInt)c4.getRaster().getDataBuffer()).getData();
			for(int y=0; y<c4.getHeight(); y++){
				for(int x=0; x<c4.getWidth(); x++){
					// The top byte of each ARGB pixel is its alpha.
					imgbuf[x+y*c4.getWidth()] = (byte)((pix[x+y*c4.getWidth()])>>>24);
				}
			}
			// JPEGチャンネルに抽出
			BufferedImage ctex = new BufferedImage(c4.getWidth(), c4.getHeight(), BufferedImage.TYPE_INT_RGB);
			ctex.getGraphics().drawImage(c4, 0,0,null);
	
			// Alpha(Deflate)
			imgbuf = RaldelinUtil.compressBytes(imgbuf);
			
			// The JPEG holds only the colour channels; the compressed alpha bytes travel as a
			// separate argument.
			DefineJPEGImage3 dc = new DefineJPEGImage3(id++, encodeJpeg(ctex), imgbuf);
			System.out.println("c tag "+dc+" "+dc.getIdentifier());
			mov.add(dc);

			ImageShape gen = new ImageShape();
			ShapeTag shape = gen.defineShape(id++, dc);
			mov.add(shape);
	
			Place3 place;
			// Depth 1 holds the c layer. The first placement, and the first after a remove, must
			// show it; later ones replace the object already there.
			if(showed1){
				// Offsets are the crop's left and top in pixels, times 20 for twips; for example,
				// minx 15 becomes 300.
				place = Place3.replace(shape.getIdentifier(), 1, bounds[0]*20, bounds[1]*20);
			}else{
				place = Place3.show(shape.getIdentifier(), 1, bounds[0]*20, bounds[1]*20);
				showed1 = true;
			}
			place.setBlend(Blend.NORMAL);
			frameTags[frame] = new ArrayList();
			frameTags[frame].add(place);
			
			lastshown1 = shape.getIdentifier();
		}else{
			// The layer had content last frame but none now, so the depth is cleared once and
			// later empty frames add nothing.
			if(lastshown1!=0){
				Remove2 remove = new Remove2(1);
				frameTags[frame] = new ArrayList();
				frameTags[frame].add(remove);				
			}
			lastshown1 = 0;
			showed1 = false;
		}

		
		
		// Drawing into an RGB image drops a's alpha, and black areas are trimmed away below.
		BufferedImage abtex = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		abtex.getGraphics().drawImage(a,  0,0, w, h, null);		
		
		// Overwrites the shared bounds array, so the depth 1 offsets must already be used before
		// this call.
		if((abtex=trim(abtex,bounds,0x00ffffff))!=null){

			DefineJPEGImage2 dc = new DefineJPEGImage2(id++, encodeJpeg(abtex));
			mov.add(dc);
	
			ImageShape imgshape = new ImageShape();
			ShapeTag shape = imgshape.defineShape(id++, dc);
			mov.add(shape);
	
			Place3 place;
			if(showed2){
				place = Place3.replace(shape.getIdentifier(), 2, bounds[0]*20, bounds[1]*20);
			}else{
				place = Place3.show(shape.getIdentifier(), 2, bounds[0]*20, bounds[1]*20);
				showed2 = true;
			}
			place.setBlend(Blend.SCREEN);
			if(frameTags[frame]==null) {
				frameTags[frame] = new ArrayList();
			}
			frameTags[frame].add(place);
			lastshown2 = shape.getIdentifier();
		}else{
			if(lastshown2!=0){
				Remove2 remove = new Remove2(2);
				if(frameTags[frame]==null) {
					frameTags[frame] = new ArrayList();
				}
				frameTags[frame].add(remove);				
			}
			lastshown2 = 0;
			showed2 = false;
		}
	}
	
}
