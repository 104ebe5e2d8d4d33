/*
 * Stand-in for the PICO headset: a small OpenXR runtime that the real OpenXR loader loads through
 * XR_RUNTIME_JSON (manifest: stubs/pico_runtime.json). It offers XR_BD_body_tracking and answers
 * only what PicoFBT and the Belteren stand-in call: instance, system, session, reference space and
 * the extension's three functions. Joint poses come from the text file that PICO_BODY_JOINTS names,
 * read at each locate, a line a joint: index flags qx qy qz qw px py pz. Without that variable or
 * that file the runtime offers no body tracking. Structures and values follow the OpenXR spec.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef int32_t XrResult;
typedef uint64_t XrVersion;
typedef uint32_t XrBool32;
typedef void (*PFN_xrVoidFunction)(void);
typedef XrResult (*PFN_xrGetInstanceProcAddr)(void *, const char *, PFN_xrVoidFunction *);

#define XR_SUCCESS 0
#define XR_ERROR_VALIDATION_FAILURE (-1)
#define XR_ERROR_FUNCTION_UNSUPPORTED (-7)
#define XR_ERROR_EXTENSION_NOT_PRESENT (-9)
#define XR_ERROR_LIMIT_REACHED (-10)
#define XR_ERROR_SIZE_INSUFFICIENT (-11)
#define XR_ERROR_HANDLE_INVALID (-12)
#define XR_ERROR_SYSTEM_INVALID (-18)
#define XR_ERROR_TIME_INVALID (-30)
#define XR_ERROR_REFERENCE_SPACE_UNSUPPORTED (-31)
#define XR_ERROR_FORM_FACTOR_UNSUPPORTED (-34)
#define XR_ERROR_API_LAYER_NOT_PRESENT (-36)

#define XR_TYPE_EXTENSION_PROPERTIES 2
#define XR_TYPE_INSTANCE_CREATE_INFO 3
#define XR_TYPE_SYSTEM_GET_INFO 4
#define XR_TYPE_SYSTEM_PROPERTIES 5
#define XR_TYPE_SESSION_CREATE_INFO 8
#define XR_TYPE_REFERENCE_SPACE_CREATE_INFO 37
#define XR_TYPE_BODY_TRACKER_CREATE_INFO_BD 1000385001
#define XR_TYPE_BODY_JOINTS_LOCATE_INFO_BD 1000385002
#define XR_TYPE_BODY_JOINT_LOCATIONS_BD 1000385003
#define XR_TYPE_SYSTEM_BODY_TRACKING_PROPERTIES_BD 1000385004

#define BD_EXTENSION "XR_BD_body_tracking"
#define SYSTEM_ID 1
#define JOINT_COUNT 24
#define LOCATION_VALID_BITS 0x3 /* orientation and position valid */

typedef struct { int32_t type; void *next; } XrBaseOutStructure;
typedef struct { int32_t type; void *next; char extensionName[128]; uint32_t extensionVersion; } XrExtensionProperties;
typedef struct {
    char applicationName[128]; uint32_t applicationVersion;
    char engineName[128]; uint32_t engineVersion; XrVersion apiVersion;
} XrApplicationInfo;
typedef struct {
    int32_t type; const void *next; uint64_t createFlags; XrApplicationInfo applicationInfo;
    uint32_t enabledApiLayerCount; const char *const *enabledApiLayerNames;
    uint32_t enabledExtensionCount; const char *const *enabledExtensionNames;
} XrInstanceCreateInfo;
typedef struct { int32_t type; const void *next; int32_t formFactor; } XrSystemGetInfo;
typedef struct {
    int32_t type; void *next; uint64_t systemId; uint32_t vendorId; char systemName[256];
    uint32_t maxSwapchainImageHeight, maxSwapchainImageWidth, maxLayerCount;
    XrBool32 orientationTracking, positionTracking;
} XrSystemProperties;
typedef struct { int32_t type; void *next; XrBool32 supportsBodyTracking; } XrSystemBodyTrackingPropertiesBD;
typedef struct { int32_t type; const void *next; uint64_t createFlags; uint64_t systemId; } XrSessionCreateInfo;
typedef struct { float x, y, z, w; float px, py, pz; } XrPosef;
typedef struct { int32_t type; const void *next; int32_t referenceSpaceType; XrPosef poseInReferenceSpace; } XrReferenceSpaceCreateInfo;
typedef struct { int32_t type; const void *next; int32_t jointSet; } XrBodyTrackerCreateInfoBD;
typedef struct { int32_t type; const void *next; void *baseSpace; int64_t time; } XrBodyJointsLocateInfoBD;
typedef struct { uint64_t locationFlags; XrPosef pose; } XrBodyJointLocationBD;
typedef struct {
    int32_t type; void *next; XrBool32 allJointPosesTracked; uint32_t jointLocationCount;
    XrBodyJointLocationBD *jointLocations;
} XrBodyJointLocationsBD;

typedef struct {
    uint32_t structType; uint32_t structVersion; size_t structSize;
    uint32_t minInterfaceVersion, maxInterfaceVersion; XrVersion minApiVersion, maxApiVersion;
} XrNegotiateLoaderInfo;
typedef struct {
    uint32_t structType; uint32_t structVersion; size_t structSize;
    uint32_t runtimeInterfaceVersion; XrVersion runtimeApiVersion; PFN_xrGetInstanceProcAddr getInstanceProcAddr;
} XrNegotiateRuntimeRequest;

/* One live object of each kind; a handle is the address of its state. */
static struct { int live; int bodyTrackingEnabled; } instance;
static struct { int live; } session, space;
static struct { int live; int jointCount; } tracker;

#define CHECK_HANDLE(h, obj) if ((h) != (void *)&(obj) || !(obj).live) return XR_ERROR_HANDLE_INVALID

static int bodyTrackingOffered(void) {
    const char *path = getenv("PICO_BODY_JOINTS");
    return path != NULL && access(path, R_OK) == 0;
}

static XrResult enumerateInstanceExtensionProperties(const char *layerName, uint32_t capacity, uint32_t *count,
                                                     XrExtensionProperties *properties) {
    if (layerName != NULL) return XR_ERROR_API_LAYER_NOT_PRESENT;
    if (count == NULL) return XR_ERROR_VALIDATION_FAILURE;
    uint32_t offered = bodyTrackingOffered() ? 1 : 0;
    *count = offered;
    if (capacity == 0) return XR_SUCCESS;
    if (capacity < offered) return XR_ERROR_SIZE_INSUFFICIENT;
    for (uint32_t i = 0; i < offered; i++) {
        if (properties[i].type != XR_TYPE_EXTENSION_PROPERTIES) return XR_ERROR_VALIDATION_FAILURE;
        strncpy(properties[i].extensionName, BD_EXTENSION, sizeof properties[i].extensionName);
        properties[i].extensionVersion = 1;
    }
    return XR_SUCCESS;
}

static XrResult createInstance(const XrInstanceCreateInfo *info, void **out) {
    if (info == NULL || out == NULL || info->type != XR_TYPE_INSTANCE_CREATE_INFO) return XR_ERROR_VALIDATION_FAILURE;
    if (instance.live) return XR_ERROR_LIMIT_REACHED;
    int bodyTracking = 0;
    for (uint32_t i = 0; i < info->enabledExtensionCount; i++) {
        if (strcmp(info->enabledExtensionNames[i], BD_EXTENSION) != 0 || !bodyTrackingOffered()) {
            return XR_ERROR_EXTENSION_NOT_PRESENT;
        }
        bodyTracking = 1;
    }
    instance.live = 1;
    instance.bodyTrackingEnabled = bodyTracking;
    *out = &instance;
    return XR_SUCCESS;
}

static XrResult destroyInstance(void *handle) {
    CHECK_HANDLE(handle, instance);
    memset(&instance, 0, sizeof instance);
    session.live = space.live = tracker.live = 0;
    return XR_SUCCESS;
}

static XrResult getSystem(void *handle, const XrSystemGetInfo *info, uint64_t *systemId) {
    CHECK_HANDLE(handle, instance);
    if (info == NULL || systemId == NULL || info->type != XR_TYPE_SYSTEM_GET_INFO) return XR_ERROR_VALIDATION_FAILURE;
    if (info->formFactor != 1) return XR_ERROR_FORM_FACTOR_UNSUPPORTED; /* head mounted display */
    *systemId = SYSTEM_ID;
    return XR_SUCCESS;
}

static XrResult getSystemProperties(void *handle, uint64_t systemId, XrSystemProperties *properties) {
    CHECK_HANDLE(handle, instance);
    if (systemId != SYSTEM_ID) return XR_ERROR_SYSTEM_INVALID;
    if (properties == NULL || properties->type != XR_TYPE_SYSTEM_PROPERTIES) return XR_ERROR_VALIDATION_FAILURE;
    properties->systemId = SYSTEM_ID;
    strncpy(properties->systemName, "PICO headset stand-in", sizeof properties->systemName);
    properties->orientationTracking = properties->positionTracking = 1;
    for (XrBaseOutStructure *next = properties->next; next != NULL; next = next->next) {
        if (next->type == XR_TYPE_SYSTEM_BODY_TRACKING_PROPERTIES_BD) {
            ((XrSystemBodyTrackingPropertiesBD *)next)->supportsBodyTracking =
                instance.bodyTrackingEnabled && bodyTrackingOffered();
        }
    }
    return XR_SUCCESS;
}

static XrResult createSession(void *handle, const XrSessionCreateInfo *info, void **out) {
    CHECK_HANDLE(handle, instance);
    if (info == NULL || out == NULL || info->type != XR_TYPE_SESSION_CREATE_INFO) return XR_ERROR_VALIDATION_FAILURE;
    if (info->systemId != SYSTEM_ID) return XR_ERROR_SYSTEM_INVALID;
    if (session.live) return XR_ERROR_LIMIT_REACHED;
    session.live = 1;
    *out = &session;
    return XR_SUCCESS;
}

static XrResult destroySession(void *handle) {
    CHECK_HANDLE(handle, session);
    session.live = space.live = tracker.live = 0;
    return XR_SUCCESS;
}

static XrResult createReferenceSpace(void *handle, const XrReferenceSpaceCreateInfo *info, void **out) {
    CHECK_HANDLE(handle, session);
    if (info == NULL || out == NULL || info->type != XR_TYPE_REFERENCE_SPACE_CREATE_INFO) return XR_ERROR_VALIDATION_FAILURE;
    if (info->referenceSpaceType < 1 || info->referenceSpaceType > 3) return XR_ERROR_REFERENCE_SPACE_UNSUPPORTED;
    if (space.live) return XR_ERROR_LIMIT_REACHED;
    space.live = 1;
    *out = &space;
    return XR_SUCCESS;
}

static XrResult destroySpace(void *handle) {
    CHECK_HANDLE(handle, space);
    space.live = 0;
    return XR_SUCCESS;
}

static XrResult createBodyTrackerBD(void *handle, const XrBodyTrackerCreateInfoBD *info, void **out) {
    CHECK_HANDLE(handle, session);
    if (info == NULL || out == NULL || info->type != XR_TYPE_BODY_TRACKER_CREATE_INFO_BD) return XR_ERROR_VALIDATION_FAILURE;
    if (info->jointSet != 1 && info->jointSet != 2) return XR_ERROR_VALIDATION_FAILURE; /* without arms, full body */
    if (tracker.live) return XR_ERROR_LIMIT_REACHED;
    tracker.live = 1;
    tracker.jointCount = info->jointSet == 2 ? JOINT_COUNT : 16;
    *out = &tracker;
    return XR_SUCCESS;
}

static XrResult destroyBodyTrackerBD(void *handle) {
    CHECK_HANDLE(handle, tracker);
    tracker.live = 0;
    return XR_SUCCESS;
}

static XrResult locateBodyJointsBD(void *handle, const XrBodyJointsLocateInfoBD *info, XrBodyJointLocationsBD *locations) {
    CHECK_HANDLE(handle, tracker);
    if (info == NULL || locations == NULL || info->type != XR_TYPE_BODY_JOINTS_LOCATE_INFO_BD
        || locations->type != XR_TYPE_BODY_JOINT_LOCATIONS_BD || locations->jointLocations == NULL
        || locations->jointLocationCount != (uint32_t)tracker.jointCount) return XR_ERROR_VALIDATION_FAILURE;
    CHECK_HANDLE(info->baseSpace, space);
    if (info->time <= 0) return XR_ERROR_TIME_INVALID;

    XrBodyJointLocationBD *joints = locations->jointLocations;
    for (int i = 0; i < tracker.jointCount; i++) {
        joints[i] = (XrBodyJointLocationBD){0, {0, 0, 0, 1, 0, 0, 0}};
    }
    const char *path = getenv("PICO_BODY_JOINTS");
    FILE *file = path != NULL ? fopen(path, "r") : NULL;
    if (file != NULL) {
        char line[256];
        while (fgets(line, sizeof line, file) != NULL) {
            int index;
            unsigned long long flags;
            XrPosef pose;
            if (sscanf(line, "%d %llu %f %f %f %f %f %f %f", &index, &flags, &pose.x, &pose.y, &pose.z, &pose.w,
                       &pose.px, &pose.py, &pose.pz) == 9 && index >= 0 && index < tracker.jointCount) {
                joints[index] = (XrBodyJointLocationBD){flags, pose};
            }
        }
        fclose(file);
    }
    XrBool32 allValid = 1;
    for (int i = 0; i < tracker.jointCount; i++) {
        allValid &= (joints[i].locationFlags & LOCATION_VALID_BITS) == LOCATION_VALID_BITS;
    }
    locations->allJointPosesTracked = allValid;
    return XR_SUCCESS;
}

static XrResult getInstanceProcAddr(void *handle, const char *name, PFN_xrVoidFunction *function);

static const struct { const char *name; PFN_xrVoidFunction function; int bodyTracking; } functions[] = {
    {"xrGetInstanceProcAddr", (PFN_xrVoidFunction)getInstanceProcAddr, 0},
    {"xrDestroyInstance", (PFN_xrVoidFunction)destroyInstance, 0},
    {"xrGetSystem", (PFN_xrVoidFunction)getSystem, 0},
    {"xrGetSystemProperties", (PFN_xrVoidFunction)getSystemProperties, 0},
    {"xrCreateSession", (PFN_xrVoidFunction)createSession, 0},
    {"xrDestroySession", (PFN_xrVoidFunction)destroySession, 0},
    {"xrCreateReferenceSpace", (PFN_xrVoidFunction)createReferenceSpace, 0},
    {"xrDestroySpace", (PFN_xrVoidFunction)destroySpace, 0},
    {"xrCreateBodyTrackerBD", (PFN_xrVoidFunction)createBodyTrackerBD, 1},
    {"xrDestroyBodyTrackerBD", (PFN_xrVoidFunction)destroyBodyTrackerBD, 1},
    {"xrLocateBodyJointsBD", (PFN_xrVoidFunction)locateBodyJointsBD, 1},
};

static XrResult getInstanceProcAddr(void *handle, const char *name, PFN_xrVoidFunction *function) {
    if (name == NULL || function == NULL) return XR_ERROR_VALIDATION_FAILURE;
    *function = NULL;
    if (handle == NULL) {
        if (strcmp(name, "xrEnumerateInstanceExtensionProperties") == 0) {
            *function = (PFN_xrVoidFunction)enumerateInstanceExtensionProperties;
        } else if (strcmp(name, "xrCreateInstance") == 0) {
            *function = (PFN_xrVoidFunction)createInstance;
        }
        return *function != NULL ? XR_SUCCESS : XR_ERROR_FUNCTION_UNSUPPORTED;
    }
    CHECK_HANDLE(handle, instance);
    for (size_t i = 0; i < sizeof functions / sizeof functions[0]; i++) {
        if (strcmp(name, functions[i].name) == 0 && (!functions[i].bodyTracking || instance.bodyTrackingEnabled)) {
            *function = functions[i].function;
            return XR_SUCCESS;
        }
    }
    return XR_ERROR_FUNCTION_UNSUPPORTED;
}

__attribute__((visibility("default")))
XrResult xrNegotiateLoaderRuntimeInterface(const XrNegotiateLoaderInfo *loaderInfo, XrNegotiateRuntimeRequest *request) {
    if (loaderInfo == NULL || request == NULL || loaderInfo->structType != 1 || request->structType != 3
        || loaderInfo->minInterfaceVersion > 1 || loaderInfo->maxInterfaceVersion < 1) return XR_ERROR_VALIDATION_FAILURE;
    request->runtimeInterfaceVersion = 1;
    request->runtimeApiVersion = ((XrVersion)1 << 48); /* 1.0.0 */
    request->getInstanceProcAddr = (PFN_xrGetInstanceProcAddr)getInstanceProcAddr;
    return XR_SUCCESS;
}
