package raldelin.kwt;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import raldelin.io.Externalizer;
import raldelin.util.RaldelinUtil;

public class KWTURL implements java.io.Externalizable
{
	static final long serialVersionUID = 1;
	String url;
	String protocol;
	String hostname;
	String filename;
	String args;
	int protocolNo;
	boolean versionFlag = false;
	int version = 0;
	boolean oneway = false;
	String target;
	/**
	 * names and objs are parallel lists: entry i of names labels entry i of objs, and paramCnt
	 * counts the pairs; addParam and clearParams keep all three in step.
	 */
	public ArrayList names = new ArrayList();
	public ArrayList objs = new ArrayList();
	public int paramCnt = 0;
	/**
	 * Parsed query pairs, null until first needed and reset by setURLString; being transient, it
	 * is never written by writeExternal.
	 */
	private transient LinkedHashMap argmap;

	/**
	 * The protocol table has a fixed ten slots, and the static initializer puts "kwttp" in slot 0,
	 * so slot 0 is the default protocol and the one "local" maps to.
	 */
	static final int maxNumOfProtocol = 10;
	static int numOfProtocol = 0;
	static String[] protocolName = new String[maxNumOfProtocol];
	static {
		protocolName[numOfProtocol++] = "kwttp";
	}

	public KWTURL(){
		this("");
	}

	public KWTURL(String url) {
		setURLString(url);
	}

	public void setURLString(String url){
		this.url = url;
		protocolNo = analyzeURL(url);
		argmap = null;
	}

	/**
	 * Scans all ten slots, including unfilled null ones, which equals never matches; an unknown
	 * "local" falls back to 0 and any other unknown name gives -1.
	 */
	static int getProtocolNo(String protocol){
		int pno;
		for (pno=0; pno< protocolName.length; pno++){
			if(protocol.equals(protocolName[pno])){
				break;
			}
		}
		if(pno >= protocolName.length && "local".equals(protocol)){
			pno = 0;
		}
		return (pno < protocolName.length ? pno : -1);
	}

	/**
	 * add a protocol if necessary
	 * @param protocol -
	 * @return protocol No. , -1 if failed
	 **/
	public static int addProtocolName(String protocol){
		int p = getProtocolNo(protocol);
		if (p >= 0) {
			return p;
		}
		// Once all ten slots are taken, a new name cannot be added and -1 is returned.
		if(numOfProtocol < maxNumOfProtocol){
			protocolName[numOfProtocol] = protocol;
			return numOfProtocol++;
		}
		else{
			return -1;
		}
	}

	static String getProtocolName(int protocolNo){
		if (protocolNo < numOfProtocol){
			return protocolName[protocolNo];
		}
		else {
			return null;
		}
	}

	static int getNumOfProtocol(){
		return numOfProtocol;
	}

	public void setOneway(boolean flag){
		oneway = flag;
	}

	public boolean isOneway(){
		return oneway;
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	int analyzeURL(String url){
		int p=0, pno=0;

		protocol = protocolName[0];
		hostname = "apl";
		filename = "";
		args = "";

		// The query is cut off first, so a '/' or "://" inside the arguments cannot change the
		// host or file.
		int ip = url.indexOf('?');
		if(ip >= 0) {
			args = url.substring(ip + 1);
			url = url.substring(0, ip);
		}

		int len = url.length();
		int q = url.indexOf("://");
		if(q >= 0){
			protocol = url.substring(0, q);
			p = q + 3;
			if(p >= len){
				System.out.println("KWTServer: protocol '" + protocol + "' not followed by a hostname");
				return -1;
			}
			q = url.indexOf('/', p);
			// With no '/' after the host, everything after "://" is the host and the file stays
			// "".
			if (q >= 0){
				hostname = url.substring(p, q);
				p = q + 1;
				if(p < len){
					filename = url.substring(p);
				}
			}
			else{
				hostname = url.substring(p);
			}
		}
		else{
			filename = url;
		}

		//check protocol name
		for (pno=0; pno< protocolName.length; pno++){
		    if (protocol.equals(protocolName[pno])){
				break;
			}
		}
		url = protocol + "://" + hostname + "/" + filename;

		if(pno >= protocolName.length && "local".equals(protocol)){
			pno = 0;
		}
		return (pno < protocolName.length ? pno : -1);
	}

	public String getHost(){
		return hostname;
	}

	public String getPath(){
		return filename;
	}

	/**
	 *  for KWTManager cache name
	 * **/
	public String getCachePath(){
		// Flattens the host and path into one name, e.g. host "h" with file "a/b" gives "h__a_b".
		return hostname + "__" + filename.replace('/','_');
	}

	public String getProtocol(){
		return protocol;
	}

	public void set(String protocol, String host, String file){
		setURLString(protocol + "://" + host + "/" + file);
	}

	public int getProtocolNo(){
		return protocolNo;
	}

	public int getVersion(){
		return version;
	}

	/**
	 * versionFlag records that a version was set explicitly; writeExternal writes the version only
	 * when it is set.
	 */
	public void setVersion(int newVersion){
		versionFlag = true;
		version = newVersion;
	}

	public void addParam(String name, Serializable obj){
		names.add(name);
		objs.add(obj);
		paramCnt++;
	}

	public void clearParams(){
		names.clear();
		objs.clear();
		paramCnt = 0;
	}

	/**
	 * Returns a flat array key0, value0, key1, value1, and so on, in first-insertion order because
	 * argmap is a LinkedHashMap.
	 */
	public String[] getArgs(){
		if(argmap == null) analyzeArg();
		String[] pairs = new String[argmap.size() * 2];
		int idx = 0;
		for(Iterator it = argmap.entrySet().iterator(); it.hasNext(); ){
			Map.Entry e = (Map.Entry)it.next();
			pairs[idx++] = (String)e.getKey();
			pairs[idx++] = (String)e.getValue();
			
		}
		return pairs;
	}

	public String getArg(String name){
		if(argmap == null) analyzeArg();
		return (String)argmap.get(name);
	}

	/**
	 * Only the first '=' of a pair ends its key, so later ones stay in the value. '&' ends a pair
	 * only once a key is pending, and a backslash copies the next character literally. For
	 * example, "a=x\&y&b=2" gives a="x&y" and b="2". An empty value is kept in the middle
	 * ("a=&b=1" stores a=""), but a trailing empty value is dropped. A repeated key overwrites its
	 * value in place.
	 */
	private void analyzeArg(){
		argmap = new LinkedHashMap();
		if(RaldelinUtil.isNotEmpty(args)){
			String key = null;
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < args.length(); i++){
				char c = args.charAt(i);
				if(c == '=' && key == null){
					key = sb.toString();
					sb = new StringBuffer();
				}
				else if(c == '&' && key != null){
					String value = sb.toString();
					argmap.put(key, value);
					sb = new StringBuffer();
					key = null;
				}
				else if(c == '\\'){
					//skip escaped character
					i++;
					if(i < args.length()){
						sb.append(args.charAt(i));
					}
				}
				else{
					sb.append(c);
				}
			}
			String s = sb.toString();
			if(key != null && s.length() > 0){
				argmap.put(key, s);
			}
		}
	}

	/**
	 * Bounded by paramCnt rather than the list size, so any index at or past the count gives null.
	 */
	public String getNameAt(int index){
		if(index < paramCnt)
			return (String)names.get(index);
		else
			return null;
	}

	/**
	 * With duplicate names, the first matching pair wins.
	 */
	public Object getParameter(String name){
		for(int i = 0; i < paramCnt; i++){
			if(((String)names.get(i)).equals(name))
				return objs.get(i);
		}
		return null;
	}


	public String getURLString(){
		String urlStr = protocol + "://" + hostname + "/" + filename;
		if(args.length() > 0) urlStr += ("?" + args);
		return urlStr;
	}

	public String toString(){
		return getClass().getName() + "[" + paramString() + "]";
	}

	/**
	 * returns a string representation of this URL's state. This method is intended to be used only for debugging purposes, and the content and format of the returned string may vary between implementations.  The returned string may be empty but may not be null.
	 * @return A string representation of this URL's state.
	 */
	public String paramString(){
		StringBuffer buf = new StringBuffer();
		buf.append("url=").append(url);
		buf.append(",protocol=").append(protocol);
		buf.append(",protocolNo=").append(protocolNo);
		buf.append(",hostname=").append(hostname);
		buf.append(",filename=").append(filename);
		buf.append(",args=").append("'").append(args).append("'");
		buf.append(",target=").append(target);
		buf.append(",paramCnt=").append(paramCnt);
		buf.append(",versionFlag=").append(versionFlag);
		buf.append(",version=").append(version);
		buf.append(",names=").append(names);
		buf.append(",objs=").append(objs);

		return buf.toString();
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		readExternal(in, Externalizer.getDefault());
	}

	/**
	 * The flag byte carries the parameter count in its low six bits and the version flag in bit
	 * 0x40; the version int follows only when that bit is set. The url field is rebuilt without
	 * the query text.
	 */
	public void readExternal(ObjectInput in, Externalizer ex) throws IOException, ClassNotFoundException 
	{
		protocol = (String)ex.readObject(in);
		protocolNo = in.readShort();
		hostname = (String)ex.readObject(in);
		filename = (String)ex.readObject(in);
		args = (String)ex.readObject(in);
		target = (String)ex.readObject(in);
		int flag = in.readByte();
		paramCnt = flag & 0x3F;
		versionFlag = (flag & 0x40) != 0;
		if(versionFlag) {
			version = in.readInt();
		}
		names = new ArrayList(paramCnt);
		objs = new ArrayList(paramCnt);
		for(int i = 0; i < paramCnt; i++){
			names.add(ex.readObject(in));
			objs.add(ex.readObject(in));
		}
		url = protocol + "://" + hostname + "/" + filename;

		//sanity check
		if(protocolNo < 0) protocolNo = getProtocolNo(protocol);
	}
	
	public void writeExternal(ObjectOutput out) throws IOException
	{
		writeExternal(out, Externalizer.getDefault());
	}

	/**
	 * protocolNo is written as a short, and the parameter count shares one byte with the version
	 * flag, so the count must fit in six bits (0 to 63) to read back unchanged.
	 */
	public void writeExternal(ObjectOutput out, Externalizer ex) throws IOException 
	{
		ex.writeObject(protocol, out);
		out.writeShort(protocolNo);
		ex.writeObject(hostname, out);
		ex.writeObject(filename, out);
		ex.writeObject(args, out);
		ex.writeObject(target, out);
		int flag = paramCnt;
		// 1 << 6 is 0x40, the same bit that readExternal tests.
		if(versionFlag) flag = flag | (1 << 6);
		out.writeByte(flag);
		if(versionFlag) {
			out.writeInt(version);
		}
		for(int i = 0; i < paramCnt; i++){
			ex.writeObject(names.get(i), out);
			ex.writeObject(objs.get(i), out);
		}
	}	
}
