/*
 * Stand-in for the app's native engine library "Terrain" (C++ with OpenSceneGraph), which is not
 * part of this source. It renders nothing and never calls back into Java. Every handle it hands
 * out is a real allocation, freed when Java destroys it; osg reference counts and shared-pointer
 * owners are counted. The other calls only note in their object what reached it: the number of
 * calls, the kind of the last one and its arguments.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/* One engine object. In jint slots from its address: refs, calls, last, arg, arg2. */
typedef struct { jint refs, calls, last, arg, arg2; } Object;

/* The kind of call noted in Object.last. */
enum { INIT = 1, MODEL_VIEW, UPDATE_SCREEN, CONTEXT_CHANGED, SAVE_STATE, STATE_CHANGE, SURFACE_CHANGED,
       SURFACE_SET, REDRAW, ANIMATION_TIMER, TOUCH_DOWN, TOUCH_MOVE, TOUCH_UP, TOUCH_CANCEL, FUNCTION_CALL };

/* A std::shared_ptr<void> holder: all holders of one pointer share one owner count. */
typedef struct { Object *owners; } Holder;

static jlong create(void) { return (jlong)(intptr_t)calloc(1, sizeof(Object)); }

static void destroy(jlong handle) { free((void *)(intptr_t)handle); }

static void note(jlong handle, jint kind, jint arg, jint arg2)
{
    Object *o = (Object *)(intptr_t)handle;
    if (!o) return;
    o->calls++;
    o->last = kind;
    o->arg = arg;
    o->arg2 = arg2;
}

static jint length(JNIEnv *env, jarray a) { return a ? (*env)->GetArrayLength(env, a) : 0; }

/* PlatformAPI */
JNIEXPORT jlong JNICALL Java_com_dalravia_terrain_PlatformAPI_createCPPData(JNIEnv *env, jobject self, jobject data, jobject assets)
{ return create(); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_PlatformAPI_destroyCPPData(JNIEnv *env, jobject self, jlong h)
{ destroy(h); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_PlatformAPI_callStdFunction_1Void_1_1Void(JNIEnv *env, jclass cls, jlong f)
{ note(f, FUNCTION_CALL, 0, 0); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_PlatformAPI_stateChange(JNIEnv *env, jobject self, jlong h, jint state)
{ note(h, STATE_CHANGE, state, 0); }

/* ElevEarthViewImpl: the model view is the object itself. */
JNIEXPORT jlong JNICALL Java_com_dalravia_terrain_ElevEarthViewImpl_createCPPClass(JNIEnv *env, jobject self)
{ return create(); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_ElevEarthViewImpl_destroyCPPClass(JNIEnv *env, jobject self, jlong h)
{ destroy(h); }
JNIEXPORT jboolean JNICALL Java_com_dalravia_terrain_ElevEarthViewImpl_initElevEarthViewImpl(JNIEnv *env, jobject self, jlong h, jlong platform)
{ note(h, INIT, platform != 0, 0); return h != 0 && platform != 0; }
JNIEXPORT jlong JNICALL Java_com_dalravia_terrain_ElevEarthViewImpl_getCPPModelView(JNIEnv *env, jobject self, jlong h)
{ return h; }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_ElevEarthViewImpl_updateForNewScreenProperties(JNIEnv *env, jobject self, jlong h)
{ note(h, UPDATE_SCREEN, 0, 0); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_ElevEarthViewImpl_contextChanged(JNIEnv *env, jobject self, jlong h)
{ note(h, CONTEXT_CHANGED, 0, 0); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_ElevEarthViewImpl_saveCurrentStateCPP(JNIEnv *env, jobject self, jlong h)
{ note(h, SAVE_STATE, 0, 0); }

/* OsgView */
JNIEXPORT jlong JNICALL Java_com_dalravia_terrain_OsgView_createCPPClass(JNIEnv *env, jobject self)
{ return create(); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_destroyCPPClass(JNIEnv *env, jobject self, jlong h)
{ destroy(h); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_setModelView(JNIEnv *env, jobject self, jlong h, jlong model)
{ note(h, MODEL_VIEW, model != 0, 0); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_surfaceNeedsRedraw(JNIEnv *env, jobject self, jlong h)
{ note(h, REDRAW, 0, 0); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_animationTimerFired(JNIEnv *env, jobject self, jlong h)
{ note(h, ANIMATION_TIMER, 0, 0); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_surfaceChanged(JNIEnv *env, jobject self, jlong h, jint width, jint height)
{ note(h, SURFACE_CHANGED, width, height); }
JNIEXPORT jboolean JNICALL Java_com_dalravia_terrain_OsgView_setSurface(JNIEnv *env, jobject self, jlong h, jlong window, jobject surface)
{ note(h, SURFACE_SET, surface != NULL, window != 0); return window != 0; }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_handleTouchDown(JNIEnv *env, jobject self, jlong h, jint index, jintArray ids, jfloatArray coords)
{ note(h, TOUCH_DOWN, index, length(env, ids)); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_handleTouchMove(JNIEnv *env, jobject self, jlong h, jintArray ids, jfloatArray coords)
{ note(h, TOUCH_MOVE, 0, length(env, ids)); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_handleTouchUp(JNIEnv *env, jobject self, jlong h, jint index, jintArray ids, jfloatArray coords)
{ note(h, TOUCH_UP, index, length(env, ids)); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_handleTouchCancel(JNIEnv *env, jobject self, jlong h, jintArray ids, jfloatArray coords)
{ note(h, TOUCH_CANCEL, 0, length(env, ids)); }
JNIEXPORT jlong JNICALL Java_com_dalravia_terrain_OsgView_newGraphicsWindowAndroid(JNIEnv *env, jclass cls)
{ return create(); }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgView_staticInit(JNIEnv *env, jclass cls)
{ }

/* OsgRefPtr: an osg::Referenced object is deleted when its last reference goes. */
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgRefPtr_Ref(JNIEnv *env, jobject self, jlong p)
{ ((Object *)(intptr_t)p)->refs++; }
JNIEXPORT void JNICALL Java_com_dalravia_terrain_OsgRefPtr_Unref(JNIEnv *env, jobject self, jlong p)
{ if (--((Object *)(intptr_t)p)->refs == 0) destroy(p); }

/* StdSharedPtr */
static void release(jlong holder)
{
    Holder *h = (Holder *)(intptr_t)holder;
    if (--h->owners->refs == 0) free(h->owners);
    free(h);
}
JNIEXPORT void JNICALL Java_com_dalravia_terrain_StdSharedPtr_deallocSharedPtr(JNIEnv *env, jobject self, jlong holder)
{ release(holder); }
JNIEXPORT jlong JNICALL Java_com_dalravia_terrain_StdSharedPtr_copySharedPtr(JNIEnv *env, jobject self, jlong current, jlong other)
{
    Holder *copy = malloc(sizeof(Holder));
    copy->owners = ((Holder *)(intptr_t)other)->owners;
    copy->owners->refs++;
    if (current) release(current);
    return (jlong)(intptr_t)copy;
}
