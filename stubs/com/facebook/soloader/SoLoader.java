// Stand-in for com.facebook.soloader.SoLoader: React Native's native libraries are built for
// Android's ABIs and cannot load on the JVM, so there is nothing to prepare.
package com.facebook.soloader;

import android.content.Context;

import java.io.IOException;

public class SoLoader {
    public static void init(Context context, Object soMapping) throws IOException {
    }
}
