/*
 * Converts serialized SoundSource objects in ".snd" files into WAVE files through javax.sound.
 * main takes leading "-d dir" options that set the static output folder, then exports each
 * remaining path. A directory is walked recursively. Each file is read with
 * ExternalizerInputStream and passed to the two-argument export.
 */
package raldelin.util;

import java.io.File;
import java.io.FileInputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import raldelin.app.SoundSource;
import raldelin.io.ExternalizerInputStream;
import raldelin.net.ByteBufferInputStream;

public class WavExporter{
	static File dstdir;
	
	public static void export(SoundSource ss, File f) throws Exception{
		AudioFormat.Encoding enc;
		// 8-bit samples are written as unsigned PCM and every other width as signed, as WAVE
		// expects. Both are little-endian.
		if(ss.samplebits == 8){
			enc = AudioFormat.Encoding.PCM_UNSIGNED;
		}
		else{
			enc = AudioFormat.Encoding.PCM_SIGNED;
		}

		AudioFormat af = new AudioFormat(
			enc, (float)ss.freq, ss.samplebits,
			ss.channel, ss.channel*ss.samplebits/8, (float)ss.freq, false
		);
		// Frame count is bytes / bytes per sample / channels. For example, 176400 bytes of 16-bit
		// stereo give 176400/2/2 = 44100 frames.
		int len = ss.wave.limit()/(ss.samplebits/8)/ss.channel;
		AudioInputStream ais = new AudioInputStream(
			new ByteBufferInputStream(ss.wave), af, len
		);
		AudioSystem.write(ais, AudioFileFormat.Type.WAVE, f);
		System.out.println(f.getPath()+" "+af);
	}
	public static void export(File ssf) throws Exception{
		// After the recursion the directory's own path is checked too, and it returns at the
		// suffix test unless the name ends in ".snd".
		if(ssf.isDirectory()){
			File list[] = ssf.listFiles();
			for(int l = 0; l < list.length; l++){
				export(list[l]);
			}
		}
		String path = ssf.getPath();
		if(!path.endsWith(".snd")){
			return;
		}
		File f;
		// Strips the four characters of ".snd". Without -d the WAV goes beside the source. With -d
		// it goes into that folder under the same base name.
		if(dstdir == null){
			f = new File(path.substring(0, path.length()-4)+".wav");
		}
		else{
			f = new File(dstdir, ssf.getName().substring(0, ssf.getName().length()-4)+".wav");
		}
	
		ExternalizerInputStream eis = new ExternalizerInputStream(
			new FileInputStream(ssf)
		);
		SoundSource ss = (SoundSource)eis.readObject();
		eis.close();

		export(ss, f);
	}
	public static void main(String args[]) throws Exception{
		int l;
		// Only leading "-d" pairs are options, and a later one replaces an earlier folder. The
		// first other argument ends option parsing, and it and every argument after it are
		// exported.
		for(l = 0; l < args.length; l++){
			if(args[l].equals("-d")){
				l++;
				dstdir = new File(args[l]);
				continue;
			}
			break;
		}
		for(; l < args.length; l++){
			export(new File(args[l]));
		}
	}
}
