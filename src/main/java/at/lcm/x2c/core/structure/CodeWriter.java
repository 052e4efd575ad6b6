package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.FileUtils;
import at.lcm.x2c.utils.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * CodeWriter classes provide functions for formated write out to a text file.
 * 
 */
public class CodeWriter {
	public static enum StringAlignment {
		left, right, center
	}

	public static enum ProgrammingLanguage {
		C, JAVA, XML, PYTHON, JAVASCRIPT
	};

	private static enum TextState {
		NORMAL, BOX, COMMENT
	}

	private static final String EOL = System.getProperty("line.separator");

	private static final int MAX_BUFFER_LENGTH = 500;

	private int lineStartPos, lineEndPos;
	private FileWriter writer;
	private File newFile, oldFile;
	private String commentBeginStr, commentEndStr;
	private StringBuilder actLineStr; // already written symbols of the actual line
	private char boxSymb;
	private TextState textState;

	private static final String SVN_LAST_CHANGED_REV_KEYWORD = "$LastChangedRevision$";

	/**
	 * Writes out a defined text file named without automatic format.
	 * 
	 * @param fileName
	 *            name of the file
	 * @param lineStartPos
	 *            first position of the line
	 * @param lineEndPos
	 *            last position of the line
	 * @param commentBegin
	 *            string for begin of an comment (e.g. /* for C, use for example
	 *            "" for no useCommentBegin string)
	 * @param commentEnd
	 *            string for end of an comment (e.g. use for example "" for no
	 *            useCommentEnd string)
	 * 
	 */
	public CodeWriter(String fileName, int lineStartPos, int lineEndPos,
			String commentBegin, String commentEnd) throws IOException {
		// Positions are checked only here; the setters below accept any value.
		if (lineEndPos > MAX_BUFFER_LENGTH) {
			throw new IllegalArgumentException(
					"Line end position exceeds buffer size");
		}
		actLineStr = new StringBuilder(MAX_BUFFER_LENGTH); // size of the line
		newFile = new File(fileName);
		this.lineStartPos = lineStartPos;
		this.lineEndPos = lineEndPos;
		commentBeginStr = commentBegin;
		commentEndStr = commentEnd;
		boxSymb = '*';
		textState = TextState.NORMAL;

		// The old file is copied to fileName + "_backup" before the FileWriter below truncates it.
		// writeUserCodeSection reads preserved sections from that copy, so this order is required.
		// oldFile stays null when no file existed, and then every user section gets its
		// placeholder.
		if (newFile.exists()) {
			// this file already exists
			// create a copy of the existing file first
			oldFile = new File(fileName + "_backup");
			FileUtils.copy(newFile, oldFile, true);
		}

		writer = new FileWriter(fileName);
	}

	/**
	 * Write a string and break the lines after space.
	 * 
	 * @param text
	 *            string to write
	 */
	public void appendWrap(String text) throws IOException {
		appendWrap(text, " ");
	}

	/**
	 * Write a string and break the lines after the wrap character.
	 * 
	 * @param text
	 *            string to write
	 * @param wrapChar
	 *            character to use for wrapping
	 */
	public void appendWrap(String text, String wrapChar) throws IOException {
		// -> if actual line string min. of actual length write the actual line
		// string
		if (actLineStr.length() < lineStartPos)
			writeSpace(lineStartPos - actLineStr.length());
		// Text that fits on the current line is appended unbroken; only longer text is split.
		if ((actLineStr.length() + text.length()) > lineEndPos) {
			// String.split treats wrapChar as a regular expression and drops trailing empty parts.
			String[] parts = text.split(wrapChar);

			for (String curPart : parts) {
				// The check counts the part plus its trailing wrap character. A full line is
				// flushed with EOL and the next one starts at lineStartPos. A part wider than the
				// line is still appended whole.
				if ((actLineStr.length() + curPart.length() + wrapChar.length()) > lineEndPos) {
					actLineStr.append(EOL);
					// write actual line string
					writer.write(actLineStr.toString());
					clearActLineString();

					// write space to begin of the next line (row)
					writeSpace(lineStartPos);
				}

				actLineStr.append(curPart + wrapChar);
			}

			// Removes the single character after the last part. The last line stays buffered until
			// another write or writeAndClose.
			if (actLineStr.length() > 0)
				actLineStr.deleteCharAt(actLineStr.length() - 1); // delete last
			// character (trailing wrap character)
		} else {
			actLineStr.append(text);
		}
	}

	/**
	 * Remaining buffered text is written without a trailing EOL. close alone drops it.
	 */
	public void writeAndClose() throws IOException {
		// If something is left in buffer, write it out
		if (!actLineStr.toString().isEmpty())
			writer.write(actLineStr.toString());
		
		// Close file
		this.close();
	}

	public void close() throws IOException {
		writer.close();
	}

	public void setPositions(int lineStartPosition, int lineEndPosition) {
		lineStartPos = lineStartPosition;
		lineEndPos = lineEndPosition;
	}

	public void setLineStartPosition(int lineStartPosition) {
		lineStartPos = lineStartPosition;
	}

	public void setLineEndPosition(int lineEndPosition) {
		lineEndPos = lineEndPosition;
	}

	/**
	 * The state is set before drawing so the top border already carries the frame characters.
	 * endBox draws before resetting, so the bottom border does too.
	 */
	public void beginBox(char symbol) throws IOException {
		textState = TextState.BOX;
		boxSymb = symbol;
		drawLine(symbol);
	}

	public void endBox() throws IOException {
		drawLine(boxSymb);
		textState = TextState.NORMAL;
	}

	/**
	 * Draws a full line of the given symbol, framed by the box symbol when
	 * inside a box.
	 */
	public void drawLine(char symbol) throws IOException {
		int i, NoOfSymb;

		NoOfSymb = lineEndPos - commentEndStr.length();
		writeSpace(lineStartPos);

		actLineStr.append(commentBeginStr);
		if (textState.equals(TextState.BOX)) {
			actLineStr.append(boxSymb);
			NoOfSymb = NoOfSymb - 2;
		}
		for (i = lineStartPos + commentBeginStr.length(); i < NoOfSymb; i++)
			actLineStr.append(symbol);
		if (textState.equals(TextState.BOX))
			actLineStr.append(boxSymb);

		actLineStr.append(commentEndStr + EOL);

		writer.write(actLineStr.toString());

		clearActLineString();
	}

	public void write(String code) {
		write(code, actLineStr.length());
	}

	/**
	 * Nothing reaches the file here; text collects in actLineStr until writeLine, drawLine or
	 * writeAndClose. On an empty line it indents to lineStartPos, adds the comment or box prefix,
	 * then pads to startPos. writeSpace ignores counts of zero or less, so a startPos inside the
	 * prefix appends directly. Mid-line, at least one space always separates the new text.
	 */
	public void write(String Str, int startPos) {
		int ActLinePos = actLineStr.length();

		if (ActLinePos == 0) { // Test if string is at the beginning on the row
			ActLinePos = lineStartPos; // -> write space to line start position
			writeSpace(ActLinePos);
			if (textState.equals(TextState.BOX))
				actLineStr.append(commentBeginStr + boxSymb + " ");
			else if (textState.equals(TextState.COMMENT))
				actLineStr.append(commentBeginStr + " ");

			ActLinePos = actLineStr.length();
			writeSpace(startPos - ActLinePos);
		} else {
			// In COMMENT state the opener is inserted mid-line only once, when the line does not
			// yet contain it.
			if (textState.equals(TextState.COMMENT)
					&& (actLineStr.indexOf(commentBeginStr) < 0)) {
				if (ActLinePos >= startPos)
					writeSpace(1);
				else
					writeSpace(startPos - ActLinePos);
				actLineStr.append(commentBeginStr + " ");
			}

			else if (ActLinePos >= startPos)
				writeSpace(1);
			else
				writeSpace(startPos - ActLinePos);
		}

		actLineStr.append(Str);
	}

	public void writeLine(String Str, StringAlignment Alignment)
			throws IOException {
		// If the actLineString has already a size
		if (actLineStr.length() != 0)
			clearActLineString();

		if (Alignment.equals(StringAlignment.left))
			writeLine(Str, 0);
		else if (Alignment.equals(StringAlignment.right)) {
			int Pos = lineEndPos - Str.length();

			if (textState.equals(TextState.COMMENT)) {
				Pos = Pos - commentEndStr.length() - 1;
			} else if (textState.equals(TextState.BOX)) {
				Pos = Pos - commentEndStr.length() - 2;
			}

			if (Pos < 0)
				Pos = 0;

			writeLine(Str, Pos);
		} // center
		else {
			// Centers between lineStartPos and lineEndPos with integer division. Example: 0 and 80
			// with 10 characters gives Pos 35.
			int Pos = ((lineEndPos - lineStartPos) / 2 - Str.length() / 2);
			if (Pos < 0)
				Pos = 0;

			writeLine(Str, (Pos + lineStartPos));
		}
	}

	public void writeLine(String string) throws IOException {
		writeLine(string, actLineStr.length());
	}

	/**
	 * The padding makes the closer, and in a box the frame character before it, end at lineEndPos.
	 * If the text already reaches past that column, no padding is added and the closer follows
	 * directly.
	 */
	public void writeLine(String code, int startPos) throws IOException {
		write(code, startPos);
		// min 1 from the position where stands the symbol has to be subtracted
		int SpaceToEndComment = lineEndPos - actLineStr.length()
				- commentEndStr.length();

		// need to be checked in both statements if writeSpace has at least
		// Value 1, or the box end symbol or comment will be moved to the next
		// row

		if (textState.equals(TextState.BOX)) {
			// Fill space to the end position - symbol
			writeSpace(SpaceToEndComment - 1);
			actLineStr.append(boxSymb);
			actLineStr.append(commentEndStr);
		} else if (textState.equals(TextState.COMMENT)) {
			writeSpace(SpaceToEndComment);
			actLineStr.append(commentEndStr);
		}
		// No symbol at the end
		writer.write(actLineStr.toString() + EOL);

		clearActLineString();
	}

	public void writeNewLine() throws IOException {
		clearActLineString();
		// Inside a box or comment an empty framed line is written so the border stays continuous.
		// Pending text is discarded first.
		if (textState.equals(TextState.BOX) || textState.equals(TextState.COMMENT)) {
			writeLine("", 0);
		} else {
			writer.append(EOL);
		}
	}

	public void writeComment(String comment, int startPos) {
		// The state is always reset to NORMAL, not to the previous state, so calling this inside a
		// box leaves the box state.
		textState = TextState.COMMENT;
		write(comment, startPos);
		textState = TextState.NORMAL;
	}

	public void writeCommentLine(String comment, int startPos)
			throws IOException {
		textState = TextState.COMMENT;
		writeLine(comment, startPos);
		textState = TextState.NORMAL;
	}

	public void writeCommentLine(String comment, StringAlignment align)
			throws IOException {
		textState = TextState.COMMENT;
		writeLine(comment, align);
		textState = TextState.NORMAL;
	}

	private void writeSpace(int Length) {
		for (int i = 0; i < Length; i++)
			actLineStr.append(" ");
	}

	private void clearActLineString() {
		actLineStr.delete(0, actLineStr.length());
	}

	public void writeUserCodeSection(String name, String placeholder)
			throws IOException {
		writeUserCodeSection(name, placeholder, null);
	}

	/**
	 * Writes an user code section. This is a variable code section that had been written by the user
	 * and should not be overwritten when x2c is run again. To achieve this, x2c copies the old file
	 * and replaces all user code sections.
	 * @param name		Name of the section
	 * @param placeholder	Placeholder when no present section is found
	 * @param replaceName	Name used for replacement
	 * @throws IOException 
	 */
	public void writeUserCodeSection(String name, String placeholder, String replaceName) throws IOException {
		// Only the first matching section in the backup is kept, because the loop breaks at its
		// end line. Lines between the delimiter lines are joined with EOL, and the delimiter lines
		// themselves are left out. Delimiters are matched with contains, so text around them on
		// the line is ignored. If no end line follows, everything to the end of the file is taken.
		StringBuilder userContent = new StringBuilder();
		boolean found = false;
		// get delimiter for current name
		String delimStart = getUserCodeSectionDelimiter(name, true);
		String delimEnd = getUserCodeSectionDelimiter(name, false);
		// get delimiter for replace name
		String delimStartReplace = getUserCodeSectionDelimiter(replaceName, true);
		String delimEndReplace = getUserCodeSectionDelimiter(replaceName, false);
		// this variable always contains the "current" end delimiter
		// if replacing user sections occur, this varible will be set to "the new" end delimiter
		String curDelimEnd = delimEnd;
		
		if(oldFile != null) {
			BufferedReader reader = new BufferedReader(new FileReader(oldFile));
			String curLine = reader.readLine();
			while(curLine != null) {
				if(found) {
					if(curLine.contains(curDelimEnd)) {
						found = false;
						break;
					}
					if(userContent.length() > 0)
						userContent.append(EOL);
					userContent.append(curLine);
				}
				else {
					if (curLine.contains(delimStart)) {
						found = true;
					}
					else if ((delimStartReplace != null) && (curLine.contains(delimStartReplace))) {
						// set the correct end delimiter
						curDelimEnd = delimEndReplace;
						found = true;
					}
				}
				curLine = reader.readLine();
			}
			reader.close();
		}
		
		TextState prevState = textState;
		writeCommentLine(delimStart, 0);
		textState = prevState;
		{
			String tmp;
			if (userContent.toString().isEmpty()) 
				tmp = placeholder;
			else
				tmp = userContent.toString();
			// Preserved content goes out as one string with its inner EOLs kept, so those lines
			// get no padding or closing comment. An empty placeholder with no preserved content
			// writes nothing between the delimiters.
			if (tmp.length() > 0)
				writeLine(tmp, 0);
		}
		
		writeCommentLine(delimEnd, 0);
		textState = prevState;
	}

	/**
	 * Writes a file header (seperated box with different data) top of the file.
	 * (date when file has been created etc.).
	 * 
	 * @Deprecated Instead, use writeHeader(BlockLicense, ProgrammingLanguage)
	 * @param title1
	 *            x2c m.io
	 * @param title2
	 *            table header [System wide table]
	 * @param title3
	 *            short state of file|version|customer
	 * @param author
	 *            Standard x2c FB Generator
	 * @param dateCreated
	 *            created at date
	 * @param description
	 *            text of file description
	 */
	@Deprecated
	public void writeHeader(String title1, String title2, String title3,
			String author, String dateCreated, String description)
			throws IOException {
		beginBox('*');

		writeLine(title1, CodeWriter.StringAlignment.center);
		writeNewLine();
		writeLine(title2, CodeWriter.StringAlignment.center);
		writeLine(title3, CodeWriter.StringAlignment.center);

		drawLine('*');

		write("File name:", 4);
		writeLine(newFile.getName(), 18);
		write("Author:", 4);
		writeLine(author, 18);
		write("Date created:", 4);
		writeLine(dateCreated, 18);

		drawLine('-');

		// Write vcs version keyword
		writeLine(SVN_LAST_CHANGED_REV_KEYWORD, 4);

		drawLine('-');

		writeUserCodeSection("Description", "/* Description: */");

		endBox();
	}
	
	/**
	 * Printout of the Header (File comment) using the comment style of the given language.
	 * @throws IOException 
	 */
	public void writeHeader(BlockLicense license, ProgrammingLanguage language) throws IOException{
		// The license text goes straight to the writer, bypassing actLineStr and the line
		// positions. XML gets no description section.
		switch(language){
		case C:{
			writer.append(license.getHeaderFull_C());
			writeUserCodeSection("Description", "/* Description: */");
			break;
		}
		case JAVA:
		case JAVASCRIPT: {
			writer.append(license.getHeaderFull_Java());
			writeUserCodeSection("Description", "/* Description: */");
			break;
		}
		case XML: {
			writer.append(license.getHeaderFull_XML());
			break;
		}
		case PYTHON: {
			writer.append(license.getHeaderFull_Python(false));
			writeUserCodeSection("Description", "# Description:");
			break;
		}
		default: {
			throw new IllegalStateException("Invalid programming language");
		}
		}
	}

	/**
	 * Write a small header indicating that X2C generated this file.
	 * @throws IOException 
	 */
	public void writeGeneratedHeader() throws IOException {
		writeGeneratedHeader(null);
	}

	/**
	 * Write a small header indicating that X2C generated this file. Also
	 * provides model information.
	 * 
	 * @param model
	 *            model to name in the header, may be null
	 * @throws IOException 
	 */
	public void writeGeneratedHeader(Model model) throws IOException {
		writeCommentLine("This file is part of X2C. http://generator.example/", 0);
		writeNewLine();
		
		if (model != null) {
			writeCommentLine("Model: " + model.getName(), 0);
		}

		writeCommentLine(getDateLine(), 0);
		writeNewLine();
		writeCommentLine(getVersionLine(), 0);
		writeCommentLine(getVersionTypeLine(), 0);
		
		writeNewLine();
	}
	
	/**
	 * Write out a doxygen compliant header for the top of C files.
	 *  
	 * @param briefDesc
	 *            brief description, may be null
	 * @param desc
	 *            description, may be null
	 * @param addInfo
	 *            add date and version information
	 * @throws IOException 
	 */
	public void writeGeneratedDoxygenHeader(String briefDesc, String desc,
			boolean addInfo) throws IOException {
		final int START_POS = 1;
		
		writeLine("/**");
	
		writeLine("* @file", START_POS);
		if (briefDesc != null)
			writeLine("* @brief " + briefDesc, START_POS);
		
		if (desc != null) {
			writeLine("* ", START_POS);
			writeLine("* " + desc, START_POS);
		}
		if(addInfo) {
			writeLine("* ", START_POS);
			writeLine("* " + getDateLine(), START_POS);
			writeLine("* ", START_POS);
			writeLine("* " + getVersionLine(), START_POS);
			writeLine("* " + getVersionTypeLine(), START_POS);
		}

		writeLine("*/", START_POS);
	}

	private String getVersionLine() {
		final String versionPrefix = "X2C-Version: ";
		
		String versionLine;
		String version = Version.getVersion();
		// Revision 0 or less marks a build without build information.
		if (Version.getRevision() > 0)
			versionLine = versionPrefix + version;
		else
			versionLine = versionPrefix + version + " (local, no build information)";
		
		return versionLine;
	}


	private String getVersionTypeLine() {
		return "X2C-Edition: " + Version.EDITION;
	}


	private String getDateLine() {
		String dateLine = "Date:  " + Model.DATE_FORMAT.format(new Date());
		return dateLine;
	}
	

	/**
	 * @param name Name of the section
	 * @param isStart Is begin delimiter
	 * @return The full delimiter
	 */
	private static String getUserCodeSectionDelimiter(String name, boolean isStart) {
		String delimiter;
		// A null name gives a null delimiter, which writeUserCodeSection uses to skip the
		// replace-name lookup.
		if (name == null)
			delimiter = null;
		else {
			if (isStart) {
				delimiter = "USERCODE-BEGIN:" + name;
			} else {
				delimiter = "USERCODE-END:" + name;
			}
		}
		return delimiter;
	}
}
