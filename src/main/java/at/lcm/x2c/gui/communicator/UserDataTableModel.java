/*
 * Exposes the shared element list as a four-column table: an editable flag, the element itself for
 * the Alias and Data columns, and its unit. Only the Data cell of an Editor element can be edited,
 * and committing an edit writes the entered text to the target through the communicator's
 * protocol.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.userdata.Editor;
import at.lcm.x2c.userdata.Element;
import at.lcm.x2c.userdata.Value;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

class UserDataTableModel extends AbstractTableModel {
  private static final long serialVersionUID = 1L;

  private static final String[] COL_NAMES = { "Editable", "Alias", "Data", "Unit" };

  /**
   * The panel's own list instance, so the row count follows its changes.
   */
  private ArrayList<Element> elements;

  private Communicator communicator;

  UserDataTableModel(Communicator communicator, ArrayList<Element> elements) {
    this.communicator = communicator;
    this.elements = elements;
  }

  @Override
  public String getColumnName(int columnIndex) {
    return COL_NAMES[columnIndex];
  }

  @Override
  public Class<?> getColumnClass(int colIndex) {
    // Element for columns 1 and 2 routes those cells to the custom editor and renderer; Boolean
    // gives column 0 a check box.
    if (colIndex == 0) {
      return Boolean.class;
    } else if (colIndex == 1) {
      return Element.class;
    } else if (colIndex == 2) {
      return Element.class;
    }
    return String.class;
  }

  @Override
  public int getColumnCount() {
    return COL_NAMES.length;
  }

  @Override
  public int getRowCount() {
    return elements.size();
  }

  @Override
  public boolean isCellEditable(int rowIndex, int colIndex) {
    // Limiting edits to Editor rows in column 2 is what lets setValueAt cast to Editor in its
    // column 2 branch.
    return colIndex == 2 && elements.get(rowIndex) instanceof Editor;
  }

  @Override
  public Object getValueAt(int rowIndex, int colIndex) {

    Element element = elements.get(rowIndex);
    Value value = element.getValue();
    switch (colIndex) {
    case 0:  // editable
      return (element instanceof Editor);
    case 1:  // alias
      return element;
    case 2:  // data
      return element;
    case 3:  // unit
      return value.getUnit();
    }
    // Reached only for column indices outside 0 to 3.
    return null;
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int colIndex) {
    Element element = elements.get(rowIndex);
    // When disconnected the edit is dropped with an error dialog and nothing is stored.
    if (!communicator.isConnected()) {
      JOptionPane.showMessageDialog(communicator, "Can't download. Not connected", "Error", JOptionPane.ERROR_MESSAGE);
    } else {
      Protocol protocol = communicator.protocol;

      if (colIndex == 2) {

        // The editor delivers a String, either the combo item or the field text; write failures
        // are shown in a dialog instead of propagating into the table.
        try {
          ((Editor) element).writeData(protocol, (String) value);
        } catch (Exception e) {
          JOptionPane.showMessageDialog(communicator, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

      }
    }
  }

}
