/*
 * Stand-in for the NDK's asset manager under Robolectric: it reads an asset through the Java
 * AssetManager it was given (AssetManager.open), whole, into native memory. The calling thread
 * must be a Java thread.
 */
#include <android/asset_manager_jni.h>
#include <stdlib.h>
#include <string.h>

struct AAssetManager {
	JavaVM *vm;
	jobject manager;
};

struct AAsset {
	char *data;
	off_t length;
};

static struct AAssetManager the_manager;

AAssetManager *AAssetManager_fromJava(JNIEnv *env, jobject assetManager) {
	(*env)->GetJavaVM(env, &the_manager.vm);
	if (the_manager.manager != NULL) (*env)->DeleteGlobalRef(env, the_manager.manager);
	the_manager.manager = (*env)->NewGlobalRef(env, assetManager);
	return &the_manager;
}

AAsset *AAssetManager_open(AAssetManager *mgr, const char *filename, int mode) {
	JNIEnv *env;
	if ((*mgr->vm)->GetEnv(mgr->vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return NULL;
	jclass managerClass = (*env)->GetObjectClass(env, mgr->manager);
	jobject in = (*env)->CallObjectMethod(env, mgr->manager,
			(*env)->GetMethodID(env, managerClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"),
			(*env)->NewStringUTF(env, filename));
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return NULL;
	}
	jclass streamClass = (*env)->GetObjectClass(env, in);
	jmethodID read = (*env)->GetMethodID(env, streamClass, "read", "([B)I");
	jbyteArray chunk = (*env)->NewByteArray(env, 8192);
	AAsset *asset = calloc(1, sizeof(AAsset));
	jint n;
	while ((n = (*env)->CallIntMethod(env, in, read, chunk)) > 0) {
		asset->data = realloc(asset->data, asset->length + n + 1);
		(*env)->GetByteArrayRegion(env, chunk, 0, n, (jbyte *) asset->data + asset->length);
		asset->length += n;
	}
	jboolean failed = (*env)->ExceptionCheck(env);
	(*env)->ExceptionClear(env);
	(*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, streamClass, "close", "()V"));
	(*env)->ExceptionClear(env);
	if (failed) {
		AAsset_close(asset);
		return NULL;
	}
	if (asset->data == NULL) asset->data = malloc(1);
	asset->data[asset->length] = '\0';
	return asset;
}

const void *AAsset_getBuffer(AAsset *asset) {
	return asset->data;
}

off_t AAsset_getLength(AAsset *asset) {
	return asset->length;
}

void AAsset_close(AAsset *asset) {
	free(asset->data);
	free(asset);
}
