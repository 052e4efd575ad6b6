/*
 * Shows the user's elements in a scrollable table and keeps each VariableViewer's address in step
 * with the application's MAP file. The panel owns the element list and shares it by reference with
 * the table model, so every add, remove or clear is followed by a full table-changed notification.
 * When the map file or UPC file changes or a connection is made, each variable's address is looked
 * up by name in the parsed MAP data.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.userdata.Element;
import at.lcm.x2c.userdata.VariableViewer;
import at.lcm.x2c.utils.MapFileData;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;

import net.miginfocom.swing.MigLayout;

public class UserDataPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * The table model reads this list directly; changing it without elementsChanged leaves the
   * table's row count stale.
   */
  private ArrayList<Element> elements = new ArrayList<Element>();

  private Communicator communicator;

  private JTable table;

  private UserDataPanel() {
  }

  public UserDataPanel(Communicator communicator) {
    this();
    this.communicator = communicator;

    setLayout(new MigLayout("fill"));

    this.communicator.addMapFileListener(new Communicator.MapFileListener() {

      @Override
      public void fileChanged(File mapFile) {
        updateAddresses(mapFile);
      }
    });
    this.communicator.addConnectionListener(new Communicator.ConnectionListener() {
      @Override
      public void disconnected(Protocol protocol) {
      }

      @Override
      public void connected(Protocol protocol) {
        updateAddresses(UserDataPanel.this.communicator.getApplicationMapFile());
      }
    });
    this.communicator.addUPCFileListener(new Communicator.UPCFileListener() {

      @Override
      public void fileChanged(File upcFile) {
        updateAddresses(UserDataPanel.this.communicator.getApplicationMapFile());
      }
    });

    // Editor and renderer are registered for Element.class, which the model reports for the Alias
    // and Data columns.
    table = new JTable(new UserDataTableModel(communicator, elements));
    table.setDefaultEditor(Element.class, new UserDataCellEditor());
    table.setDefaultRenderer(Element.class, new UserDataCellRenderer());

    JScrollPane scrTablePane = new JScrollPane(table);
    add(scrTablePane, "grow");

  }

  private void updateAddresses(File mapFile) {
    Protocol protocol = communicator.protocol;
    // Addresses are resolved only when connected to a non-generic processor with a map file; in
    // every other case, disconnect included, they stay as they are.
    if (communicator.isConnected()
        && protocol.getProcessorInfoData().isGeneric() == false
        && mapFile != null) {

      MapFileData mapData;
      try {
        mapData = communicator.protocol.getProcessorInfoData().getMapFileContent(mapFile.getAbsolutePath());
      } catch (IOException ioe) {
        mapData = null;
        // A failed MAP read is logged and no address is touched.
        communicator.addLogLine("UserData: Error reading MAP file contents");
        return;
      }

      for (Element element : elements) {
        if (element instanceof VariableViewer) {
          // Each element has its own try, so one unresolved symbol is logged and the remaining
          // variables still get their addresses.
          try {
            VariableViewer varViewer = (VariableViewer) element;
            BigInteger address = mapData.getSymbolAddress(varViewer.getName());
            varViewer.setAddress(address);
          } catch (Exception e) {
            communicator.addLogLine("UserData: MAP file: " + e.getMessage());
          }

        }

      }

    }
  }

  /**
   * The model reads the list directly; the table is notified after each change.
   */
  public void clearElements() {
    elements.clear();
    table.invalidate();
    elementsChanged();
  }

  public void addElement(Element element) {
    elements.add(element);
    table.invalidate();
    elementsChanged();
  }

  public void removeElement(Element element) {
    elements.remove(element);
    table.invalidate();
    elementsChanged();
  }

  /**
   * An open editor is cancelled first because its row may no longer hold the same element; the
   * event built from only the model tells the table that all rows changed.
   */
  private void elementsChanged() {
    if (table.isEditing()) {
      table.getCellEditor().cancelCellEditing();
    }
    table.tableChanged(new TableModelEvent(table.getModel()));
  }

  public Element[] getElements() {
    // Returns a new array, so callers such as the polling worker iterate a snapshot rather than
    // the live list.
    Element[] elements = this.elements.toArray(new Element[this.elements.size()]);
    return elements;
  }

  void updateTable() {
    // Only repaints, so cells re-read their values from the model without a row change event; the
    // polling worker calls this after each cycle.
    table.repaint();
  }

}
