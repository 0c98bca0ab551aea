/*
 * Exercises UPnPManager once: it gets the device, maps port 23456 to 23456, prints the result code
 * and the mapping entry, then releases the device and exits.
 */
package ga2.vc.test;

import ga2.vc.client.UPnPManager;

public class UPnPTest {

	public static void main(String[] args) throws Exception {
	
		UPnPManager manager = new UPnPManager();
		
		// デバイスを取得する
		manager.start();
		
		// ポートを設定する
		int ret = manager.setPortMapping(23456, 23456);
		System.out.println("ret=" + ret);

		// 設定したポートの情報を取得する
		UPnPManager.PortMappingEntry entry = manager.getPortMappingEntry(23456);
		System.out.println("entry=" + entry);
		
		// デバイスを解放する
		manager.end();
		
		System.exit(0);
	}
}
