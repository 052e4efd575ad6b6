package at.lcm.x2c.userdata;

/**
 * The top-level GUI element for the user-defined interface. Each element
 * must have an <code>Value</code> object.
 */
public abstract class Element {
	/**
	 * Set by subclasses. It stays null until they create it.
	 */
	protected Value value;
	
	/**
	 * Get the Value object of this element.
	 * @return The value object.
	 */
	public Value getValue() {
		return value;
	}
}
