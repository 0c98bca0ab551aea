package raldelin.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A clip taken through `SoundMaker -d dir clip.wav` to the game's .snd and back with
 * `WavExporter -d dir clip.snd`.
 */
public class SoundMakerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File writeClip(String name, AudioFileFormat.Type type, AudioFormat af, byte[] data) throws Exception {
		File f = new File(tmp.getRoot(), name);
		AudioInputStream ais = new AudioInputStream(new ByteArrayInputStream(data), af, data.length / af.getFrameSize());
		AudioSystem.write(ais, type, f);
		return f;
	}

	/** Runs both programs and answers the PCM bytes and format of the wav that comes back. */
	AudioInputStream roundTrip(File clip) throws Exception {
		File snd = tmp.newFolder();
		File out = tmp.newFolder();
		SoundMaker.convert(new String[] { "-d", snd.getPath(), clip.getPath() });
		String name = clip.getName().substring(0, clip.getName().length() - 4);
		WavExporter.main(new String[] { "-d", out.getPath(), new File(snd, name + ".snd").getPath() });
		return AudioSystem.getAudioInputStream(new File(out, name + ".wav"));
	}

	byte[] pcm(AudioInputStream ais) throws Exception {
		byte[] b = new byte[(int)(ais.getFrameLength() * ais.getFormat().getFrameSize())];
		new DataInputStream(ais).readFully(b);
		ais.close();
		return b;
	}

	@Test
	public void wavComesBackFromSnd() throws Exception {
		byte[] data = new byte[800];
		for (int i = 0; i < 400; i++) {
			short s = (short)(i * 80 - 16000);
			data[2 * i] = (byte)s;
			data[2 * i + 1] = (byte)(s >> 8);
		}
		AudioInputStream back = roundTrip(writeClip("mono.wav", AudioFileFormat.Type.WAVE, new AudioFormat(8000, 16, 1, true, false), data));
		AudioFormat af = back.getFormat();
		assertEquals(8000f, af.getSampleRate(), 0f);
		assertEquals(16, af.getSampleSizeInBits());
		assertEquals(1, af.getChannels());
		assertArrayEquals(data, pcm(back));
	}

	@Test
	public void bigEndianAndSigned8BitClipsAreStoredInTheGameForm() throws Exception {
		// AIFF keeps 16-bit samples big-endian and 8-bit samples signed.
		byte[] big = { 0x12, 0x34, (byte)0x80, 0x00, 0x7f, (byte)0xff, 0x00, 0x01 };
		AudioInputStream back = roundTrip(writeClip("big.aif", AudioFileFormat.Type.AIFF, new AudioFormat(11025, 16, 2, true, true), big));
		assertArrayEquals(new byte[] { 0x34, 0x12, 0x00, (byte)0x80, (byte)0xff, 0x7f, 0x01, 0x00 }, pcm(back));

		byte[] signed8 = { -128, -1, 0, 127 };
		back = roundTrip(writeClip("s8b.aif", AudioFileFormat.Type.AIFF, new AudioFormat(11025, 8, 1, true, false), signed8));
		assertEquals(AudioFormat.Encoding.PCM_UNSIGNED, back.getFormat().getEncoding());
		assertArrayEquals(new byte[] { 0, 127, (byte)128, (byte)255 }, pcm(back));
	}

	@Test
	public void aFileThatIsNoClipGivesNoSnd() throws Exception {
		File clip = tmp.newFile("text.wav");
		Files.write(clip.toPath(), "not a clip".getBytes("UTF-8"));
		File snd = tmp.newFolder();
		SoundMaker.convert(new String[] { "-d", snd.getPath(), clip.getPath() });
		assertFalse(new File(snd, "text.snd").exists());
	}
}
