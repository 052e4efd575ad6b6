/*
 * Runs a block test in which every step shares one set of inport values and each step has its own
 * mask parameters and expected outports, then writes a LaTeX report of the results. The
 * constructor seeds a shared inport map keyed by the block's mask inport names. setInports
 * validates a new value map against those keys and pushes it into every configuration already
 * added, and addConfig hands the same shared map to each new configuration. After the
 * configurations have run, report renders the result table, then tolerances and CPU-cycle
 * statistics, and finally calls writer.write().
 */
package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.docu.DocTexWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Block tests with fixed inputs and different mask parameter configurations
 */
public class ParameterTest extends OutportTest {

    /**
     * Inport values are shared by all configurations of this test. Only the mask parameters and
     * expected outports differ per configuration.
     */
    private HashMap<String, TNumeric> inports = new HashMap<>();

    /**
     * Delegates to the full constructor with a default name and a description built from the
     * library and block names, for example libName "L" and blockName "B" give "Parameter test for
     * L block B.".
     */
    public ParameterTest(String libName, String blockName, String impName, Protocol protocol, boolean doInit) throws Exception {
        this(libName, blockName, impName, protocol, doInit, "Parameter test", "Parameter test for " + libName + " block " + blockName + ".");
    }

    public ParameterTest(String libName, String blockName, String impName, Protocol protocol, boolean doInit, String name, String description) throws Exception {
        super(libName, blockName, impName, protocol, doInit);

        // Every mask inport name is mapped to null, so the key set that setInports compares
        // against is exactly the block's mask inports. Configurations added before setInports is
        // called receive these null values.
        String[] inportNames = block.getMask().getMaskInportNames();
        for (String inportName : inportNames) {
            inports.put(inportName, null);
        }

        // Assigned after the super call, so these values take the place of any name and
        // description the superclass set up.
        this.name = name;
        this.description = description;
    }

    public void setInports(HashMap<String, TNumeric> inports) {

        Set<String> inportNames = inports.keySet();
        // The key set must match the block's mask inport names exactly. The values are then pushed
        // to every configuration added so far.
        if (inportNames.equals(this.inports.keySet())) {
            // Only the values change. The key set stays the one seeded in the constructor.
            for (String inportName : inportNames) {
                this.inports.put(inportName, inports.get(inportName));
            }

            // The shared map, not the argument, is passed on. Each OutportConfig copies the
            // entries into its own map, so a later change to this map reaches a configuration only
            // through another setInports call.
            for (OutportConfig config : configs) {
                config.setInports(this.inports);
            }

        } else {
            // The check runs before any put, so on a mismatch neither the shared map nor any
            // configuration is changed.
            throw new IllegalArgumentException("Invalid inport configuration");
        }
    }

    /**
     * The mask parameter and expected outport maps are passed through unchanged. Only the inport
     * map is replaced by the shared one.
     */
    public void addConfig(HashMap<String, TData> maskParams, HashMap<String, TNumeric> outports) throws Exception {
        // Configurations added later receive the current shared inport map.
        addConfig(inports, maskParams, outports);
    }

    /**
     * Generate latex report
     * @param writer writer to use
     * @throws Exception something went wrong
     */
    @Override
    public void report(DocTexWriter writer) throws Exception {

        // Holds the 0-based configuration indices that get their own column before the optional
        // "..." column.
        ArrayList<Integer> indices = new ArrayList<>();

        // Generate description
        writer.add("\\XtoCTestCase{");
        writer.addString(name);
        // The second argument of \XtoCTestCase is 0 for a failed or erroneous test and 1
        // otherwise.
        if (isError || isFailure) {
            writer.add("}{0}" + EOL);
        } else {
            writer.add("}{1}" + EOL);
        }
        // The description is followed by a blank line and some vertical space before the table.
        writer.addString(description);
        writer.add(EOL + EOL);
        writer.add("\\vspace{1em}" + EOL);

        // These controller port names decide the column layout here and also label the input and
        // output rows below.
        String[] strInports = block.getUsedControllerInportNames();
        String[] strOutports = block.getUsedControllerOutportNames();

        // If any port is wider than 16 bits, fewer columns are printed so the wider values fit.
        boolean largeType = false;
        int cnt = 0;
        // Inports are checked first. Once a wide port is found, the outport loop does not run at
        // all, for example when one inport has a 32-bit type.
        while (cnt < strInports.length && !largeType) {
            if(block.getUsedControllerInport(strInports[cnt]).getDataType().getBitWidth() > 16) {
                largeType = true;
            }
            cnt++;
        }
        cnt = 0;
        while (cnt < strOutports.length && !largeType) {
            if(block.getUsedControllerOutport(strOutports[cnt]).getDataType().getBitWidth() > 16) {
                largeType = true;
            }
            cnt++;
        }

        // Stays null when every configuration gets its own column. In that case no "..." column
        // and no separate last-step column are printed.
        Integer lastIndex = null;
        // Columns are the first 2 (or 4) steps, "...", and one last step. The last step is the
        // first unfinished or failed configuration from index 3 (or 5) on, or else the final one.
        // Index 2 (or 4) is always hidden behind "...". Example with 10 narrow-type
        // configurations, all passing: steps 1 to 4, ..., 10.
        if (largeType) {
            // Example with wide types and 7 configurations where step 5 failed: indices 0 and 1
            // are shown, the search from index 3 stops at 4, and the header reads 1, 2, ..., 5.
            // With 4 or fewer configurations, all of them are shown.
            if (configs.size() > 4) {
                for(int i = 0; i < 2; i++) {
                    indices.add(i);
                }
                for (int i = 3; i < configs.size(); i++) {
                    OutportConfig curVec = configs.get(i);
                    if(!curVec.isTestFinished || curVec.isFailure) {
                        lastIndex = i;
                        break;
                    }
                }
                if(lastIndex == null) {
                    lastIndex = configs.size() - 1;
                }
            } else {
                for (int i = 0; i < configs.size(); i++) {
                    indices.add(i);
                }
            }
        } else {
            // Narrow types allow up to 6 configurations before columns are dropped. Example: with
            // exactly 6, all six steps are shown, while 7 all-passing configurations give 1 to 4,
            // ..., 7.
            if (configs.size() > 6) {
                for(int i = 0; i < 4; i++) {
                    indices.add(i);
                }
                for (int i = 5; i < configs.size(); i++) {
                    OutportConfig curVec = configs.get(i);
                    if(!curVec.isTestFinished || curVec.isFailure) {
                        lastIndex = i;
                        break;
                    }
                }
                if(lastIndex == null) {
                    lastIndex = configs.size() - 1;
                }
            } else {
                for (int i = 0; i < configs.size(); i++) {
                    indices.add(i);
                }
            }
        }

        writer.add("\\begin{tabularx}{\\textwidth}{");
        // The label column is added to the colums data columns, so every \multicolumn spanning the
        // full row uses colums + 1.
        int colums;
        // One label column plus colums stretching X columns. For example, 3 configurations give
        // "|c|X|X|X|".
        if (lastIndex == null) {
            writer.add("|c");
            colums = indices.size();
            for (int i = 1; i < colums; i++) {
                writer.add("|>{\\centering\\arraybackslash}X");
            }
            writer.add("|>{\\centering\\arraybackslash}X|}" + EOL);
        } else {
            // This counts the shown steps plus the "..." column and the last-step column.
            colums = indices.size() + 2;
            // Here the label column and each shown step are fixed-width c columns. The "..."
            // column is the only X column, so it takes up the remaining width, and the last step
            // is another c column. Example: narrow types with lastIndex set give colums 6 and 7
            // columns in total.
            for (int i = 0; i < colums - 1; i++) {
                writer.add("|c");
            }
            writer.add("|>{\\centering\\arraybackslash}X|c|}" + EOL);
        }
        writer.add("\\hline" + EOL);
        writer.add("\\multicolumn{" + String.valueOf(colums + 1) + "}{|l|}{\\cellcolor[gray]{0.8}\\textbf{Test results}} \\tabularnewline \\hline" + EOL);
        // Header
        writer.add("\\textbf{Time step}");
        for(Integer curIndex : indices) {
            // Steps are printed 1-based.
            writer.add(" & " + String.valueOf(curIndex + 1));
        }
        if (lastIndex != null) {
            writer.add(" & ...");
            writer.add(" & " + String.valueOf(lastIndex + 1));
        }
        writer.add(" \\tabularnewline \\hline" + EOL);

        // CPU cycles row
        writer.add("\\textbf{CPU cycles}");
        // An unfinished configuration shows ERROR in place of its cycle count. The continue skips
        // writing the count for that column.
        for(Integer curIndex : indices) {
            writer.add(" & ");
            if(!configs.get(curIndex).isTestFinished) {
                writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                continue;
            }

            writer.add(String.valueOf(configs.get(curIndex).cycles));
        }
        if (lastIndex != null) {
            writer.add(" & ... & ");
            if(!configs.get(lastIndex).isTestFinished) {
                writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
            } else {
                writer.add(String.valueOf(configs.get(lastIndex).cycles));
            }
        }
        writer.add(" \\tabularnewline \\hline" + EOL);

        // Write inports (same for all configurations, shown once)
        int inportIndex = (lastIndex != null) ? lastIndex : configs.size() - 1;
        // The inport values come from a single configuration, the last-step one or else the final
        // one. setInports gives every configuration the same inport values.
        writer.add("\\multicolumn{" + String.valueOf(colums + 1) + "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Inputs}} \\tabularnewline \\hline" + EOL);
        String[] inportNames = block.getUsedControllerInportNames();
        // The first loop prints the DSP rows through toCtrlInportString, which turns integer-typed
        // inports into their controller integer. The second loop prints the decimal values.
        for (String curInportName : inportNames) {
            writer.add("\\textbf{");
            writer.addString(curInportName);
            // The value spans all colums data columns, so together with the label column the row
            // again covers colums + 1.
            writer.add(" (DSP)} & \\multicolumn{" + String.valueOf(colums) + "}{c|}{");
            // The row shows ERROR if that configuration did not finish.
            if(!configs.get(inportIndex).isTestFinished) {
                writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
            } else {
                writer.add(configs.get(inportIndex).toCtrlInportString(curInportName).toString());
            }
            writer.add("} \\tabularnewline \\hline" + EOL);
        }
        for (String curInportName : inportNames) {
            writer.add("\\textbf{");
            writer.addString(curInportName);
            writer.add("} & \\multicolumn{" + String.valueOf(colums) + "}{c|}{");
            if(!configs.get(inportIndex).isTestFinished) {
                writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
            } else {
                writer.add(configs.get(inportIndex).toInportString(curInportName));
            }
            writer.add("} \\tabularnewline \\hline" + EOL);
        }

        // Write mask parameters
        String[] maskParamNames = block.getMask().getMaskParameterNames();
        // The section header depends only on whether the block has mask parameters, so it is
        // printed even if none of them are visible and changeable.
        if (maskParamNames.length > 0) {
            writer.add("\\multicolumn{" + String.valueOf(colums + 1) + "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Parameters}} \\tabularnewline \\hline" + EOL);
            for (String curMaskParamName : maskParamNames) {
                MaskParameter maskParam = block.getMask().getMaskParameter(curMaskParamName);
                // generate only report for visible and changeable parameters
                if (maskParam.isVisible() && maskParam.isChangeable()) {
                    writer.add("\\textbf{");
                    writer.addString(curMaskParamName);
                    writer.add("}");
                    // Unlike the inputs, the parameters differ per configuration, so each shown
                    // step gets its own cell.
                    for (Integer curIndex : indices) {
                        writer.add(" & ");
                        if (!configs.get(curIndex).isTestFinished) {
                            writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                            continue;
                        }
                        writer.add(configs.get(curIndex).toMaskParameterString(curMaskParamName));
                    }
                    if (lastIndex != null) {
                        writer.add(" & ...");
                        writer.add(" & ");
                        if (!configs.get(lastIndex).isTestFinished) {
                            writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                        } else {
                            writer.add(configs.get(lastIndex).toMaskParameterString(curMaskParamName));
                        }
                    }
                    writer.add(" \\tabularnewline \\hline" + EOL);
                }
            }
        }

        // Write controller values
        String[] outportNames = block.getUsedControllerOutportNames();
        writer.add("\\multicolumn{" + String.valueOf(colums + 1) + "}{|l|}{\\cellcolor[gray]{0.9}\\textit{Outputs}} \\tabularnewline \\hline" + EOL);
        // These rows show decimal values. toOutportString converts integer-typed controller values
        // through getOutport.
        for(String curCtrlOutportName : outportNames) {
            writer.add("\\textbf{");
            writer.addString(curCtrlOutportName);
            writer.add("}");
            for (Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }

                // The pass flag comes from the configuration's passed map, which setOutportsPass
                // fills. It decides only the red marking, not whether the value is printed.
                boolean outOk = configs.get(curIndex).hasPassed(curCtrlOutportName);
                if (!outOk) {
                    // A failed outport value is wrapped in red bold. The two closing braces on
                    // line 603 close \textbf and \textcolor.
                    writer.add(" \\textcolor{red}{ \\textbf{");
                }
                writer.add(configs.get(curIndex).toOutportString(curCtrlOutportName));
                if (!outOk) {
                    writer.add("}}");
                }
            }
            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                } else {
                    boolean outOk = configs.get(lastIndex).hasPassed(curCtrlOutportName);
                    if (!outOk) {
                        writer.add(" \\textcolor{red}{ \\textbf{");
                    }
                    writer.add(configs.get(lastIndex).toOutportString(curCtrlOutportName));
                    if (!outOk) {
                        writer.add("}}");
                    }
                }
            }
            writer.add(" \\tabularnewline \\hline" + EOL);
        }

        // Write expected controller values
        for(String curCtrlOutportName : outportNames) {
            // Expected values are printed as stored, without any type conversion.
            writer.add("\\textbf{Exp. ");
            writer.addString(curCtrlOutportName);
            writer.add("}");
            for (Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }
                writer.add(configs.get(curIndex).toExpectedOutportString(curCtrlOutportName));
            }
            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                } else {
                    writer.add(configs.get(lastIndex).toExpectedOutportString(curCtrlOutportName));
                }
            }
            writer.add(" \\tabularnewline \\hline" + EOL);
        }

        // Write full scale controller values
        for(String curCtrlOutportName : outportNames) {
            // These rows show the raw controller value, truncated to an integer for integer types.
            // The same pass flag as in the decimal rows decides the red marking.
            writer.add("\\textbf{");
            writer.addString(curCtrlOutportName);
            writer.add(" (DSP)}");
            for (Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }
                boolean outOk = configs.get(curIndex).hasPassed(curCtrlOutportName);
                if (!outOk) {
                    writer.add(" \\textcolor{red}{ \\textbf{");
                }
                writer.add(configs.get(curIndex).toCtrlOutportString(curCtrlOutportName).toString());
                if (!outOk) {
                    writer.add("}}");
                }
            }
            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                } else {
                    boolean outOk = configs.get(lastIndex).hasPassed(curCtrlOutportName);
                    if (!outOk) {
                        writer.add("\\textcolor{red}{ \\textbf{");
                    }
                    writer.add(configs.get(lastIndex).toCtrlOutportString(curCtrlOutportName).toString());
                    if (!outOk) {
                        writer.add("}}");
                    }
                }
            }
            writer.add(" \\tabularnewline \\hline" + EOL);
        }

        // Write expected full scale controller values
        for(String curCtrlOutportName : outportNames) {
            // Expected decimal values are converted to controller integers for integer types, so
            // each row lines up with the raw DSP row above it.
            writer.add("\\textbf{Exp. ");
            writer.addString(curCtrlOutportName);
            writer.add(" (DSP)}");
            for (Integer curIndex : indices) {
                writer.add(" & ");
                if (!configs.get(curIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                    continue;
                }

                writer.add(configs.get(curIndex).toExpectedCtrlOutportString(curCtrlOutportName).toString());
            }
            if (lastIndex != null) {
                writer.add(" & ...");
                writer.add(" & ");
                if (!configs.get(lastIndex).isTestFinished) {
                    writer.add("\\textcolor{red}{ \\textbf{ERROR}}");
                } else {
                    writer.add(configs.get(lastIndex).toExpectedCtrlOutportString(curCtrlOutportName).toString());
                }
            }
            writer.add(" \\tabularnewline \\hline" + EOL);
        }

        writer.add("\\end{tabularx}" + EOL);

        writer.add("\\vspace{1ex}" + EOL);

        // The statistics count only finished configurations. configs.get(0) requires at least one
        // configuration.
        long minCycles = 0;
        // Unfinished configurations are skipped. Seeding min, max and avg from configuration 0
        // only has an effect if it finished.
        long maxCycles = 0;
        long avgCycles = 0;
        long sumCycles = 0;
        long cntCases = 0;

        if(configs.get(0).isTestFinished) {
            minCycles = configs.get(0).cycles;
            maxCycles = minCycles;
            avgCycles = minCycles;
        }
        for (Integer curIndex = 0; curIndex < configs.size(); curIndex++) {
            if (configs.get(curIndex).isTestFinished) {
                // The cntCases == 0 test takes the first finished configuration as the minimum.
                // Without it, an unfinished configuration 0 would leave the minimum at 0.
                if(cntCases == 0 || configs.get(curIndex).cycles < minCycles) {
                    minCycles = configs.get(curIndex).cycles;
                }
                // max starts at 0 when configuration 0 is unfinished. Example: an unfinished step
                // and then steps with 120 and 95 cycles give min 95, max 120, sum 215, count 2 and
                // avg 107.
                if(configs.get(curIndex).cycles > maxCycles) {
                    maxCycles = configs.get(curIndex).cycles;
                }
                sumCycles += configs.get(curIndex).cycles;
                cntCases += 1;
            }
        }

        if(cntCases > 0) {
            // Integer division truncates, for example cycles 10 and 11 give an average of 10.
            avgCycles = sumCycles / cntCases;
        } else {
            // This value is never printed, because the statistics table shows "---" when cntCases
            // is 0.
            avgCycles = 0;
        }

        writer.add("" + EOL);
        writer.add("\\begin{XtoCtabular}{Test settings}" + EOL);
        // Each outport gets a row whose tolerance is shown as a decimal and in LSB, both formatted
        // by toCtrlToleranceString.
        for(String curCtrlOutportName : outportNames) {
            writer.add("Tolerance ");
            writer.addString(curCtrlOutportName);
            // Tolerances are read from the first configuration only.
            writer.add(" & " + configs.get(0).toCtrlToleranceString(curCtrlOutportName).toString() +" \\tabularnewline \\hline" + EOL);
        }
        writer.add("\\end{XtoCtabular}" + EOL);

        writer.add("" + EOL);
        writer.add("\\begin{XtoCtabular}{Test statistics}" + EOL);
        // When no configuration finished, all three statistics show "---" rather than the zero
        // placeholders.
        if(cntCases > 0) {
            writer.add("Min CPU cycles & " + String.valueOf(minCycles) + " \\tabularnewline \\hline" + EOL);
            writer.add("Max CPU cycles & " + String.valueOf(maxCycles) + " \\tabularnewline \\hline" + EOL);
            writer.add("Avg CPU cycles & " + String.valueOf(avgCycles) + " \\tabularnewline \\hline" + EOL);
        } else {
            writer.add("Min CPU cycles & --- \\tabularnewline \\hline" + EOL);
            writer.add("Max CPU cycles & --- \\tabularnewline \\hline" + EOL);
            writer.add("Avg CPU cycles & --- \\tabularnewline \\hline" + EOL);
        }
        writer.add("\\end{XtoCtabular}" + EOL);

        // Nothing is emitted until this call.
        writer.write();

    }  // report

}
