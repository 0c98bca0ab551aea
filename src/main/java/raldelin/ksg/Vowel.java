/*
 * Shapes audio with four formant resonators whose settings are blended from a fixed table of
 * fourteen formant sets. setPhonome picks or interpolates table entries from a position in [0,1],
 * turns each formant frequency into a cosine term scaled by rate, and boosts the gains. filter
 * then reads the freq, radius and gain arrays that setPhonome last stored, runs four two-pole
 * sections in parallel on the same input, sums them and soft-clips the result. Each section's
 * delay state lives in instance fields that are shared across filter calls and cleared by reset.
 */
package raldelin.ksg;

public class Vowel
{
	/**
	 * Ordered table that setPhonome walks through; index 0 is used at position 0 and index 13 at
	 * position 1.
	 */
	static final Phoneme[] pho = new Phoneme[14];

	private static double[] dv(double f0, double f1, double f2, double f3)
	{ // shorthand double[] initializers
		return new double[]{f0, f1, f2, f3};
	}
	private static float[] fv(float f0, float f1, float f2, float f3)
	{ // shorthand float[] initializers
		return new float[]{f0, f1, f2, f3};
	}

	public static class Phoneme
	{
		double voicegain;
		double noisegain;
		double[] formfreq;
		double[] formradius;
		float[] formgain;
		/**
		 * The passed formgain array is changed in place from dB to linear, so 10 dB becomes about
		 * 3.162 and -20 dB becomes 0.1.
		 */
		public Phoneme(double voicegain,double noisegain,double[] formfreq,double[] formradius,float[] formgain)
		{
			this.voicegain = voicegain;
			this.noisegain = noisegain;
			this.formfreq = formfreq;
			this.formradius = formradius;
			this.formgain = formgain;
			// dB to linear gain
			for (int l = 0; l < 4; l++) formgain[l] = (float) Math.pow(10.0, formgain[l] / 20.0);
		}
	}
	/**
	 * Each entry gets a fresh gain array from fv, so the in-place dB conversion never touches
	 * another entry.
	 */
	static
	{
		pho[0] =  new Phoneme(1.00D, 0.00D, dv(  273D, 2086D, 2754D, 3270D), dv(0.996D, 0.945D, 0.979D, 0.440D), fv( 10F,  -16F,  -12F,  -17F));   // a u<
		pho[1] =  new Phoneme(1.00D, 0.00D, dv(  385D, 2056D, 2587D, 3150D), dv(0.987D, 0.930D, 0.890D, 0.400D), fv( 10F,  -20F,  -20F,  -20F));   //   u
		pho[2] =  new Phoneme(1.00D, 0.00D, dv(  515D, 1805D, 2526D, 3103D), dv(0.977D, 0.810D, 0.875D, 0.400D), fv( 10F,  -10F,  -10F,  -13F));   //   e'
		pho[3] =  new Phoneme(1.00D, 0.00D, dv(  773D, 1676D, 2380D, 3027D), dv(0.950D, 0.830D, 0.880D, 0.600D), fv( 10F,   -6F,  -20F,  -20F));   //   e
		pho[4] =  new Phoneme(1.00D, 0.00D, dv(  770D, 1153D, 2450D, 3140D), dv(0.950D, 0.970D, 0.780D, 0.800D), fv(  0F,   -9F,  -29F,  -39F));   //   o
		pho[5] =  new Phoneme(1.00D, 0.00D, dv(  637D,  895D, 2556D, 3070D), dv(0.910D, 0.900D, 0.950D, 0.910D), fv(  0F,   -3F,  -17F,  -20F));   // o>
		pho[6] =  new Phoneme(1.00D, 0.00D, dv(  637D,  895D, 2556D, 3070D), dv(0.910D, 0.900D, 0.950D, 0.910D), fv(  0F,   -3F,  -17F,  -20F));   //   O (sil 637D 895D)
		pho[7] =  new Phoneme(1.00D, 0.00D, dv(  561D, 1084D, 2541D, 3345D), dv(0.965D, 0.930D, 0.930D, 0.900D), fv(  0F,  -10F,  -15F,  -20F));   //   o'<
		pho[8] =  new Phoneme(1.00D, 0.00D, dv(  515D, 1031D, 2572D, 3345D), dv(0.976D, 0.950D, 0.960D, 0.960D), fv(  0F,   -3F,  -11F,  -20F));   // O'
		pho[9] =  new Phoneme(1.00D, 0.00D, dv(  349D,  918D, 2350D, 2731D), dv(0.986D, 0.940D, 0.960D, 0.950D), fv(-10F,  -20F,  -27F,  -33F));   // a^
		pho[10] = new Phoneme(1.00D, 0.00D, dv(  394D, 1297D, 1441D, 2754D), dv(0.959D, 0.780D, 0.980D, 0.950D), fv(-10F,  -16F,  -16F,  -40F));   // i^<
		pho[11] = new Phoneme(1.00D, 0.00D, dv(  462D, 1200D, 2500D, 3000D), dv(0.990D, 0.640D, 0.200D, 0.100D), fv(  5F,  -10F,  -20F,  -30F));
		pho[12] = new Phoneme(1.00D, 0.00D, dv(  265D, 1176D, 2352D, 3277D), dv(0.987D, 0.940D, 0.970D, 0.940D), fv(-10F,  -22F,  -20F,  -31F));   // e^<
		pho[13] = new Phoneme(1.00D, 0.00D, dv(  204D, 1570D, 2481D, 3133D), dv(0.980D, 0.940D, 0.980D, 0.800D), fv(-10F,  -15F,  -12F,  -30F));   //   i
	}

	/**
	 * Per resonator, the i fields hold the input at the current, previous and second previous
	 * sample, and the o fields hold the previous two outputs.
	 */
	float i00,i01,i02,o01,o02;
	float i10,i11,i12,o11,o12;
	float i20,i21,i22,o21,o22;
	float i30,i31,i32,o31,o32;

	/**
	 * After setPhonome, freq holds cosines of pole angles rather than Hz.
	 */
	double[] freq = new double[4];
	double[] radius = new double[4];
	float[] gain = new float[4];

	public void reset()
	{
		o02 = o01 = i02 = i01 = i00 = 0.0f;
		o12 = o11 = i12 = i11 = i10 = 0.0f;
		o22 = o21 = i22 = i21 = i20 = 0.0f;
		o32 = o31 = i32 = i31 = i30 = 0.0f;
	}

	/**
	 * rate multiplies every formant frequency, so rate 2 places a 273 Hz formant at 546 Hz
	 * relative to 44100 Hz.
	 */
	public void setPhonome(float cur_con,float rate)
	{
		if (cur_con <= 0) {
		Phoneme p = pho[0];
		for (int l = 0; l < 4; l++) {
			freq[l] = p.formfreq[l];
			radius[l] = p.formradius[l];
			gain[l] = p.formgain[l];
			}
		} else if (cur_con >= 1) {
		Phoneme p = pho[13];
		for (int l = 0; l < 4; l++) {
			freq[l] = p.formfreq[l];
			radius[l] = p.formradius[l];
			gain[l] = p.formgain[l];
			}
		} else {
		// interpolate between the two neighbouring phonemes
		int i = (int) (cur_con * 13.0f);
		// For cur_con 0.5, the position is 6.5, so i is 6 and dx is 0.5, and freq[0] becomes 637 +
		// (561 - 637) * 0.5 = 599.
		double dx = cur_con * 13.0f - i;
		Phoneme p0 = pho[ i ];
		Phoneme p1 = pho[ i + 1];
		for (int l = 0; l < 4; l++) {
			freq[l] = p0.formfreq[l] + (p1.formfreq[l]-p0.formfreq[l])*dx;
			radius[l] = p0.formradius[l] + (p1.formradius[l]-p0.formradius[l])*dx;
			gain[l] = p0.formgain[l] + (p1.formgain[l]-p0.formgain[l])*(float)dx;
			}
		}
		final double Fs = 44100;
		for (int l = 0; l < 4; l++) {
			// For 273 Hz at rate 1, this gives cos(0.0389), which is about 0.99924.
			freq[l] = Math.cos(2 * Math.PI * freq[l]/Fs * rate);
		}
		for (int l = 0; l < 4; l++) {
			// At rate 1 the gains are multiplied by 1.16, and at rate 2 by 1.64.
			gain[l] = gain[l] * (1 + rate*rate*0.16f);
		}
	}

	/**
	 * Filters data in place over the first len samples; len must not exceed data.length.
	 */
	public void filter(int len, float[] data, boolean check)
	{
		{
		final double a0,b0,c0;
		final double a1,b1,c1;
		final double a2,b2,c2;
		final double a3,b3,c3;
		// a = r² and b = -2r·cos put the poles at radius r and the formant angle, and c = (1 -
		// r²)/2 scales the peak gain.
		a0 = radius[0] * radius[0];
		b0 = -2 * radius[0] * freq[0];
		c0 = 0.5-0.5*a0;
		a1 = radius[1] * radius[1];
		b1 = -2 * radius[1] * freq[1];
		c1 = 0.5-0.5*a1;
		a2 = radius[2] * radius[2];
		b2 = -2 * radius[2] * freq[2];
		c2 = 0.5-0.5*a2;
		a3 = radius[3] * radius[3];
		b3 = -2 * radius[3] * freq[3];
		c3 = 0.5-0.5*a3;

		// saved filter state, put back afterwards unless check is set
		float i0 = i00,i1=i01,i2=i02,o1=o01,o2=o02;
		float j0 = i10,j1=i11,j2=i12,p1=o11,p2=o12;
		float k0 = i20,k1=i21,k2=i22,q1=o21,q2=o22;
		float l0 = i30,l1=i31,l2=i32,r1=o31,r2=o32;
		for(int l=0;l<len;l++){
			float in = data[l];

			i00 = gain[0]*in;
			// y[n] = c(x[n] - x[n-2]) - b·y[n-1] - a·y[n-2]; the x[n] - x[n-2] term puts zeros at
			// DC and at half the sample rate.
			double new_o01 = c0*i00-c0*i02-(a0*o02)-(b0*o01);
			i02 = i01;
			i01 = i00;
			o02 = o01;
			o01 = (float)new_o01;

			i10 = gain[1]*in;
			double new_p1 = c1*i10-c1*i12-(a1*o12)-(b1*o11);
			i12 = i11;
			i11 = i10;
			o12 = o11;
			o11 = (float)new_p1;

			i20 = gain[2]*in;
			double new_q1 = c2*i20-c2*i22-(a2*o22)-(b2*o21);
			i22 = i21;
			i21 = i20;
			o22 = o21;
			o21 = (float)new_q1;

			i30 = gain[3]*in;
			double new_r1 = c3*i30-c3*i32-(a3*o32)-(b3*o31);
			i32 = i31;
			i31 = i30;
			o32 = o31;
			o31 = (float)new_r1;
			// The four sections share one input and are summed, giving parallel formants.
			data[l] = o01 + o11 + o21 + o31;
			// cubic soft clipping
			data[l] = data[l]-(data[l]*data[l]*data[l])*0.166666f;
		}
		// When check is false the delay state is rewound, so the next call starts from the same
		// state as this one even though data was still filtered; an input of 1 here comes out as
		// about 0.833 after clipping.
		if (check == false) {
			i00 = i0;
			i01 = i1;
			i02 = i2;
			o01 = o1;
			o02 = o2;
			i10 = j0;
			i11 = j1;
			i12 = j2;
			o11 = p1;
			o12 = p2;
			i20 = k0;
			i21 = k1;
			i22 = k2;
			o21 = q1;
			o22 = q2;
			i30 = l0;
			i31 = l1;
			i32 = l2;
			o31 = r1;
			o32 = r2;
			}
		}
	}
}
