/*
 * Converts an SWF movie, decoded with the Transform library, into a VectorImage: shapes, bitmaps,
 * fonts and texts become ShapeLists and each shown frame becomes a list of drawing actions. Tags
 * are handled strictly in file order, so a definition must come before any Place, fill or text
 * that refers to it. Definitions are stored in the shared shapes array at character id minus one,
 * and maxsid follows the highest id so convert can trim the array. Place, Place2 and Remove edit
 * the layers array, and each ShowFrame turns its current state into a Frame appended to frames.
 * Coordinates in twips are divided by 20 throughout to give pixels.
 */
package raldelin.util;

import com.flagstone.transform.Movie;
import com.flagstone.transform.MovieHeader;
import com.flagstone.transform.Place;
import com.flagstone.transform.Place2;
import com.flagstone.transform.PlaceType;
import com.flagstone.transform.Remove;
import com.flagstone.transform.ShowFrame;
import com.flagstone.transform.datatype.Bounds;
import com.flagstone.transform.datatype.CoordTransform;
import com.flagstone.transform.fillstyle.BitmapFill;
import com.flagstone.transform.fillstyle.FillStyle;
import com.flagstone.transform.fillstyle.Gradient;
import com.flagstone.transform.fillstyle.GradientFill;
import com.flagstone.transform.fillstyle.SolidFill;
import com.flagstone.transform.font.DefineFont;
import com.flagstone.transform.font.DefineFont2;
import com.flagstone.transform.image.DefineImage;
import com.flagstone.transform.image.DefineImage2;
import com.flagstone.transform.image.DefineJPEGImage3;
import com.flagstone.transform.image.JPEGEncodingTable;
import com.flagstone.transform.linestyle.LineStyle;
import com.flagstone.transform.linestyle.LineStyle1;
import com.flagstone.transform.shape.Curve;
import com.flagstone.transform.shape.DefineShape;
import com.flagstone.transform.shape.DefineShape2;
import com.flagstone.transform.shape.DefineShape3;
import com.flagstone.transform.shape.Line;
import com.flagstone.transform.shape.Shape;
import com.flagstone.transform.shape.ShapeStyle;
import com.flagstone.transform.text.DefineText;
import com.flagstone.transform.text.GlyphIndex;
import com.flagstone.transform.text.TextSpan;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import raldelin.gfx.img.VectorImage;
import raldelin.gfx.img.VectorImage.Action;
import raldelin.gfx.img.VectorImage.ClipAction;
import raldelin.gfx.img.VectorImage.EndClipAction;
import raldelin.gfx.img.VectorImage.Frame;
import raldelin.gfx.img.VectorImage.PlaceAction;
import raldelin.gfx.img.VectorImage.ShapeList;
import raldelin.gfx.img.VectorImage.TextChar;
import raldelin.gfx.img.VectorImage.TextShape;
import raldelin.gfx.img.VectorImage.VectorShape;

import sun.awt.image.codec.JPEGImageDecoderImpl;

/**
 * Each instance converts one file in its constructor; the result is read afterwards through
 * getVectorImage.
 */
public class VectorMaker {

	VectorImage img;
	/**
	 * Also gives the length of img.lists, since ids are 1-based and stored at id minus one.
	 */
	int maxsid; // max shapeid

	/**
	 * Display-list state of one depth, kept between frames until a Place or Remove changes it.
	 */
	static class Layer{
		/**
		 * Index into shapes of the placed character, or -1 when the depth is empty.
		 */
		int id=-1;
		/**
		 * Clip depth from Place2; a value above 0 makes this layer a clip mask rather than a drawn
		 * shape.
		 */
		int clip=0;
		/**
		 * Placement matrix in pixels, rebuilt by each place call that carries a transform.
		 */
		AffineTransform t;
		boolean chenged;
	}
	/**
	 * Number of depths incFrame scans; it matches the 100 Layer objects the constructor creates.
	 */
	int layernum=100;
	Layer[] layers;

	/**
	 * Frames in the order their ShowFrame tags appear.
	 */
	ArrayList frames=new ArrayList();

	/**
	 * Converted definitions indexed by character id minus one; it holds 40 entries.
	 */
	ShapeList[] shapes;

	public VectorMaker(String swf) {
		shapes=new ShapeList[40];
		layers=new Layer[100];
		for(int l=0; l<100; l++) layers[l]=new Layer();
		img=new VectorImage();
		// Any exception during decoding or conversion leaves img null, so callers must check
		// getVectorImage for null.
		try{
			Movie movie=new Movie();
			movie.decodeFromFile(new File(swf));
			convert(movie);
			// The finished image is replaced by the copy RaldelinUtil.byteClone returns.
			img=(VectorImage)RaldelinUtil.byteClone(img);
		}catch(Exception e){e.printStackTrace(); img=null;}
	}

	public VectorImage getVectorImage(){ return img;	}

	/**
	 * Only valid once a ShowFrame has added at least one frame.
	 */
	Frame currentFrame(){ return (Frame)frames.get(frames.size()-1); }

	void convert(Movie movie){
		List objects=movie.getObjects();
		// The first object is taken to be the header; every later object is treated as a tag.
		MovieHeader header=(MovieHeader)objects.get(0);
		Bounds bounds=header.getFrameSize();
		// Frame size is in twips, so a 11000 twip wide stage gives width 550.
		img.width=bounds.getWidth()/20;
		img.height=bounds.getHeight()/20;
		// The cast drops any fraction of the frame rate, for example 12.5 becomes 12.
		img.fps=(int)header.getFrameRate();


		for(int l=1; l<objects.size(); l++){
			proc(objects.get(l));
		}

		// Ids that were never defined leave null entries below maxsid.
		img.lists=new ShapeList[maxsid];
		System.arraycopy(shapes, 0, img.lists, 0, maxsid);

		img.framenum=frames.size();
		img.frames=(Frame[])frames.toArray(new Frame[frames.size()]);
	}

	/**
	 * Routes each tag to its handler; the numbers passed to place are its mode, 1 for modify and 2
	 * for a new placement.
	 */
	void proc(Object o){
		if(o instanceof DefineShape){
			DefineShape s=(DefineShape)o;
			defineShape(s.getIdentifier(),
				    s.getBounds(),
				    s.getFillStyles(),
				    s.getLineStyles(),
				    s.getShape());
		}else if(o instanceof DefineShape2){
			DefineShape2 s=(DefineShape2)o;
			defineShape(s.getIdentifier(),
				    s.getBounds(),
				    s.getFillStyles(),
				    s.getLineStyles(),
				    s.getShape());
		}else if(o instanceof DefineShape3){
			DefineShape3 s=(DefineShape3)o;
			defineShape(s.getIdentifier(),
				    s.getBounds(),
				    s.getFillStyles(),
				    s.getLineStyles(),
				    s.getShape());
		}else if(o instanceof DefineImage){
			DefineImage p=(DefineImage)o;
			defineImage(p.getIdentifier(),
				    p.getWidth(),
				    p.getHeight(),
				    p.getPixelSize(),
				    p.getTableSize(),
				    p.getImage(),
				    false);
		}else if(o instanceof DefineImage2){
			DefineImage2 p=(DefineImage2)o;
			defineImage(p.getIdentifier(),
				    p.getWidth(),
				    p.getHeight(),
				    p.getPixelSize(),
				    p.getTableSize(),
				    p.getImage(),
				    true);
		}else if(o instanceof JPEGEncodingTable){
			JPEGEncodingTable p=(JPEGEncodingTable)o;
			img.encodetable=p.getTable();
		}else if(o instanceof DefineJPEGImage3){
			DefineJPEGImage3 p=(DefineJPEGImage3)o;
			defineJpegImage(p);

		}else if(o instanceof DefineText){
			DefineText p=(DefineText)o;
			defineText(p);
		}else if(o instanceof DefineFont){
			DefineFont p=(DefineFont)o;
			defineFont(p.getIdentifier(),
				   p.getShapes(),
				   null,
				   null);
		}else if(o instanceof DefineFont2){
			DefineFont2 p=(DefineFont2)o;
			defineFont(p.getIdentifier(),
				   p.getShapes(),
				   p.getBounds(),
				   p.getCodes());
		}else if(o instanceof Place ){
			// Place always puts a new object and has no clip depth.
			Place p=(Place)o;
			place(p.getLayer(),
			      p.getIdentifier(),
			      p.getTransform(),
			      0,  // clip depth
			      2
				);
		}else if(o instanceof Place2){
			// Place2 depth is its clip depth here, with null read as no clip.
			Place2 p=(Place2)o;
			place(p.getLayer(),
			      p.getIdentifier(),
			      p.getTransform(),
			      p.getDepth()==null ? 0 : p.getDepth(),
			      p.getType()==PlaceType.MODIFY ? 1 : 2);
		}else if(o instanceof Remove){
			remove(((Remove)o).getLayer());
		}else if(o instanceof ShowFrame){
			incFrame();
		}else
			System.out.println("... not processed "+o);
	}

	/**
	 * Ids are stored minus one so they index shapes directly.
	 */
	void place(int layer, int id, CoordTransform t, int clip, int place){
		Layer la=layers[layer];
		// place type 1 only modifies the transform of the existing object
		if (place!=1){
			la.id=id-1;
			la.clip=clip;
		}
		// With no transform, a new placement resets to identity while a modify keeps the matrix it
		// had.
		if(t==null){
			if(place!=1||la.t==null) la.t=new AffineTransform();
		}else{
			float[][] d=t.getMatrix();
			// getMatrix is row-major, so d[0][2] and d[1][2] are the translation; only that part
			// is in twips and divided by 20, for example 200 twips becomes 10 pixels.
			la.t=new AffineTransform(d[0][0], d[1][0], d[0][1], d[1][1],
						 d[0][2]/20., d[1][2]/20.);
		}
	}

	void remove(int layer){
		layers[layer].id=-1;
	}

	/**
	 * Every occupied depth is emitted in increasing depth order, so lower depths draw first; a
	 * frame holds at most 50 actions.
	 */
	void incFrame(){
		Frame f=new Frame();
		f.actions=new Action[50];

		int clipend=-1;

		for(int l=0;l<layernum; l++){
			Layer la=layers[l];
			if(la.id>=0){
				if(la.clip>0){
					ClipAction a=new ClipAction();
					a.clipshape=la.id;
					a.mat=la.t;
					f.actions[f.num++]=a;
					// The clip depth is absolute and the same iteration decrements again, so
					// EndClipAction follows layer clip. For example, a clip at layer 3 with clip 5
					// ends after layer 5. A later clip layer restarts the count, and while no clip
					// is open clipend stays negative and never reaches 0.
					clipend=la.clip-l+1;
				}else{
					PlaceAction a=new PlaceAction();
					a.shape=la.id;
					a.mat=la.t;
					f.actions[f.num++]=a;
				}
			}
			// Runs for empty depths too, so a clip still closes at its clip depth even if that
			// depth is empty.
			if(--clipend==0){
				EndClipAction a=new EndClipAction();
				f.actions[f.num++]=a;
			}
		}

		frames.add(f);
	}

	/**
	 * Stores the converted shape and raises maxsid so convert keeps it.
	 */
	void defineShape(int id, Bounds bnd, List fills, List lines, Shape shp){
		ShapeList sl=_defineShape(id, bnd, fills, lines, shp);
		shapes[id-1]=sl;
		System.out.println("define shape "+(id-1));
		maxsid=Math.max(maxsid, id);
	}

	/**
	 * Walks the shape records keeping a pen position and up to three open paths: fill, alternate
	 * fill and line. Fill paths are shared per fill style through ftab, so all edges of one fill
	 * join one GeneralPath, while each line style change starts a new stroked path. Shapes are
	 * added to sl in the order their styles first appear, up to 500.
	 */
	ShapeList _defineShape(int id, Bounds bnd, List fills, List lines, Shape shp){
		ShapeList sl=new ShapeList();
		sl.shapes=new VectorShape[500];
		Inttable ftab=new Inttable();

		List objects=shp.getObjects();
		VectorShape fs=null, afs=null,  ls=null;
		GeneralPath fp=null, afp=null, lp=null;
		// Offset added to fill indices; it grows by 1000 each time a record brings new fill
		// styles, so index 2 after the first new table becomes key 1002 and cannot meet index 2 of
		// the old table in ftab.
		int ff=0;
		// Pen position in pixels; moves are absolute and edges are relative to it.
		float cx=0, cy=0;
		// Current style keys, -1 until first set; a fill key minus ff of 0 means no fill.
		int fillstyle=-1;
		int linestyle=-1;
		int altfillstyle=-1;
		for(int l=0; l<objects.size(); l++){
			Object o=objects.get(l);
			if(o instanceof ShapeStyle){
				ShapeStyle ss=(ShapeStyle)o;
				if (!ss.getFillStyles().isEmpty()){
					ff+=1000;
					fills=ss.getFillStyles();
				}
				if (!ss.getLineStyles().isEmpty())
					lines=ss.getLineStyles();
				boolean mv=(ss.getMoveX()!=null||
					    ss.getMoveY()!=null);

				int oldf = fillstyle;
				int olda = altfillstyle;

				// A null fill index in a style record leaves the current fill unchanged.
				if (ss.getFillStyle()!=null&&
				    ss.getFillStyle()+ff!=fillstyle){
					fillstyle=ss.getFillStyle()+ff;
					if(fillstyle-ff!=0){
						if(ftab.get(fillstyle)!=null){
							fs=(VectorShape)ftab.get(fillstyle);;
							fp=(GeneralPath)fs.shape;
							// If this style was the alternate fill just before, its path already
							// ends at the pen, so no moveTo is needed.
							if(fillstyle!=olda)
								fp.moveTo(cx, cy);
						}else{
							fp = new GeneralPath();
							fs=new VectorShape();
							fs.type = 0;
							fs.shape=fp;
							// setFill receives the 1-based index without the offset so it can
							// index the style list.
							setFill(fillstyle - ff, fs, ss, fills, bnd);
							sl.shapes[sl.num++] = fs;
							ftab.put(fillstyle, fs);
						}
					}else{
						fp = null;
						fs = null;
					}
				}
				// Same handling as the fill above, with the roles of fill and alternate fill
				// swapped.
				if (ss.getAltFillStyle()!=null&&
				    ss.getAltFillStyle()+ff!=altfillstyle){
					altfillstyle=ss.getAltFillStyle()+ff;
					if(altfillstyle-ff!=0){
						if(ftab.get(altfillstyle)!=null){
							afs=(VectorShape)ftab.get(altfillstyle);
							afp=(GeneralPath)afs.shape;
							if(altfillstyle!=oldf)
								afp.moveTo(cx, cy);
						}else{
							afp = new GeneralPath();
							afs=new VectorShape();
							afs.type = 0;
							afs.shape=afp;
							setFill(altfillstyle - ff, afs, ss, fills, bnd);
							sl.shapes[sl.num++] = afs;
							ftab.put(altfillstyle, afs);
						}
					}else{
						afp = null;
						afs = null;
					}
				}

				// MIN_VALUE from getLineStyle marks a record that does not change the line style.
				if ((getLineStyle(ss)!=Integer.MIN_VALUE)&&
				    getLineStyle(ss)!=linestyle){
					linestyle=getLineStyle(ss);
					if (linestyle!=0){
						lp=new GeneralPath();
						ls=new VectorShape();
						ls.type = 1;
						ls.shape = lp;
						setLine(ls, ss, lines, bnd);
						sl.shapes[sl.num++] = ls;
					}else	{
						lp=null;
						ls=null;
					}
				}
				// Move coordinates are absolute, so they replace rather than add to the pen.
				if (ss.getMoveX()!=null)
					cx=ss.getMoveX()/20f;
				if (ss.getMoveY()!=null)
					cy=ss.getMoveY()/20f;

				// A path starts at the pen when the record moves or when the path is still empty.
				if (fp!=null&&(mv|fp.getCurrentPoint() == null))
					fp.moveTo(cx, cy);
				if (afp!=null&&(mv|afp.getCurrentPoint() ==null))
					afp.moveTo(cx, cy);
				if (lp!=null&&(mv|lp.getCurrentPoint() == null))
					lp.moveTo(cx, cy);
			}else if(o instanceof Line){
				Line li=(Line)o;
				// Edge deltas are in twips and accumulate into the pen.
				cx+=li.getX()/20f;
				cy+=li.getY()/20f;
				if (fp!=null) fp.lineTo(cx, cy);
				if (afp!=null) afp.lineTo(cx, cy);
				if (lp!=null) lp.lineTo(cx, cy);
			}else if(o instanceof Curve){
				Curve c=(Curve)o;
				// The control point is relative to the pen and the anchor is relative to the
				// control point, so from (0,0) a control of (20,0) and an anchor of (0,20) give
				// quadTo(1,0,1,1) and leave the pen at (1,1).
				cx+=c.getControlX()/20f;
				cy+=c.getControlY()/20f;
				if (fp!=null) fp.quadTo(cx, cy, cx+c.getAnchorX()/20f, cy+c.getAnchorY()/20f);
				if (afp!=null) afp.quadTo(cx, cy, cx+c.getAnchorX()/20f, cy+c.getAnchorY()/20f);
				if (lp!=null) lp.quadTo(cx, cy, cx+c.getAnchorX()/20f, cy+c.getAnchorY()/20f);
				cx+=c.getAnchorX()/20f;
				cy+=c.getAnchorY()/20f;
			}
		}
		// Only the fill paths active at the end are closed; line paths stay open.
		if (fs != null) fp.closePath();
		if (afs != null) afp.closePath();

		return sl;
	}

	/**
	 * Lets callers tell a missing line style from style 0, which means no line.
	 */
	int getLineStyle(ShapeStyle ss){
		Integer s=ss.getLineStyle();
		return s==null ? Integer.MIN_VALUE : s;
	}

	/**
	 * idx is the 1-based style index; the record's own style list is used when it has one, else
	 * the list passed in.
	 */
	void setFill(int idx, VectorShape s, ShapeStyle ss, List fills, Bounds bnd){
		FillStyle fs=null;
		if(!ss.getFillStyles().isEmpty()) fs=ss.getFillStyles().get(idx-1);
		else if(fills!=null) fs=(FillStyle)fills.get(idx-1);

		if(fs instanceof SolidFill){
			com.flagstone.transform.datatype.Color c=((SolidFill)fs).getColor();
			s.paint=new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
		}else if(fs instanceof GradientFill){
			GradientFill gf=(GradientFill)fs;
			CoordTransform t=gf.getTransform();
			// The Transform gradient square runs from -16384 to 16384 twips, so these two points
			// are its ends after the gradient matrix.
			int[] i1=transformPoint(t, -16384, 0);
			int[] i2=transformPoint(t, 16384, 0);
			List ca=gf.getGradients();
			com.flagstone.transform.datatype.Color fc1=((Gradient)ca.get(0)).getColor();
			com.flagstone.transform.datatype.Color fc2=((Gradient)ca.get(ca.size()-1)).getColor();

			// Only the x of each end, the first colour and the last colour are used, giving a
			// two-colour linear paint along x.
			s.paint=new GradientPaint(i1[0]/20f, 0,
						  new Color(
						  fc1.getRed(),
						  fc1.getGreen(),
						  fc1.getBlue(),
						  fc1.getAlpha()),
						  i2[0]/20f, 0,
						  new Color(
						  fc2.getRed(),
						  fc2.getGreen(),
						  fc2.getBlue(),
						  fc2.getAlpha()));

		}else if(fs instanceof BitmapFill){
			BitmapFill bf=(BitmapFill)fs;
			CoordTransform t=bf.getTransform();
			// The fill refers to a bitmap by character id, which is stored at id minus one.
			int id=bf.getIdentifier()-1;
			// The bitmap must already be defined and decoded, otherwise the shape gets no paint.
			if(id < 0 || shapes[id]==null || shapes[id].shapes[0].img==null) return;
			BufferedImage bi=shapes[id].shapes[0].img;
			int[] i1=transformPoint(t, 0, 0);
			int[] i2=transformPoint(t, bi.getWidth(), bi.getHeight());
			System.out.println("        trns "+
					   i1[0]+","+
					   i1[1]+"  -  "+
					   i2[0]+","+
					   i2[1]);

			// The tile is anchored at the transformed origin in pixels and sized to the image's
			// own pixel width and height.
			Rectangle2D r=new Rectangle2D.Float(i1[0]/20f,
							    i1[1]/20f,
							    bi.getWidth(),
							    bi.getHeight());
			s.paint=new TexturePaint(bi, r);
		}
	}

	/**
	 * Reads the 1-based line style index from the record's own list when it has one, else from
	 * lines.
	 */
	void setLine(VectorShape s, ShapeStyle ss, List lines, Bounds bnd){
		LineStyle ls=null;
		getLineStyle(ss);
		if(!ss.getLineStyles().isEmpty())
			ls=ss.getLineStyles().get(ss.getLineStyle()-1);
		if (ls==null)
			ls=(LineStyle)lines.get(ss.getLineStyle()-1);
		if(ls instanceof LineStyle1){
			LineStyle1 sl=(LineStyle1)ls;
			com.flagstone.transform.datatype.Color c=sl.getColor();
			// Only LineStyle1 gets a stroke and paint; width is in twips, so 40 gives a 2 pixel
			// stroke.
			s.stroke=new BasicStroke(sl.getWidth()/20f);
			s.paint=new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
		}
	}

	/**
	 * Builds a one-entry ShapeList of type 2 holding a BufferedImage, which BitmapFill paints
	 * later look up by id.
	 */
	void defineImage(int id, int w, int h, int psize, int tsize, byte[] cmp, boolean hasalpha){
		ShapeList sl=new ShapeList();
		VectorShape s=new VectorShape();
		sl.shapes=new VectorShape[]{s};
		sl.num=1;
		s.type=2;
		// The code reads b as the colour table followed by the pixel rows.
		byte[] b=VectorImage.getBytes(cmp);

		// Each table entry has RGB bytes, plus an alpha byte when hasalpha is set.
		int mps=hasalpha?4:3; //max pixel size
		if(tsize!=0){
			int[] clut=new int[tsize];
			for(int l=0; l<tsize; l++){
				// Packs an entry as ARGB; without alpha it is made fully opaque.
				clut[l]=
					((b[l*mps  ]&0xff)<<16)|
					((b[l*mps+1]&0xff)<<8 )|
					( b[l*mps+2]&0xff)|
					( hasalpha ? (b[l*mps+3]&0xff)<<24:0xff000000);

			}
			IndexColorModel icm=new IndexColorModel(8, tsize, clut, 0, hasalpha, -1, DataBuffer.TYPE_BYTE);
			BufferedImage bi=new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, icm);
			byte[] pix=((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
			for(int y=0; y<h; y++){
				// Rows are padded to a multiple of 4 bytes after the table, so with w=5, tsize=16
				// and no alpha, row y starts at y*8+48.
				int boffs=y*((w+3)/4*4)+tsize*mps;
				for(int x=0; x<w; x++){
					pix[y*w+x]=b[boffs+x];
				}
			}
			s.img=bi;
		}else{
			// Images without a colour table get no img, so fills using them are skipped by
			// setFill.
			System.out.println("FULL COLOR "+psize+" "+w+" "+h);
		}

		shapes[id-1]=sl;
		System.out.println("define image "+(id-1));
		maxsid=Math.max(maxsid, id);
	}

	void defineJpegImage(DefineJPEGImage3 o){
		// eb[0] holds the encoding tables ending in EOI and eb[1] the image starting with SOI.
		byte[][] eb=splitJpeg(o.getImage());
		byte[] e=eb[0];
		byte[] b=eb[1];
		byte[] a=o.getAlpha();
		System.out.println("getEncodingTable    "+e.length);

		// Drops the table's trailing EOI and the image's leading SOI to join them into one stream,
		// for example 6 and 100 bytes give 102.
		byte[] f=new byte[e.length+b.length-4];
		System.arraycopy(e, 0, f, 0, e.length-2);
		System.arraycopy(b, 2, f, e.length-2, (b.length-2));

		// The joined stream is decoded with the JDK's internal JPEG decoder.
		JPEGImageDecoderImpl dec = new JPEGImageDecoderImpl(new ByteArrayInputStream(f));
		BufferedImage im = dec.decodeAsBufferedImage();
		System.out.println("image    "+im+" raster "+im.getRaster());

		int id=o.getIdentifier();
		ShapeList sl=new ShapeList();
		VectorShape s=new VectorShape();
		sl.shapes=new VectorShape[]{s};
		sl.num=1;
		s.type=2;
		// The split parts and the alpha data are kept on the shape alongside the decoded image.
		s.jpgdata=b;
		s.etable=e;
		s.calpha=a;
		s.img=im;

		shapes[id-1]=sl;
		System.out.println("define image "+(id-1));
		maxsid=Math.max(maxsid, id);
	}

	/**
	 * Converts each glyph outline to a shape so a glyph index maps straight to sl.shapes at that
	 * index.
	 */
	void defineFont(int id, List shps, List bnds, List codes){
		ShapeList sl=new ShapeList();
		sl.shapes=new VectorShape[2000];
		sl.isfont=true;
		List a=shps;
		List b=bnds;
		List ca=codes;
		// DefineFont has no glyph bounds, so each glyph gets this fixed 10x10 box.
		Bounds db=new Bounds(0,0,10,10);
		for(int l=0; l<a.size(); l++){
			Shape shp=(Shape)a.get(l);
			Bounds bb=(b!=null)?(Bounds)b.get(l):db;
			// Glyphs have no style lists, and only the first shape each glyph yields is kept.
			ShapeList _sl=_defineShape(0, bb, null, null, shp);
			sl.shapes[sl.num++]=_sl.shapes[0];
		}
		shapes[id-1]=sl;
		System.out.println("define font "+(id-1));
		maxsid=Math.max(maxsid, id);
	}


	/**
	 * Builds one type 3 shape whose TextShape is a sequence of records: type 1 selects a font by
	 * shape index, type 2 sets a colour, and others draw the glyph idx offset by dx and dy from
	 * the previous glyph. It holds up to 2000 records.
	 */
	void defineText(DefineText o){
		int id=o.getIdentifier();
		String text="";
		ShapeList fontsl=null;

		ShapeList sl=new ShapeList();
		VectorShape s=new VectorShape();
		sl.num=1;
		sl.shapes=new VectorShape[]{s};
		TextShape ts=new TextShape();
		s.text=ts;
		s.type=3;
		ts.chr=new TextChar[2000];

		float x=0, y=0, dx=0, dy=0;
		List a=o.getSpans();
		for(int l=0; l<a.size(); l++){
			Object to=a.get(l);
			if(to instanceof TextSpan){
				TextSpan t=(TextSpan)to;

				// A span offset is absolute; the change from the last offset becomes the step to
				// the next glyph.
				if(t.getOffsetX()!=null){
					dx=-x+t.getOffsetX()/20f;
					x=t.getOffsetX()/20f;
				}
				if(t.getOffsetY()!=null){
					dy=-y+t.getOffsetY()/20f;
					y=t.getOffsetY()/20f;
				}
				// Font ids are 1-based, so they are stored minus one as shape indices.
				if(t.getIdentifier()!=null&&t.getIdentifier()>0){
					TextChar tc=new TextChar();
					tc.type=1;
					tc.idx=t.getIdentifier()-1;
					fontsl=shapes[tc.idx];
					ts.chr[ts.num++]=tc;
				}
				com.flagstone.transform.datatype.Color c=t.getColor();
				if(c!=null){
					TextChar tc=new TextChar();
					tc.type=2;
					// Colour is packed as ARGB, for example opaque red gives 0xffff0000.
					tc.idx= (c.getAlpha()<<24)|(c.getRed()<<16)|(c.getGreen()<<8)|c.getBlue();
					ts.chr[ts.num++]=tc;
				}
				StringBuffer buf=new StringBuffer();

				List ca=t.getCharacters();
				for(int j=0; j<ca.size(); j++){
					GlyphIndex chr=(GlyphIndex)ca.get(j);
					int g=chr.getGlyphIndex();

					TextChar tc=new TextChar();
					tc.idx=g;
					tc.dx=dx;
					tc.dy=dy;
					x+=dx;

					// After each glyph the next step is its advance, so following glyphs move
					// right along the line.
					dx=chr.getAdvance()/20f;
					dy=0;
					ts.chr[ts.num++]=tc;
				}
			}
		}
		shapes[id-1]=sl;
		System.out.println("define text "+(id-1));
		maxsid=Math.max(maxsid, id);
	}

	/**
	 * Transform 3 has no CoordTransform.transformPoint; this maps a point in twips the same way.
	 */
	static int[] transformPoint(CoordTransform t, int x, int y){
		float[][] d=t.getMatrix();
		// Results are twips truncated toward zero; an identity matrix maps (16384,0) to (16384,0).
		return new int[]{(int)(d[0][0]*x+d[0][1]*y+d[0][2]), (int)(d[1][0]*x+d[1][1]*y+d[1][2])};
	}

	/**
	 * Transform 3 gives the JPEG data of a DefineBitsJPEG3 tag in one piece. This splits it into
	 * the encoding tables (ending with EOI) and the image (starting with SOI), as the kvi format
	 * keeps them. Data in one stream gets an empty table, SOI EOI, so that joining gives it back.
	 */
	static byte[][] splitJpeg(byte[] d){
		int i=0;
		// some files start with an extra EOI SOI
		if(d.length>4&&(d[0]&0xff)==0xff&&(d[1]&0xff)==0xd9&&(d[2]&0xff)==0xff&&(d[3]&0xff)==0xd8)
			i=4;
		int start=i;
		// Starts after the first two bytes so the SOI at the start is not taken as a split point.
		for(i=start+2; i+3<d.length; i++){
			if((d[i]&0xff)==0xff&&(d[i+1]&0xff)==0xd9&&(d[i+2]&0xff)==0xff&&(d[i+3]&0xff)==0xd8){
				// e ends with the EOI and b starts with the SOI, so a pair found at offset 50 from
				// start 0 gives a 52 byte e.
				byte[] e=new byte[i+2-start];
				byte[] b=new byte[d.length-i-2];
				System.arraycopy(d, start, e, 0, e.length);
				System.arraycopy(d, i+2, b, 0, b.length);
				return new byte[][]{e, b};
			}
		}
		// Without a pair the whole rest of the data is the image.
		byte[] b=new byte[d.length-start];
		System.arraycopy(d, start, b, 0, b.length);
		return new byte[][]{new byte[]{(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xd9}, b};
	}

	/**
	 * Takes the SWF path as its only argument and writes the result to the name
	 * RaldelinUtil.getFileName gives for it, with .kvi added.
	 */
	public static void main(String[] args)  throws Exception{
		VectorMaker vm=new VectorMaker(args[0]);
		RaldelinUtil.write(RaldelinUtil.getFileName(args[0])+".kvi", vm.img);
	}
}
