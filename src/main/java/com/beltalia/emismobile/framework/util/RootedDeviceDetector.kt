/*
 * Declares JNI entry points for native device checks, one for each listed sign of a rooted or
 * modified device. The native library that defines them must be loaded before any call, or the JVM
 * throws UnsatisfiedLinkError.
 */
package com.beltalia.emismobile.framework.util

/**
 * Native checks used to detect if the device is rooted
 */
object RootedDeviceDetector {
    external fun isNotFoundReleaseKeys(): Boolean
    external fun isDetectedTestKeys(): Boolean
    external fun isTestBuildDisplay(): Boolean
    external fun isTestFingerPrint(): Boolean
    external fun isProductRootedGeneric(): Boolean
    external fun isProductRootedSDK(): Boolean
    external fun isSuExists(): Boolean
    external fun isFoundSuBinary(): Boolean
    external fun isFoundBusyboxBinary(): Boolean
    external fun isAccessedSuperuserApk(): Boolean
    external fun isFoundXposed(): Boolean
    external fun isFoundRootedHardware(): Boolean
    external fun isFoundDangerousProps(): Boolean
    external fun isDetectedDevKeys(): Boolean
    /**
     * The only check that returns Int rather than Boolean, so callers must read its numeric result
     * themselves.
     */
    external fun canExecuteSuCommand(): Int
    external fun isFoundResetprop(): Boolean
    external fun isPermissiveSelinux(): Boolean
    external fun isFoundHooks(): Boolean
    external fun isFoundWrongPathPermission(): Boolean
}
