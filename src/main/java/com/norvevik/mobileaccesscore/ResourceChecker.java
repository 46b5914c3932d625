/*
 * Checks whether a named resource of a given type exists in a package.
 */
package com.norvevik.mobileaccesscore;

import android.content.res.Resources;

interface ResourceChecker {

    boolean isResourcePresent(Resources resources, String resourceName, String resourceDefType, String packageName);
}
