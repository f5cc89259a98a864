/*
 * Stand-in for the native library "vvediojni" that com.bririrex.app.sdk.utils.video.VideoLib loads
 * (its ffmpeg-based video commands and its software H.264 decoder), which the project does not hold.
 * It implements exactly VideoLib's native methods by handing the work to the system's ffmpeg program:
 *  - optVideo: the command (argv[0] "vv") runs as /usr/bin/ffmpeg with the same arguments;
 *    stopConvert ends the running command, isStoppedConvert tells that none runs.
 *  - decoder: NAL units are piped into an "ffmpeg -f h264 -i pipe:0" child that writes PPM frames,
 *    which are handed out as RGB565 (the Bitmap.Config.RGB_565 that H264Decoder copies them into).
 * Built by build/build-jni.sh into libvvediojni.so.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

#define ERR_JNI_NO_INPUT     (-1)
#define ERR_JNI_NO_OUTPUT    (-2)
#define ERR_JNI_ERR_PARAM    (-3)
#define ERR_JNI_ERR_CONVERT  (-4)
#define ERR_JNI_STOP_CONVERT (-5)

extern char **environ;

static const char *ffmpeg_path(void) {
    return access("/usr/bin/ffmpeg", X_OK) == 0 ? "/usr/bin/ffmpeg" : "ffmpeg";
}

/* ---------------------------------------------------------------- commands */

static pthread_mutex_t conv_lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t conv_pid = 0;      /* running ffmpeg command, 0 if none */
static int conv_stop = 0;       /* stopConvert was asked while it ran */

JNIEXPORT jint JNICALL Java_com_bririrex_app_sdk_utils_video_VideoLib_optVideo
        (JNIEnv *env, jobject thiz, jobjectArray cmdArr, jboolean isLog) {
    int n = cmdArr ? (*env)->GetArrayLength(env, cmdArr) : 0;
    if (n < 2) return ERR_JNI_ERR_PARAM;
    /* argv: ffmpeg -nostdin <cmdArr[1..]> NULL; "-f concat" gets "-safe 0", since the lists
     * that VideoLib writes name their pieces by absolute path */
    char **argv = calloc(3 * n + 3, sizeof(char *));
    int argc = 0, input = 0, ret;
    argv[argc++] = strdup("ffmpeg");
    argv[argc++] = strdup("-nostdin");
    for (int i = 1; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, cmdArr, i);
        if (s == NULL) continue;
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        if (c[0] != '\0') argv[argc++] = strdup(c);
        if (argc > 2 && strcmp(c, "concat") == 0 && strcmp(argv[argc - 2], "-f") == 0) {
            argv[argc++] = strdup("-safe");
            argv[argc++] = strdup("0");
        }
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    argv[argc] = NULL;
    for (int i = 2; i < argc - 1; i++) if (strcmp(argv[i], "-i") == 0) input = i + 1;
    if (input == 0) { ret = ERR_JNI_NO_INPUT; goto done; }
    if (input >= argc - 1 || argv[argc - 1][0] == '-') { ret = ERR_JNI_NO_OUTPUT; goto done; }

    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    if (!isLog) {
        posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
        posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
    }
    pid_t pid;
    pthread_mutex_lock(&conv_lock);
    conv_stop = 0;
    int err = posix_spawnp(&pid, ffmpeg_path(), &fa, NULL, argv, environ);
    if (err == 0) conv_pid = pid;
    pthread_mutex_unlock(&conv_lock);
    posix_spawn_file_actions_destroy(&fa);
    if (err != 0) { ret = ERR_JNI_ERR_CONVERT; goto done; }

    int status = 0;
    while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {}
    pthread_mutex_lock(&conv_lock);
    conv_pid = 0;
    int stopped = conv_stop;
    conv_stop = 0;
    pthread_mutex_unlock(&conv_lock);
    if (stopped) ret = ERR_JNI_STOP_CONVERT;
    else if (WIFEXITED(status) && WEXITSTATUS(status) == 0) ret = 0;
    else ret = ERR_JNI_ERR_CONVERT;
done:
    for (int i = 0; i < argc; i++) free(argv[i]);
    free(argv);
    return ret;
}

JNIEXPORT void JNICALL Java_com_bririrex_app_sdk_utils_video_VideoLib_stopConvert(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&conv_lock);
    if (conv_pid > 0) {
        conv_stop = 1;
        kill(conv_pid, SIGTERM);
    }
    pthread_mutex_unlock(&conv_lock);
}

JNIEXPORT jboolean JNICALL Java_com_bririrex_app_sdk_utils_video_VideoLib_isStoppedConvert(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&conv_lock);
    jboolean r = conv_pid == 0;
    pthread_mutex_unlock(&conv_lock);
    return r;
}

/* ---------------------------------------------------------------- decoder */

typedef struct {
    int used;
    pid_t pid;
    int in_fd;                  /* socket to ffmpeg's stdin (send with MSG_NOSIGNAL) */
    int out_fd;                 /* pipe from ffmpeg's stdout */
    pthread_t reader;
    pthread_mutex_t lock;
    int width, height;
    unsigned short *frame;      /* latest frame, RGB565 */
    int ready;
    jlong pts;
} Decoder;

#define MAX_DECODERS 8
static Decoder decoders[MAX_DECODERS];
static pthread_mutex_t dec_table_lock = PTHREAD_MUTEX_INITIALIZER;

static jfieldID cdata_field(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, c, "cdata", "I");
}

static Decoder *get_decoder(JNIEnv *env, jobject thiz) {
    int idx = (*env)->GetIntField(env, thiz, cdata_field(env, thiz));
    if (idx < 1 || idx > MAX_DECODERS || !decoders[idx - 1].used) return NULL;
    return &decoders[idx - 1];
}

static int read_full(int fd, void *buf, size_t len) {
    size_t got = 0;
    while (got < len) {
        ssize_t r = read(fd, (char *) buf + got, len - got);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        got += r;
    }
    return 0;
}

/* reads a PPM header token (skips whitespace and comments) */
static int read_token(int fd, char *tok, int cap) {
    int n = 0; char ch;
    for (;;) {
        if (read_full(fd, &ch, 1)) return -1;
        if (ch == '#') { do { if (read_full(fd, &ch, 1)) return -1; } while (ch != '\n'); continue; }
        if (ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t') { if (n) break; continue; }
        if (n < cap - 1) tok[n++] = ch;
    }
    tok[n] = 0;
    return 0;
}

static void *reader_main(void *arg) {
    Decoder *d = arg;
    char tok[32];
    unsigned char *rgb = NULL;
    size_t rgbcap = 0;
    for (;;) {
        int w, h, maxv;
        if (read_token(d->out_fd, tok, sizeof tok) || strcmp(tok, "P6")) break;
        if (read_token(d->out_fd, tok, sizeof tok)) break;
        w = atoi(tok);
        if (read_token(d->out_fd, tok, sizeof tok)) break;
        h = atoi(tok);
        if (read_token(d->out_fd, tok, sizeof tok)) break;
        maxv = atoi(tok);
        if (w <= 0 || h <= 0 || maxv != 255) break;
        size_t sz = (size_t) w * h * 3;
        if (sz > rgbcap) { rgb = realloc(rgb, sz); rgbcap = sz; }
        if (read_full(d->out_fd, rgb, sz)) break;
        pthread_mutex_lock(&d->lock);
        if (w != d->width || h != d->height) {
            free(d->frame);
            d->frame = malloc((size_t) w * h * 2);
            d->width = w; d->height = h;
        }
        for (size_t i = 0, p = 0; i < (size_t) w * h; i++, p += 3)
            d->frame[i] = (unsigned short) (((rgb[p] >> 3) << 11) | ((rgb[p + 1] >> 2) << 5) | (rgb[p + 2] >> 3));
        d->ready = 1;
        pthread_mutex_unlock(&d->lock);
    }
    free(rgb);
    return NULL;
}

static void decoder_close(Decoder *d) {
    if (d->in_fd >= 0) { close(d->in_fd); d->in_fd = -1; }
    if (d->pid > 0) {
        kill(d->pid, SIGTERM);
        while (waitpid(d->pid, NULL, 0) < 0 && errno == EINTR) {}
        d->pid = 0;
    }
    pthread_join(d->reader, NULL);
    if (d->out_fd >= 0) { close(d->out_fd); d->out_fd = -1; }
    free(d->frame);
    d->frame = NULL;
    pthread_mutex_destroy(&d->lock);
}

JNIEXPORT void JNICALL Java_com_bririrex_app_sdk_utils_video_VideoLib_nativeDecoderDestroy(JNIEnv *env, jobject thiz) {
    Decoder *d = get_decoder(env, thiz);
    if (d == NULL) return;
    decoder_close(d);
    pthread_mutex_lock(&dec_table_lock);
    d->used = 0;
    pthread_mutex_unlock(&dec_table_lock);
    (*env)->SetIntField(env, thiz, cdata_field(env, thiz), 0);
}

JNIEXPORT void JNICALL Java_com_bririrex_app_sdk_utils_video_VideoLib_nativeDecoderInit(JNIEnv *env, jobject thiz, jint codecType) {
    Java_com_bririrex_app_sdk_utils_video_VideoLib_nativeDecoderDestroy(env, thiz);
    int idx = -1;
    pthread_mutex_lock(&dec_table_lock);
    for (int i = 0; i < MAX_DECODERS; i++) if (!decoders[i].used) { idx = i; decoders[i].used = 1; break; }
    pthread_mutex_unlock(&dec_table_lock);
    if (idx < 0) return;
    Decoder *d = &decoders[idx];
    int sv[2], po[2];
    if (socketpair(AF_UNIX, SOCK_STREAM, 0, sv)) { d->used = 0; return; }
    if (pipe(po)) { close(sv[0]); close(sv[1]); d->used = 0; return; }
    fcntl(sv[0], F_SETFD, FD_CLOEXEC);
    fcntl(po[0], F_SETFD, FD_CLOEXEC);
    char *argv[] = {"ffmpeg", "-hide_banner", "-loglevel", "error", "-threads", "1", "-flags", "low_delay",
                    "-fflags", "nobuffer", "-probesize", "32", "-analyzeduration", "0", "-f", "h264",
                    "-i", "pipe:0", "-flush_packets", "1", "-f", "image2pipe", "-c:v", "ppm",
                    "-pix_fmt", "rgb24", "pipe:1", NULL};
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, sv[1], 0);
    posix_spawn_file_actions_adddup2(&fa, po[1], 1);
    posix_spawn_file_actions_addclose(&fa, sv[1]);
    posix_spawn_file_actions_addclose(&fa, po[1]);
    pid_t pid;
    int err = posix_spawnp(&pid, ffmpeg_path(), &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(sv[1]);
    close(po[1]);
    if (err) { close(sv[0]); close(po[0]); d->used = 0; return; }
    d->pid = pid; d->in_fd = sv[0]; d->out_fd = po[0];
    d->width = d->height = 0; d->frame = NULL; d->ready = 0; d->pts = 0;
    pthread_mutex_init(&d->lock, NULL);
    pthread_create(&d->reader, NULL, reader_main, d);
    (*env)->SetIntField(env, thiz, cdata_field(env, thiz), idx + 1);
}

JNIEXPORT void JNICALL Java_com_bririrex_app_sdk_utils_video_VideoLib_nalUnitsFromDirectBuffer
        (JNIEnv *env, jobject thiz, jobject bbuffer, jint r, jlong pts) {
    Decoder *d = get_decoder(env, thiz);
    unsigned char *buf = bbuffer ? (*env)->GetDirectBufferAddress(env, bbuffer) : NULL;
    if (d == NULL || buf == NULL || r <= 0 || d->in_fd < 0) return;
    size_t sent = 0;
    while (sent < (size_t) r) {
        ssize_t w = send(d->in_fd, buf + sent, r - sent, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return;
        sent += w;
    }
    pthread_mutex_lock(&d->lock);
    d->pts = pts;
    pthread_mutex_unlock(&d->lock);
}

/* copies the latest frame (RGB565) into pixel; returns its pts, or -1 */
JNIEXPORT jlong JNICALL Java_com_bririrex_app_sdk_utils_video_VideoLib_decodeFrameToDirectBuffer
        (JNIEnv *env, jobject thiz, jobject pixel) {
    Decoder *d = get_decoder(env, thiz);
    if (d == NULL || pixel == NULL) return -1;
    void *dst = (*env)->GetDirectBufferAddress(env, pixel);
    jlong cap = (*env)->GetDirectBufferCapacity(env, pixel);
    jlong ret = -1;
    pthread_mutex_lock(&d->lock);
    size_t sz = (size_t) d->width * d->height * 2;
    if (dst != NULL && d->frame != NULL && cap >= (jlong) sz) {
        memcpy(dst, d->frame, sz);
        d->ready = 0;
        ret = d->pts;
    }
    pthread_mutex_unlock(&d->lock);
    return ret;
}

#define DEC_GET(name, type, expr, dflt) \
JNIEXPORT type JNICALL Java_com_bririrex_app_sdk_utils_video_VideoLib_##name(JNIEnv *env, jobject thiz) { \
    Decoder *d = get_decoder(env, thiz); \
    if (d == NULL) return dflt; \
    pthread_mutex_lock(&d->lock); \
    type v = (expr); \
    pthread_mutex_unlock(&d->lock); \
    return v; \
}
DEC_GET(isFrameReady, jboolean, d->ready ? JNI_TRUE : JNI_FALSE, JNI_FALSE)
DEC_GET(getFrameWidth, jint, d->width, 0)
DEC_GET(getFrameHeight, jint, d->height, 0)
DEC_GET(getOutputByteSize, jint, d->width * d->height * 2, 0)
