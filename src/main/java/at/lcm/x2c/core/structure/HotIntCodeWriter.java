/*
 * Generates a C source file from a template stream by plain text substitution of the model name,
 * sample time, port counts and two generated code blocks. Each inport block becomes an assignment
 * from the host's in array, cast to its data type. Each outport block is dereferenced, cast to
 * double and stored in the out array. Both use the model's port order as index. write consumes and
 * closes the template stream, so a writer instance can run only once.
 */
package at.lcm.x2c.core.structure;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes HotInt.c, the interface of the model to the HotInt host simulation, from the HotInt.c
 * template: $MODEL_NAME$, $SAMPLE_TIME$, $NO_INPORTS$, $NO_OUTPORTS$, $SET_INPORTS$ and
 * $GET_OUTPORTS$ are replaced with the model's data.
 */
class HotIntCodeWriter {

	private static final String INDENT = "    ";

	private final File file;
	private final InputStream template;
	private final Model model;

	HotIntCodeWriter(File file, InputStream template, Model model) {
		this.file = file;
		this.template = template;
		this.model = model;
	}

	void write() throws IOException {
		String text = new String(template.readAllBytes(), StandardCharsets.UTF_8);
		template.close();

		IoBlock[] inports = model.getInports();
		IoBlock[] outports = model.getOutports();
		StringBuilder setInports = new StringBuilder();
		// For example, an inport with unique name X and data type T at index 0 yields the line "
		// X = (T)in[0];".
		for (int i = 0; i < inports.length; i++) {
			setInports.append(INDENT).append(getName(inports[i])).append(" = (")
					.append(inports[i].getDataType().getName()).append(")in[").append(i)
					.append("];\n");
		}
		StringBuilder getOutports = new StringBuilder();
		for (int i = 0; i < outports.length; i++) {
			getOutports.append(INDENT).append("out[").append(i).append("] = (double)*")
					.append(getName(outports[i])).append(";\n");
		}

		text = text.replace("$MODEL_NAME$", model.getName())
				.replace("$SAMPLE_TIME$", Double.toString(model.getSampleTime()))
				.replace("$NO_INPORTS$", Integer.toString(inports.length))
				.replace("$NO_OUTPORTS$", Integer.toString(outports.length))
				.replace("$SET_INPORTS$\n", setInports)
				.replace("$GET_OUTPORTS$\n", getOutports);

		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String getName(IoBlock block) {
		return ModelUtils.getUniqueBlockName(block, model.isStructureEnabled());
	}
}
