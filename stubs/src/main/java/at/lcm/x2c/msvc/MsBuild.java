// Stand-in for the Microsoft Visual C++ command line build (MSBuild) that
// at.lcm.x2c.utils.MSVCPP runs after HotInt code generation; the Windows tool is not
// available here. Compiles every C file of the working folder with the system C compiler.
package at.lcm.x2c.msvc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class MsBuild {

	private MsBuild() {
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		File dir = new File(".").getCanonicalFile();
		File[] sources = dir.listFiles((d, name) -> name.endsWith(".c"));
		if (sources == null || sources.length == 0) {
			System.err.println("MSBUILD : error: no C source files in " + dir);
			System.exit(1);
		}
		File outDir = Files.createTempDirectory("msbuild").toFile();
		int errors = 0;
		for (File src : sources) {
			List<String> cmd = new ArrayList<>();
			cmd.add(System.getProperty("cc", "cc"));
			cmd.add("-c");
			cmd.add("-I" + dir.getPath());
			cmd.add("-o");
			cmd.add(new File(outDir, src.getName() + ".o").getPath());
			cmd.add(src.getPath());
			Process p = new ProcessBuilder(cmd).inheritIO().start();
			if (p.waitFor() != 0) {
				errors++;
			}
			System.out.println(src.getName());
		}
		System.out.println("Build " + (errors == 0 ? "succeeded" : "FAILED") + ": " + sources.length
				+ " file(s), " + errors + " error(s)");
		System.exit(errors == 0 ? 0 : 1);
	}
}
