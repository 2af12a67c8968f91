/*
 * Stand-in for the BA08 note acceptor's driver libraries: this file builds libba08_api.so, and the
 * build makes libDevDriverLog.so, libGrgDevBase.so and libBillDepositLogDev.so empty beside it.
 * No device is driven. Notes live in files of the folder named by the environment variable BA08_DIR:
 * `tray` (the notes a person puts in, one a line, such as "MYR 10"), `escrow` (the note held in the
 * slot), and `stacker` and `returned` (the notes kept and handed back, appended to).
 * Each call answers JSON with the status codes that the app reads.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NO_NOTE_PHY_CODE 14500 /* above 14410: no note in the slot */

static int slot_open; /* opened by CIMPrepareDeposit, closed when it takes a note */

static FILE *open_file(const char *name, const char *mode)
{
    char path[4096];
    const char *dir = getenv("BA08_DIR");
    snprintf(path, sizeof path, "%s/%s", dir ? dir : ".", name);
    return fopen(path, mode);
}

/* Copies the first non-blank line of the file into note ("" when none); with take, the file keeps the rest. */
static void first_line(const char *name, char *note, size_t size, int take)
{
    char line[256], rest[65536] = "";
    FILE *f = open_file(name, "r");
    note[0] = '\0';
    if (!f)
        return;
    while (fgets(line, sizeof line, f)) {
        if (note[0] == '\0') {
            line[strcspn(line, "\r\n")] = '\0';
            if (line[0] != '\0')
                snprintf(note, size, "%s", line);
        } else if (strlen(rest) + strlen(line) < sizeof rest) {
            strcat(rest, line);
        }
    }
    fclose(f);
    if (take && note[0] != '\0' && (f = open_file(name, "w"))) {
        fputs(rest, f);
        fclose(f);
    }
}

static void append_line(const char *name, const char *note)
{
    FILE *f = open_file(name, "a");
    if (f) {
        fprintf(f, "%s\n", note);
        fclose(f);
    }
}

/* The answer of a call: its status codes, then the JSON members in extra ("" for none). */
static jstring status(JNIEnv *env, const char *call, int logic, int phy, const char *extra)
{
    char json[512];
    snprintf(json, sizeof json,
             "{\"call\":\"%s\",\"return\":{\"l_asStatus[0].iLogicCode\":\"%d\",\"l_asStatus[0].iPhyCode\":\"%d\"}%s}",
             call, logic, phy, extra);
    return (*env)->NewStringUTF(env, json);
}

/* Moves the note in escrow to the named file; answers whether there was one. */
static int move_escrow(const char *to)
{
    char note[256];
    first_line("escrow", note, sizeof note, 1);
    if (note[0] == '\0')
        return 0;
    append_line(to, note);
    return 1;
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainActivity_CIMSetCommPara(JNIEnv *env, jobject self)
{
    return status(env, "CIMSetCommPara", 0, 0, "");
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainActivity_CIMInit(JNIEnv *env, jobject self, jint mode)
{
    slot_open = 0;
    return status(env, "CIMInit", 0, 0, "");
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainActivity_CIMPrepareDeposit(JNIEnv *env, jobject self)
{
    slot_open = 1;
    return status(env, "CIMPrepareDeposit", 0, 0, "");
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainActivity_CIMGetCashInfo(JNIEnv *env, jobject self)
{
    char note[256], currency[64] = "", cash_info[256];
    long denomination = 0;
    first_line("escrow", note, sizeof note, 0);
    if (note[0] == '\0' && slot_open) {
        first_line("tray", note, sizeof note, 1);
        if (note[0] != '\0') {
            append_line("escrow", note);
            slot_open = 0;
        }
    }
    sscanf(note, "%63s %ld", currency, &denomination);
    snprintf(cash_info, sizeof cash_info,
             ",\"CIMCashInfo\":{\"lDenomination\":\"%ld\",\"acCurrency\":\"%s\",\"iCount\":\"%d\"}",
             denomination, currency, note[0] ? 1 : 0);
    return status(env, "CIMGetCashInfo", 0, note[0] ? 0 : NO_NOTE_PHY_CODE, cash_info);
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainActivity_CIMCashInTo(JNIEnv *env, jobject self, jbyte option)
{
    return move_escrow("stacker") ? status(env, "CIMCashInTo", 0, 0, "")
                                  : status(env, "CIMCashInTo", -1, NO_NOTE_PHY_CODE, "");
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainActivity_CIMCashOutFrom(JNIEnv *env, jobject self, jbyte option)
{
    return move_escrow("returned") ? status(env, "CIMCashOutFrom", 0, 0, "")
                                   : status(env, "CIMCashOutFrom", -1, NO_NOTE_PHY_CODE, "");
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainActivity_CIMCancelPrepare(JNIEnv *env, jobject self)
{
    move_escrow("returned");
    slot_open = 0;
    return status(env, "CIMCancelPrepare", 0, 0, "");
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainActivity_CIMCloseComm(JNIEnv *env, jobject self)
{
    return status(env, "CIMCloseComm", 0, 0, "");
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainReloadActivity_CIMSetCommPara(JNIEnv *env, jobject self)
{
    return Java_com_dalmevan_ba08_MainActivity_CIMSetCommPara(env, self);
}

JNIEXPORT jstring JNICALL Java_com_dalmevan_ba08_MainReloadActivity_CIMInit(JNIEnv *env, jobject self, jint mode)
{
    return Java_com_dalmevan_ba08_MainActivity_CIMInit(env, self, mode);
}
