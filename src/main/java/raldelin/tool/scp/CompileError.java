package raldelin.tool.scp;

public class CompileError extends Error {
	private static final boolean dialogFlag = false;

	public static final long serialVersionUID = 1L;

	public static final int aa = 0;

	Node node;

	String errorMessage;

	public CompileError(String msg, Node n) {
		super(msg);

		// Built and shown only when dialogFlag is set. Being modal, showing it would block
		// here until it is closed.
		if (dialogFlag) {
			CompileErrorDialog dlg = new CompileErrorDialog(null);
			dlg.setLabel(msg);
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(dialogFlag);
			dlg.dispose();
		}
		errorMessage = msg;
		node = n;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String getMessage() {
		// Assumes node is a non-null SimpleNode.
		return super.getMessage() + " node:" + node
				+ " tokens:" + ((SimpleNode) node).concatTokens(" ");
	}
}
