/*
 * Converts WAV files into SoundSource objects with a fixed sample layout and writes each one to a
 * .snd file through ExternalizerOutputStream. getSoundSource decodes one file and normalises its
 * samples. convert parses the command line, converts each named file and prints ok or ng for it.
 * main runs convert and sets the exit status.
 */
package raldelin.util;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import raldelin.app.SoundSource;
import raldelin.io.ExternalizerOutputStream;

/**
 * WAV ファイルを SoundSource に変換してシリアライズするためのヘルパークラスです。
 * 
 * 引数で WAV ファイル名を渡すと
 * 変換された SoundSource を、シリアライズしてファイルに保存します。
 * 
 * @see SoundSource
 */
public class SoundMaker
{

	/**
	 * WAV ファイルから SoundSource を作成する
	 * @param file WAV ファイル
	 * @return SoundSource、失敗した場合は null
	 */
	public static SoundSource getSoundSource(File file) throws IOException
	{
		// Load Wave Data
		AudioInputStream ais = null;
		try
		{
			SoundSource ss = new SoundSource();
			ais = AudioSystem.getAudioInputStream(file);
			AudioFormat af = ais.getFormat();
			ss.freq     = af.getFrameRate();
			ss.samplebits = af.getSampleSizeInBits();
			ss.channel  = af.getChannels();
			// The whole stream is read into one array sized bytes per sample times frames times
			// channels; for example, 16-bit stereo with 1,000 frames needs 4,000 bytes.
			byte[] data = new byte[(int)(af.getSampleSizeInBits()/8 * ais.getFrameLength() * ss.channel)];
			// Any encoding other than unsigned PCM is treated as signed.
			boolean signed = af.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED;
			byte[] buf = new byte[1024];
			DataInputStream dis = new DataInputStream(ais);
			dis.readFully(data);

			System.out.print(ss.samplebits + "bit " + (signed?"signed":"unsigned"));
			System.out.print(" " + (af.isBigEndian()?"big-endian " :"little-endian ") + " " + af);

			// 符号や big/little を補正。16-bit はリトルエンディアン、8-bit は符号なしにそろえる。
			if (signed)
			{
				if (ss.samplebits==8)
				{
					// Adding 128 to each signed 8-bit byte shifts it to unsigned: -128 becomes 0
					// and 127 becomes 255.
					for (int i=0;i<data.length;i++) data[i] += 128;
				}
				if (ss.samplebits==16&&af.isBigEndian())
				{
					// Swaps each byte pair so that big-endian 16-bit samples become little-endian.
					for (int i=0;i<data.length;i+=2) {
						byte b = data[i];data[i]=data[i+1];data[i+1]=b;
					}
				}
			}
			else
			{
				if (ss.samplebits==16)
				{
					// Unsigned 16-bit samples are read from the high and low bytes for the source
					// byte order, shifted down by 32768 to signed, and stored low byte first;
					// 0x8000 becomes 0 and 0xFFFF becomes 32767.
					int hi = af.isBigEndian() ? 0: 1;
					int lo = af.isBigEndian() ? 1: 0;
					for (int i=0;i<data.length;i+=2)
					{
						short s = (short)((((int)data[i+hi]&0xff)<<8 | (int)data[i+lo]&0xff)-32768);
						data[i] = (byte)s;
						data[i+1]   = (byte)(s>>>8);
					}
				}
			}
			ais.close();
			// バイトバッファを構築
			ss.wave = ByteBuffer.allocateDirect(data.length).put(data);
			// put moved the position to the end; resetting it lets readers start at the first
			// byte.
			ss.wave.position(0);

			return ss;
		}
		catch (Exception e)
		{
			// Any failure returns null, which convert turns into an error for that file.
			e.printStackTrace();
			return null;
		}
		finally
		{
			if (ais != null)
			{
				try { ais.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * 引数で指定されたファイルを変換して保存する。
	 * 先頭の "-d ディレクトリ" で出力先を指定できる。
	 * @param args コマンドライン引数
	 */
	public static void convert(String[] args)
	{
		String tn;
		int _f = -1,_t = -1;
		String outdir = System.getProperty("user.dir");

		HashSet converted = new HashSet();

		System.out.println("SoundSource Export...");
		int l;
		for (l=0;l<args.length;l++) {
			// Leading "-d dir" pairs set the output directory; a later pair overrides an earlier
			// one, and the first other argument starts the file list.
			if (args[l].equals("-d") && args.length>l+1) { // output directory
				outdir = args[l+1];l++;
			} else break;
		}
		for (;l<args.length;l++)
		{
			tn = args[l].trim();
			// Names already converted are skipped; a failed name is not recorded, so a repeated
			// name is tried again.
			if (converted.contains(tn)) continue;
			System.out.print("clip["+tn+"]...");
			FileOutputStream fos = null;
			try
			{
				SoundSource ss = getSoundSource(new File(tn));
				if (ss == null) throw new IOException("cannot load " + tn);
				// The output path is outdir, a slash, the name from RaldelinUtil.getFileName, and
				// the .snd suffix.
				fos = new FileOutputStream(outdir +"/"+
				RaldelinUtil.getFileName(tn) +
				".snd");
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ExternalizerOutputStream eos = new ExternalizerOutputStream(bos);
				eos.writeObject(ss);
				eos.close();
				System.out.println("ok");
				converted.add(tn);
			}
			catch (Exception e)
			{
				System.out.println("ng("+e.getMessage()+")");
			}
			finally
			{
				if (fos != null)
				{
					try { fos.close(); } catch (IOException e) {}
				}
			}
		}
	}

	/**
	 * メインエントリ
	 * @param args コマンドライン引数
	 */
	public static void main(String[] args) throws IOException
	{
		try
		{
			SoundMaker.convert(args);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			// Exit status is 1 only when convert itself throws; per-file failures are caught
			// inside it and still end with 0.
			System.exit(1);
		}
		System.exit(0);
	}

}
