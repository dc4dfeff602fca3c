/*
 * Stand-in for the program's native library libnativeUtil, which is not to be had.
 * Each function of com.raltetia.util.NativeUtil computes its answer from its arguments;
 * it hides and decodes nothing.
 */
#include <jni.h>
#include <regex.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/utsname.h>

static jobject obscureRef;

JNIEXPORT void JNICALL Java_com_raltetia_util_NativeUtil_na(JNIEnv *env, jclass cls, jobject context, jstring obscure) {
    if (obscureRef) (*env)->DeleteGlobalRef(env, obscureRef);
    obscureRef = obscure ? (*env)->NewGlobalRef(env, obscure) : NULL;
}

/* Calls name/sign on obj through java.lang.reflect.Method.invoke, which unboxes and boxes the values */
JNIEXPORT jobject JNICALL Java_com_raltetia_util_NativeUtil_nb(JNIEnv *env, jclass cls, jobject obj, jstring name,
        jstring sign, jobject ret, jobject exception, jobjectArray parameters) {
    if (!obj) return exception;
    jclass objClass = (*env)->GetObjectClass(env, obj);
    const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
    const char *csign = (*env)->GetStringUTFChars(env, sign, NULL);
    jmethodID mid = (*env)->GetMethodID(env, objClass, cname, csign);
    int isVoid = csign[strlen(csign) - 1] == 'V';
    (*env)->ReleaseStringUTFChars(env, name, cname);
    (*env)->ReleaseStringUTFChars(env, sign, csign);
    if (!mid) {
        (*env)->ExceptionClear(env);
        return exception;
    }
    jobject method = (*env)->ToReflectedMethod(env, objClass, mid, JNI_FALSE);
    jclass methodClass = (*env)->GetObjectClass(env, method);
    (*env)->CallVoidMethod(env, method, (*env)->GetMethodID(env, methodClass, "setAccessible", "(Z)V"), JNI_TRUE);
    jobject result = (*env)->CallObjectMethod(env, method,
            (*env)->GetMethodID(env, methodClass, "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"),
            obj, parameters);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return exception;
    }
    return isVoid ? ret : result;
}

/* Loads classname from the jar filename and returns its static no-argument methodname's result */
JNIEXPORT jobject JNICALL Java_com_raltetia_util_NativeUtil_nc(JNIEnv *env, jclass cls, jobject context,
        jstring filename, jstring classname, jstring methodname) {
    jclass fileClass = (*env)->FindClass(env, "java/io/File");
    jobject file = (*env)->NewObject(env, fileClass, (*env)->GetMethodID(env, fileClass, "<init>", "(Ljava/lang/String;)V"), filename);
    jobject uri = (*env)->CallObjectMethod(env, file, (*env)->GetMethodID(env, fileClass, "toURI", "()Ljava/net/URI;"));
    jobject url = (*env)->CallObjectMethod(env, uri,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, uri), "toURL", "()Ljava/net/URL;"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jobjectArray urls = (*env)->NewObjectArray(env, 1, (*env)->GetObjectClass(env, url), url);
    jobject parent = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context), "getClassLoader", "()Ljava/lang/ClassLoader;"));
    jclass loaderClass = (*env)->FindClass(env, "java/net/URLClassLoader");
    jobject loader = (*env)->NewObject(env, loaderClass,
            (*env)->GetMethodID(env, loaderClass, "<init>", "([Ljava/net/URL;Ljava/lang/ClassLoader;)V"), urls, parent);
    jobject loaded = (*env)->CallObjectMethod(env, loader,
            (*env)->GetMethodID(env, loaderClass, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;"), classname);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jobject method = (*env)->CallObjectMethod(env, loaded,
            (*env)->GetMethodID(env, classClass, "getMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;"),
            methodname, (*env)->NewObjectArray(env, 0, classClass, NULL));
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (*env)->CallObjectMethod(env, method,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, method), "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"),
            NULL, (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "java/lang/Object"), NULL));
}

/* The value of the line pairname=value of the text file filename, with append added */
JNIEXPORT jstring JNICALL Java_com_raltetia_util_NativeUtil_nd(JNIEnv *env, jclass cls, jobject context,
        jstring filename, jstring pairname, jstring append) {
    const char *cfile = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *in = fopen(cfile, "r");
    (*env)->ReleaseStringUTFChars(env, filename, cfile);
    if (!in) return NULL;
    const char *cpair = (*env)->GetStringUTFChars(env, pairname, NULL);
    const char *cappend = append ? (*env)->GetStringUTFChars(env, append, NULL) : "";
    size_t pairLength = strlen(cpair);
    char line[4096];
    jstring result = NULL;
    while (!result && fgets(line, sizeof line, in)) {
        line[strcspn(line, "\r\n")] = 0;
        if (strncmp(line, cpair, pairLength) == 0 && line[pairLength] == '=') {
            char *value = malloc(strlen(line) + strlen(cappend) + 1);
            strcat(strcpy(value, line + pairLength + 1), cappend);
            result = (*env)->NewStringUTF(env, value);
            free(value);
        }
    }
    fclose(in);
    (*env)->ReleaseStringUTFChars(env, pairname, cpair);
    if (append) (*env)->ReleaseStringUTFChars(env, append, cappend);
    return result;
}

/* A whole-string POSIX extended regex match */
JNIEXPORT jboolean JNICALL Java_com_raltetia_util_NativeUtil_ne(JNIEnv *env, jclass cls, jstring text, jstring regex) {
    const char *ctext = (*env)->GetStringUTFChars(env, text, NULL);
    const char *cregex = (*env)->GetStringUTFChars(env, regex, NULL);
    char *whole = malloc(strlen(cregex) + 5);
    sprintf(whole, "^(%s)$", cregex);
    regex_t compiled;
    jboolean match = JNI_FALSE;
    if (regcomp(&compiled, whole, REG_EXTENDED | REG_NOSUB) == 0) {
        match = regexec(&compiled, ctext, 0, NULL, 0) == 0;
        regfree(&compiled);
    }
    free(whole);
    (*env)->ReleaseStringUTFChars(env, text, ctext);
    (*env)->ReleaseStringUTFChars(env, regex, cregex);
    return match;
}

/* Each of the first replaceCount characters of oldStr becomes transStr */
JNIEXPORT jstring JNICALL Java_com_raltetia_util_NativeUtil_nf(JNIEnv *env, jclass cls, jstring oldStr,
        jint replaceCount, jstring transStr) {
    jsize oldLength = (*env)->GetStringLength(env, oldStr);
    jsize transLength = (*env)->GetStringLength(env, transStr);
    jsize count = replaceCount < 0 ? 0 : replaceCount > oldLength ? oldLength : replaceCount;
    jsize length = count * transLength + oldLength - count;
    jchar *chars = malloc((length + 1) * sizeof(jchar));
    for (jsize i = 0; i < count; i++) (*env)->GetStringRegion(env, transStr, 0, transLength, chars + i * transLength);
    (*env)->GetStringRegion(env, oldStr, count, oldLength - count, chars + count * transLength);
    jstring result = (*env)->NewString(env, chars, length);
    free(chars);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_raltetia_util_NativeUtil_ng(JNIEnv *env, jclass cls, jstring string) {
    return string;
}

/* True when activityName starts with pkgName + "." */
JNIEXPORT jboolean JNICALL Java_com_raltetia_util_NativeUtil_nh(JNIEnv *env, jclass cls, jstring pkgName, jstring activityName) {
    const char *cpkg = (*env)->GetStringUTFChars(env, pkgName, NULL);
    const char *cactivity = (*env)->GetStringUTFChars(env, activityName, NULL);
    size_t pkgLength = strlen(cpkg);
    jboolean result = strncmp(cactivity, cpkg, pkgLength) == 0 && cactivity[pkgLength] == '.';
    (*env)->ReleaseStringUTFChars(env, pkgName, cpkg);
    (*env)->ReleaseStringUTFChars(env, activityName, cactivity);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_raltetia_util_NativeUtil_ni(JNIEnv *env, jclass cls) {
    struct utsname name;
    char info[sizeof name.sysname + sizeof name.release + sizeof name.machine + 3];
    uname(&name);
    sprintf(info, "%s %s %s", name.sysname, name.release, name.machine);
    return (*env)->NewStringUTF(env, info);
}

JNIEXPORT jstring JNICALL Java_com_raltetia_util_NativeUtil_nj(JNIEnv *env, jclass cls) {
    return obscureRef;
}
