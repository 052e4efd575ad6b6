// Stand-in for the Microsoft Visual C++ command line build (MSBuild) that
// at.lcm.x2c.utils.MSVCPP runs in the project folder after HotInt code generation; the Windows
// tool is not available here. Compiles every C file of the folder and its subfolders (the
// generated code lies in the project's code folder) with the system C compiler.
package at.lcm.x2c.msvc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MsBuild {

	private static final int MAX_DEPTH = 3;

	public static void main(String[] args) throws IOException, InterruptedException {
		File dir = new File(".").getCanonicalFile();
		List<Path> sources;
		try (Stream<Path> files = Files.walk(dir.toPath(), MAX_DEPTH)) {
			sources = files.filter(p -> p.toString().endsWith(".c")).sorted().collect(Collectors.toList());
		}
		if (sources.isEmpty()) {
			System.err.println("MSBUILD : error: no C source files in " + dir);
			System.exit(1);
		}
		File outDir = Files.createTempDirectory("msbuild").toFile();
		int errors = 0;
		for (Path src : sources) {
			List<String> cmd = new ArrayList<>();
			cmd.add(System.getProperty("cc", "cc"));
			cmd.add("-c");
			cmd.add("-I" + src.getParent());
			cmd.add("-o");
			cmd.add(new File(outDir, src.getFileName() + ".o").getPath());
			cmd.add(src.toString());
			System.out.println(dir.toPath().relativize(src));
			Process p = new ProcessBuilder(cmd).inheritIO().start();
			if (p.waitFor() != 0) {
				errors++;
			}
		}
		System.out.println("Build " + (errors == 0 ? "succeeded" : "FAILED") + ": " + sources.size()
				+ " file(s), " + errors + " error(s)");
		System.exit(errors == 0 ? 0 : 1);
	}
}
