package at.lcm.x2c.gui.communicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chooses which Communicator features and connection choices are offered. The private constructor
 * means instances come only from getDefault. The fields are package-private so the package reads
 * them directly.
 */
public final class CommunicatorOptions {

    private static final Logger logger = LogManager.getLogger();

    private static final String ENV_VAR_NAME = "X2C_COMMUNICATOR_CONFIG_OPTIONS";

    boolean allowApplicationDownload;

    boolean allowScope;

    boolean allowStartupModelLoad;

    final List<HwInterfaceType> hwInterfaces = new ArrayList<>();

    final List<ProtocolType> protocols = new ArrayList<>();

    /**
     * Returns default options defined by {@link CommunicatorOptions}.
     *
     * @return default options
     */
    public static CommunicatorOptions getDefault() {
        // The defaults enable every feature and list every interface and protocol constant in
        // declaration order.
        CommunicatorOptions opts = new CommunicatorOptions();
        opts.allowApplicationDownload = true;
        opts.allowScope = true;
        opts.allowStartupModelLoad = true;
        Collections.addAll(opts.hwInterfaces, HwInterfaceType.values());
        Collections.addAll(opts.protocols, ProtocolType.values());
        return opts;
    }

    private CommunicatorOptions() {
    }

    /**
     * Enable/Disable the menu item to download an application to the target.
     *
     * @param allowAppDownload
     *            <b>true</b> to enable the menu item; <b>false</b> to disable
     *            it
     */
    public void setAllowAppDownload(final boolean allowAppDownload) {
        allowApplicationDownload = allowAppDownload;
    }

    /**
     * Enable/Disable the menu item to open the real time scope.
     *
     * @param allowScope
     *            <b>true</b> to enable the menu item; <b>false</b> to disable
     *            it
     */
    public void setAllowScope(final boolean allowScope) {
        this.allowScope = allowScope;
    }

    /**
     * Enable/Disable downloading of all startup models when connecting to a
     * target
     *
     * @param allowStartupModelLoad
     *            <b>true</b> to enable model downloading; <b>false</b> to
     *            disable it
     */
    public void setAllowStartupModelLoad(final boolean allowStartupModelLoad) {
        this.allowStartupModelLoad = allowStartupModelLoad;
    }

    /**
     * Set all {@link HwInterfaceType} that will be show in the connection
     * panel.
     *
     * @param hwInterfaces
     *            an array of {@link HwInterfaceType}
     */
    public void setHwInterfaces(final HwInterfaceType[] hwInterfaces) {
        // This replaces the list rather than appending to it, and it copies the elements, so later
        // changes to the caller's array do not affect it. Duplicates are kept. The list is cleared
        // first, so a null argument throws with the list already empty.
        this.hwInterfaces.clear();
        Collections.addAll(this.hwInterfaces, hwInterfaces);
    }

    /**
     * Set all {@link HwInterfaceType} that will be show in the connection
     * panel.
     *
     * @param hwInterfaces
     *            a list of {@link HwInterfaceType}
     */
    public void setHwInterfaces(final List<HwInterfaceType> hwInterfaces) {
        // Same replace-and-copy rule as the array overload; a null list throws after the clear.
        this.hwInterfaces.clear();
        this.hwInterfaces.addAll(hwInterfaces);
    }

    /**
     * Set all {@link ProtocolType} that will be show in the connection panel.
     *
     * @param protocols
     *            an array of {@link ProtocolType}
     */
    public void setProtocols(final ProtocolType[] protocols) {
        this.protocols.clear();
        Collections.addAll(this.protocols, protocols);
    }

    /**
     * Set all {@link ProtocolType} that will be show in the connection panel.
     *
     * @param protocols
     *            a list of {@link ProtocolType}
     */
    public void setProtocols(final List<ProtocolType> protocols) {
        this.protocols.clear();
        this.protocols.addAll(protocols);
    }

    /**
     * Returns all used hw interfaces.
     *
     * @return array of {@link HwInterfaceType}
     */
    HwInterfaceType[] getHwInterfaces() {
        // A fresh array is built on each call; changing it does not alter these options.
        HwInterfaceType[] hwInterfaces = new HwInterfaceType[this.hwInterfaces.size()];
        hwInterfaces = this.hwInterfaces.toArray(hwInterfaces);

        return hwInterfaces;
    }

    /**
     * Returns all used protocols.
     *
     * @return array of {@link ProtocolType}
     */
    ProtocolType[] getProtocols() {
        ProtocolType[] protocols = new ProtocolType[this.protocols.size()];
        protocols = this.protocols.toArray(protocols);

        return protocols;
    }

    /**
     * Updates all options specified within the corresponding environment
     * variable.
     */
    void updateFromEnvironment() {
        // Retrieve env variable
        String envOpts = System.getenv(ENV_VAR_NAME);
        // The value is logged even when the variable is unset, which logs null.
        logger.info("Environment config options = {}", envOpts);
        if (envOpts == null) {
            // no options were defined in environment
            return;
        }

        // split options
        String[] opts = envOpts.split(File.pathSeparator);
        // Options are separated by the platform path separator (';' on Windows, ':' elsewhere).
        // Example: " DisableStartupModelLoad ; " on Windows gives one recognized option, and the
        // blank part is skipped.
        for (String opt : opts) {
            // clean option (whitespaces)
            final String cleanOpt = opt.trim();

            // empty opt
            if (cleanOpt.isEmpty()) {
                continue;
            }

            // check all supported commands
            if (cleanOpt.equals("DisableStartupModelLoad")) {
                // The match is case-sensitive after trimming. The environment can only switch this
                // option off, never on.
                allowStartupModelLoad = false;
            } else {
                // Unknown options are logged and ignored; processing continues with the rest.
                logger.warn("Invalid Communicator environment option: {}", cleanOpt);
            }
        }
    }
}
