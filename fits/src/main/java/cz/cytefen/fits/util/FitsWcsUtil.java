/*
 * Strips world-coordinate and related astrometric keywords from a header item list. removeWcs
 * tests each keyword name against templates from the nom.tam WCS enumeration and against fixed
 * regular expressions for distortion, projection and coordinate-system keywords, dropping the item
 * when any test matches. The fixed patterns are compiled once as static fields, while each
 * enumeration template is turned into a regex on every test. Matching is case-sensitive, so only
 * upper-case names are removed.
 */
package cz.cytefen.fits.util;

import java.util.List;
import java.util.regex.Pattern;

import nom.tam.fits.header.WCS;

public final class FitsWcsUtil {

    private FitsWcsUtil() {
    }

    // SIP keywords pattern: A, B, AP or BP followed by _ORDER or _i_j
    private static final Pattern SIP_PATTERN = Pattern.compile("^(A|B|AP|BP)_(ORDER|\\d+_\\d+)$");

    // PV keywords pattern: PVi_j[A-Z]
    private static final Pattern PV_PATTERN = Pattern.compile("^PV\\d+_\\d+[A-Z]?$");

    // WAT keywords pattern: WATi_j
    private static final Pattern WAT_PATTERN = Pattern.compile("^WAT\\d+_\\d+$");

    // DP keywords pattern: DPn_m
    private static final Pattern DP_PATTERN = Pattern.compile("^DP\\d+_\\d+$");

    // AMDX keywords pattern: AMDXn
    private static final Pattern AMDX_PATTERN = Pattern.compile("^AMDX\\d+$");

    // AMDY keywords pattern: AMDYn
    private static final Pattern AMDY_PATTERN = Pattern.compile("^AMDY\\d+$");

    // CROTA keywords pattern: CROTAi
    private static final Pattern CROTA_PATTERN = Pattern.compile("^CROTA\\d+$");

    // CDELT keywords pattern: CDELTi
    private static final Pattern CDELT_PATTERN = Pattern.compile("^CDELT\\d+$");

    // Coordinate system keywords
    private static final Pattern COORD_SYSTEM_PATTERN = Pattern.compile("^(RADESYS|RADECSYS|EQUINOX|EPOCH|WCSNAME|WCSAXES|LONPOLE|LATPOLE|RA|DEC|OBJCTRA|OBJCTDEC)$");

    // CNAME keywords pattern: CNAMEi
    private static final Pattern CNAME_PATTERN = Pattern.compile("^CNAME\\d+$");

    // PPO keywords pattern: PPO1 to PPO6
    private static final Pattern PPO_PATTERN = Pattern.compile("^PPO[1-6]$");

    // CUNIT keywords pattern: CUNITi[A-Z]
    private static final Pattern CUNIT_PATTERN = Pattern.compile("^CUNIT\\d+[A-Z]?$");

    // PS keywords pattern: PSi_j[A-Z]
    private static final Pattern PS_PATTERN = Pattern.compile("^PS\\d+_\\d+[A-Z]?$");

    // PC keywords pattern: PCi[A-Z]
    private static final Pattern PC_PATTERN = Pattern.compile("^PC\\d+[A-Z]?$");

    /**
     * Removes all WCS-related keywords from a list of FitsHeaderItem.
     * Modifies the list in place, removing matching WCS keywords.
     * 
     * @param items the list of FitsHeaderItem to process (modified in place)
     */
    public static void removeWcs(List<FitsHeaderItem> items) {
        // The list must be mutable because removeIf edits it in place; || stops at the first
        // matching check.
        items.removeIf(fhi -> {
            String key = fhi.getName();
            // Besides projection terms, the coordinate-system check removes pointing keys such as
            // RA, DEC, OBJCTRA and OBJCTDEC, and PPO keys count only from PPO1 to PPO6.
            return isStandardWcsKeyword(key) ||
                   isSipKeyword(key) ||
                   isPvKeyword(key) ||
                   isWatKeyword(key) ||
                   isDpKeyword(key) ||
                   isAmdxKeyword(key) ||
                   isAmdyKeyword(key) ||
                   isCrotaKeyword(key) ||
                   isCdeltKeyword(key) ||
                   isCoordSystemKeyword(key) ||
                   isCnameKeyword(key) ||
                   isPpoKeyword(key) ||
                   isCunitKeyword(key) ||
                   isPsKeyword(key) ||
                   isPcKeyword(key);
        });
    }

    /**
     * Checks if the key matches any standard FITS WCS keyword pattern.
     * Handles 'n' (positive integer) and trailing 'a' (optional single character A-Z) placeholders.
     */
    private static boolean isStandardWcsKeyword(String key) {
        // Constants are tried in declaration order until one template matches.
        for (WCS wcs : WCS.values()) {
            String template = wcs.key();
            if (matchesWcsTemplate(key, template)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches a key against a WCS template, handling 'n' and 'a' placeholders.
     */
    private static boolean matchesWcsTemplate(String key, String template) {
        // Convert template to regex
        StringBuilder regex = new StringBuilder("^");
        // A template like CRPIXna becomes ^CRPIX\d+[A-Z]?$, which matches CRPIX1 and CRPIX2B but
        // not CRPIX.
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == 'n') {
                // n is any sequence of digits
                regex.append("\\d+");
            } else if (c == 'a' && i == template.length() - 1) {
                // a at end is an optional single character A-Z
                regex.append("[A-Z]?");
            } else {
                // Escape special regex characters
                if ("\\.^$|?*+()[]{}".indexOf(c) >= 0) {
                    // Regex metacharacters are escaped to match literally; a lower-case a anywhere
                    // but last is kept as a literal letter.
                    regex.append("\\");
                }
                regex.append(c);
            }
        }
        regex.append("$");
        // String.matches compiles the built pattern on each call.
        return key.matches(regex.toString());
    }

    /**
     * Checks if the key is a SIP distortion keyword.
     */
    private static boolean isSipKeyword(String key) {
        // A_ORDER and BP_2_1 match; A_1 does not, since the suffix needs ORDER or two numbers.
        return SIP_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a PV keyword.
     */
    private static boolean isPvKeyword(String key) {
        // PV2_1 and PV2_1A match; a trailing lower-case letter does not.
        return PV_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a WAT keyword.
     */
    private static boolean isWatKeyword(String key) {
        // Any digit count is accepted on both sides of the underscore.
        return WAT_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a DP keyword.
     */
    private static boolean isDpKeyword(String key) {
        // DP1_2 matches; DP1 alone does not.
        return DP_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is an AMDX keyword.
     */
    private static boolean isAmdxKeyword(String key) {
        // AMDX must be followed by at least one digit, as in AMDX12.
        return AMDX_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is an AMDY keyword.
     */
    private static boolean isAmdyKeyword(String key) {
        return AMDY_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a CROTA keyword.
     */
    private static boolean isCrotaKeyword(String key) {
        // CROTA2 matches; CROTA without a digit does not.
        return CROTA_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a CDELT keyword.
     */
    private static boolean isCdeltKeyword(String key) {
        return CDELT_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a coordinate system keyword.
     */
    private static boolean isCoordSystemKeyword(String key) {
        // Only the exact listed names match, so a name with any suffix is kept.
        return COORD_SYSTEM_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a CNAME keyword.
     */
    private static boolean isCnameKeyword(String key) {
        return CNAME_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a PPO keyword.
     */
    private static boolean isPpoKeyword(String key) {
        // PPO7 is kept, since only digits 1 to 6 are allowed.
        return PPO_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a CUNIT keyword.
     */
    private static boolean isCunitKeyword(String key) {
        // CUNIT1 and CUNIT1A match.
        return CUNIT_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a PS keyword.
     */
    private static boolean isPsKeyword(String key) {
        // PS2_0 and PS2_0A match.
        return PS_PATTERN.matcher(key).matches();
    }

    /**
     * Checks if the key is a PC keyword.
     */
    private static boolean isPcKeyword(String key) {
        // PC1 and PC2A match; an underscore form such as PC1_1 does not.
        return PC_PATTERN.matcher(key).matches();
    }
}
