/*
 * Stand-in for the app's native engine library "stockfish" (libstockfish.so): a JNI bridge to
 * Debian's stockfish program (/usr/games/stockfish), which it runs with pipes and talks UCI to.
 * It serves the natives of StockFishEngineThread and calls back its receiveEngineOutput(String):
 * one call per output line, except that the "info ... multipv k ..." lines printed together for
 * one search depth come as one string joined by "\n", multipv 1 first (UCI_Fragment splits it).
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libstockfish.so stockfish.c -lpthread
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

#define ENGINE "/usr/games/stockfish"

extern char **environ;

struct text { char *s; size_t len, cap; };

/* One running program per StockFishEngineThread object. */
struct engine {
    struct engine *next;
    JavaVM *vm;
    jobject obj;
    jmethodID receive;
    pid_t pid;
    int in, out;
    pthread_t reader;
};

static struct engine *engines;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct engine *find(JNIEnv *env, jobject obj, int unlink) {
    pthread_mutex_lock(&lock);
    struct engine **p = &engines;
    while (*p && !(*env)->IsSameObject(env, (*p)->obj, obj))
        p = &(*p)->next;
    struct engine *e = *p;
    if (e && unlink)
        *p = e->next;
    pthread_mutex_unlock(&lock);
    return e;
}

static void append(struct text *t, const char *s, size_t n) {
    if (t->len + n + 1 > t->cap) {
        t->cap = (t->len + n + 1) * 2;
        t->s = realloc(t->s, t->cap);
    }
    memcpy(t->s + t->len, s, n);
    t->len += n;
    t->s[t->len] = 0;
}

static void deliver(JNIEnv *env, struct engine *e, struct text *t) {
    jstring s = (*env)->NewStringUTF(env, t->s);
    if (s) {
        (*env)->CallVoidMethod(env, e->obj, e->receive, s);
        (*env)->DeleteLocalRef(env, s);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    t->len = 0;
}

/* Multipv lines are gathered: a "multipv 1" line starts a new group, and any other line, or a
 * pause in the output, ends it. Stockfish prints all lines of a depth at once, 1 first. */
static void line(JNIEnv *env, struct engine *e, struct text *group, struct text *l) {
    if (strstr(l->s, " multipv ")) {
        if (group->len && strstr(l->s, " multipv 1 "))
            deliver(env, e, group);
        if (group->len)
            append(group, "\n", 1);
        append(group, l->s, l->len);
        l->len = 0;
    } else {
        if (group->len)
            deliver(env, e, group);
        deliver(env, e, l);
    }
}

static void *read_output(void *arg) {
    struct engine *e = arg;
    JNIEnv *env;
    struct text l = {0}, group = {0};
    char buf[4096];
    struct pollfd p = { e->out, POLLIN, 0 };
    (*e->vm)->AttachCurrentThreadAsDaemon(e->vm, (void **) &env, NULL);
    append(&l, "", 0);
    append(&group, "", 0);
    for (;;) {
        if (group.len && l.len == 0 && poll(&p, 1, 20) == 0)
            deliver(env, e, &group);
        ssize_t n = read(e->out, buf, sizeof buf);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            break;
        for (ssize_t i = 0; i < n; i++) {
            char *nl = memchr(buf + i, '\n', n - i);
            size_t end = nl ? (size_t) (nl - buf) : (size_t) n;
            append(&l, buf + i, end - i);
            if (nl) {
                if (l.len && l.s[l.len - 1] == '\r')
                    l.s[--l.len] = 0;
                line(env, e, &group, &l);
            }
            i = end;
        }
    }
    if (group.len)
        deliver(env, e, &group);
    free(l.s);
    free(group.s);
    (*e->vm)->DetachCurrentThread(e->vm);
    return NULL;
}

/* A host process that ends without quitting its engines (an activity never destroyed) ends and
 * reaps their programs as it exits, so none outlives it. */
static void reap(void) {
    if (pthread_mutex_trylock(&lock))
        return;
    for (struct engine *e = engines; e; e = e->next) {
        kill(e->pid, SIGKILL);
        waitpid(e->pid, NULL, 0);
    }
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    atexit(reap);
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL
Java_com_elnodor_craft_beautifulchess_StockFishEngineThread_startStockfish(JNIEnv *env, jobject obj) {
    int to[2], from[2];
    char *argv[] = { ENGINE, NULL };
    posix_spawn_file_actions_t fa;
    struct engine *e = calloc(1, sizeof *e);

    (*env)->GetJavaVM(env, &e->vm);
    e->receive = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj),
            "receiveEngineOutput", "(Ljava/lang/String;)V");
    if (!e->receive || pipe2(to, O_CLOEXEC) || pipe2(from, O_CLOEXEC)) {
        free(e);
        return;
    }
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, to[0], 0);
    posix_spawn_file_actions_adddup2(&fa, from[1], 1);
    int err = posix_spawn(&e->pid, ENGINE, &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(to[0]);
    close(from[1]);
    if (err) {
        close(to[1]);
        close(from[0]);
        free(e);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                "cannot start " ENGINE " (Debian package stockfish)");
        return;
    }
    e->in = to[1];
    e->out = from[0];
    e->obj = (*env)->NewGlobalRef(env, obj);
    pthread_create(&e->reader, NULL, read_output, e);
    pthread_mutex_lock(&lock);
    e->next = engines;
    engines = e;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_elnodor_craft_beautifulchess_StockFishEngineThread_updateEngine(JNIEnv *env, jobject obj,
        jstring input) {
    struct engine *e = find(env, obj, 0);
    if (!e || !input)
        return;
    const char *s = (*env)->GetStringUTFChars(env, input, NULL);
    struct text t = {0};
    append(&t, s, strlen(s));
    append(&t, "\n", 1);
    (*env)->ReleaseStringUTFChars(env, input, s);
    for (size_t done = 0; done < t.len; ) {
        ssize_t n = write(e->in, t.s + done, t.len - done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            break;
        done += n;
    }
    free(t.s);
}

JNIEXPORT void JNICALL
Java_com_elnodor_craft_beautifulchess_StockFishEngineThread_quitStockfish(JNIEnv *env, jobject obj) {
    struct engine *e = find(env, obj, 1);
    int status, ended = 0;
    if (!e)
        return;
    if (write(e->in, "quit\n", 5) < 0) { /* the program has already ended */ }
    close(e->in);
    for (int i = 0; i < 100 && !ended; i++)
        if (!(ended = waitpid(e->pid, &status, WNOHANG) != 0))
            usleep(10000);
    if (!ended) {
        kill(e->pid, SIGKILL);
        waitpid(e->pid, &status, 0);
    }
    pthread_join(e->reader, NULL);
    close(e->out);
    (*env)->DeleteGlobalRef(env, e->obj);
    free(e);
}
