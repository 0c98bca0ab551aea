/*
 * Reads an accessory conf file into memory as lines and writes the editor's accessory data back
 * out as conf-format text. accsFileReader loads every line of FileName into strTemp.
 * accsCheckParts and accsCheckMatrix search those lines as text to find whether a part of a given
 * accessory is a full block or a copy, and to read its translate, hpb and scale values into
 * AccsPart. FileWrite walks the accessory data from the statically imported container and asks
 * accsCheckParts about each part, so the reader must run first. The other accsCheck helpers turn
 * numeric ids and bit masks into the symbolic names written into the file.
 */
package tool.conf;

import static tool.conf.ToolConfingEditorContainer.*;

import ga2.data.AccessoryData;
import ga2.data.StageConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * <h4>ファイル管理用のクラス</h4>
 */
public class ToolConfingEditorFileManager implements StageConstants{

	public static int TempCnt = 0;


/**
 * Source conf that accsFileReader loads into strTemp; FileWrite writes elsewhere.
 */
public static final String FileName = "C:/amped2/conf/ja/accs/001_010.conf";
/**
 * Output path that FileWrite truncates and rewrites on each call, since the FileWriter is opened
 * without append.
 */
public static final String FileName2 = "C:/TestText.txt";
/**
 * Holds one entry per line of FileName, and is searched by accsCheckParts and accsCheckMatrix. It
 * stays null until accsFileReader allocates it, so the reader must run before those methods or
 * before FileWrite.
 */
static String[] strTemp = null;





	/**
	 * Writes the whole conf text to FileName2 with CR LF line ends and returns true, or prints a
	 * message and returns false on an IOException. How each part is written depends on what
	 * accsCheckParts finds in strTemp.
	 */
	public static boolean FileWrite(){
		BufferedWriter bw = null;
		try{
		FileWriter fw = new FileWriter(FileName2);// それを引数にしてインスタンスを生成
		bw = new BufferedWriter(fw);// fw をバッファ付きで包む

//HEADER
		//ヘッダ
		String InitWriter[] = {
				"[ga2.setting.GameSetting]",	"\n",
				"\n",
				"import java.io.*;",	"\n",
				"import raldelin.io.*;",	"\n",
				"import raldelin.geom.*;",	"\n",
				"import ga2.data.*;",	"\n",
				"constants ga2.data.StageConstants;",	"\n",
				"constants ga2.data.AccessoryData;",	"\n",
				"\n",
				"//",	"\n",
				"//	アクセサリ",	"\n",
				"//	ID 001 - 0"+Integer.toString( ture_AccsData() - 1 ),	"\n",
				"//",	"\n",
				"\n",
				"//【アクセサリテストデータ】",	"\n",
				"\n"
		};
		// Entries that are the "\n" literal become CR LF; every other entry is written as it
		// stands.
		for(int cnt=0; cnt<InitWriter.length;cnt++){
			if(InitWriter[cnt] != "\n"){
				bw.write(InitWriter[cnt].toString());
			}else{
				//改行
				bw.write(13); bw.write(10);
			}
		}

//DATA
		//データ
		for(int cnt=0; cnt< AccsDataSize(); cnt++){
			 // Null slots produce no block at all. Each written block is closed with "};" and a
			 // blank line.
			 if(Call_AccsDate(cnt) != null){
				 //acs[✕]
				bw.write( "accs["+cnt+"] = #AccessoryData(){" );
				bw.write(13); bw.write(10);// 改行
				bw.write(13); bw.write(10);// 改行

				//名前
				if( Call_AccsDate(cnt).name.length() >0 ){
					// An empty name writes no name line.
					bw.write("	name = \""+ Call_AccsDate(cnt).name +"\";" );
					bw.write(13); bw.write(10);
				}

				//解説
				if( Call_AccsDate(cnt).desc.length() >0 ){
					// A non-empty desc is followed by a blank line that separates it from the
					// parts.
					bw.write("	desc = \""+ Call_AccsDate(cnt).desc +"\";" );
					bw.write(13); bw.write(10);
					bw.write(13); bw.write(10);
				}

				//パーツ
					for(int cntj=0; cntj< Call_AccsDate(cnt).parts.length; cntj++){
						if(Call_AccsDate(cnt).parts[cntj] != null){
							// accsCheckParts returns 0 when the loaded file has a full Parts block
							// for this index inside this accessory. It returns 1 for a copyof
							// block, and -1 when neither appears before the next accessory header;
							// -1 writes nothing for the part.
							if(accsCheckParts(cnt,cntj) == 0){
								bw.write( "	parts["+cntj+"] = #AccessoryData$Parts(){" );	bw.write(13); bw.write(10);
								bw.write( "		path = \""+Call_AccsDate(cnt).parts[cntj].path+"\";" );	bw.write(13); bw.write(10);
								// The parts number becomes a PARTS_ name, so 3 gives "parts =
								// PARTS_HEAD;".
								bw.write( "		parts = "+accsCheckparts( Call_AccsDate(cnt).parts[cntj].parts )+";" );
								bw.write(13); bw.write(10);
								bw.write(13); bw.write(10);

								// Only the first AccsPart entry with this accessory and part index
								// is used. With translate 1,2,3, hpb 0,90,0 and scale 1.5 the line
								// is "mat.translate(1.0,2.0,3.0).hpb(0.0,90.0,0.0).scale(1.5);",
								// the layout accsCheckMatrix parses back. With no match no mat
								// line is written.
								for(int cntk=0; cntk<AccsPart.length; cntk++){
									if( (AccsPart[cntk] != null)&&(AccsPart[cntk].accsID == cnt)&&(AccsPart[cntk].PartID == cntj)){
										bw.write( "		mat.translate(" );
										//平行移動
										bw.write( AccsPart[cntk].translate[0]+"," +AccsPart[cntk].translate[1]+"," +AccsPart[cntk].translate[2]+")" );
										//回転
										bw.write( ".hpb("+AccsPart[cntk].hpb[0]+"," +AccsPart[cntk].hpb[1]+"," +AccsPart[cntk].hpb[2]+")" );
										//拡縮
										bw.write( ".scale("+AccsPart[cntk].scale+");" );
										break;
									}
								}
								bw.write(13); bw.write(10);
								bw.write( "	};" );
								bw.write(13); bw.write(10);
								bw.write(13); bw.write(10);
								bw.write(13); bw.write(10);
							}
							// A copy block always refers to the previous index, so part 3 is
							// written as "#copyof(parts[2])" and only its parts value is given.
							if(accsCheckParts(cnt,cntj) == 1){
								//copyof
								bw.write( "	parts["+cntj+"] = #copyof(parts["+(cntj-1)+"]){" ); bw.write(13); bw.write(10);
								bw.write( "		parts = "+accsCheckparts( Call_AccsDate(cnt).parts[cntj].parts )+";" );
								bw.write(13); bw.write(10);
								bw.write( "	};" );
								bw.write(13); bw.write(10);
								bw.write(13); bw.write(10);
							}
						}
					}

					//スキルデータ
					if(Call_AccsDate(cnt).skill != null){
						// Each nesting level (skill, then ability or tech, then scp) is indented
						// one tab deeper. Null skill, tech and scp entries are skipped, but their
						// indexes are kept.
						for(int cntj=0; cntj<Call_AccsDate(cnt).skill.length; cntj++){
							if(Call_AccsDate(cnt).skill[cntj] != null){
								bw.write( "	skill["+cntj+"] = #SkillData(){" );
								bw.write(13); bw.write(10);
								bw.write(13); bw.write(10);

								//スキル名
								bw.write( "		name = \""+Call_AccsDate(cnt).skill[cntj].name+"\";" );
								bw.write(13); bw.write(10);

								//アビリティ
								if(Call_AccsDate(cnt).skill[cntj].ability != null){
									//アビリティの配列
									for(int cntk=0; cntk<Call_AccsDate(cnt).skill[cntj].ability.length; cntk++){
										// Ability types are written by name, so type 4 with val 10
										// gives "ability[0] = #AbilityData( ABILITY_ATTACKPOWER,
										// 10);".
										bw.write( "		ability["+cntk+"] = #AbilityData( "
												// アビリティのID
												+ accsCheckability(Call_AccsDate(cnt).skill[cntj].ability[cntk].type)
												+ ", "
												//値
												+ Call_AccsDate(cnt).skill[cntj].ability[cntk].val
												+ ");" );
										bw.write(13); bw.write(10);
									}
								}
								// This blank line is written even when the skill has no ability
								// array.
								bw.write(13); bw.write(10);

								//テクニック
								if(Call_AccsDate(cnt).skill[cntj].tec != null){
									//テクニックの配列
									for(int cntk=0; cntk<Call_AccsDate(cnt).skill[cntj].tec.length; cntk++){
										if(Call_AccsDate(cnt).skill[cntj].tec[cntk] != null){
											bw.write( "		tec["+cntk+"] = #TechData(){" );
											bw.write(13); bw.write(10);
											//テクニック名
											bw.write( "			name = \""+Call_AccsDate(cnt).skill[cntj].tec[cntk].name+"\";" );
											bw.write(13); bw.write(10);

											//techset
											bw.write( "			techset = \""+Call_AccsDate(cnt).skill[cntj].tec[cntk].techset+"\";" );
											bw.write(13); bw.write(10);
											bw.write(13); bw.write(10);

											//scp
											if(Call_AccsDate(cnt).skill[cntj].tec[cntk].scp != null){
												//scpの配列
												for(int cntl=0; cntl<Call_AccsDate(cnt).skill[cntj].tec[cntk].scp.length; cntl++){
													if(Call_AccsDate(cnt).skill[cntj].tec[cntk].scp[cntl] != null){
														bw.write( "			scp["+cntl+"] = \""+Call_AccsDate(cnt).skill[cntj].tec[cntk].scp[cntl]+"\";" );
														bw.write(13); bw.write(10);
													}
												}
												bw.write(13); bw.write(10);
											}

											//威力
											bw.write( "			damage = "+Call_AccsDate(cnt).skill[cntj].tec[cntk].damage+";" );
											bw.write(13); bw.write(10);

											//ボタン
											bw.write( "			button = "+Call_AccsDate(cnt).skill[cntj].tec[cntk].button+";" );
											bw.write(13); bw.write(10);

											//状態
											bw.write( "			states = "+accsCheckStates(Call_AccsDate(cnt).skill[cntj].tec[cntk].states)+";" );
											bw.write(13); bw.write(10);

											//以前にキャンセル可能なテクニック
											if( Call_AccsDate(cnt).skill[cntj].tec[cntk].requires > 0){
												// Only a positive requires is written, as
												// accsCheckTec flag names; 0x0003 gives "TEC_TURNING
												// | TEC_DASHON".
												bw.write( "			requires = "+accsCheckTec(Call_AccsDate(cnt).skill[cntj].tec[cntk].requires)+";" );
												bw.write(13); bw.write(10);
											}

											bw.write( "		};" );
											bw.write(13); bw.write(10);
											bw.write(13); bw.write(10);
										}
									}
								}
								bw.write( "	};" );	bw.write(13); bw.write(10);
							}
						}
					}
					bw.write( "};" );	bw.write(13); bw.write(10);
					bw.write(13); bw.write(10);
			}
		}



		//バッファをクリアする
		bw.flush();
		//ファイルを閉じる
		bw.close();
		return true;

		}catch ( IOException e ){
			System.out.println("書き込み失敗");
		}finally{
			// Closes the writer on the failure path too. On success it was already closed, and a
			// second close of a BufferedWriter has no effect.
			if(bw != null){
				try{
					bw.close();
				}catch ( IOException e ){
				}
			}
		}
		return false;
	}


	 /**
	  * Maps a part index from 0 to 17 to the PARTS_ name written into the conf file; any other
	  * index gives an empty string.
	  */
	 static String accsCheckparts(int partsID){
		String Part = "";
		switch(partsID){
			case 0: Part = "PARTS_HIP"; break;
			case 1: Part = "PARTS_BREAST"; break;
			case 2: Part = "PARTS_NECK"; break;
			case 3: Part = "PARTS_HEAD"; break;

			case 4: Part = "PARTS_LARM1"; break;
			case 5: Part = "PARTS_LARM2"; break;
			case 6: Part = "PARTS_LARM3"; break;
			case 7: Part = "PARTS_LITEM"; break;

			case 8: Part = "PARTS_RARM1"; break;
			case 9: Part = "PARTS_RARM2"; break;
			case 10: Part = "PARTS_RARM3"; break;
			case 11: Part = "PARTS_RITEM"; break;

			case 12: Part = "PARTS_LLEG1"; break;
			case 13: Part = "PARTS_LLEG2"; break;
			case 14: Part = "PARTS_LLEG3"; break;

			case 15: Part = "PARTS_RLEG1"; break;
			case 16: Part = "PARTS_RLEG2"; break;
			case 17: Part = "PARTS_RLEG3"; break;
		}
		return Part;
	}

	/**
	 * Maps an ability type to its ABILITY_ name; any type not listed in the switch gives an empty
	 * string.
	 */
	static String accsCheckability(int abilityID){
		String ability="";
		switch( abilityID ){
			case 0:		ability = "ABILITY_AUTOGUARD"; break;
			case 1: 	ability = "ABILITY_VOLTAGEUP"; break;
			case 3: 	ability = "ABILITY_GUARDSKILL"; break;
			case 4: 	ability = "ABILITY_ATTACKPOWER"; break;
			case 5: 	ability = "ABILITY_GUARDPOWER"; break;
			case 7: 	ability = "ABILITY_GROGGYOFF"; break;
			case 8: 	ability = "ABILITY_GROGGYTOUGH"; break;

			case 30:	ability = "ABILITY_STRUP"; break;
			case 31: 	ability = "ABILITY_TECUP"; break;
			case 32: 	ability = "ABILITY_SPDUP"; break;
			case 33: 	ability = "ABILITY_JMPUP"; break;
			case 34: 	ability = "ABILITY_DEFUP"; break;
			case 35: 	ability = "ABILITY_SCALEUP"; break;
			case 36: 	ability = "ABILITY_HPUP"; break;
			case 37: 	ability = "ABILITY_INVISIBLE"; break;

			case 50: 	ability = "ABILITY_JUMPCOUNTUP"; break;

			case 157: 	ability = "ABILITY_SET_STATUSUP"; break;
			case 158: 	ability = "ABILITY_SET_STATUSDOWN"; break;
		}
		return ability;
	}

	/**
	 * Turns a state bit mask into a " | "-joined expression of STATE_ names for the conf file.
	 */
	static String accsCheckStates(int statesID){
		int statesTemp = statesID;
		String state = "";
		int STATE_STAND = 0x0001;
		int STATE_WALK = 0x0002;
		int STATE_DASH = 0x0008;
		// STATE_FLOW spans two bits, one of them STATE_LAND's, so 0x0110 yields only "STATE_FLOW":
		// its bits are cleared before LAND is tested.
		int STATE_FLOW = 0x0110;
		int STATE_LAND = 0x0010;
		int STATE_BRAKE = 0x0040;
		int STATE_SITTING = 0x0080;
		// Masks and names are parallel arrays, so index i of one matches index i of the other.
		int STATE[] = {STATE_STAND,STATE_WALK,STATE_DASH,STATE_LAND,STATE_FLOW,STATE_BRAKE,STATE_SITTING};
		String STATE2[] = {"STATE_STAND","STATE_WALK","STATE_DASH","STATE_LAND","STATE_FLOW","STATE_BRAKE","STATE_SITTING"};
		// Walks the table from the end and takes every flag whose bits are all set, so FLOW is
		// tested before LAND. For example, 0x0009 gives "STATE_DASH | STATE_STAND". Bits no name
		// covers are kept as a number, so 0x0007 gives "STATE_WALK | STATE_STAND | 4".
		for(int i=STATE.length-1; i>=0; i--){
			if( (statesTemp & STATE[i]) == STATE[i] ){
				state = state.concat(STATE2[i] +" | ");
				statesTemp = statesTemp & ~STATE[i];
			}
		}
		if(statesTemp != 0){
			state = state.concat(Integer.toString(statesTemp) +" | ");
		}
		if(state.length() > 0){
			// Strips the trailing " | ". For example, 0x0002 gives "STATE_WALK | " and then
			// "STATE_WALK".
			state = state.substring(0, state.length()-3);
		}else{
			// Only a value of 0 leaves state empty, so the result is "0".
			state = Integer.toString(statesID);
		}
		return state;
	}

	/**
	 * Makes two passes over one reader, first counting lines and then resetting to store them in
	 * strTemp. Returns true, or prints a message and returns false on an IOException.
	 */
	static boolean accsFileReader(){
		int FileLineMaxCnt = 0;
		try{
		FileReader fr = new FileReader(FileName);
		BufferedReader br = new BufferedReader(fr);
		long FileSize = 0;	//byte取得用

//¥¥¥¥¥¥¥¥¥¥¥あとで確認しなくてはならない¥¥¥¥¥¥¥¥¥¥¥¥¥¥¥
		FileSize = new File(FileName).length();
		// The mark limit is one more than the file length, so reset can return to the start after
		// lines are counted: reaching the end after as many characters as the limit drops the mark.
		br.mark((int)FileSize + 1);

		//ここで行数を数える
		while(br.readLine() != null){
			FileLineMaxCnt++;
		}
		// Sized to exactly the counted lines, so the second pass fills every slot.
		strTemp = new String[FileLineMaxCnt];

		//戻す
		br.reset();

		for(int i=0; i<FileLineMaxCnt; i++){
			strTemp[i] = br.readLine();
		}

			br.close();
			return true;
		}catch(IOException e){
			System.out.println("ファイル読み込み失敗");
		}
		return false;
	}
	/**
	 * Finds the given accessory's block in strTemp, then a full or copyof block for the part
	 * index, then the first following line containing "mat". Returns true once that line is found.
	 * When Flag is set, it first parses that line's translate, hpb and scale into the first
	 * matching AccsPart entry.
	 */
	static boolean accsCheckMatrix(int AccsID, int partsID, AccessoryData.Parts parts, boolean Flag){
		System.out.println("AccsID"+AccsID+"partsID"+partsID);
		//accs
		for(int cnt=0; cnt< strTemp.length; cnt++){
			// Matches the first line containing the accessory's header. "accs[1] = " is not found
			// inside "accs[11] = ", because the character after the index differs.
			if(strTemp[cnt].indexOf("accs["+ AccsID +"] = #AccessoryData(){")>=0){
				//parts
				for(int cntj=cnt; cntj< strTemp.length; cntj++){
					if((strTemp[cntj].indexOf("parts["+partsID+"] = #AccessoryData$Parts(){") >= 0)
							|| (strTemp[cntj].indexOf("parts["+partsID+"] = #copyof(") >= 0)){
						//mat
						for(int cntk=cntj; cntk< strTemp.length; cntk++){
							// With Flag false the method only reports that a mat line exists.
							if(strTemp[cntk].indexOf("mat") >= 0){
								if(Flag){
									//全てのデータ格納
									for(int cntl=0; cntl<AccsPart.length; cntl++){
										if( (AccsPart[cntl] != null)&&(AccsPart[cntl].accsID == AccsID)&&(AccsPart[cntl].PartID == partsID) ){
											String Temp = "";
											String[] Temp2 = null;
											Temp = strTemp[cntk];
											// The offset 9 lands on the "(" after "translate".
											// "mat.translate(1.0,2.0,3.0).hpb(..." then splits
											// into "(1.0", "2.0" and "3.0).hpb(..."; dropping the
											// "(" and cutting at ")" gives 1.0, 2.0 and 3.0. hpb
											// is parsed the same way from its own "(".
											Temp = Temp.substring(Temp.indexOf("translate(") + 9,Temp.length());
											Temp2 = Temp.split(",");
											Temp2[0] = Temp2[0].substring( 1,Temp2[0].length() );
											Temp2[2] = Temp2[2].substring( 0,Temp2[2].indexOf(")") );
											AccsPart[cntl].translate[0] = Float.valueOf(Temp2[0].substring( 0,Temp2[0].length() ));
											AccsPart[cntl].translate[1] = Float.valueOf(Temp2[1]);
											AccsPart[cntl].translate[2] = Float.valueOf(Temp2[2]);

											Temp = strTemp[cntk];
											Temp = Temp.substring(Temp.indexOf("hpb(") + 3,Temp.length());
											Temp2 = Temp.split(",");
											Temp2[0] = Temp2[0].substring( 1,Temp2[0].length() );
											Temp2[2] = Temp2[2].substring( 0,Temp2[2].indexOf(")") );
											AccsPart[cntl].hpb[0] = Float.valueOf(Temp2[0]);
											AccsPart[cntl].hpb[1] = Float.valueOf(Temp2[1]);
											AccsPart[cntl].hpb[2] = Float.valueOf(Temp2[2]);

											Temp = "";
											Temp2 = null;
											Temp = strTemp[cntk];
											Temp = Temp.substring(Temp.indexOf("scale(") + 5,Temp.length());
											// The offset 5 lands on "(", and the substring drops
											// it along with the last two characters. This works
											// only when the line ends exactly with ");", as in
											// "(1.5);", which gives 1.5.
											AccsPart[cntl].scale = Float.valueOf(Temp.substring( 1,Temp.length()-2 ));
											return true;
										}
									}
									// Returns true even when no AccsPart entry matches, in which
									// case nothing is stored.
									return true;
								}else{
									return true;
								}
							}
							// Tested after the mat check, so a line containing "accs" before any
							// mat line ends the search with false.
							if(strTemp[cntk].indexOf("accs")>= 0){
								return false;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reports how a part index is declared inside an accessory in strTemp: 0 for a full Parts
	 * block, 1 for a copyof block, -1 when absent.
	 */
	static int accsCheckParts(int AccsID, int partsID){
		System.out.println("AccsID"+AccsID+"partsID"+partsID);
		//accs
		for(int cnt=0; cnt< strTemp.length; cnt++){
			if(strTemp[cnt].indexOf("accs["+ AccsID +"] = #AccessoryData(){")>=0){
				//parts
				for(int cntj=cnt; cntj< strTemp.length; cntj++){
					// The condition cntj > cnt skips the accessory's own header line; the next
					// accessory header ends the search with -1.
					if((cntj > cnt)&&(strTemp[cntj].indexOf("] = #AccessoryData(){") >= 0)){
						return -1;
					}
					if((strTemp[cntj].indexOf("parts["+partsID+"] = #AccessoryData$Parts(){") >= 0)){
						return 0;
					}
					if((strTemp[cntj].indexOf("parts["+partsID+"] = #copyof(") >= 0)){
						return 1;
					}
				}
			}
		}
		return -1;
	}


	 /**
	  * Turns a requires bit mask into TEC_ names joined with " | ", such as 0x0005, which gives
	  * "TEC_TURNING | TEC_FINISH".
	  */
	 static String accsCheckTec(int tecID){
			int TEC_TURNING	= 0x0001;
			int TEC_DASHON		= 0x0002;
			int TEC_FINISH		= 0x0004;
			int TEC_VERTJUMP	= 0x0008;
			int TEC_JUMPTOP		= 0x0010;
			int TEC_HANG			= 0x0020;
			int TEC_LONGDASH		= 0x0040;
			int TEC_THROW		= 0x0080;
			int TEC_LANDING		= 0x0100;
			int TEC_FINISHHIT	= 0x0200;
			int TEC_CHARGE		= 0x0400;
			int TEC_SPECIAL1	= 0x2000;
			int TEC_SPECIAL2	= 0x4000;
			int TEC_SPECIAL3	= 0x8000;
		// Masks and names are parallel arrays, so index i of one matches index i of the other.
		int[] TecTemp2  =  {TEC_TURNING, TEC_DASHON, TEC_FINISH, TEC_VERTJUMP, TEC_JUMPTOP, TEC_HANG, TEC_LONGDASH, TEC_THROW,
				TEC_LANDING, TEC_FINISHHIT, TEC_CHARGE, TEC_SPECIAL1, TEC_SPECIAL2, TEC_SPECIAL3};
		String TecTemp = "";
		String[] TecID  =  {"TEC_TURNING","TEC_DASHON","TEC_FINISH","TEC_VERTJUMP","TEC_JUMPTOP","TEC_HANG","TEC_LONGDASH",
				"TEC_THROW","TEC_LANDING","TEC_FINISHHIT","TEC_CHARGE","TEC_SPECIAL1","TEC_SPECIAL2","TEC_SPECIAL3"};

		// Each known flag set in the value yields a name, joined with " | ". A value with no
		// known flag returns "".
		for(int i=0; i<TecID.length; i++){
			if( (TecTemp2[i] & tecID) == TecTemp2[i]){
				if(TecTemp.length() > 0){
					TecTemp = TecTemp.concat(" | ");
				}
				TecTemp = TecTemp.concat(TecID[i]);
			}
		}
		return TecTemp;
	}

}
