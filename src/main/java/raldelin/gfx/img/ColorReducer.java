package raldelin.gfx.img;

import java.util.Arrays;

/**
 * Cuts an image down to a palette image of at most maxColors colours (median cut over R, G, B
 * and A). The CLUT entries are RGBA words, 0xRRGGBBAA, as CLUGLImage expands them.
 */
public class ColorReducer{
	/** distinct colours of the image, and how many pixels have each */
	int[] col, cnt;
	/** boxes of the cut: col[from[i]] up to col[to[i]] */
	int[] from, to;
	/** the widest channel of each box and its spread */
	int[] widest, range;
	int boxes;

	public ColorReducer(){
	}
	public CLUGLImage convert(ArrayGLImage src, int maxColors){
		int w = src.getWidth(), h = src.getHeight();
		int[] p = new int[w*h];
		PixelSample ps = src.getPixelSample();
		for(int l = 0; l < p.length; l++) p[l] = ps.nextRGBA();

		int[] sorted = p.clone();
		Arrays.sort(sorted);
		int n = 0;
		for(int l = 0; l < sorted.length; l++){
			if(l == 0 || sorted[l] != sorted[l-1]) n++;
		}
		int[] uniq = new int[n];
		col = new int[n];
		cnt = new int[n];
		n = 0;
		for(int l = 0; l < sorted.length; l++){
			if(l == 0 || sorted[l] != sorted[l-1]) uniq[n++] = sorted[l];
			cnt[n-1]++;
		}
		System.arraycopy(uniq, 0, col, 0, n);

		from = new int[maxColors];
		to = new int[maxColors];
		widest = new int[maxColors];
		range = new int[maxColors];
		boxes = 1;
		from[0] = 0;
		to[0] = n;
		measure(0);
		while(boxes < maxColors && split());

		int[] clut = new int[256];
		// unused entries are opaque, so they don't make CLUGLImage pick an alpha format
		Arrays.fill(clut, 0xff);
		for(int b = 0; b < boxes; b++) clut[b] = average(from[b], to[b]);

		int[] map = new int[n];
		for(int l = 0; l < n; l++) map[l] = nearest(uniq[l], clut, boxes);
		byte[] pix = new byte[w*h];
		for(int l = 0; l < p.length; l++) pix[l] = (byte)map[Arrays.binarySearch(uniq, p[l])];
		return new CLUGLImage(w, h, 8, pix, clut);
	}
	static int channel(int c, int ch){
		return (c >>> (24-ch*8)) & 0xff;
	}
	/**
	 * Splits the box with the widest channel range at the pixel-weighted median of that channel.
	 * Returns false when no box holds more than one colour.
	 */
	boolean split(){
		int best = -1;
		for(int b = 0; b < boxes; b++){
			if(range[b] > 0 && (best < 0 || range[b] > range[best])) best = b;
		}
		if(best < 0) return false;
		int f = from[best], t = to[best], ch = widest[best];
		sort(f, t, ch);
		long total = 0;
		for(int l = f; l < t; l++) total += cnt[l];
		long sum = 0;
		int m = f+1;
		for(int l = f; l < t-1; l++){
			sum += cnt[l];
			m = l+1;
			if(sum*2 >= total) break;
		}
		// a run of equal values stays in one box
		while(m < t-1 && channel(col[m], ch) == channel(col[m-1], ch)) m++;
		while(m > f+1 && channel(col[m], ch) == channel(col[m-1], ch)) m--;
		to[best] = m;
		measure(best);
		from[boxes] = m;
		to[boxes] = t;
		measure(boxes);
		boxes++;
		return true;
	}
	/** finds the channel of box b whose values spread widest */
	void measure(int b){
		range[b] = 0;
		for(int ch = 0; ch < 4; ch++){
			int mn = 255, mx = 0;
			for(int l = from[b]; l < to[b]; l++){
				int v = channel(col[l], ch);
				if(v < mn) mn = v;
				if(v > mx) mx = v;
			}
			if(mx-mn > range[b]){
				range[b] = mx-mn;
				widest[b] = ch;
			}
		}
	}
	/** counting sort of col[f..t) and cnt[f..t) by one channel */
	void sort(int f, int t, int ch){
		int[] start = new int[257];
		for(int l = f; l < t; l++) start[channel(col[l], ch)+1]++;
		for(int l = 1; l < 257; l++) start[l] += start[l-1];
		int[] c = new int[t-f], k = new int[t-f];
		for(int l = f; l < t; l++){
			int i = start[channel(col[l], ch)]++;
			c[i] = col[l];
			k[i] = cnt[l];
		}
		System.arraycopy(c, 0, col, f, t-f);
		System.arraycopy(k, 0, cnt, f, t-f);
	}
	int average(int f, int t){
		long[] s = new long[4];
		long total = 0;
		for(int l = f; l < t; l++){
			for(int ch = 0; ch < 4; ch++) s[ch] += (long)channel(col[l], ch)*cnt[l];
			total += cnt[l];
		}
		int c = 0;
		for(int ch = 0; ch < 4; ch++) c = (c << 8) | (int)((s[ch]+total/2)/total);
		return c;
	}
	static int nearest(int c, int[] clut, int num){
		int best = 0, bestd = Integer.MAX_VALUE;
		for(int l = 0; l < num; l++){
			int d = 0;
			for(int ch = 0; ch < 4; ch++){
				int v = channel(c, ch)-channel(clut[l], ch);
				d += v*v;
			}
			if(d < bestd){
				bestd = d;
				best = l;
			}
		}
		return best;
	}
}
