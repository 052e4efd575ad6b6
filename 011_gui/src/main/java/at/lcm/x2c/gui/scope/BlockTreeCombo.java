/*
 * Shows the block currently used as a scope source in a read-only text field and lets the user
 * pick another one from a popup tree of the scope's model. Clicking the field or the arrow button
 * builds a fresh tree each time: a ScopeBlockTreeModel wrapped by FilteredTreeModel, headed by a
 * search field that filters it live and forwards arrow keys and Tab to the tree. A click on a tree
 * node, or Enter in the search field, commits a ControlBlock as a BlockPortSource on its first
 * port, or an IoBlock as an IoBlockSource, to the owning JSourcePane. It then updates the text
 * field and internalModel and hides the popup. The constructor reads the pane's current source
 * once to show the initial selection.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.XSystem;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.ScopeUtils;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A combo-box replacement (single-select, non-editable) whose popup shows the
 * whole model as a tree.
 *
 * The popup also carries a filter field that keeps the keyboard focus: typing
 * filters the tree live, the arrow keys navigate the tree, Tab completes the
 * filter text with the selected block name, and Enter takes the selected
 * block.
 */
class BlockTreeCombo extends JPanel
{
  private static final long serialVersionUID = 1L;
  private static final Logger logger = LogManager.getLogger();

  /** Width of the popup, which is typically wider than the combo itself. */
  private static final int POPUP_WIDTH = 300;

  /** Maximum height of the popup before the tree scrolls. */
  private static final int POPUP_MAX_HEIGHT = 300;

  /**
   * Owning pane: supplies the scope model and the current source, and receives every committed
   * selection.
   */
  private final JSourcePane srcPane;
  private final JTextField textField;
  private final BasicArrowButton button;
  /**
   * Created once and reused; showPopup replaces its whole content on each opening.
   */
  private final JPopupMenu popup;

  // holds the current selection, exposed as ListModel
  private final DefaultComboBoxModel internalModel;

  /**
   * Calls srcPane.getSource and the pane's cmbSourceType model right away, so the pane must have
   * both ready before this combo is constructed.
   */
  BlockTreeCombo(JSourcePane srcPane)
  {
    this.srcPane = srcPane;

    internalModel = new DefaultComboBoxModel<>();

    setLayout(new MigLayout("ins 0"));
    textField = new JTextField();
    // The text is only ever set by setSelectedBlock or setSelectedIoBlock, never typed.
    textField.setEditable(false);
    textField.setColumns(20);

    button = new BasicArrowButton(BasicArrowButton.SOUTH);

    popup = new JPopupMenu();

    textField.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // isEnabled resolves to the enclosing BlockTreeCombo, so the combo's own enabled state
        // decides whether the popup opens.
        if (isEnabled())
          showPopup();
      }
    });

    button.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (isEnabled())
          showPopup();
      }
    });

    // Only contentsChanged acts; added and removed intervals are ignored.
    srcPane.cmbSourceType.getModel().addListDataListener(new ListDataListener()
    {
      @Override
      public void intervalRemoved(ListDataEvent e)
      {
      }

      @Override
      public void intervalAdded(ListDataEvent e)
      {
      }

      @Override
      public void contentsChanged(ListDataEvent e)
      {
        // re-apply the current selection
        Object sel = internalModel.getSelectedItem();
        internalModel.setSelectedItem(sel);
      }
    });

    add(textField, "growx");
    add(button);

    // A source of any other type leaves the text field empty and internalModel without a
    // selection.
    SourceConfigType src = srcPane.getSource();
    if (src instanceof BlockPortSource)
    {
      setSelectedBlock(((BlockPortSource) src).getBlock());
    }
    else if (src instanceof IoBlockSource)
    {
      setSelectedIoBlock(((IoBlockSource) src).getBlock());
    }
  }

  /**
   * Model holding the currently selected block.
   */
  ListModel getModel()
  {
    return internalModel;
  }

  /**
   * Updates only the display and internalModel, not the pane's source. With system names [Ctrl,
   * Inner] and mask name PI, the field reads Ctrl/Inner/PI and the tooltip shows Parent:
   * Ctrl/Inner and Name: PI. A block in no subsystem shows only its mask name, and null shows the
   * placeholder and stores null.
   */
  void setSelectedBlock(ControlBlock block)
  {
    if (block == null)
    {
      textField.setText("No block selected");
      textField.setToolTipText(null);
    }
    else
    {
      List<String> sysNames = block.getSystem().asSystemNames(true);
      if (sysNames.isEmpty())
      {
        textField.setText(block.getMaskName());
        textField.setToolTipText(
            "<html>Name: " + block.getMaskName() + "</html>");
      }
      else
      {
        String subsys = Utils.joinString("/", sysNames);
        textField.setText(subsys + "/" + block.getMaskName());
        textField.setToolTipText("<html>Parent: " + subsys + "<br>Name: "
            + block.getMaskName() + "</html>");
      }
    }
    internalModel.setSelectedItem(block);
  }

  /**
   * Same text and tooltip layout as setSelectedBlock, for an IoBlock.
   */
  void setSelectedIoBlock(IoBlock block)
  {
    if (block == null)
    {
      textField.setText("No block selected");
      textField.setToolTipText(null);
    }
    else
    {
      List<String> sysNames = block.getSystem().asSystemNames(true);
      if (sysNames.isEmpty())
      {
        textField.setText(block.getMaskName());
        textField.setToolTipText(
            "<html>Name: " + block.getMaskName() + "</html>");
      }
      else
      {
        String subsys = Utils.joinString("/", sysNames);
        textField.setText(subsys + "/" + block.getMaskName());
        textField.setToolTipText("<html>Parent: " + subsys + "<br>Name: "
            + block.getMaskName() + "</html>");
      }
    }
    internalModel.setSelectedItem(block);
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    // The panel's own state alone does not disable its children, so the text field and the button
    // are switched explicitly.
    super.setEnabled(enabled);

    textField.setEnabled(enabled);
    button.setEnabled(enabled);
  }

  private void showPopup()
  {
    // Without a model there is nothing to show, so the popup silently stays closed.
    if (srcPane.scope.getModel() == null)
      return;

    // A new tree per opening reflects the model as it is now and starts with an empty filter.
    JTree tree = buildTree();
    // The cast holds because buildTree always installs a FilteredTreeModel.
    FilteredTreeModel filteredModel = (FilteredTreeModel) tree.getModel();

    JScrollPane scrollPane = new JScrollPane(tree);
    scrollPane.setPreferredSize(new Dimension(POPUP_WIDTH, POPUP_MAX_HEIGHT));

    JTextField searchField = new JTextField();
    searchField.setToolTipText(
        "Type to filter blocks by name, press Enter to select the first match");
    searchField.getDocument().addDocumentListener(new DocumentListener()
    {
      private void search()
      {
        String query = searchField.getText();
        // The filter is applied first: the structure-changed event rebuilds the tree, and the
        // expand or collapse pass then works on the new rows.
        TreePath match = filteredModel.setFilter(query);
        if (query == null || query.trim().isEmpty())
        {
          // done filtering: collapse back to a compact tree
          for (int row = tree.getRowCount() - 1; row >= 0; row--)
            tree.collapseRow(row);
        }
        else
        {
          // expand all nodes so every match is visible
          for (int row = 0; row < tree.getRowCount(); row++)
            tree.expandRow(row);
        }
        // The first depth-first match is selected so that Enter takes it; an empty query yields no
        // match and clears the selection.
        if (match != null)
        {
          tree.setSelectionPath(match);
          tree.scrollPathToVisible(match);
        }
        else
        {
          tree.clearSelection();
        }
      }

      @Override
      public void insertUpdate(DocumentEvent e)
      {
        search();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
        search();
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
        search();
      }
    });

    searchField.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Only block nodes commit; Enter on a model or system node does nothing.
        Object node = tree.getLastSelectedPathComponent();
        if (node instanceof ControlBlock)
          commitSelection((ControlBlock) node);
        else if (node instanceof IoBlock)
          commitIoBlockSelection((IoBlock) node);
      }
    });

    // bind the tree's keyboard actions to the search field
    bindArrowKey(searchField, tree, KeyEvent.VK_UP);
    bindArrowKey(searchField, tree, KeyEvent.VK_DOWN);
    bindArrowKey(searchField, tree, KeyEvent.VK_LEFT);
    bindArrowKey(searchField, tree, KeyEvent.VK_RIGHT);
    bindTabComplete(searchField, tree);

    JPanel content = new JPanel(new BorderLayout());
    content.add(searchField, BorderLayout.NORTH);
    content.add(scrollPane, BorderLayout.CENTER);

    // Drops the content of the previous opening, including its tree and listeners.
    popup.removeAll();
    popup.add(content);
    // Opens directly below the combo, aligned with its left edge.
    popup.show(this, 0, getHeight());

    // keep the popup inside the usable screen area (minus taskbars, docks
    // etc.) so the filter field is always reachable
    GraphicsConfiguration gc = popup.getGraphicsConfiguration();
    if (gc != null && popup.isShowing())
    {
      Rectangle screenBounds = gc.getBounds();
      Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
      int usableTop = screenBounds.y + screenInsets.top;
      int usableBottom = screenBounds.y + screenBounds.height
          - screenInsets.bottom;
      Point popupLoc = popup.getLocationOnScreen();
      int popupHeight = popup.getSize().height;
      int clampedY = Math.min(popupLoc.y, usableBottom - popupHeight);
      clampedY = Math.max(clampedY, usableTop);
      if (clampedY != popupLoc.y)
        popup.setLocation(popupLoc.x, clampedY);
    }

    // Requested after show, since focus can only go to a showing component; typing then filters at
    // once.
    searchField.requestFocusInWindow();
  }

  /**
   * Forwards the given key from the search field to the tree's own keyboard
   * action for that key, if the tree has one.
   */
  private void bindArrowKey(JTextField searchField, JTree tree, int keyCode)
  {
    // Looks up the tree's binding for the unmodified key. If the tree has none, or the action is
    // missing, the search field keeps its own handling, such as moving the caret with left and
    // right.
    KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, 0);
    Object treeActionKey = tree.getInputMap(JComponent.WHEN_FOCUSED)
        .get(keyStroke);
    if (treeActionKey == null)
      return;
    Action treeAction = tree.getActionMap().get(treeActionKey);
    if (treeAction == null)
      return;
    // The key code in the name gives each forwarded key its own action entry.
    String bindingName = "BlockTreeCombo.forwardToTree." + keyCode;
    searchField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke,
        bindingName);
    searchField.getActionMap().put(bindingName, new AbstractAction()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public void actionPerformed(ActionEvent e)
      {
        // the tree actions expect the tree as event source
        treeAction.actionPerformed(
            new ActionEvent(tree, ActionEvent.ACTION_PERFORMED, null));
      }
    });
  }

  /**
   * Tab replaces the filter text with the name of the block selected in the
   * tree and selects the part beyond the previously typed length.
   */
  private void bindTabComplete(JTextField searchField, JTree tree)
  {
    // Without this the focus system consumes Tab to move focus and the input-map binding is never
    // reached.
    searchField.setFocusTraversalKeysEnabled(false);
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
    searchField.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke,
        "BlockTreeCombo.tabComplete");
    searchField.getActionMap().put("BlockTreeCombo.tabComplete",
        new AbstractAction()
        {
          private static final long serialVersionUID = 1L;

          @Override
          public void actionPerformed(ActionEvent e)
          {
            Object node = tree.getLastSelectedPathComponent();
            // Only block names complete; a selected model or system node leaves the text as it is.
            if (!(node instanceof Block))
              return;
            int oldLength = searchField.getText().length();
            String maskName = ((Block) node).getMaskName();
            // setText fires the document listener, so the tree is re-filtered by the full name.
            // Example: typed pi with block PIctrl selected gives PIctrl with ctrl selected (index
            // 2 to 6).
            searchField.setText(maskName);
            searchField.select(Math.min(oldLength, maskName.length()),
                maskName.length());
          }
        });
  }

  private JTree buildTree()
  {
    ScopeBlockTreeModel sourceModel = new ScopeBlockTreeModel(
        srcPane.scope.getModel());
    FilteredTreeModel filteredModel = new FilteredTreeModel(sourceModel);
    JTree tree = new JTree(filteredModel);
    // The root is hidden, so its children form the top level.
    tree.setRootVisible(false);
    tree.getSelectionModel()
        .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setCellRenderer(new BlockTreeCellRenderer());

    // select the current source and scroll it into view
    SourceConfigType currentSrc = srcPane.getSource();
    if (currentSrc instanceof BlockPortSource)
    {
      Block current = ((BlockPortSource) currentSrc).getBlock();
      // Searched in the unfiltered source model; with the filter still empty, the path is
      // identical in the filtered model the tree shows.
      TreePath path = findPathInTree(sourceModel, current);
      if (path != null)
      {
        tree.setSelectionPath(path);
        tree.scrollPathToVisible(path);
      }
    }
    else if (currentSrc instanceof IoBlockSource)
    {
      IoBlock current = ((IoBlockSource) currentSrc).getBlock();
      if (current != null)
      {
        TreePath path = findPathInTree(sourceModel, current);
        if (path != null)
        {
          tree.setSelectionPath(path);
          tree.scrollPathToVisible(path);
        }
      }
    }

    // A single click commits at once; a click on blank space yields no path and a click on a
    // system node commits nothing.
    tree.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null)
          return;

        Object node = path.getLastPathComponent();
        if (node instanceof ControlBlock)
          commitSelection((ControlBlock) node);
        else if (node instanceof IoBlock)
          commitIoBlockSelection((IoBlock) node);
      }
    });

    return tree;
  }

  private TreePath findPathInTree(ScopeBlockTreeModel model, Block target)
  {
    return findPath(model, new TreePath(model.getRoot()), target);
  }

  /**
   * Depth-first search comparing nodes by identity, not equals; returns the first path found and
   * may visit every node of the model when the target is absent.
   */
  private TreePath findPath(ScopeBlockTreeModel model, TreePath current,
      Block target)
  {
    Object node = current.getLastPathComponent();
    if (node == target)
      return current;

    if (model.isLeaf(node))
      return null;

    for (int i = 0; i < model.getChildCount(node); i++)
    {
      Object child = model.getChild(node, i);
      TreePath result = findPath(model, current.pathByAddingChild(child),
          target);
      if (result != null)
        return result;
    }
    return null;
  }

  private void commitIoBlockSelection(IoBlock block)
  {
    try
    {
      // The source is set first; if that throws, the display is left unchanged, the popup stays
      // open and the error is only logged.
      srcPane.setSource(new IoBlockSource(block));
      setSelectedIoBlock(block);
      popup.setVisible(false);
    }
    catch (Exception ex)
    {
      logger.error(ex);
    }
  }

  private void commitSelection(ControlBlock block)
  {
    try
    {
      // The new source always uses the block's first port. A block without ports commits nothing
      // and the popup stays open.
      String[] portNames = ScopeUtils.getPortNames(block);
      if (portNames.length > 0)
      {
        srcPane.setSource(new BlockPortSource(block, portNames[0]));
        setSelectedBlock(block);
        popup.setVisible(false);
      }
    }
    catch (Exception ex)
    {
      logger.error(ex);
    }
  }

  private static class BlockTreeCellRenderer extends DefaultTreeCellRenderer
  {
    private static final long serialVersionUID = 1L;

    /**
     * Nodes are shown as text only.
     */
    BlockTreeCellRenderer()
    {
      // remove icons
      setLeafIcon(null);
      setOpenIcon(null);
      setClosedIcon(null);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
        boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
          hasFocus);

      if (value instanceof Model)
      {
        // Values of any other type keep the default text that the superclass call set.
        setText(((Model) value).getName());
      }
      else if (value instanceof XSystem)
      {
        XSystem sys = (XSystem) value;
        // A system without a parent (the top level) is labelled by its description, nested ones by
        // their name.
        setText(sys.getParent() == null ? sys.getDescription() : sys.getName());
      }
      else if (value instanceof Block)
      {
        setText(((Block) value).getMaskName());
      }

      return this;
    }
  }

  /**
   * Wraps the scope tree model and shows only blocks whose name matches the
   * filter plus their ancestors. {@code fireStructureChanged} only makes the
   * tree re-query the model, the ScopeBlockTreeModel itself is never
   * modified.
   */
  private static class FilteredTreeModel implements TreeModel
  {
    private final ScopeBlockTreeModel source;
    private final List<TreeModelListener> listeners = new ArrayList<>();
    /**
     * null means no filter and every child is shown; otherwise it holds every matching leaf and
     * all of its ancestors.
     */
    private Set<Object> included;
    /**
     * Path of the first matching leaf in depth-first order, built from source nodes. Every node on
     * it is included, so the path is also valid in the filtered view.
     */
    private TreePath firstMatch;

    FilteredTreeModel(ScopeBlockTreeModel source)
    {
      this.source = source;
    }

    /**
     * Updates the filter and returns the first tree path of a matching block
     * (depth-first order), null if nothing matches.
     */
    TreePath setFilter(String query)
    {
      // Reset on every call so an earlier match never leaks into a new result.
      firstMatch = null;
      if (query == null || query.trim().isEmpty())
      {
        included = null; // no filter
      }
      else
      {
        included = new HashSet<>();
        // Trimmed and lower-cased once here, so a query of " Pi " matches leaves named PI1 or Api
        // but not Gain.
        collectMatches(new TreePath(source.getRoot()),
            query.trim().toLowerCase());
      }
      fireStructureChanged();
      return firstMatch; // null if nothing matches
    }

    private boolean collectMatches(TreePath path, String lowerQuery)
    {
      Object node = path.getLastPathComponent();
      // Only leaves are matched by name. A system or model is included only when some descendant
      // leaf matches, never for its own name.
      if (source.isLeaf(node))
      {
        boolean matches = node instanceof Block
            && ((Block) node).getMaskName().toLowerCase().contains(lowerQuery);
        if (matches)
        {
          included.add(node);
          if (firstMatch == null)
            firstMatch = path;
        }
        return matches;
      }
      boolean anyMatch = false;
      int count = source.getChildCount(node);
      // No short-circuit: every child is visited so all matches, not only the first, are
      // collected.
      for (int i = 0; i < count; i++)
      {
        Object child = source.getChild(node, i);
        if (collectMatches(path.pathByAddingChild(child), lowerQuery))
          anyMatch = true;
      }
      if (anyMatch)
        included.add(node);
      return anyMatch;
    }

    /**
     * Recomputed on every call from the source's order, so indices from getChild and
     * getIndexOfChild stay consistent with each other while the filter is unchanged.
     */
    private List<Object> filteredChildren(Object parent)
    {
      int count = source.getChildCount(parent);
      List<Object> result = new ArrayList<>();
      for (int i = 0; i < count; i++)
      {
        Object child = source.getChild(parent, i);
        if (included == null || included.contains(child))
          result.add(child);
      }
      return result;
    }

    @Override
    public Object getRoot()
    {
      return source.getRoot();
    }

    @Override
    public boolean isLeaf(Object node)
    {
      // Delegates directly, so a node keeps its leaf status even when the filter hides all of its
      // children.
      return source.isLeaf(node);
    }

    @Override
    public int getChildCount(Object parent)
    {
      return filteredChildren(parent).size();
    }

    @Override
    public Object getChild(Object parent, int index)
    {
      return filteredChildren(parent).get(index);
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
      return filteredChildren(parent).indexOf(child);
    }

    @Override
    public void addTreeModelListener(TreeModelListener l)
    {
      listeners.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l)
    {
      listeners.remove(l);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {
      // not editable
    }

    private void fireStructureChanged()
    {
      // An event at the root makes the JTree discard and re-query its whole structure.
      TreeModelEvent event = new TreeModelEvent(this, new TreePath(getRoot()));
      // Iterates a copy so that listeners may add or remove themselves during notification.
      for (TreeModelListener l : new ArrayList<>(listeners))
        l.treeStructureChanged(event);
    }
  }
}
