/*
 * Identifies one block outport by system path, mask name and outport name. equals and hashCode
 * compare all three, so two instances built from equal values match in lists and hashed
 * collections.
 */
package at.lcm.x2c.core.structure;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Block outport that enables a control block: its system path (without root), block mask name
 * and outport name.
 */
public class EnableBlock implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Public and assignable although it takes part in equals and hashCode; it must not change
	 * while the object is held in a hash set or used as a map key.
	 */
	public List<String> systems;
	private final String name;
	private final String outportName;

	public EnableBlock(List<String> systems, String name, String outportName)
	{
		this.systems = systems;
		this.name = name;
		this.outportName = outportName;
	}

	public String getName()
	{
		return name;
	}

	public String getOutportName()
	{
		return outportName;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof EnableBlock))
			return false;
		EnableBlock other = (EnableBlock) obj;
		return Objects.equals(systems, other.systems) && Objects.equals(name, other.name)
				&& Objects.equals(outportName, other.outportName);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(systems, name, outportName);
	}
}
