package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.FileUtils;
import at.lcm.x2c.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * This class implements some useful functions for writing a code file
 * The position where the text is written can be set by some define positions
 */
public class CodeWriter {
	
	/**
	 * Enum for the alignment of a string to a line
	 */
	public enum StringAlignment {
		left,
		right,
		center
	};
	
	/**
	 * Supported programming languages for header generation
	 */
	public enum ProgrammingLanguage {
		C,
		JAVA,
		XML,
		PYTHON,
		JAVASCRIPT
	}

	/**
	 * System depending end-of-line variable
	 */

	private static final String EOL = System.getProperty("line.separator");

	private static final int MAX_BUFFER_LENGTH = 500;

	// Define positions
	private int lineStartPos;
	private int lineEndPos;

	// Shortcut for output stream
	private FileWriter writer;

	// new file, will be written
	private File newFile;
	// existing old file (used for user-code)
	private File oldFile;

	// Strings for comment syntax
	private String commentBeginStr;
	private String commentEndStr;

	// Actual line string
	private StringBuilder actLineStr;

	// Box symbol
	private char boxSymb;

	// Several write methods, write inside a comment or a comment inside a box
	// possible
	private enum TextState {
		NORMAL, BOX, COMMENT
	};

	// Actual text state (not all combinations possible)
	private TextState textState;

	/**
	 * Name of the SVN LastChanged revision keyword.
	 */
	private static final String SVN_LAST_CHANGED_REV_KEYWORD = "$LastChangedRevision$";

	/**
	 * Class constructor.
	 * 
	 * @param fileName - file name
	 * @param lineStartPos - line start symbol position number
	 * @param lineEndPos - line end symbol position number
	 * @param commentBegin - begin-of-comment string
	 * @param commentEnd - end-of-comment string
	 * @throws IOException
	 */
	public CodeWriter(String fileName, int lineStartPos, int lineEndPos,
			String commentBegin, String commentEnd) throws IOException {
		// Only lineEndPos is checked against the initial buffer capacity; lineStartPos is not
		// checked.
		if (lineEndPos > MAX_BUFFER_LENGTH) {
			throw new IllegalArgumentException(
					"Line end position exceeds buffer size");
		}
		actLineStr = new StringBuilder(MAX_BUFFER_LENGTH);
		newFile = new File(fileName);
		this.lineStartPos = lineStartPos;
		this.lineEndPos = lineEndPos;
		commentBeginStr = commentBegin;
		commentEndStr = commentEnd;
		boxSymb = '*';
		textState = TextState.NORMAL;

		// The existing file must be copied before the FileWriter below truncates it.
		// writeUserCodeSection reads the preserved user code from this "_backup" copy.
		if (newFile.exists()) {
			// Keep old file (used for user-code section)
			oldFile = new File(fileName + "_backup");
			FileUtils.copy(newFile, oldFile, true);
		}

		writer = new FileWriter(fileName);
	}

	/**
	 * Appends a string at the actual position, if the line end is reached, a
	 * new line will be inserted. The string is wrapped at spaces.
	 * 
	 * @param text
	 * @throws IOException
	 */
	public void appendWrap(String text) throws IOException {
		appendWrap(text, " ");
	}

	/**
	 * Appends a text at the actual position and wraps at a specified char.
	 * 
	 * @param text
	 * @param wrapChar
	 * @throws IOException
	 */
	public void appendWrap(String text, String wrapChar) throws IOException {
		// Pads up to lineStartPos only if the line is still shorter than that.
		if (actLineStr.length() < lineStartPos)
			writeSpace(lineStartPos - actLineStr.length());

		// Check, if text will exceed the line ending position
		if ((actLineStr.length() + text.length()) > lineEndPos) {
			// Split the text in words
			String[] parts = text.split(java.util.regex.Pattern.quote(wrapChar));
			for (String curPart : parts) {
				// Check, if the word can be appended
				if (actLineStr.length() + curPart.length()
						+ wrapChar.length() > lineEndPos) {
					// Begin a new line
					actLineStr.append(EOL);
					writer.write(actLineStr.toString());
					clearActLineString();

					// Write space for the word beginning
					writeSpace(lineStartPos);
				}

				// Append word
				actLineStr.append(curPart + wrapChar);
			}

			// Remove last space, if necessary
			if (parts.length > 0)
				actLineStr.setLength(actLineStr.length() - wrapChar.length());
		} else {
			// Just append the text
			actLineStr.append(text);
		}
	}

	/**
	 * Writes the actual line to the file and closes the code writer
	 * 
	 * @throws IOException
	 */
	public void writeAndClose() throws IOException {
		// The pending line is written without a trailing EOL.
		if (!actLineStr.toString().isEmpty()) {
			writer.write(actLineStr.toString());
		}

		close();
	}

	/**
	 * Closes the code writer (without writing the actual line)
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		writer.close();
	}

	/**
	 * Changes the position numbers
	 * 
	 * @param lineStartPosition - line start position
	 * @param lineEndPosition - line end position
	 */
	public void setPositions(int lineStartPosition, int lineEndPosition) {
		lineStartPos = lineStartPosition;
		lineEndPos = lineEndPosition;
	}

	/**
	 * Changes the line start position (should be executed at the begin of a new
	 * line)
	 * 
	 * @param lineStartPosition - new line start position
	 */
	public void setLineStartPosition(int lineStartPosition) {
		lineStartPos = lineStartPosition;
	}

	/**
	 * Changes the line end position
	 * 
	 * @param lineEndPosition - new line end position
	 */
	public void setLineEndPosition(int lineEndPosition) {
		lineEndPos = lineEndPosition;
	}

	/**
	 * Begins a new box
	 * 
	 * @param symbol - symbol used for drawing line
	 * @throws IOException
	 */
	public void beginBox(char symbol) throws IOException {
		textState = TextState.BOX;

		boxSymb = symbol;
		drawLine(boxSymb);
	}

	/**
	 * Ends a box
	 * 
	 * @throws IOException
	 */
	public void endBox() throws IOException {
		drawLine(boxSymb);

		textState = TextState.NORMAL;
	}

	/**
	 * Writes a new line (filled with a specified character)
	 * 
	 * @param symbol - symbol used to draw line
	 * @throws IOException
	 */
	public void drawLine(char symbol) throws IOException {
		int NoOfSymb = 0;
		NoOfSymb = lineEndPos - commentEndStr.length();

		writeSpace(lineStartPos);
		actLineStr.append(commentBeginStr);

		// Write start symbol
		if (textState.equals(TextState.BOX)) {
			actLineStr.append(boxSymb);
			NoOfSymb -= 2;
		}

		// Write line
		for (int i = (lineStartPos + commentBeginStr.length()); i < NoOfSymb; i++) {
			actLineStr.append(symbol);
		}
		// Write end symbol
		if (textState.equals(TextState.BOX)) {
			actLineStr.append(boxSymb);
		}
		// Write end of comment
		actLineStr.append(commentEndStr + EOL);

		writer.write(actLineStr.toString());
		clearActLineString();
	}

	/**
	 * Write method for appending at the actual position
	 * 
	 * @param code - text to write
	 */
	public void write(String code) {
		write(code, actLineStr.length());
	}

	/**
	 * This method adds a string in the line, the position of the string start
	 * (defined by the other positions, it won't continuing on other lines)
	 * 
	 * @param Str - string to write
	 * @param startPos - position of beginning
	 */
	public void write(String Str, int startPos) {
		// startPos is an absolute column. On an empty line the text is indented to lineStartPos,
		// the box or comment prefix is added, then padding reaches startPos. On a non-empty line
		// at least one space separates the new text from what is already there. A negative padding
		// count writes nothing.
		int ActLinePos = actLineStr.length();

		if (ActLinePos == 0) {
			ActLinePos = lineStartPos;
			writeSpace(ActLinePos);

			if (textState.equals(TextState.BOX)) {
				actLineStr.append(commentBeginStr + boxSymb + " ");
			} else if (textState.equals(TextState.COMMENT)) {
				actLineStr.append(commentBeginStr + " ");
			}

			// Calculate new position
			ActLinePos = actLineStr.length();
			// Insert spaces up to the beginning of the text
			writeSpace(startPos - ActLinePos);
		} else if (textState.equals(TextState.COMMENT)
				&& (actLineStr.indexOf(commentBeginStr) < 0)) {
			// Text is inserted in an existing line inside a comment block with
			// a different comment style
			// Write space first
			if (ActLinePos >= startPos) {
				writeSpace(1);
			} else {
				writeSpace(startPos - ActLinePos);
			}
			actLineStr.append(commentBeginStr + " ");
		} else {
			if (ActLinePos >= startPos)
				writeSpace(1);
			else
				writeSpace(startPos - ActLinePos);
		}

		actLineStr.append(Str);
	}

	/**
	 * This method writes a string to the actual line with a specified alignment
	 * method
	 * 
	 * @param Str - string to write
	 * @param Alignment - alignment type
	 * @throws IOException
	 */
	public void writeLine(String Str, StringAlignment Alignment)
			throws IOException {
		// Any pending, unwritten text on the line is discarded.
		if (actLineStr.length() != 0) {
			this.clearActLineString();
		}

		// Calculate position for the new text
		if (Alignment.equals(StringAlignment.left)) {
			writeLine(Str, 0);
		} else if (Alignment.equals(StringAlignment.right)) {
			int Pos = lineEndPos - Str.length();
			if (textState.equals(TextState.COMMENT)) {
				Pos -= 0 + commentEndStr.length() + 1;
			} else if (textState.equals(TextState.BOX)) {
				Pos -= 0 + commentEndStr.length() + 2;
			}
			if (Pos < 0)
				Pos = 0;
			writeLine(Str, Pos);
		} else {
			// Centred between start and end, e.g. start 0, end 120 and a 20-character string give
			// column 50.
			int Pos = (lineEndPos - lineStartPos) / 2 - Str.length() / 2;
			if (Pos < 0)
				Pos = 0;
			writeLine(Str, Pos + lineStartPos);
		}
	}

	/**
	 * Write a line with standard the start position
	 * 
	 * @param string - text to write
	 * @throws IOException
	 */
	public void writeLine(String string) throws IOException {
		writeLine(string, actLineStr.length());
	}

	/**
	 * Write a line at the specified position
	 * 
	 * @param code - text to write
	 * @param startPos - position of beginning
	 * @throws IOException
	 */
	public void writeLine(String code, int startPos) throws IOException {
		write(code, startPos);

		// Write end of line (just in the box)
		int SpaceToEndComment = lineEndPos - actLineStr.length()
				- commentEndStr.length();
		if (textState.equals(TextState.BOX)) {
			writeSpace(SpaceToEndComment - 1);
			actLineStr.append(boxSymb);
			actLineStr.append(commentEndStr);
		} else if (textState.equals(TextState.COMMENT)) {
			writeSpace(SpaceToEndComment);
			actLineStr.append(commentEndStr);
		}

		writer.write(actLineStr.toString() + EOL);
		clearActLineString();
	}

	/**
	 * Write a new line
	 * 
	 * @throws IOException
	 */
	public void writeNewLine() throws IOException {
		clearActLineString();
		// Outside a box or comment, a blank line is a bare EOL. Inside one, it is an empty framed
		// line. Either way, pending text is dropped first.
		if (!textState.equals(TextState.BOX)
				&& !textState.equals(TextState.COMMENT)) {
			this.writer.append(EOL);
		} else
			writeLine("", 0);
	}

	/**
	 * Write a comment at the actual line
	 * 
	 * @param comment - text to write
	 * @param startPos - position of beginning
	 */
	public void writeComment(String comment, int startPos) {
		// Set comment state
		textState = TextState.COMMENT;

		write(comment, startPos);

		// Comment ends
		textState = TextState.NORMAL;
	}

	/**
	 * Writes a comment at a specified position
	 * 
	 * @param comment - text to write
	 * @param startPos - position of beginning
	 * @throws IOException
	 */
	public void writeCommentLine(String comment, int startPos)
			throws IOException {
		// Set comment state
		textState = TextState.COMMENT;

		writeLine(comment, startPos);

		// Comment ends
		textState = TextState.NORMAL;
	}

	/**
	 * Writes a comment at a specified position
	 * 
	 * @param comment - text to write
	 * @param align - alignment type
	 * @throws IOException
	 */
	public void writeCommentLine(String comment, StringAlignment align)
			throws IOException {
		// Set comment state
		textState = TextState.COMMENT;

		writeLine(comment, align);

		// Comment ends
		textState = TextState.NORMAL;
	}

	/**
	 * writes a specified number of spaces
	 * 
	 * @param Length - number of spaces
	 */
	private void writeSpace(int Length) {
		for (int i = 0; i < Length; i++) {
			actLineStr.append(" ");
		}
	}

	/**
	 * Cleans the buffer of the actual line
	 */
	private void clearActLineString() {
		actLineStr.delete(0, actLineStr.length());
	}

	/**
	 * Creates a user code section (if necessary inserts content of old file)
	 * 
	 * @param name - section name
	 * @param initText - text used, if section is empty
	 * @throws IOException
	 */
	public void writeUserCodeSection(String name, String initText)
			throws IOException {
		// Copies the lines between the first USERCODE-BEGIN:name and the next USERCODE-END:name in
		// the backup file. The marker lines themselves are left out. Markers are found with
		// contains, so they may sit anywhere within a line.
		StringBuilder userContent = new StringBuilder();
		boolean found = false;

		if (oldFile != null) {
			BufferedReader reader = new BufferedReader(new FileReader(oldFile));

			for (String curLine = reader.readLine(); curLine != null; curLine = reader
					.readLine()) {
				if (found) {
					if (curLine.contains("USERCODE-END:" + name)) {
						// End of section reached
						found = false;
						break;
					} else {
						// Continue reading
						if (userContent.length() > 0) {
							userContent.append(EOL);
						}
						userContent.append(curLine);
					}
				} else {
					// Not found yet
					if (curLine.contains("USERCODE-BEGIN:" + name)) {
						found = true;
					}
				}
			}

			reader.close();
		}

		// Begin of userdefined content
		writeCommentLine("USERCODE-BEGIN:" + name, 0);

		// Write user content
		String tmp;
		// With no backup file, no block or an empty block, initText is used. An empty result
		// writes nothing between the markers.
		if (userContent.toString().isEmpty()) {
			tmp = initText;
		} else {
			tmp = userContent.toString();
		}

		// Multi-line content goes out as one line whose embedded EOLs are kept as they are.
		if (tmp.length() > 0)
			writeLine(tmp, 0);

		// End of userdefined content
		writeCommentLine("USERCODE-END:" + name, 0);
	}

	/**
	 * Writes the header of the document (with author, date, ...)
	 * 
	 * @param title1 - title line 1
	 * @param title2 - title line 2
	 * @param title3 - title line 3
	 * @param author - file author
	 * @param dateCreated - file creation date
	 * @param description - file description
	 * @throws IOException
	 * 
	 * @deprecated {@link #writeHeader(BlockLicense, ProgrammingLanguage)}
	 */
	@Deprecated
	public void writeHeader(String title1, String title2, String title3,
			String author, String dateCreated, String description)
			throws IOException {
		beginBox('*');

		// Title
		writeLine(title1, StringAlignment.center);
		writeNewLine();
		writeLine(title2, StringAlignment.center);
		writeLine(title3, StringAlignment.center);

		drawLine('*');

		// General info
		write("File name:", 4);
		writeLine(newFile.getName(), 18);
		write("Author:", 4);
		writeLine(author, 18);
		write("Date created:", 4);
		writeLine(dateCreated, 18);

		drawLine('-');
		writeLine(SVN_LAST_CHANGED_REV_KEYWORD, 4);
		drawLine('-');

		// User define description
		writeUserCodeSection("Description", "/* Description: */");

		textState = TextState.BOX;
		endBox();
	}

	/**
	 * Writes the block comment header to the file.
	 * 
	 * @param license The license to use.
	 * @param language The language of the Block-comment.
	 * 
	 * @throws IOException
	 */
	public void writeHeader(BlockLicense license, ProgrammingLanguage language)
			throws IOException {
		// XML headers get no Description user-code section.
		switch (language) {
		case C:
			this.writer.append(license.getHeaderFull_C());
			this.writeUserCodeSection("Description", "/* Description: */");
			break;

		case JAVA:
		case JAVASCRIPT:
			this.writer.append(license.getHeaderFull_Java());
			this.writeUserCodeSection("Description", "/* Description: */");
			break;

		case XML:
			this.writer.append(license.getHeaderFull_XML());
			break;

		case PYTHON:
			this.writer.append(license.getHeaderFull_Python(false));
			this.writeUserCodeSection("Description", "# Description:");
			break;

		default:
			throw new IllegalStateException("Invalid programming language");
		}
	}

	/**
	 * Adds a short text line stating that the file is generated by X2C.
	 * Additionally there is some further information such as the date and the
	 * X2C version.
	 */
	public void writeGeneratedHeader() throws IOException {
		writeGeneratedHeader(null);
	}

	/**
	 * Adds a short text line stating that the file is generated by X2C.
	 * Additionally there is some further information such as the model name,
	 * the date and the X2C version.
	 * 
	 * @param model The model the file belongs to.
	 */
	public void writeGeneratedHeader(Model model) throws IOException {
		writeCommentLine(
				"This file is part of X2C. http://www.project-site.example/",
				0);
		writeNewLine();
		if (model != null) {
			writeCommentLine("Model: " + model.getModelName(), 0);
		}
		writeCommentLine(this.getDateLine(), 0);
		writeNewLine();
		writeCommentLine(this.getVersionLine(), 0);
		writeNewLine();
	}

	/**
	 * Writes the doxygen header to the file.
	 * 
	 * @param briefDescription The brief description of the doxygen header. Only
	 *            added if non-null.
	 * @param description The description of the doxygen header. Only added if
	 *            non-null.
	 * @param containsAdditionalModel If true, the date and version lines are
	 *            added.
	 */
	public void writeGeneratedDoxygenHeader(String briefDescription,
			String description, boolean containsAdditionalModel)
			throws IOException {
		int START_POS = 1;

		// @formatter:off
		writeLine("/**");
		writeLine("* @file", START_POS);
		
		// Additional doxygen tags
		if (briefDescription != null) {
			writeLine("* @brief " + briefDescription, START_POS);
		}
		
		// Add a description (if given)
		writeNewLine();
		if (description != null) {
			writeLine("* " + description, START_POS);
		}
		
		// Add some additional text
		if (containsAdditionalModel) {
			writeLine("* " + getDateLine(), START_POS);
			writeLine("* " + this.getVersionLine(), START_POS);
		}
		
		// End of doxygen header
		writeLine("*/", START_POS);
		// @formatter:on
	}

	/**
	 * Generates the version line of the file.
	 */
	private String getVersionLine() {
		String versionPrefix = "X2C-Version: ";
		String version = Utils.getVersion();
		String versionLine;

		if (version != null) {
			versionLine = versionPrefix + version;
		} else {
			// Fallback used when Utils.getVersion() returns null.
			versionLine = versionPrefix + "local/no build-server build";
		}

		return versionLine;
	}

	/**
	 * Generates the lines that contains the date part.
	 */
	private String getDateLine() {
		String dateLine = "Date:  " + Model.DATE_FORMAT.format(new Date());

		return dateLine;
	}
}
