/*
 * Plain stand-in for serial.dll, the Windows JNI library of com.alrilix.pigeon.device.CommPortListener
 * (System.load-ed after Application extracts it). Not the original library and no device logic:
 * - enumrateSerials lists the ports the javax.comm stand-in knows, i.e. each n for which the system
 *   property javax.comm.COMn names a device;
 * - the device probes answer that no such device is there (false, or -1 for "no time").
 */
#include <jni.h>
#include <stdio.h>

#define MAX_PORT 256

JNIEXPORT jintArray JNICALL Java_com_alrilix_pigeon_device_CommPortListener_enumrateSerials(JNIEnv *env, jclass cls)
{
	jint found[MAX_PORT];
	jsize count = 0;
	char key[32];
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty;
	jintArray result;
	int n;

	if (sys == NULL)
		return NULL;
	getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	if (getProperty == NULL)
		return NULL;
	for (n = 1; n <= MAX_PORT; n++) {
		jstring name;
		jobject value;

		snprintf(key, sizeof key, "javax.comm.COM%d", n);
		name = (*env)->NewStringUTF(env, key);
		if (name == NULL)
			return NULL;
		value = (*env)->CallStaticObjectMethod(env, sys, getProperty, name);
		(*env)->DeleteLocalRef(env, name);
		if ((*env)->ExceptionCheck(env))
			return NULL;
		if (value != NULL) {
			found[count++] = n;
			(*env)->DeleteLocalRef(env, value);
		}
	}
	result = (*env)->NewIntArray(env, count);
	if (result != NULL)
		(*env)->SetIntArrayRegion(env, result, 0, count, found);
	return result;
}

JNIEXPORT jboolean JNICALL Java_com_alrilix_pigeon_device_CommPortListener_isFV(JNIEnv *env, jobject self, jint port)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alrilix_pigeon_device_CommPortListener_isCardReaderNG(JNIEnv *env, jobject self, jint port)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_alrilix_pigeon_device_CommPortListener_isPrinter(JNIEnv *env, jobject self, jint port)
{
	return JNI_FALSE;
}

/* -1: no time synchronizer answered */
JNIEXPORT jlong JNICALL Java_com_alrilix_pigeon_device_CommPortListener_getimeSynchronizerTime(JNIEnv *env, jobject self, jint port)
{
	return -1;
}

/* -1: no CDMA timer answered (CommPortListener.main and Clock read -1 / not > 0 as "no time") */
JNIEXPORT jlong JNICALL Java_com_alrilix_pigeon_device_CommPortListener_getCDMATime(JNIEnv *env, jobject self, jint port)
{
	return -1;
}
