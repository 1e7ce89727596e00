/*
 * obj-loader-lib: ObjLoader's natives. It reads a Wavefront OBJ, and the diffuse colours (Kd) of
 * its MTL, from the app's assets, and makes one DrawObject per material: a GL array buffer of
 * triangles whose vertices are 11 floats (position 3, normal 3, colour 3, texture coordinates 2),
 * as DrawHelper's strides read them. Polygons are cut into triangle fans; a face without normals
 * gets its own. DrawInfo is set so that the model is centred and its largest side is one unit.
 */
#include <jni.h>
#include <GLES2/gl2.h>
#include <android/asset_manager.h>
#include <android/asset_manager_jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FLOATS_PER_VERTEX 11

typedef struct { float *data; size_t count, capacity; } Floats;
typedef struct { char name[128]; float colour[3]; } Material;
typedef struct { char name[128]; float colour[3]; Floats vertices; } Group;

static AAssetManager *asset_manager;

static void push(Floats *f, const float *values, size_t n) {
	if (f->count + n > f->capacity) {
		f->capacity = (f->count + n) * 2;
		f->data = realloc(f->data, f->capacity * sizeof(float));
	}
	memcpy(f->data + f->count, values, n * sizeof(float));
	f->count += n;
}

static char *read_asset(const char *name) {
	if (asset_manager == NULL) return NULL;
	AAsset *asset = AAssetManager_open(asset_manager, name, AASSET_MODE_BUFFER);
	if (asset == NULL) return NULL;
	off_t length = AAsset_getLength(asset);
	char *text = malloc(length + 1);
	memcpy(text, AAsset_getBuffer(asset), length);
	text[length] = '\0';
	AAsset_close(asset);
	return text;
}

/* Reads newmtl and Kd lines of the MTL beside the OBJ into materials. */
static void load_materials(const char *obj_path, const char *mtl_name, Material **materials, int *count) {
	char path[512];
	const char *slash = strrchr(obj_path, '/');
	snprintf(path, sizeof path, "%.*s%s", slash ? (int) (slash - obj_path + 1) : 0, obj_path, mtl_name);
	char *text = read_asset(path), *save = NULL;
	if (text == NULL) return;
	for (char *line = strtok_r(text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
		char name[128];
		float r, g, b;
		if (sscanf(line, " newmtl %127s", name) == 1) {
			*materials = realloc(*materials, (*count + 1) * sizeof(Material));
			Material *m = &(*materials)[(*count)++];
			strcpy(m->name, name);
			m->colour[0] = m->colour[1] = m->colour[2] = 0.8f;
		} else if (*count > 0 && sscanf(line, " Kd %f %f %f", &r, &g, &b) == 3) {
			float *c = (*materials)[*count - 1].colour;
			c[0] = r; c[1] = g; c[2] = b;
		}
	}
	free(text);
}

/* A face's index, 1-based or negative (from the end), as 0-based; -1 when missing (0) or out of range. */
static long resolve(long index, size_t count) {
	long i = index < 0 ? (long) count + index : index - 1;
	return i >= 0 && i < (long) count ? i : -1;
}

static void add_triangle(Group *g, const Floats *v, const Floats *vn, const Floats *vt, long c[3][3]) {
	float face_normal[3] = {0, 0, 1};
	const float *p0 = v->data + 3 * c[0][0], *p1 = v->data + 3 * c[1][0], *p2 = v->data + 3 * c[2][0];
	float a[3] = {p1[0] - p0[0], p1[1] - p0[1], p1[2] - p0[2]};
	float b[3] = {p2[0] - p0[0], p2[1] - p0[1], p2[2] - p0[2]};
	float n[3] = {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	float length = sqrtf(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
	if (length > 0) {
		face_normal[0] = n[0] / length; face_normal[1] = n[1] / length; face_normal[2] = n[2] / length;
	}
	for (int k = 0; k < 3; k++) {
		float vertex[FLOATS_PER_VERTEX] = {0};
		memcpy(vertex, v->data + 3 * c[k][0], 3 * sizeof(float));
		memcpy(vertex + 3, c[k][2] >= 0 ? vn->data + 3 * c[k][2] : face_normal, 3 * sizeof(float));
		memcpy(vertex + 6, g->colour, 3 * sizeof(float));
		if (c[k][1] >= 0) memcpy(vertex + 9, vt->data + 2 * c[k][1], 2 * sizeof(float));
		push(&g->vertices, vertex, FLOATS_PER_VERTEX);
	}
}

/* The group of the material in use, made on its first use. */
static Group *group_for(Group **groups, int *count, const char *name, const Material *materials, int material_count) {
	for (int i = 0; i < *count; i++) {
		if (strcmp((*groups)[i].name, name) == 0) return &(*groups)[i];
	}
	*groups = realloc(*groups, (*count + 1) * sizeof(Group));
	Group *g = &(*groups)[(*count)++];
	memset(g, 0, sizeof *g);
	snprintf(g->name, sizeof g->name, "%s", name);
	g->colour[0] = g->colour[1] = g->colour[2] = 0.8f;
	for (int i = 0; i < material_count; i++) {
		if (strcmp(materials[i].name, name) == 0) memcpy(g->colour, materials[i].colour, sizeof g->colour);
	}
	return g;
}

JNIEXPORT void JNICALL Java_com_calnelix_opengl_ObjLoader_nativeSetAssetManager(JNIEnv *env, jclass cls, jobject assetManager) {
	asset_manager = AAssetManager_fromJava(env, assetManager);
}

JNIEXPORT jobjectArray JNICALL Java_com_calnelix_opengl_ObjLoader_nativeLoadObj(JNIEnv *env, jclass cls, jstring jpath, jobject drawInfo) {
	jclass drawObjectClass = (*env)->FindClass(env, "com/calnelix/opengl/DrawObject");
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	char *text = read_asset(path), *save = NULL;
	Floats v = {0}, vn = {0}, vt = {0};
	Material *materials = NULL;
	Group *groups = NULL;
	int material_count = 0, group_count = 0, current = -1;

	for (char *line = text ? strtok_r(text, "\r\n", &save) : NULL; line; line = strtok_r(NULL, "\r\n", &save)) {
		float x, y, z;
		char name[128];
		if (sscanf(line, " v %f %f %f", &x, &y, &z) == 3) {
			float p[3] = {x, y, z};
			push(&v, p, 3);
		} else if (sscanf(line, " vn %f %f %f", &x, &y, &z) == 3) {
			float p[3] = {x, y, z};
			push(&vn, p, 3);
		} else if (sscanf(line, " vt %f %f", &x, &y) == 2) {
			float p[2] = {x, y};
			push(&vt, p, 2);
		} else if (sscanf(line, " mtllib %127s", name) == 1) {
			load_materials(path, name, &materials, &material_count);
		} else if (sscanf(line, " usemtl %127s", name) == 1) {
			current = group_for(&groups, &group_count, name, materials, material_count) - groups;
		} else if (strncmp(line + strspn(line, " \t"), "f ", 2) == 0) {
			if (current < 0) current = group_for(&groups, &group_count, "", materials, material_count) - groups;
			long corners[3][3];
			int n = 0;
			char *corner_save = NULL;
			/* each corner is v, v/vt, v//vn or v/vt/vn */
			for (char *token = strtok_r(line + strspn(line, " \t") + 2, " \t", &corner_save); token;
					token = strtok_r(NULL, " \t", &corner_save)) {
				char *end;
				long corner[3] = {resolve(strtol(token, &end, 10), v.count / 3), -1, -1};
				if (*end == '/') corner[1] = resolve(strtol(end + 1, &end, 10), vt.count / 2);
				if (*end == '/') corner[2] = resolve(strtol(end + 1, &end, 10), vn.count / 3);
				if (corner[0] < 0) continue;
				memcpy(corners[n < 2 ? n : 2], corner, sizeof corner);
				if (n < 2) {
					n++;
				} else {
					add_triangle(&groups[current], &v, &vn, &vt, corners);
					memcpy(corners[1], corner, sizeof corner);
				}
			}
		}
	}

	float min[3] = {0}, max[3] = {0};
	for (size_t i = 0; i < v.count; i++) {
		int axis = i % 3;
		if (i < 3 || v.data[i] < min[axis]) min[axis] = v.data[i];
		if (i < 3 || v.data[i] > max[axis]) max[axis] = v.data[i];
	}
	float extent = fmaxf(max[0] - min[0], fmaxf(max[1] - min[1], max[2] - min[2]));
	jclass infoClass = (*env)->GetObjectClass(env, drawInfo);
	if (extent > 0) {
		(*env)->SetFloatField(env, drawInfo, (*env)->GetFieldID(env, infoClass, "scaleRatio", "F"), 1.0f / extent);
		(*env)->SetFloatField(env, drawInfo, (*env)->GetFieldID(env, infoClass, "xTranslate", "F"), -(min[0] + max[0]) / 2);
		(*env)->SetFloatField(env, drawInfo, (*env)->GetFieldID(env, infoClass, "yTranslate", "F"), -(min[1] + max[1]) / 2);
		(*env)->SetFloatField(env, drawInfo, (*env)->GetFieldID(env, infoClass, "zTranslate", "F"), -(min[2] + max[2]) / 2);
	}

	int objects = 0;
	for (int i = 0; i < group_count; i++) objects += groups[i].vertices.count > 0;
	jobjectArray result = (*env)->NewObjectArray(env, objects, drawObjectClass, NULL);
	jmethodID init = (*env)->GetMethodID(env, drawObjectClass, "<init>", "()V");
	jfieldID vbField = (*env)->GetFieldID(env, drawObjectClass, "vb", "I");
	jfieldID trianglesField = (*env)->GetFieldID(env, drawObjectClass, "numOfTriangles", "I");
	for (int i = 0, k = 0; i < group_count; i++) {
		Floats *f = &groups[i].vertices;
		if (f->count > 0) {
			GLuint vb = 0;
			glGenBuffers(1, &vb);
			glBindBuffer(GL_ARRAY_BUFFER, vb);
			glBufferData(GL_ARRAY_BUFFER, f->count * sizeof(float), f->data, GL_STATIC_DRAW);
			glBindBuffer(GL_ARRAY_BUFFER, 0);
			jobject drawObject = (*env)->NewObject(env, drawObjectClass, init);
			(*env)->SetIntField(env, drawObject, vbField, (jint) vb);
			(*env)->SetIntField(env, drawObject, trianglesField, (jint) (f->count / FLOATS_PER_VERTEX / 3));
			(*env)->SetObjectArrayElement(env, result, k++, drawObject);
		}
		free(f->data);
	}
	free(groups);
	free(materials);
	free(v.data);
	free(vn.data);
	free(vt.data);
	free(text);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return result;
}
