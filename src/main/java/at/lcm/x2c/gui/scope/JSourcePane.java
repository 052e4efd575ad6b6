/*
 * Builds a Swing panel for choosing where one scope channel, or the scope trigger, takes its
 * signal from: a block port, a hex address with a data type, an IO block, or a named variable. The
 * constructor picks the mode, loads the sorted variable names, builds one sub-panel per source
 * kind in draw, then calls updateGui to match the widgets to the current config. The combo models,
 * renderers and address listener are each given this pane. setSource writes into the scope's
 * config and, in channel mode, notifies the registered listeners.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.Config;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.TriggerConfig;
import at.lcm.x2c.scope.VariableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class JSourcePane extends JPanel {
    
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger();

    /**
     * True when built with a channel id. getSource, setSource and updateGui all use it to choose
     * between the channel config and the trigger config.
     */
    private boolean isChannelConfig;
    
    Scope mScope;
    /**
     * Only set by the channel constructor; in trigger mode it keeps its default of 0 and is never
     * read.
     */
    private int channelId;

    /**
     * Filled once at construction: an empty array when the protocol has no map file, and null if
     * reading the map failed.
     */
    String mVarNames[];
    
    private JPanel pnlSourcePane;
    JComboBox mSourceType, mBlockName, mPortName;
    JComboBox mIoType;
    JComboBox mIoBlockName;
    JComboBox mVarName;
    JComboBox mVarType;
    private JTextField address;
    private JComboBox  dataType;
    
    JPanel blockportPane, addressPane, ioBlockPane, varNamePane;
    
    /**
     * Listeners run only from setSource in channel mode; trigger changes notify nobody.
     */
    private ArrayList<ConfigChangedListener> listener =
            new ArrayList<ConfigChangedListener>();
        
    protected void fireChangedChannelConfig(int id) {
        
      // Listeners are called in the order they were added.
      for(ConfigChangedListener curListener : listener) {
          curListener.changedChannelConfig(id);
      }
    }
    
    public void addConfigChangedListener(ConfigChangedListener listener) {
       this.listener.add(listener);
      }
    
    /**
     * mScope must be set before getVariableSymbolNames, which reads the protocol from it, and draw
     * must run before updateGui, which touches the widgets draw creates.
     */
    public JSourcePane(Scope scope, int channelId) {
        
        this.mScope = scope;
        this.channelId = channelId;
        this.isChannelConfig = true;
        
        mVarNames = getVariableSymbolNames();
        draw();
        updateGui();
    }
    
    public JSourcePane(Scope scope) {
        
        this.mScope = scope;
        this.isChannelConfig = false;
        
        mVarNames = getVariableSymbolNames();
        draw();
        updateGui();
    }
    
    private void draw() {
        
        pnlSourcePane = new JPanel();
        // With hidemode 3, hidden sub-panels take no space, so only the sub-panel shown by
        // updateGui takes up room in the layout.
        pnlSourcePane.setLayout(new MigLayout("hidemode 3, ins 0"));
        mSourceType = new JComboBox(new SrcSelectionModel(this));
        mSourceType.setRenderer(new SrcSelectionRenderer(this));
        
        blockportPane = new JPanel();
        blockportPane.setLayout(new  MigLayout("gapx 10px, ins 0"));
        blockportPane.add(new JLabel("Block:"));
        mBlockName = new JComboBox(new SrcBlockModel(this));
        mPortName = new JComboBox(new SrcPortModel(this));
        // The size group gives the block and port combos the same height.
        blockportPane.add(mBlockName, "sgy SourceA");
        blockportPane.add(new JLabel("Port:"));
        blockportPane.add(mPortName, "sgy SourceA");
        pnlSourcePane.add(blockportPane);
        
        addressPane = new JPanel();
        addressPane.setLayout(new MigLayout("gapx 10px, ins 0"));
        addressPane.add(new JLabel("Address (hex):"));
        address = new JTextField(5);
        // One listener handles both Enter and loss of focus, so an edited address is acted on
        // either way.
        SrcAddrListener addrListener = new SrcAddrListener(this);
        address.addActionListener(addrListener);
        address.addFocusListener(addrListener);
        addressPane.add(address, "sgy Source");
        addressPane.add(new JLabel("Type:"));
        dataType = new JComboBox((new SrcAddrDataTypeModel(this)));
        addressPane.add(dataType, "sgy Source");
        pnlSourcePane.add(addressPane);
        
        ioBlockPane = new JPanel();
        ioBlockPane.setLayout(new MigLayout("gapx 10px, ins 0"));
        ioBlockPane.add(new JLabel("Type:"));
        mIoType = new JComboBox(new SrcIoTypeModel(this));
        mIoType.setRenderer(new SrcIoTypeRenderer(mScope));
        ioBlockPane.add(mIoType, "sgy IoSource");
        ioBlockPane.add(new JLabel("Port:"));
        mIoBlockName = new JComboBox(new SrcIoBlockModel(this));
        ioBlockPane.add(mIoBlockName, "sgy IoSource");
        pnlSourcePane.add(ioBlockPane);
        
        varNamePane = new JPanel();
        varNamePane.setLayout(new MigLayout("gapx 10px, ins 0"));
        varNamePane.add(new JLabel("Name:"));
        mVarName = new JComboBox(new SrcVariableNameModel(this));
        varNamePane.add(mVarName, "sgy VarNameSource");
        varNamePane.add(new JLabel("Type:"));
        mVarType = new JComboBox(new SrcVariableTypeModel(this));
        varNamePane.add(mVarType, "sgy VarNameSource");
        pnlSourcePane.add(varNamePane);
        
        add(new JLabel("Type:"));
        add(mSourceType);
        add(pnlSourcePane);
    }
    
    /**
     * On any exception this logs it, shows an error dialog and returns null, so callers must
     * expect null.
     */
    SourceConfigType getSource() {
        try {
            if (isChannelConfig) {
                Config conf = mScope.getChannelConfig(channelId);
                return conf.getSource();
            } else {
                TriggerConfig conf = mScope.getTriggerConfig();
                return conf.getSource();
            }
        }catch (Exception ex) {
            
            logger.error(ex);
            JOptionPane.showMessageDialog(JSourcePane.this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        } 
        return null;
    }
    
    /**
     * There is no exception handling here, so a failing config lookup reaches the caller and no
     * listener is notified.
     */
    void setSource(SourceConfigType source) {
        if(isChannelConfig) {
            Config channelConfig = mScope.getChannelConfig(channelId);
            channelConfig.setSource(source);
            fireChangedChannelConfig(channelId);
        } else {
            TriggerConfig trigConfig = mScope.getTriggerConfig();
            trigConfig.setSource(source);
        }
    }
    
    public void updateGui() {
        
        Object channelConfig;
        boolean enable;
        
        // A channel's widgets follow its enabled flag; for the trigger, they are enabled only in
        // NORMAL trigger mode.
        if (isChannelConfig) {
            try {
                channelConfig = mScope.getChannelConfig(channelId);
             } catch (Exception ex) {
                 logger.error(ex);
                 JOptionPane.showMessageDialog(JSourcePane.this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                 // Returning here leaves every widget in its previous state.
                 return;
             }
            enable = ((Config) channelConfig).isEnabled();
        } else {
            channelConfig = mScope.getTriggerConfig();
            enable = ((TriggerConfig) channelConfig).getMode() == TriggerConfig.TriggerMode.NORMAL;
        }
        
        mSourceType.setEnabled(enable);
        address.setEnabled(enable);
        dataType.setEnabled(enable);
        mBlockName.setEnabled(enable);
        mPortName.setEnabled(enable);
        mIoType.setEnabled(enable);
        mIoBlockName.setEnabled(enable);
        mVarName.setEnabled(enable);
        mVarType.setEnabled(enable);
        
        SourceConfigType src = ((Config) channelConfig).getSource();
        
        if (src instanceof AddressSource) {
            // The address is shown in radix 16 with no prefix, so an address of 4096 appears as
            // "1000".
            address.setText(src.getAddress().toString(16));
        }
        
        // Exactly one sub-panel becomes visible when the source is one of the four kinds; for any
        // other source type, all four stay hidden.
        addressPane.setVisible(src instanceof AddressSource);
        blockportPane.setVisible(src instanceof BlockPortSource);
        ioBlockPane.setVisible(src instanceof IoBlockSource);
        varNamePane.setVisible(src instanceof VariableSource);
    }
    
    /**
     * Returns the map file's variable symbol names in case-insensitive order, an empty array when
     * no map file is set, or null if any step throws.
     */
    private String[] getVariableSymbolNames() {
        
        Protocol protocol = mScope.getProtocol();
        
        try {
            if (protocol.getMapFile() == null) {
                return new String[0];
            }

            String varNames[] = protocol.getProcessorInfoData().getMapFileContent(protocol.getMapFile()).getVariableSymbolNames();
            // A case-insensitive order keeps "alpha", "Beta", "gamma" in that order, where plain
            // compareTo would put "Beta" first.
            Arrays.sort(varNames, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
            return varNames;
        } catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Receives the id of the channel whose source was just replaced through setSource.
     */
    public interface ConfigChangedListener {
        void changedChannelConfig(int channelId);
    }
}
