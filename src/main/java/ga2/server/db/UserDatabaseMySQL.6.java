package ga2.server.db;
import ga2.data.GuildInfo;
import ga2.data.MailMessage;
import ga2.data.MyRoomData;
import ga2.data.Present;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.server.db.JDBCConnector.ConnectionWrapper;
import ga2.setting.GameSetting;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import raldelin.net.Terminal;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class UserDatabaseMySQL extends UserDatabase {

	final JDBCConnector[] avatarjdbc;
	final JDBCConnector etcjdbc;

	@Override
	public void deleteQueryRanking(int vote) throws Exception {
		ConnectionWrapper c = null;
		try {
			c = etcjdbc.getConnection();
			PreparedStatement p =
				c.getPreparedStatement(
						"DELETE from questionarytable where vote=?",
                                                140);
			p.setInt(1, vote);
			c.executeUpdate(p);

		} finally {
			if (c != null) {
				c.release();
			}
		}
	}

	@Override
	byte[][] getMessages(int uidhash, int seq) throws Exception{
		int lastseq = 0;
		final int mailmax = 5000;
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);

			PreparedStatement p = c.getPreparedStatement(
				"SELECT * from usermailbox where useridhash=? && seq>?",
				30);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			ResultSet rs = c.executeQuery(p);
			ArrayList list = new ArrayList();
			while(rs.next()){
				MailMessage mm = new MailMessage();
				mm.from = rs.getInt("sentfrom");
				mm.to = uidhash;
				mm.seq = rs.getInt("seq");
				if(mm.seq > lastseq){ lastseq = mm.seq; }
				mm.time = rs.getTimestamp("time").getTime();
				mm.message = rs.getString("message");
				mm.presents = rs.getString("presents");
				if(mm.presents == null){ mm.presents = ""; }
				mm.present_opened = (rs.getByte("present_opened")) != 0 ? true : false;
				list.add(RaldelinUtil.toByteArray(mm));
				if(list.size() >= mailmax){ break; }
			}
			rs.close();
			if(lastseq != 0){
				p = c.getPreparedStatement(
					"UPDATE avatars set last_mailseq=? where useridhash=?",
					48);
				p.setInt(1, lastseq);
				p.setInt(2, uidhash);
				c.executeUpdate(p);
			}
			return (byte[][])list.toArray(new byte[list.size()][]);
		}finally{ if(c != null){ c.release(); } }
	}

	@Override
	boolean newMessages(int uidhash, int seq) throws Exception{
		int lastseq = 0;
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"SELECT last_mailseq from avatars where useridhash=?",
				38);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			ArrayList list = new ArrayList();
			if(rs.next()){
				lastseq = rs.getInt("last_mailseq");
			}
			rs.close();
		}finally{ if(c != null){ c.release(); } };

	if(lastseq > seq){return true;}else{return false;}
	}

	@Override
	public int sendMessage(MailMessage m) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(m.to);
			PreparedStatement p;
			p = c.getPreparedStatement(
				"SELECT last_mailseq from avatars where useridhash=?",
				38);
			p.setInt(1, m.to);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				int seq = rs.getInt(1);
				seq++;
				p = c.getPreparedStatement(
					"CALL proc_sendmail(?,?,now(),?,?)",
					31);
				p.setInt(1, m.to);
				p.setInt(2, m.from);
				p.setString(3, m.message);
				p.setString(4, (m.presents != null && m.presents.length() > 0) ? m.presents : null);
				c.executeUpdate(p);
				return seq;
			}
			else{ throw new Exception(); }
		}finally{ if(c != null){ c.release(); } }
	}

	@Override
	int deleteMessages(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"DELETE from usermailbox where useridhash=? && seq<? && (present_opened=1 || presents IS NULL)",
				32);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			int i = c.executeUpdate(p);
			System.out.println("deleteMessages(" + uidhash + "," + seq + ") "
				+ i + " mails deleted.");
			return i;
		}finally{ if(c != null){ c.release(); } }
	}

	int deleteOneMessage(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"DELETE from usermailbox where useridhash=? && seq=?",
				37);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			int i = c.executeUpdate(p);
			System.out.println("deleteMessage(" + uidhash + "," + seq + ")");
			return i;
		}finally{ if(c != null){ c.release(); } }
	}

	@Override
	Object[] getMergeMessages(int uidhash) throws Exception{
		ConnectionWrapper c = null;
		c = getMergeAvatarConnection(uidhash);

		PreparedStatement p = c.getPreparedStatement(
			"SELECT * from usermailbox where useridhash=?",
			46);
		p.setInt(1, uidhash);
		ResultSet rs = c.executeQuery(p);
		ArrayList list = new ArrayList();
		while(rs.next()){
			Object o = new Object[]{
				new Integer(uidhash),
				new Integer(rs.getInt("sentfrom")),
				rs.getTimestamp("time"),
				rs.getString("message"),
				rs.getString("presents"),
				new Byte((rs.getByte("present_opened")))};
			list.add(o);
		}
		rs.close();
		return list.toArray(new Object[list.size()]);
	}


	@Override
	public int mergeMessage(Object[] o) throws Exception{
		ConnectionWrapper c = null;
		c = this.getMergeAvatarConnection(((Integer)o[0]).intValue());
		PreparedStatement p;

		p = c.getPreparedStatement(
			"SELECT last_mailseq from avatars where useridhash=?",
			38);
		p.setInt(1, ((Integer)o[0]).intValue());
		ResultSet rs = c.executeQuery(p);
		if(!rs.next()){ return 1; }
		int last_mailseq = rs.getInt(1);
		last_mailseq++;

		try{
			p = c.getPreparedStatement(
				"INSERT into usermailbox (useridhash, seq, sentfrom, time, message, presents, present_opened) values (?,?,?,?,?,?,?)",
				47);
			p.setInt(1, ((Integer)o[0]).intValue());
			p.setInt(2, last_mailseq);
			p.setInt(3, ((Integer)o[1]).intValue());
			p.setTimestamp(4, (Timestamp)o[2]);
			p.setString(5, (String)o[3]);
			p.setString(6, (String)o[4]);
			p.setByte(7, ((Byte)o[5]).byteValue());
			c.executeUpdate(p);
		}catch(java.sql.SQLException e){ e.printStackTrace(); }

			p = c.getPreparedStatement(
				"UPDATE avatars set last_mailseq=? where useridhash=?",
				48);
			p.setInt(1, last_mailseq);
			p.setInt(2, ((Integer)o[0]).intValue());
			c.executeUpdate(p);

		return last_mailseq;
	}

	@Override
	int buyAndSendPresent(Terminal t, MailMessage m) throws Exception{
		Present present = MailMessage.getPresents(m.presents, System.currentTimeMillis());
		if(present.score == 0 && present.gm == 0 && present.rm == 0
			&& present.item != null && present.item.length == 1){
			if(present.itemPrice != null && present.itemPrice.length == 1
				&& present.itemPrice[0].priceType == 1){
				// the mail goes out first and is taken back if the payment fails
				int seq = sendMessage(m);
				if(seq <= 0){ return 1; }
				try{
					UserItems.Item item = present.item[0];
					useRM(t, m.from, present.itemPrice[0].price,
						new Object[]{ new int[]{ 2, item.kind, item.id, item.num } });
					return 0;
				}catch(Exception ex){
					deleteOneMessage(m.to, seq);
					throw ex;
				}
			}
			return 1;
		}
		return 1;
	}

	@Override
	Object openPresent(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"SELECT sentfrom,presents,time from usermailbox where "
				+ "useridhash=? && seq=? && present_opened=0",
				33);
			p.setInt(1, uidhash);
			p.setInt(2, seq);

			ResultSet rs = c.executeQuery(p);
			if(!rs.next()){
				throw new AmpedException(68);
			}

			int from = rs.getInt(1);
			String present = rs.getString(2);
			if(present.length() == 0){
				throw new AmpedException(68);
			}

			Timestamp time = rs.getTimestamp(3);
			if(time == null){ throw new AmpedException(68); }
			long t = time.getTime();

			rs.close();

			p = c.getPreparedStatement(
				"UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?",
				34);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			c.executeUpdate(p);

			return new Object[]{from, present, new Long(t)};
		}finally{ if(c != null){ c.release(); } }
	}

	@Override
	Object getPresent(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"SELECT sentfrom,presents,time from usermailbox where "
				+ "useridhash=? && seq=? && present_opened=0",
				33);
			p.setInt(1, uidhash);
			p.setInt(2, seq);

			ResultSet rs = c.executeQuery(p);
			if(!rs.next()){
				throw new AmpedException(68);
			}

			int from = rs.getInt(1);
			String present = rs.getString(2);
			if(present.length() == 0){
				throw new AmpedException(68);
			}

			Timestamp time = rs.getTimestamp(3);
			if(time == null){ throw new AmpedException(68); }
			long t = time.getTime();

			rs.close();
			return new Object[]{from, present, new Long(t)};
		}finally{ if(c != null){ c.release(); } }
	}

	@Override
	void presentOpened(int uidhash, int seq) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);

			PreparedStatement p = c.getPreparedStatement(
				"UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?",
				34);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			c.executeUpdate(p);
		}finally{ if(c != null){ c.release(); } };
	}


	@Override
	void somePresentOpened(int uidhash, int seq, int[] getpresentid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
					"SELECT sentfrom,message,presents from usermailbox where useridhash=? && seq=? && present_opened=0",39);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			ResultSet rs = c.executeQuery(p);
			boolean isdelmail = false;
			if(rs.next()){
				MailMessage m = new MailMessage();
				m.to = uidhash;
				m.from = rs.getInt(1);
                //1回目の再送信以降は開封すると削除されるようにする
                m.message = rs.getString(2);
                String s = GameSetting.getSetting().getLocalText("$mail.present.resend");
                if ( m.message.indexOf(s) == 0 ) {
                	isdelmail = true;
                }
                else if ( m.message.indexOf(s) == -1) {
                	m.message = s + m.message;
                }
                m.presents = MailMessage.getSomePresents(getpresentid,rs.getString(3));
                if(!(m.presents.equals(""))) sendMessage(m);
			}

			if (isdelmail) {
				p = c.getPreparedStatement(
					"DELETE from usermailbox where useridhash=? && seq=?",
					43);
				p.setInt(1, uidhash);
				p.setInt(2, seq);
				c.executeUpdate(p);
			}

			else {
				p = c.getPreparedStatement(
						"UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?",
						34);
				p.setInt(1, uidhash);
				p.setInt(2, seq);
				c.executeUpdate(p);
			}
		}finally{ if(c != null){ c.release(); } };
	}

	@Override
	void somePresentSell(int uidhash, int seq, ArrayList getpresentid) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
					"SELECT sentfrom,message,presents from usermailbox where useridhash=? && seq=? && present_opened=0",39);
			p.setInt(1, uidhash);
			p.setInt(2, seq);
			ResultSet rs = c.executeQuery(p);
			boolean isdelmail = false;
			if(rs.next()){
				MailMessage m = new MailMessage();
				m.to = uidhash;
				m.from = rs.getInt(1);

				m.message = rs.getString(2);
				String s = GameSetting.getSetting().getLocalText("$mail.present.resend"); 
                if ( m.message.indexOf(s) == 0 ) { 
                	isdelmail = true;
                } 
                else if ( m.message.indexOf(s) == -1) {
               		m.message = s + m.message; 
                }
				s = rs.getString(3);
				String presents = "";
				for (int i = 0 ; !s.equals(""); i++) {
					String tmp;
					tmp = s.substring(0 , s.indexOf(")")+1); 
					s = s.substring(s.indexOf(")")+1,s.length());
					int kind = Integer.parseInt(tmp.substring(1,tmp.indexOf(",")));
					if(UserItems.hasNumber(kind) && getpresentid.indexOf(new Integer(i)) == -1) {
						presents += tmp;
					}
				}
				m.presents = presents;
				if(!(presents.equals(""))) sendMessage(m);
			}

			if (isdelmail) {
				p = c.getPreparedStatement(
					"DELETE from usermailbox where useridhash=? && seq=?",
					43);
				p.setInt(1, uidhash);
				p.setInt(2, seq);
				c.executeUpdate(p);
			}

			else {
				p = c.getPreparedStatement(
						"UPDATE usermailbox set present_opened=1, time=time where useridhash=? && seq=?",
						34);
				p.setInt(1, uidhash);
				p.setInt(2, seq);
				c.executeUpdate(p);
			}
		}finally{ if(c != null){ c.release(); } };
	}


	@Override
	public int sendGuildMessage(MailMessage m, GuildInfo gi) throws Exception{
		for(int i = 0; i < gi.members.length; i++){
			if(gi.members[i] != m.from){
				m.to = gi.members[i];
				sendMessage(m);
			}
		}
		return 0;
	}

	@Override
	UserInfo[] getUserInfoListFromDisk(int[] uid, int num) throws Exception {
		if(num <= 0){ return null; }
		StringBuffer sb = new StringBuffer(40 + num * 10);

				sb.append("SELECT userinfo,guildid from avatars where useridhash in (");
				sb.append(uid[0]);
				for(int l = 1; l < num; l++){ sb.append(','); sb.append(uid[l]); }
				sb.append(") limit "); sb.append(num);
				String sql1 = sb.toString();

		sb = new StringBuffer(40 + num * 10);
				sb.append("SELECT useridhash,ranking,score from userranks where useridhash in (");
				sb.append(uid[0]);
				for(int l = 1; l < num; l++){ sb.append(','); sb.append(uid[l]); }
				sb.append(") limit "); sb.append(num);
				String sql2 = sb.toString();

		ConnectionWrapper c = null;
		try{

						ArrayList list = new ArrayList(num);
							for(int l = 0; l < avatarjdbc.length; l++){
								c = avatarjdbc[l].getConnection();
								ResultSet rs = c.executeQuery(sql1);
								while(rs.next()){
									byte[] b = rs.getBytes(1);
									UserInfo ui = (UserInfo)RaldelinUtil.fromByteArray(b);
									if(ui != null){
										ui.guild = rs.getInt(2);
										list.add(ui); }
								}
								rs.close(); c.release(); c = null;
							}

						UserInfo[] ui = (UserInfo[])list.toArray(new UserInfo[list.size()]);
						c = etcjdbc.getConnection();
							ResultSet rs = c.executeQuery(sql2);
							while(rs.next()){
								int uidhash = rs.getInt(1);
								int ranking = rs.getInt(2);
								long score = rs.getLong(3);
								for(int l = 0; l < list.size(); l++){
									if(ui[l].useridhash == uidhash){
										ui[l].scorerank = ranking;
										ui[l].score = score;
										break;
									}
								}
							}
							if(GameSetting.getSetting().specialrankenabled)
							{
								try
								{
									getSpecialRankList(ui, c);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
									System.err.print("special rank reading fault... uid:");
									for(int l = 0; l < ui.length; l++)
									{
										System.err.print(" " + ui[l].useridhash);
									}
									System.err.println();
								}
							}
							return ui;
			}finally{ if(c != null){ c.release(); } }
	}

	private void getSpecialRankList(UserInfo[] ui, ConnectionWrapper c) throws Exception {
		if(ui.length <= 0){ return; }

		Inttable t = new Inttable();
		for(int l = 0; l < ui.length; l++)
		{
			ui[l].resetSpecialRank();
			t.put(ui[l].useridhash, ui[l]);
		}

		StringBuffer sb = new StringBuffer(40 + ui.length * 10);
		sb.append("SELECT useridhash,rankid from specialranks where useridhash in (");
		sb.append(ui[0].useridhash);
		for(int l = 1; l < ui.length; l++)
		{
			sb.append(',');
			sb.append(ui[l].useridhash);
		}
		sb.append(") && expire_date > now()");

		ResultSet rs = c.executeQuery(sb.toString());

		while(rs.next())
		{
			UserInfo _ui;
			_ui = (UserInfo)t.get(rs.getInt(1));
			if(_ui != null)
			{
				_ui.overdrawSpecialRank(rs.getInt(2));
			}
		}
		rs.close();
	}

    @Override
    MyRoomData getMyRoomDataFromDisk(int uidhash) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p = c.getPreparedStatement(
				"SELECT * from myrooms where useridhash=?",
				40);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				byte[] b = rs.getBytes("myroomdata");
				MyRoomData mrd = (MyRoomData)RaldelinUtil.fromByteArray(b);
				rs.close();
				return mrd;
			}
			else{
				MyRoomData mrd = new MyRoomData();
				mrd.owneruid = uidhash;
				PreparedStatement p1 = c.getPreparedStatement(
					"INSERT into myrooms (useridhash, myroomdata) values (?,?)",
					41);
				p1.setInt(1, uidhash);
				p1.setBytes(2, RaldelinUtil.toByteArray(mrd));
				c.executeUpdate(p1);
				rs.close();
				return mrd;
			}
		}finally{ if(c != null){ c.release(); } }
    }

    @Override
    MyRoomData getMyRoomMergeDataFromDisk(int uidhash) throws Exception{
		ConnectionWrapper c = null;
		c = getMergeAvatarConnection(uidhash);

			PreparedStatement p = c.getPreparedStatement(
				"SELECT * from myrooms where useridhash=?",
				40);
			p.setInt(1, uidhash);
			ResultSet rs = c.executeQuery(p);
			if(rs.next()){
				byte[] b = rs.getBytes("myroomdata");
				MyRoomData mrd = (MyRoomData)RaldelinUtil.fromByteArray(b);
				rs.close();
				return mrd;
			}
			else{
				return null;
			}
    }


    @Override
    void writeMyRoom(int uidhash,MyRoomData mrd) throws Exception{
		ConnectionWrapper c = null;
		try{
			c = getAvatarConnection(uidhash);
			PreparedStatement p1 = c.getPreparedStatement(
					"UPDATE myrooms set myroomdata=?, last_visit_time=?, last_updated=now() where useridhash=?",
					42);
			p1.setBytes(1, RaldelinUtil.toByteArray(mrd));
			p1.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			p1.setInt(3, uidhash);
			c.executeUpdate(p1);
		}finally{ if(c != null){ c.release(); } };
    }



}
