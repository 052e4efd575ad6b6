package at.lcm.x2c.blocktest;

import at.lcm.x2c.docu.DocTexWriter;

/**
 * Generates a test case for blocks
 */
public interface TestCase {

    /**
     * Run the test
     */
    void test() throws Exception;

    /**
     * Report for test case
     * @param writer docu writer
     * @throws Exception
     */
    void report(DocTexWriter writer) throws Exception;

    /**
     * Set the sample time of the test
     * @param sampleTime sample time
     */
    void setSampleTime(double sampleTime);

}
