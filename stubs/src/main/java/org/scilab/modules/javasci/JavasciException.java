// Stand-in for the Scilab host's org.scilab.modules.javasci.JavasciException and the nested exceptions callers name.
package org.scilab.modules.javasci;

public abstract class JavasciException extends Exception {

	private static final long serialVersionUID = 1L;

	protected JavasciException(String message) {
		super(message);
	}

	public static class InitializationException extends JavasciException {
		private static final long serialVersionUID = 1L;

		public InitializationException(String message) {
			super(message);
		}
	}

	public static class UndefinedVariableException extends JavasciException {
		private static final long serialVersionUID = 1L;

		public UndefinedVariableException(String message) {
			super(message);
		}
	}
}
