/*
 * Loads every .agi file in one directory and draws each as a row with a thumbnail and four text
 * columns: name, byte size, format label and "height × width". readAGIFile fills the AGIField
 * array, count and total size, and AGIsort reorders that array by name or type. For each row,
 * getListCellRendererFigure records the row's AGIField and lets the base class set text, then
 * setRect overwrites the text columns and computes the thumbnail box, then paint draws them. So
 * the three calls must come in that order.
 */
package tool.agiview;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLConstants;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Figure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Library;
import raldelin.kwt.ListPanel;

public class AGIListCellRenderer extends AGIDefaultListCellRenderer implements GLConstants {
	CellRenderer renderer;
	AgiCellRenderer imagerenderer=new AgiCellRenderer();
	/**
	 * These fields hide the base class's x, y, w and h, so the base class's copies are not updated
	 * by this setRect.
	 */
	float x,y,w,h;
	Fill dgray = new Fill(20,20,20,255);
	Library lib = KWTManager.getLibrary();
	ListPanel listpanel;

	// AGIファイルを読み込むディレクトリ
	File directory;
	// ディレクトリ内のファイル一覧
	String[] directory_list;
	// agiファイルのみを格納する配列
	File[] agifile;
	File fileObject;
	
	int agifilecount; 
	AGIField agiobject; 
	AGIField agiwork ; 
	AGIField[] agifiled;
	GLImage agiglimage;
	
	public static final int SORT_NAME = 0;
	public static final int SORT_TYPE = 1;
	int totalsize;
	
	AGIListCellRenderer () {
	}
	
	public void setLibrary(Library l){
		lib = l;
		
	}
	
	/**
	 * Rebuilds the file list from scratch, dropping files that fail to load. Afterwards agifiled
	 * holds exactly agifilecount loaded entries, and totalsize is the sum of their lengths.
	 */
	public void readAGIFile(String path) {
		directory = new File( path );
		
		directory_list = directory.list();
		// File.list returns null when the path is not a readable directory, so that case becomes
		// an empty list.
		if( directory_list == null ) {
			directory_list = new String[0];
		}
		
		agifile = null;
		// The array is sized for every name, but only its first agifilecount entries are filled.
		agifile = new File[ directory_list.length ];
		
		agifilecount = 0;
		
		// .agiファイルのみを抜き出す
		for(int i = 0; i < directory_list.length; i++){
			// The suffix test is case-sensitive, so a name ending ".AGI" is skipped.
			if( directory_list[i].endsWith(".agi") ) {
				// .agiファイルのみの場合
				File file = new
					File( directory, directory_list[i] );
				 agifile[agifilecount] = file;
				 agifilecount++;
			}
		} 
		
		agifiled = new AGIField[agifilecount]; 		
		
		for(int i = 0; i < agifilecount; i++){
			agifiled[i] = new AGIField();
		}
		
		totalsize = 0;
		int loaded = 0;
		for( int i = 0; i < agifilecount; i++){
			try {
				Texture texture = agifiled[i].getTexture(agifile[i]);  //AGIファイルをtextureに変換して
				agifiled[i].setTexture(texture);                          //AGIファイルをセット
				
				agifiled[i].setName(agifile[i].getName());					   //AGIファイルの名前をセット
				long size = agifile[i].length();
				agifiled[i].setSize((int)size);
				agifiled[i].setType(agifiled[i].getGLImageType());
				agifiled[i].setAgiHeight( agifiled[i].texture.getHeight());     //テクスチャの幅と高さをセット
				agifiled[i].setAgiWidth( agifiled[i].texture.getWidth());
				totalsize += agifile[i].length();
				// Since loaded never exceeds i, this only moves entries already processed. With
				// three files where the second fails, the third moves to slot 1 and loaded ends at
				// 2.
				agifiled[loaded++] = agifiled[i];
				
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The array is trimmed so its length equals the count of successfully loaded files.
		if( loaded < agifilecount ) {
			AGIField[] ok = new AGIField[loaded];
			System.arraycopy(agifiled, 0, ok, 0, loaded);
			agifiled = ok;
			agifilecount = loaded;
		}
	}
	/**
	 * SORT_NAME orders by AGIField.compareTo, i.e. by file name. SORT_TYPE orders by the format
	 * label string, and any other value leaves the order unchanged.
	 */
	public void AGIsort(int type){
		if( agifiled.length == 0){
			return;
		}
		
		switch (type){
		case SORT_NAME:
		// 配列を昇順で並び替え
		Arrays.sort(agifiled);
		break;
	case SORT_TYPE:
				//Comparator による昇順
		
		Comparator asc = new Comparator(){
			public int compare(Object first,Object second){
				String type0 = ((AGIField)first).getType();
				String type1 = ((AGIField)second).getType();
				int ret = type0.compareTo(type1);
								//<0 first<second
								//=0 equal
								//>0 first>second
			 
				return ret;
				}
		};
				
		Arrays.sort(agifiled, asc);
			 break;
		 default:
	}
	}
	
	public AGIField getAGIFiled(int i){
		return agifiled[i];
	}
	
	public int getAgiFileCount(){
		return agifilecount;
	}
	
	public int getAgiTotalSize(){
		return totalsize;
	}
	
	/**
	 * The cast runs before the instanceof test, so a non-null val of another type throws here. A
	 * null val keeps the previous delegate.
	 */
	public Figure getListCellRendererFigure(ListPanel list, Object val, int index, int viewstate) {
		agiobject = (AGIField)val;
		if(val instanceof AGIField)
			renderer = imagerenderer;

		// The base class sets every text figure to String.valueOf(val); setRect must run
		// afterwards to put the real column texts in place.
		return super.getListCellRendererFigure(list,val,index,viewstate);
	}
	
	/**
	 * Unlike the base class, this passes the cell bounds to the delegate, which lays out the text
	 * figures and the thumbnail itself.
	 */
	public void setRect(float x,float y,float width,float height){
		drawingFigure.setRect(x+1,y+1,width-2,height-2);
		renderer.setRect(x,y,width,height);
		this.x=x;this.y=y;w=width;h=height;
	}
	
	public void paint(KWTGraphics g){
		drawingFigure.paint(g);                          //枠
		
		g.setFill(dgray);                                //灰色
		// A 400-wide, 1-high line is drawn at x 8 and 36 units below the row top.
		g.fillRect(8,y+36,400,1,0);                      //ライン表示のため
		
		renderer.paint(g);
	}
	
	abstract class CellRenderer{
		abstract void setRect(float x,float y,float width,float height);
		abstract void paint(KWTGraphics g);
	}
		
	
	class AgiCellRenderer extends CellRenderer{	

		Vector2D spacing=new Vector2D(40,0);
		Rect2D ir=new Rect2D();
		GLImage i = null;
		String text;
		String text2;
		int size;
		int strlen;
		/**
		 * The columns start at x, x+170, x+240 and x+320, each 100 wide, with a spacing of 40 on
		 * x.
		 */
		void setRect(float x,float y,float width,float height){
			textFigure.setAlignment(3);
			textFigure.setSpacing(spacing);
			textFigure.setRect(x,y,100,height);
			
			textFigure2.setAlignment(5);
			textFigure2.setSpacing(spacing);
			textFigure2.setRect(x + 170,y,100,height);
			
			textFigure3.setAlignment(5);
			textFigure3.setSpacing(spacing);
			textFigure3.setRect(x + 240,y,100,height);
			
			textFigure4.setAlignment(5);
			textFigure4.setSpacing(spacing);
			textFigure4.setRect(x + 320,y,100,height);
			
			
			text = agiobject.name;
			textFigure.setText(text);
			
			text = "";
			text += agiobject.size;     //ファイルのサイズをセット
			
			textFigure2.setText(text);
			
			textFigure3.setText(agiobject.type);
			
			// The height comes first, then the width.
			text = ( int )agiobject.getAgiHeight() + " × " + ( int )agiobject.getAgiWidth();
			
			textFigure4.setText(text);
			
			i = agiobject.glimage;
			GCTexture gct = (GCTexture)agiobject.texture;
			Texture t = gct.getOriginal();
			// fit the thumbnail into a 32x32 box
			if(t.getWidth()<=32&&t.getHeight()<=32){
				ir.set(4+(32-t.getWidth())/2,y+2+(32-t.getHeight())/2,t.getWidth(),t.getHeight());
			}else{
				// A larger image is scaled so its longer side becomes 32. For example, 64x32 gives
				// w 32 and h 16, placed at (4, y+10).
				float max=Math.max(t.getWidth(),t.getHeight());
				float w=t.getWidth()*32/max;
				float h=t.getHeight()*32/max;
				ir.set(4+(int)((32-w)/2) , y+2 + (int)((32-h)/2) , w,h);
			}
		}
		void paint(KWTGraphics g){
			textFigure.paint(g);
			textFigure2.paint(g);
			textFigure3.paint(g);
			textFigure4.paint(g);

			GCTexture gct = (GCTexture) agiobject.texture;
			Texture t = gct.getOriginal();
			// Only frame 0 of the original texture is drawn.
			t.setFrame(0);
			// The cast requires the graphics passed in to be a GLGraphics.
			GLGraphics gl = (GLGraphics)g;
			t.draw(ir.x,ir.y,ir.w,ir.h,gl);

		}
	}
}
