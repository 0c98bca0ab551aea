/*
 * Binds a script class, its source text, a default model name, bounds and a parameter table to a
 * resource. The source is held either as plain text or as gzip bytes: getScriptSource decodes and
 * caches it lazily, and writeExternal encodes the text again before writing. The static flags
 * changemodel and ignorecompressedsource change model choice and source loading for every
 * instance.
 */
package raldelin.data;

import ga2.setting.GameSetting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import raldelin.geom.Rect3D;
import raldelin.gfx.KGLModel;
import raldelin.io.Resource;
import raldelin.io.ResourceContent;
import raldelin.scp.CPValue;
import raldelin.scp.KClass;
import raldelin.scp.RaldelinScript;
import raldelin.util.ResourceManager;

/*
 * required Resource.
 * raldelin script, hierachical model.
 * 
 */
public class ScriptModelData implements Externalizable, ResourceContent {
	public static final int serialVersionUID = 2;

	public static boolean changemodel = false;
	public static boolean ignorecompressedsource = false;
	
	public String defaultview = ""; // modelname
	public Rect3D bounds = new Rect3D();
	public Hashtable params;
	String scriptsource; // plain source
	byte[] compressedsource; // gzip-encoded source
	public KClass kclass; // script

	public transient Resource ref;

	public ScriptModelData() {
		this(null);
	}
	public ScriptModelData(Resource r) {
		ref = r;
		params = new Hashtable();
	}

	@Override
	public void contentUpdate(int event, Resource r) {
		switch(event){
		case 1:
			ref = r;
			break;
		}
	}
	
	/**
	 * Shares the bounds and params objects instead of copying them; the source fields are left
	 * unchanged.
	 */
	public void setData(ScriptModelData d){
		defaultview = d.defaultview;
		kclass = d.kclass;
		bounds = d.bounds;
		params = d.params;
		ref = d.ref;
	}
	

	/**
	 * changemodel takes precedence over the Korean-language check. A missing or non-String
	 * parameter keeps defaultview, and without ref the global ResourceManager is used instead.
	 */
	public KGLModel getModel() {
		String v = defaultview;
		if ( changemodel ) {
			Object o = params.get("changemodel");
			if ( o instanceof String ) v = (String)o;
		} else if ( GameSetting.getSetting().isLanguage("kr", "kr-2") ) { 
			Object o = params.get("krmodel");
			if ( o instanceof String ) v = (String)o;
		}
		if ( ref == null ) return KGLModel.fromResource(ResourceManager.getResource(v));
		return KGLModel.fromResource(ref.getResource(v));
	}

	public Object getViewData() {
		Resource r = getViewRef();
		return r != null ? r.getContent() : null;
	}

	public Resource getViewRef() {
		return defaultview.length() == 0 ? null : ref.getResource(defaultview);
	}

	/**
	 * Decodes lazily once, caches the text and drops the compressed bytes once they decode.
	 */
	public String getScriptSource() {
		if ( scriptsource != null ) return scriptsource;
		if ( compressedsource != null ) {
			scriptsource = decodeSource(compressedsource);
			if ( scriptsource != null ) compressedsource = null;
			return scriptsource;
		} else
			return null;
	}
	
	/**
	 * An empty string is stored as null, and clearing the compressed bytes stops older source from
	 * being written.
	 */
	public void setScriptSource(String s){
		scriptsource = s==null || s.length()<=0 ? null : s;
		compressedsource = null;
	}

	public RaldelinScript getScript() {
		return kclass == null ? null : (RaldelinScript) kclass.newInstance();
	}
	
	/**
	 * Makes preload run once per instance.
	 */
	private boolean preload = false;
	
	public void preload(){
		if ( preload ) return;
		preload = true;
		getModel();
		ResourceManager.preloadContent(defaultview);
		if ( kclass == null ) return;
		CPValue[] cpv = kclass.getConsts();
		for ( int i = 0; i < cpv.length; i++ ){
			// Only embedded constants name content to preload; other constants and null slots are
			// skipped.
			if ( cpv[i] == null || !(cpv[i] instanceof CPValue.Embeded) ) continue;
			ResourceManager.preloadContent(((CPValue.Embeded)cpv[i]).get());
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(defaultview);
		out.writeShort(1);

		if ( scriptsource != null )
			compressedsource = encodeSource(scriptsource);
		if ( compressedsource != null ){
			// A length that a short can't hold is written as 1 and an int; gzip data is never 1 byte.
			if ( compressedsource.length > 0xffff ){
				out.writeShort(1);
				out.writeInt(compressedsource.length);
			} else
				out.writeShort(compressedsource.length);
			out.write(compressedsource, 0, compressedsource.length);
		} else {
			out.writeShort(0);
		}
		if ( kclass == null ){
			out.writeBoolean(false);			
		} else {
			out.writeBoolean(true);			
			kclass.writeExternal(out);
		}
		bounds.writeExternal(out);
		out.writeObject(params);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		defaultview = in.readUTF();
		// The writer puts 1 and then the length, or 1 again and an int length. Any other first
		// value is taken directly as the length.
		int i = in.readShort() & 0xffff;
		if ( i == 1 ) i = in.readShort() & 0xffff; 
		// Example: 300 bytes arrive as 1, 300; 70000 bytes arrive as 1, 1, int 70000.
		if ( i == 1 ) i = in.readInt();
		if ( i > 0 ) {
			compressedsource = new byte[i];
			in.readFully(compressedsource);
			// The bytes are still read first so the following fields stay aligned.
			if ( ignorecompressedsource )
				compressedsource = null;
		}
		if ( in.readBoolean() ){
			kclass = new KClass();
			kclass.readExternal(in);
		}
		bounds.readExternal(in);
		params = (Hashtable) in.readObject();
	}

	
	/**
	 * writeUTF is limited to 65535 bytes, so longer text is written as the marker 0xffff, an int
	 * length and the raw UTF-8 bytes.
	 */
	static byte[] encodeSource(String s) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		GZIPOutputStream zos = new GZIPOutputStream(baos);
		DataOutputStream dos = new DataOutputStream(zos);
		byte[] b = s.getBytes("utf8");
		if ( b.length >= 0xffff ){
			System.out.println("encodeSource >= 65535 : "+b.length);
			dos.writeShort(0xffff);
			dos.writeInt(b.length);
			dos.write(b);			
		} else {
			dos.writeUTF(s);
		}
		dos.close();
		return baos.toByteArray();
	}

	/**
	 * Reverses encodeSource. Any IOException yields null, which makes getScriptSource keep the
	 * compressed bytes.
	 */
	static String decodeSource(byte[] b)  {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			GZIPInputStream zis = new GZIPInputStream(bais);
			DataInputStream dis = new DataInputStream(zis);
			int len = dis.readShort() & 0xffff;
			byte[] sc;
			if ( len == 0xffff ){
				len = dis.readInt();
				sc = new byte[len];
				dis.readFully(sc);
			} else {
				sc = new byte[len];
				dis.readFully(sc);
			}
			dis.close();
			return new String(sc,"utf8");
		} catch (IOException e) {
		}
		
		return null;
	}

}
