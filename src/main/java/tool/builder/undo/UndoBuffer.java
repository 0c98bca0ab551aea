/*
 * Keeps a fixed number of slots, each holding the undo and redo operations of one step. Callers
 * add operations to the slot at curs, then call store to move on. Undo steps back and returns that
 * slot's undo list; redo returns its redo list and steps forward. num marks the end of the
 * redoable range, so store discards any redo past curs.
 */
package tool.builder.undo;

import java.util.ArrayList;

public class UndoBuffer {
	int bufsize;
	int num;
	int curs;
	Operations[] oplist;

	public UndoBuffer(){
		this(20);
	}

	public UndoBuffer(int s){
		bufsize = s;
		oplist = new Operations[ s ];
		for(int l=0; l<s; l++){
			oplist[ l ] = new Operations();
		}
	}

	public void init(){
		curs = 0;
		num = 0;
	}

	public void store(){
		// when full, drop the oldest slot and reuse it at the end
		if( curs >= bufsize-1 ){
			Operations o = oplist[0];
			System.arraycopy(oplist, 1, oplist, 0, bufsize-1);
			oplist[ bufsize-1 ] = o;
		}else{
			curs++;
		}
		num = curs;
		oplist[ curs ].clear();
	}

	public Operation[] getUndoOperations(){
		if( curs>0 && curs <= num ){
			return (Operation[])(oplist[--curs].undoop.toArray(new Operation[0]));
		} else
			return null;
	}

	public Operation[] getRedoOperations(){
		if( curs>=0 && curs < num ){
			return (Operation[])(oplist[curs++].redoop.toArray(new Operation[0]));
		} else
			return null;
	}

	public void addUndoOperation(Operation o){
		// Undo operations go in front, so adding A and then B gives the list [B, A], which undoes
		// in reverse order.
		oplist[curs].undoop.add(0,o);
	}

	public void addRedoOperation(Operation o){
		oplist[curs].redoop.add(o);
	}

	public void clearOperations(){
		oplist[curs].clear();
	}

	static class Operations {
		ArrayList undoop = new ArrayList();
		ArrayList redoop = new ArrayList();
		void clear(){
			undoop.clear();
			redoop.clear();
		}
	}
}
