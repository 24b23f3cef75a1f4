/*
 * Stand-in for the app's native RAR library (libndk_comicscreen_nt.so), which the first commit
 * lacks; it hands the work to Debian's libarchive.
 *
 * What the callers in app.rar expect of a FileHeaderN:
 *  - hdOffset is a byte offset in the archive: where reading this entry's headers begins, which
 *    is 0 for the first entry (signature and main header included) and the end of the previous
 *    entry's data for the others.
 *  - hdSize is the size of that header area, and packSize the size of the packed data after it,
 *    so hdOffset + hdSize + packSize is the next entry's hdOffset. The cached archives copy
 *    exactly that range before extracting and walk the headers with it.
 *  - solid is the main header's solid flag, left off for the first entry, which needs no earlier
 *    data, except in nGetInitHeader, which reports the archive's flag. The quick-open and
 *    recovery offsets are always 0, so callers walk the headers instead.
 *  - endArc is set when the archive ends right after the entry.
 * Handles carry no state: every call opens the archive by its path again.
 */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Return codes of the F and S calls: the unrar codes that RarArchive tests, and one of its own. */
#define ERAR_NO_MEMORY 11
#define ERAR_BAD_DATA 12
#define ERAR_EOPEN 15
#define ERAR_ECREATE 16
#define NOT_FOUND 101 /* no such entry (at that offset): RarArchive then retries by name */

static int last_rar5; /* whether the archive opened last is RAR 5 */

typedef struct {
    struct archive *a;
    struct archive_entry *e;
    const char *path;
    int status; /* result of the last archive_read_next_header */
    int index;  /* index of the current entry */
    int solid;  /* main header's solid flag, read with the first entry */
    jlong offset; /* where the current entry's header area begins */
    jlong data;   /* where its packed data begins */
} rar_t;

static uint64_t vint(const unsigned char *b, size_t n, size_t *p)
{
    uint64_t v = 0;
    for (int shift = 0; *p < n && shift < 64; shift += 7) {
        unsigned char c = b[(*p)++];
        v |= (uint64_t)(c & 0x7f) << shift;
        if (!(c & 0x80))
            break;
    }
    return v;
}

static const char *entry_name(struct archive_entry *e)
{
    const char *name = archive_entry_pathname_utf8(e);
    return name ? name : "";
}

/* libarchive does not report the solid flag, so it is read from the main header. */
static int main_header_solid(const char *path, int rar5)
{
    unsigned char b[64];
    FILE *f = fopen(path, "rb");
    size_t n = f ? fread(b, 1, sizeof b, f) : 0, p = 12; /* RAR 5: after signature and CRC */
    if (f)
        fclose(f);
    if (!rar5)
        return n >= 12 && b[9] == 0x73 && (b[10] & 0x08);
    vint(b, n, &p); /* header size */
    if (vint(b, n, &p) != 1) /* header type: main */
        return 0;
    uint64_t flags = vint(b, n, &p);
    if (flags & 1) /* extra area size */
        vint(b, n, &p);
    if (flags & 2) /* data size */
        vint(b, n, &p);
    return p < n && (vint(b, n, &p) & 4);
}

static int rar_open(rar_t *r, const char *path, const char *password)
{
    memset(r, 0, sizeof *r);
    r->path = path;
    r->index = -1;
    r->a = archive_read_new();
    archive_read_support_format_rar(r->a);
    archive_read_support_format_rar5(r->a);
    if (password && *password)
        archive_read_add_passphrase(r->a, password);
    if (archive_read_open_filename(r->a, path, 10240) == ARCHIVE_OK)
        return 1;
    archive_read_free(r->a);
    return 0;
}

/* Moves to the next entry; returns 0 at the end of the archive or on an error. */
static int rar_next(rar_t *r)
{
    r->status = archive_read_next_header(r->a, &r->e);
    if (r->status != ARCHIVE_OK && r->status != ARCHIVE_WARN)
        return 0;
    if (++r->index == 0) {
        last_rar5 = archive_format(r->a) == ARCHIVE_FORMAT_RAR_V5;
        r->solid = main_header_solid(r->path, last_rar5);
    }
    r->offset = archive_read_header_position(r->a);
    r->data = archive_filter_bytes(r->a, 0);
    return 1;
}

static jobject new_header(JNIEnv *env, const char *name, jlong offset, jlong hd_size, jlong pack,
                          jboolean encrypted, jboolean solid, jboolean directory, jboolean end_arc)
{
    jclass cls = (*env)->FindClass(env, "com/veltazo/compression/ndkrar/FileHeaderN");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;JJJJJZZZZ)V");
    jstring jname = (*env)->NewStringUTF(env, name);
    jobject header = (*env)->NewObject(env, cls, init, jname, offset, hd_size, pack, (jlong)0,
                                       (jlong)0, encrypted, solid, directory, end_arc);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, cls);
    return header;
}

/* Builds the current entry's header, then moves to the next entry to learn its packed size. */
static jobject take_header(JNIEnv *env, rar_t *r, jboolean solid)
{
    char *name = strdup(entry_name(r->e));
    jboolean encrypted = archive_entry_is_encrypted(r->e) != 0;
    jboolean directory = archive_entry_filetype(r->e) == AE_IFDIR;
    jlong offset = r->offset, data = r->data, pack = 0;
    if (archive_read_data_skip(r->a) == ARCHIVE_OK)
        pack = archive_filter_bytes(r->a, 0) - data;
    rar_next(r);
    jobject header = new_header(env, name ? name : "", offset, data - offset, pack, encrypted,
                                solid, directory, (jboolean)(r->status == ARCHIVE_EOF));
    free(name);
    return header;
}

/*
 * Size of the file header block at offset, from its first bytes, or 0 when none starts there.
 * The cached archives ask for a header before all of it is copied, and copy the rest when this
 * says it is longer.
 */
static jlong file_header_size(const char *path, jlong offset, int rar5)
{
    unsigned char b[16];
    size_t n = 0, p = 4; /* RAR 5: after the header CRC */
    FILE *f = fopen(path, "rb");
    if (f && fseeko(f, offset, SEEK_SET) == 0)
        n = fread(b, 1, sizeof b, f);
    if (f)
        fclose(f);
    if (!rar5)
        return n >= 7 && b[2] == 0x74 ? b[5] | b[6] << 8 : 0;
    uint64_t size = vint(b, n, &p);
    size_t start = p;
    return p < n && vint(b, n, &p) == 2 ? (jlong)(start + size) : 0;
}

/* Reads the current entry's data into a malloc'd buffer. */
static int read_data(struct archive *a, unsigned char **buf, size_t *len)
{
    size_t cap = 65536;
    *len = 0;
    *buf = malloc(cap);
    for (;;) {
        if (!*buf)
            return ERAR_NO_MEMORY;
        la_ssize_t n = archive_read_data(a, *buf + *len, cap - *len);
        if (n < 0) {
            free(*buf);
            return ERAR_BAD_DATA;
        }
        if (n == 0)
            return 0;
        *len += n;
        if (*len == cap) {
            unsigned char *grown = realloc(*buf, cap *= 2);
            if (!grown)
                free(*buf);
            *buf = grown;
        }
    }
}

/*
 * Reads the data of the entry called name into *buf. With offset >= 0 the entry's header area
 * must also hold offset; with -1 the name alone picks it, as the solid calls need.
 */
static int extract(JNIEnv *env, jstring jpath, jstring jpassword, jstring jname, jlong offset,
                   unsigned char **buf, size_t *len)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    const char *password = jpassword ? (*env)->GetStringUTFChars(env, jpassword, NULL) : NULL;
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int result = ERAR_EOPEN;
    rar_t r;
    if (rar_open(&r, path, password)) {
        result = NOT_FOUND;
        while (rar_next(&r)) {
            if (strcmp(entry_name(r.e), name) == 0
                && (offset < 0 || (r.offset <= offset && offset < r.data))) {
                result = read_data(r.a, buf, len);
                break;
            }
        }
        archive_read_free(r.a);
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (password)
        (*env)->ReleaseStringUTFChars(env, jpassword, password);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return result;
}

static jbyteArray extract_bytes(JNIEnv *env, jstring jpath, jstring jpassword, jstring jname,
                                jlong offset)
{
    unsigned char *buf;
    size_t len;
    if (extract(env, jpath, jpassword, jname, offset, &buf, &len) != 0)
        return NULL;
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)len);
    if (bytes)
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)buf);
    free(buf);
    return bytes;
}

static jint extract_file(JNIEnv *env, jstring jpath, jstring jpassword, jstring jname,
                         jlong offset, jstring joutput)
{
    unsigned char *buf;
    size_t len;
    int result = extract(env, jpath, jpassword, jname, offset, &buf, &len);
    if (result != 0)
        return result;
    const char *output = (*env)->GetStringUTFChars(env, joutput, NULL);
    FILE *f = fopen(output, "wb");
    if (!f) {
        result = ERAR_ECREATE;
    } else {
        int written = fwrite(buf, 1, len, f) == len;
        if (fclose(f) != 0 || !written) {
            remove(output);
            result = ERAR_ECREATE;
        }
    }
    (*env)->ReleaseStringUTFChars(env, joutput, output);
    free(buf);
    return result;
}

/*
 * Finds the entry whose header area holds offset, or the first entry when offset is -1. When
 * libarchive fails on the header that starts at offset, a nameless header gives the size that
 * its first bytes declare, so the caller can copy the rest and ask again.
 */
static jobject find_header(JNIEnv *env, jstring jpath, jlong offset)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    jobject header = NULL;
    jlong next = 0; /* where the header area after the last skipped entry begins */
    rar_t r;
    if (rar_open(&r, path, NULL)) {
        while (!header && rar_next(&r)) {
            if (offset < 0)
                header = take_header(env, &r, (jboolean)r.solid);
            else if (r.offset <= offset && offset < r.data)
                header = take_header(env, &r, (jboolean)(r.solid && r.index > 0));
            else if (archive_read_data_skip(r.a) == ARCHIVE_OK)
                next = archive_filter_bytes(r.a, 0);
        }
        jlong size = next > 0 && next == offset && !header && r.status != ARCHIVE_EOF
                         ? file_header_size(path, offset, last_rar5) : 0;
        if (size > 0)
            header = new_header(env, "", offset, size, 0, 0, 0, 0, 0);
        archive_read_free(r.a);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return header;
}

JNIEXPORT jlong JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nCloseFileHeader(
    JNIEnv *env, jclass cls, jlong handle)
{
    return 0;
}

/* Arguments as RarArchive passes them: path, handle, password, entry name, entry offset. */
JNIEXPORT jbyteArray JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nExtractHeaderB(
    JNIEnv *env, jclass cls, jstring path, jlong handle, jstring password, jstring name,
    jlong offset)
{
    return extract_bytes(env, path, password, name, offset);
}

JNIEXPORT jint JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nExtractHeaderF(
    JNIEnv *env, jclass cls, jstring path, jlong handle, jstring password, jstring name,
    jlong offset, jstring output)
{
    return extract_file(env, path, password, name, offset, output);
}

/* Tests the entry: reads its data and drops it. */
JNIEXPORT jint JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nExtractHeaderS(
    JNIEnv *env, jclass cls, jstring path, jlong handle, jstring password, jstring name,
    jlong offset)
{
    unsigned char *buf;
    size_t len;
    int result = extract(env, path, password, name, offset, &buf, &len);
    if (result == 0)
        free(buf);
    return result;
}

/* Arguments: path, password, entry name. */
JNIEXPORT jbyteArray JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nExtractSolidB(
    JNIEnv *env, jclass cls, jstring path, jstring password, jstring name)
{
    return extract_bytes(env, path, password, name, -1);
}

/* Arguments: path, password, entry name, output path. */
JNIEXPORT jint JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nExtractSolidF(
    JNIEnv *env, jclass cls, jstring path, jstring password, jstring name, jstring output)
{
    return extract_file(env, path, password, name, -1, output);
}

/* Lists every entry; only a listing that reaches the end of the archive marks its last entry. */
JNIEXPORT jobject JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nGetFileHeaders(
    JNIEnv *env, jclass cls, jstring jpath)
{
    jclass list_cls = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, list_cls,
                                     (*env)->GetMethodID(env, list_cls, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, list_cls, "add", "(Ljava/lang/Object;)Z");
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    rar_t r;
    if (rar_open(&r, path, NULL)) {
        rar_next(&r);
        while (r.status == ARCHIVE_OK || r.status == ARCHIVE_WARN) {
            jobject header = take_header(env, &r, (jboolean)(r.solid && r.index > 0));
            (*env)->CallBooleanMethod(env, list, add, header);
            if ((*env)->ExceptionCheck(env))
                break;
            (*env)->DeleteLocalRef(env, header);
        }
        archive_read_free(r.a);
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return list;
}

/* The first entry, carrying the archive's solid flag; null when there is none. */
JNIEXPORT jobject JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nGetInitHeader(
    JNIEnv *env, jclass cls, jstring path)
{
    return find_header(env, path, -1);
}

/* Arguments: path, handle, byte offset; the header whose area holds offset, or null. */
JNIEXPORT jobject JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nGetSingleHeader(
    JNIEnv *env, jclass cls, jstring path, jlong handle, jlong offset)
{
    return offset < 0 ? NULL : find_header(env, path, offset);
}

JNIEXPORT jstring JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nGetVersion(
    JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, archive_version_string());
}

JNIEXPORT jboolean JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nIsFormatRar50(
    JNIEnv *env, jclass cls)
{
    return (jboolean)last_rar5;
}

/* Returns 1 when the archive opens and 0 otherwise. */
JNIEXPORT jlong JNICALL Java_com_veltazo_comicscreen_NdkStaticUtil_nOpenFileHeader(
    JNIEnv *env, jclass cls, jstring jpath)
{
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    rar_t r;
    jlong handle = rar_open(&r, path, NULL);
    if (handle)
        archive_read_free(r.a);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return handle;
}
