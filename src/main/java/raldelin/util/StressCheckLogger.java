/*
 * Writes stress-check lines to a dated log file, and only when the server setting enables it.
 * createInstance sets one static instance and a static timestamp format; getInstance returns that
 * instance, or null if createInstance never passed its checks. openFile opens
 * stresscheck_<year>_<month>_<day>.log under path/fileName for appending. Each output overload
 * builds one line of key:value fields and passes it to writeLog.
 */
package raldelin.util;

import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StressCheckLogger	extends SimpleLogger {
	static StressCheckLogger instance;
	static SimpleDateFormat format;
	protected int date;
	
	public static StressCheckLogger getInstance() {
		return StressCheckLogger.instance;
	}
	
	/**
	 * Both early returns leave instance unchanged, so callers must handle a null from getInstance.
	 */
	public static void createInstance(String path) {
		ServerSetting ss = ServerSetting.getSetting();
		if(!ss.enablelog_stresschecklog){
			return;
		}
		if(RaldelinUtil.isEmpty(path)){
			return;
		}
		// instance is set before the format is built. If GameSetting throws, logging still works,
		// but format is null and lines carry no timestamp.
		StressCheckLogger.instance = new StressCheckLogger(path, "UTF-8");
		try{
			GameSetting set = GameSetting.getSetting();
			StressCheckLogger.format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z", set.getLocale());
			StressCheckLogger.format.setTimeZone(set.getTimeZone());
		}catch(Exception ex){
			StressCheckLogger.format = null;
			ex.printStackTrace();
		}
	}

	public StressCheckLogger(String file, String _enc) {
		super(file, _enc);
	}

	@Override
	protected void openFile() {
		if (printStream != null) {
			printStream.flush();
			printStream.close();
			printStream = null;
		}

		// The inherited fileName is used here as a subdirectory name; the actual file name is
		// built below from the current date.
		String path2 = path + "/" + fileName;

		Calendar calendar = Calendar.getInstance();

		date = calendar.get(Calendar.DATE);

		String fileName2 = "stresscheck_";

		// Calendar.MONTH counts from 0, so the +1 turns January into 1 and December into 12.
		fileName2 += numberFormat(calendar.get(Calendar.YEAR)) + "_"
				+ numberFormat(calendar.get(Calendar.MONTH) + 1) + "_"
				+ numberFormat(calendar.get(Calendar.DATE));
		fileName2 += ".log";

		File directory = new File(path2);
		if (!directory.exists()) {
			System.out.println("Make directory : " + directory.getPath());
			directory.mkdirs();
		}
		File file = new File(path2, fileName2);

		FileOutputStream fos;
		try {
			// true opens the file in append mode, so reopening on the same day adds to the
			// existing file. An IOException, including an unsupported enc, leaves printStream
			// null.
			fos = new FileOutputStream(file.getAbsolutePath(), true);
			if (enc == null) {
				printStream = new PrintStream(new BufferedOutputStream(fos, 8192), false);
			} else {
				printStream = new PrintStream(new BufferedOutputStream(fos, 8192), false, enc);
			}

		} catch (IOException ex) {
			System.out.println("Can't open file " + file);
			ex.printStackTrace();
		}
	}

	public void output(String chid, String cputime, String runtime, String sleeptime){
		final StringBuffer sb = new StringBuffer();
		if(StressCheckLogger.format != null){
			sb.append(StressCheckLogger.format.format(new Date()));
		}
		sb.append(" chid:"			+ chid);
		sb.append(" cputime:"		+ cputime);
		sb.append(" runtime:"		+ runtime);
		sb.append(" sleeptime:"		+ sleeptime);
		writeLog(sb.toString());
	}
	public void output(String chid, String cputime, String stagemode, String gametype, String gameid, String subid){
		final StringBuffer sb = new StringBuffer();
		if(StressCheckLogger.format != null){
			sb.append(StressCheckLogger.format.format(new Date()));
		}
		sb.append(" chid:"				+ chid);
		// This overload writes its cputime argument under the label excessivetime.
		sb.append(" excessivetime:"		+ cputime);
		sb.append(" stagemode:"			+ stagemode);
		sb.append(" gametype:"			+ gametype);
		sb.append(" gameid:"			+ gameid);
		sb.append(" subid:"				+ subid);
		writeLog(sb.toString());
	}

}
