package raldelin.kwt;

/**
 * Decides which characters a TextInput accepts, both typed and pasted.
 */
public interface TextFilter{
	public boolean accept(char c);

	/**
	 * Character names: no control characters, no spaces and no delimiters.
	 */
	public static class Name implements TextFilter{
		static final String DELIMITERS=" \u3000!\"#$%&'()*+,./:;<=>?@[\\]^`{|}~";
		public boolean accept(char c){
			if(c<0x20 || c==0x7f)return false;
			if(Character.isISOControl(c) || Character.isWhitespace(c))return false;
			return DELIMITERS.indexOf(c)<0;
		}
	}

	public static class Digit implements TextFilter{
		public boolean accept(char c){
			return c>='0' && c<='9';
		}
	}

	public static class SerialCode implements TextFilter{
		public boolean accept(char c){
			return (c>='0' && c<='9') || (c>='A' && c<='Z') || (c>='a' && c<='z');
		}
	}

	/**
	 * Login ids and passwords: ASCII letters and digits.
	 */
	public static class ID implements TextFilter{
		public boolean accept(char c){
			return (c>='0' && c<='9') || (c>='A' && c<='Z') || (c>='a' && c<='z');
		}
	}

	/**
	 * Login ids that are e-mail addresses.
	 */
	public static class ID2 extends ID{
		public boolean accept(char c){
			return super.accept(c) || "@.-_+".indexOf(c)>=0;
		}
	}
}
