package com.galmerio.mdm;

/**
 * Stand-in for the galmerio MDM SDK's uninstall observer type, which
 * MdmPolicyManager.uninstallPackage hands to the "mdm_policy" service. Nothing in the app calls a
 * member of it.
 */
public interface PackageDeleteObserver {
}
