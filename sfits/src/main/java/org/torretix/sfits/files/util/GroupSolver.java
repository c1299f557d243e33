/*
 * Labels an ordered list of session files with group distinguishers so that each run of related
 * frames forms a group. Each frame type has two alternating variants, so two adjacent runs of the
 * same type stay distinct. solveGroups makes the first labelling, setDifferentGroup relabels a
 * chosen range and adjusts the run that follows it, and lastGroupInfo finds the trailing run.
 * Files are compared only with their immediate predecessor, so list order decides the groups.
 */
package org.torretix.sfits.files.util;

import java.util.List;
import java.util.Objects;

import org.torretix.sfits.files.GroupDistinguisher;
import org.torretix.sfits.files.SessionFile;
import org.torretix.sfits.files.SessionFile.SessionFileType;

public class GroupSolver {

    /**
     * Files that already have a distinguisher are kept as they are, so a repeated call only labels
     * files that are still unlabelled.
     */
    public static void solveGroups(List<SessionFile> sessionFiles) {
        for (int i = 0; i < sessionFiles.size(); i++) {
            SessionFile solveFile = sessionFiles.get(i);
            if (solveFile.getGroupDistinguisher() != null) {
                continue;
            }
            
            // The first file has no predecessor and always gets the 1 variant of its header type.
            if (i == 0) {
                SessionFileType fileType = FitsTypeDeterminator.determineFileType(solveFile.getFitsHeaderInfo());
                GroupDistinguisher distinguisher = getDistinguisherForFirst(fileType);
                solveFile.setGroupDistinguisher(distinguisher);
            } else {
                SessionFile previousFile = sessionFiles.get(i - 1);
                // With no group ids on either file, the header series metadata decides whether
                // this file continues the previous group.
                if (previousFile.getGroupId() == null && solveFile.getGroupId() == null) {
                    if (FitsTypeDeterminator.hasSameSeriesMetadata(solveFile.getFitsHeaderInfo(), previousFile.getFitsHeaderInfo())) {
                        // The previous file always has a distinguisher by now, because the loop
                        // runs in index order and either skipped it for having one or labelled it.
                        solveFile.setGroupDistinguisher(previousFile.getGroupDistinguisher());
                    } else {
                        SessionFileType prevFileType = previousFile.getSessionFileType();
                        SessionFileType fileType = FitsTypeDeterminator.determineFileType(solveFile.getFitsHeaderInfo());
                        GroupDistinguisher distinguisher = prevFileType == fileType ? getFlippedGroupDistinguisher(previousFile.getGroupDistinguisher()) : getDistinguisher(prevFileType, fileType);
                        solveFile.setGroupDistinguisher(distinguisher);
                    }
                } else {
                    // At least one file has a group id; equal ids continue the group, and an id
                    // compared with null counts as different.
                    if (Objects.equals(previousFile.getGroupId(), solveFile.getGroupId())) {
                        solveFile.setGroupDistinguisher(previousFile.getGroupDistinguisher());
                    } else {
                        SessionFileType prevFileType = previousFile.getSessionFileType();
                        SessionFileType fileType = FitsTypeDeterminator.determineFileType(solveFile.getFitsHeaderInfo());
                        GroupDistinguisher distinguisher = prevFileType == fileType ? getFlippedGroupDistinguisher(previousFile.getGroupDistinguisher()) : getDistinguisher(prevFileType, fileType);
                        solveFile.setGroupDistinguisher(distinguisher);
                    }
                }

            }
        }
    }

    /**
     * Maps a type to its 1 variant, e.g. FLAT to FLAT1.
     */
    private static GroupDistinguisher getDistinguisherForFirst(SessionFileType fileType) {
        return switch (fileType) {
        case BIAS -> GroupDistinguisher.BIAS1;
        case DARK -> GroupDistinguisher.DARK1;
        case DARKFLAT -> GroupDistinguisher.DARKFLAT1;
        case FLAT -> GroupDistinguisher.FLAT1;
        case LIGHT -> GroupDistinguisher.LIGHT1;
        };
    }
    
    /**
     * Compares the previous file's stored type with the type determined from the current header.
     * Previous LIGHT and current LIGHT gives LIGHT2, while previous DARK and current LIGHT gives
     * LIGHT1.
     */
    private static GroupDistinguisher getDistinguisher(SessionFileType prevFileType, SessionFileType fileType) {
        return switch (fileType) {
        case BIAS -> prevFileType == fileType ? GroupDistinguisher.BIAS2 : GroupDistinguisher.BIAS1;
        case DARK -> prevFileType == fileType ? GroupDistinguisher.DARK2 : GroupDistinguisher.DARK1;
        case DARKFLAT -> prevFileType == fileType ? GroupDistinguisher.DARKFLAT2 : GroupDistinguisher.DARKFLAT1;
        case FLAT -> prevFileType == fileType ? GroupDistinguisher.FLAT2 : GroupDistinguisher.FLAT1;
        case LIGHT -> prevFileType == fileType ? GroupDistinguisher.LIGHT2 : GroupDistinguisher.LIGHT1;
        };
    }
    
    /**
     * Before call initial solve must be performed (using solveGroups()) to provide consistent status
     * Call is changing all groups of selected elements. This should result also with changing groups of dependent elements.
     */
    public static void setDifferentGroup(List<SessionFile> sessionFiles, int fromIndexIncl, int toIndexIncl) {
        // The whole range gets one value, chosen from the file at fromIndexIncl.
        GroupDistinguisher initialGroupDistinguisher = null;
        /*
         * Take flipped group distinguisher if previous is same as current.
         * Otherwise take group distinguisher based on SessionFileType.
         * 
         * TODO This also needs to be analyzed with respect to metadata as present at non-partial solveGroups.
         */
        if (fromIndexIncl == 0) {
            initialGroupDistinguisher = getDistinguisherForFirst(FitsTypeDeterminator.determineFileType(sessionFiles.get(0).getFitsHeaderInfo()));
        } else {
            SessionFileType prevFileType = sessionFiles.get(fromIndexIncl - 1).getSessionFileType();
            SessionFileType fileType = FitsTypeDeterminator.determineFileType(sessionFiles.get(fromIndexIncl).getFitsHeaderInfo());
            // Same type as the predecessor, so the range takes the opposite variant of the
            // predecessor's distinguisher; DARK1 before it gives DARK2.
            if (prevFileType == fileType) {
                initialGroupDistinguisher = getFlippedGroupDistinguisher(sessionFiles.get(fromIndexIncl - 1).getGroupDistinguisher());
            } else {
                initialGroupDistinguisher = getDistinguisherForFirst(FitsTypeDeterminator.determineFileType(sessionFiles.get(fromIndexIncl).getFitsHeaderInfo()));
            }
        }
        for (int i = fromIndexIncl; i <= toIndexIncl; i++) {
            SessionFile sessionFile = sessionFiles.get(i);
            sessionFile.setGroupDistinguisher(initialGroupDistinguisher);
        }
        
        // If the range now carries the same value as the next file, the two would merge. The
        // following run of files with the range's stored type is toggled instead. Example, with
        // every stored type LIGHT: [L1,L1,L1] and range 0..1 keeps indices 0 and 1 at LIGHT1, then
        // index 2 flips to LIGHT2.
        if (toIndexIncl < sessionFiles.size() - 1 && sessionFiles.get(toIndexIncl).getGroupDistinguisher() == sessionFiles.get(toIndexIncl + 1).getGroupDistinguisher()) {
            SessionFileType lastSetSessionFileType = sessionFiles.get(toIndexIncl).getSessionFileType();
            for (int i = toIndexIncl + 1; i < sessionFiles.size(); i++) {
                SessionFile sessionFile = sessionFiles.get(i);
                // The cascade stops at the first file whose stored type differs. Each file before
                // that point is toggled whatever its current variant.
                if (sessionFile.getSessionFileType() != lastSetSessionFileType) {
                    break;
                }
                flipGroupDistinguisher(sessionFile);
            }
        }
    }

    /**
     * A file without a distinguisher is left unlabelled rather than given one.
     */
    private static void flipGroupDistinguisher(SessionFile sessionFile) {
        GroupDistinguisher groupDistinguisher = sessionFile.getGroupDistinguisher();
        if (groupDistinguisher == null) {
            return;
        }
        GroupDistinguisher flipped = getFlippedGroupDistinguisher(groupDistinguisher);
        sessionFile.setGroupDistinguisher(flipped);
    }

    private static GroupDistinguisher getFlippedGroupDistinguisher(GroupDistinguisher groupDistinguisher) {
        return switch (groupDistinguisher) {
        case BIAS1 -> GroupDistinguisher.BIAS2;
        case BIAS2 -> GroupDistinguisher.BIAS1;
        case DARK1 -> GroupDistinguisher.DARK2;
        case DARK2 -> GroupDistinguisher.DARK1;
        case DARKFLAT1 -> GroupDistinguisher.DARKFLAT2;
        case DARKFLAT2 -> GroupDistinguisher.DARKFLAT1;
        case FLAT1 -> GroupDistinguisher.FLAT2;
        case FLAT2 -> GroupDistinguisher.FLAT1;
        case LIGHT1 -> GroupDistinguisher.LIGHT2;
        case LIGHT2 -> GroupDistinguisher.LIGHT1;
        };
    }

    /**
     * Requires a non-empty list, since it reads index size-1 first. Scans back from the last file
     * while distinguishers match, and notes any reference file in that run.
     */
    public static LastGroupInfo lastGroupInfo(List<SessionFile> sessionFiles) {
        int referenceIndex = -1;
        int i = sessionFiles.size() - 1;
        SessionFile lastSessionFile = sessionFiles.get(i);
        if (lastSessionFile.isReferenceFile()) {
            referenceIndex = i;
        }
        i--;
        GroupDistinguisher groupDistinguisher = lastSessionFile.getGroupDistinguisher();
        while (i >= 0) {
            if (sessionFiles.get(i).getGroupDistinguisher() != groupDistinguisher) {
                break;
            }
            SessionFile sessionFile = sessionFiles.get(i);
            if (sessionFile.isReferenceFile()) {
                referenceIndex = i;
            }
            i--;
        }
        // i ends one before the run, so i+1 is the run's start; distinguishers
        // [DARK1,LIGHT1,LIGHT2,LIGHT2] give startIndex 2.
        return new LastGroupInfo(i + 1, referenceIndex != -1);
    }
}
