/*
 * fpviewer stand-in: a plain stand-in for the native 3D renderer and FML reader of the viewer
 * library. It keeps state only and does no GL drawing. Shared declarations of fml.c and
 * renderer.c.
 */
#ifndef FPVIEWER_H
#define FPVIEWER_H

#include <jni.h>

#define FP_PKG "com/caldatia/floorplannerviewer/"

/* One design: its walls are x1, y1, x2, y2 quadruples in centimetres. */
typedef struct {
    int id;
    char *name;      /* modified UTF-8, as JNI hands it out */
    int nwalls;
    double *walls;   /* 4 * nwalls values */
} fp_design;

/* Deep copy (NULL on allocation failure) and free of a design; fp_design_free(NULL) is a no-op. */
fp_design *fp_design_copy(const fp_design *d);
void fp_design_free(fp_design *d);
/* Bounding box of the walls in centimetres; returns 0 when there are no walls. */
int fp_design_bounds(const fp_design *d, double *minx, double *miny, double *maxx, double *maxy);

/* One lock (a Java monitor made in JNI_OnLoad) for the state of renderers, cameras and
 * downloaders, which the UI, GL, sensor, OkHttp and finalizer threads all reach. */
void fp_lock(JNIEnv *env);
void fp_unlock(JNIEnv *env);

/* Reads the long field "ptr" of obj; 0 (no exception left pending) for null or no such field. */
jlong fp_ptr_field(JNIEnv *env, jobject obj);

#endif
