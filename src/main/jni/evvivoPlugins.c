/*
 * evvivoPlugins: CalneLix's natives, and the AR SDK's input plugin "customcamera", which brings
 * the camera module's frames to the SDK. Its interface with the SDK is the SDK's (see
 * com.evvivo.plugin.PluginManager): the SDK calls pluginEvent to initialize, resume, pause and
 * destroy it, and it hands each NV21 frame to PluginManager.notifyInputFrame.
 */
#include <jni.h>
#include <string.h>

#define PLUGIN_NAME "customcamera"

static jobject activity;       /* CalneLix, from initNative */
static jobject plugin_manager; /* from the plugin's initialization */
static volatile int resumed;
static volatile int frame_width, frame_height, sensor_rotation;

/* The plugin's lifecycle callbacks in CalneLix, by event number. */
static const char *const callbacks[] = {
	"onInputPluginInitialized", "onInputPluginResumed", "onInputPluginPaused", "onInputPluginDestroyed"
};

JNIEXPORT void JNICALL Java_com_calnelix_arnight_CalneLix_initNative(JNIEnv *env, jobject thiz) {
	if (activity != NULL) (*env)->DeleteGlobalRef(env, activity);
	activity = (*env)->NewGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL Java_com_calnelix_arnight_CalneLix_setFrameSize(JNIEnv *env, jobject thiz, jint width, jint height) {
	frame_width = width;
	frame_height = height;
}

JNIEXPORT void JNICALL Java_com_calnelix_arnight_CalneLix_setImageSensorRotation(JNIEnv *env, jobject thiz, jint rotation) {
	sensor_rotation = rotation;
}

/* Frames come only while the plugin runs and once the frame size is known. */
JNIEXPORT void JNICALL Java_com_calnelix_arnight_CalneLix_notifyNewCameraFrameN21(JNIEnv *env, jobject thiz, jbyteArray nv21) {
	jobject manager = plugin_manager;
	if (!resumed || manager == NULL || frame_width <= 0 || frame_height <= 0) return;
	jmethodID notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), "notifyInputFrame", "([BIII)V");
	(*env)->CallVoidMethod(env, manager, notify, nv21, frame_width, frame_height, sensor_rotation);
}

JNIEXPORT jboolean JNICALL Java_com_evvivo_plugin_PluginManager_pluginEvent(JNIEnv *env, jobject thiz, jstring name, jint event) {
	const char *plugin = (*env)->GetStringUTFChars(env, name, NULL);
	int ours = strcmp(plugin, PLUGIN_NAME) == 0;
	(*env)->ReleaseStringUTFChars(env, name, plugin);
	if (!ours || activity == NULL || event < 0 || event > 3) return JNI_FALSE;

	if (event == 0) {
		if (plugin_manager != NULL) (*env)->DeleteGlobalRef(env, plugin_manager);
		plugin_manager = (*env)->NewGlobalRef(env, thiz);
	}
	resumed = event == 1;
	jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, activity), callbacks[event], "()V");
	(*env)->CallVoidMethod(env, activity, callback);
	if (event == 3) {
		(*env)->DeleteGlobalRef(env, plugin_manager);
		plugin_manager = NULL;
	}
	return JNI_TRUE;
}
