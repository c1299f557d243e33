/*
 * Mutable parameter holder for a bad-pixel run: pixel type, worst-pixel count, merge operation,
 * and whether and where to save output.
 */
package org.torretix.sfits.badPixels;

import java.util.Objects;

public final class BPProcessRequest {
	/**
	 * Single-character pixel type; elsewhere in this package 'C' and 'H' denote cold and hot
	 * pixels.
	 */
	private char type;
	/**
	 * Boxed, so it may be null; equals and hashCode handle null through Objects.
	 */
	private Integer worstNumber;
	private MergeOperation mergeOperation;
	private boolean saveToFile;
	private String outputFile;
	
	public char getType() {
		return type;
	}
	public Integer getWorstNumber() {
		return worstNumber;
	}
	public MergeOperation getMergeOperation() {
		return mergeOperation;
	}
	
	/**
	 * Equality and hashCode cover only type, worstNumber and mergeOperation, so requests that
	 * differ only in saveToFile or outputFile compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (o == null || o.getClass() != this.getClass()) return false;
		BPProcessRequest that = (BPProcessRequest) o;
		return this.type == that.type && 
				Objects.equals(this.worstNumber, that.worstNumber) && 
				Objects.equals(this.mergeOperation, that.mergeOperation);
	}
	@Override
	public int hashCode() {
		return Objects.hash(type, worstNumber, mergeOperation);
	}
	@Override
	public String toString() {
		return "BPProcessRequest[" +
				"type=" + type + ", " + 
				"worstNumber=" + worstNumber + ", " + 
				"mergeOperation=" + mergeOperation + ']';
	}
	public void setType(char type) {
		this.type = type;
	}
	public void setWorstNumber(Integer worstNumber) {
		this.worstNumber = worstNumber;
	}
	public void setMergeOperation(MergeOperation mergeOperation) {
		this.mergeOperation = mergeOperation;
	}
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}
	public String getOutputFile() {
		return outputFile;
	}
	public boolean isSaveToFile() {
		return saveToFile;
	}
	public void setSaveToFile(boolean saveToFile) {
		this.saveToFile = saveToFile;
	}
}
