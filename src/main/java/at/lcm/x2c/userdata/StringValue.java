/*
 * Holds a single text value in a TString, with the user and target views always returning the same
 * string. Both setters replace the wrapper rather than changing it. readConfigData consumes
 * key/value lines up to a blank line or the end of the stream, keeping only ALIAS and UNIT.
 */
package at.lcm.x2c.userdata;

import at.lcm.bu21.general.dtypes.TString;

import java.io.BufferedReader;

public class StringValue extends Value {
    private TString data;

    StringValue() {
        this(new TString(""));
    }

    /**
     * Routes through setUserValue, so the stored TString is a new wrapper built from the given
     * one's string.
     */
    StringValue(TString data) {
        setUserValue(data.getString());
    }

    @Override
    public void setUserValue(String value) {
        data = new TString(value);
    }

    @Override
    public String getTargetValue() {
        return data.getString();
    }

    @Override
    public String getUserValue() {
        return data.getString();
    }

    @Override
    public void setTargetValue(String value) {
        data = new TString(value);
    }

    @Override
    void readConfigData(BufferedReader reader) throws Exception {
        String curLine = reader.readLine();

        // A blank line ends this value's section, so the caller's reader is left positioned just
        // after it.
        while ((curLine != null) && !curLine.isEmpty()) {
            String key = ConfigReader.getConfigurationKey(curLine);
            String value = ConfigReader.getConfigurationValue(key, curLine);

            // Keys are compared case-sensitively and any other key is skipped; a repeated ALIAS or
            // UNIT overwrites the earlier one.
            if (key.equals("ALIAS"))
                alias = value;
            else if (key.equals("UNIT"))
                unit = value;

            // Read next line
            curLine = reader.readLine();
        }
    }
}
