package at.lcm.x2c.core.structure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Licence text of a block, written as header into the files generated for it. The templates are
 * read from the resource BlockLicenseTemplates.txt: each template starts with a line
 * "@@ &lt;name&gt;" followed by its text lines.
 */
public class BlockLicense implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String TEMPLATE_RESOURCE = "BlockLicenseTemplates.txt";
	private static final String TEMPLATE_MARK = "@@ ";
	private static final String EOL = System.lineSeparator();

	private String name;
	private String text;

	public BlockLicense(String name, String text)
	{
		this.name = name;
		this.text = text;
	}

	public String getName()
	{
		return name;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	/** Reads all licence templates shipped with the program */
	public static List<BlockLicense> readTemplate()
	{
		List<BlockLicense> templates = new ArrayList<BlockLicense>();
		try (InputStream in = BlockLicense.class.getResourceAsStream(TEMPLATE_RESOURCE);
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			String line;
			String curName = null;
			StringBuilder curText = new StringBuilder();
			while ((line = reader.readLine()) != null)
			{
				if (line.startsWith(TEMPLATE_MARK))
				{
					if (curName != null)
						templates.add(new BlockLicense(curName, curText.toString().trim()));
					curName = line.substring(TEMPLATE_MARK.length()).trim();
					curText.setLength(0);
				}
				else
					curText.append(line).append("\n");
			}
			if (curName != null)
				templates.add(new BlockLicense(curName, curText.toString().trim()));
		}
		catch (IOException ex)
		{
			throw new IllegalStateException("Licence templates not readable", ex);
		}
		return templates;
	}

	/** Default licence of new blocks: the first template */
	public static BlockLicense getDefault()
	{
		return readTemplate().get(0);
	}

	/**
	 * Licence read from a block file: an empty text stands for the template of that name.
	 */
	public static BlockLicense getLicense(String name, String text)
	{
		if (text.isEmpty())
		{
			for (BlockLicense template : readTemplate())
				if (template.getName().equals(name))
					return template;
		}
		return new BlockLicense(name, text);
	}

	/** True when the text equals the template of the same name; block files then omit it */
	public boolean isTemplate()
	{
		for (BlockLicense template : readTemplate())
			if (template.getName().equals(name) && template.getText().equals(text))
				return true;
		return false;
	}

	private String[] getLines()
	{
		return text.split("\r?\n", -1);
	}

	private String getHeader(String begin, String linePrefix, String end)
	{
		StringBuilder sb = new StringBuilder();
		if (begin != null)
			sb.append(begin).append(EOL);
		for (String line : getLines())
			sb.append((linePrefix + line).replaceAll("\\s+$", "")).append(EOL);
		if (end != null)
			sb.append(end).append(EOL);
		return sb.toString();
	}

	public String getHeaderFull_C()
	{
		return getHeader("/*", " * ", " */");
	}

	public String getHeaderFull_Java()
	{
		return getHeaderFull_C();
	}

	public String getHeaderFull_XML()
	{
		return getHeader("<!--", "  ", "-->");
	}

	/**
	 * @param withCoding true to start with the source encoding line
	 */
	public String getHeaderFull_Python(boolean withCoding)
	{
		return (withCoding ? "# -*- coding: utf-8 -*-" + EOL : "") + getHeader(null, "# ", null);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
