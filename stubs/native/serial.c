/*
 * Plain stand-in for serial.dll, the Windows JNI library of com.alrilix.pigeon.device.CommPortListener
 * (System.load-ed after Application extracts it). Not the original library and no device logic:
 * - enumrateSerials lists the ports the javax.comm stand-in knows, i.e. each n for which the system
 *   property javax.comm.COMn names a device;
 * - isFV and isCardReaderNG answer from the port: true when javax.comm.COMn names a path that opens
 *   for reading and writing and is a terminal; the program's own handshake then decides whether
 *   the device really is an FV clock or a DXQ-LCD scanner;
 * - the other probes answer that no such device is there (false, or -1 for "no time").
 */
#include <jni.h>
#include <stdio.h>
#include <fcntl.h>
#include <unistd.h>

#define MAX_PORT 256

static jclass sys;
static jmethodID getProperty;

/* the value of the system property javax.comm.COM<n>, or NULL (also when an exception is pending) */
static jstring portPath(JNIEnv *env, int n)
{
	char key[32];
	jstring name;
	jobject value;

	if (getProperty == NULL) { /* looked up once: enumrateSerials asks for every port on each pass */
		jclass local = (*env)->FindClass(env, "java/lang/System");

		if (local == NULL)
			return NULL;
		sys = (jclass) (*env)->NewGlobalRef(env, local);
		(*env)->DeleteLocalRef(env, local);
		getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
		if (getProperty == NULL)
			return NULL;
	}
	snprintf(key, sizeof key, "javax.comm.COM%d", n);
	name = (*env)->NewStringUTF(env, key);
	if (name == NULL)
		return NULL;
	value = (*env)->CallStaticObjectMethod(env, sys, getProperty, name);
	(*env)->DeleteLocalRef(env, name);
	return (*env)->ExceptionCheck(env) ? NULL : (jstring) value;
}

JNIEXPORT jintArray JNICALL Java_com_alrilix_pigeon_device_CommPortListener_enumrateSerials(JNIEnv *env, jclass cls)
{
	jint found[MAX_PORT];
	jsize count = 0;
	jintArray result;
	int n;

	for (n = 1; n <= MAX_PORT; n++) {
		jstring value = portPath(env, n);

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

/* true when the system property javax.comm.COM<port> names a terminal that opens for reading and writing */
static jboolean isTerminal(JNIEnv *env, jint port)
{
	jstring value = portPath(env, port);
	const char *path;
	jboolean found = JNI_FALSE;
	int fd;

	if (value == NULL)
		return JNI_FALSE;
	path = (*env)->GetStringUTFChars(env, value, NULL);
	if (path != NULL) {
		fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
		if (fd >= 0) {
			found = isatty(fd) ? JNI_TRUE : JNI_FALSE;
			close(fd);
		}
		(*env)->ReleaseStringUTFChars(env, value, path);
	}
	(*env)->DeleteLocalRef(env, value);
	return found;
}

JNIEXPORT jboolean JNICALL Java_com_alrilix_pigeon_device_CommPortListener_isFV(JNIEnv *env, jobject self, jint port)
{
	return isTerminal(env, port);
}

JNIEXPORT jboolean JNICALL Java_com_alrilix_pigeon_device_CommPortListener_isCardReaderNG(JNIEnv *env, jobject self, jint port)
{
	return isTerminal(env, port);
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
