/*
 * Defines the wire records the ORB exchanges: a name lookup, a method call, a call's return and a
 * detouch of an object id. Integers go through StreamTool as packed ints and other values through
 * the default Externalizer. Each readExternal consumes fields in exactly the order its
 * writeExternal produced them. Each cast of ObjectOutput or ObjectInput to a byte stream requires
 * the passed object to be both, or it throws ClassCastException.
 */
package raldelin.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import raldelin.io.Externalizer;
import raldelin.io.StreamTool;

class ORBData
{
	static class Lookup
	{
		int callerid;
		String lookupname;
		Lookup()
		{}
		Lookup(int callerid,String lookupname)
		{
			this.callerid=callerid;
			this.lookupname=lookupname;
		}
		public void writeExternal(ObjectOutput out) throws IOException
		{
			StreamTool.writePackedInt(callerid, (OutputStream) out);
			out.writeUTF(lookupname);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
		{
			callerid=StreamTool.readPackedInt((InputStream) in);
			lookupname=in.readUTF();
		}
	}
	static class MethodCall
	{
		int callerid;	//Also for identify
		int objid;
		int methodid;
		Object [] args;
		ORBContext ctx;
		MethodCall()
		{}
		MethodCall(int callerid,ORBContext ctx,int methodid,Object [] args)
		{
			this.callerid=callerid;
			this.objid=ctx.objid;
			this.methodid=methodid;
			this.args=args;
			this.ctx=ctx;
		}
		public void writeExternal(TCPConnection conn,ObjectOutput out) throws IOException
		{
			Externalizer ext=Externalizer.getDefault();
			StreamTool.writePackedInt(callerid, (OutputStream) out);
			StreamTool.writePackedInt(objid, (OutputStream) out);
			StreamTool.writePackedInt(methodid, (OutputStream) out);
			// A null args array writes no arguments, and otherwise one object is written per
			// element; no count precedes them, so the reader must take the count from elsewhere.
			for(int n=0;args!=null && n<args.length;n++)
				ext.writeObject(args[n], out);
		}
		public void readExternal(TinyORB orb,ObjectInput in) throws IOException,ClassNotFoundException
		{
			Externalizer ext=Externalizer.getDefault();
			callerid=StreamTool.readPackedInt((InputStream) in);
			objid=StreamTool.readPackedInt((InputStream) in);
			methodid=StreamTool.readPackedInt((InputStream) in);
			// The context looked up here decides both whether the call is accepted and how many
			// arguments follow.
			ctx=orb.getORBContext(objid);
			if(ctx==null)
				throw new IOException("Unknown object id: "+objid);
			// Ids outside the interface's method table are rejected before indexing it; for
			// example, methodid 3 against a table of length 3 fails here with an IOException
			// rather than an ArrayIndexOutOfBoundsException.
			if(methodid<0 || methodid>=ctx.ifinfo.methods.length)
				throw new IOException("Unknown method id: "+methodid);
			ORBContext.MethodInfo mi=ctx.ifinfo.methods[methodid];
			// The argument count comes from the target method's parameter list, so the sender must
			// have written exactly that many objects.
			args=new Object[mi.paramclass.length];
			for(int n=0;n<args.length;n++)
				args[n]=ext.readObject(in);
		}
	}
	static class Return
	{
		int callerid;	//Identify
		Object ret;
		boolean isremoteobj;
		public void writeExternal(TCPConnection conn,ObjectOutput out) throws IOException
		{
			Externalizer ext=Externalizer.getDefault();
			StreamTool.writePackedInt(callerid, (OutputStream) out);
			// The flag written first tells the reader whether to rebuild a proxy from context data
			// or to read a plain object.
			out.writeBoolean(isremoteobj);
			if(isremoteobj)
			{
				// With the flag set, ret must hold an ORBContext or this cast throws
				// ClassCastException.
				ORBContext ctx=(ORBContext) ret;
				ctx.writeExternal(conn,out);
			}
			else
			{
				ext.writeObject(ret, out);
			}
		}
		public void readExternal(TinyORB orb,TCPConnection conn,ObjectInput in) throws IOException,ClassNotFoundException
		{
			Externalizer ext=Externalizer.getDefault();
			callerid=StreamTool.readPackedInt((InputStream) in);
			isremoteobj=in.readBoolean();
			if(isremoteobj)
			{
				ret=orb.readProxy(conn,in);
			}
			else
			{
				ret=ext.readObject(in);
			}
		}
	}
	static class Detouch
	{
		int objid;
		public void writeExternal(TCPConnection conn,ObjectOutput out) throws IOException
		{
			StreamTool.writePackedInt(objid, (OutputStream) out);
		}
		public void readExternal(TinyORB orb,TCPConnection conn,ObjectInput in) throws IOException,ClassNotFoundException
		{
			objid=StreamTool.readPackedInt((InputStream) in);
		}
	}
}
