package at.lcm.x2c.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts generated LaTeX files, e.g. Doxygen output to be placed below a part.
 */
public class TexConverter {

	/** Sectioning commands from the highest to the lowest level. */
	private static final String[] LEVELS = { "section", "subsection", "subsubsection", "paragraph", "subparagraph" };

	/** LaTeX sectioning commands and Doxygen's own ones (\\doxysection, ...). */
	private static final Pattern SECTION = Pattern.compile("\\\\(doxy)?(section|subsection|subsubsection|paragraph|subparagraph)(?![a-zA-Z])");

	/**
	 * Lowers every sectioning command of all .tex files in the folder by one level.
	 * \subparagraph stays the lowest level.
	 */
	public void reduceAllSectionDepth(File latexDir) throws Exception {
		File[] files = latexDir.listFiles((dir, name) -> name.endsWith(".tex"));
		if (files == null) {
			throw new Exception("Directory not found: " + latexDir);
		}
		for (File file : files) {
			String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Files.write(file.toPath(), reduceSectionDepth(content).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String reduceSectionDepth(String content) {
		Matcher m = SECTION.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String prefix = m.group(1) == null ? "" : m.group(1);
			int level = java.util.Arrays.asList(LEVELS).indexOf(m.group(2));
			m.appendReplacement(sb, Matcher.quoteReplacement("\\" + prefix + LEVELS[Math.min(level + 1, LEVELS.length - 1)]));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
