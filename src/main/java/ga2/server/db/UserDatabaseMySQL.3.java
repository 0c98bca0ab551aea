package ga2.server.db;

import ga2.data.ItemAdditionalData;
import ga2.data.ShopData;
import ga2.data.SkillData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserRecords;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Each getEdit...ToDisk method copies one part of UserData into its own table for one useridhash.
 * writeEditUserDataToDisk reads the userdata row back and consumes it.
 */
public class UserDatabaseMySQL extends UserDatabase {

	@Override
	public void getEditUserDataToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection( ud.info.useridhash );
			
			// アバタからの加算分を得る
			PreparedStatement stmt = c.getPreparedStatement( "SELECT realmoney,realmoneygain,vippointgain,vippoint,viplevel from avatars where useridhash=? && (realmoneygain!=0 || vippointgain!=0)", 17 );
			stmt.setInt(1, ud.info.useridhash);
			ResultSet result = c.executeQuery(stmt);
			int realmoneygain = 0, vippointgain = 0;
			if ( result.next() ) {
				realmoneygain = result.getInt(2);
				vippointgain = result.getInt(3);
			}
			result.close();

			// areaを得る（avatarsに登録してあれば入れる）
			String area = "";
			PreparedStatement areaStmt = c.getPreparedStatement("SELECT area from avatars where useridhash=?", 99 );
			areaStmt.setInt(1, ud.info.useridhash);
			ResultSet areaResult = c.executeQuery(areaStmt);
			if (areaResult.next()) {
				area = areaResult.getString(1);
			}
			// A missing avatar row or a NULL area both end up stored as "".
			if (area == null) {
				area = "";
			}
			areaResult.close();
			
			stmt = c.getPreparedStatement( "SELECT * from userdata where useridhash=?", 100 );
			stmt.setInt(1, ud.info.useridhash);
			result = c.executeQuery(stmt);
			// Without an existing row a full INSERT is made, which also sets userid. The UPDATE
			// branch leaves userid unchanged.
			if ( !result.next() ) {
				stmt = c.getPreparedStatement( "INSERT into userdata (useridhash,score,rank,userid,password,username,sex,guildid,duelrating,duelclass,duelranking,gamemoney,realmoney,realmoneygain,vippointgain,vippoint,viplevel,restricted,coin,medal,consume_medal,area) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 101 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setLong( 2, ud.info.score );
				stmt.setInt( 3, ud.info.getRank(true).idx);
				stmt.setString( 4, ud.userid );
				stmt.setString( 5, ud.password );
				stmt.setString( 6, ud.info.name );
				stmt.setInt( 7, ud.sex );
				stmt.setInt( 8, ud.info.guild );
				stmt.setInt( 9, ud.duel.rating );
				stmt.setInt( 10, ud.duel.cls );
				stmt.setInt( 11, ud.duel.ranking );
				stmt.setInt( 12, ud.items.getGameMoney() );
				stmt.setInt( 13, ud.items.getRealMoney() );
				stmt.setInt( 14, realmoneygain );
				stmt.setInt( 15, vippointgain );
				stmt.setInt( 16, ud.items.getVIPPoint() );
				stmt.setInt( 17, ud.items.getVIPLevel() );
				stmt.setShort( 18, ud.restrict );
				// Kind 15 id 42 goes to the coin column and kind 15 id 1 to medal. A missing item
				// is stored as 0. writeEditUserDataToDisk reads them back into the same items.
				UserItems.Item item = ud.items.getItem( 15, 42 );
				stmt.setShort( 19, item == null ? 0 : item.num );
				item = ud.items.getItem( 15, 1 );
				stmt.setShort( 20, item == null ? 0 : item.num );
				// Talk flag 701's value round-trips through consume_medal.
				stmt.setInt( 21, ud.talkflags.getValue(701) );
				stmt.setString( 22, area );
				c.executeUpdate(stmt);
				result.close();
			}
			else {
				stmt = c.getPreparedStatement( "UPDATE userdata set score=?,rank=?,password=?,username=?,sex=?,guildid=?,duelrating=?,duelclass=?,duelranking=?,gamemoney=?,realmoney=?,realmoneygain=?,vippointgain=?,vippoint=?,viplevel=?,restricted=?,coin=?,medal=?,consume_medal=?,area=? where useridhash=?", 102 );
				
				stmt.setLong( 1, ud.info.score );
				stmt.setLong( 2, ud.info.getRank(true).idx);
				stmt.setString( 3, ud.password );
				stmt.setString( 4, ud.info.name );
				stmt.setInt( 5, ud.sex );
				stmt.setInt( 6, ud.info.guild );
				stmt.setInt( 7, ud.duel.rating );
				stmt.setInt( 8, ud.duel.cls );
				stmt.setInt( 9, ud.duel.ranking );
				stmt.setInt( 10, ud.items.getGameMoney() );
				stmt.setInt( 11, ud.items.getRealMoney() );
				stmt.setInt( 12, realmoneygain );
				stmt.setInt( 13, vippointgain );
				stmt.setInt( 14, ud.items.getVIPPoint() );
				stmt.setInt( 15, ud.items.getVIPLevel() );
				stmt.setShort( 16, ud.restrict );
				UserItems.Item item = ud.items.getItem( 15, 42 );
				stmt.setShort( 17, item == null ? 0 : item.num );
				item = ud.items.getItem( 15, 1 );
				stmt.setShort( 18, item == null ? 0 : item.num );
				stmt.setInt( 19, ud.talkflags.getValue(701) );
				stmt.setString( 20, area );
				stmt.setInt( 21, ud.info.useridhash );
				c.executeUpdate(stmt);
				result.close();
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	@Override
	public void getEditUserItemsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);

			// Delete then reinsert, so afterwards the table holds exactly the current item list.
			PreparedStatement stmt = c.getPreparedStatement( "DELETE from useritems where useridhash=?",106);
			stmt.setInt(1,ud.info.useridhash);
			c.executeUpdate(stmt);

			UserItems.Item[] itemlist = ud.items.getItems();

			ItemAdditionalData iaData = ud.items.getItemAdditionalData();

			for(int i=0; i<itemlist.length; i++) {
				stmt = c.getPreparedStatement( "INSERT into useritems (useridhash,kind,no,value,gettype,gettime,price,opt,sortindex) values (?,?,?,?,?,?,?,?,?)",105 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setByte( 2, itemlist[i].kind );
				stmt.setInt( 3, itemlist[i].id );
				// Items without a count are stored with value 1.
				stmt.setShort(4,itemlist[i].hasNumber() ? itemlist[i].num : 1);
				stmt.setByte( 5, itemlist[i].gettype );
				// A gettime of 0 is written as 86,400,000 ms, which is one day after the epoch.
				stmt.setTimestamp( 6, new Timestamp(itemlist[i].gettime == 0 ? 1000*3600*24 : itemlist[i].gettime) );
				ShopData.Item sitem = FluidSetting.getSetting().shop.getItem(itemlist[i].kind, itemlist[i].id);
				
				// Items not in the shop are stored with price 0.
				stmt.setInt( 7, sitem==null ? 0 : sitem.getPrice() );

				String opt = "";
				// For kind 5, opt holds only tune-up ids that resolve to a skill, then the maker
				// name. Tune ids 12 and 7 with maker "A" give "tune[12,7]makername[A]". With no
				// valid id the tune part is left out.
				if (itemlist[i].kind==5) {
					//チューンアップ情報
					for(int n=0;n<3;n++) {
						int id = itemlist[i].getTuneUp(n);
						SkillData sk = set.getSkill(id);
						if (sk != null) {
							opt += id + ",";
						}
					}
					if (opt.length()>0) {
						// Drops the trailing comma left by the loop.
						opt = "tune["+opt.substring(0,opt.length()-1)+"]";
					}

					if (itemlist[i].makername != null) {
						opt += "makername["+itemlist[i].makername+"]";
					}
				}

				if (iaData != null) {
					String iaDataOpt = iaData.toString(itemlist[i].kind, itemlist[i].id);
					if (!"".equals(iaDataOpt)) {
						opt += "info["+iaDataOpt+"]";
					}
				}

				stmt.setString(8,opt);
				// sortindex is 1-based and keeps the list order.
				stmt.setInt(9, i+1);
				c.executeUpdate(stmt);
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	@Override
	public void getEditUserRecordsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection( ud.info.useridhash );
			PreparedStatement stmt = c.getPreparedStatement( "DELETE from userrecords where useridhash=?", 109 );
			stmt.setInt(1, ud.info.useridhash);
			c.executeUpdate(stmt);
			
			UserRecords.Record r = ud.rec.totalrec;
			stmt = c.getPreparedStatement( "INSERT into userrecords (useridhash,type,id,exp,winpt,score,killpt,diept,atkpt,dmgpt,gamecount) values (?,?,?,?,?,?,?,?,?,?,?)", 108 );
			stmt.setInt( 1, ud.info.useridhash );
			// type 0 is the total record, 2 the per-game records and 1 the per-style records.
			stmt.setInt( 2, 0 );
			stmt.setInt( 3, r.id );
			stmt.setInt( 4, r.exp );
			stmt.setInt( 5, r.winpt );
			stmt.setInt( 6, r.score );
			stmt.setInt( 7, r.killpt );
			stmt.setInt( 8, r.diept );
			stmt.setInt( 9, r.atkpt );
			stmt.setInt( 10, r.dmgpt );
			stmt.setInt( 11, r.gamecount );
			c.executeUpdate(stmt);
			
			// i is the record index and n counts non-null records. The loop ends once size()
			// records have been written. i is stored as id, so indices that were skipped keep
			// their numbers.
			for ( int i=0, n=0; n<ud.rec.gamerec.size(); i++ ) {
				r = (UserRecords.Record)ud.rec.gamerec.get(i);
				if (r == null) { continue; }
				n++;
				
				stmt = c.getPreparedStatement( "INSERT into userrecords (useridhash,type,id,exp,winpt,score,killpt,diept,atkpt,dmgpt,gamecount) values (?,?,?,?,?,?,?,?,?,?,?)", 108 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setInt( 2, 2 );
				stmt.setInt( 3, i );
				stmt.setInt( 4, r.exp );
				stmt.setInt( 5, r.winpt );
				stmt.setInt( 6, r.score );
				stmt.setInt( 7, r.killpt );
				stmt.setInt( 8, r.diept );
				stmt.setInt( 9, r.atkpt );
				stmt.setInt( 10, r.dmgpt );
				stmt.setInt( 11, r.gamecount );
				c.executeUpdate(stmt);
			}
			
			for ( int i=0, n=0; n<ud.rec.stylerec.size(); i++ ) {
				r = (UserRecords.Record)ud.rec.stylerec.get(i);
				if (r == null) { continue; }
				n++;
				
				stmt = c.getPreparedStatement( "INSERT into userrecords (useridhash,type,id,exp,winpt,score,killpt,diept,atkpt,dmgpt,gamecount) values (?,?,?,?,?,?,?,?,?,?,?)", 108 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setInt( 2, 1 );
				stmt.setInt( 3, i );
				stmt.setInt( 4, r.exp );
				stmt.setInt( 5, r.winpt );
				stmt.setInt( 6, r.score );
				stmt.setInt( 7, r.killpt );
				stmt.setInt( 8, r.diept );
				stmt.setInt( 9, r.atkpt );
				stmt.setInt( 10, r.dmgpt );
				stmt.setInt( 11, r.gamecount );
				c.executeUpdate(stmt);
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	@Override
	public void getEditUserQuestToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection( ud.info.useridhash );
			
			PreparedStatement stmt = c.getPreparedStatement( "DELETE from userquest where useridhash=?", 112 );
			stmt.setInt(1, ud.info.useridhash);
			c.executeUpdate(stmt);
			
			// Each element of master covers 32 quest ids, so two elements give ids 0 to 63. Only
			// ids defined in the settings get a row.
			for ( int i=0; i<ud.quest.master.length*32; i++ ) {
				if ( set.getQuest(i) == null ) { continue; }
				
				stmt = c.getPreparedStatement( "INSERT into userquest (useridhash,questid,questkey,progress,starttime,complete) values (?,?,?,?,?,?)", 111  );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setInt( 2, i );
				UserQuest.Challenging challenge = ud.quest.getChallenging(i);
				stmt.setInt( 3, challenge == null ? 0 : challenge.key );
				// -1 means the quest is not being challenged. Otherwise a non-zero stored progress
				// is used, and when it is 0 the percentage is computed from the quest data.
				int prog = challenge == null ? -1 : challenge.progress != 0 ? challenge.progress : challenge.getQuestData().getPercentage(ud, challenge);
				stmt.setInt( 4, prog );
				// starttime is NULL when the quest is not being challenged.
				stmt.setTimestamp( 5, challenge == null ? null : new Timestamp(challenge.gettime) );
				stmt.setInt( 6, ud.quest.isMaster(i) ? 1 : 0 );
				c.executeUpdate(stmt);
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	@Override
	public void getEditUserTalkFlagsToDisk(UserData ud) throws Exception { //トークフラグをＤＢに記録
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection( ud.info.useridhash );
			
			PreparedStatement stmt = c.getPreparedStatement( "DELETE from usertalkflags where useridhash=?", 115 );
			stmt.setInt(1, ud.info.useridhash);
			c.executeUpdate(stmt);
			
			// Always writes 750 rows, flag ids 0 to 749, whatever their values.
			for ( int i=0; i<750; i++ ) {
				stmt = c.getPreparedStatement( "INSERT into usertalkflags (useridhash,flagid,flg,value) values (?,?,?,?)", 114  );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setInt( 2, i );
				stmt.setInt( 3, ud.talkflags.getFlag(i) ? 1 : 0 );
				stmt.setInt( 4, ud.talkflags.getValue(i) );
				c.executeUpdate(stmt);
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	@Override
	public void getEditUserInfoToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection( ud.info.useridhash );
			PreparedStatement stmt = c.getPreparedStatement( "SELECT * from userinfo where useridhash=?", 122 );
			stmt.setInt(1, ud.info.useridhash);
			ResultSet result = c.executeQuery(stmt);
			
			// With no row yet a full INSERT is made. Otherwise every column but useridhash is
			// overwritten.
			if ( !result.next() ) {
				stmt = c.getPreparedStatement( "INSERT into userinfo (useridhash,score,scorerank,specialrank,style,head,face,body,deco,accs,skill1,skill2,skill3,weapon,stylelv,skin,guild,voice,adminflag,comment) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", 123 );
				stmt.setInt( 1, ud.info.useridhash );
				stmt.setLong( 2, ud.info.score );
				stmt.setInt( 3, ud.info.scorerank );
				stmt.setInt( 4, ud.info.specialrank );
				stmt.setShort( 5, ud.info.style );
				stmt.setShort( 6, ud.info.head );
				stmt.setShort( 7, ud.info.face );
				stmt.setShort( 8, ud.info.body );
				stmt.setShort( 9, ud.info.deco );
				stmt.setShort( 10, ud.info.accs );
				stmt.setShort( 11, ud.info.skill1 );
				stmt.setShort( 12, ud.info.skill2 );
				stmt.setShort( 13, ud.info.skill3 );
				stmt.setShort( 14, ud.info.weapon );
				stmt.setInt( 15, ud.info.stylelv );
				stmt.setInt( 16, ud.info.skin );
				stmt.setInt( 17, ud.info.guild );
				stmt.setInt( 18, ud.info.voice );
				stmt.setByte( 19, ud.info.adminflag );
				stmt.setString( 20, ud.info.comment );
				c.executeUpdate(stmt);
				result.close();
			}
			else {
				stmt = c.getPreparedStatement( "UPDATE userinfo set score=?,scorerank=?,specialrank=?,style=?,head=?,face=?,body=?,deco=?,accs=?,skill1=?,skill2=?,skill3=?,weapon=?,stylelv=?,skin=?,guild=?,voice=?,adminflag=?,comment=? where useridhash=?", 124 );
				stmt.setLong( 1, ud.info.score );
				stmt.setInt( 2, ud.info.scorerank );
				stmt.setInt( 3, ud.info.specialrank );
				stmt.setShort( 4, ud.info.style );
				stmt.setShort( 5, ud.info.head );
				stmt.setShort( 6, ud.info.face );
				stmt.setShort( 7, ud.info.body );
				stmt.setShort( 8, ud.info.deco );
				stmt.setShort( 9, ud.info.accs );
				stmt.setShort( 10, ud.info.skill1 );
				stmt.setShort( 11, ud.info.skill2 );
				stmt.setShort( 12, ud.info.skill3 );
				stmt.setShort( 13, ud.info.weapon );
				stmt.setInt( 14, ud.info.stylelv );
				stmt.setInt( 15, ud.info.skin );
				stmt.setInt( 16, ud.info.guild );
				stmt.setInt( 17, ud.info.voice );
				stmt.setByte( 18, ud.info.adminflag );
				stmt.setString( 19, ud.info.comment );
				stmt.setInt( 20, ud.info.useridhash );
				
				c.executeUpdate(stmt);
				result.close();
			}
		}
		finally { if (c != null) { c.release(); } }
	}
	
	@Override
	public boolean writeEditUserDataToDisk(UserData ud) throws Exception {

		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		
		try {
			c = getAvatarConnection( ud.info.useridhash );
			PreparedStatement stmt = c.getPreparedStatement( "SELECT * from userdata where useridhash=?", 100 );
			stmt.setInt(1, ud.info.useridhash);
			ResultSet result = c.executeQuery(stmt);
			if ( !result.next() ) {
				//まだゲーム内情報がないのでここで退場
				c.release();
				return false;
			}
			// Expiry is in whole minutes, and -1 turns it off. With edituserdatavalidtime 30, a
			// row stamped 10:00 and read at 10:45 gives 45 > 30 and is discarded.
			if (set.edituserdatavalidtime != -1) {
				int now = (int)(System.currentTimeMillis() / (1000*60));
				int min = (int)(result.getTimestamp("time").getTime() / (1000*60));
				if (now - min > set.edituserdatavalidtime) {
					//有効期限が過ぎたので破棄
					c.release();
					return false;
				}
			}
			
			ud.info.score = result.getLong("score");
			ud.password = result.getString("password");
			ud.info.name = result.getString("username");
			ud.sex = result.getInt("sex");
			ud.info.guild = result.getInt("guildid");
			ud.duel.rating = result.getInt("duelrating");
			ud.duel.cls = result.getInt("duelclass");
			ud.duel.ranking = result.getInt("duelranking");
			
			ud.items.setGameMoney( result.getInt("gamemoney") );
			ud.items.setRealMoney( result.getInt("realmoney"), true );
			ud.items.setVIPPoint( result.getInt("vippoint") );
			ud.items.setVIPLevel( result.getInt("viplevel") );
			
			ud.restrict = result.getShort("restricted");
			UserItems.Item item = new UserItems.Item((byte)15, 42);
			item.num = result.getShort("coin");
			UserItems.Item uitem = ud.items.getItem(15,42);
			if (uitem != null && uitem.num > 0) ud.items.removeItem(15,42,uitem.num); //既に持っていたら消去
			ud.items.addItem( item );
			
			item = new UserItems.Item((byte)15, 1);
			item.num = result.getShort("medal");
			uitem = ud.items.getItem(15,1);
			if (uitem != null && uitem.num > 0) ud.items.removeItem(15,1,uitem.num); //既に持っていたら消去
			ud.items.addItem( item );
			
			ud.talkflags.setValue( 701, result.getInt("consume_medal"));
			
			// ud is saved before the row is deleted. If this throws, the userdata row is still
			// there for a later retry.
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			
			// userdataから削除する前に戻す
			int realmoneygain = result.getInt("realmoneygain");
			int vippointgain = result.getInt("vippointgain");
			PreparedStatement updateStmt = c.getPreparedStatement("UPDATE avatars set realmoneygain=?, vippointgain=?, area=? where useridhash=?", 19 );
			updateStmt.setInt(1, realmoneygain);
			updateStmt.setInt(2, vippointgain);
			String area = result.getString("area");
			updateStmt.setString(3, area==null ? "" : area);
			updateStmt.setInt(4, ud.info.useridhash);
			c.executeUpdate(updateStmt);
			
			updateStmt = c.getPreparedStatement("DELETE from userdata where useridhash=?", 103 );
			updateStmt.setInt(1, ud.info.useridhash);
			c.executeUpdate(updateStmt);
		}
		finally { if (c != null) { c.release(); } }
		
		return true;
	}
}
