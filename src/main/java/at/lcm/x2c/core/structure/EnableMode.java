package at.lcm.x2c.core.structure;

/**
 * What a disabled block does: HOLD keeps its state, RESET runs its Init function while disabled.
 */
public enum EnableMode
{
	HOLD, RESET
}
