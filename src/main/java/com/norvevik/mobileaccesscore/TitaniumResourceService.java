/*
 * Checks whether a named resource of a given type exists in a package: getIdentifier returns 0
 * when none is found, and any exception counts as absent.
 */
package com.norvevik.mobileaccesscore;

import android.content.res.Resources;

class TitaniumResourceService implements ITitaniumResourceService {
    @Override
    public boolean doesResourceExist(Resources resources, String resourceName, String resourceType, String packageName) {
        try {
            int resourceIdentifier = resources.getIdentifier(resourceName, resourceType, packageName);
            return resourceIdentifier != 0;
        } catch (Exception e) {
            OpenpathLogging.e("got error verifying resource", e);
            return false;
        }
    }
}
