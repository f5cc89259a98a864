/*
 * Reports whether the device has enrolled fingerprints, using one provider chosen once when the
 * class is loaded. The static initializer checks the platform API first, then vendor, legacy ROM,
 * ROM and SDK back-ends in a fixed order of preference. getFingerprintStatus turns the chosen
 * provider's answer into an integer code. The reflective providers look up vendor manager classes
 * by name and read their fingerprint ID arrays. Each of them treats any reflection failure as "no
 * fingerprint".
 */
package com.lenovo.appsdk.fingerprint;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Api provided to hasFingerprint & fingerprintManager & hardware.
 */
public class FingerprintChecker {

    /**
     * Set once in the static block and never reassigned later. It stays null when no back-end
     * matched, and that case is reported as status 3.
     */
    private static FingerprintProvider provider;
    static {
        // The platform API wins outright, so the vendor checks and detectFingerprintApi below only
        // run when it is absent.
        if (DeviceInfo.hasPlatformFingerprintApi()) { // platform fingerprint API
            provider = new PlatformFingerprintChecker();
        } else {
            // Runs before any of the hasXxx checks that follow, and only on this branch, so those
            // checks come after it.
            DeviceInfo.detectFingerprintApi();
            // pick the first system fingerprint API the device offers
            if (DeviceInfo.hasVendorFingerprintApi()) {
                provider = new VendorFingerprintProvider();
            } else if (DeviceInfo.hasLegacyRomFingerprintApi()) {
                provider = new LegacyRomFingerprintProvider();
            } else if (DeviceInfo.hasRomFingerprintApi()) {
                provider = new RomFingerprintProvider();
            } else if (DeviceInfo.hasFingerprintSdk()) {
                provider = new SdkFingerprintProvider();
            }else {
                // With no provider, every later status query returns 3 without touching any
                // fingerprint API.
                provider = null;
            }
        }
    }

    /**
     * Returns 1 when the provider reports an enrolled fingerprint, 2 when a provider exists but
     * reports none or failed internally, and 3 when no provider was selected. A null context with
     * a non-null provider reaches the provider and throws IllegalArgumentException.
     */
    public static int getFingerprintStatus(Context context) {
        if (provider != null) {
            if (provider.hasFingerprint(context)) {
                return 1;
            } else {
                return 2;
            }
        } else {
            return 3;
        }
    }

    /**
     * Common contract for the back-ends: return true only when at least one fingerprint is
     * enrolled.
     */
    interface FingerprintProvider {
        boolean hasFingerprint(Context context);
    }

    /**
     * Reflective back-end that opens the manager through a static no-argument open method and asks
     * it for enrolled IDs.
     */
    static class LegacyRomFingerprintProvider implements FingerprintProvider {

        @Override
        public boolean hasFingerprint(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            // A new manager object is fetched on every call. It is neither cached nor released in
            // this class.
            Object obj = openManager(context);
            // isAvailable always returns true for a non-null context, so in practice only the null
            // check on obj gates the query.
            if (obj != null && isAvailable(context)) {
                Class cls;
                try {
                    cls = Class.forName("com.zui.fingerprint.FingerprintManager");
                    Method method = cls.getMethod("getFpIds");
                    if (method != null) {
                        Object result = method.invoke(obj);
                        // An array such as {3, 7} gives true and an empty array gives false. A
                        // null or non-array result falls through to return false.
                        if (result instanceof int[]) {
                            if (((int[]) result).length > 0) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                }
            }
            // Also reached when any reflective step threw, because every catch block is empty.
            return false;
        }

        /**
         * Only validates the context; the result is always true.
         */
        public boolean isAvailable(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }


            return true;
        }

        public Object openManager(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }

            Object obj = null;
            try {
                Class cls = Class.forName("com.zui.fingerprint.FingerprintManager");
                Method method = cls.getMethod("open");
                // A null receiver is used because open is invoked as a static method. Any
                // reflection exception leaves obj null.
                obj = method.invoke(null);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }

            return obj;
        }
    }

    /**
     * Back-end for the Android 6 (API 23) FingerprintManager system service.
     */
    static class PlatformFingerprintChecker implements FingerprintProvider {
        // checks for platform fingerprint support (Android 6 and above)
        @Override
        @TargetApi(23)
        public boolean hasFingerprint(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            //获取是否录入指纹
            boolean flag = false;
            FingerprintManager manager = getFingerprintManager(context);
            // Both a manager and detected hardware are required, so a device without a sensor
            // yields false even if the service exists.
            if (manager != null && isHardwareDetected(context)) {
                //返回是否有录入指纹
                flag = manager.hasEnrolledFingerprints();
                // debug message, not logged
                StringBuilder sb=new StringBuilder();
              // The built string is never used, so removing it changes nothing.
              sb.append("findHasEnrolledFingerprints result:").append(flag);
                return flag;
            }
            return flag;
        }

        // checks if the device has the fingerprint scanner support
        @SuppressLint("NewApi")
        public boolean isHardwareDetected(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            // This fetches the system service a second time when it is called from hasFingerprint.
            FingerprintManager manager = getFingerprintManager(context);
            if (manager != null) {
                //判断手机硬件是否支持指纹的硬件设施
                return manager.isHardwareDetected();
            }
            return false;
        }

        @SuppressLint("NewApi")
        public FingerprintManager getFingerprintManager(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            // The class-based getSystemService overload needs API 23. This is why the method
            // carries the NewApi suppression.
            FingerprintManager manager = context.getSystemService(FingerprintManager.class);
            return manager;
        }
    }

    /**
     * Back-end that delegates to a bundled SDK manager, created lazily and cached per provider
     * instance.
     */
    static class SdkFingerprintProvider implements FingerprintProvider {
        /**
         * Remains null until the first getManager call and is never cleared afterwards.
         */
        private com.fingerprint.sdk.core.api.FingerprintSdkManager manager = null;

        @Override
        public boolean hasFingerprint(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            // Unlike the reflective providers, nothing here catches exceptions, so any thrown by
            // the SDK call propagate to getFingerprintStatus.
            boolean result = getManager(context).hasRegisteredFinger();
            // debug message, not logged
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("hasRegisteredFinger:").append(result);
            return result;
        }

        public com.fingerprint.sdk.core.api.FingerprintSdkManager getManager(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            // After the first call the cached manager is returned, and contexts passed in later
            // are ignored.
            if (manager != null) {
                return manager;
            }
            manager = new com.fingerprint.sdk.core.api.FingerprintSdkManager(context);
            return manager;
        }
    }

    /**
     * Reflective back-end whose open method takes a Context. It keeps the opened manager in a
     * field between calls.
     */
    static class VendorFingerprintProvider implements FingerprintProvider {

        /**
         * Set by openManager and cleared only when release returns 0.
         */
        private Object manager = null;

        @Override
        public boolean hasFingerprint(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            // May return the manager cached from an earlier call instead of opening a new one.
            Object obj = openManager(context);
            if (obj != null && isAvailable(context)) {
                Class cls;
                try {
                    cls = Class.forName("com.lenovo.fingerprint.FingerprintManager");
                    // The method name differs in case from the one the other reflective providers
                    // look up.
                    Method method = cls.getMethod("getFpIDs");
                    if (method != null) {
                        Object result = method.invoke(obj);
                        // Becomes true only for a non-empty int array; a null or non-array result
                        // counts as no fingerprint.
                        boolean found = false;
                        if (result instanceof int[]) {
                            if (((int[]) result).length > 0) {
                                found = true;
                            }
                        }
                        // the opened manager is released after each query
                        releaseManager();
                        return found;
                    }
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                }
            }
            // If getFpIDs threw, releaseManager was skipped, so the opened manager stays cached
            // for the next call.
            return false;
        }

        public boolean isAvailable(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            return true;
        }

        public Object openManager(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            // Reuse avoids calling open again while a previous manager has not been released.
            if (manager != null) {
                return manager;
            }
            Class cls;
            try {
                cls = Class.forName("com.lenovo.fingerprint.FingerprintManager");
                Method method = cls.getMethod("open", new Class[]{Context.class});
                // For a static method, reflection ignores the receiver, so passing cls works the
                // same as passing null. On failure manager keeps its null value.
                manager = method.invoke(cls, context);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
            return manager;
        }

        /**
         * Returns true and drops the cached manager only when release returns Integer 0. Any other
         * result or exception keeps the manager, which openManager then reuses.
         */
        public boolean releaseManager() {
            if (manager != null) {
                try {
                    Class cls = Class.forName("com.lenovo.fingerprint.FingerprintManager");
                    Method method = cls.getMethod("release", new Class[]{});
                    Object result = method.invoke(manager, new Object[]{});
                    if (result instanceof Integer) {
                        if ((Integer) result == 0) {
                            manager = null;
                            return true;
                        }
                    }
                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                } catch (InvocationTargetException e) {
                }
            }
            // Also returned when there was no manager to release.
            return false;
        }
    }


    /**
     * Uses the same reflective class, open method and getFpIds query as the legacy ROM provider,
     * with the same true/false rules.
     */
    static class RomFingerprintProvider implements FingerprintProvider {

        @Override
        public boolean hasFingerprint(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            // As in the legacy provider, a fresh manager is opened on each call and is not
            // released here.
            Object obj = openManager(context);
            if (obj != null && isAvailable(context)) {
                Class cls;
                try {
                    cls = Class.forName("com.zui.fingerprint.FingerprintManager");
                    Method method = cls.getMethod("getFpIds");
                    if (method != null) {
                        Object result = method.invoke(obj);
                        if (result instanceof int[]) {
                            if(((int[]) result).length > 0) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                } catch (ClassNotFoundException e) {
                } catch (NoSuchMethodException e) {
                }
            }
            return false;
        }


        public boolean isAvailable(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            return true;
        }

        /**
         * Returns null when the class, the method or the invocation fails, and hasFingerprint then
         * reports false.
         */
        public Object openManager(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("ERROR,CONTEXT IS NULL");
            }
            Object obj = null;
            try {
                Class cls = Class.forName("com.zui.fingerprint.FingerprintManager");
                Method method = cls.getMethod("open");
                obj = method.invoke(null);
            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (IllegalArgumentException e) {
            } catch (InvocationTargetException e) {
            }
            return obj;
        }
    }

}
