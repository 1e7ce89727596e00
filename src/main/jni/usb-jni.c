/*
 * usb-jni: the camera module's natives for DataReceiver, and GrayScaleToBitmap's conversion.
 *
 * The module sends 8-bit gray frames of FRAME_WIDTH x FRAME_HEIGHT over the descriptor that
 * DataReceiver.openUSBDevice gives: setting it up writes one byte, the latency timer, and the
 * module answers one byte, 0 when it is ready to stream; then whole frames follow one another.
 */
#include <jni.h>
#include <android/bitmap.h>
#include <stdint.h>
#include <unistd.h>

#define FRAME_WIDTH  1280
#define FRAME_HEIGHT 720
#define FRAME_SIZE   (FRAME_WIDTH * FRAME_HEIGHT)

static int usb_fd = -1;
static unsigned char *frame_buffer;

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_initUsbDevice(JNIEnv *env, jobject thiz, jint latency) {
	jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "openUSBDevice", "()I");
	int fd = (*env)->CallIntMethod(env, thiz, open);
	if ((*env)->ExceptionCheck(env) || fd < 0) return -1;
	unsigned char setup = (unsigned char) latency, ready = 1;
	if (write(fd, &setup, 1) != 1 || read(fd, &ready, 1) != 1 || ready != 0) {
		close(fd);
		return -1;
	}
	usb_fd = fd;
	return 0;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_DataReceiver_setFrameBuffer(JNIEnv *env, jobject thiz, jobject buffer) {
	frame_buffer = (*env)->GetDirectBufferAddress(env, buffer);
}

/* Fills the frame buffer with one whole frame: 0, or -1 when the stream fails. */
JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_readUsbDevice(JNIEnv *env, jobject thiz) {
	if (usb_fd < 0 || frame_buffer == NULL) return -1;
	size_t got = 0;
	while (got < FRAME_SIZE) {
		ssize_t n = read(usb_fd, frame_buffer + got, FRAME_SIZE - got);
		if (n <= 0) return -1;
		got += n;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_DataReceiver_jniUsbClose(JNIEnv *env, jobject thiz) {
	if (usb_fd >= 0) close(usb_fd);
	usb_fd = -1;
}

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_getFrameWidth(JNIEnv *env, jobject thiz) {
	return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_getFrameHeight(JNIEnv *env, jobject thiz) {
	return FRAME_HEIGHT;
}

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_getFrameSize(JNIEnv *env, jobject thiz) {
	return FRAME_SIZE;
}

JNIEXPORT jlong JNICALL Java_com_calnelix_core_GrayScaleToBitmap_lockBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
	void *pixels = NULL;
	if (AndroidBitmap_lockPixels(env, bitmap, &pixels) != ANDROID_BITMAP_RESULT_SUCCESS) return 0;
	return (jlong) (intptr_t) pixels;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_unlockBitmap(JNIEnv *env, jobject thiz, jobject bitmap) {
	AndroidBitmap_unlockPixels(env, bitmap);
}

/* An opaque gray RGBA_8888 pixel; the same word whatever the byte order. */
static uint32_t gray(unsigned char g) {
	return 0xFF000000u | (g << 16) | (g << 8) | g;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_initBitmap(JNIEnv *env, jobject thiz, jlong bitmapPixels, jint size) {
	uint32_t *pixels = (uint32_t *) (intptr_t) bitmapPixels;
	for (jint i = 0; i < size; i++) pixels[i] = gray(0);
}

/*
 * Crops xOffset and yOffset from each side of the camWidth x camHeight frame and turns it for the
 * display rotation (0 to 3, as Surface.ROTATION_*): the module's image needs 270 degrees clockwise
 * in the natural portrait rotation, and 90 less for each quarter turn of the display. So 1 is the
 * frame as it is, 3 is upside down, and the even, portrait rotations are cropHeight wide and
 * cropWidth high.
 */
JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_convert(JNIEnv *env, jobject thiz,
		jlong bitmapPixels, jobject grayBuf, jint xOffset, jint yOffset, jint camWidth, jint camHeight,
		jint bitmapWidth, jint bitmapHeight, jint orientation) {
	uint32_t *pixels = (uint32_t *) (intptr_t) bitmapPixels;
	const unsigned char *frame = (*env)->GetDirectBufferAddress(env, grayBuf);
	int cropWidth = camWidth - 2 * xOffset, cropHeight = camHeight - 2 * yOffset;
	if (pixels == NULL || frame == NULL) return;
	for (int y = 0; y < bitmapHeight; y++) {
		for (int x = 0; x < bitmapWidth; x++) {
			int sx, sy;
			switch (orientation & 3) {
			case 0: sx = cropWidth - 1 - y; sy = x; break;
			case 1: sx = x; sy = y; break;
			case 2: sx = y; sy = cropHeight - 1 - x; break;
			default: sx = cropWidth - 1 - x; sy = cropHeight - 1 - y; break;
			}
			if (sx < 0 || sy < 0 || sx >= cropWidth || sy >= cropHeight) continue;
			pixels[y * bitmapWidth + x] = gray(frame[(sy + yOffset) * camWidth + sx + xOffset]);
		}
	}
}
