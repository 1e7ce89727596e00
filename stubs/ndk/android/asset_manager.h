/*
 * Stand-in for the NDK's android/asset_manager.h, which Robolectric's JVM lacks: the calls that
 * the app's native code makes. See asset_manager.c.
 */
#ifndef ANDROID_ASSET_MANAGER_H
#define ANDROID_ASSET_MANAGER_H

#include <sys/types.h>

typedef struct AAssetManager AAssetManager;
typedef struct AAsset AAsset;

enum {
	AASSET_MODE_UNKNOWN = 0,
	AASSET_MODE_RANDOM = 1,
	AASSET_MODE_STREAMING = 2,
	AASSET_MODE_BUFFER = 3
};

AAsset *AAssetManager_open(AAssetManager *mgr, const char *filename, int mode);
const void *AAsset_getBuffer(AAsset *asset);
off_t AAsset_getLength(AAsset *asset);
void AAsset_close(AAsset *asset);

#endif
