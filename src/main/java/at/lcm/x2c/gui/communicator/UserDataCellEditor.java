/*
 * Builds the Swing editor for a table cell holding an Element, choosing a text field or a combo
 * box from the element's value type, and later reads the edited value back from whichever
 * component was built. getTableCellEditorComponent stores its component in a shared field that
 * getCellEditorValue then inspects, so the two must run in that order for the same edit.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.gui.utils.GuiUtils;
import at.lcm.x2c.userdata.Element;
import at.lcm.x2c.userdata.MaskParameterEditor;
import at.lcm.x2c.userdata.NumericValue;
import at.lcm.x2c.userdata.StringValue;
import at.lcm.x2c.userdata.Value;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class UserDataCellEditor extends AbstractCellEditor implements TableCellEditor {

  private static final long serialVersionUID = 1L;
  /**
   * Component from the most recent getTableCellEditorComponent call; while it is still null,
   * getCellEditorValue falls through to the exception branch.
   */
  private Component component;

  @Override
  public Object getCellEditorValue() {

    Object editorValue;

    // A combo box yields its selected item and a text field its raw text; either reaches
    // UserDataTableModel.setValueAt, which casts it to String.
    if (this.component instanceof JComboBox) {
      editorValue = ((JComboBox<?>) component).getSelectedItem();
    } else if (this.component instanceof JTextField) {
      editorValue = ((JTextField) component).getText();
    } else {
      throw new RuntimeException("Invalid editor type");
    }

    return editorValue;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table,
      Object value,
      boolean isSelected,
      int row,
      int column) {

    // Cast without a check, so this editor must only be registered for Element columns, as
    // UserDataPanel does.
    Element element = (Element) value;
    Value elementValue = element.getValue();

    if (elementValue instanceof NumericValue) {
      JTextField comp = new JTextField(elementValue.getUserValue());
      this.component = comp;
    } else if (elementValue instanceof StringValue) {

      JComboBox<String> comboBox = new JComboBox<String>();

      // Borrows background and border from the cell's renderer so the combo box matches the row
      // while editing; hasFocus is passed as true.
      TableCellRenderer renderer = table.getCellRenderer(row, column);
      Component rendererComp = renderer.getTableCellRendererComponent(table, value, isSelected, true, row, column);
      if (rendererComp != null) {
        comboBox.setOpaque(true);
        comboBox.setBackground(rendererComp.getBackground());
        if (rendererComp instanceof JComponent) {
          comboBox.setBorder(((JComponent) rendererComp).getBorder());
        }
      } else {
        comboBox.setOpaque(false);
      }

      // A string value gets a combo box only for a mask parameter, filled with the data type's
      // item names and preselected with its current value; any other string element falls back to
      // a text field.
      if (element instanceof MaskParameterEditor) {
        MaskDataType maskDataType = ((MaskParameterEditor) element).getMaskParameter().getMaskDataType();
        String[] boxValues = ((MaskComboBox) maskDataType).getItemNames();
        comboBox.setModel(new DefaultComboBoxModel<String>(boxValues));
        comboBox.setSelectedItem(((MaskComboBox) maskDataType).getValue());
        component = comboBox;
      } else {
        JTextField comp = new JTextField(elementValue.getUserValue());
        this.component = comp;
      }

    } else {
      throw new RuntimeException("Invalid editor type");
    }

    // Scaling runs after the branch so both component kinds get the same font size.
    component.setFont(component.getFont().deriveFont((float) GuiUtils.SCALED_FONT_SIZE));
    return component;
  }

}
