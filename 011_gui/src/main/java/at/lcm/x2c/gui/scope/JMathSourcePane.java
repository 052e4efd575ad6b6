/*
 * Edits one math channel of a scope with a function combo and one or two operand combos. Each
 * operand offered is an enabled display channel that the math channel accepts as a source. A user
 * change writes to the MathChannelConfig at mathIndex, then updateGui rebuilds every combo from
 * that config and listeners are told which channel changed. The updating flag mutes the combo
 * listeners while updateGui fills them, so programmatic selection never writes back into the
 * config.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.MathChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class JMathSourcePane extends JPanel
{
  private static final long serialVersionUID = 1L;

  private final Scope scope;
  /**
   * Index among the scope's math channels, not among all channels.
   */
  private final int mathIndex;

  private JComboBox cmbFunction;
  private JComboBox cmbSourceA;
  private JComboBox cmbSourceB;

  private final List<JSourcePane.ConfigChangedListener> listener = new ArrayList<>();
  /**
   * True only while updateGui refreshes the combos; the action listeners return early while it is
   * set.
   */
  private boolean updating;
  /**
   * Operand count of the current layout; it starts at 0, so the first arrange call with a nonzero
   * count builds the layout.
   */
  private int arrangedOperands;

  public JMathSourcePane(Scope scope, int mathIndex)
  {
    this.scope = scope;
    this.mathIndex = mathIndex;

    draw();
    updateGui();
  }

  public void addConfigChangedListener(JSourcePane.ConfigChangedListener listener)
  {
    this.listener.add(listener);
  }

  private void fireChangedChannelConfig()
  {
    for (JSourcePane.ConfigChangedListener l : listener)
    {
      // Math channels are numbered after the regular ones: with 4 channels, mathIndex 1 is
      // reported as channel 5.
      l.changedChannelConfig(scope.getChannelSize() + mathIndex);
    }
  }

  private MathChannelConfig getMathChannel()
  {
    return scope.getMathChannelConfig(mathIndex);
  }

  private void draw()
  {
    setLayout(new MigLayout("gapx 4px, ins 0"));
    cmbFunction = new JComboBox<>(MathChannelConfig.Function.values());
    cmbFunction.setToolTipText("Operation carried out on the source channels");
    cmbFunction.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (updating)
        {
          return;
        }

        getMathChannel()
            .setFunction((MathChannelConfig.Function) cmbFunction.getSelectedItem());
        // The new function may take a different number of operands, so the layout and the operand
        // lists are refreshed.
        updateGui();
        fireChangedChannelConfig();
      }
    });

    cmbSourceA = new JComboBox<>();
    cmbSourceA.setToolTipText("First source channel");
    cmbSourceA.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        commitOperand(true);
      }
    });

    cmbSourceB = new JComboBox<>();
    cmbSourceB.setToolTipText("Second source channel");
    cmbSourceB.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        commitOperand(false);
      }
    });
  }

  private void arrange(int operands)
  {
    // Skipping an unchanged count avoids removing and re-adding components on every refresh.
    if (operands == arrangedOperands)
    {
      return;
    }
    arrangedOperands = operands;

    // removing the components drops the focus: restore it afterwards
    boolean hadFocus = cmbFunction.isFocusOwner();

    removeAll();
    // Two-operand functions read as A op B; otherwise the layout is function then A, and
    // cmbSourceB is left out of the panel although updateGui still fills it.
    if (operands > 1)
    {
      // operators go in between their operands
      add(cmbSourceA);
      add(cmbFunction);
      add(cmbSourceB);
    }
    else
    {
      // one operand functions place theirs behind their name
      add(cmbFunction);
      add(cmbSourceA);
    }
    revalidate();
    repaint();

    if (hadFocus)
    {
      cmbFunction.requestFocusInWindow();
    }
  }

  private void commitOperand(boolean first)
  {
    if (updating)
    {
      return;
    }

    Operand operand = (Operand) (first ? cmbSourceA.getSelectedItem()
        : cmbSourceB.getSelectedItem());
    // An empty selection is stored as -1.
    int index = operand == null ? -1 : operand.index;
    if (first)
    {
      getMathChannel().setSourceA(index);
    }
    else
    {
      getMathChannel().setSourceB(index);
    }
    updateGui();
    fireChangedChannelConfig();
  }

  public void updateGui()
  {
    // Set before any setSelectedItem or setModel call, since those fire action events; the finally
    // block clears it even when a call throws.
    updating = true;
    try
    {
      MathChannelConfig math = getMathChannel();
      cmbFunction.setSelectedItem(math.getFunction());
      fillOperands(cmbSourceA, math.getSourceA());
      fillOperands(cmbSourceB, math.getSourceB());
      arrange(math.getFunction().getOperandCount());

      boolean enabled = math.isEnabled();
      cmbFunction.setEnabled(enabled);
      cmbSourceA.setEnabled(enabled);
      cmbSourceB.setEnabled(enabled);
    }
    finally
    {
      updating = false;
    }
  }

  private void fillOperands(JComboBox combo, int selected)
  {
    DefaultComboBoxModel model = new DefaultComboBoxModel<>();
    MathChannelConfig math = getMathChannel();
    Operand current = null;
    for (int i = 0; i < scope.getDisplayChannelSize(); i++)
    {
      ChannelConfig channel = scope.getDisplayChannel(i);
      if (channel == null || !channel.isEnabled()
          || !math.canUseAsSource(i))
      {
        continue;
      }
      Operand operand = new Operand(i, scope.getDisplayChannelName(i),
          channel);
      model.addElement(operand);
      // If selected is -1 or names a channel that was filtered out, current stays null and the
      // combo shows no selection.
      if (i == selected)
      {
        current = operand;
      }
    }
    combo.setModel(model);
    combo.setSelectedItem(current);
  }

  /** One selectable operand, rendered as its name plus the channel label. */
  private static final class Operand
  {
    private final int index;
    private final String text;

    Operand(int index, String name, ChannelConfig channel)
    {
      this.index = index;
      String label = channel == null ? "" : channel.getDisplayLabel();
      // A channel named CH1 with label Current reads CH1 (Current); an empty label leaves just
      // CH1.
      text = label.length() > 0 ? name + " (" + label + ")" : name;
    }

    @Override
    public String toString()
    {
      return text;
    }
  }
}
