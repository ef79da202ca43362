package COM.elrolix.fmewebservices;

import java.util.Arrays;
import java.util.List;

/**
 * Forwards messages to the native FME log once createJNILogger has run; before that, every message
 * is dropped.
 */
class FMEEngineLogger implements IFMELogger {

    /**
     * Holds the native handle. The native methods need the fme_webservices_java library loaded
     * before they are called.
     */
    class JNILogger {
        private long nativeHandle_ = 0;
        private boolean ownsNativeObject_ = false;

        long getNativeHandle() { return nativeHandle_; }
        /**
         * Setting a handle here marks it as owned, but the constructor taking a handle does not,
         * so handles passed to createJNILogger are not owned.
         */
        void setNativeHandle(long handle) { nativeHandle_ = handle; setOwnsNative(true); }
        boolean getOwnsNative() { return ownsNativeObject_; }
        void setOwnsNative(boolean ownsNative) { ownsNativeObject_ = ownsNative; }

        JNILogger(long nativeHandle) {
            nativeHandle_ = nativeHandle;
        }

        /**
         * Leaves the handle at 0 and unowned.
         */
        public JNILogger() {
        }

        public void logDebug(int msgNum, List<String> params) { _jni_logDebug(msgNum, params);}
        public void logInfo(int msgNum, List<String> params) { _jni_logInfo(msgNum, params);}
        public void logWarning(int msgNum, List<String> params) { _jni_logWarning(msgNum, params);}
        public void logError(int msgNum, List<String> params) { _jni_logError(msgNum, params);}

        private native void _jni_logDebug(int msgNum, List<String> params);
        private native void _jni_logInfo(int msgNum, List<String> params);
        private native void _jni_logWarning(int msgNum, List<String> params);
        private native void _jni_logError(int msgNum, List<String> params);
    }

    public void createJNILogger(long nativeHandle) {
        // Loads the library before any native method can run. A missing library throws
        // UnsatisfiedLinkError and leaves jniLogger_ unchanged. Loading it again in the same class
        // loader does nothing.
        System.loadLibrary("fme_webservices_java");
        jniLogger_ = new JNILogger(nativeHandle);
    }

    /**
     * Logs a debug-level message to the FME log.
     * This info will only be displayed when FME is being run in debug mode.
     *
     * @param msgNum Message number to log.
     * @param params List of parameters which will be viewed as  #<number> in the message.
     *      For example, if the message has #1, #2, and #3 within it as placeholders, and
     *      the parameters passed are "a","b","c", wherever there is a #1 will be replaced
     *      with "a," wherever there is a #2 will be replaced with "b," and where there is
     *      a #3 a "c" will be placed.
     */
    @Override
    public void logDebug(int msgNum, String... params) {
        if (jniLogger_ != null) {
            // With no parameters, an empty list is passed.
            jniLogger_.logDebug(msgNum, Arrays.asList(params));
        }
    }

    /**
     * Logs a info-level message to the FME log.
     * This info will only be displayed when FME is not being run in quiet mode.
     *
     * @param msgNum Message number to log.
     * @param params List of parameters which will be viewed as  #<number> in the message.
     *      For example, if the message has #1, #2, and #3 within it as placeholders, and
     *      the parameters passed are "a","b","c", wherever there is a #1 will be replaced
     *      with "a," wherever there is a #2 will be replaced with "b," and where there is
     *      a #3 a "c" will be placed.
     */
    @Override
    public void logInfo(int msgNum, String... params) {
        if (jniLogger_ != null) {
            jniLogger_.logInfo(msgNum, Arrays.asList(params));
        }
    }

    /**
     * Logs a warning-level message to the FME log.
     * This info will only be displayed when FME is not being run in quiet mode.
     *
     * @param msgNum Message number to log.
     * @param params List of parameters which will be viewed as  #<number> in the message.
     *      For example, if the message has #1, #2, and #3 within it as placeholders, and
     *      the parameters passed are "a","b","c", wherever there is a #1 will be replaced
     *      with "a," wherever there is a #2 will be replaced with "b," and where there is
     *      a #3 a "c" will be placed.
     */
    @Override
    public void logWarning(int msgNum, String... params) {
        if (jniLogger_ != null) {
            jniLogger_.logWarning(msgNum, Arrays.asList(params));
        }
    }

    /**
     * Logs an error message to the FME log.
     * This info will only be displayed when FME is not being run in quiet mode.
     *
     * @param msgNum Message number to log.
     * @param params List of parameters which will be viewed as  #<number> in the message.
     *      For example, if the message has #1, #2, and #3 within it as placeholders, and
     *      the parameters passed are "a","b","c", wherever there is a #1 will be replaced
     *      with "a," wherever there is a #2 will be replaced with "b," and where there is
     *      a #3 a "c" will be placed.
     */
    @Override
    public void logError(int msgNum, String... params) {
        if (jniLogger_ != null) {
            jniLogger_.logError(msgNum, Arrays.asList(params));
        }
    }

    private JNILogger jniLogger_ = null;
}
