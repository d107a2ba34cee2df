/*
 * fpviewer stand-in: a plain stand-in for the FML reader of the native viewer library (the
 * Project class). No GL drawing. The "FML" read here is JSON, parsed through org.json:
 *   {"floors": [{"id", "name", "designs": [{"id", "name", "walls": [[x1, y1, x2, y2], ...]}]}]}
 * with coordinates in centimetres. Source that cannot be read that way gives a project with no
 * floors (the failure is not thrown back to Java). Also holds JNI_OnLoad, the shared lock and
 * the design helpers used by renderer.c.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include "fpviewer.h"

typedef struct { int id; char *name; int ndesigns; fp_design *designs; } fp_floor;
typedef struct { int nfloors; fp_floor *floors; } fp_project;

static jobject g_lock; /* global ref to a java.lang.Object used as monitor */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass cls = (*env)->FindClass(env, "java/lang/Object");
    if (!cls) return JNI_ERR;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject lock = ctor ? (*env)->NewObject(env, cls, ctor) : NULL;
    if (!lock) return JNI_ERR;
    g_lock = (*env)->NewGlobalRef(env, lock);
    (*env)->DeleteLocalRef(env, lock);
    (*env)->DeleteLocalRef(env, cls);
    return g_lock ? JNI_VERSION_1_6 : JNI_ERR;
}

void fp_lock(JNIEnv *env) { if (g_lock) (*env)->MonitorEnter(env, g_lock); }
void fp_unlock(JNIEnv *env) { if (g_lock) (*env)->MonitorExit(env, g_lock); }

jlong fp_ptr_field(JNIEnv *env, jobject obj) {
    if (!obj) return 0;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID fid = (*env)->GetFieldID(env, cls, "ptr", "J");
    (*env)->DeleteLocalRef(env, cls);
    if (!fid) { (*env)->ExceptionClear(env); return 0; }
    return (*env)->GetLongField(env, obj, fid);
}

static char *dup_str(const char *s) {
    size_t n = strlen(s) + 1;
    char *r = malloc(n);
    if (r) memcpy(r, s, n);
    return r;
}

fp_design *fp_design_copy(const fp_design *d) {
    fp_design *c = calloc(1, sizeof *c);
    if (!c) return NULL;
    c->id = d->id;
    c->nwalls = d->nwalls;
    c->name = dup_str(d->name ? d->name : "");
    c->walls = malloc(sizeof(double) * 4 * (d->nwalls > 0 ? d->nwalls : 1));
    if (!c->name || !c->walls) { fp_design_free(c); return NULL; }
    if (d->nwalls > 0) memcpy(c->walls, d->walls, sizeof(double) * 4 * d->nwalls);
    return c;
}

static void design_clear(fp_design *d) { free(d->name); free(d->walls); }

void fp_design_free(fp_design *d) {
    if (!d) return;
    design_clear(d);
    free(d);
}

int fp_design_bounds(const fp_design *d, double *minx, double *miny, double *maxx, double *maxy) {
    if (!d || d->nwalls <= 0) return 0;
    *minx = *maxx = d->walls[0];
    *miny = *maxy = d->walls[1];
    for (int i = 0; i < 2 * d->nwalls; i++) {
        double x = d->walls[2 * i], y = d->walls[2 * i + 1];
        if (x < *minx) *minx = x;
        if (x > *maxx) *maxx = x;
        if (y < *miny) *miny = y;
        if (y > *maxy) *maxy = y;
    }
    return 1;
}

static void project_clear(fp_project *p) {
    for (int i = 0; i < p->nfloors; i++) {
        fp_floor *f = &p->floors[i];
        for (int j = 0; j < f->ndesigns; j++) design_clear(&f->designs[j]);
        free(f->designs);
        free(f->name);
    }
    free(p->floors);
    p->floors = NULL;
    p->nfloors = 0;
}

/* --- reading the JSON through org.json ----------------------------------------------------- */

typedef struct {
    jclass jobj, jarr;
    jmethodID ctor, oArr, oInt, oStr, aLen, aObj, aArr, aDbl;
    jstring kFloors, kId, kName, kDesigns, kWalls;
} json_api;

#define FAILED() ((*env)->ExceptionCheck(env))

/* Looks up the org.json classes and methods; 0 with an exception pending if they are missing. */
static int api_init(JNIEnv *env, json_api *a) {
    memset(a, 0, sizeof *a);
    if (!(a->jobj = (*env)->FindClass(env, "org/json/JSONObject"))) return 0;
    if (!(a->jarr = (*env)->FindClass(env, "org/json/JSONArray"))) return 0;
    a->ctor = (*env)->GetMethodID(env, a->jobj, "<init>", "(Ljava/lang/String;)V");
    a->oArr = a->ctor ? (*env)->GetMethodID(env, a->jobj, "getJSONArray", "(Ljava/lang/String;)Lorg/json/JSONArray;") : NULL;
    a->oInt = a->oArr ? (*env)->GetMethodID(env, a->jobj, "getInt", "(Ljava/lang/String;)I") : NULL;
    a->oStr = a->oInt ? (*env)->GetMethodID(env, a->jobj, "getString", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    a->aLen = a->oStr ? (*env)->GetMethodID(env, a->jarr, "length", "()I") : NULL;
    a->aObj = a->aLen ? (*env)->GetMethodID(env, a->jarr, "getJSONObject", "(I)Lorg/json/JSONObject;") : NULL;
    a->aArr = a->aObj ? (*env)->GetMethodID(env, a->jarr, "getJSONArray", "(I)Lorg/json/JSONArray;") : NULL;
    a->aDbl = a->aArr ? (*env)->GetMethodID(env, a->jarr, "getDouble", "(I)D") : NULL;
    if (!a->aDbl) return 0;
    if (!(a->kFloors = (*env)->NewStringUTF(env, "floors"))) return 0;
    if (!(a->kId = (*env)->NewStringUTF(env, "id"))) return 0;
    if (!(a->kName = (*env)->NewStringUTF(env, "name"))) return 0;
    if (!(a->kDesigns = (*env)->NewStringUTF(env, "designs"))) return 0;
    return (a->kWalls = (*env)->NewStringUTF(env, "walls")) != NULL;
}

static void api_release(JNIEnv *env, json_api *a) {
    jobject refs[] = { a->jobj, a->jarr, a->kFloors, a->kId, a->kName, a->kDesigns, a->kWalls };
    for (size_t i = 0; i < sizeof refs / sizeof refs[0]; i++)
        if (refs[i]) (*env)->DeleteLocalRef(env, refs[i]);
}

/* obj.getInt(key) and obj.getString(key) into *id and *name; 0 on failure. */
static int read_id_name(JNIEnv *env, json_api *a, jobject obj, int *id, char **name) {
    *id = (*env)->CallIntMethod(env, obj, a->oInt, a->kId);
    if (FAILED()) return 0;
    jstring s = (*env)->CallObjectMethod(env, obj, a->oStr, a->kName);
    if (FAILED() || !s) return 0;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf) {
        *name = dup_str(utf);
        (*env)->ReleaseStringUTFChars(env, s, utf);
    }
    (*env)->DeleteLocalRef(env, s);
    return utf && *name;
}

/* Gets obj.getJSONArray(key) and its length; NULL on failure. */
static jobject get_array(JNIEnv *env, json_api *a, jobject obj, jstring key, int *len) {
    jobject arr = (*env)->CallObjectMethod(env, obj, a->oArr, key);
    if (FAILED() || !arr) return NULL;
    *len = (*env)->CallIntMethod(env, arr, a->aLen);
    if (FAILED()) { (*env)->DeleteLocalRef(env, arr); return NULL; }
    return arr;
}

static int read_design(JNIEnv *env, json_api *a, jobject dobj, fp_design *d) {
    int n = 0, ok = 0;
    if (!read_id_name(env, a, dobj, &d->id, &d->name)) return 0;
    jobject walls = get_array(env, a, dobj, a->kWalls, &n);
    if (!walls) return 0;
    d->walls = malloc(sizeof(double) * 4 * (n > 0 ? n : 1));
    if (!d->walls) goto done;
    for (int i = 0; i < n; i++) {
        jobject w = (*env)->CallObjectMethod(env, walls, a->aArr, (jint)i);
        if (FAILED() || !w) goto done;
        for (int k = 0; k < 4; k++) {
            double v = (*env)->CallDoubleMethod(env, w, a->aDbl, (jint)k);
            if (FAILED() || !isfinite(v)) { (*env)->DeleteLocalRef(env, w); goto done; }
            d->walls[4 * i + k] = v;
        }
        (*env)->DeleteLocalRef(env, w);
        d->nwalls = i + 1;
    }
    ok = 1;
done:
    (*env)->DeleteLocalRef(env, walls);
    return ok;
}

static int read_floor(JNIEnv *env, json_api *a, jobject fobj, fp_floor *f) {
    int n = 0, ok = 0;
    if (!read_id_name(env, a, fobj, &f->id, &f->name)) return 0;
    jobject designs = get_array(env, a, fobj, a->kDesigns, &n);
    if (!designs) return 0;
    if (n > 0 && !(f->designs = calloc(n, sizeof *f->designs))) goto done;
    for (int i = 0; i < n; i++) {
        jobject dobj = (*env)->CallObjectMethod(env, designs, a->aObj, (jint)i);
        if (FAILED() || !dobj) goto done;
        f->ndesigns = i + 1; /* counted before reading, so a half-read design is freed too */
        int r = read_design(env, a, dobj, &f->designs[i]);
        (*env)->DeleteLocalRef(env, dobj);
        if (!r) goto done;
    }
    ok = 1;
done:
    (*env)->DeleteLocalRef(env, designs);
    return ok;
}

static int read_project(JNIEnv *env, json_api *a, jstring fml, fp_project *p) {
    int n = 0, ok = 0;
    if (!fml) return 0;
    jobject root = (*env)->NewObject(env, a->jobj, a->ctor, fml);
    if (FAILED() || !root) return 0;
    jobject floors = get_array(env, a, root, a->kFloors, &n);
    (*env)->DeleteLocalRef(env, root);
    if (!floors) return 0;
    if (n > 0 && !(p->floors = calloc(n, sizeof *p->floors))) goto done;
    for (int i = 0; i < n; i++) {
        jobject fobj = (*env)->CallObjectMethod(env, floors, a->aObj, (jint)i);
        if (FAILED() || !fobj) goto done;
        p->nfloors = i + 1;
        int r = read_floor(env, a, fobj, &p->floors[i]);
        (*env)->DeleteLocalRef(env, fobj);
        if (!r) goto done;
    }
    ok = 1;
done:
    (*env)->DeleteLocalRef(env, floors);
    return ok;
}

/* --- Project natives --------------------------------------------------------------------- */

static fp_project *P(jlong ptr) { return (fp_project *)(intptr_t)ptr; }

JNIEXPORT jlong JNICALL Java_com_caldatia_floorplannerviewer_Project_alloc(JNIEnv *env, jobject self, jstring fml) {
    json_api a;
    fp_project *p = calloc(1, sizeof *p);
    if (!p) {
        jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
        if (oom) (*env)->ThrowNew(env, oom, "fpviewer: project");
        return 0;
    }
    if (!api_init(env, &a)) {
        /* org.json missing from the class path is a set-up error, not bad FML: it stays thrown. */
        api_release(env, &a);
        free(p);
        return 0;
    }
    if (!read_project(env, &a, fml, p)) {
        /* Malformed or unexpected FML: drop whatever was read and keep an empty project. */
        (*env)->ExceptionClear(env);
        project_clear(p);
    }
    api_release(env, &a);
    return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL Java_com_caldatia_floorplannerviewer_Project_delete(JNIEnv *env, jobject self, jlong ptr) {
    if (!ptr) return;
    project_clear(P(ptr));
    free(P(ptr));
}

JNIEXPORT jobjectArray JNICALL Java_com_caldatia_floorplannerviewer_Project_getFloors(JNIEnv *env, jobject self, jlong ptr) {
    fp_project *p = P(ptr);
    int nf = p ? p->nfloors : 0;
    jobjectArray res = NULL;
    jclass floorCls = (*env)->FindClass(env, FP_PKG "Floor");
    jclass designCls = floorCls ? (*env)->FindClass(env, FP_PKG "Design") : NULL;
    jmethodID floorCtor = designCls ? (*env)->GetMethodID(env, floorCls, "<init>",
            "(ILjava/lang/String;[L" FP_PKG "Design;)V") : NULL;
    jmethodID designCtor = floorCtor ? (*env)->GetMethodID(env, designCls, "<init>", "(I)V") : NULL;
    if (!designCtor) goto done;
    if (!(res = (*env)->NewObjectArray(env, nf, floorCls, NULL))) goto done;
    for (int i = 0; i < nf; i++) {
        fp_floor *f = &p->floors[i];
        jobjectArray designs = (*env)->NewObjectArray(env, f->ndesigns, designCls, NULL);
        if (!designs) goto fail;
        for (int j = 0; j < f->ndesigns; j++) {
            jobject d = (*env)->NewObject(env, designCls, designCtor, (jint)f->designs[j].id);
            if (!d) { (*env)->DeleteLocalRef(env, designs); goto fail; }
            (*env)->SetObjectArrayElement(env, designs, j, d);
            (*env)->DeleteLocalRef(env, d);
        }
        jstring name = (*env)->NewStringUTF(env, f->name);
        jobject floor = name ? (*env)->NewObject(env, floorCls, floorCtor, (jint)f->id, name, designs) : NULL;
        if (name) (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, designs);
        if (!floor) goto fail;
        (*env)->SetObjectArrayElement(env, res, i, floor);
        (*env)->DeleteLocalRef(env, floor);
    }
    goto done;
fail: /* an exception is pending and is thrown on to Java */
    (*env)->DeleteLocalRef(env, res);
    res = NULL;
done:
    if (floorCls) (*env)->DeleteLocalRef(env, floorCls);
    if (designCls) (*env)->DeleteLocalRef(env, designCls);
    return res;
}

JNIEXPORT jobject JNICALL Java_com_caldatia_floorplannerviewer_Project_findDesign(JNIEnv *env, jobject self, jlong ptr, jint id) {
    fp_project *p = P(ptr);
    const fp_design *found = NULL;
    for (int i = 0; p && !found && i < p->nfloors; i++)
        for (int j = 0; !found && j < p->floors[i].ndesigns; j++)
            if (p->floors[i].designs[j].id == id) found = &p->floors[i].designs[j];
    if (!found) return NULL;
    /* The handle owns a copy, so it stays valid whichever of Project and Project.Design is
     * finalized first. */
    fp_design *copy = fp_design_copy(found);
    jclass cls = (*env)->FindClass(env, FP_PKG "Project$Design");
    jmethodID ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(J)V") : NULL;
    jobject res = (ctor && copy) ? (*env)->NewObject(env, cls, ctor, (jlong)(intptr_t)copy) : NULL;
    if (cls) (*env)->DeleteLocalRef(env, cls);
    if (!res) {
        fp_design_free(copy);
        if (!FAILED()) {
            jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
            if (oom) (*env)->ThrowNew(env, oom, "fpviewer: design");
        }
    }
    return res;
}

JNIEXPORT void JNICALL Java_com_caldatia_floorplannerviewer_Project_deleteDesign(JNIEnv *env, jclass cls, jlong ptr) {
    fp_design_free((fp_design *)(intptr_t)ptr);
}
