/*
 * Holds the detection bounds and defect type code passed from the form.
 */
package org.torretix.sfits.badPixels;

public class DetectFormData {
	public double greaterThan = -Double.MAX_VALUE;
	public double lessThan = Double.MAX_VALUE;
	public char type;
	
	public DetectFormData(char type) {
		super();
		this.type = type;
	}

}
