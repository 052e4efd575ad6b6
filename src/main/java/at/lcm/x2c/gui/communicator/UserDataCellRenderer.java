/*
 * Renders the Alias and Data columns for Element rows: it shows the alias or the user value
 * through DefaultTableCellRenderer and attaches an HTML tooltip describing the element. Each call
 * also sets the table's row height to the rendered component's preferred height.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.gui.utils.GuiUtils;
import at.lcm.x2c.userdata.Element;
import at.lcm.x2c.userdata.MaskParameterEditor;
import at.lcm.x2c.userdata.Value;
import at.lcm.x2c.userdata.VariableViewer;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class UserDataCellRenderer extends DefaultTableCellRenderer {

  private static final long serialVersionUID = 1L;

  @Override
  public Component getTableCellRendererComponent(JTable table,
      Object value,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int column) {

    Component comp;
    Element element = (Element) value;

    // The model reports Element only for columns 1 and 2, so any other column reaching here shows
    // a placeholder text.
    switch (column) {
    case 1:
      comp = super.getTableCellRendererComponent(table, element.getValue().getAlias(), isSelected, hasFocus, row, column);

      // DefaultTableCellRenderer returns the same component for every cell, so the tooltip is
      // reset to null for other element types; otherwise a previous row's tooltip would stay.
      if (element instanceof MaskParameterEditor) {
        MaskParameterEditor mpEditor = (MaskParameterEditor) element;
        String blockLabel = mpEditor.getMaskParameter().getDedicatedBlock().getMaskName();
        String mpName = mpEditor.getMaskParameter().getName();
        ((JComponent) comp).setToolTipText("<html><b>Parameter</b><br>Block: " + blockLabel + "<br>" + "Parameter: " + mpName + "</html>");
      } else if (element instanceof VariableViewer) {
        VariableViewer varViewer = (VariableViewer) element;

        ((JComponent) comp).setToolTipText("<html><b>Variable</b><br>Name: " + varViewer.getName() + "<br>" + "Type: " + varViewer.getType() + "</html>");
      } else {
        ((JComponent) comp).setToolTipText(null);
      }

      break;
    case 2:
      comp = super.getTableCellRendererComponent(table, element.getValue().getUserValue(), isSelected, hasFocus, row, column);
      Value myValue = element.getValue();
      ((JComponent) comp).setToolTipText("<html>User Value: " + myValue.getUserValue() + "<br>" + "Data value: " + myValue.getTargetValue() + "</html>");
      break;
    default:
      comp = super.getTableCellRendererComponent(table, "<Invalid Cell Renderer>", isSelected, hasFocus, row, column);
      break;
    }

    // Font is scaled before the preferred height is measured, so the row height follows the scaled
    // font.
    comp.setFont(comp.getFont().deriveFont((float) GuiUtils.SCALED_FONT_SIZE));

    int prefHeight = (int)comp.getPreferredSize().getHeight();
    // One row height applies to all rows; the comparison avoids calling setRowHeight, which relays
    // out and repaints the table, on every cell paint.
    if (table.getRowHeight() != prefHeight) {
      table.setRowHeight(prefHeight);
    }

    return comp;
  }

}
