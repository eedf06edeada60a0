/*
 * Stand-in for the ffmpeg JNI library (libffmpeghandler) that FFmpegHandler loads. It keeps the
 * frames queued by addMemoryBitmap in memory and, on ffmpegMain, runs Debian's ffmpeg program
 * with the given arguments, feeding the frames to it on stdin where the arguments name the
 * in-memory input "mem". Only the three methods the app calls are here.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/wait.h>

static unsigned char *frames;
static size_t frames_size;

/* Appends the bitmap's pixels as bgr32 (bytes R, G, B, A on little-endian machines). */
JNIEXPORT void JNICALL Java_com_linecorp_bravo_ffmpeg_FFmpegHandler_addMemoryBitmap(
        JNIEnv *env, jobject self, jobject bitmap, jint width, jint height) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jintArray array = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, width, 0, 0, width, height);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    jint *px = (*env)->GetIntArrayElements(env, array, NULL);
    size_t n = (size_t) width * height;
    frames = realloc(frames, frames_size + n * 4);
    unsigned char *out = frames + frames_size;
    for (size_t i = 0; i < n; i++) {
        unsigned int p = (unsigned int) px[i];
        out[i * 4] = (p >> 16) & 0xFF;
        out[i * 4 + 1] = (p >> 8) & 0xFF;
        out[i * 4 + 2] = p & 0xFF;
        out[i * 4 + 3] = p >> 24;
    }
    frames_size += n * 4;
    (*env)->ReleaseIntArrayElements(env, array, px, JNI_ABORT);
    (*env)->DeleteLocalRef(env, array);
}

JNIEXPORT void JNICALL Java_com_linecorp_bravo_ffmpeg_FFmpegHandler_clearMemoryBitmap(JNIEnv *env, jobject self) {
    free(frames);
    frames = NULL;
    frames_size = 0;
}

/* args[0] is the program-name slot; "mem" as an input becomes ffmpeg's stdin. */
JNIEXPORT void JNICALL Java_com_linecorp_bravo_ffmpeg_FFmpegHandler_ffmpegMain(JNIEnv *env, jobject self, jobjectArray args) {
    jsize count = (*env)->GetArrayLength(env, args);
    char **argv = calloc(count + 3, sizeof(char *));
    argv[0] = "ffmpeg";
    argv[1] = "-loglevel";
    argv[2] = "error";
    for (jsize i = 1; i < count; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        int mem = strcmp(c, "mem") == 0 && argv[i + 1] && strcmp(argv[i + 1], "-i") == 0;
        argv[i + 2] = strdup(mem ? "pipe:0" : c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    int fd[2];
    if (pipe(fd) != 0) {
        return;
    }
    pid_t pid = fork();
    if (pid == 0) {
        dup2(fd[0], 0);
        close(fd[0]);
        close(fd[1]);
        execvp("ffmpeg", argv);
        _exit(127);
    }
    close(fd[0]);
    for (size_t done = 0; pid > 0 && done < frames_size;) {
        ssize_t w = write(fd[1], frames + done, frames_size - done);
        if (w <= 0) {
            break;
        }
        done += w;
    }
    close(fd[1]);
    if (pid > 0) {
        waitpid(pid, NULL, 0);
    }
    for (jsize i = 1; i < count; i++) {
        free(argv[i + 2]);
    }
    free(argv);
}
