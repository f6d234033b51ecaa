package com.galmerio.mdm;

/**
 * Stand-in for the galmerio MDM SDK's install observer type, which MdmPolicyManager.installPackage
 * hands to the "mdm_policy" service. Nothing in the app calls a member of it.
 */
public interface PackageInstallObserver {
}
