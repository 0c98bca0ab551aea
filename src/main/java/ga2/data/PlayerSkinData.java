/*
 * Plain, unencrypted form of a player skin: creator details, part ids, images, vertex colors and
 * point data as public fields. PlayerSkinCipherData converts this form to and from its encrypted
 * one. The externalized format starts with a version byte, and readExternal uses it to skip fields
 * that the data does not contain, filling defaults in their place. Face images use the same CLUT
 * packing as the cipher form, and optimize re-encodes raw images as JPEG.
 */
package ga2.data;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.JpegGLImage;
import raldelin.util.PNGExporter;

public class PlayerSkinData implements Externalizable{

	/**
	 * Written first by writeExternal. readExternal accepts any version from 0 up and decides from
	 * it which fields to read.
	 */
	public static final byte VERSION=3;

	public String createlanguage;
	public int createruid;
	public String creatername;
	public long createdtime=0;
	public boolean extraskin;
	public int styleid;
	public int bodyid;
	public GLImage bodyimg;
	public VertexColor bodycolor;
	public int faceid;
	public GLImage[] faceimg;
	public VertexColor facecolor;
	public int headid;
	public GLImage headimg;
	public VertexColor headcolor;
	public Object headpts;
	public int decoid;
	public GLImage decoimg;
	public VertexColor decocolor;
	public float[] decopts;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(VERSION);
		// Flag byte: bit 0 holds extraskin and the other bits are written as zero.
		byte b=0;
		if(extraskin)b |= 1;
		out.writeByte(b);
		out.writeObject(createlanguage);
		out.writeInt(createruid);
		out.writeObject(creatername);
		out.writeLong(createdtime);
		// Ids go out as 16-bit shorts and are read back with & 0xffff, so they range from 0 to
		// 65535. For example, 40000 is written as the short -25536 and read back as 40000, while
		// larger values lose their high bits.
		out.writeShort(styleid);
		out.writeShort(bodyid);
		out.writeObject(bodyimg);
		out.writeObject(bodycolor);
		out.writeShort(faceid);
		writeFaces(out);
		out.writeObject(facecolor);
		out.writeShort(headid);
		out.writeObject(headimg);
		out.writeObject(headcolor);
		out.writeObject(headpts);
		out.writeShort(decoid);
		out.writeObject(decoimg);
		out.writeObject(decocolor);
		out.writeObject(decopts);
	}
	/**
	 * Same packing as PlayerSkinCipherData.writeFaces. The whole array goes out as one object
	 * unless every entry is a CLUGLImage; in that case one shared CLUT, a count byte and flagged
	 * entries follow.
	 */
	void writeFaces(ObjectOutput out)
	throws IOException{
		if(faceimg==null){
			out.writeObject(null);
			return;
		}
		for(int l=0;l<faceimg.length;++l){
			if(!(faceimg[l] instanceof CLUGLImage)){
				out.writeObject(faceimg);
				return;
			}
		}
		int[] _clut=(int[])null;
		for(int l=0;l<faceimg.length;++l){
			if(faceimg[l]!=null){
				_clut=((CLUGLImage)faceimg[l]).getCLUT();
				break;
			}
		}
		out.writeObject(_clut);
		if(_clut==null)return;
		// The count is read back as a signed byte, so it must stay between 0 and 127.
		out.writeByte(faceimg.length);
		for(int l=0;l<faceimg.length;++l){
			if(faceimg[l]!=null){
				out.writeBoolean(true);
				((CLUGLImage)faceimg[l]).writeExternal(out,false);
			}else{
				out.writeBoolean(false);
			}
		}
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		// Version 3 or higher reads the flag byte, version 2 or higher the language, and version 1
		// or higher the creator fields. Data without these fields falls back to extraskin false,
		// createlanguage "ja", creator id 0, name null and time 0.
		int version=in.readByte();
		if(version>=3){
			byte b=in.readByte();
			extraskin=(b&1)!=0;
		}
		if(version>=2){
			createlanguage=(String)in.readObject();
		}else{
			createlanguage="ja";
		}
		if(version>=1){
			createruid=in.readInt();
			creatername=(String)in.readObject();
			createdtime=in.readLong();
		}
		styleid=in.readShort()&0xffff;
		bodyid=in.readShort()&0xffff;
		bodyimg=(GLImage)in.readObject();
		bodycolor=(VertexColor)in.readObject();
		faceid=in.readShort()&0xffff;
		faceimg=readFaces(in);
		facecolor=(VertexColor)in.readObject();
		headid=in.readShort()&0xffff;
		headimg=(GLImage)in.readObject();
		headcolor=(VertexColor)in.readObject();
		headpts=in.readObject();
		decoid=in.readShort()&0xffff;
		decoimg=(GLImage)in.readObject();
		decocolor=(VertexColor)in.readObject();
		decopts=(float[])in.readObject();
	}
	/**
	 * Null stays null and a GLImage[] is returned whole. Any other first object is the shared
	 * CLUT, which is passed into each flagged CLUGLImage read.
	 */
	GLImage[] readFaces(ObjectInput in)
	throws IOException, ClassNotFoundException{
		Object o=in.readObject();
		if(o==null)return null;
		if(o instanceof GLImage[])return (GLImage[])o;

		int[] _clut=(int[])o;
		if(_clut==null)return null;
		int size=in.readByte();
		CLUGLImage[] i=new CLUGLImage[size];
		for(int l=0;l<size;++l)
			if(in.readBoolean()){
				i[l]=new CLUGLImage();
				i[l].readExternal(in,false,_clut);
			}
		return i;
	}

	/**
	 * pow is stored as one byte and read unsigned, so it holds 0 to 255; for example, 200 goes out
	 * as -56 and reads back as 200. color is stored as a full int.
	 */
	public static class VertexColor implements Externalizable{
		public int pow;
		public int color;

		@Override
		public void writeExternal(ObjectOutput out)
		throws IOException{
			out.writeByte(pow);
			out.writeInt(color);
		}

		@Override
		public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException{
			pow=in.readByte()&0xff;
			color=in.readInt();
		}
	}

	@Override
	public String toString(){
		return "extraskin:"+extraskin+", style:"+styleid+", head:"+headid
			+", face:"+faceid+", body:"+bodyid+", deco:"+decoid
			+", language:"+createlanguage+", name:"+creatername;
	}

	public void optimize(){
		optimize(0.85f);
	}

	/**
	 * Same rules as PlayerSkinCipherData.optimize: only ArrayGLImage body, head and faces are
	 * re-encoded, with faces after the first 0.05 lower in quality.
	 */
	public void optimize(float base){
		if(bodyimg instanceof ArrayGLImage)
			bodyimg=optimizeImage(bodyimg,base);
		if(headimg instanceof ArrayGLImage)
			headimg=optimizeImage(headimg,base);
		if(faceimg!=null)
			for(int l=0;l<faceimg.length;++l)
				if(faceimg[l] instanceof ArrayGLImage)
					faceimg[l]=optimizeImage(faceimg[l],l==0?base:(base-0.05f));
	}

	/**
	 * On a null BufferedImage or any encoding exception, the input image is returned unchanged.
	 */
	public static GLImage optimizeImage(GLImage agi,float q){
		BufferedImage bi=PNGExporter.toBufferedImage(agi);
		if(bi==null)return agi;
		JpegGLImage jgi=new JpegGLImage();
		try{
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			JPEGImageEncoder encoder=JPEGCodec.createJPEGEncoder(baos);
			JPEGEncodeParam params=
				encoder.getDefaultJPEGEncodeParam(bi);
			params.setQuality(q,false);
			encoder.encode(bi,params);
			baos.flush();
			jgi.setData(agi.getWidth(),agi.getHeight(),
					baos.toByteArray());
			baos.close();
			return jgi;
		}catch(Exception e){e.printStackTrace();}
		return agi;
	}
}
