package at.lcm.x2c.gui.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the program through Communicator.main in a fresh working folder (a child JVM): first
 * without a settings file, then with the CommConfig.ccf written on Exit, with startup model
 * loading disabled by X2C_COMMUNICATOR_CONFIG_OPTIONS.
 */
public class CommunicatorStartupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Child JVM: runs Communicator.main, reports the state, then uses File > Exit. */
	public static void main(String[] args) throws Exception {
		Communicator.main(args);
		Communicator c = null;
		while (c == null) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames()) {
				if (f instanceof Communicator) {
					c = (Communicator) f;
				}
			}
		}
		final Communicator comm = c;
		CommunicatorTestSupport.waitFor(() -> comm.getInitState() != 0, 20000, "init");
		CommunicatorTestSupport.idle();
		System.out.println("INITSTATE=" + comm.getInitState());
		System.out.println("MODEL=" + (comm.getModel() != null));
		System.out.println("LOG<<" + CommunicatorTestSupport.log(comm) + ">>");
		CommunicatorTestSupport.click(CommunicatorTestSupport.menuItem(comm, "Exit"));
		System.out.println("EXITLOG<<" + CommunicatorTestSupport.log(comm) + ">>");
		System.out.flush();
		System.exit(0);
	}

	private String runChild(File dir, String envOptions) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), getClass().getName());
		pb.directory(dir);
		pb.redirectErrorStream(true);
		if (envOptions == null) {
			pb.environment().remove("X2C_COMMUNICATOR_CONFIG_OPTIONS");
		} else {
			pb.environment().put("X2C_COMMUNICATOR_CONFIG_OPTIONS", envOptions);
		}
		File out = new File(dir, "out.txt");
		pb.redirectOutput(out);
		Process p = pb.start();
		assertTrue("child ended", p.waitFor(60, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void startWithoutAndWithSettingsFile() throws Exception {
		File dir = tmp.newFolder("work");
		File ccf = new File(dir, "CommConfig.ccf");

		// 1) no settings file: starts, Exit writes CommConfig.ccf
		String out = runChild(dir, null);
		assertTrue(out, out.contains("INITSTATE=1"));
		assertFalse(out, out.contains("Load settings"));
		assertTrue("CommConfig.ccf written on Exit", ccf.exists());
		try (ZipFile zip = new ZipFile(ccf)) {
			assertNotNull(zip.getEntry("Protocol.xml"));
			assertNotNull(zip.getEntry("Communicator.xml"));
		}

		// 2) settings file naming a model, startup model load disabled: settings load, model stays out
		File modelFile = new File(dir, "model.xml");
		Files.write(modelFile.toPath(), "<not a model/>".getBytes(StandardCharsets.UTF_8));
		rewriteModelFile(ccf, modelFile);
		out = runChild(dir, "DisableStartupModelLoad");
		assertTrue(out, out.contains("Settings loaded"));
		assertTrue(out, out.contains("MODEL=false"));
		assertTrue(out, out.contains("Startup Model loading disabled"));

		// 3) model loading on (Exit above saved no model, so name it again): the broken model is read
		rewriteModelFile(ccf, modelFile);
		out = runChild(dir, null);
		assertTrue(out, out.contains("Error loading settings"));
		assertEquals(out, -1, out.indexOf("Startup Model loading disabled"));
	}

	/** Puts a ModelFile entry into the Communicator.xml of a settings file. */
	private static void rewriteModelFile(File ccf, File model) throws Exception {
		byte[] protocol;
		String comm;
		try (ZipFile zip = new ZipFile(ccf)) {
			protocol = zip.getInputStream(zip.getEntry("Protocol.xml")).readAllBytes();
			comm = new String(zip.getInputStream(zip.getEntry("Communicator.xml")).readAllBytes(),
					StandardCharsets.UTF_8);
		}
		comm = comm.replaceFirst("<ModelFile\\s*/>|<ModelFile></ModelFile>",
				"<ModelFile>" + model.getAbsolutePath() + "</ModelFile>");
		assertTrue(comm, comm.contains(model.getAbsolutePath()));
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(ccf))) {
			zos.putNextEntry(new ZipEntry("Protocol.xml"));
			zos.write(protocol);
			zos.putNextEntry(new ZipEntry("Communicator.xml"));
			zos.write(comm.getBytes(StandardCharsets.UTF_8));
		}
	}
}
