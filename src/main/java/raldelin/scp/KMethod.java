/*
 * Holds one script method: its bytecode, local and operand-stack sizes, signal ranges with target
 * pcs, and argument and return types parsed from its descriptor. KClass.readExternal calls read
 * after filling the pool, because names and descriptors are resolved there. write emits the same
 * fields in the same order, but not the derived types. Switch tables in the code are parsed on
 * first use by getLookupTable and cached per pc.
 */
package raldelin.scp;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.Inttable;

public class KMethod{
	public static class Signal{
		public int beginpc;
		public int endpc;
		public int catchsignals;
		public int gotopc;

		public void read(final ObjectInput in)throws IOException{
			beginpc = in.readShort()&0xffff;
			endpc = in.readShort()&0xffff;
			catchsignals = in.readInt();
			gotopc = in.readShort()&0xffff;
		}

		public void write(final ObjectOutput out)throws IOException{
			out.writeShort(beginpc);
			out.writeShort(endpc);
			out.writeInt(catchsignals);
			out.writeShort(gotopc);
		}
	}
 
	public KClass getKClass(){
		return kc;
	}
	public String toString(){
		return new StringBuilder("KMethod[").append(name).append("] args :").append(argc).toString();
	}

	/**
	 * Bytes are signed, so 0xC8 adds -56; signal entries are not included.
	 */
	public int getCheckSum(){
		int checksum = mnameid+mdescid;
		for(int i = 0;i < code.length;i++){
			checksum += code[i];
		}
		return checksum;
	}

	/**
	 * Parses the table at a pc once and returns the cached instance on later calls.
	 */
	public LookupTable getLookupTable(final int pc){
		LookupTable t = (LookupTable)tables.get(pc);
		if(t != null) return t;
		t = new LookupTable(pc,code);
		tables.put(pc,t);
		return t;
	}

	public KMethod(final KClass kc){
		this.kc = kc;
	}
	public void read(final KClass kc,final ObjectInput in)throws IOException{
		mnameid = in.readShort()&0xffff;
		mdescid = in.readShort()&0xffff;
		localnum = in.readByte()&0xff;
		opdepth = in.readByte()&0xff;

		name = utf(kc,mnameid);
		code = new byte[in.readShort()&0xffff];
		in.readFully(code);

		// A count of 0 leaves signal null, and write turns null back into 0.
		final int sn = in.readByte()&0xff;
		if(sn > 0){
			signal = new Signal[sn];
			for(int i=0;i<sn;i++){
				signal[i] = new Signal();
				signal[i].read(in);
			}
		}

		final String buf = utf(kc,mdescid);
		final int sep = buf.lastIndexOf(')');
		// Rejects a descriptor with no ')' or with it at index 0; for "(I)V" sep is 2, so the
		// arguments come from "I" and the return type from "V".
		if(sep < 1){
			throw new InvalidObjectException("method descriptor "+buf);
		}

		argtype = CPValue.getParameterTypes(buf.substring(1,sep));
		argc = argtype.length;
		rettype = CPValue.getParameterTypes(buf.substring(sep+1))[0];

		argid = new int[argc];
		for(int i=0;i<argc;i++){
			argid[i] = CPValue.getTypeID(argtype[i]);
		}
		retid = CPValue.getTypeID(rettype);
	}

	private static String utf(final KClass kc,final int id)throws IOException{
		if(id >= kc.consts.length || !(kc.consts[id] instanceof CPValue.UTF)){
			throw new InvalidObjectException("constant pool index "+id);
		}
		return ((CPValue.UTF)kc.consts[id]).s;
	}
	public void write(final ObjectOutput out)throws IOException{
		out.writeShort(mnameid);
		out.writeShort(mdescid);
		out.writeByte(localnum);
		out.writeByte(opdepth);

		out.writeShort(code.length);
		out.write(code,0,code.length);

		if(signal != null){
			out.writeByte(signal.length);
			for(int i=0;i<signal.length;i++){
				signal[i].write(out);
			}
		}else{
			out.writeByte(0);
		}
	}

	//--------------------------------------------------------------------------

	static class LookupTable{
		
		int num;
		int[] val;
		int[] pc;
		int defaultpc;
		
		int incpc;

		/**
		 * Reads past the opcode at start: a 2-byte count, then for each entry a 4-byte big-endian
		 * value and a 2-byte unsigned offset added to start, then a 2-byte default offset. incpc
		 * is the table's full length; with 2 entries it is 1+2+12+2 = 17.
		 */
		LookupTable(final int start,final byte[] code){
			int p=start;
			int basepc = p;
			num = ((code[++p]&0xff))<<8 | code[++p]&0xff;
			val = new int[num];
			pc = new int[num];

			p++;
			for(int i=0;i<num;i++){
				val[i] = (code[p]&0xff)<<24 | (code[p+1]&0xff)<<16 | (code[p+2]&0xff)<<8 | code[p+3]&0xff;
				pc[i] = basepc + ((code[p+4]&0xff)<<8 | code[p+5]&0xff);
				p+=6;
			}
			defaultpc = basepc + ((code[p]&0xff)<<8 | code[p+1]&0xff);
			
			incpc = 3+6*num+2;
		}
	}

	private Inttable tables = new Inttable();

	//--------------------------------------------------------------------------

	public Class[] argtype;
	public Class rettype;
	public int argid[];
	public int retid;
	public int idx;
	public int mnameid;
	public int mdescid;
	public String name;
	public int argc;
	public byte[] code;
	public int localnum;
	public int opdepth;
	public Signal[] signal;
	KClass kc;
}
