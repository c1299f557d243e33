/*
 * Helpers that prepare an SWT FileDialog and check its result. applyFormats fills the filter names
 * and extension patterns from OpenFormat pairs and can preselect one filter, setPath and
 * setFolderPathOnly split a path into folder and file name for the dialog, and checkSuffix
 * reconciles a chosen save path with the selected filter. getOpenDialogFilterExtensions builds
 * pattern strings from a collection of suffixes grouped by a caller-supplied key. Splitting paths
 * and suffixes is delegated to PathUtil.
 */
package cz.cytefen.swt.util;

import cz.cytefen.file.PathUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class OpenUtil {

    public static void applyFormats(FileDialog fd, OpenFormat... formats) {
        applyFormats(fd, null, formats);
    }

    /**
     * Names and patterns are set as parallel arrays, so format i supplies both label i and pattern
     * i. A suffix preselects the first filter whose pattern equals "*" plus the suffix exactly,
     * e.g. ".png" matches "*.png" but not "*.png;*.jpg"; with no match the dialog's default filter
     * stays.
     */
    public static void applyFormats(FileDialog fd, String suffix, OpenFormat... formats) {
        List<String> namesList = new ArrayList<>();
        List<String> extensionsList = new ArrayList<>();
        for (OpenFormat openFormat : formats) {
            namesList.add(openFormat.name);
            extensionsList.add(openFormat.suffixesString);
        }
        fd.setFilterNames(namesList.toArray(new String[namesList.size()]));
        fd.setFilterExtensions(extensionsList.toArray(new String[extensionsList.size()]));
        if (suffix != null) {
            String searchSuffix = "*" + suffix;
            for (int i = 0; i < extensionsList.size(); i++) {
                String extension = extensionsList.get(i);
                if (searchSuffix.equals(extension)) {
                    fd.setFilterIndex(i);
                    break;
                }
            }
        }
    }

    public static void setPath(FileDialog fd, String path) {
        if (path != null) {
            // Index 0 of PathUtil's result is used as the folder and index 1 as the file name.
            String[] fullPath = PathUtil.parseFullPath(path);
            fd.setFilterPath(fullPath[0]);
            fd.setFileName(fullPath[1]);
        }
    }

    public static void setFolderPathOnly(FileDialog fd, String path) {
    	if (path != null) {
            String[] fullPath = PathUtil.parseFullPath(path);
            fd.setFilterPath(fullPath[0]);
        }
    }

    /**
     * Returns the path to save to, or null when the user cancels. The path is returned unchanged
     * when no filter is selected, when the filter holds several patterns or ends in a wildcard
     * (such as "*" or "*.*"), or when its suffix matches the filter. A path without a suffix gets
     * the filter's suffix, and a different suffix triggers a Yes/No/Cancel prompt in which Yes
     * swaps in the filter's suffix and No keeps the path.
     */
    public static String checkSuffix(FileDialog fd, String savePath, Shell shell) {
        int filterIndex = fd.getFilterIndex();
        if (filterIndex == -1) {
            return savePath;
        }
        String[] filterExtensions = fd.getFilterExtensions();
        String dialogExtension = filterExtensions[filterIndex];
        if (dialogExtension.contains(";") || dialogExtension.endsWith("*")) {
            return savePath;
        }
        String[] fullPathSuffix = PathUtil.parseFullPathSuffix(savePath);
        String suffix = fullPathSuffix[1];
        // The filter pattern is split the same way as the path, and its suffix part is what gets
        // appended or swapped in.
        String[] dialogPathSuffix = PathUtil.parseFullPathSuffix(dialogExtension);
        String dialogSuffix = dialogPathSuffix[1];
        if ("".equals(suffix)) {
            return fullPathSuffix[0] + dialogSuffix;
        }
        // The comparison is case sensitive and made against the whole pattern.
        if (!("*" + suffix).equals(dialogExtension)) {
            MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.CANCEL);
            messageBox.setMessage("You filtered for '" + dialogExtension + "' but saving as '" + suffix + "'.\n" + 
                    "Do you want to rather use '" + dialogSuffix + "' extension?");
            int result = messageBox.open();
            if (result == SWT.YES) {
                return fullPathSuffix[0] + dialogSuffix;
            }
            if (result == SWT.CANCEL) {
                return null;
            }
        }
        return savePath;
    }
    
    /**
     * Return array of extensions for FileDialog.setFilterExtensions method where extension is grouped by group returned by groupKey function
     * @param suffixes suffixes to offer
     * @param addAllFormatsItem if item joining all files (groups) should be added
     * @param addUppercaseVariants whether to add also uppercase variants
     * @param groupKey function returning group key for a suffix, or null for the suffix to be a separate group
     * @return filter extensions, each item joining suffixes by ';'
     */
    public static String[] getOpenDialogFilterExtensions(Collection<String> suffixes, boolean addAllFormatsItem, 
    		boolean addUppercaseVariants, Function<String, String> groupKey) {
    	// A null key is replaced by a random UUID, so that suffix forms a group of its own; the
    	// sets drop duplicates within a group, and the order of the groups is not defined.
    	Collection<Set<String>> groups = suffixes.stream()
                .collect(Collectors.groupingBy(s -> {
                	String key = groupKey.apply(s);
                	return key != null ? key : UUID.randomUUID().toString();
                }, Collectors.toSet())).values();

    	List<String> result = new ArrayList<>();
    	// The combined item comes first and keeps the collection's order, duplicates included;
    	// with uppercase variants, each suffix is followed by its uppercase form.
    	if (addAllFormatsItem) {
    		StringBuilder sb = new StringBuilder();
    		for (String supportedSuffix : suffixes) {
    			if (sb.length() > 0) {
    				sb.append(";");
    			}
    			sb.append("*" + supportedSuffix + (addUppercaseVariants ? ";*" + supportedSuffix.toUpperCase() : ""));
    		}
    		result.add(sb.toString());
    	}
        
        // Example: ".jpg" and ".jpeg" keyed "jpeg" plus ".png" keyed null give
        // "*.jpg;*.jpeg;*.png", then "*.jpg;*.jpeg" and "*.png" in either order; the order within
        // a group can vary too.
        for (Set<String> group : groups) {
        	Set<String> set = new HashSet<>(group);
        	if (addUppercaseVariants) {
        		for (String suffix : group) {
        			set.add(suffix.toUpperCase());
				}
        	}
        	String groupFormat = set.stream().map(s -> "*" + s).collect(Collectors.joining(";"));
        	result.add(groupFormat);
        }
        return result.toArray(new String[result.size()]);
    }
}
