/*
 * Exposes two fixed int constants, set once in a static initializer.
 */
package app.resources2;

public abstract class DialogResIds {
	public static final int firstResId, secondResId;
	
	static {
			firstResId = 2131296258;
			secondResId = 2131296272;
	}
}
