/*
 * Buffers user and purchase log records in memory and sends them in batches through the process's
 * log database connector. A user record whose item text is 100 characters or more is split into
 * several records at a separator. flush empties both buffers under their own locks and sends each
 * batch as a one-way command; when the connector is null the emptied records are not sent.
 */
package ga2.server;

import ga2.data.net.PurchaseLog;
import ga2.data.net.UserLog;

import java.util.ArrayList;
import java.util.List;

public
class LogStorage
{
	ChannelServerProcess proc;
	ArrayList userlog;
	ArrayList purchaselog;

	/*package*/
	LogStorage( ChannelServerProcess proc )
	{
		this.userlog = new ArrayList();
		this.purchaselog = new ArrayList();
		this.proc = proc;
	}

	public
	void writeUserLog( UserLog log )
	{
		String items = log.items;
		String next = null;
		// The first piece ends at the split index and the rest goes into a copy of the record.
		if( items != null && items.length() >= 100 )
		{
			int i = split( items );	
			log.items = items.substring( 0, i );
			next = items.substring( i, items.length() );
		}
		synchronized( userlog )
		{ userlog.add(log); }
		if( next != null )
		{
			// The clone keeps the other fields; the recursion repeats until the remaining text is
			// under 100 characters.
			UserLog ul = (UserLog)log.clone();
			ul.items = next;
			writeUserLog( ul );
		}
	}

	private
	int split( String text )
	{
		int i;
		// Only the first 99 characters are searched, for the last 'L', then '+', '-', '(' and '[';
		// index 0 is rejected so no piece is empty, e.g. '+' at 40 with no 'L' gives a
		// 40-character first piece, and with no separator it cuts at 99.
		i = text.substring(0,99).lastIndexOf( 'L' );
		if( i > 0 ) return i;
		i = text.substring(0,99).lastIndexOf( '+' );
		if( i > 0 ) return i;
		i = text.substring(0,99).lastIndexOf( '-' );
		if( i > 0 ) return i;
		i = text.substring(0,99).lastIndexOf( '(' );
		if( i > 0 ) return i;
		i = text.substring(0,99).lastIndexOf( '[' );
		if( i > 0 ) return i;
		return 99;
	}

	public
	void writeUserLog( List<UserLog> log )
	{
		// This list form adds records as given, with no splitting.
		synchronized( userlog )
		{ userlog.addAll(log); }
	}

	public
	void writePurchaseLogs( PurchaseLog[] plog )
	{
		synchronized( purchaselog )
		{
			for( int i=0; i<plog.length; ++i )
				purchaselog.add(plog[i]);
		}
	}

	public
	void flush()
	{
		UserLog[] ulog = null;
		synchronized( userlog )
		{
			if( userlog.size() > 0 )
			{
				ulog = (UserLog[])userlog.toArray( new UserLog[userlog.size()] );
				userlog.clear();
			}
		}

		PurchaseLog[] plog = null;
		synchronized( purchaselog )
		{
			if( purchaselog.size() > 0 )
			{
				plog = (PurchaseLog[])purchaselog.toArray( new PurchaseLog[ purchaselog.size() ] );
				purchaselog.clear();
			}
		}

		// The buffers were already cleared above, so with no connector these batches are not sent.
		if( proc.logdbcon != null )
		{
			try
			{
				if( ulog != null )
					proc.logdbcon.onewayCommand( null, "userlog", ulog );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				System.err.println( "LogStorage.flush() caused exception... " );
			}
			// A separate try so the purchase batch is still sent after the user batch fails.
			try
			{
				if( plog != null )
					proc.logdbcon.onewayCommand( null, "purchaselog", plog );
			}
			catch( Exception ex )
			{
				ex.printStackTrace();
				System.err.println( "LogStorage.flush() caused exception... " );
			}
		}
	}
}
