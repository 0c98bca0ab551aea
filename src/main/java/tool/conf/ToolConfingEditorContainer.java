/*
 * Holds static, editable copies of the game's accessory data. Init_CloneFileReader reads the
 * accessory file, deep-clones the setting's accessories, builds one AccsPartsData per part that
 * passes accsCheckMatrix and fills exAccsMap with the clones by index. The other methods read,
 * replace, clear and count map entries and look up or replace part records by accessory and part
 * ID. Init_CloneFileReader must run before Get_AccsParts or Set_AccsParts, which read AccsPart.
 */
package tool.conf;

import ga2.data.AccessoryData;
import ga2.setting.GameSetting;

import java.util.LinkedHashMap;
import java.util.Map;

import raldelin.util.RaldelinUtil;

public class ToolConfingEditorContainer {

	private static Map exAccsMap = new LinkedHashMap();
	static AccessoryData[] AccsData = null;
	static AccsPartsData[] AccsPart = null;
	static AccsPartsData AS = null;

	/**
	 * Per-part record keyed by accessory ID and part ID; every field starts at zero.
	 */
	static class AccsPartsData{
		float[] translate;
		float[] hpb;
		float scale;
		int accsID;
		int PartID;
		AccsPartsData(){
			translate = new float[]{0f, 0f, 0f};
			hpb = new float[]{0f, 0f, 0f};
			scale = 0f;
			accsID = 0;
			PartID = 0;
		}
	}

    public static boolean Init_CloneFileReader (){
		int PartsDataMax = 0;
    	try{
    		//アクセサリデータの初期化
    		ToolConfingEditorFileManager.accsFileReader();
    		AccsData = (AccessoryData[])RaldelinUtil.deepClone(GameSetting.getSetting().accs);
    		for (int i=0; i<AccsData.length; i++){
    			if (AccsData[i] != null){
    				for (int j=0; j<AccsData[i].parts.length; j++){
    					if (AccsData[i].parts[j] != null && ToolConfingEditorFileManager.accsCheckMatrix(i, j, AccsData[i].parts[j], false) == true){
							PartsDataMax++;
    					}
    				}
    			}
    		}
    		// Sized by the first pass. The second pass repeats the same test and puts each match
    		// in the first free slot, so the slots follow accessory order and then part order.
    		AccsPart = new AccsPartsData[PartsDataMax];
    		for (int i=0; i<AccsData.length; i++){
    			if (AccsData[i] != null){
    				for (int j=0; j<AccsData[i].parts.length; j++){
    					if (AccsData[i].parts[j] != null && ToolConfingEditorFileManager.accsCheckMatrix(i, j, AccsData[i].parts[j], false) == true){
    								for(int k=0; k<AccsPart.length; k++){
        								if (AccsPart[k] == null){
        									AccsPart[k] = new AccsPartsData();
        									AccsPart[k].accsID = i;
        									AccsPart[k].PartID = j;
        									break;
        								}
    								}
    					ToolConfingEditorFileManager.accsCheckMatrix(i, j, AccsData[i].parts[j], true);
    					}
    				}
    			}
    		}
    	}catch(Exception e){
    		// Any exception ends initialisation with false before exAccsMap is filled.
    		System.out.println("アクセサリデータコピー失敗"+e);
    		return false;
    	}

    	Init_AccessoryData(AccsData);

		return true;
    }
    static void Init_AccessoryData(AccessoryData[] accsdata){
    	ToolConfingEditorContainer exClass = new ToolConfingEditorContainer();
    	exClass.accsFeature(accsdata);
    }

    void accsFeature(AccessoryData accsdata[]){
    	final int len = accsdata.length;
    	for(int i=0; i<len; i++){
		// Maps each index to its clone, null slots included, so the map size equals the array
		// length. Keys left from an earlier, longer array are not removed.
		exAccsMap.put(i, accsdata[i]);
		}
    }

	//-----------------アクセサリ----------------

	//アクセサリデータを指定IDの配列で呼び出す
	public static AccessoryData Call_AccsDate(int ID){
		return (AccessoryData)exAccsMap.get(ID);
	}

	//アクセサリデータの要素数取得
	public static int AccsDataSize(){
		return exAccsMap.size();
	}

	//アクセサリデータの変更
	public static boolean Create_AccsData(int ID, AccessoryData Data){
		exAccsMap.put(ID, Data);
		return true;
	}

	//アクセサリデータの削除
	public static boolean Delete_AccsData(int ID){
		// The key stays with a null value, as accsFeature keeps empty slots, so the callers' loops
		// over keys 0 to size-1 still reach every accessory.
		exAccsMap.put(ID, null);
		return true;
	}

	public static int ture_AccsData(){
		// Counts non-null values for keys 0 to size-1; with five slots and one deleted, it returns
		// 4.
		int nCnt = 0;
		for (int i=0; i<AccsDataSize(); i++){
			if (Call_AccsDate(i)!= null){
				nCnt++;
			}
		}
		return nCnt;
	}

	public static AccsPartsData Get_AccsParts(int accsID, int PartID){
		// Returns the stored record itself, so a caller's changes affect it, or a new zeroed
		// record when no entry matches.
		AccsPartsData ReturnObject = new AccsPartsData();
		int AccsPartID=-1;
		for (int i=0; i<AccsPart.length; i++){
			if (AccsPart[i] != null && AccsPart[i].accsID == accsID && AccsPart[i].PartID==PartID){
				AccsPartID = i;
				break;
			}
		}
		if (AccsPartID >= 0){
			ReturnObject = AccsPart[AccsPartID];
		}

		return ReturnObject;
	}
	public static boolean Set_AccsParts(int accsID, int PartID, AccsPartsData APData){
		// Only replaces an existing accessory and part pair; an unknown pair returns false and
		// nothing is added.
		int AccsPartID = -1;
		for (int i=0; i<AccsPart.length; i++){
			if (AccsPart[i] != null &&  AccsPart[i].accsID == accsID && AccsPart[i].PartID==PartID){
				AccsPartID = i;
				break;
			}
		}
		if (AccsPartID < 0){
			return false;
		}
		AccsPart[AccsPartID] = APData;

		return true;
	}
}
