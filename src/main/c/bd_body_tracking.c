/*
 * lwjgl_bd_body_tracking: the JNI side of BDBodyTracking. Each method calls the XR_BD_body_tracking
 * function pointer it is handed with the handle and structure addresses, and returns the XrResult.
 */
#include <jni.h>
#include <stdint.h>

typedef int32_t XrResult;
typedef XrResult (*PFN_xrCreateBodyTrackerBD)(uintptr_t session, const void *createInfo, uintptr_t *bodyTracker);
typedef XrResult (*PFN_xrDestroyBodyTrackerBD)(uintptr_t bodyTracker);
typedef XrResult (*PFN_xrLocateBodyJointsBD)(uintptr_t bodyTracker, const void *locateInfo, void *locations);

JNIEXPORT jint JNICALL Java_org_belteren_client_1vr_provider_openxr_BDBodyTracking_invokeCreateBodyTrackerBD(
        JNIEnv *env, jclass clazz, jlong function, jlong session, jlong createInfo, jlong bodyTracker) {
    return ((PFN_xrCreateBodyTrackerBD)(uintptr_t)function)(
        (uintptr_t)session, (const void *)(uintptr_t)createInfo, (uintptr_t *)(uintptr_t)bodyTracker);
}

JNIEXPORT jint JNICALL Java_org_belteren_client_1vr_provider_openxr_BDBodyTracking_invokeDestroyBodyTrackerBD(
        JNIEnv *env, jclass clazz, jlong function, jlong bodyTracker) {
    return ((PFN_xrDestroyBodyTrackerBD)(uintptr_t)function)((uintptr_t)bodyTracker);
}

JNIEXPORT jint JNICALL Java_org_belteren_client_1vr_provider_openxr_BDBodyTracking_invokeLocateBodyJointsBD(
        JNIEnv *env, jclass clazz, jlong function, jlong bodyTracker, jlong locateInfo, jlong locations) {
    return ((PFN_xrLocateBodyJointsBD)(uintptr_t)function)(
        (uintptr_t)bodyTracker, (const void *)(uintptr_t)locateInfo, (void *)(uintptr_t)locations);
}
