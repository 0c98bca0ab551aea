/*
 * Builds a machine identifier as the MD5 of the network address, the disk info and the OS name and
 * version, and compares it with a fixed set of allowed values filled when the class loads. The
 * check runs only when the class was loaded by a KxrFile class loader. main prints the identifier,
 * or with the argument "check" runs the check and prints OK or the error message.
 */
package ga2.server;

import java.util.HashSet;

import raldelin.io.KxrFile;
import raldelin.util.RaldelinUtil;

public
class HWIDChecker
{
	/**
	 * Allowed identifiers, filled once in the static initializer.
	 */
	static HashSet arrowedhwid;
	
	static
	{
		arrowedhwid = new HashSet();		
		arrow( "`2;4AHQVMS`:bfUh0@Xic3" );
	}

	private
	static
	void arrow( String hwid )
	{ arrowedhwid.add( hwid ); }

	public
	static
	String getHWID()
	throws Exception
	{
		String macaddr = ServerMachineInfo.getEtherAddress();
		String hd = ServerMachineInfo.getHarddiskInfo();
		String os = ""+System.getProperty( "os.name" )+System.getProperty( "os.version" );
		// Concatenation order is part of the identifier; reordering the parts changes every hash.
		String hwid = RaldelinUtil.getMD5( macaddr+hd+os );
		hwid.replace( '\\', '/' );
		return hwid;
	}

	public
	static
	void checkHWID()
	throws Exception
	{
		ClassLoader cl = HWIDChecker.class.getClassLoader();
		// Under any other class loader the check is skipped and nothing is thrown.
		if( !( cl instanceof KxrFile ) )
		{
			System.out.println( "no need to perform checkHWID(). classloader="+cl );
			return;
		}
		String hwid;
		try
		{
			// Any failure while reading machine details becomes one Exception carrying the cause's
			// text.
			hwid = getHWID();
			System.out.println( "Checking HWID : "+hwid );
		}
		catch( Exception ex )
		{ throw new Exception( "checkHWID error : cound not find hwid. "+ex ); }

		// Requires an exact string match with an allowed entry.
		if( !arrowedhwid.contains( hwid ) )
			throw new Exception( "checkHWID error : hwid["+hwid+"] is not arrowed." );
	}

	public
	static
	void main( String[] args ) throws Exception
	{
		if( args.length > 0 && args[0].equals("check") )
		{
			try
			{
				checkHWID();
				System.out.println( "OK" );
			}
			catch( Exception ex )
			{ System.out.println( ex.getMessage() ); }
		}
		else
		{
			System.out.println( "Display HWID..." );
			System.out.println( getHWID() ); 
		}
	}
}
