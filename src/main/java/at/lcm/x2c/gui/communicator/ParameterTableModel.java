/*
 * Backs a three-column table of a block's visible mask parameters, collected once at construction
 * in the mask's name order. Column 1 passes the MaskDataType object to the renderer and editor,
 * and it is editable only for changeable parameters. Column 2 shows that changeable flag.
 * setValueAt sets the value and converts it for control blocks; if either step is rejected it
 * restores the old value and reports the error. On success it logs the change, repaints the row
 * and downloads the block when connected.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

/**
 * Visible mask parameters of a block: name, value and whether it may be changed. A changed value
 * is set on the mask parameter, converted and, while connected, downloaded to the target.
 */
class ParameterTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COL_NAMES = {"Name", "Value", "Editable"};

	private final Communicator gui;
	private final Block block;
	/**
	 * The rows are fixed at construction. A parameter that fails to read is logged and left out.
	 */
	private final List<MaskParameter> parameters = new ArrayList<>();

	ParameterTableModel(Communicator gui, Block block) {
		this.gui = gui;
		this.block = block;
		for (String name : block.getMask().getMaskParameterNames()) {
			try {
				MaskParameter param = block.getMask().getMaskParameter(name);
				if (param.isVisible()) {
					parameters.add(param);
				}
			} catch (Exception e) {
				gui.addLogLine("Block " + block.getMaskName() + ": " + e.getMessage());
			}
		}
	}

	@Override
	public String getColumnName(int column) {
		return COL_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Declaring MaskDataType for column 1 lets the table pick the renderer and editor
		// registered for that class.
		switch (columnIndex) {
			case 1:
				return MaskDataType.class;
			case 2:
				return Boolean.class;
			default:
				return String.class;
		}
	}

	@Override
	public int getRowCount() {
		return parameters.size();
	}

	@Override
	public int getColumnCount() {
		return COL_NAMES.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		MaskParameter param = parameters.get(rowIndex);
		switch (columnIndex) {
			case 0:
				return param.getName();
			case 1:
				return param.getMaskDataType();
			default:
				return param.isChangeable();
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return columnIndex == 1 && parameters.get(rowIndex).isChangeable();
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		MaskParameter param = parameters.get(rowIndex);
		String oldValue = param.getValue();
		// The editor returns a String for text and the selected item for a combo box, so toString
		// gives the text. Unchanged text returns early, with no conversion, log or download.
		String newValue = value.toString();
		if (newValue.equals(oldValue)) {
			return;
		}
		// Blocks that are not ControlBlocks only get setValue, with no conversion and no download.
		ControlBlock ctrlBlock = block instanceof ControlBlock ? (ControlBlock) block : null;
		try {
			setAndConvert(param, newValue, ctrlBlock);
		} catch (Exception e) {
			// a value the mask or the conversion rejects is not kept
			try {
				// The old value goes back through the same conversion, so the converted block data
				// matches it again.
				setAndConvert(param, oldValue, ctrlBlock);
			} catch (Exception restoreError) {
				gui.addLogLine("* Restoring " + param.getName() + " failed: " + restoreError.getMessage());
			}
			gui.addLogLine("Invalid value '" + newValue + "' for " + block.getMaskName() + "." + param.getName()
					+ ": " + e.getMessage());
			JOptionPane.showMessageDialog(gui, "Invalid value '" + newValue + "'\n" + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		gui.addLogLine(block.getMaskName() + "." + param.getName() + " = " + param.getValue());
		fireTableRowsUpdated(rowIndex, rowIndex);
		// A download error is only logged, and the new value stays set.
		if (ctrlBlock != null && gui.isConnected()) {
			try {
				ctrlBlock.downloadBlockData(gui.protocol);
				gui.addLogLine("Block " + block.getMaskName() + " downloaded");
			} catch (Exception e) {
				gui.addLogLine("* Download problem | Block " + block.getMaskName() + " | " + e.getMessage());
			}
		}
	}

	/**
	 * If setValue throws, conversion is skipped; if conversion throws, the new value has already
	 * been set. This is why setValueAt restores the old value after either failure.
	 */
	private static void setAndConvert(MaskParameter param, String value, ControlBlock ctrlBlock) throws Exception {
		param.setValue(value);
		if (ctrlBlock != null && !ctrlBlock.isCoT()) {
			ctrlBlock.convertParameters();
		}
	}
}
