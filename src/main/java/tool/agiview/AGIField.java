/*
 * Holds what the viewer knows about one .agi file: its decoded image, its texture, and the name,
 * byte size, format label and pixel size shown in the list. getTexture must run first, because it
 * reads the file and stores the image that getGLImageType later inspects. Instances order
 * themselves by name, so they can be sorted directly.
 */
package tool.agiview;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import raldelin.gfx.GLConstants;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.ArrayGLImage;
import raldelin.gfx.img.CLUGLImage;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.ExternalizerInputStream;

public class AGIField implements Comparable, GLConstants {
	
	/**
	 * This stays null until getTexture succeeds, and getGLImageType dereferences it.
	 */
	GLImage glimage;
	Texture texture;
	String name;//AGIファイルの名前
	int size;//AGIファイルのサイズ
	String type;//AGIファイルの種類
	float startframe,endframe,framespeed;//animation
	long pcstarttime;//animation
	float nowframe;//animation 
	int maxframe;
	int Width;
	int Height; //アニメーションの画像サイズ
	boolean loop;
	AGIField() {
		 
	}
	
	
	public void setGLImage(GLImage gl) {
		glimage = gl;
	}
	
	public void setTexture(Texture t) {
		texture = t;
	}
	
	public void setName(String n) {
		name = n;
	}
	
	public void setSize(int s) {
		size = s;
	}
	
	public void setType(String t) {
		type = t;
	}
	
	public void setMaxFrame(int m){
		maxframe=m;
	}
	public int getMaxFrame(){
		return(maxframe);
	}
	public String getName(){
		return(name);
	}
	public String getType(){
		return(type);
	}
	
	public void setAgiHeight(int h){
		Height = h;        //アニメーションの画像のサイズをセットする
	}
	public void setAgiWidth(int w){
		Width = w;
	} 
	/**
	 * The stored int height is widened to float, so callers cast it back to get whole numbers.
	 */
	public float getAgiHeight(){
		return(Height);       //アニメーションの画像のサイズをゲットする
	}
	
	public float getAgiWidth(){
		return(Width);
	}
	
	/**
	 * The comparison is String.compareTo on the names, so it is case-sensitive. obj must be an
	 * AGIField, and both names must be non-null.
	 */
	public int compareTo(Object obj) {
		return(name.compareTo(((AGIField)obj).getName()));
	}
	
	/**
	 * Each listed format code maps to the label beside it, and any other code yields "ANIME".
	 */
	public String getGLImageType(){
		int type = 0;
		String typeName = "";
		type = glimage.getFormat();
		
		if( type  == 6400 ){
			typeName = "COLOR_INDEX";
		}else if( type  == 6401 ){
			typeName = "STENCIL_INDEX";
		}else if(type == 6402 ){
			typeName = "DEPTH_COMPONENT";
		}else if( type  == 6408 ){
			typeName = "RGBA";
		}else if( type  == 6403 ){
			typeName = "RED";
		}else if( type  == 6404){
			typeName = "GREEN";
		}else if(type == 6405  ){
			typeName = "BLUE";
		}else if(type ==  6406 ){
			typeName = "ALPHA";
		}else if( type  == 6407 ){
			typeName = "RGB";
		}else if( type  == 6409  ){
			typeName = "LUMINANCE";
		}else if( type  == 6410 ){
			typeName = "LUMINANCE_ALPHA";
		}else if(type == 32768 ){
			typeName = "ABGR";
		}else if(type == 32993){
			typeName = "BGRA";
		}else{
			typeName = "ANIME";
		}
		return typeName;
	}
	/**
	 * Reads exactly one serialized object from the file, stores it as this field's image,
	 * registers a texture built from it and returns that texture wrapped in a GCTexture. The file
	 * stream is closed in the finally block even when reading or casting throws.
	 */
	public Texture getTexture(File file) throws IOException  , ClassNotFoundException {
		FileInputStream fis = new FileInputStream(file);
		try {
		ExternalizerInputStream in = new ExternalizerInputStream(fis);
		Texture texture = null;
		
		Object object = (Object) in.readObject();
		
		// Only these two image classes get a texture; any other object leaves texture null.
		if(object instanceof CLUGLImage){
			CLUGLImage cgi = (CLUGLImage)object;
			texture = new GLImageTexture(cgi);
		}else if(object instanceof ArrayGLImage){
			ArrayGLImage agi = (ArrayGLImage)object;
			texture = new GLImageTexture(agi);
		}
		// The cast throws ClassCastException if the object read is not a GLImage, before anything
		// is registered.
		glimage = (GLImage)object; 
		
		 GLRegistry.register(texture); 		
		
		return new GCTexture(texture);
		} finally {
			fis.close();
		}
		
	}
}
