package app.callerid;

import java.util.Arrays;
import java.util.List;

/**
 * The maker's own caller-ID apps, which may change what another app with the SDK shows (banner
 * state). Their packages are not known to this project, so the list is empty and no app qualifies.
 */
public class PlacementAppChecker {

    private static final List<String> PLACEMENT_APPS = Arrays.asList();

    public static boolean isPlacementApp(String packageName) {
        return packageName != null && PLACEMENT_APPS.contains(packageName);
    }
}
