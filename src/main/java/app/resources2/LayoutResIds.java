package app.resources2;

/**
 * Exposes one fixed int constant, set once in a static initializer.
 */
public abstract class LayoutResIds {
	public static final int layoutResId;
	static {
			layoutResId = 2131558400;
	}
}
