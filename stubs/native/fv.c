/*
 * Plain stand-in for fv.dll, the Windows codec of the FV device protocol (com.ixrenia.ptp.protocol.
 * FVCodec, loaded through JNA; built as fvcodec2 too for FVCodec2, whose callers use func1/func2 the
 * same way). The algorithms are not known, so this is not the codec: func1 (encode) and func2
 * (decode) keep the bytes as they are, so decoding undoes encoding; func3, which derives the 8-byte
 * session key from the device's CPU id, random value and buffer, takes the first 8 bytes of the
 * three; func4 gives an 8-byte public key of zeros.
 */
#include <string.h>

#define KEY_LEN 8

void func1(unsigned char *out, const unsigned char *in, int length, const unsigned char *key, int keyLength)
{
	if (length > 0)
		memmove(out, in, length);
}

void func2(unsigned char *out, const unsigned char *in, int length, const unsigned char *key, int keyLength)
{
	if (length > 0)
		memmove(out, in, length);
}

void func3(unsigned char *out, const unsigned char *in1, int len1, const unsigned char *in2, int len2,
		const unsigned char *in3, int len3)
{
	const unsigned char *in[3] = { in1, in2, in3 };
	int len[3] = { len1, len2, len3 };
	int n = 0, k, i;

	for (k = 0; k < 3; k++)
		for (i = 0; i < len[k] && n < KEY_LEN; i++)
			out[n++] = in[k][i];
	while (n < KEY_LEN)
		out[n++] = 0;
}

void func4(unsigned char *out)
{
	memset(out, 0, KEY_LEN);
}
