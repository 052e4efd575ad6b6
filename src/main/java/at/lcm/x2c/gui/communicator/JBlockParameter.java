/*
 * Panel that shows a block's type, an advanced section with its implementation and parameter ID,
 * and a table of its parameters. setBlock refills the labels and replaces the table model with a
 * ParameterTableModel built from the Communicator and the block. Cells holding MaskDataType values
 * are drawn from their value, edited with MaskDataTypeCellEditor, and show their formatted value
 * as a tooltip.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.gui.utils.GuiUtils;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

class JBlockParameter extends JPanel {

	private static final long serialVersionUID = 1L;

	private JLabel lblBlockType;	
	private JTable tblParameters;
	// Advanced settings, shown by the Communicator's "Show advanced settings" button
	JPanel pnlAdvanced = new JPanel(new MigLayout("wrap 2, insets 0"));
	private JLabel lblImplementation = new JLabel();
	private JLabel lblParameterId = new JLabel();
	
	private Communicator gui;
	
	
	JBlockParameter(Communicator gui) {
		
		// The first column sizes to the labels and the second grows and fills, so the values and
		// the table take the remaining width.
		this.setLayout(new MigLayout("wrap 2, fill", "[][grow,fill]", "[]10[][grow,fill]"));
		this.gui = gui;
		
		
		add(new JLabel("Block type:"));
		lblBlockType = new JLabel();
		add(lblBlockType);
		
		pnlAdvanced.add(new JLabel("Implementation:"));
		pnlAdvanced.add(lblImplementation);
		pnlAdvanced.add(new JLabel("Parameter ID:"));
		pnlAdvanced.add(lblParameterId);
		pnlAdvanced.setVisible(false);
		add(pnlAdvanced, "span 2, hidemode 3");

		add(new JLabel("Parameters:"), "span 2");
		tblParameters = new JTable();
		// The table uses the scaled font size, and the renderer below adjusts the row height to
		// match.
		tblParameters.setFont(tblParameters.getFont().deriveFont((float) GuiUtils.SCALED_FONT_SIZE));
		tblParameters.addMouseMotionListener(new MouseMotionAdapter() {
			
			@Override
			public void mouseMoved(MouseEvent e) {

				String tooltip;
				JTable table = (JTable) e.getSource();
				Point p = e.getPoint();
				int row = table.rowAtPoint(p);
				int col = table.columnAtPoint(p);
				
				// The tooltip depends on the column: column 1 is cast to MaskDataType and column 2
				// to Boolean, and any other column uses toString. This relies on the column order
				// of ParameterTableModel.
				if(col == 1) {
					tooltip = ((MaskDataType) table.getValueAt(row, col)).getFormattedValue();
				}
				else if(col == 2) {
					if((Boolean)table.getValueAt(row, col)) {
						tooltip = "Parameter value can be modified";
					}
					else {
						tooltip = "Parameter value cannot be modified";
					}
				}
				else {
					tooltip = table.getValueAt(row, col).toString();
				}

				table.setToolTipText(tooltip);
			}
		});
		
		tblParameters.setDefaultRenderer(MaskDataType.class, new DefaultTableCellRenderer() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				
				Component comp = super.getTableCellRendererComponent(
						table, ((MaskDataType) value).getValue(), isSelected, hasFocus, row, column);
				
				// The row height follows the rendered cell's preferred height, so a larger font is
				// not clipped. It is compared first so that setRowHeight runs only when the height
				// actually differs.
				int prefHeight = (int) comp.getPreferredSize().getHeight();
				
				if(table.getRowHeight() != prefHeight) {
					table.setRowHeight(prefHeight);
				}
				
				return comp;
			}
		});
		tblParameters.setDefaultEditor(MaskDataType.class, new MaskDataTypeCellEditor());

		JScrollPane sp_Parameters	= new JScrollPane(tblParameters);		
		add(sp_Parameters, "span 2, grow");		
	}	
	
	void setBlock(Block block) {
		
		lblBlockType.setText(block.getName());
		// Only a ControlBlock has an implementation name; any other block shows an empty label.
		lblImplementation.setText(block instanceof ControlBlock ? ((ControlBlock) block).getUsedImplName() : "");
		lblParameterId.setText(Integer.toString(block.getParameterId()));
		// Each call builds a new model from the given block and replaces the table's previous one.
		tblParameters.setModel(new ParameterTableModel(gui, block));
	}
}
