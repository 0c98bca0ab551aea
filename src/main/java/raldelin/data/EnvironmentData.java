/*
 * Holds the settings of one stage environment: sky and sea colours, fog, light, shadows,
 * background textures with their mapping and UV scroll, a blend background and a 16-entry palette.
 * It loads the side texture through the root resource and builds a 16-colour sea gradient from
 * three sea colours. It orders itself by name, and writes and reads every field in one fixed
 * sequence.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Vector3D;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Externalizer;
import raldelin.io.RaldelinExternalizer;
import raldelin.io.Resource;
import raldelin.util.ResourceManager;

public class EnvironmentData implements Externalizable,Comparable{
	public final static int serialVersionUID = 0x00000001;

	/**
	 * Codes held in mapping, which is streamed as a single byte.
	 */
	public static final int MAPPING_1 = 0;
	public static final int MAPPING_2 = 1;
	public static final int MAPPING_2_MIRROR = 2;
	public static final int MAPPING_4R = 3;
	public static final int MAPPING_4_MIRROR = 4;
	
	/**
	 * Codes held in uvscroll, also streamed as a single byte.
	 */
	public static final int UVSCROLL_NONE = 0;
	public static final int UVSCROLL_LINEAR = 1;
	public static final int UVSCROLL_SINH = 2;
	public static final int UVSCROLL_SINV = 3;

	public String name = "";

	public float btmangle = -15;
	public float topangle = 30;

	public int mapping;
	public int uvscroll;
	
	public final Vector3D uvs = new Vector3D();
	
	public boolean usepal;
	/**
	 * Sixteen entries, each -1 until set; streamed through the Externalizer after usepal.
	 */
	public int[] pal = new int[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};

	public String blendbg = "";
	public int blend;
	public float param1;
	public float param2;

	public float param3 = -15;
	public float param4 = 30;
	
	
	public final Vector3D uvs2 = new Vector3D();
	
	public int bcolor = 0xffffffff;
	public float distance = 50;
	public String uptex = "";
	public LightData light = new LightData();
	public boolean dropshadow = true;
	public boolean ptlight = false;
	public float fogstart;
	public float fogend;
	public int fogc;
	public boolean drawdistant = true;
	public int top;
	public int mid;
	public int btm;
	public int skyw = 3;
	public int sea1;
	public int sea2;
	public int sea3;
	public String sidetex = "";
	/**
	 * Taken from the resource root when the object is built, and used to look up sidetex.
	 */
	Resource ref = ResourceManager.getRoot();

	public EnvironmentData(){}
	public EnvironmentData(int t,int m,int b){
		top = t;
		mid = m;
		btm = b;
		sidetex = "/stage/bg/side1.agi";
	}

	public Texture getSideTexture(){
		// Gives null if the resource yields no texture; otherwise the texture is wrapped in a
		// GCTexture.
		Texture te = Texture.fromResource(ref.getResource(sidetex));
		return te != null ? new GCTexture(te) : null;
	}

	public int compareTo(Object o) {
		// Any argument that is not an EnvironmentData is cast to String and compared with name
		// directly, so other types throw ClassCastException.
		if ( o instanceof EnvironmentData ) return name.compareTo(((EnvironmentData)o).name);
		return name.compareTo((String)o);
	}

	public int[] getSeaPalette(){
		int[] c = new int[16];
		// Entry 0 is sea1 with its low byte cleared, and entry 8 is sea2. The loop mixes entries 1
		// to 7 from sea1 toward sea2, and entries 9 to 15 from sea2 toward sea3, with step l
		// weighted l*32 of 256.
		c[0] = sea1 & ~0xff;
		c[1] = sea1;
		c[8] = sea2;
		c[15] = sea3;
		for ( int l=1; l<8; l++ ){
			c[l] = interpolateColor(sea1,sea2,l*32);
			c[l+8] = interpolateColor(sea2,sea3,l*32);
		}
		return c;
	}
	/**
	 * Mixes the top three bytes of two colours, w parts of 256 toward c2, and sets the low byte to
	 * 0xff. For example, w=32 with top bytes 0x00 and 0xff gives (255*32)>>8 = 31.
	 */
	static int interpolateColor(int c1,int c2,int w){
		int iw = 256-w;
		int r = ((c1>>>24)*iw+(c2>>>24)*w) >>8;
		int g = (((c1>>>16)&0xff)*iw+((c2>>>16)&0xff)*w) >>8;
		int b = (((c1>>> 8)&0xff)*iw+((c2>>> 8)&0xff)*w) >>8;
		return r<<24 | g<<16 | b<<8 | 0xff;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The order here must match readExternal field for field. skyw, mapping, uvscroll and
		// blend take one byte each, and light and pal go through the shared Externalizer.
		Externalizer ext = RaldelinExternalizer.getExternalizer();
		out.writeUTF(name);
		out.writeFloat(distance);
		out.writeUTF(uptex);
		ext.writeObject(light,out);
		out.writeBoolean(dropshadow);
		out.writeBoolean(ptlight);
		out.writeFloat(fogstart);
		out.writeFloat(fogend);
		out.writeInt(fogc);
		out.writeBoolean(drawdistant);
		out.writeInt(top);
		out.writeInt(mid);
		out.writeInt(btm);
		out.writeByte(skyw);
		out.writeInt(sea1);
		out.writeInt(sea2);
		out.writeInt(sea3);
		out.writeUTF(sidetex);
		out.writeByte(mapping);
		out.writeFloat(btmangle);
		out.writeFloat(topangle);
		out.writeByte(uvscroll);
		uvs.writeExternal(out);
		out.writeUTF(blendbg);
		out.writeByte(blend);
		out.writeFloat(param1);
		out.writeFloat(param2);
		out.writeFloat(param3);
		out.writeFloat(param4);
		uvs2.writeExternal(out);
		out.writeInt(bcolor);
		out.writeBoolean(usepal);
		ext.writeObject(pal,out);
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		Externalizer ext = RaldelinExternalizer.getExternalizer();
		name = in.readUTF();
		distance = in.readFloat();
		uptex = in.readUTF();
		light = (LightData)ext.readObject(in);
		dropshadow = in.readBoolean();
		ptlight = in.readBoolean();
		fogstart = in.readFloat();
		fogend = in.readFloat();
		fogc = in.readInt();
		drawdistant = in.readBoolean();
		top = in.readInt();
		mid = in.readInt();
		btm = in.readInt();
		skyw = in.readByte();
		sea1 = in.readInt();
		sea2 = in.readInt();
		sea3 = in.readInt();
		sidetex = in.readUTF();
		mapping = in.readByte();
		btmangle = in.readFloat();
		topangle = in.readFloat();
		uvscroll = in.readByte();
		uvs.readExternal(in);
		blendbg = in.readUTF();
		blend = in.readByte();
		param1 = in.readFloat();
		param2 = in.readFloat();
		param3 = in.readFloat();
		param4 = in.readFloat();
		uvs2.readExternal(in);
		bcolor = in.readInt();
		usepal = in.readBoolean();
		pal = (int[])ext.readObject(in);
	}


}
