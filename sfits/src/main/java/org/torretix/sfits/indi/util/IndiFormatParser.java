/*
 * Classifies INDI printf-style format strings and builds functions that reformat raw value text to
 * match them. DefSwitchFunction turns a list of switch members into the label of the first member
 * that is On. It looks labels up in a map built from a reference member list.
 */
package org.torretix.sfits.indi.util;

import cz.cytefen.data.util.ACooUtil;
import cz.cytefen.data.util.GonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.torretix.sfits.indi.IndiConstants;
import org.torretix.sfits.indi.client.model.IndiMember;

public class IndiFormatParser {
    
    public enum IndiFormatType {
        SEXAGESIMAL,
        FLOAT,
        INTEGER,
        STRING,
        UNKNOWN
    }
    
    /**
     * Only the last character decides, checked in the order shown: "%10.6m" gives SEXAGESIMAL,
     * "%.2f" gives FLOAT, "%5d" gives INTEGER, "%s" gives STRING, and "%x" gives UNKNOWN.
     */
    public static IndiFormatType parse(String format) {
        if (format == null || format.isBlank()) {
            return IndiFormatType.UNKNOWN;
        }
        if (format.endsWith("m")) {
            return IndiFormatType.SEXAGESIMAL;
        }
        if (format.endsWith("f") || format.endsWith("g") || format.endsWith("e")) {
            return IndiFormatType.FLOAT;
        }
        if (format.endsWith("d") || format.endsWith("i")) {
            return IndiFormatType.INTEGER;
        }
        if (format.endsWith("s")) {
            return IndiFormatType.STRING;
        }
        return IndiFormatType.UNKNOWN;
    }
    
    /**
     * Each returned function gives the input back unchanged when it cannot be parsed. Numeric and
     * sexagesimal formats map null or blank input to "", while STRING and UNKNOWN map only null to
     * "".
     */
    public static Function<String, String> formatFunction(String format) {
        switch (parse(format)) {
        case SEXAGESIMAL:
            return (val) -> {
            	if (val == null || val.isBlank()) {
            		return "";
            	}
                try {
                    // The text of the "m" format is not used here; the parsed degrees are
                    // formatted only by GonUtil.formatDegrees.
                    double d = ACooUtil.parseDegreesFormats(val);
                    return GonUtil.formatDegrees(d);
                } catch (Exception ex) {
                    // Cannot parse to double? Return as is
                    return val;
                }
            };

        case FLOAT: {
            return (val) -> {
            	if (val == null || val.isBlank()) {
            		return "";
            	}
                try {
                    double d = Double.parseDouble(val.trim());
                    // Locale.US keeps a dot as the decimal separator: "3.14159" with "%.2f" gives
                    // "3.14".
                    return String.format(Locale.US, format, d);
                } catch (Exception ex) {
                    return val;
                }
            };
        }

        case INTEGER: {
            return (val) -> {
            	if (val == null || val.isBlank()) {
            		return "";
            	}
                try {
                    long l = Long.parseLong(val.trim());
                    return String.format(Locale.US, format, l);
                } catch (Exception ex) {
                    try {
                        // It's possible that a float is provided in string representing integer
                        double d = Double.parseDouble(val.trim());
                        // The cast truncates toward zero: "12.7" fails Long.parseLong, parses as a
                        // double, and with "%d" gives "12".
                        return String.format(Locale.US, format, (long)d);
                    } catch (Exception ex2) {
                        return val;
                    }
                }
            };
        }

        case STRING: {
            return (val) -> {
            	if (val == null) {
            		return "";
            	}
                return val;
            };
        }
        default: {
            return (val) -> {
            	if (val == null) {
            		return "";
            	}
                return val;
            };
        }
    } 
    }
    
    public static Function<List<IndiMember>, String> getDefSwitchFunc(List<IndiMember> members, boolean showIdentifications) {
    	return new DefSwitchFunction(members, showIdentifications);
    }

	/**
	 * The map is built once from the reference members: each name maps to the trimmed label, or to
	 * null. If a name repeats, the later entry wins.
	 */
	public static class DefSwitchFunction implements Function<List<IndiMember>, String> {
		private Map<String, String> nameToLabelMap = new HashMap<>();
		private boolean showIdentifications;

		public DefSwitchFunction(List<IndiMember> members, boolean showIdentifications) {
			this.showIdentifications = showIdentifications;
			for (IndiMember indiMember : members) {
				nameToLabelMap.put(indiMember.getName(), indiMember.getLabel() != null ? indiMember.getLabel().trim() : null);
			}
		}
	
		@Override
		public String apply(List<IndiMember> defSwitchMembers) {
			// Only the first member whose trimmed value is "On" is used. An empty list, or one
			// with no member On, gives "".
			return defSwitchMembers.stream()
					.filter(mem -> mem.getValue() != null && mem.getValue().trim().equals("On"))
					.map(mem -> getLabelValue(mem)).findFirst().orElse("");
		}
		
		private String getLabelValue(IndiMember mem) {
			String label = nameToLabelMap.get(mem.getName());
			// When showIdentifications is false and the map has a value, "On" and "Off" become
			// check-mark and cross symbols and any other text is returned as is. Otherwise the
			// member's own trimmed value is returned, which is "On" for members passed on by
			// apply.
			if (label != null && !showIdentifications) {
				if ("On".equals(label)) {
					return IndiConstants.CHAR_TRUE;
				} else if ("Off".equals(label)) {
					return IndiConstants.CHAR_FALSE;
				} else {
					return label;
				}
			} else {
				return mem.getValue() != null ? mem.getValue().trim() : null;
			}
		}
	}
}
