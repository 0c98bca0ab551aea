package ga2.data;

/**
 * Plain mutable defaults. The class itself checks no ranges.
 */
public class BBSSetting {
	public int threads=100;
	public int comments=100;
	public int repost=30000;
}
