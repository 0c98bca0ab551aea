/*
 * Caches guild records by an int key and asks the database connector from the owning process for
 * any keys the cache lacks. Lookups read the cache under its own lock, then send a single "get"
 * command for all missed keys; records that come back from that command are returned but not put
 * in the cache. Operations wait in a queue until flushOperations sends them as one "op" batch and
 * caches whatever records come back, while operateNow sends one operation at once through
 * "op_get". A guild battle bulletin object is also held, with an expiry three hours after it was
 * set.
 */
package ga2.server;

import ga2.data.GuildData;
import ga2.data.GuildInfo;

import java.util.ArrayList;

import raldelin.util.Inttable;

public
class GuildDataStorage
{
	/**
	 * Owner that supplies the guild database connector for every database call.
	 */
	ChannelServerProcess proc;
	/**
	 * Cache keyed by GuildData id; every read and write synchronizes on this table.
	 */
	Inttable gdtable;
	/**
	 * Queued GuildData.Operation objects waiting for flushOperations; guarded by its own monitor.
	 */
	ArrayList ops;
	/*package*/int guildbattleprogress_updatetime;
	/*package*/Object[] guildbattleprogress;

	/*package*/
	GuildDataStorage( ChannelServerProcess proc )
	{
		this.proc = proc;
		this.gdtable = new Inttable();
		this.ops = new ArrayList();
	}

/**
	@param gidhash 受取に用いるgidのhashcode
	@return 対象のGuildData、対象のいない場合null
  */
	public
	GuildData getGuildData( int gidhash )
	{ return getGuildData( gidhash, false ); }

	public
	GuildData getGuildData( int gidhash, boolean cacheonly )
	{
		// Wraps the key in a one-element array; an empty result means the record was in neither
		// the cache nor the database.
		GuildData[] gd = getGuildData( new int[]{gidhash},cacheonly );
		if( gd==null || gd.length==0 ) return null;
		else return gd[0];
	}

	public
	GuildInfo[] getGuildInfo( int[] gidhash )
	{
		// Returns null rather than an empty array when nothing is found, and the order follows the
		// array version, so cached hits come before database hits.
		GuildData[] gd = getGuildData( gidhash, false );
		if( gd==null || gd.length==0 ) return null;
		GuildInfo[] gi = new GuildInfo[ gd.length ];
		for( int i=0; i<gd.length; ++i )
			gi[i] = gd[i].toGuildInfo();
		return gi;
	}

/**
	順序は保証されていません。
	@param gidhash 受取に用いるgidのhashcode
	@return 成功を含め、対象となったGuildData。無い場合はnullを含まない配列を返します。
  */
	public
	GuildData[] getGuildData( int[] gidhash, boolean cacheonly )
	{
		ArrayList found = new ArrayList( gidhash.length );
		// Sized to the whole input so one pass can record every miss; it is trimmed to missnum
		// entries before the database call.
		int[] miss = new int[gidhash.length];
		int missnum = 0;
		synchronized( gdtable )
		{
			for( int i=0; i<gidhash.length; ++i )
			{
				GuildData gd = (GuildData)gdtable.get(gidhash[i]);
				if( gd == null )
					miss[ missnum++ ] = gidhash[i];
				else
					found.add( gd );
			}
		}
		// With cacheonly set, misses are left out without a database call, e.g. keys {5,9} with
		// only 5 cached give a one-element array.
		if( missnum != 0  && !cacheonly )
		{
			// miss に検索できなかった分が残っている。DBに問い合わせ
			try
			{
				int[] old = miss;
				miss = new int[missnum];
				System.arraycopy( old, 0, miss, 0, missnum );

				// Null slots in the database reply are skipped; if the command throws, the trace
				// is printed and the cached hits are still returned.
				GuildData[] dbgd = (GuildData[])proc.getGuildDatabaseConnector().command( "get",miss );
				for( int i=0; i<dbgd.length; ++i )
				{
					if( dbgd[i] != null )
						found.add( dbgd[i] );
				}
			}
			catch( Exception ex ) { ex.printStackTrace(); }
			return (GuildData[])found.toArray( new GuildData[found.size()] );
		}
		else
			return (GuildData[])found.toArray( new GuildData[found.size()] );
	}

/**
	ギルド操作でロードしたGuildDataをキャッシュに登録させます。こんなメソッドはこのパッケージでしか使われないので、
	パッケージプライベートです。
  */
	/*package*/
	void putGuildData( GuildData gd )
	{
		// Replaces any entry that has the same id.
		synchronized( gdtable )
		{ gdtable.put( gd.id, gd ); }
	}

	public
	void addOperation( GuildData.Operation op )
	{
		synchronized( ops )
		{ ops.add(op); }
	}

	public
	void flushOperations()
	{
		GuildData.Operation[] op;
		// Copies and clears the queue under the lock so addOperation callers are not held up
		// during the database call; operations added afterwards wait for the next flush.
		synchronized( ops )
		{
			if( ops.size() == 0 ) return;
			op = (GuildData.Operation[])ops.toArray( new GuildData.Operation[ops.size()] );
			ops.clear();
		}
		try
		{
			// The batch has already left the queue, so an exception here is only printed.
			GuildData[] d = (GuildData[])proc.getGuildDatabaseConnector().command( "op", op );
			if( d != null )
			{
				synchronized( gdtable )
				{
					for( int i=0; i<d.length; ++i )
						if( d[i] != null )
							gdtable.put( d[i].id, d[i] );
				}
			}
		}
		catch( Exception ex ) { ex.printStackTrace(); }
	}

	public
	GuildData operateNow( GuildData.Operation op )
	throws Exception
	{
		// Unlike flushOperations, exceptions reach the caller, and only a non-null result is
		// cached.
		GuildData gd = (GuildData)proc.getGuildDatabaseConnector().command( "op_get", op );
		if( gd != null )
			putGuildData( gd );
		return gd;
	}

	public
	boolean oldGuildBattleBulletinInfo()
	{
		// The expiry is in whole seconds; it starts at 0, so this returns true until the first
		// set.
		if( guildbattleprogress_updatetime < System.currentTimeMillis()/1000 )
			return true;
		else
			return false;
	}

	public
	void setGuildBattleBulletinInfo( Object o )
	{
		// Non-array arguments are ignored, so the old data and expiry stay in place.
		if( o instanceof Object[] )
		{
			guildbattleprogress = (Object[])o;
			// Current time plus 3 hours (10,800,000 ms), converted to seconds; e.g.
			// 1,000,000,000,000 ms gives 1,000,010,800.
			guildbattleprogress_updatetime = (int)((System.currentTimeMillis()+3*60*60*1000)/1000);
		}
	}

	public
	Object getGuildBattleBulletinInfo()
	{ return guildbattleprogress; }
}
