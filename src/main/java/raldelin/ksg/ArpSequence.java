package raldelin.ksg;

/**
 * One arpeggio pattern, made by SoundBank.genarp. Each step of data packs a semitone offset or
 * level byte in bits 0-7, a legato flag in bit 16 and a rest flag in bit 17.
 */
public class ArpSequence{
	public String name;
	/** step length in ticks at KSGDriver.PPQ */
	public int notelen;
	public boolean oneshot;
	public int loopstart;
	public int loopend;
	public int[] data;
}
