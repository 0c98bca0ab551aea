/*
 * Buffers WeeklyRanking score additions and sends them to the ranking database as one
 * "accumprogress" batch. A send happens once 30 or more are buffered, or when flushAccumulations
 * is called. The batch is copied and cleared under the buffer's lock and sent outside it.
 */
package ga2.server;

import ga2.data.net.WeeklyRanking;
import ga2.setting.GameSetting;

import java.util.ArrayList;

//ランキング加算データを蓄えて、たまってから保存する。
public class RankingStorage{
    ChannelServerProcess proc;

	RankingStorage(ChannelServerProcess process){
        proc=process;
	}

    ArrayList accums=new ArrayList();

	public void accumProgress(int uid,byte type,int sc){
        WeeklyRanking wr=new WeeklyRanking(type,uid);
        wr.score=sc;
        accumProgress(wr);
    }
	public void accumProgress(WeeklyRanking wr){
		int s=0;
		synchronized(accums){
			accums.add(wr);
			s=accums.size();
		}
        // Size is read under the lock, but flushing happens outside it, so a concurrent flush may
        // leave this one with nothing to send.
        if(s>=30)flushAccumulations();
    }

	public void flushAccumulations(){
		WeeklyRanking[] a;
		synchronized(accums){
			if(accums.size()==0)return;
			a=(WeeklyRanking[])accums.toArray(new WeeklyRanking[accums.size()]);
			accums.clear();
		}
		try{
			GameSetting.getSetting().println("flushAccumulations..."+a);
			proc.getRankingDatabaseConnector().onewayCommand(null,"accumprogress",a);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
