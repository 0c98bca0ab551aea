/*
 * Holds one line of NPC dialogue (text, NPC id, face id, sound id) and chains further lines
 * through a singly linked list in link. The array constructor builds the whole chain at once, and
 * every node in it shares the same speaker settings. sendEvent packs one node into a stage event.
 * Serialization writes a node's fields and then its link object, so a whole chain is written and
 * read as one unit.
 */
package ga2.data;

import ga2.stage.Stage;
import ga2.stage.event.BasicAmpedEvent;

import java.io.Closeable;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Speach implements Externalizable, Closeable {

	private String mes;
	private int npc_id;
	private int face;
	private int sound;
	public Speach link;

	public Speach() {
	}

	/**
	 * 喋りのデータを作成する
	 * @param mes_ 喋りの文字列、または配列
	 * @param npc_id_ NPC ID
	 * @param face_ 顔ID
	 * @param sound_ サウンドID
	 */
	public Speach(Object mes_,int npc_id_,int face_,int sound_) {
		npc_id = npc_id_;
		face = face_;
		// A negative sound id, including the -1 passed by the shorter constructors, is replaced by
		// a fixed default sound.
		sound = (sound_ >= 0 ? sound_: 1034);
		// For a String[], the first element stays in this node and each later element becomes a
		// new node appended to the tail, so ["A","B","C"] gives A→B→C. Any other non-String type
		// fails the cast.
		if (!(mes_ instanceof String)) {
			String[] m = (String[])mes_;
			mes = m[0];
			Speach base = this;
			for (int i=1;i<m.length;i++) {
				Speach spc = new Speach(m[i],npc_id_,face_,sound_);
				// base never moves, but link walks to the current tail each time, so element order
				// is kept.
				base.link(spc);
			}
		} else {
			mes = (String)mes_;
		}
	}

	public Speach(Object mes_,int npc_id,int face_) {
		this(mes_,npc_id,face_,-1);
	}

	public Speach(Object mes_,int npc_id) {
		this(mes_,npc_id,0);
	}

	public Speach(Object mes_) {
		this(mes_,-1);
	}

	public int getNpcID() {
		return npc_id;
	}

	public int getFace() {
		return face;
	}

	public int getSound() {
		return sound;
	}


	/**
	 * 喋りの文字列を取得する
	 */
	public String getMes() {
		return mes;
	}

	/**
	 * 喋りを連結する
	 */
	public Speach link(Speach spc) {
		// Appends spc after the last node of this chain, not directly after this node, and returns
		// spc.
		Speach s = this;
		while (s.link != null) s = s.link;
		s.link = spc;
		return spc;
	}

	public void sendEvent(int id,int group,Stage stage) {
		sendEvent(id,group,stage,-1);
	}

	public void sendEvent(int id,int group,Stage stage,int scrid) {
		// Sends only this node, not the linked lines; the int array carries id, group, face and
		// sound in that order.
		BasicAmpedEvent e = BasicAmpedEvent.create(scrid,47,new Object[]{
			new int[] {id,group,getFace(),getSound()},
			getMes()
		});
		stage.sendEvent(e);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(npc_id);
		out.writeInt(face);
		out.writeInt(sound);
		out.writeObject(mes);
		// Writing link last recurses through the chain, and readExternal must read the fields in
		// exactly this order.
		out.writeObject(link);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		npc_id = in.readInt();
		face = in.readInt();
		sound = in.readInt();
		mes = (String)in.readObject();
		link = (Speach)in.readObject();
	}

	public void close() throws IOException {
	}

}
