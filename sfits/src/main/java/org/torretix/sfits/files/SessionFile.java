/*
 * Holds one file of a session: the loaded image it wraps, values measured from it (HFR, roundness,
 * detected stars, median ADU), camera settings, its frame type and the group it was put in. Only
 * the loaded file is set by the constructor. Every other field starts as null or false and is
 * filled through setters by other code, so any getter may return null until then. Equality and
 * hashing depend on the uuid alone.
 */
package org.torretix.sfits.files;

import cz.cytefen.fits.util.FitsHeaderInfo;

import java.util.Objects;

import org.torretix.sfits.loadedFile.LoadedFile;

public class SessionFile {
    private String uuid;
    private String name;
    private Double hfr;
    private Double roundness;

    private Integer gain;
    private Integer offset;

    private Double ccdExposure;
    private Double ccdTemperature;
    
    private Integer detectedStars;

    /**
     * Marks the file chosen as the reference; lastGroupInfo reports whether the trailing group
     * contains such a file.
     */
    private boolean referenceFile;

    /**
     * Stored type that GroupSolver compares against the type it determines from the next file's
     * header; it is not derived here from the header.
     */
    private SessionFileType sessionFileType;
    private LoadedFile loadedFile;
    private Double medianAdu;
    /**
     * Set by GroupSolver. Consecutive files with the same value form one group, and the 1/2
     * variants keep two adjacent groups of the same type apart.
     */
    private GroupDistinguisher groupDistinguisher;
    /**
     * When this or the previous file has a groupId, GroupSolver compares the ids instead of header
     * metadata to decide whether the file continues the previous group.
     */
    private String groupId;

    public SessionFile(LoadedFile loadedFile) {
        this.loadedFile = loadedFile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getHfr() {
        return hfr;
    }

    public void setHfr(Double hfr) {
        this.hfr = hfr;
    }

    public boolean isReferenceFile() {
        return referenceFile;
    }

    public void setReferenceFile(boolean referenceFile) {
        this.referenceFile = referenceFile;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Two files whose uuid is null are equal, and changing the uuid while the object is in a
     * hash-based collection leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SessionFile other = (SessionFile) obj;
        return Objects.equals(uuid, other.uuid);
    }

    public Double getRoundness() {
        return roundness;
    }

    public void setRoundness(Double roundness) {
        this.roundness = roundness;
    }

    public Integer getDetectedStars() {
        return detectedStars;
    }

    public void setDetectedStars(Integer detectedStars) {
        this.detectedStars = detectedStars;
    }

    public enum SessionFileType {
        LIGHT, DARK, BIAS, FLAT, DARKFLAT
    }

    public SessionFileType getSessionFileType() {
        return sessionFileType;
    }

    public void setSessionFileType(SessionFileType sessionFileType) {
        this.sessionFileType = sessionFileType;
    }
    
    /**
     * Reads the header through the wrapped file's raw image data on every call, so loadedFile must
     * be non-null here.
     */
    public FitsHeaderInfo getFitsHeaderInfo() {
        return loadedFile.getImageRawData().fitsHeaderInfo;
    }

    public LoadedFile getLoadedFile() {
        return loadedFile;
    }

    public Double getMedianAdu() {
        return medianAdu;
    }

    public void setMedianAdu(Double median) {
        this.medianAdu = median;
    }

    public GroupDistinguisher getGroupDistinguisher() {
        return groupDistinguisher;
    }

    public void setGroupDistinguisher(GroupDistinguisher groupDistinguisher) {
        this.groupDistinguisher = groupDistinguisher;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public String toString() {
        return "SessionFile [name=" + name + ", groupDistinguisher=" + groupDistinguisher + "]";
    }

    public Integer getGain() {
        return gain;
    }

    public void setGain(Integer gain) {
        this.gain = gain;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Double getCcdExposure() {
        return ccdExposure;
    }

    public void setCcdExposure(Double ccdExposure) {
        this.ccdExposure = ccdExposure;
    }

    public Double getCcdTemperature() {
        return ccdTemperature;
    }

    public void setCcdTemperature(Double ccdTemperature) {
        this.ccdTemperature = ccdTemperature;
    }

}
