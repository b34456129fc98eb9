/*
 * Stand-in for the app's native core library (libzhangzhuo): only the JNI function behind
 * DocumentLogs.setEnabled. It records the flag, where the real core would switch its file logging.
 */
#include <jni.h>

static jboolean enabled;

JNIEXPORT void JNICALL
Java_com_torvidex_flutter_1hbb_DocumentLogs_setEnabled(JNIEnv *env, jobject self, jboolean value)
{
    (void) env;
    (void) self;
    enabled = value;
}
