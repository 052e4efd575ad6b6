package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.BlockLicense;

/**
 * Entry of the license combo box: one license header template.
 */
public class LicenseTypeComboBoxEntry {

	private final BlockLicense license;

	public LicenseTypeComboBoxEntry(BlockLicense license) {
		this.license = license;
	}

	public BlockLicense getLicense() {
		return license;
	}

	@Override
	public String toString() {
		return license.getName();
	}
}
