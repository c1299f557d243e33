/*
 * Holds a FITS header as a list of items and looks values up by keyword. Each lookup upper-cases
 * the stored name but not the key, so keys must be passed in upper case, and the first matching
 * item in list order wins.
 */
package cz.cytefen.fits.util;

import java.util.ArrayList;
import java.util.List;

public class FitsHeaderInfo {
    public List<FitsHeaderItem> items = new ArrayList<>();

    public FitsHeaderInfo(List<FitsHeaderItem> items) {
        this.items = items;
    }

    public Integer getInt(String key, Integer defaultValue) {
        // Items whose value does not parse as an integer are skipped, so a later item with the
        // same name and a numeric value can still be returned.
        return items.stream().filter(it -> it.getName().toUpperCase().equals(key) && parseableInt(it.getValue())).map(it -> Integer.parseInt(it.getValue())).findFirst().orElse(defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return items.stream().filter(it -> it.getName().toUpperCase().equals(key)).map(it -> it.getValue()).findFirst().orElse(defaultValue);
    }
    
    public Double getDouble(String key, Double defaultValue) {
        // Unlike the integer lookups, the first matching value is parsed unchecked, so a
        // non-numeric value throws NumberFormatException.
        return items.stream().filter(it -> it.getName().toUpperCase().equals(key)).map(it -> Double.parseDouble(it.getValue())).findFirst().orElse(defaultValue);
    }

    public Integer getInteger(String key) {
        return items.stream().filter(it -> it.getName().toUpperCase().equals(key) && parseableInt(it.getValue())).map(it -> Integer.parseInt(it.getValue())).findFirst().orElse(null);
    }

    public String getString(String key) {
        return items.stream().filter(it -> it.getName().toUpperCase().equals(key)).map(it -> it.getValue()).findFirst().orElse(null);
    }
    
    public Double getDouble(String key) {
        return items.stream().filter(it -> it.getName().toUpperCase().equals(key)).map(it -> Double.parseDouble(it.getValue())).findFirst().orElse(null);
    }
    
    private boolean parseableInt(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {}
        return false;
    }

    public boolean containsKey(String key) {
        return items.stream().filter(it -> it.getName().toUpperCase().equals(key)).findFirst().isPresent();
    }

    public boolean isArrayFlip() {
        // A missing ROWORDER counts as BOTTOM-UP, so only a present value other than BOTTOM-UP,
        // such as TOP-DOWN, makes this false.
        String value = getString("ROWORDER", "BOTTOM-UP");
        return "BOTTOM-UP".equals(value);
    }
}
