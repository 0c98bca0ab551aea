/*
 * Wraps a native "radio" library behind one shared receiver instance, whose native methods do the
 * work. The Java code converts dotted IPv4 strings to packed ints for setServer. The STATE_
 * constants number connection states from 0 to 5.
 */
package radio;

public class RadioReceiver{
	private static RadioReceiver radio;
	static{
		System.loadLibrary("radio");
		radio = new RadioReceiver();
	}
	public static RadioReceiver getInstance(){
		return radio;
	}
	
	native public boolean init(int screenPtr);
	native public void resetScreenPtr(int screenPtr);
	native public void setServer(int[] ip, int[] port, String uid);
	public void setServer(String[] ipstr, int[] port, String uid){
		// Arrays of different lengths are ignored silently and the native setServer is not called.
		if(ipstr.length != port.length){
			return;
		}
		int[] ip = new int[ipstr.length];
		for(int i=0; i<ipstr.length; i++){
			ip[i] = convertIPString(ipstr[i]);
		}
		setServer(ip, port, uid);
	}
	public void setServer(int ip, int port, String uid){
		setServer(new int[]{ip}, new int[]{port}, uid);
	}
	native public boolean start();
	native public boolean stop();
	native public void release();
	native public void setSettingValues(int[] values);
	native public void getConnectionState(int[] state);
	native public int debugCtrl(int cmd, int arg);
	
	public static final int STATE_INIT         = 0;
	public static final int STATE_GREETING     = 1;
	public static final int STATE_CONNECTED    = 2;
	public static final int STATE_DISCONNECTING= 3;
	public static final int STATE_RETRYING     = 4;
	public static final int STATE_STOPPED      = 5;
	
	/**
	 * Returns 0 for null, for fewer than three dots, or for any part that is not an integer,
	 * including an extra dot such as "1.2.3.4.5", which leaves "4.5" for the last part.
	 */
	public static int convertIPString(String ipstr){
		if(ipstr == null){
			return 0;
		}
		try{
			String leftStr = ipstr;
			int ret;
			int[] ip = new int[4];
			for(int i=0; i<4; i++){
				if(i < 3){
					int pos = leftStr.indexOf(".");
					if(pos < 0){
						return 0;
					}
					String str0 = leftStr.substring(0, pos);
					String str1 = leftStr.substring(pos+1, leftStr.length());
					ip[i] = Integer.parseInt(str0);
					leftStr = str1;
				}else{		//last time
					ip[i] = Integer.parseInt(leftStr);
				}
			}
			//[0](4th) [1](3rd) [2](2nd) [3](1st)
			ret = (ip[3]<<24)|(ip[2]<<16)|(ip[1]<<8)|ip[0];
			return ret;
		}catch(NumberFormatException e){
			return 0;
		}
	}
}
