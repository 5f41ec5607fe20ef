/*
 * STAND-IN for libxprint.so, the printer maker's driver library (not here): JNI for the native
 * methods of com.galvelor.sdk.PrinterNativeClass. It sends print jobs to the printer (on this
 * machine: stubs/printer/StandInPrinter.java) over TCP and reports the printer's state and the
 * job it is sending.
 *
 * Calls, as every print screen makes them (printing runs on a worker thread; printCancel comes
 * from the UI thread):
 *   startJob(printer ip, port, quality id, x dpi, y dpi, page count, copies, colour id)
 *       0 ok, -2 address does not parse, -3 no connection, -4 send failed, 1 cancelled
 *   startPage(bitmap, page index, paper size id, paper type id, paper width px, paper height px)
 *       0 ok, -1 null or unreadable bitmap, -4 send failed, -5 unsupported image,
 *       -6 out of memory, 1 cancelled
 *   printEnd()  0 when the printer confirmed the job, -4 otherwise
 *   printCancel()  the job's next call answers 1 (a call sending a page stops at once) and the
 *       job is dropped: the connection closes without the end record, so the printer keeps none
 *       of it. A cancel with no job open makes the next startJob answer 1.
 *   reportPrinterState(on) / getPrinterStateFromJNI() / closePrinterStateReport(): while the
 *       report is on, the state asks the printer of the last startJob (a new connection) with
 *       the XSL query frame of com.galvelor.sdk.xsl.XSLPackageData, UEL "@PJL ENTER LANGUAGE=XSL\r\n"
 *       "@PJL XQUERY START\r\n" "@PJL XQUERY DEVICE STATUS\r\n" "@PJL XQUERY CONSUMABLE INFO\r\n"
 *       "@PJL XQUERY END\r\n" UEL, and is the printer's "@PJL DEVICE STATUS=<status>,CODE=<code>\r\n"
 *       and its consumables as "@PJL CONSUMABLE STATUS=<ink type>,[C=<status>,PERCENT=<n>]...\r\n";
 *       when the printer does not answer, "@PJL DEVICE STATUS=PRINT|READY,CODE=0\r\n" from the
 *       job (PRINT while it is open). Then, once a job was started,
 *       "@PJL JOB STATUS=NORMAL|CANCEL|DONE,ID=<id>,NAME=<name>\r\n" and, once a page was sent,
 *       "@PJL PAGE STATUS=NORMAL|CANCEL|DONE,ID=<page index>,COPIES=<c>\r\n"; with the report off
 *       it is null.
 *
 * Print job framing (the same text is at the top of stubs/printer/StandInPrinter.java), one job
 * per TCP connection, UEL being ESC "%-12345X":
 *      UEL "@PJL JOB ID=<id>,QUALITY=<q>,XDPI=<x dpi>,YDPI=<y dpi>,PAGES=<n>,COPIES=<c>,COLOR=<colour id>,NAME=<name>\r\n"
 *      "@PJL ENTER LANGUAGE=XPRINT\r\n"
 *      per page: "@PJL PAGE INDEX=<i>,SIZE=<paper size id>,TYPE=<paper type id>,PAPERW=<px>,PAPERH=<px>,W=<w>,H=<h>\r\n"
 *                then w*h*3 bytes, RGB, rows from top to bottom
 *      end:      "@PJL EOJ ID=<id>\r\n" UEL
 *    After the end record, once the pages are written, the printer answers UEL "@PJL EOJ OK\r\n".
 *    A connection that closes before the end record is a cancelled job.
 *
 * The bitmap's pixels are read through its Java methods getWidth/getHeight/getPixels (no
 * libjnigraphics here), a band of rows at a time; transparent pixels are laid on white paper.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

/* UEL (ESC "%-12345X") as it is written in a printf format */
#define UEL_FMT "\x1b%%-12345X"
#define CONNECT_TIMEOUT_MS 10000
#define SEND_TIMEOUT_S 60
#define END_REPLY_TIMEOUT_MS 300000
#define BAND_PIXELS 262144
#define QUERY_REPLY_TIMEOUT_S 5

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* all below are guarded by lock */
static int job_fd = -1;        /* the open job's connection */
static int cancel_requested;   /* set by printCancel, taken by the job's next call */
static int report_on;
static int job_id;             /* last job started, 0 = none yet */
static const char *job_status = "NORMAL";
static int job_copies;
static int page_id;            /* last page sent, 0 = none yet */
static const char *page_status = "NORMAL";
static struct sockaddr_storage printer_addr; /* the last startJob's printer */
static socklen_t printer_addr_len;           /* 0 = none yet */

/* takes a pending cancel */
static int take_cancel(void) {
    pthread_mutex_lock(&lock);
    int c = cancel_requested;
    cancel_requested = 0;
    pthread_mutex_unlock(&lock);
    return c;
}

/* ends the job: closes its connection (without the end record the printer discards the job)
 * and forgets a cancel that came for it */
static void drop_job(const char *status) {
    pthread_mutex_lock(&lock);
    if (job_fd >= 0) {
        close(job_fd);
        job_fd = -1;
        job_status = status;
        if (page_id > 0) {
            page_status = status;
        }
    }
    cancel_requested = 0;
    pthread_mutex_unlock(&lock);
}

static int send_all(int fd, const void *data, size_t len) {
    const char *p = data;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) {
            continue;
        }
        if (n <= 0) {
            return -1;
        }
        p += n;
        len -= (size_t) n;
    }
    return 0;
}

/* connects within CONNECT_TIMEOUT_MS; returns the socket, -1 on failure, -2 when cancelled */
static int connect_printer(const struct sockaddr *addr, socklen_t addr_len) {
    int fd = socket(addr->sa_family, SOCK_STREAM, 0);
    if (fd < 0) {
        return -1;
    }
    int flags = fcntl(fd, F_GETFL, 0);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int rc = connect(fd, addr, addr_len);
    if (rc < 0 && errno != EINPROGRESS) {
        close(fd);
        return -1;
    }
    for (int waited = 0; rc < 0; waited += 100) {
        pthread_mutex_lock(&lock);
        int cancelled = cancel_requested;
        pthread_mutex_unlock(&lock);
        if (cancelled) {
            close(fd);
            return -2;
        }
        if (waited >= CONNECT_TIMEOUT_MS) {
            close(fd);
            return -1;
        }
        struct pollfd pfd = {fd, POLLOUT, 0};
        if (poll(&pfd, 1, 100) > 0) {
            int err = 0;
            socklen_t len = sizeof(err);
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
            if (err != 0) {
                close(fd);
                return -1;
            }
            rc = 0;
        }
    }
    fcntl(fd, F_SETFL, flags);
    struct timeval tv = {SEND_TIMEOUT_S, 0};
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
    return fd;
}

JNIEXPORT jint JNICALL
Java_com_galvelor_sdk_PrinterNativeClass_startJob(JNIEnv *env, jclass clazz, jstring ip, jint port,
                                                  jint quality, jint x_dpi, jint y_dpi, jint pages,
                                                  jint copies, jint colour) {
    (void) clazz;
    if (take_cancel()) {
        return 1;
    }
    drop_job("CANCEL"); /* a job left open by its caller */

    struct sockaddr_storage addr;
    socklen_t addr_len;
    memset(&addr, 0, sizeof(addr));
    const char *host = ip == NULL ? NULL : (*env)->GetStringUTFChars(env, ip, NULL);
    if (host == NULL) {
        return -2;
    }
    struct sockaddr_in *v4 = (struct sockaddr_in *) &addr;
    struct sockaddr_in6 *v6 = (struct sockaddr_in6 *) &addr;
    int parsed = 1;
    if (inet_pton(AF_INET, host, &v4->sin_addr) == 1) {
        v4->sin_family = AF_INET;
        v4->sin_port = htons((uint16_t) port);
        addr_len = sizeof(*v4);
    } else if (inet_pton(AF_INET6, host, &v6->sin6_addr) == 1) {
        v6->sin6_family = AF_INET6;
        v6->sin6_port = htons((uint16_t) port);
        addr_len = sizeof(*v6);
    } else {
        parsed = 0;
        addr_len = 0;
    }
    (*env)->ReleaseStringUTFChars(env, ip, host);
    if (!parsed || port <= 0 || port > 65535) {
        return -2;
    }
    pthread_mutex_lock(&lock);
    printer_addr = addr;
    printer_addr_len = addr_len;
    pthread_mutex_unlock(&lock);

    int fd = connect_printer((struct sockaddr *) &addr, addr_len);
    if (fd == -2) {
        take_cancel();
        return 1;
    }
    if (fd < 0) {
        take_cancel();
        return -3;
    }

    pthread_mutex_lock(&lock);
    job_fd = fd;
    int id = ++job_id;
    job_status = "NORMAL";
    job_copies = copies;
    page_id = 0;
    page_status = "NORMAL";
    pthread_mutex_unlock(&lock);

    char header[512];
    int len = snprintf(header, sizeof(header),
                       UEL_FMT "@PJL JOB ID=%d,QUALITY=%d,XDPI=%d,YDPI=%d,PAGES=%d,COPIES=%d,COLOR=%d,NAME=job%d\r\n"
                       "@PJL ENTER LANGUAGE=XPRINT\r\n",
                       id, quality, x_dpi, y_dpi, pages, copies, colour, id);
    int sent = send_all(fd, header, (size_t) len);
    if (take_cancel()) {
        drop_job("CANCEL");
        return 1;
    }
    if (sent < 0) {
        drop_job("CANCEL");
        return -4;
    }
    return 0;
}

/* ARGB (not premultiplied) laid on white paper, to RGB */
static void to_rgb(const jint *argb, unsigned char *rgb, int count) {
    for (int i = 0; i < count; i++) {
        unsigned int c = (unsigned int) argb[i];
        unsigned int a = c >> 24;
        for (int k = 0; k < 3; k++) {
            unsigned int v = (c >> (16 - 8 * k)) & 0xff;
            rgb[i * 3 + k] = (unsigned char) ((v * a + 255 * (255 - a) + 127) / 255);
        }
    }
}

JNIEXPORT jint JNICALL
Java_com_galvelor_sdk_PrinterNativeClass_startPage(JNIEnv *env, jclass clazz, jobject bitmap, jint index,
                                                   jint paper_size, jint paper_type, jint paper_width,
                                                   jint paper_height) {
    (void) clazz;
    if (take_cancel()) {
        drop_job("CANCEL");
        return 1;
    }
    pthread_mutex_lock(&lock);
    int fd = job_fd;
    pthread_mutex_unlock(&lock);
    if (fd < 0) {
        return -4;
    }
    if (bitmap == NULL) {
        drop_job("CANCEL");
        return -1;
    }

    jclass bitmap_class = (*env)->GetObjectClass(env, bitmap);
    jmethodID get_width = (*env)->GetMethodID(env, bitmap_class, "getWidth", "()I");
    jmethodID get_height = (*env)->GetMethodID(env, bitmap_class, "getHeight", "()I");
    jmethodID is_recycled = (*env)->GetMethodID(env, bitmap_class, "isRecycled", "()Z");
    jmethodID get_pixels = (*env)->GetMethodID(env, bitmap_class, "getPixels", "([IIIIIII)V");
    if (get_width == NULL || get_height == NULL || is_recycled == NULL || get_pixels == NULL) {
        (*env)->ExceptionClear(env);
        drop_job("CANCEL");
        return -1;
    }
    jboolean recycled = (*env)->CallBooleanMethod(env, bitmap, is_recycled);
    jint w = (*env)->CallIntMethod(env, bitmap, get_width);
    jint h = (*env)->CallIntMethod(env, bitmap, get_height);
    if ((*env)->ExceptionCheck(env) || recycled || w <= 0 || h <= 0) {
        (*env)->ExceptionClear(env);
        drop_job("CANCEL");
        return -1;
    }

    int band = BAND_PIXELS / w > 0 ? BAND_PIXELS / w : 1;
    if (band > h) {
        band = h;
    }
    jintArray pixels = (*env)->NewIntArray(env, (jsize) band * w);
    jint *argb = malloc((size_t) band * w * sizeof(jint));
    unsigned char *rgb = malloc((size_t) band * w * 3);
    if (pixels == NULL || argb == NULL || rgb == NULL) {
        (*env)->ExceptionClear(env);
        free(argb);
        free(rgb);
        drop_job("CANCEL");
        return -6;
    }

    char header[256];
    int len = snprintf(header, sizeof(header),
                       "@PJL PAGE INDEX=%d,SIZE=%d,TYPE=%d,PAPERW=%d,PAPERH=%d,W=%d,H=%d\r\n",
                       index, paper_size, paper_type, paper_width, paper_height, w, h);
    int result = send_all(fd, header, (size_t) len) < 0 ? -4 : 0;
    for (int y = 0; result == 0 && y < h; y += band) {
        int rows = h - y < band ? h - y : band;
        (*env)->CallVoidMethod(env, bitmap, get_pixels, pixels, 0, w, 0, y, w, rows);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            result = -5;
            break;
        }
        (*env)->GetIntArrayRegion(env, pixels, 0, rows * w, argb);
        to_rgb(argb, rgb, rows * w);
        pthread_mutex_lock(&lock);
        int cancelled = cancel_requested;
        pthread_mutex_unlock(&lock);
        if (cancelled || send_all(fd, rgb, (size_t) rows * w * 3) < 0) {
            result = -4;
        }
    }
    free(argb);
    free(rgb);
    (*env)->DeleteLocalRef(env, pixels);

    /* a cancel that came while sending (it also breaks a blocked send) wins over the error */
    if (take_cancel()) {
        drop_job("CANCEL");
        return 1;
    }
    if (result != 0) {
        drop_job("CANCEL");
        return result;
    }
    pthread_mutex_lock(&lock);
    page_id = index;
    page_status = "NORMAL";
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_galvelor_sdk_PrinterNativeClass_printEnd(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    pthread_mutex_lock(&lock);
    int fd = job_fd;
    int id = job_id;
    pthread_mutex_unlock(&lock);
    if (take_cancel() || fd < 0) {
        drop_job("CANCEL");
        return -4;
    }
    char end[64];
    int len = snprintf(end, sizeof(end), "@PJL EOJ ID=%d\r\n" UEL_FMT, id);
    if (send_all(fd, end, (size_t) len) < 0) {
        drop_job("CANCEL");
        return -4;
    }
    /* the printer confirms once it has the whole job */
    char reply[128];
    size_t got = 0;
    int waited = 0;
    while (got < sizeof(reply) - 1 && waited < END_REPLY_TIMEOUT_MS) {
        struct pollfd pfd = {fd, POLLIN, 0};
        int r = poll(&pfd, 1, 200);
        if (r < 0 && errno == EINTR) {
            continue;
        }
        if (r <= 0) {
            waited += 200;
            continue;
        }
        ssize_t n = recv(fd, reply + got, sizeof(reply) - 1 - got, 0);
        if (n <= 0) {
            break;
        }
        got += (size_t) n;
        reply[got] = '\0';
        if (strstr(reply, "@PJL EOJ OK\r\n") != NULL) {
            drop_job("DONE");
            return 0;
        }
    }
    drop_job("CANCEL");
    return -4;
}

JNIEXPORT void JNICALL
Java_com_galvelor_sdk_PrinterNativeClass_printCancel(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    pthread_mutex_lock(&lock);
    cancel_requested = 1;
    if (job_fd >= 0) {
        /* breaks a send blocked in the worker thread; the worker closes the socket */
        shutdown(job_fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_galvelor_sdk_PrinterNativeClass_reportPrinterState(JNIEnv *env, jclass clazz, jboolean on) {
    (void) env;
    (void) clazz;
    pthread_mutex_lock(&lock);
    report_on = on ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_galvelor_sdk_PrinterNativeClass_closePrinterStateReport(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    pthread_mutex_lock(&lock);
    report_on = 0;
    pthread_mutex_unlock(&lock);
}

/* asks the printer of the last startJob for its device status and consumables; 0 and its reply,
 * read until it closes, when it answered */
static int query_printer(char *reply, size_t size) {
    static const char query[] = "\x1b%-12345X@PJL ENTER LANGUAGE=XSL\r\n@PJL XQUERY START\r\n"
                                "@PJL XQUERY DEVICE STATUS\r\n@PJL XQUERY CONSUMABLE INFO\r\n"
                                "@PJL XQUERY END\r\n\x1b%-12345X";
    pthread_mutex_lock(&lock);
    struct sockaddr_storage addr = printer_addr;
    socklen_t addr_len = printer_addr_len;
    pthread_mutex_unlock(&lock);
    int fd = addr_len == 0 ? -1 : connect_printer((struct sockaddr *) &addr, addr_len);
    if (fd < 0) {
        return -1;
    }
    struct timeval tv = {QUERY_REPLY_TIMEOUT_S, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
    size_t got = 0;
    ssize_t n = send_all(fd, query, sizeof(query) - 1) == 0 ? 1 : -1;
    while (n > 0 && got < size - 1) {
        n = recv(fd, reply + got, size - 1 - got, 0);
        got += n > 0 ? (size_t) n : 0;
    }
    close(fd);
    reply[got] = '\0';
    /* the reply is whole once the printer closes (n == 0) */
    return n == 0 && strstr(reply, "@PJL XQUERY OK\r\n") != NULL ? 0 : -1;
}

JNIEXPORT jstring JNICALL
Java_com_galvelor_sdk_PrinterNativeClass_getPrinterStateFromJNI(JNIEnv *env, jclass clazz) {
    (void) clazz;
    pthread_mutex_lock(&lock);
    int on = report_on;
    pthread_mutex_unlock(&lock);
    if (!on) {
        return NULL;
    }
    char reply[1024];
    int answered = query_printer(reply, sizeof(reply)) == 0;
    char *device = answered ? strstr(reply, "@PJL DEVICE STATUS=") : NULL;
    char *inks = answered ? strstr(reply, "@PJL CONSUMABLE INFO=") : NULL;
    char state[2048];
    pthread_mutex_lock(&lock);
    int len = device != NULL
              ? snprintf(state, sizeof(state), "%.*s\r\n", (int) strcspn(device, "\r\n"), device)
              : snprintf(state, sizeof(state), "@PJL DEVICE STATUS=%s,CODE=0\r\n", job_fd >= 0 ? "PRINT" : "READY");
    if (inks != NULL) {
        inks += strlen("@PJL CONSUMABLE INFO=");
        len += snprintf(state + len, sizeof(state) - len, "@PJL CONSUMABLE STATUS=%.*s\r\n",
                        (int) strcspn(inks, "\r\n"), inks);
    }
    if (job_id > 0) {
        len += snprintf(state + len, sizeof(state) - len, "@PJL JOB STATUS=%s,ID=%d,NAME=job%d\r\n",
                        job_status, job_id, job_id);
    }
    if (job_id > 0 && page_id > 0) {
        snprintf(state + len, sizeof(state) - len, "@PJL PAGE STATUS=%s,ID=%d,COPIES=%d\r\n",
                 page_status, page_id, job_copies);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, state);
}
