/*
 * Masks words from the global settings' filter list in chat text, turning each match into "***".
 * throughFilter applies the filter words in order and restarts on the new text whenever one
 * changes it, until a full pass changes nothing. isDirtyWordsMessage compares that result with the
 * input. Only filterlist is serialized; specialCharacters is never written or read here, and
 * throughFilter treats null as an empty list.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class ChatFilter implements Externalizable, Cloneable {
	public String[] filterlist;

	private ArrayList specialCharacters;

	/**
	 * True when any filter word matched, and also when checkWrongChar replaced a backquote under
	 * the kr setting.
	 */
	public static boolean isDirtyWordsMessage(String message) {
		String ret = ChatFilter.throughFilter(message);
		return !message.equals(ret);
	}

	public static String throughFilter(String message) {
		GameSetting set = GameSetting.getSetting();
		ChatFilter chatfilter = set.chatfilter;
		message = ChatFilter.checkWrongChar(message);
		ArrayList spkeylist;
		if(chatfilter.specialCharacters==null)
		{
			spkeylist = new ArrayList();
		}
		else
		{
			spkeylist = chatfilter.specialCharacters;
		}
		String chatstr = new String(message);
		// Restarting from the first word after any change lets a replacement expose new matches
		// for earlier words; each change adds one level of recursion.
		for (int i=0; i<chatfilter.filterlist.length; i++) {
			String tmpstr = new String(chatstr);
			chatstr = stringReplace(chatstr, chatfilter.filterlist[i], spkeylist);
			if (!chatstr.equals(tmpstr)) {
				return throughFilter(chatstr);
			}
		}
		return chatstr;
	}

	/**
	 * Case-insensitive match in which spaces, U+3000 and characters whose Integer codes are in
	 * wordlist may sit between the letters of checkstr. Each match, from its first to its last
	 * letter, becomes "***". At a mismatch, text through the candidate's first letter is kept and
	 * scanning resumes after it.
	 */
	private static String stringReplace(String str, String checkstr, ArrayList wordlist) {
		// Empty input returns an empty string, and an empty filter word leaves the text unchanged.
		if (str.length() == 0 || str == null)
			return "";
		if (checkstr.length() == 0 || checkstr == null)
			return str;

		StringBuffer strbuff = new StringBuffer(str);
		String check = checkstr.toLowerCase();
		// tmpbuff is a lowercased copy trimmed in step with strbuff so one index serves both;
		// matching runs on tmpbuff and output is copied from strbuff.
		StringBuffer tmpbuff = new StringBuffer(str.toLowerCase());
		String deststr = "";
		while (true) {
			if (tmpbuff.length() == 0)
				break;
			int index = tmpbuff.toString().indexOf(check.charAt(0));
			boolean isreplace = false;
			if (index >= 0) {
				int checkcount = 0;
				for (int i=index; i<tmpbuff.length(); i++) {
					char chbuff = tmpbuff.charAt(i);
					if (chbuff == check.charAt(checkcount)) {
						// With check "ab" and text "xa b": index 1, 'a' matches, the space is
						// skipped and 'b' completes the match, so deststr gains "x***" and four
						// characters are deleted from both buffers.
						if (checkcount == check.length()-1) {
							deststr += strbuff.substring(0, index)+"***";
							strbuff.delete(0, i+1);
							tmpbuff.delete(0, i+1);
							isreplace = true;
							break;
						}
						++checkcount;
					} else
					if (chbuff != ' ' && chbuff != 0x3000 && !wordlist.contains(new Integer(chbuff))) {
						deststr += strbuff.substring(0, index+1);
						strbuff.delete(0, index+1);
						tmpbuff.delete(0, index+1);
						isreplace = true;
						break;
					}
				}
			}
			// Scanning stops when the first letter no longer occurs or a partial match runs off
			// the end; the remaining text is then appended unmasked.
			if (!isreplace)
				break;
		}
		deststr += strbuff.toString();
		return deststr;
	}

	/**
	 * Under the kr language setting, backquotes become spaces before filtering, and spaces are
	 * skipped inside matches, so a backquote between letters no longer stops a match.
	 */
	public static String checkWrongChar(String s) {
		if (GameSetting.getSetting().isLanguage("kr")) {
			return s.replace('`', ' ');
		}
		return s;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(filterlist);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		filterlist = (String[])in.readObject();
	}
}
