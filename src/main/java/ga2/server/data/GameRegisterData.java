/*
 * Holds a result record made of a numeric code and the user id, password hash, email, message,
 * cv_url and shutdown values, serialized in a fixed field order. The getUserID, getPassword and
 * getEmailAddress methods first pass the code through checkCode: success codes return the value,
 * the listed failure codes throw AmpedException, and any other code yields null.
 */
package ga2.server.data;

import ga2.data.net.AmpedException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class GameRegisterData implements Externalizable{
	/**
	 * Codes 0–3 count as success and the 1xx codes throw in checkCode; 201 and 202 are not listed
	 * there, so they reach its default branch.
	 */
	private static final int
		SUCCESS_PORTAL_REGISTER = 0,
		SUCCESS_GAME_REGISTER = 1,
		SUCCESS_THIRD_REGISTER = 2,
		SUCCESS_ALREADY_REGISTER = 3,

		FAILD_INPUT_ERR = 101,
		FAILD_WEB_MAINDATA_ERROR = 102,
		FAILD_WITHDRAWAL = 103,
		FAILD_WRONG_IDPW = 104,
		FAILD_WRONG_IDPW_NOT_USER = 105,
		FAILD_WEB_GAMEDATA_ERROR = 106,
		FAILD_AGE_LIMIT = 107,

		FAILD_GAME_ID = 201,
		FAILD_CHANNEL_ID = 202;
	
	/**
	 * String fields start as empty strings, so the getters return non-null values unless null is
	 * set or deserialized.
	 */
	private int code = 0;
	private String internal_id = "";
	private String pwhash = "";
	private String email = "";
	private String message = "";
	private String cv_url = "";
	private int shutdown = 0;

	public int getCode(){return code;}
	public String getInternal_id(){return internal_id;}
	public String getPwhash(){return pwhash;}
	/**
	 * Email is lower-cased both when set and when read, so values arriving through readExternal
	 * are normalized on read as well; setEmail(null) throws NullPointerException.
	 */
	public String getEmail(){return email.toLowerCase();}
	public String getMessage(){return message;}
	public String getCv_url(){return cv_url;}
	public int getShutdown(){return shutdown;}

	public void setCode(int code){this.code = code;}
	public void setInternal_id(String internal_id){this.internal_id = internal_id;}
	public void setPwhash(String pwhash){this.pwhash = pwhash;}
	public void setEmail(String email){this.email = email.toLowerCase();}
	public void setMessage(String message){this.message = message;}
	public void setCv_url(String cv_url){this.cv_url = cv_url;}
	public void setShutdown(int shutdown){this.shutdown = shutdown;}

	private boolean checkCode()throws AmpedException{
		boolean success = true;
		switch(code){
        	        case SUCCESS_PORTAL_REGISTER:
                        case SUCCESS_GAME_REGISTER:
                        case SUCCESS_THIRD_REGISTER:
                        case SUCCESS_ALREADY_REGISTER:
				success = true;
				break;
                        case FAILD_INPUT_ERR:
                        case FAILD_WITHDRAWAL:
                        case FAILD_WRONG_IDPW:
			case FAILD_WRONG_IDPW_NOT_USER:
			case FAILD_AGE_LIMIT:
				// Both failure groups throw error number 48 with a message of the form
				// code:message, e.g. "104:" followed by the message text.
				throw new AmpedException(48,code+":"+getMessage());
			case FAILD_WEB_MAINDATA_ERROR:
			case FAILD_WEB_GAMEDATA_ERROR:
				throw new AmpedException(48,code+":"+getMessage());
			// Unknown codes, including 201 and 202, raise no exception; the public getters return
			// null for them instead.
			default:
				success = false;
		}

		return success;
	}

	public String getUserID()throws AmpedException{
		if(checkCode())
			return getInternal_id();
		else
			return null;
	}

	public String getPassword()throws AmpedException{
		if(checkCode())
			return getPwhash();
		else
			return null;
	}

	public String getEmailAddress()throws AmpedException{
		if(checkCode())
			return getEmail();
		else
			return null;
	}

	/**
	 * readExternal reads these seven fields in exactly this order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeInt(code);
		out.writeObject(internal_id);
		out.writeObject(pwhash);
		out.writeObject(email);
		out.writeObject(message);
		out.writeObject(cv_url);
		out.writeInt(shutdown);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		code = in.readInt();
		internal_id = (String)in.readObject();
		pwhash = (String)in.readObject();
		email = (String)in.readObject();
		message = (String)in.readObject();
		cv_url = (String)in.readObject();
		shutdown = in.readInt();
	}
}
