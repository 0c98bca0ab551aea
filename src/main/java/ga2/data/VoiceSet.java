/*
 * Holds a named set of voice clips cut from one Vorbis audio resource, each clip given by a start,
 * an end, a volume and a buffer count, and writes them out by hand through Externalizable.
 * getVoiceSound loads and decodes the audio resource on the first request, then builds and caches
 * one SoundSource per clip. preloard runs every index through that same path. clearCache disposes
 * the decoded song and drops every cached source, so the next request loads again. A failed load
 * sets a flag that makes all later requests return null, and no method here clears it.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.app.SoundSource;
import raldelin.app.VorbisSong;
import raldelin.io.Resource;
import raldelin.util.ResourceManager;

public class VoiceSet implements AmpedItem, Externalizable{
	public static final int ATTACK			=0;
	public static final int FINISHATTACK	=1;
	public static final int MOVEATTACK		=2;
	public static final int CHARGEATTACK	=3;
	public static final int SPECIALATTACK	=4;
	public static final int DAMAGE			=5;
	public static final int BIGDAMAGE		=6;
	public static final int HUGEDAMAGE		=7;
	public static final int SPECIALDAMAGE	=8;
	public static final int DOWN			=9;
	public static final int DOWNRECOVER		=10;
	public static final int VOLTAGEON		=11;
	public static final int DIE				=12;
	
	public boolean privately;
	public String name ="";
	public String desc ="none";
	public String path = "";
	public String icon = "/icon/etc/voice_m.agi";
	
	/**
	 * Indexed by the vid passed to getVoiceSound; null slots are allowed and give null.
	 */
	public Voice[] voice;
	public int[][] battlevoice;
	public float mastervol=1;
	
	/**
	 * Null until the first successful load and again after clearCache; every clip's source is cut
	 * from this one decoded song.
	 */
	VorbisSong song;
	boolean err;
	/**
	 * Kept only so clearCache can flush it; it is always set before song, so it is non-null
	 * whenever song is.
	 */
	Resource res;
	
	public int efxicon;
		
	public boolean isPrivately(){
		return privately;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getIcon() {
		return icon;
	}
	
	public int getIconEffect(){
		return efxicon;
	}
	
	public SoundSource getVoiceSound(int vid){
		// A negative id, or an earlier load failure, returns null before any loading is tried.
		if(err || vid<0)return null;
		if(voice==null || vid>=voice.length || voice[vid]==null)return null;
		if(song==null){
			try{
				// The local resource is tried first with one leading slash removed, e.g.
				// "/v/a.ogg" becomes "v/a.ogg"; the ResourceManager lookup then uses the path
				// unchanged.
				res = GameSetting.getSetting().getLocalResource(path.startsWith("/")?path.substring(1):path);
				if(res==null)res = ResourceManager.getResource(path);
				
				// If both lookups fail, res is null and the resulting exception is caught below,
				// which sets err.
				byte[] b = (byte[])res.getContent();
				song = new VorbisSong(b);
			}catch(Exception e){
				err = true;
			}
			if(song==null)return null;
		}
		
		Voice v = voice[vid];
		if(v.ss==null){
			// The clip volume is baked in at creation, e.g. vol 0.5 times mastervol 0.8 gives 0.4;
			// a later mastervol change only reaches a clip after clearCache rebuilds its source.
			v.ss = song.getSoundSource(v.start,v.end,v.vol*mastervol);
			if(v.ss==null)return null;
			v.ss.initContext(0,v.bufnum);
		}
		return v.ss;
	}
	
	public void preloard(){
		if(voice==null)return;
		int len = voice.length;
		for(int l=0;l<len;l++){
			getVoiceSound(l);
		}
	}
	
	public void clearCache(){
		if(song!=null){
			song.dispose();
			song = null;
			if(voice!=null){
				for(int l=0;l<voice.length;l++){
					if(voice[l]!=null) // flush source caches
					voice[l].ss=null;
				}
			}
			res.flush(5);
		}
	}
	
	/**
	 * Returns a fresh Voice with default values that is not placed in the voice array.
	 */
	public Voice voice(){
		return new Voice();
	}
	
	public String toString(){
		return new StringBuilder("VoiceSet[ ").append(name).append(" ]").toString();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeBoolean(privately);
		out.writeUTF(name);
		out.writeUTF(desc);
		out.writeUTF(path);
		// icon goes through writeObject rather than writeUTF, so a null icon survives the round
		// trip.
		out.writeObject(icon);
		out.writeFloat(mastervol);
		// The count is written as a short, followed by one presence flag per slot, so null slots
		// keep their positions when read back.
		out.writeShort(voice==null?0:voice.length);
		for(int l=0;voice!=null && l<voice.length;l++){
			if(voice[l]!=null){
				out.writeBoolean(true);
				voice[l].writeExternal(out);
			}else out.writeBoolean(false);
		}
		out.writeObject(battlevoice);
		out.writeByte(efxicon);
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		privately = in.readBoolean();
		name = in.readUTF();
		desc = in.readUTF();
		path = in.readUTF();
		icon = (String)in.readObject();
		mastervol = in.readFloat();
		voice = new Voice[in.readShort()];
		for(int l=0;l<voice.length;l++){
			if(in.readBoolean()){
				voice[l] = new Voice();
				voice[l].readExternal(in);
			}
		}
		battlevoice = (int[][])in.readObject();
		// Masked to 0..255 on reading, so only the low 8 bits survive, e.g. 300 reads back as 44.
		efxicon = in.readByte()&0xff;
	}
	
	/**
	 * Clip bounds within the shared song; ss is the cached source and is neither written nor read
	 * by the external form.
	 */
	public static class Voice{
		public String name ="";
		public float start;
		public float end;
		public float vol =1;
		public int bufnum =1;
		SoundSource ss;
		
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeUTF(name);
			out.writeFloat(start);
			out.writeFloat(end);
			out.writeFloat(vol);
			out.writeByte(bufnum);
		}

		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
			name = in.readUTF();
			start = in.readFloat();
			end = in.readFloat();
			vol = in.readFloat();
			bufnum = in.readByte();
		}
		
		public String toString(){
			return new StringBuilder("Voice[ ").append(name).append(" ]").toString();
		}
	}
}
