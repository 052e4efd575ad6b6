/*
 * Dispatches the File menu items of the block editor. New and Load replace the edited block
 * through one helper, which also resets the license entry and refreshes both info views. Save
 * writes the current block as XML, and Exit hands over to the editor's exit request. Errors from
 * loading, the type check or writing are logged and shown in an error dialog, and the edited block
 * stays as it was.
 */
package at.lcm.x2c.gui.blockgenerator;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.utils.LibraryUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File menu: New, Load and Save of a block XML, Exit.
 */
public class MenuBarListener implements ActionListener {

	private static final Logger logger = LogManager.getLogger(MenuBarListener.class);

	private final BlockGenerator gui;

	public MenuBarListener(BlockGenerator gui) {
		this.gui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == gui.mNew) {
				// A new block gets an empty Mask, because the mask listeners call getMask() on the
				// block directly.
				ControlBlock block = new ControlBlock();
				block.setMask(new Mask());
				show(block);
			} else if (e.getSource() == gui.mLoadBlock) {
				JFileChooser chooser = createChooser(new File(BlockGenerator.LIB_DIR));
				if (chooser.showOpenDialog(gui) == JFileChooser.APPROVE_OPTION) {
					Block block = Block.loadBlockXML(chooser.getSelectedFile().getPath());
					// Only a ControlBlock is accepted, and any other block type is rejected before
					// the editor's block is replaced.
					if (!(block instanceof ControlBlock)) {
						throw new Exception("'" + chooser.getSelectedFile().getName() + "' is no block with implementations");
					}
					show((ControlBlock) block);
				}
			} else if (e.getSource() == gui.mSaveBlock) {
				File dir = new File(BlockGenerator.LIB_DIR);
				// The save dialog opens in the library's XML directory when a library name is set,
				// and otherwise in LIB_DIR. The file name is preset to the block name plus .xml,
				// for example PI.xml for a block named PI.
				if (gui.mBlock.getLibraryName() != null && !gui.mBlock.getLibraryName().isEmpty()) {
					dir = LibraryUtils.getXmlDirectory(gui.mBlock.getLibraryName());
				}
				JFileChooser chooser = createChooser(dir);
				chooser.setSelectedFile(new File(dir, gui.mBlock.getName() + ".xml"));
				if (chooser.showSaveDialog(gui) == JFileChooser.APPROVE_OPTION) {
					gui.mBlock.writeBlockXml(chooser.getSelectedFile().getPath());
				}
			} else if (e.getSource() == gui.mExit) {
				gui.requestExit();
			}
		} catch (Exception ex) {
			logger.catching(ex);
			JOptionPane.showMessageDialog(gui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private JFileChooser createChooser(File dir) {
		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileFilter(new FileNameExtensionFilter("Block XML", "xml"));
		return chooser;
	}

	/** Puts the block into the editor; its own license is shown again. */
	private void show(ControlBlock block) {
		gui.mBlock = block;
		// The previous block's license choice is dropped before the refresh.
		gui.licenseTypeComboBoxEntry = null;
		gui.refreshBlockInfo();
		gui.refreshImpInfo();
	}
}
