/*
 * Client transceiver that, once dyncode is set, sends through sendGPK instead of the parent's
 * send.
 */
package ga2.client;

import java.io.IOException;
import java.io.OutputStream;

import raldelin.net.Terminal;

public class TerminalTranseiverSDOAClient extends Terminal.TerminalTranseiverSDOA
{
	public TerminalTranseiverSDOAClient(Terminal t)
	{
		super(t);
	}
	
	volatile byte[] dyncode;
	
	public void send(Object o,Object src,int ch,OutputStream out) throws IOException
	{
		if(dyncode != null) {
			sendGPK(o, src, ch, out);
			return;
		}
		super.send(o, src, ch, out);
	}
	

	void decodeGPK(byte[] data)
	{
		// GPK decoding and encoding delegate to SDOAClient over the whole array.
		SDOAClient.decodeGPK(data, 0, data.length);
	}
	void encodeGPK(byte[] data)
	{
		SDOAClient.encodeGPK(data, 0, data.length);
	}
}
