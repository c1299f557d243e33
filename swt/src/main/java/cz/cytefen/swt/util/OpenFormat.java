/*
 * Pairs a filter label with its FileDialog extension pattern string.
 */
package cz.cytefen.swt.util;

public class OpenFormat {
    public String name;
    public String suffixesString;
    
    public OpenFormat(String name, String suffixesString) {
        this.name = name;
        this.suffixesString = suffixesString;
    }
}
