/*
 * Stand-in for the NDK's jnigraphics under Robolectric, whose Bitmaps keep their pixels on the
 * Java side. lockPixels copies an ARGB_8888 Bitmap's pixels (Bitmap.getPixels) into native memory
 * laid out as Android's RGBA_8888 (bytes R, G, B, A); unlockPixels writes them back with
 * Bitmap.setPixels and frees that memory.
 */
#include <android/bitmap.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>

#define MAX_LOCKED 32

static struct { jobject bitmap; uint32_t *pixels; } locked[MAX_LOCKED];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ARGB as Java packs it <-> RGBA bytes in memory (a little-endian ABGR word): swaps R and B. */
static uint32_t swap_red_blue(uint32_t c) {
	return (c & 0xFF00FF00u) | ((c & 0xFFu) << 16) | ((c >> 16) & 0xFFu);
}

/* Calls Bitmap.getPixels or setPixels over the whole bitmap with a Java int[] of its size. */
static jintArray transfer(JNIEnv *env, jobject jbitmap, const char *method, uint32_t *pixels) {
	jclass cls = (*env)->GetObjectClass(env, jbitmap);
	jint width = (*env)->CallIntMethod(env, jbitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	jint height = (*env)->CallIntMethod(env, jbitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	jint count = width * height;
	jintArray buffer = (*env)->NewIntArray(env, count);
	if (pixels != NULL) {
		for (jint i = 0; i < count; i++) pixels[i] = swap_red_blue(pixels[i]);
		(*env)->SetIntArrayRegion(env, buffer, 0, count, (jint *) pixels);
	}
	(*env)->CallVoidMethod(env, jbitmap, (*env)->GetMethodID(env, cls, method, "([IIIIIII)V"),
			buffer, 0, width, 0, 0, width, height);
	return buffer;
}

int AndroidBitmap_lockPixels(JNIEnv *env, jobject jbitmap, void **addrPtr) {
	jintArray buffer = transfer(env, jbitmap, "getPixels", NULL);
	if ((*env)->ExceptionCheck(env)) return ANDROID_BITMAP_RESULT_JNI_EXCEPTION;
	jsize count = (*env)->GetArrayLength(env, buffer);
	uint32_t *pixels = malloc(count * sizeof(uint32_t) + 1);
	if (pixels == NULL) return ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
	(*env)->GetIntArrayRegion(env, buffer, 0, count, (jint *) pixels);
	for (jsize i = 0; i < count; i++) pixels[i] = swap_red_blue(pixels[i]);

	pthread_mutex_lock(&lock);
	int slot = 0;
	while (slot < MAX_LOCKED && locked[slot].bitmap != NULL) slot++;
	if (slot < MAX_LOCKED) {
		locked[slot].bitmap = (*env)->NewGlobalRef(env, jbitmap);
		locked[slot].pixels = pixels;
	}
	pthread_mutex_unlock(&lock);
	if (slot == MAX_LOCKED) {
		free(pixels);
		return ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
	}
	*addrPtr = pixels;
	return ANDROID_BITMAP_RESULT_SUCCESS;
}

int AndroidBitmap_unlockPixels(JNIEnv *env, jobject jbitmap) {
	uint32_t *pixels = NULL;
	pthread_mutex_lock(&lock);
	for (int slot = 0; slot < MAX_LOCKED && pixels == NULL; slot++) {
		if (locked[slot].bitmap != NULL && (*env)->IsSameObject(env, locked[slot].bitmap, jbitmap)) {
			(*env)->DeleteGlobalRef(env, locked[slot].bitmap);
			locked[slot].bitmap = NULL;
			pixels = locked[slot].pixels;
		}
	}
	pthread_mutex_unlock(&lock);
	if (pixels == NULL) return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
	transfer(env, jbitmap, "setPixels", pixels);
	free(pixels);
	return (*env)->ExceptionCheck(env) ? ANDROID_BITMAP_RESULT_JNI_EXCEPTION : ANDROID_BITMAP_RESULT_SUCCESS;
}
