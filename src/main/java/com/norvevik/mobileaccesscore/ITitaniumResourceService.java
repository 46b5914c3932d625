/*
 * Checks whether a named drawable resource exists in a given folder of a given app package.
 */
package com.norvevik.mobileaccesscore;

import android.content.res.Resources;

interface ITitaniumResourceService {

  boolean doesResourceExist(Resources resources,
                            String drawableName,
                            String drawableFolder,
                            String appPackageName);
}
