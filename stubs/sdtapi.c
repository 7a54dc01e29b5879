/*
 * Stand-in for the vendor's libsdtapi and its ID-card reader. The card is the folder $SDTAPI_CARD:
 * files ch (text), ph (photo), fp (fingerprints), app (new address); no ch, no card.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

#define SDT(name, ...) JNIEXPORT jint JNICALL Java_com_dalvidor_DalviDorEngine_SDT_1##name(JNIEnv *e, jobject o, __VA_ARGS__)
#define OPEN if (port < 0 || port != openPort) return 0x01;
#define SELECTED OPEN if (card != 2) return 0x41;

static const jbyte samId[16] = {5, 1, 32, 38, 18, 22, 0, 0, 0, 1, 18, 52, 86, 120, 7, 9};
static jint openPort = -1, serial, baud = 115200, card; /* card: 0 none, 1 found, 2 selected */

static char *path(const char *file) {
    static char p[4096];
    const char *dir = getenv("SDTAPI_CARD");
    snprintf(p, sizeof p, "%s/%s", dir ? dir : ".", file);
    return p;
}

/* The card's file (64 KiB at most), or NULL when it isn't there. */
static char *load(const char *file, jint *len) {
    static char data[1 << 16];
    FILE *f = fopen(path(file), "rb");
    if (!f) return NULL;
    *len = fread(data, 1, sizeof data, f);
    fclose(f);
    return data;
}

/* Copies the card's file into buf, its length into len[0]; no file gives 0 bytes. */
static void give(JNIEnv *e, const char *file, jbyteArray buf, jintArray len) {
    jint n = 0;
    char *data = load(file, &n);
    if (n > (*e)->GetArrayLength(e, buf)) n = (*e)->GetArrayLength(e, buf);
    (*e)->SetByteArrayRegion(e, buf, 0, n, (jbyte *) data);
    (*e)->SetIntArrayRegion(e, len, 0, 1, &n);
}

/* Writes the card's file to the file named name, its length into len[0]. */
static int save(JNIEnv *e, const char *file, jstring name, jintArray len) {
    jint n = 0;
    char *data = load(file, &n);
    const char *to = (*e)->GetStringUTFChars(e, name, NULL);
    FILE *f = fopen(to, "wb");
    (*e)->ReleaseStringUTFChars(e, name, to);
    (*e)->SetIntArrayRegion(e, len, 0, 1, &n);
    if (f) fwrite(data, 1, n, f);
    return f && !fclose(f);
}

SDT(GetCOMBaud, jint port, jintArray rate) {
    OPEN
    (*e)->SetIntArrayRegion(e, rate, 0, 1, &baud);
    return 0x90;
}

SDT(SetCOMBaud, jint port, jint current, jint rate) {
    OPEN
    if (current != baud) return 0x01;
    baud = rate;
    return 0x90;
}

SDT(OpenPort, jint port) {
    if (port < 0) return 0x01;
    openPort = port;
    serial = card = 0;
    return 0x90;
}

/* Opens the device file named by the bytes; its descriptor is the open port. */
SDT(OpenPort_1Serial, jbyteArray name) {
    jbyte p[4096] = {0};
    jsize n = (*e)->GetArrayLength(e, name);
    (*e)->GetByteArrayRegion(e, name, 0, n < 4095 ? n : 4095, p);
    int fd = open((char *) p, O_RDWR);
    if (fd >= 0) {
        openPort = fd;
        serial = 1;
        card = 0;
    }
    return fd;
}

SDT(ClosePort, jint port) {
    OPEN
    if (serial) close(port);
    openPort = -1;
    serial = card = 0;
    return 0x90;
}

SDT(ResetSAM, jint port, jint iIfOpen) {
    OPEN
    card = 0;
    return 0x90;
}

SDT(SetMaxRFByte, jint port, jint bytes, jint iIfOpen) {
    OPEN
    return 0x90;
}

SDT(GetSAMStatus, jint port, jint iIfOpen) {
    OPEN
    return 0x90;
}

SDT(GetSAMID, jint port, jbyteArray id, jint iIfOpen) {
    OPEN
    (*e)->SetByteArrayRegion(e, id, 0, 16, samId);
    return 0x90;
}

SDT(GetSAMIDToStr, jint port, jbyteArray id, jint iIfOpen) {
    OPEN
    char s[33];
    for (int i = 0; i < 16; i++) sprintf(s + 2 * i, "%02x", samId[i]);
    (*e)->SetByteArrayRegion(e, id, 0, 33, (jbyte *) s);
    return 0x90;
}

SDT(StartFindIDCard, jint port, jbyteArray iin, jint iIfOpen) {
    OPEN
    card = access(path("ch"), F_OK) == 0;
    return card ? 0x9f : 0x80;
}

SDT(SelectIDCard, jint port, jbyteArray sn, jint iIfOpen) {
    OPEN
    if (!card) return 0x81;
    card = 2;
    return 0x90;
}

SDT(ReadBaseMsg, jint port, jbyteArray ch, jintArray chLen, jbyteArray ph, jintArray phLen, jint iIfOpen) {
    SELECTED
    give(e, "ch", ch, chLen);
    give(e, "ph", ph, phLen);
    return 0x90;
}

SDT(ReadBaseMsgToFile, jint port, jstring ch, jintArray chLen, jstring ph, jintArray phLen, jint iIfOpen) {
    SELECTED
    return save(e, "ch", ch, chLen) & save(e, "ph", ph, phLen) ? 0x90 : 0x41;
}

SDT(ReadBaseFPMsg, jint port, jbyteArray ch, jintArray chLen, jbyteArray ph, jintArray phLen, jbyteArray fp,
        jintArray fpLen, jint iIfOpen) {
    SELECTED
    give(e, "ch", ch, chLen);
    give(e, "ph", ph, phLen);
    give(e, "fp", fp, fpLen);
    return 0x90;
}

SDT(ReadBaseFPMsgToFile, jint port, jstring ch, jintArray chLen, jstring ph, jintArray phLen, jstring fp,
        jintArray fpLen, jint iIfOpen) {
    SELECTED
    return save(e, "ch", ch, chLen) & save(e, "ph", ph, phLen) & save(e, "fp", fp, fpLen) ? 0x90 : 0x41;
}

SDT(ReadNewAppMsg, jint port, jbyteArray app, jintArray appLen, jint iIfOpen) {
    SELECTED
    if (access(path("app"), F_OK)) return 0x91;
    give(e, "app", app, appLen);
    return 0x90;
}
