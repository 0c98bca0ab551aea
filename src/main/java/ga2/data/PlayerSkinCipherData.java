/*
 * Holds a player skin whose creator details, flags and part ids are kept only as encrypted,
 * compressed byte slots, while images, vertex colors and point data stay as plain public fields.
 * Each accessor pair encrypts or decrypts one slot, so values exist in readable form only while an
 * accessor is running. The static helpers convert between this form and PlayerSkinData, and
 * externalization writes the encrypted slots unchanged. isPrivately checks the decrypted part ids
 * against the game settings, and optimize swaps raw ArrayGLImage parts for JPEG-encoded images.
 */
package ga2.data;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import ga2.setting.GameSetting;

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
import raldelin.util.RaldelinUtil;
import raldelin.util.PNGExporter;

public class PlayerSkinCipherData implements Externalizable{

	public static final byte VERSION=1;

	/**
	 * Ten slots, one for each accessor pair below. Each slot stays null until its setter runs, and
	 * after that it holds CipherData.encrypt applied to the compressed value.
	 */
	private byte[][]cipherdata=new byte[10][];

	/**
	 * Each getter decrypts its slot with the same key string its setter used, then uncompresses
	 * it. The cast must match the type the setter boxed, so slot indexes and keys must stay paired
	 * exactly as written here.
	 */
	public String createlanguage(){return (String)RaldelinUtil.uncompress(CipherData.decrypt("scl0",cipherdata[0]));}
	/**
	 * A setter replaces the whole slot array with a fresh encryption, so every write re-encrypts
	 * the value.
	 */
	public void createlanguage(String v){cipherdata[0]=CipherData.encrypt("scl0",RaldelinUtil.compress(v));}

	public int createruid(){return (Integer)RaldelinUtil.uncompress(CipherData.decrypt("scuid1",cipherdata[1]));}
	public void createruid(int v){cipherdata[1]=CipherData.encrypt("scuid1",RaldelinUtil.compress(v));}
	public String creatername(){return (String)RaldelinUtil.uncompress(CipherData.decrypt("scn2",cipherdata[2]));}
	public void creatername(String v){cipherdata[2]=CipherData.encrypt("scn2",RaldelinUtil.compress(v));}
	public long createdtime(){return (Long)RaldelinUtil.uncompress(CipherData.decrypt("sct3",cipherdata[3]));}
	public void createdtime(long v){cipherdata[3]=CipherData.encrypt("sct3",RaldelinUtil.compress(v));}
	public boolean extraskin(){return (Boolean)RaldelinUtil.uncompress(CipherData.decrypt("ses4",cipherdata[4]));}
	public void extraskin(boolean v){cipherdata[4]=CipherData.encrypt("ses4",RaldelinUtil.compress(v));}
	public int styleid(){return (Integer)RaldelinUtil.uncompress(CipherData.decrypt("ssid5",cipherdata[5]));}
	public void styleid(int v){cipherdata[5]=CipherData.encrypt("ssid5",RaldelinUtil.compress(v));}
	public int bodyid(){return (Integer)RaldelinUtil.uncompress(CipherData.decrypt("sbid6",cipherdata[6]));}
	public void bodyid(int v){cipherdata[6]=CipherData.encrypt("sbid6",RaldelinUtil.compress(v));}
	public int faceid(){return (Integer)RaldelinUtil.uncompress(CipherData.decrypt("sfid7",cipherdata[7]));}
	public void faceid(int v){cipherdata[7]=CipherData.encrypt("sfid7",RaldelinUtil.compress(v));}
	public int headid(){return (Integer)RaldelinUtil.uncompress(CipherData.decrypt("shid8",cipherdata[8]));}
	public void headid(int v){cipherdata[8]=CipherData.encrypt("shid8",RaldelinUtil.compress(v));}
	public int decoid(){return (Integer)RaldelinUtil.uncompress(CipherData.decrypt("sdid9",cipherdata[9]));}
	public void decoid(int v){cipherdata[9]=CipherData.encrypt("sdid9",RaldelinUtil.compress(v));}

	public GLImage bodyimg;
	public PlayerSkinData.VertexColor bodycolor;
	public GLImage[] faceimg;
	public PlayerSkinData.VertexColor facecolor;
	public GLImage headimg;
	public PlayerSkinData.VertexColor headcolor;
	public Object headpts;
	public GLImage decoimg;
	public PlayerSkinData.VertexColor decocolor;
	public float[] decopts;
	
	/**
	 * Returns false at once when the privateavataruploaddisabled setting is off. Otherwise it
	 * checks the body, face, head and deco ids in that order, each with its own category code, and
	 * returns true for the first one the settings mark as private. Ids of zero or below are
	 * skipped.
	 */
	public boolean isPrivately(){
		GameSetting set=GameSetting.getSetting();
		if(!set.privateavataruploaddisabled)
			return false;
		int id;
		if((id=bodyid())>0 && set.isPrivately(3,id))
			return true;
		if((id=faceid())>0 && set.isPrivately(2,id))
			return true;
		if((id=headid())>0 && set.isPrivately(1,id))
			return true;
		if((id=decoid())>0 && set.isPrivately(4,id))
			return true;
		return false;
	}

	/**
	 * Decrypts into a plain PlayerSkinData and compresses that, so the bytes carry the ids
	 * unencrypted.
	 */
	public static byte[] convertPlayerSkinData(PlayerSkinCipherData pscd){return RaldelinUtil.compress(getPlayerSkinData(pscd));}
	/**
	 * Compresses this object itself, so the slots stay encrypted through writeExternal.
	 */
	public static byte[] convertPlayerSkinCipherData(PlayerSkinCipherData pscd){return RaldelinUtil.compress(pscd);}
	/**
	 * Images, colors and headpts are shared by reference. Only the faceimg and decopts arrays are
	 * copied into new arrays, so replacing entries in the result leaves the source arrays
	 * untouched, although the face images themselves are still shared. A null array stays null.
	 */
	public static PlayerSkinData getPlayerSkinData(PlayerSkinCipherData pscd){
		PlayerSkinData psd=new PlayerSkinData();
		psd.createlanguage=pscd.createlanguage();
		psd.createruid=pscd.createruid();
		psd.creatername=pscd.creatername();
		psd.createdtime=pscd.createdtime();
		psd.extraskin=pscd.extraskin();
		psd.styleid=pscd.styleid();
		psd.bodyid=pscd.bodyid();
		psd.bodyimg=pscd.bodyimg;
		psd.bodycolor=pscd.bodycolor;
		psd.faceid=pscd.faceid();
		psd.facecolor=pscd.facecolor;
		psd.headid=pscd.headid();
		psd.headimg=pscd.headimg;
		psd.headcolor=pscd.headcolor;
		psd.headpts=pscd.headpts;
		psd.decoid=pscd.decoid();
		psd.decoimg=pscd.decoimg;
		psd.decocolor=pscd.decocolor;
		if(pscd.faceimg!=null){
			psd.faceimg=new GLImage[pscd.faceimg.length];
			for(int i=0;i<pscd.faceimg.length;++i){
				GLImage gli=pscd.faceimg[i];
				psd.faceimg[i]=gli;
			}
		}else{psd.faceimg=null;}
		if(pscd.decopts!=null){
			psd.decopts=new float[pscd.decopts.length];
			for(int i=0;i<pscd.decopts.length;++i){
				float f=pscd.decopts[i];
				psd.decopts[i]=f;
			}

		}else{psd.decopts=null;}
		return psd;
	}
	/**
	 * Expects bytes holding a compressed PlayerSkinData; the cast throws ClassCastException for
	 * any other object. The data is rebuilt in cipher form and compressed again.
	 */
	public static byte[] convertPlayerSkinCipherData(byte[] d){
		PlayerSkinData psd=(PlayerSkinData)RaldelinUtil.uncompress(d);
		PlayerSkinCipherData pscd=getPlayerSkinCipherData(psd);
		return RaldelinUtil.compress(pscd);
	}
	/**
	 * Unlike getPlayerSkinData, this assigns faceimg and decopts directly, so the new object
	 * shares those arrays with psd. All ten setters run, so no slot is left null.
	 */
	public static PlayerSkinCipherData getPlayerSkinCipherData(PlayerSkinData psd){
		PlayerSkinCipherData pscd=new PlayerSkinCipherData();
		pscd.bodyimg=psd.bodyimg;
		pscd.bodycolor=psd.bodycolor;
		pscd.facecolor=psd.facecolor;
		pscd.headimg=psd.headimg;
		pscd.headcolor=psd.headcolor;
		pscd.headpts=psd.headpts;
		pscd.decoimg=psd.decoimg;
		pscd.decocolor=psd.decocolor;
		pscd.faceimg=psd.faceimg;
		pscd.decopts=psd.decopts;
		pscd.createlanguage(psd.createlanguage);
		pscd.createruid(psd.createruid);
		pscd.creatername(psd.creatername);
		pscd.createdtime(psd.createdtime);
		pscd.extraskin(psd.extraskin);
		pscd.styleid(psd.styleid);
		pscd.bodyid(psd.bodyid);
		pscd.faceid(psd.faceid);
		pscd.headid(psd.headid);
		pscd.decoid(psd.decoid);
		return pscd;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException{
		// readExternal only skips this byte, so it is never checked when reading.
		out.writeByte(VERSION);
		
		out.writeObject(bodyimg);
		out.writeObject(bodycolor);
		writeFaces(out);
		out.writeObject(facecolor);
		out.writeObject(headimg);
		out.writeObject(headcolor);
		out.writeObject(headpts);
		out.writeObject(decoimg);
		out.writeObject(decocolor);
		out.writeObject(decopts);
		
		// The encrypted slots go out as one byte[][] object, so no id is decrypted during
		// serialization. readExternal must read this object last, after the same sequence of
		// objects.
		out.writeObject(cipherdata);
	}
	/**
	 * A null array is written as a null object. If any entry is not a CLUGLImage, and null entries
	 * count as such, the whole array goes out as one object. Otherwise the CLUT of the first image
	 * is written once, followed by a count byte and a presence flag plus image body for each
	 * entry. An empty array finds no CLUT, writes null, and so reads back as null.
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
		// The count is one byte and readFaces reads it back signed, so the face count must stay
		// between 0 and 127.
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
		// The version byte is discarded; every read after it mirrors writeExternal one for one.
		in.readByte();
		bodyimg=(GLImage)in.readObject();
		bodycolor=(PlayerSkinData.VertexColor)in.readObject();
		faceimg=readFaces(in);
		facecolor=(PlayerSkinData.VertexColor)in.readObject();
		headimg=(GLImage)in.readObject();
		headcolor=(PlayerSkinData.VertexColor)in.readObject();
		headpts=in.readObject();
		decoimg=(GLImage)in.readObject();
		decocolor=(PlayerSkinData.VertexColor)in.readObject();
		decopts=(float[])in.readObject();
		
		cipherdata=(byte[][])in.readObject();
	}
	/**
	 * Tells the two write formats apart by the first object. Null stays null and a GLImage[] is
	 * returned whole. Anything else is taken as the shared CLUT, which is passed into each
	 * CLUGLImage read that follows.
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

	public void optimize(){
		optimize(0.85f);
	}

	/**
	 * Only body, head and face images that are ArrayGLImage are re-encoded; decoimg is left as it
	 * is. The first face uses base and the rest use base minus 0.05, so the default gives 0.85 for
	 * face 0 and 0.80 for the others.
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
	 * Encodes the image as JPEG at quality q and wraps the bytes in a JpegGLImage with the same
	 * width and height. If no BufferedImage can be made, or encoding throws, the input agi is
	 * returned unchanged instead.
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
