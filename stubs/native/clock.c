/*
 * Plain stand-in for clock.dll, the Windows JNI library of com.alrilix.pigeon.control.Clock
 * (System.load-ed after Application extracts it). Not the original library: the performance
 * counter is the system's monotonic clock in nanoseconds, so the frequency is 10^9 counts a second.
 */
#include <jni.h>
#include <time.h>

JNIEXPORT jlong JNICALL Java_com_alrilix_pigeon_control_Clock_QueryPerformanceFrequency(JNIEnv *env, jclass cls)
{
	return 1000000000LL;
}

JNIEXPORT jlong JNICALL Java_com_alrilix_pigeon_control_Clock_QueryPerformanceCounter(JNIEnv *env, jclass cls)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (jlong) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}
