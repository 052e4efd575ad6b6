package at.lcm.x2c.scope;

/**
 *
 * @brief class for reading the data from channel
 *
 */
public class ChannelData implements java.io.Serializable {

    /**
     * Timestamp in sample units; ChannelConfig multiplies it by the model's sample time.
     */
    protected double mTimeStamp;
    protected double mValue;

    /**
     *
     * @brief constructor
     * @param timestamp
     * @param value
     */
    public ChannelData(double timestamp, double value) {
        mTimeStamp = timestamp;
        mValue = value;
    }
}
