/*
 * Holds a compiled script class: a constant pool whose first 100 slots are a fixed shared default
 * table, plus field and method descriptors, all read and written through Externalizable.
 * readExternal fills the pool first, resolves the script's Java class from the entry at
 * scriptclassid, then reads fields and methods, which resolve their names and types against that
 * pool. newInstance creates a script object and runs its "init" method. cheatcheck compares a
 * stored checksum with one recomputed over the pool, fields and methods.
 */
package raldelin.scp;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

import raldelin.io.Resource;
import raldelin.io.ResourceContent;

/**
* KClass is not what is known by the behavior of Java Class... 
* A class to save Raldelin script as a bytecode.
*/
public class KClass implements Externalizable,ResourceContent{
	public static final long serialVersionUID = 1L;

	public static final int
	KCLASS_VERSION =  2;
 
	/**
	 * Copies the default entry references into slots 0..99, so the target must have at least 100
	 * slots; slots with no default stay null.
	 */
	public static void fillDefaultCP(CPValue[] consts){
		System.arraycopy(defcp, 0, consts, 0, 100);
	}

	public CPValue[] getConsts(){
		return consts;
	}

	/**
	 * Uses the name map when readExternal built one (more than 10 methods); otherwise a linear
	 * scan returns the first method with that name, or null.
	 */
	public KMethod getKMethod(final String name){
		if(methodmap != null){
			return (KMethod)methodmap.get(name);
		}else{
			for(int i=0;i<methods.length;i++){
				if(methods[i].name.equals(name)){
					return methods[i];
				}
			}
			return null;
		}
	}

	/**
	 * Instantiates scriptclass reflectively, so readExternal must have set it first; binds this
	 * class, runs the "init" frame when KFrame.start yields one, then clears it. Any exception is
	 * printed and null is returned.
	 */
	public KScript newInstance(){
		try{
		KScript ks = (KScript)scriptclass.newInstance();
		ks.setKClass(this);
		final KFrame kf = KFrame.start(ks,"init");
		if(kf != null){
			kf.exec(1000);
			kf.clear();
		}
		return ks;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	// ResourceContent
	public void contentUpdate(final int type,final Resource r){
		// Only type 1 stores the resource that getResource returns; other types are ignored.
		switch(type){
			case 1 :
				ref = r;
				return;
		}
	}
	public Resource getResource(){
		return ref;
	}

	//------------------------------------------------------------------------------------------------------------

	private static final CPValue[] defcp;
	static{
		// Shared by every KClass; writeExternal skips these 100 slots and readExternal refills
		// them, so they never appear in the stream.
		defcp = new CPValue[100];

		defcp[0] = CPValue.makeUTF("B");
		defcp[1] = CPValue.makeUTF("C");
		defcp[2] = CPValue.makeUTF("D");
		defcp[3] = CPValue.makeUTF("F");
		defcp[4] = CPValue.makeUTF("I");
		defcp[5] = CPValue.makeUTF("J");
		defcp[6] = CPValue.makeUTF("S");
		defcp[7] = CPValue.makeUTF("Z");
		defcp[8] = CPValue.makeUTF("V");

		defcp[9] = CPValue.makeUTF("Ljava/lang/Object;");
		defcp[10] = CPValue.makeUTF("Ljava/lang/String;");
		defcp[11] = CPValue.makeUTF("Ljava/lang/StringBuffer;");

		defcp[15] = CPValue.makeUTF("Lkotori/geom/KWTMatrix;");
		defcp[16] = CPValue.makeUTF("Lkotori/geom/Matrix;");
		defcp[17] = CPValue.makeUTF("Lkotori/geom/Place;");
		defcp[18] = CPValue.makeUTF("Lkotori/geom/Rect2D;");
		defcp[19] = CPValue.makeUTF("Lkotori/geom/Rect3D;");
		defcp[20] = CPValue.makeUTF("Lkotori/geom/Vector2D;");
		defcp[21] = CPValue.makeUTF("Lkotori/geom/Vector3D;");
		defcp[22] = CPValue.makeUTF("Lkotori/kwt/Content;");
		defcp[23] = CPValue.makeUTF("Lkotori/kwt/Component;");
		defcp[24] = CPValue.makeUTF("Lkotori/kwt/Container;");
		defcp[25] = CPValue.makeUTF("Lkotori/kwt/event/ActionEvent;");
		defcp[26] = CPValue.makeUTF("Lkotori/scp/KScript;");
		defcp[27] = CPValue.makeUTF("Lkotori/scp/KGLScript;");

		defcp[40] = CPValue.makeUTF("equals");
		defcp[41] = CPValue.makeUTF("add");
		defcp[42] = CPValue.makeUTF("get");
		defcp[43] = CPValue.makeUTF("set");
		defcp[44] = CPValue.makeUTF("main");
		defcp[45] = CPValue.makeUTF("init");
		defcp[46] = CPValue.makeUTF("append");
		defcp[47] = CPValue.makeUTF("stop");
		defcp[48] = CPValue.makeUTF("pass");

		defcp[49] = CPValue.makeUTF("()V");
		defcp[50] = CPValue.makeUTF("()I");
		defcp[51] = CPValue.makeUTF("(I)V");
		defcp[52] = CPValue.makeUTF("(I)I");
		defcp[53] = CPValue.makeUTF("()Ljava/lang/StringBuffer;");
		defcp[54] = CPValue.makeUTF("(Lkotori.geom.Vector3D;)Lkotori.geom.Vector3D;");
		defcp[55] = CPValue.makeUTF("(FFF)Lkotori.geom.Vector3D;");

		defcp[60] = CPValue.makeJClass(0,byte.class);
		defcp[61] = CPValue.makeJClass(1,char.class);
		defcp[62] = CPValue.makeJClass(2,double.class);
		defcp[63] = CPValue.makeJClass(3,float.class);
		defcp[64] = CPValue.makeJClass(4,int.class);
		defcp[65] = CPValue.makeJClass(5,long.class);
		defcp[66] = CPValue.makeJClass(6,short.class);
		defcp[67] = CPValue.makeJClass(7,boolean.class);
		defcp[68] = CPValue.makeJClass(8,void.class);
		defcp[69] = CPValue.makeJClass(9,Object.class);
		defcp[70] = CPValue.makeJClass(10,String.class);
		defcp[71] = CPValue.makeJClass(11,StringBuffer.class);
		defcp[72] = CPValue.makeJClass(26,KScript.class);

		defcp[80] = CPValue.makeUTF("");
		defcp[81] = CPValue.makeUTF("x");
		defcp[82] = CPValue.makeUTF("y");
		defcp[83] = CPValue.makeUTF("z");
		defcp[84] = CPValue.makeUTF("w");
		defcp[85] = CPValue.makeUTF("c");
		defcp[86] = CPValue.makeUTF("p");
		defcp[87] = CPValue.makeUTF(" ");

		defcp[92] = CPValue.makeFloat(100f);
		defcp[93] = CPValue.makeInt(0xff00);
		defcp[94] = CPValue.makeInt(0xff0000);
		defcp[95] = CPValue.makeInt(0xff000000);
		defcp[96] = CPValue.makeInt(65535);
		defcp[97] = CPValue.makeInt(16777215);
		defcp[98] = CPValue.makeFloat(0.5f);
		defcp[99] = CPValue.makeFloat(-1f);
	}

	// entries 0..99 are the fixed default constant pool

	public int scriptclassid = 72;
	/**
	 * Indices below 100 are the defaults and script constants start at 100; the default
	 * scriptclassid of 72 is the KScript class entry.
	 */
	public CPValue[] consts;
	public KField[] fields;
	public KMethod[] methods;

	Class scriptclass;
	Resource ref;
	/**
	 * Stays 0 for version 1 data, which makes cheatcheck return at once.
	 */
	int checksum;
	HashMap methodmap;

	/**
	 * Sums the constant checksums, each field's name and type ids and the method checksums,
	 * skipping null slots; int overflow wraps, so only equality of totals matters.
	 */
	int getCheckSum(){
		int checksum=0;
		for(int i=0;i<consts.length;i++){
			if(consts[i] != null) checksum += consts[i].getCheckSum();
		}
		for(int i=0;i<fields.length;i++){
			if(fields[i] != null) checksum += (fields[i].fnameid+fields[i].ftypeid);
		}
		for(int i=0;i<methods.length;i++){
			if(methods[i] != null) checksum += methods[i].getCheckSum();
		}
		return checksum;
	}

	/**
	 * Ends the process with status 1 when a nonzero stored checksum differs from the recomputed
	 * one.
	 */
	public void cheatcheck(){
		if(checksum == 0) return;

		final int checksum2 = getCheckSum();
		if(checksum != checksum2){
			System.exit(1);
		}
	}

	// Externalizable
	public void writeExternal(final ObjectOutput out)throws IOException{
		out.writeByte(KCLASS_VERSION);

		// Writes the count as an offset from 100; a 130-entry pool writes 30.
		out.writeShort(consts.length-100);
		for(int i=100;i<consts.length;i++){
			consts[i].write(out);
		}

		out.writeShort(scriptclassid);
		out.writeByte(fields.length);
		for(int i=0;i<fields.length;i++){ 
			fields[i].write(out);
		}
		out.writeByte(methods.length);
		for(int i=0;i<methods.length;i++){
			methods[i].write(out);
		}

		// Resets slots 0..99 before summing, so the written checksum matches getCheckSum after
		// readExternal, which fills the same defaults.
		fillDefaultCP(consts);

		out.writeInt(getCheckSum());
	}

	public void readExternal(final ObjectInput in)
		throws IOException,ClassNotFoundException{
		final int version = in.readByte();

		// readShort is signed and the sum is masked to 16 bits, so a stored -1 gives 99 and is
		// rejected, while 30 gives 130.
		final int constnum = (100+in.readShort())&0xffff;
		if(constnum < 100){
			throw new InvalidObjectException("constant pool size "+constnum);
		}
		consts = new CPValue[constnum];
		fillDefaultCP(consts);

		for(int i=100;i<consts.length;i++){
			consts[i] = CPValue.readCPValue(this,in);
		}
		scriptclassid = in.readShort()&0xffff;
		if(scriptclassid >= consts.length || !(consts[scriptclassid] instanceof CPValue.JClass)){
			throw new InvalidObjectException("constant pool index "+scriptclassid);
		}
		scriptclass = ((CPValue.JClass)consts[scriptclassid]).c;

		fields = new KField[in.readByte()&0xff];
		for(int i=0;i<fields.length;i++){
			fields[i] = new KField();
			fields[i].read(this,in);
		}

		methods = new KMethod[in.readByte()&0xff];
		for(int i=0;i<methods.length;i++){
			methods[i] = new KMethod(this);
			methods[i].idx = i;
			methods[i].read(this,in);
		}
		// The loop runs from the last method back, so index 0 is put last; with duplicate names
		// the map keeps the lowest index, as the linear scan does.
		if(methods.length > 10){
			methodmap = new HashMap();
			for(int i=methods.length-1;i>=0;i--){
				methodmap.put(methods[i].name,methods[i]);
			}
		}

		// Version 1 streams carry no checksum.
		if(version > 1){
			checksum = in.readInt();
		}
	}
}
