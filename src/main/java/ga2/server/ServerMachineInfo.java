/*
 * Gathers machine identity strings by running operating-system commands and parsing their text
 * output: a network hardware address from getmac or ifconfig, and a disk figure from dir or df.
 * The two OS-name dispatchers pick the Windows or Unix variant and return null for any other OS
 * name. main checks the df line pattern and split against a fixed sample line.
 */
package ga2.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ServerMachineInfo{
	public static void main(String[] args) throws Exception{
		// Prints whether the sample matches and each field after splitting on runs of spaces;
		// getHarddiskInfoUnix sums field 1.
		String reg="[\\S]* +[0-9]+ +[0-9]+ +[0-9]+.*";
		String spreg=" +";
		String s="tmpfs                 129031       1  129030    1% /dev/shm";
		System.out.println(reg);
		System.out.println(s);
		System.out.println(s.matches(reg));
		String[] sp = s.split(spreg,10);
		for(int l=0;l<sp.length;l++){
			System.out.println(l+" "+sp[l]);
		}
	}

	public static String getEtherAddress() throws Exception{
		String os=System.getProperty("os.name");
		if(os.startsWith("Windows")){
			return getEtherAddressWin32();
		}else if(os.startsWith("SunOS")||os.startsWith("Solaris")){
			return getEtherAddressUnix();
		}else if(os.startsWith("Linux")){
			return getEtherAddressUnix();
		}else if(os.startsWith("Mac OS X")){
		}
		return null;
	}

	public static String getEtherAddressWin32() throws Exception{
		Process p = Runtime.getRuntime().exec("getmac");
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String s=null;
		while((s=br.readLine())!=null){
			// Takes the first line whose first '-' is at index 2 and keeps it up to three
			// characters after its last '-'. For "AA-BB-CC-DD-EE-FF   rest" the last '-' is at 14,
			// so the result is "AA-BB-CC-DD-EE-FF".
			if(s.indexOf('-')==2){
				return s.substring(0,s.lastIndexOf('-')+3);
			}
		}
		return null;
	}

	public static String getEtherAddressUnix() throws Exception{
		Process p = Runtime.getRuntime().exec("/sbin/ifconfig -a");
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String s=null;
		try{
		while((s=br.readLine())!=null){
			// Returns the trimmed rest of the first line holding "HWaddr " or "ether ". The
			// finally block closes the reader and destroys the process on both return paths.
			if(s.indexOf("HWaddr ")>=0){
				return s.substring(s.indexOf("HWaddr ")+7).trim();
			}else if(s.indexOf("ether ")>=0){
				return s.substring(s.indexOf("ether ")+6).trim();
			}
		}
		}finally{
			br.close();
			p.destroy();
		}
		return null;
	}

	public static String getHarddiskInfo() throws Exception{
		String os=System.getProperty("os.name");
		if(os.startsWith("Windows")){
			return getHarddiskInfoWin32();
		}else if(os.startsWith("SunOS")||os.startsWith("Solaris")){
			return getHarddiskInfoUnix();
		}else if(os.startsWith("Linux")){
			return getHarddiskInfoUnix();
		}else if(os.startsWith("Mac OS X")){
		}
		return null;
	}
	
	public static String getHarddiskInfoWin32() throws Exception{
		// dir の出力の先頭2行を連結して返す
		Process p = Runtime.getRuntime().exec("cmd.exe /c dir");
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// With fewer than two output lines, readLine yields null, and string concatenation appends
		// the text "null".
		String s=""; for(int l=0;l<2;l++){
			s+=br.readLine();
		}
		br.close();
		p.destroy();
		return s;
	}

	public static String getHarddiskInfoUnix() throws Exception{
		Process p = Runtime.getRuntime().exec("df -a");
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String s=null;
		int amount=0;
		// Counts only lines with a name followed by three numbers, and sums the second field; the
		// sample line in main adds 129031. Returns "0" when no line matches.
		String reg="[\\S]* +[0-9]+ +[0-9]+ +[0-9]+.*";
		String spreg=" +";
		while((s=br.readLine())!=null){
			if(!s.matches(reg)){
				continue;
			}
			String[] sp = s.split(spreg,10);
			// 数値に変換できない値は例外を拾って読み飛ばす
			try{
				amount+=Integer.parseInt(sp[1]);
			}catch(Exception ex){
				System.out.println("hdinfo parse err? "+ex+" "+sp[1]);
			}
		}
		return Integer.toString(amount);
	}
}
