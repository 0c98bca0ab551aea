/*
 * Calls an external registration/login web API that answers in JSON. The first constructor call
 * builds a query string from every apiParam entry whose key does not start with "api" and caches
 * it in a static field. certifyByEmail and authByEmail each pick an endpoint value from apiParam
 * and pass it to accessAPI. accessAPI appends the cached string plus email and password, fetches
 * the URL and maps the reply to GameRegisterData.
 */
package ga2.server;

import ga2.server.data.GameRegisterData;
import ga2.server.data.ServerSetting;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import raldelin.util.RaldelinUtil;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GameRegisterServerConnector {
	
	//GETパラメータ
	static private String game_param = "";
	
	/**
	 * GETパラメータ設定処理付きコンストラクタ
	 */
	public GameRegisterServerConnector(){
		//既にパラメータが有る場合はその処理を通さない
		if(RaldelinUtil.isNotEmpty(game_param))
			return;
		
        ServerSetting serverSetting = ServerSetting.getSetting();
		
		//URLに渡すパラメータを抽出
        //→api、から始まるパラメータは除外
        try{
            String param = "";
            for(Iterator it = serverSetting.apiParam.entrySet().iterator();it.hasNext();){
            	Map.Entry entry = (Map.Entry)it.next();
            	String key_game = (String)entry.getKey();
            	// An indexOf of 0 means the key begins with "api", as apiURL, apiRegist and
            	// apiLogin do.
            	if(key_game.indexOf("api") == 0)
            		continue;
            	
            	String value_game = (String)entry.getValue();
            	if(RaldelinUtil.isNotEmpty(param))
            		param += "&";
            	// Only values are URL-encoded. For example, entries game=ga2 and ver="1 0" give
            	// "game=ga2&ver=1+0", in the map's iteration order.
            	param += key_game +  "=" + URLEncoder.encode(value_game, "utf-8");
            }
            // Assigned only after the loop finishes. On an exception it stays empty, so the next
            // constructor call tries again.
            game_param = param;
        }catch(Exception e){
        	System.out.println("GameRegisterServerConnector:" + e);
        }
	}
	
	/**
	 * API実行 　※呼び出し共通部分
	 * @param api
	 * @param email
	 * @param password
	 */
	private GameRegisterData accessAPI(String api, String email, String password){
		ObjectMapper parser = new ObjectMapper();
        GameRegisterData data = null;
		try{
		    // The api value goes directly before game_param with no separator added; the URL is
		    // apiURL + api + game_param + "&email=…&password=…".
		    String params_game = api + game_param + "&"; 
		    
			params_game += "email=" + URLEncoder.encode(email, "utf-8")
				+ "&password=" + URLEncoder.encode(password, "utf-8");
			URL url = new URL(ServerSetting.getSetting().apiParam.get("apiURL") + params_game);
			// readValue opens the URL and parses the JSON body. Any failure is printed and returns
			// null, so callers must check for null.
			data = parser.readValue(url, GameRegisterData.class);
		}catch(Exception e){
            System.out.println("accessAPI:" + e);
		}
		return data;
	}
	
	/**
	 * ユーザー登録
	 * @param email
	 * @param password
	 */
	public GameRegisterData certifyByEmail(String email, String password){
		// The endpoint comes from the apiRegist entry.
		return accessAPI((String)ServerSetting.getSetting().apiParam.get("apiRegist"), email, password);
	}

    /**
     * ユーザー認証
     * @param email
     * @param password
     */
    public GameRegisterData authByEmail(String email, String password){
        // The endpoint comes from the apiLogin entry.
        return accessAPI((String)ServerSetting.getSetting().apiParam.get("apiLogin"), email, password);
    }
	
}
