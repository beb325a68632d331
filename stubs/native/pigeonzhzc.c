/*
 * Plain stand-in for pigeonzhzc.dll, the Windows codec of ring numbers in the card archive
 * (util.CodecHelper.PIGEONZHZC, loaded through JNA). The algorithm is not known, so this is not
 * the codec: both calls keep the bytes as they are, so decoding undoes encoding. The caller passes
 * an 8-byte ring number (a Java byte[] without a terminating zero) and reads the result back as a
 * string or as 8 bytes; the key is not used. The result lives in a per-thread buffer, as the
 * returned pointer is read at once.
 */
#include <string.h>

#define RING_LEN 8

static __thread char result[RING_LEN + 1];

static const char *copy_ring(const char *str)
{
	strncpy(result, str, RING_LEN);
	result[RING_LEN] = '\0';
	return result;
}

const char *EncrypStrRas(const char *str, const char *key) { return copy_ring(str); }
const char *UncrypStrRas(const char *str, const char *key) { return copy_ring(str); }
