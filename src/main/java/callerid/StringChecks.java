package callerid;

import app.callerid.PlacementAppChecker;

/** Checks on package names. */
public class StringChecks {

    /** The caller-ID-app mode is on for the maker's own caller-ID (placement) apps only. */
    public static boolean isCiaActivated(String packageName) {
        return PlacementAppChecker.isPlacementApp(packageName);
    }
}
