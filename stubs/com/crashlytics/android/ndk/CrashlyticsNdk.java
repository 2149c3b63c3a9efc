/*
 * Stand-in for Crashlytics' CrashlyticsNdk kit (not served on Maven Central): the kit for native
 * crashes, kept by Fabric.with. The engine's native code is not here, so it has nothing to report.
 */
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
