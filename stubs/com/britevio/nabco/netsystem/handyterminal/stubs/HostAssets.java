/*
 * Host stand-in, not part of the app: Robolectric lists an asset folder with every file below it
 * ("DC-100/x.nab"); an Android device lists its direct entries ("DC-100"), which
 * ActvEditModelList shows as models. Registered in robolectric.properties for the tests and the
 * host runner.
 */
package com.britevio.nabco.netsystem.handyterminal.stubs;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(AssetManager.class)
public class HostAssets extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) {
            names.add(name.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
