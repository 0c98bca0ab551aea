/*
 * Publishes local objects under names and answers remote lookups and method calls on one
 * connection channel, and on the client side performs blocking lookups. A lookup sends a Lookup
 * message carrying a call-lock id and waits; the peer's transceiver replies through processLookup
 * with the bound object's ORBContext, and processReturn finds the waiting lock by that id, stores
 * the result and wakes the caller. Incoming MethodCalls are dispatched by object id and method
 * index to a reflective invoke, and the result goes back as a Return. Call locks are pooled so
 * their ids get reused.
 */
package raldelin.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.WeakHashMap;

import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.util.Inttable;

public class TinyORB {
	
	/**
	 * Shared by every instance and used by connect, so it must be set before any remote lookup.
	 */
	static ConnectionEngine conengine;
	public static void setDefalutConnectionEngine(ConnectionEngine e){
		conengine = e;
	}
	
	static class ORBEntry{
		int objid;
		Object solid;
		ORBContext ctx;
	}
	
	/**
	 * Shared id counter for bound objects, advanced only while holding the orbentries monitor.
	 */
	int                nextid = 0;
	Inttable           idorbentries = new Inttable();
	WeakHashMap        orbentries = new WeakHashMap();
	Hashtable          bounds = new Hashtable();
	Hashtable          remoterefs = new Hashtable();
	TCPConnectionServer server;
	/**
	 * Channel number under which the transceiver is registered on both server and client
	 * connections.
	 */
	int                 channel = 5;
	ORBTranseiver      trns = new ORBTranseiver();
	
	public TinyORB(){
		this(null);
	}
	
	public TinyORB(TCPConnectionServer s){
		server = s;
		if(server != null){
			// Lets connections accepted by this server deliver ORB traffic to this instance.
			s.registerTranseiver(channel, trns);
		}
	}
	
	public void bind(String name, Object o, Class ifname)throws Exception{
		ORBEntry e = new ORBEntry();
		synchronized(orbentries){
			// An ORBEntry is indexed three ways: by object, by id for incoming calls, and by name
			// for lookups; rebinding a name replaces only the name entry.
			e.objid = nextid++;
			e.solid = o; 
			e.ctx = new ORBContext(this, e.objid, ifname);
			orbentries.put(o, e);
			idorbentries.put(e.objid, e);
		}
		
		synchronized(bounds){
			bounds.put(name, e);
		}
	}
	static final int TAG_LOOKUP = 0;
	static final int TAG_LOOKUP_RET = 1;
	static final int TAG_CONNECTED = 2;
	static final int TAG_METHODCALL = 3;
	static final int TAG_METHODRETURN = 4;
	
	public Object lookup(SocketAddress a, String name) throws IOException{
		if(server != null){
			synchronized(server){
				// A lookup aimed at this host's own or loopback address returns the bound object
				// itself rather than a proxy, with no network traffic.
				if(server.localhost != null && (a.equals(server.localhost) || a.equals(server.loopback))){
					Object o = getBound(name);
					if(o == null)
						throw new IOException("orb not found");
					return o;
				}
			}
		}
		
		TCPConnection c = connect(a);
		CallLock lock = createCallLock();
		ORBData.Lookup m =  new ORBData.Lookup(lock.id, name);
		
		synchronized(lock){
			try{
				c.write(channel, m);
				// Looping on done guards against wakeups that arrive before processReturn has set
				// the result.
				while(!lock.done)
					lock.wait();
			}catch(InterruptedException ie){
				// The lock leaves the table so a late reply is dropped by processReturn, and a
				// fresh lock with the same id goes back to the pool.
				replaceLock(lock);
				throw new IOException("lookup wait interrupted.");
			}catch(IOException ioe){
				replaceLock(lock);
				throw ioe;
			}
		}
		Object ret = lock.ret;
		recycleLock(lock);
		return ret;
	}
	
	TCPConnection connect(SocketAddress a)throws IOException{
		TCPConnection c = TCPConnection.open(a, conengine);
		// Registered before connect() so the reply to the first message already has a handler.
		c.registerTranseiver(channel, trns);
		c.connect();
		return c;
	}
	
	Object getBound(String name){
		synchronized(bounds){
			ORBEntry e  = (ORBEntry)bounds.get(name);
			return e != null ? e.solid : null;
		}
	}
	
	ORBContext getORBContextOrCreate(Object o){
		synchronized(orbentries){
			ORBEntry e = (ORBEntry)orbentries.get(o);
			if(e != null)
				return e.ctx;
			e = new ORBEntry();
			e.objid = nextid++;
			e.solid = o;
		}
		return null;
	}
	
	ORBContext getORBContext(int id){
		synchronized(orbentries){
			ORBEntry e = (ORBEntry)idorbentries.get(id);
			if(e != null)
				return e.ctx;
		}
		return null;
	}
	void removeEntry(ORBEntry e){
		orbentries.remove(e.solid);
		idorbentries.remove(e.objid);
	}
	
	ORBContext getRemoteContext(TCPConnection c, int objid){
		synchronized(remoterefs){
			// Keys combine the peer address text and object id, so each remote object seen through
			// one address maps to a single context.
			String key = c.getSocketAddress() + "::" + objid;
			return (ORBContext)remoterefs.get(key);
		}
	}
	
	void putRemoteContext(TCPConnection c, ORBContext ctx){
		synchronized(remoterefs){
			String key = c.getSocketAddress() + "::" + ctx.objid;
			remoterefs.put(key, ctx);
		}
	}
	
	int             nextcallid;
	Inttable        calllocks = new Inttable();
	ArrayList       clrecycles = new ArrayList();
	
	CallLock createCallLock(){
		synchronized(calllocks){
			CallLock cl;
			if(clrecycles.size() > 0){
				cl = (CallLock)clrecycles.remove(clrecycles.size() - 1);
			}else{
				// Ids only grow when the pool is empty, so the id count equals the most locks ever
				// in use at once.
				cl = new CallLock(nextcallid++);
			}
			
			calllocks.put(cl.id, cl);
			return cl;
		}
	}
	
	CallLock getCallerLock(int callerId){
		synchronized(calllocks){
			return (CallLock)calllocks.get(callerId);
		}
	}
	
	void recycleLock(CallLock cl){
		synchronized(calllocks){
			cl.ret = null;
			cl.done = false;
			// A disposed lock already had a replacement pooled, so it is not pooled again.
			if(cl.disposed){
				return;
			}
			calllocks.remove(cl.id);
			clrecycles.add(cl);
		}
	}
	
	void replaceLock(CallLock cl){
		synchronized(calllocks){
			calllocks.remove(cl.id);
			clrecycles.add(new CallLock(cl.id));
			cl.disposed = true;
		}
	}
	
	void processMethodCall(TCPConnection c, ORBData.MethodCall m){
		ORBEntry e;
		synchronized(orbentries){
			e = (ORBEntry)idorbentries.get(m.objid);
		}
		
		Object robj = null;
		// If any check fails, for example methodid 3 on an interface with three methods, robj
		// stays null but a Return is still sent so the caller stops waiting.
		if(e != null && e.ctx != null && e.ctx.ifinfo != null
				&& m.methodid >= 0 && m.methodid < e.ctx.ifinfo.methods.length){
			ORBContext.MethodInfo mi = e.ctx.ifinfo.methods[m.methodid];
			try{
				robj = mi.method.invoke(e.solid, m.args);
			}catch(Throwable t){
				t.printStackTrace();
				// Failures travel back as the result value, with anything other than an
				// InvocationTargetException wrapped in one.
				robj = t instanceof InvocationTargetException ? t : new InvocationTargetException(t);
			}
		}
		
		ORBData.Return r = new ORBData.Return();
		r.callerid = m.callerid;
		r.ret = robj;
		
		try{
			c.write(channel, r);
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}
	void processReturn(ORBData.Return r){
		CallLock lock = getCallerLock(r.callerid);
		// No lock means the caller gave up or the id is unknown; the reply is discarded.
		if(lock == null){
			return;
		}
		synchronized(lock){
			lock.ret = r.ret;
			lock.done = true;
			lock.notify();
		}
	}
	void processLookup(TCPConnection c, ORBData.Lookup u){
		ORBData.Return  r = new ORBData.Return();
		r.callerid = u.callerid;
		synchronized(bounds){
			ORBEntry e = (ORBEntry)bounds.get(u.lookupname);
			// A Return is sent even when the name is unbound, carrying a null result.
			if(e != null && e.ctx != null){
				r.ret = e.ctx;
				r.isremoteobj = true;
			}
		}
		try{
			c.write(channel, r);
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	Object readProxy(TCPConnection c, ObjectInput in)throws IOException, ClassNotFoundException{
		ORBContext ctx = new ORBContext();
		ctx.readExternal(in);
		ORBContext x = getRemoteContext(c, ctx.objid);
		// Reusing a cached context keeps one proxy per remote object instead of a new proxy per
		// reference received.
		if(x != null){
			ctx = x;
		}else{
			ctx.orb = this;
			ctx.conn = c;
			ctx.init();
			putRemoteContext(c, ctx);
		}
		return ctx.proxyinstance;
	}
	
	static class CallLock{
		CallLock(){}
		CallLock(int i){ id = i;}
		int id;
		Object ret;
		boolean disposed = false;
		boolean done = false;
	}
	
	class ORBTranseiver implements Transeiver{
		public void received(Object src, int ch, InputStream in) throws IOException, ClassNotFoundException{
			ExternalizerInputStream eis = new ExternalizerInputStream(in, false);
			TCPConnection c = (TCPConnection)src;
			// Each message is one tag byte then the payload; the tags pair with send: TAG_LOOKUP
			// carries a MethodCall, TAG_LOOKUP_RET a Return, TAG_CONNECTED a Lookup, and any other
			// value, including -1 at end of stream, is ignored.
			switch(in.read()){
			case TAG_LOOKUP:{
				ORBData.MethodCall mc = new ORBData.MethodCall();
				mc.readExternal(TinyORB.this, eis);
				processMethodCall(c, mc);
				break;
			}
			case TAG_LOOKUP_RET:{
				ORBData.Return r = new ORBData.Return();
				r.readExternal(TinyORB.this, c, eis);
				processReturn(r);
				break;
			}
			case TAG_CONNECTED:{
				ORBData.Lookup u = new ORBData.Lookup();
				u.readExternal(eis);
				processLookup(c, u);
				break;
			}
			}
			
		}
		public void send(Object o, Object src, int ch, OutputStream out) throws IOException{
			ExternalizerOutputStream eos = new ExternalizerOutputStream(out, false);
			TCPConnection c = (TCPConnection)src;
			if(o instanceof ORBData.MethodCall){
				out.write(TAG_LOOKUP);
				((ORBData.MethodCall)o).writeExternal(c, eos);
			}else if(o instanceof ORBData.Return){
				out.write(TAG_LOOKUP_RET);
				((ORBData.Return)o).writeExternal(c, eos);
			}else if(o instanceof ORBData.Lookup){
				out.write(TAG_CONNECTED);
				((ORBData.Lookup)o).writeExternal(eos);
			}
		}
	}
	
}
