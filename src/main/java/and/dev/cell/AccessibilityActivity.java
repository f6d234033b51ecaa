package and.dev.cell;

/**
 * State of the screen that asks for the accessibility service. While it shows, ManagedDeviceService
 * accepts allowed apps even with this app in the foreground. This build has no accessibility
 * service (CellAccessibilityService does nothing), so no such screen is shown and the flag stays
 * false.
 */
class AccessibilityActivity {
    static boolean active = false;
}
