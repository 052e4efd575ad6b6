package at.lcm.x2c.parameterEditor.widget;

import java.io.StringReader;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Spinner for a double value. Its configuration (lower/upper limit, step, number format) is kept
 * as a small XML string, e.g. {@code <SpinnerDouble Min="" Max="" Step="1.0" Format="0.0#####"/>}
 * (empty limit = none), which the block stores as the parameter's format.
 */
public class SpinnerDouble extends JSpinner {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger(SpinnerDouble.class);

	private static final String TAG = "SpinnerDouble";

	private Double min = null;
	private Double max = null;
	private double step = 1.0;
	private String format = "0.0#####";

	/**
	 * @param config configuration from getConfigAsXML(), empty or invalid gives the defaults
	 */
	public SpinnerDouble(String config) {
		if (config != null && !config.isEmpty()) {
			try {
				Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(config))).getDocumentElement();
				min = e.getAttribute("Min").isEmpty() ? null : Double.valueOf(e.getAttribute("Min"));
				max = e.getAttribute("Max").isEmpty() ? null : Double.valueOf(e.getAttribute("Max"));
				step = e.getAttribute("Step").isEmpty() ? step : Double.parseDouble(e.getAttribute("Step"));
				format = e.getAttribute("Format").isEmpty() ? format : e.getAttribute("Format");
			} catch (Exception e) {
				logger.warn("invalid spinner configuration >{}<: {}", config, e.getMessage());
				min = null;
				max = null;
				step = 1.0;
				format = "0.0#####";
			}
		}
		double initial = (min != null && min > 0.0) ? min : (max != null && max < 0.0) ? max : 0.0;
		setModel(new SpinnerNumberModel(Double.valueOf(initial), min, max, Double.valueOf(step)));
		setEditor(new JSpinner.NumberEditor(this, format));
	}

	/** The configuration as XML (see class description). */
	public String getConfigAsXML() {
		return "<" + TAG + " Min=\"" + (min == null ? "" : min) + "\" Max=\"" + (max == null ? "" : max)
				+ "\" Step=\"" + step + "\" Format=\"" + format + "\"/>";
	}
}
