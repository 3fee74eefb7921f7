// Stand-in for the Crashlytics NDK kit (not the real SDK): accepted by Fabric.with, does nothing.
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
