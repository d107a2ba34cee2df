/*
 * fpviewer stand-in: a plain stand-in for the native 3D renderer of the viewer library
 * (FloorplanRenderer, OverviewCameraController, WalkthroughCameraController, OkHttpDownloader).
 * No GL drawing: every call only keeps or answers state, so that needsRender, getCenter and the
 * camera getters behave sensibly.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include "fpviewer.h"

#define R_FN(name) Java_com_caldatia_floorplannerviewer_renderer_FloorplanRenderer_##name
#define O_FN(name) Java_com_caldatia_floorplannerviewer_renderer_OverviewCameraController_##name
#define W_FN(name) Java_com_caldatia_floorplannerviewer_renderer_WalkthroughCameraController_##name
#define D_FN(name) Java_com_caldatia_floorplannerviewer_util_OkHttpDownloader_##name

#define DIST_DEFAULT 20.0f
#define DIST_MIN 0.1f
#define DIST_MAX 200.0f
#define TILT_DEFAULT 45.0f
#define TILT_MIN 10.0f
#define TILT_MAX 90.0f
#define FIT_MARGIN 1.2
#define DEG2RAD 0.017453292519943295

/* Common head of both camera controllers. Live controllers are kept in a list, and a renderer
 * refers to its controller by serial number, so a controller finalized before its renderer is
 * simply no longer found. */
typedef struct cam {
    unsigned changes; /* bumped on every change of state */
    jlong serial;
    struct cam *next;
} cam;

typedef struct { cam h; float dist, tilt, rot, offx, offz; } overview;
typedef struct { cam h; float m[16]; float yaw; int devrot; float x, z; } walkthrough;

typedef struct {
    int surface, width, height;
    int dirty;
    int style;
    fp_design *design;    /* own copy */
    jint *grad; int ngrad; int dark;
    float pickx, picky; int npicks;
    jlong cam_serial;     /* current controller, 0: none */
    unsigned cam_seen;    /* its change count at the last render */
} renderer;

#define NSLOTS 8
typedef struct {
    int destroyed;
    unsigned seq, nfinished, nfailed;
    struct { char *url; int ok; jsize bytes; unsigned seq; } last[NSLOTS];
} downloader;

static cam *g_cams;
static jlong g_serial;

#define PTR(T, p) ((T *)(intptr_t)(p))
/* Runs the statements under the shared lock. */
#define LOCKED(...) do { fp_lock(env); __VA_ARGS__; fp_unlock(env); } while (0)

static jlong cam_add(JNIEnv *env, cam *c) {
    if (!c) return 0;
    LOCKED(c->serial = ++g_serial; c->next = g_cams; g_cams = c);
    return (jlong)(intptr_t)c;
}

static void cam_remove(JNIEnv *env, jlong ptr) {
    cam *c = PTR(cam, ptr);
    if (!c) return;
    fp_lock(env);
    for (cam **pp = &g_cams; *pp; pp = &(*pp)->next)
        if (*pp == c) { *pp = c->next; break; }
    fp_unlock(env);
    free(c);
}

static cam *cam_find(jlong ptr, jlong serial) {
    for (cam *c = g_cams; c; c = c->next)
        if ((ptr && (jlong)(intptr_t)c == ptr) || (serial && c->serial == serial)) return c;
    return NULL;
}

static float clampf(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

/* Stores v in *dst and bumps *changes if the value differs. */
static void setf(float *dst, float v, unsigned *changes) {
    if (*dst != v) { *dst = v; ++*changes; }
}

/* --- FloorplanRenderer ------------------------------------------------------------------- */

#define R_SELF renderer *r = PTR(renderer, ptr)

JNIEXPORT jlong JNICALL R_FN(alloc)(JNIEnv *env, jobject self, jobject dl) {
    renderer *r = calloc(1, sizeof *r);
    if (!r) return 0;
    r->dirty = 1;
    return (jlong)(intptr_t)r;
}

JNIEXPORT void JNICALL R_FN(delete)(JNIEnv *env, jobject self, jlong ptr) {
    R_SELF;
    if (!r) return;
    fp_design_free(r->design);
    free(r->grad);
    free(r);
}

JNIEXPORT void JNICALL R_FN(onSurfaceCreated)(JNIEnv *env, jobject self, jlong ptr) {
    R_SELF; LOCKED(r->surface = 1; r->dirty = 1);
}

JNIEXPORT void JNICALL R_FN(onSurfaceChanged)(JNIEnv *env, jobject self, jlong ptr, jint w, jint h) {
    R_SELF; LOCKED(r->width = w; r->height = h; r->dirty = 1);
}

JNIEXPORT void JNICALL R_FN(onSurfaceDestroyed)(JNIEnv *env, jobject self, jlong ptr) {
    R_SELF; LOCKED(r->surface = 0; r->dirty = 1);
}

JNIEXPORT void JNICALL R_FN(render)(JNIEnv *env, jobject self, jlong ptr) {
    R_SELF;
    LOCKED(cam *c = cam_find(0, r->cam_serial); r->dirty = 0; if (c) r->cam_seen = c->changes);
}

JNIEXPORT jboolean JNICALL R_FN(needsRender)(JNIEnv *env, jobject self, jlong ptr) {
    R_SELF; int res;
    LOCKED(cam *c = cam_find(0, r->cam_serial); res = r->dirty || (c && c->changes != r->cam_seen));
    return res ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL R_FN(setCameraController)(JNIEnv *env, jobject self, jlong ptr, jobject ctrl) {
    R_SELF;
    jlong cptr = fp_ptr_field(env, ctrl); /* 0 for null or an object without a ptr field */
    LOCKED(cam *c = cptr ? cam_find(cptr, 0) : NULL;
           r->cam_serial = c ? c->serial : 0;
           r->cam_seen = c ? c->changes : 0; r->dirty = 1);
}

JNIEXPORT void JNICALL R_FN(setRenderStyle)(JNIEnv *env, jobject self, jlong ptr, jint style) {
    R_SELF; LOCKED(if (r->style != style) { r->style = style; r->dirty = 1; });
}

JNIEXPORT jint JNICALL R_FN(getRenderStyle)(JNIEnv *env, jobject self, jlong ptr) {
    R_SELF; jint style; LOCKED(style = r->style); return style;
}

JNIEXPORT void JNICALL R_FN(setDesign)(JNIEnv *env, jobject self, jlong ptr, jobject design) {
    R_SELF;
    const fp_design *d = PTR(fp_design, fp_ptr_field(env, design));
    fp_design *copy = d ? fp_design_copy(d) : NULL; /* own copy: the handle may be freed any time */
    LOCKED(fp_design_free(r->design); r->design = copy; r->dirty = 1);
}

JNIEXPORT void JNICALL R_FN(setBackgroundGradient)(JNIEnv *env, jobject self, jlong ptr, jintArray colors, jboolean dark) {
    R_SELF;
    jsize n = colors ? (*env)->GetArrayLength(env, colors) : 0;
    jint *grad = n > 0 ? malloc(sizeof(jint) * n) : NULL;
    if (grad) (*env)->GetIntArrayRegion(env, colors, 0, n, grad);
    LOCKED(free(r->grad); r->grad = grad; r->ngrad = grad ? n : 0; r->dark = dark != 0; r->dirty = 1);
}

JNIEXPORT void JNICALL R_FN(pick)(JNIEnv *env, jobject self, jlong ptr, jfloat x, jfloat y) {
    R_SELF; LOCKED(r->pickx = x; r->picky = y; r->npicks++; r->dirty = 1);
}

/* Centre of the bounding box of the design's walls and its larger extent, in metres; returns 0
 * without walls. Call under the lock. */
static int design_centre(const renderer *r, double *cx, double *cz, double *extent) {
    double x0, y0, x1, y1;
    if (!r || !fp_design_bounds(r->design, &x0, &y0, &x1, &y1)) return 0;
    *cx = (x0 + x1) / 200.0;
    *cz = (y0 + y1) / 200.0;
    *extent = fmax(x1 - x0, y1 - y0) / 100.0;
    return 1;
}

JNIEXPORT jfloatArray JNICALL R_FN(getCenter)(JNIEnv *env, jobject self, jlong ptr) {
    R_SELF; double cx = 0, cz = 0, extent;
    LOCKED(if (!design_centre(r, &cx, &cz, &extent)) cx = cz = 0);
    jfloat v[3] = { (jfloat)cx, 0.0f, (jfloat)cz };
    jfloatArray res = (*env)->NewFloatArray(env, 3);
    if (res) (*env)->SetFloatArrayRegion(env, res, 0, 3, v);
    return res;
}

/* --- OverviewCameraController ------------------------------------------------------------ */

#define O_SELF overview *o = PTR(overview, ptr)

JNIEXPORT jlong JNICALL O_FN(alloc)(JNIEnv *env, jobject self) {
    overview *o = calloc(1, sizeof *o);
    if (o) { o->dist = DIST_DEFAULT; o->tilt = TILT_DEFAULT; }
    return cam_add(env, o ? &o->h : NULL);
}

JNIEXPORT void JNICALL O_FN(delete)(JNIEnv *env, jobject self, jlong ptr) { cam_remove(env, ptr); }

#define O_GET(name, field) JNIEXPORT jfloat JNICALL O_FN(name)(JNIEnv *env, jobject self, jlong ptr) { \
        O_SELF; jfloat v; LOCKED(v = o->field); return v; }
O_GET(getViewDistance, dist)
O_GET(getViewTilt, tilt)
O_GET(getViewRotation, rot)

JNIEXPORT void JNICALL O_FN(setViewDistance)(JNIEnv *env, jobject self, jlong ptr, jfloat v) {
    O_SELF;
    if (!isnan(v)) LOCKED(setf(&o->dist, clampf(v, DIST_MIN, DIST_MAX), &o->h.changes));
}

JNIEXPORT void JNICALL O_FN(setViewTilt)(JNIEnv *env, jobject self, jlong ptr, jfloat v) {
    O_SELF;
    if (!isnan(v)) LOCKED(setf(&o->tilt, clampf(v, TILT_MIN, TILT_MAX), &o->h.changes));
}

JNIEXPORT void JNICALL O_FN(setViewRotation)(JNIEnv *env, jobject self, jlong ptr, jfloat v) {
    O_SELF;
    if (!isfinite(v)) return;
    float w = fmodf(v, 360.0f);
    if (w < 0) w += 360.0f;
    if (!(w > 0 && w < 360.0f)) w = 0.0f; /* -0, and tiny negatives that rounded up to 360 */
    LOCKED(setf(&o->rot, w, &o->h.changes));
}

JNIEXPORT void JNICALL O_FN(translateOffset)(JNIEnv *env, jobject self, jlong ptr, jfloat dx, jfloat dy) {
    O_SELF;
    if (isfinite(dx) && isfinite(dy))
        LOCKED(setf(&o->offx, o->offx + dx, &o->h.changes); setf(&o->offz, o->offz + dy, &o->h.changes));
}

JNIEXPORT void JNICALL O_FN(fitFloorplan)(JNIEnv *env, jobject self, jlong ptr, jobject rendererObj) {
    O_SELF; double cx, cz, extent;
    const renderer *r = PTR(renderer, fp_ptr_field(env, rendererObj));
    LOCKED(if (design_centre(r, &cx, &cz, &extent)) {
        setf(&o->offx, (float)cx, &o->h.changes);
        setf(&o->offz, (float)cz, &o->h.changes);
        setf(&o->dist, clampf((float)(extent * FIT_MARGIN), DIST_MIN, DIST_MAX), &o->h.changes);
    });
}

/* --- WalkthroughCameraController --------------------------------------------------------- */

#define W_SELF walkthrough *w = PTR(walkthrough, ptr)

JNIEXPORT jlong JNICALL W_FN(alloc)(JNIEnv *env, jobject self) {
    walkthrough *w = calloc(1, sizeof *w);
    if (w) w->m[0] = w->m[5] = w->m[10] = w->m[15] = 1.0f; /* identity: yaw 0 */
    return cam_add(env, w ? &w->h : NULL);
}

JNIEXPORT void JNICALL W_FN(delete)(JNIEnv *env, jobject self, jlong ptr) { cam_remove(env, ptr); }

JNIEXPORT void JNICALL W_FN(setOrientationMatrix)(JNIEnv *env, jobject self, jlong ptr, jfloatArray matrix) {
    W_SELF; float m[16];
    if (!matrix || (*env)->GetArrayLength(env, matrix) < 16) return;
    (*env)->GetFloatArrayRegion(env, matrix, 0, 16, m);
    /* Azimuth of a row-major 4x4 rotation matrix, read as SensorManager.getOrientation does. */
    LOCKED(if (memcmp(w->m, m, sizeof m) != 0) {
        memcpy(w->m, m, sizeof m); w->yaw = atan2f(m[1], m[5]); w->h.changes++;
    });
}

JNIEXPORT void JNICALL W_FN(setDeviceRotation)(JNIEnv *env, jobject self, jlong ptr, jint degrees) {
    W_SELF; LOCKED(if (w->devrot != degrees) { w->devrot = degrees; w->h.changes++; });
}

JNIEXPORT void JNICALL W_FN(setPosition)(JNIEnv *env, jobject self, jlong ptr, jfloat x, jfloat z) {
    W_SELF; LOCKED(setf(&w->x, x, &w->h.changes); setf(&w->z, z, &w->h.changes));
}

/* Moves by (dx, dz) turned by the heading: the sensor yaw plus the display rotation. */
JNIEXPORT void JNICALL W_FN(movePlanar)(JNIEnv *env, jobject self, jlong ptr, jfloat dx, jfloat dz) {
    W_SELF;
    if (!isfinite(dx) || !isfinite(dz)) return;
    LOCKED(double h = w->yaw + w->devrot * DEG2RAD; double c = cos(h); double s = sin(h);
           setf(&w->x, (float)(w->x + dx * c - dz * s), &w->h.changes);
           setf(&w->z, (float)(w->z + dx * s + dz * c), &w->h.changes));
}

/* --- OkHttpDownloader -------------------------------------------------------------------- */

JNIEXPORT jlong JNICALL D_FN(alloc)(JNIEnv *env, jobject self) {
    return (jlong)(intptr_t)calloc(1, sizeof(downloader));
}

JNIEXPORT void JNICALL D_FN(delete)(JNIEnv *env, jobject self, jlong ptr) {
    downloader *d = PTR(downloader, ptr);
    if (!d) return;
    for (int i = 0; i < NSLOTS; i++) free(d->last[i].url);
    free(d);
}

JNIEXPORT void JNICALL D_FN(destroy)(JNIEnv *env, jobject self, jlong ptr) {
    downloader *d = PTR(downloader, ptr);
    if (d) LOCKED(d->destroyed = 1);
}

/* Records a result in the slot of its url, else in an empty or the oldest slot; nothing after
 * destroy. */
static void record(JNIEnv *env, jlong ptr, jstring url, int ok, jsize bytes) {
    downloader *d = PTR(downloader, ptr);
    const char *u = (d && url) ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    if (!u) { (*env)->ExceptionClear(env); return; }
    fp_lock(env);
    if (!d->destroyed) {
        int s = 0;
        for (int i = 0; i < NSLOTS; i++) {
            if (d->last[i].url && strcmp(d->last[i].url, u) == 0) { s = i; break; }
            if (d->last[i].seq < d->last[s].seq) s = i;
        }
        if (!d->last[s].url || strcmp(d->last[s].url, u) != 0) {
            free(d->last[s].url);
            if ((d->last[s].url = malloc(strlen(u) + 1))) strcpy(d->last[s].url, u);
        }
        d->last[s].ok = ok;
        d->last[s].bytes = bytes;
        d->last[s].seq = ++d->seq;
        if (ok) d->nfinished++; else d->nfailed++;
    }
    fp_unlock(env);
    (*env)->ReleaseStringUTFChars(env, url, u);
}

JNIEXPORT void JNICALL D_FN(downloadFailed)(JNIEnv *env, jobject self, jlong ptr, jstring url) {
    record(env, ptr, url, 0, 0);
}

JNIEXPORT void JNICALL D_FN(downloadFinished)(JNIEnv *env, jobject self, jlong ptr, jstring url, jbyteArray data) {
    record(env, ptr, url, 1, data ? (*env)->GetArrayLength(env, data) : 0);
}
