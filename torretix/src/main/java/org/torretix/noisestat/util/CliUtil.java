/*
 * Splits command-line arguments into plain parameters and options. An option is "--key=value" or
 * "--key value"; in the second form the next argument is the value unless it starts with "--" or
 * none is left, and then the key maps to null. So "a.fits --gain 1.5 --bias=b.fits --bpm" gives the
 * parameter a.fits and the options gain=1.5, bias=b.fits and bpm=null.
 */
package org.torretix.noisestat.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CliUtil {

    /**
     * The arguments that are neither options nor option values, in their order.
     */
    public static List<String> getParameters(String[] args) {
        List<String> parameters = new ArrayList<>();
        parse(args, parameters, new HashMap<>());
        return parameters;
    }

    /**
     * Options by key without the leading "--"; a repeated key keeps its last value.
     */
    public static Map<String, String> getOpts(String[] args) {
        Map<String, String> opts = new HashMap<>();
        parse(args, new ArrayList<>(), opts);
        return opts;
    }

    private static void parse(String[] args, List<String> parameters, Map<String, String> opts) {
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (!a.startsWith("--")) {
                parameters.add(a);
                continue;
            }
            int eq = a.indexOf('=');
            if (eq >= 0) {
                opts.put(a.substring(2, eq), a.substring(eq + 1));
            } else if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                opts.put(a.substring(2), args[++i]);
            } else {
                opts.put(a.substring(2), null);
            }
        }
    }

    /**
     * def when the key is absent, has no value or does not parse as a number.
     */
    public static double parseDoubleOpt(Map<String, String> opts, String key, double def) {
        String value = opts.get(key);
        if (value == null) {
            return def;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * For a required option: throws IllegalArgumentException when it is absent, has no value or
     * does not parse as a number.
     */
    public static double parseDoubleOpt(Map<String, String> opts, String key) {
        String value = opts.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing option --" + key + " <number>");
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Option --" + key + " is not a number: " + value);
        }
    }
}
