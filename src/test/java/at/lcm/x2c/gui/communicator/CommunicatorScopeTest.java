package at.lcm.x2c.gui.communicator;

import static at.lcm.x2c.gui.communicator.CommunicatorTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.gui.scope.ScopeGui;
import at.lcm.x2c.target.TargetBoard;

import java.awt.Frame;
import java.util.Arrays;

import javax.swing.AbstractButton;

import org.junit.Rule;
import org.junit.Test;

/**
 * Connect reads the target's model identifier (a target without one is reported), and the Scope
 * button, enabled with a model and a connection, opens a scope window.
 */
public class CommunicatorScopeTest {

	@Rule
	public CommunicatorTestSupport session = new CommunicatorTestSupport();

	private Communicator comm;

	@Test
	public void modelIdCheckAndScope() throws Exception {
		TargetBoard board = session.startTarget("-modelId", "0x1234");
		comm = start();
		AbstractButton scope = button(comm.getContentPane(), "Scope");
		connect(comm, board);
		assertFalse(log(comm), log(comm).contains("Model identifier feature not supported by target"));
		assertFalse("scope needs a model", onEdt(scope::isEnabled));

		loadModel(comm, writeModel(session.getRoot()));
		assertTrue(onEdt(scope::isEnabled));
		click(scope);
		waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof ScopeGui && f.isShowing()),
				10000, "scope window");
	}
}
