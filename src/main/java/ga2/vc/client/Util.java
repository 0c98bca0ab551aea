/*
 * Converts IPv4 addresses between dotted strings, byte arrays and a packed int that holds the
 * first octet in its lowest byte.
 */
package ga2.vc.client;

public class Util {

    public static int convertIPString(String ipstr) {
	if (ipstr == null)
	    return 0;

	try {
	    String leftStr = ipstr;

	    int[] ip = new int[4];
	    for (int i = 0; i < 4; i++) {

		if (i < 3) {
		    int pos = leftStr.indexOf(".");
		    if (pos < 0) {
			return 0;
		    }
		    String str0 = leftStr.substring(0, pos);
		    String str1 = leftStr.substring(pos + 1, leftStr.length());
		    ip[i] = Integer.parseInt(str0);
		    leftStr = str1;
		} else {
		    ip[i] = Integer.parseInt(leftStr);
		}
	    }
	    int ret = ip[3] << 24 | ip[2] << 16 | ip[1] << 8 | ip[0];

	    return ret;
	} catch (NumberFormatException e) {
	    return 0;
	}
    }

    public static int convertIP(byte[] addr) {
	// & 0xFF stops sign extension, so the byte -64 contributes 192.
	int ret = (((addr[3] & 0xFF) << 24) | ((addr[2] & 0xFF) << 16) | ((addr[1] & 0xFF) << 8) | (addr[0] & 0xFF));
	return ret;
    }

    public static String convertIPToString(int ip) {
	int ip0 = ip & 0x000000FF;
	int ip1 = (ip >> 8) & 0x000000FF;
	int ip2 = (ip >> 16) & 0x000000FF;
	int ip3 = (ip >> 24) & 0x000000FF;

	return "" + ip0 + "." + ip1 + "." + ip2 + "." + ip3;
    }

}
