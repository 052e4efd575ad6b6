/*
 * Runs the documentation writers end to end against a temporary copy of the General library. It
 * covers one block's TeX, PDF and HTML, the library and library collection PDFs, and a project's
 * mask parameter, used block and doxygen frame program documents merged into one PDF. setUp points
 * M2C_Home at the copy, where the checked outputs appear, and tearDown removes that property
 * again.
 */
package at.lcm.x2c.docu;

import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The documentation jobs write .tex files for the shipped General library and a model made here,
 * and compile them to PDF (needs pdflatex, makeindex, htlatex and doxygen).
 */
public class DocuJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File root;

	@Before
	public void setUp() throws Exception {
		File shipped = Utils.getRootDirectory();
		root = tmp.newFolder("root");
		// Only the General library and the documentation styles are copied, and the outputs
		// checked below are written inside this copy.
		FileUtils.copyDirectory(new File(shipped, "Library/General"), new File(root, "Library/General"));
		FileUtils.copyDirectory(new File(shipped, "Documentation/General/Styles"), new File(root, "Documentation/General/Styles"));
		System.setProperty("M2C_Home", root.getPath());
	}

	@After
	public void tearDown() {
		// Clearing the property keeps the temporary root from reaching later tests in the same
		// JVM.
		System.clearProperty("M2C_Home");
	}

	@Test
	public void blockDocuTexPdfAndHtml() throws Exception {
		BlockDocu docu = new BlockDocu((ControlBlock) Block.loadBlockXML("General", "Gain"));
		docu.write();
		File doc = new File(LibraryUtils.getDocumentationDirectory("General", LibraryUtils.getLibraryRootDirectory().getPath()));
		assertTrue(read(new File(doc, "Gain.tex")).contains("\\XtoCBlock{Gain}"));
		// writeWithHeader compiles the block's TeX into Gain.source.pdf in the same documentation
		// directory.
		docu.writeWithHeader(true);
		assertTrue(new File(doc, "Gain.source.pdf").isFile());
		assertTrue(BlockDocu.generateHtml(new File(doc, "Gain.tex")));
		assertTrue(new File(doc, "Gain.html").isFile());
	}

	@Test
	public void libraryAndCollectionDocu() throws Exception {
		new LibraryDocu("General").writeWithHeader(false);
		assertTrue(new File(root, "Library/General/General.source.pdf").isFile());
		File dest = tmp.newFolder("collection");
		new LibraryCollectionDocu(LibraryUtils.getLibraryRootDirectory().getPath(), dest.getPath()).writeWithHeader(false);
		assertTrue(read(new File(dest, "Library.source.tex")).contains("\\section{General}"));
		assertTrue(new File(dest, "Library.source.pdf").isFile());
	}

	@Test
	public void projectDocuWithModel() throws Exception {
		// The General library's documentation is written first; the used-block listing below
		// points into its Doc directory.
		new LibraryDocu("General").write();
		File project = tmp.newFolder("project");
		new File(project, "X2CCode").mkdirs();
		File docDir = new File(project, "Documentation");
		docDir.mkdirs();
		Model model = new Model("Demo", 1e-4);
		// addBlock takes library, block and mask name, and connectBlocks takes source block and
		// port, then target block and port, giving In1 -> Gain1 -> Out1; the model is stored as
		// Demo in X2CCode.
		model.addBlock("General", "Inport", "In1");
		model.addBlock("General", "Gain", "Gain1");
		model.addBlock("General", "Outport", "Out1");
		model.connectBlocks("In1", "Out", "Gain1", "In");
		model.connectBlocks("Gain1", "Out", "Out1", "In");
		model.writeToXml(new File(project, "X2CCode").getPath(), "Demo");

		new MaskParameterDocu(project.getPath(), "Demo").write();
		assertTrue(read(new File(docDir, "MaskParameter.tex")).contains("Gain1"));
		new UsedBlockDocu(project.getPath(), "Demo").write();
		assertTrue(read(new File(docDir, "UsedBlocks.tex")).contains("Library/General/Doc/Gain}"));

		// frame program documentation through doxygen
		File src = new File(project, "src");
		src.mkdirs();
		write(new File(src, "main.c"), "/** \\file main.c\n * \\brief Frame program. */\n/** Runs the model.\n * @param ticks number of steps */\n"
				+ "int main(int ticks) { return ticks; }\n");
		// doxygen's defaults: PDF hyperlinks on
		write(new File(docDir, "Docu.doxyfile"), "INPUT = ../src\nGENERATE_HTML = YES\nGENERATE_LATEX = YES\nQUIET = YES\n");
		// createDoxyDoc runs doxygen with the Docu.doxyfile above; its LaTeX output appears in
		// Documentation/latex, and INPUT ../src reaches the main.c written beside it.
		ProjectDocu docu = new ProjectDocu(project.getPath(), "Demo");
		assertTrue(docu.createDoxyDoc());
		// Doxygen's sections sit one level lower, below the part
		assertTrue(read(new File(docDir, "latex/main_8c.tex")).contains("\\doxysubsection{"));
		assertTrue(!read(new File(docDir, "latex/main_8c.tex")).contains("\\doxysection{"));
		// Merges the generated parts, with the doxygen pages under the Frame Program Documentation
		// part, into ProjectDocumentation_Demo.tex and compiles its PDF.
		docu.writeWithHeader(false);
		assertTrue(read(new File(docDir, "ProjectDocumentation_Demo.tex")).contains("\\part{Frame Program Documentation}"));
		assertTrue(new File(docDir, "ProjectDocumentation_Demo.pdf").isFile());
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
