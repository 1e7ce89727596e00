/*
 * Stand-in for the NDK's android/asset_manager_jni.h, which Robolectric's JVM lacks.
 */
#ifndef ANDROID_ASSET_MANAGER_JNI_H
#define ANDROID_ASSET_MANAGER_JNI_H

#include <jni.h>
#include <android/asset_manager.h>

AAssetManager *AAssetManager_fromJava(JNIEnv *env, jobject assetManager);

#endif
