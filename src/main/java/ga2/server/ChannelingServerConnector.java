/*
 * Reports player events to an external channeling API by issuing one HTTP GET whose query carries
 * the encoded user id, the event name and value, and the configured game id. The base URL and game
 * id come from ServerSetting.apiParam; without either, nothing is sent and false is returned. Only
 * completion of the request matters: the response code is read to finish the exchange, and its
 * value and body are ignored.
 */
package ga2.server;

import ga2.server.data.ServerSetting;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** 特定のイベントが発生した時, チャネリングAPIサーバーのURLへ接続するだけのClass.
 */
public class ChannelingServerConnector {
	public static final int EVENT_TUTORIAL=1,
		EVENT_LOGIN=2,
		EVENT_RANKUP=3;
	public boolean sendEvent(String uid, int eid){
		// -1 marks "no argument", which only the rank-up event rejects.
		return sendEvent(uid, eid, -1);
	}
	/** @param uid チャネリングAPIサーバーに登録されている方のユーザ名
	 */
	public boolean sendEvent(String uid, int eid, int arg){
		ServerSetting ss = ServerSetting.getSetting();
		if(ss.apiParam.get("apiIdcURL") == null ||
				ss.apiParam.get("apiIdcGameID") == null
				){
			return false;
		}
		String idcurl = (String)ss.apiParam.get("apiIdcURL"),
			gameid = (String)ss.apiParam.get("apiIdcGameID");
		String url = "";
		try{
			// The text starting with "uid=" is appended directly, so the configured URL must
			// already end where a query parameter can begin, for example after "?". The uid is
			// form-encoded, so a space becomes "+".
			url = idcurl + "uid=" + java.net.URLEncoder.encode(uid, "utf-8");
		}catch(Exception e){
			System.out.println("ChannelingServerConnector encodeError uid:"+uid+" eid:"+eid+" arg:"+arg);
			return false;
		}
		switch(eid){
		case EVENT_TUTORIAL:
			url += "&name=TUTORIAL&value=FINISHED&id=" + gameid ;
			break;
		case EVENT_LOGIN:
			url += "&name=LOGIN&value=TRUE&id=" + gameid ;
			break;
		case EVENT_RANKUP:
			// A rank-up carries the new level in arg and cannot be sent without it.
			if(arg == -1){
				System.out.println("ChannelingServerConnector sendRankUpEventError lv:-1");
				return false;
			}
			String rank = String.valueOf(arg);
			url += "&name=LEVEL&value=" + rank + "&id=" + gameid;
			break;
		default:
			System.out.println("ChannelingServerConnector sendEventError NotFoundEventID:"+eid);
			return false;
		}
		System.out.println("ChannelingServerConnector url:"+url);
		try{
			URL requrl = new URL(url);
			HttpURLConnection connection = null;

			// true means the request was sent and a response code was received.
			connection = (HttpURLConnection) requrl.openConnection();
			connection.setRequestMethod("GET");
			connection.connect();
			try{
				connection.getResponseCode();
			}finally{
				connection.disconnect();
			}
			return true;
		}catch(Exception e){
			System.out.println("ChannelingServerConnector sendEventError:"+e);
			return false;
		}
	}
}
