/*
 * Stand-in for the embedded native libraries that com.quadatra.jni.Native loads (FmLibUtil,
 * FmLibResults, Fm, FmLibCalibration, FmLibAndroid), whose engine cannot run here. The Maven build
 * compiles this one file under all five names. Initialize(path, prefix) starts the service
 * stand-in, com.quadatra.stubs.FreeMotionService, inside this process, serving that prefix.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_quadatra_jni_Native_Initialize(JNIEnv *env, jclass cls, jstring path, jstring prefix)
{
	jclass service = (*env)->FindClass(env, "com/quadatra/stubs/FreeMotionService");
	if (service == NULL)
		return JNI_FALSE;
	jmethodID start = (*env)->GetStaticMethodID(env, service, "startEmbedded",
			"(Ljava/lang/String;Ljava/lang/String;)Z");
	if (start == NULL)
		return JNI_FALSE;
	return (*env)->CallStaticBooleanMethod(env, service, start, path, prefix);
}

JNIEXPORT jboolean JNICALL
Java_com_quadatra_jni_Native_Resume(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}
