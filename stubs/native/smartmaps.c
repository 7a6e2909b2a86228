/*
 * A stand-in for the app's native library libsmartmaps.so (class weltatra.android.smartmaps.utils.Native),
 * which can't be had here.
 *
 * - getFatVolumeId: a stable id for the storage holding the path: the device number of stat(path),
 *   or -1 when the path can't be read.
 * - createMapBitmapFull: palette tiles of .map/.mpo maps (flags 0). The original tile coding is
 *   unknown; here a tile is `size` bytes at tileOffset in the file, one palette index per pixel,
 *   and the result holds the palette colours (0 for an index beyond the palette). NULL when the
 *   file can't be read.
 * - stringFromJNI, decrypt01, decrypt02, createMapBitmap: no Java code calls them and their
 *   formats can't be had, so they return a fixed name, NULL, nothing and NULL.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/stat.h>

JNIEXPORT jstring JNICALL Java_weltatra_android_smartmaps_utils_Native_stringFromJNI(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "smartmaps");
}

JNIEXPORT jint JNICALL Java_weltatra_android_smartmaps_utils_Native_getFatVolumeId(JNIEnv *env, jclass cls, jstring path)
{
	struct stat st;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int res = stat(p, &st);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return res == 0 ? (jint) st.st_dev : -1;
}

JNIEXPORT jbyteArray JNICALL Java_weltatra_android_smartmaps_utils_Native_decrypt01(JNIEnv *env, jclass cls, jbyteArray data)
{
	return NULL;
}

JNIEXPORT void JNICALL Java_weltatra_android_smartmaps_utils_Native_decrypt02(JNIEnv *env, jclass cls, jbyteArray data, jint len, jint offset)
{
}

JNIEXPORT jintArray JNICALL Java_weltatra_android_smartmaps_utils_Native_createMapBitmap(JNIEnv *env, jclass cls, jintArray sizes, jbyteArray pixels)
{
	return NULL;
}

JNIEXPORT jintArray JNICALL Java_weltatra_android_smartmaps_utils_Native_createMapBitmapFull(JNIEnv *env, jclass cls,
		jstring tilePath, jint tileOffset, jint size, jintArray palette)
{
	const char *p = (*env)->GetStringUTFChars(env, tilePath, NULL);
	FILE *f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, tilePath, p);
	if (f == NULL)
		return NULL;
	unsigned char *idx = calloc(size, 1);
	if (fseek(f, tileOffset, SEEK_SET) != 0 || fread(idx, 1, size, f) != (size_t) size) {
		free(idx);
		fclose(f);
		return NULL;
	}
	fclose(f);

	jsize count = (*env)->GetArrayLength(env, palette);
	jint *colours = (*env)->GetIntArrayElements(env, palette, NULL);
	jint *out = malloc(sizeof(jint) * size);
	for (jint i = 0; i < size; i++)
		out[i] = idx[i] < count ? colours[idx[i]] : 0;
	(*env)->ReleaseIntArrayElements(env, palette, colours, JNI_ABORT);
	free(idx);

	jintArray res = (*env)->NewIntArray(env, size);
	(*env)->SetIntArrayRegion(env, res, 0, size, out);
	free(out);
	return res;
}
