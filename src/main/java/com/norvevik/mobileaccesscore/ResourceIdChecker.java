/*
 * Reports whether a named resource exists. getIdentifier returns 0 for an unknown name, so only a
 * nonzero id counts as present, and any exception also yields false.
 */
package com.norvevik.mobileaccesscore;

import android.content.res.Resources;

class ResourceIdChecker implements ResourceChecker {
    @Override
    public boolean isResourcePresent(Resources resources, String resourceName, String resourceDefType, String packageName) {
        boolean isPresent = false;
        try {
            int resourceIdentifier = resources.getIdentifier(resourceName, resourceDefType, packageName);
            isPresent = resourceIdentifier != 0;
        } catch (Exception e) {
            OpenpathLogging.e("got error verifying resource", e);
        }
        return isPresent;
    }
}
