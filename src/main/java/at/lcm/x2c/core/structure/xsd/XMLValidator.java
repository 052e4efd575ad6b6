package at.lcm.x2c.core.structure.xsd;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

/**
 * Validates XML files against the schemas that sit beside this class on the class path.
 */
public class XMLValidator {

	/**
	 * @param file
	 *            XML file to check
	 * @param xsdName
	 *            name of the schema resource, e.g. "Model.xsd"
	 * @throws Exception
	 *             (SAXException) with the line and reason if the file does not match the schema
	 */
	public void validate(File file, String xsdName) throws Exception {
		URL xsd = XMLValidator.class.getResource(xsdName);
		if (xsd == null) {
			throw new FileNotFoundException("Schema " + xsdName + " not found");
		}
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		Schema schema = factory.newSchema(xsd);
		Validator validator = schema.newValidator();
		validator.validate(new StreamSource(file));
	}
}
