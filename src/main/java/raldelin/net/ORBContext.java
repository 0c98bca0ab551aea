/*
 * Stands in for a remote object: init builds a dynamic proxy implementing myclass with this
 * context as its handler. Calls to Object's equals, hashCode and toString are answered locally;
 * every other call lazily opens a TCPConnection through the TinyORB, writes a MethodCall carrying
 * a call-lock id and the method's index, and blocks until the lock is done. Method indexes come
 * from InterfaceInfo, cached per class. writeExternal and readExternal move objid, address and
 * class, in that order.
 */
package raldelin.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;

import raldelin.io.Externalizer;
import raldelin.io.StreamTool;

class ORBContext implements InvocationHandler, ConnectionListener {
	/**
	 * Shared across all contexts; an entry is built on first request, under the table's lock, so
	 * each class gets one InterfaceInfo.
	 */
	static final Hashtable interfaces = new Hashtable();
	static InterfaceInfo getInterfaceInfo(Class c) {
		synchronized(interfaces) {
			InterfaceInfo ii = (InterfaceInfo)interfaces.get(c);
			if(ii == null) {
				ii = new InterfaceInfo(c);
				interfaces.put(c, ii);
			}
			return ii;
		}
	}
	static Method equals;
	static Method hashCode;
	static Method toString;
	static {
		try {
			Class c = Object.class;
			equals = c.getMethod("equals", new Class[] {Object.class});
			hashCode = c.getMethod("hashCode", new Class[] {} );
			toString = c.getMethod("toString", new Class[] {} );
		} catch(NoSuchMethodException e) {
		}
	}
	TinyORB orb;
	int objid;
	/**
	 * When null, writeExternal sends the connection's local address instead.
	 */
	SocketAddress addr;
	Class myclass;
	InterfaceInfo ifinfo;
	Object proxyinstance;
	TCPConnection conn;
	ORBContext(TinyORB tinyOrb, int oid, Class srcclass) 
	throws Exception {
		orb = tinyOrb;
		objid = oid;
		myclass = srcclass;
		init();
	}
	/**
	 * Leaves every field unset; readExternal fills objid, addr and myclass, and init needs myclass
	 * before it can build the proxy.
	 */
	ORBContext() {}
	void init() {
		ifinfo = getInterfaceInfo(myclass);
		try {
			proxyinstance = Proxy.newProxyInstance(
					myclass.getClassLoader(), new Class[] { myclass }, this);
		} catch(Exception e) {
			System.err.println("ARIENAI ERROR");
			e.printStackTrace();
		}
	}
	public Object invoke(Object proxy, Method method, Object[] args) 
	throws Throwable {
		Class mc = method.getDeclaringClass();
		if(mc.equals(Object.class)) {
			return objectCall(method, args);
		} else {
			return remoteCall(method, args);
		}
	}
	Object objectCall(Method method, Object[] args) {
		if(method.equals(equals)) {
			Object o = args[0];
			// ORBContext keeps Object's identity equals, so two proxies are equal only when they
			// share one context; a non-proxy argument gives false.
			if(o instanceof Proxy) {
				return new Boolean(this.equals(Proxy.getInvocationHandler((Proxy)o)));
			}
			return new Boolean(false);
		} else if(method.equals(hashCode)) {
			return new Integer(hashCode());
		} else if(method.equals(toString)) {
			return this.toString();
		} else {
			throw new RuntimeException("valid Object.class method: " + method);
		}
	}
	Object remoteCall(Method method, Object[] args)
	throws Throwable {
		// Synchronized so concurrent first calls open a single connection and register this
		// listener once.
		synchronized(this) {
			if(conn == null) {
				conn = orb.connect(addr);
				conn.addConnectionListener(this);
			}
		}
		TinyORB.CallLock lock = orb.createCallLock();
		ORBData.MethodCall call = new ORBData.MethodCall(lock.id, this, 
				ifinfo.methodIndexOf(method), args);
		synchronized(lock) {
			try {
				this.conn.write(this.orb.channel, call);
				while(!lock.done)
					lock.wait();
			} catch(InterruptedException ie) {
				// An interrupted call's lock goes to replaceLock instead of being recycled.
				orb.replaceLock(lock);
				throw new IOException("remote call wait interrupted.");
			}
		}
		Object ret = lock.ret;
		orb.recycleLock(lock);
		// InvocationTargetException is unwrapped so the caller receives the remote method's own
		// exception.
		if(ret instanceof InvocationTargetException)
			throw ((InvocationTargetException)ret).getTargetException();
		return ret;
	}
	public String toString() {
		return "ORBContext [class=" + myclass + ",addr=" + addr + "]";
	}
	static class InterfaceInfo {
		Class[] ownif;
		MethodInfo[] methods;
		Class proxy;
		InterfaceInfo(Class c) {
			setClass(c);
		}
		int methodIndexOf(Method m) {
			for(int l=0; l<methods.length; l++) {
				if(methods[l].method.equals(m)) return l;
			}
			return -1;
		}
		void setClass(Class c) {
			// The set drops interfaces reached more than once; c itself is added only when it is
			// an interface, and each superclass adds its directly declared interfaces.
			HashSet s = new HashSet();
			if(c.isInterface()) s.add(c);
			for( ; c!=null; c=c.getSuperclass()) {
				Class[] interfaces = c.getInterfaces();
				for(int l=0; l<interfaces.length; l++) {
					s.add(interfaces[l]);
				}
			}
			ownif = (Class[])s.toArray(new Class[s.size()]);
			// Sorting interfaces, then each one's methods, by toString fixes an order that
			// getInterfaces and getMethods leave unspecified; numbering runs on across interfaces,
			// so if the first has 2 methods they get 0 and 1 and the next interface's first method
			// gets 2.
			Arrays.sort(ownif, new ToStringComparator());
			ArrayList a = new ArrayList();
			for(int l=0; l<ownif.length; l++) {
				Method[] m = ownif[l].getMethods();
				Arrays.sort(m, new ToStringComparator());
				for(int j=0; j<m.length; j++) {
					a.add(new MethodInfo(m[j],a.size()));
				}
			}
			methods = (MethodInfo[])a.toArray(new MethodInfo[a.size()]);
			proxy = Proxy.getProxyClass(Thread.currentThread().getContextClassLoader(), ownif);
		}
	}
	static class ToStringComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			return o1.toString().compareTo(o2.toString());
		}
	}
	static class MethodInfo {
		int id;
		Method method;
		Class[] paramclass;
		Class retclass;
		boolean isvoid, isoneway;
		MethodInfo(Method m, int index) {
			id = index;
			method = m;
			paramclass = method.getParameterTypes();
			retclass = method.getReturnType();
			isvoid = retclass.equals(void.class);
		}
	}
	public void connectionStateChanged(ConnectionEvent e) {
	}
	/**
	 * Field order must match readExternal: packed objid, address through Externalizer, then the
	 * class; out must also be an OutputStream for the cast.
	 */
	public void writeExternal(TCPConnection c, ObjectOutput out) throws IOException {
		Externalizer ext = Externalizer.getDefault();
		StreamTool.writePackedInt(objid, (OutputStream)out);
		if(addr != null)
			ext.writeObject(addr, out);
		else
			ext.writeObject(c.getLocalSocketAddress(), out);
		out.writeObject(myclass);
	}
	public void readExternal(ObjectInput in) 
	throws IOException, ClassNotFoundException {
		Externalizer ext = Externalizer.getDefault();
		objid = StreamTool.readPackedInt((InputStream)in);
		addr = (SocketAddress)ext.readObject(in);
		myclass = (Class)in.readObject();
	}
	/**
	 * Any interface other than Serializable qualifies.
	 */
	public static boolean isORBInterface(Class c) {
		if(c.isInterface() && !c.equals(Serializable.class)) return true;
		return false;
	}
	static Object read(int id, ObjectInput in) 
	throws IOException, ClassNotFoundException {
		return null;
	}
}
