/*
 * Represents one IPv4 network as a prefix (the address shifted right by the host-bit count) plus a
 * flag, and tests addresses against it in the numeric form produced by convert(String). checkList
 * scans a list in order and returns the flag of the first matching entry, so earlier entries take
 * priority.
 */
package ga2.server.data;

public class IPNetmaskData {
	public static final byte DENY = 1, ALLOW = 2, REG_DENY = 4;
	byte flag;
	int mask;
	long maskedip;
	
	public IPNetmaskData(long ipnum, int netmask, byte flag){
		this.flag = flag;
		if(netmask != 0)
			mask = 32 - netmask;
		maskedip = ipnum >> mask;
	}
	
	public IPNetmaskData(long ipnum, int netmask, boolean allowed){
		flag = (allowed)? ALLOW : DENY;
		if(netmask != 0)	
			mask = 32 - netmask;
		maskedip = ipnum >> mask;
	}
	
	/**
		指定IPが登録されたデータに適合するか(INET_ATONで変換された状態)
		@param ipnum IPアドレス
		@return 適合した場合フラグ(定数), しない場合0
	*/
	public int check(long ipnum){
		long mip = ipnum >> mask;
		return (mip == maskedip)? flag : 0;
	}

	/**
		指定IPがリストに登録されたデータに適合するか(INET_ATONで変換された状態)
		@param list IPネットマスクリスト
		@param ipnum IPアドレス
		@return 適合した場合フラグ(定数), しない場合0
	*/
	public static int checkList(IPNetmaskData[] list, long ipnum){
		// A result of 0 means no entry matched.
		int result = 0;
		for(int i=0;i<list.length;i++){
			result = list[i].check(ipnum);
			if(result != 0) return result;
		}
		return 0;
	}
	
	/**
	指定IPアドレスをMySQLのINET_ATONで変換
	*/
	public static long convert(String addr){
		String[] parts = addr.split("\\.");
		long[] values = new long[4];
		for(int i=0;i<4;i++){
			values[i] = Integer.parseInt(parts[i]);
		}
		return values[0]<<24 | values[1]<<16 | values[2]<<8 | values[3];
	}
	
	/**
	指定IPアドレスをMySQLのINET_NTOAで変換
	*/
	public static String convert(long ipnum){
		int[] octets = new int[4];
		for(int i=0;i<4;i++){
			// Takes the bytes from most to least significant, inverting convert(String).
			octets[i] = (int)(ipnum >> ((3-i)*8) & 0xFF);
		}
		return octets[0]+"."+octets[1]+"."+octets[2]+"."+octets[3];
	}
	
	public String toString(){
		return "maskedip:"+maskedip+" mask:"+mask+" flag:"+flag;
	}
}
