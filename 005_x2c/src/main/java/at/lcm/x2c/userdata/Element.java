package at.lcm.x2c.userdata;

/** Abstract class which encapsulates basic element properties.
 */
public abstract class Element {
	protected Value value; // element value
	/**
	 * Set by subclasses after a successful read or write; this class never clears it.
	 */
	protected boolean isSync; // flag is set if element was synchronized with controller
	
	/**
	 * Get element value.
	 * @return Element value.
	 */
	public Value getValue() {
		return value;
	}
	
	/**
	 * Returns synchronization flag.
	 * @return Is synchronized with target
	 */
	public boolean isSynchronized() {
		return isSync;
	}
}
