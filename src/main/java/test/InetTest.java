/*
 * Prints the local host address and every address that the name localhost resolves to.
 */
package test;

import java.net.InetAddress;
import java.util.Arrays;

public class InetTest{
	public static void main(String arg[])throws Exception{
		System.out.println(InetAddress.getLocalHost());
		System.out.println(Arrays.asList(InetAddress.getAllByName("localhost")));
	}
}
