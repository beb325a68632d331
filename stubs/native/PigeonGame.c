/*
 * Plain stand-in for PigeonGame.dll, the Windows driver of the pigeon clocks, card readers and
 * antenna pads (FABC V7..V16), loaded through JNA. Not the device's logic: there is no device here,
 * so every device call answers false and leaves its output buffers alone. The record parsers
 * (PG_ParseRecordInfo2/3/5, no device handle) decode a home record whose algorithm is not known:
 * they keep the bytes as they are, copying the record into the caller's 256-byte buffer.
 * Where the Java interfaces declare one function with several parameter lists (int or NativeLong
 * handle, an optional last argument), the widest one is written; the arguments are not read.
 */
#include <string.h>

#define NO_DEVICE(name, params) int name params { return 0; }

NO_DEVICE(PG_Connect, (int hPort))
NO_DEVICE(PG_ConnectEx, (int hPort, const char *password))
NO_DEVICE(PG_InitDev, (int hPort))
NO_DEVICE(PG_InitDevEx, (int hPort, const char *password))
NO_DEVICE(PG_GetTime, (int hPort, double *time))
NO_DEVICE(PG_SetTime, (int hPort, double time))
NO_DEVICE(PG_SetPigeontime, (int hPort, double time))
NO_DEVICE(PG_GetTrainStem, (double time, int hPort))
NO_DEVICE(PGR_ReadCard, (long hPort, char *cardNo, char *info))
NO_DEVICE(PGR_ActiveCard, (long hPort, char *cardSnr))
NO_DEVICE(PGR_FormatCard, (long hPort, const char *cardNo, const char *info))
NO_DEVICE(IFD_GetChannelAddr, (int hPort, char *devNo, char *addr))
NO_DEVICE(PGM_GetSiteInfo, (int hPort, char *site, char *longitude, char *latitude))
NO_DEVICE(PGM_SetSiteInfo, (int hPort, const char *site, const char *longitude, const char *latitude))
NO_DEVICE(PGM_GetChannelNo, (int hPort, int index, char *channelNo))
NO_DEVICE(PGM_SetChannelNo, (int hPort, int index, const char *channelNo))
NO_DEVICE(PGM_GetCardCount, (int hPort, int *count))
NO_DEVICE(PGM_GetCardInfo, (int hPort, int index, char *cardNo, unsigned char *state, int *a, int *b, int *c, int *d, char *cardId))
NO_DEVICE(PGM_GetCardIndex, (int hPort, const char *cardNo, int *index))
NO_DEVICE(PGM_ModifyCard, (int hPort, const char *cardNo, unsigned char state, int a, int b, int c, int d))
NO_DEVICE(PGM_AppendCard, (int hPort, const char *cardNo, unsigned char state, int a, int b, int c, int d, const char *cardId))
NO_DEVICE(PGM_RemoveCard, (int hPort, const char *cardNo))
NO_DEVICE(PGM_GetRaceCount, (int hPort, int *count))
NO_DEVICE(PGM_GetRaceInfo, (int hPort, int index, char *raceNo, double *start, double *close, int *count))
NO_DEVICE(PGM_GetRaceIndex, (int hPort, const char *raceNo, int *index))
NO_DEVICE(PGM_GetRaceRecord, (int hPort, int raceIndex, int cardIndex, char *record, double *time, char *channelNo))
NO_DEVICE(PGM_CreateRace, (int hPort, const char *raceNo, double start, double close, int param))
NO_DEVICE(PGM_AddRaceCard, (int hPort, const char *cardNo))
NO_DEVICE(PGM_ConfirmRace, (int hPort, const char *raceNo, int count, const char *raceKey))
NO_DEVICE(PGM_DeposeRaces, (int hPort, const char *raceNo))
NO_DEVICE(PGM_GetPhoneCode, (int hPort, char *phoneCode))
NO_DEVICE(PGM_SetPhoneCode, (int hPort, const char *phoneCode))
NO_DEVICE(PGM_GetStaffNo, (int hPort, char *staffNo))
NO_DEVICE(PGM_SetStaffNo, (int hPort, const char *staffNo))
NO_DEVICE(PGM_GetMaxLogNo, (int hPort, int *logNo))
NO_DEVICE(PGM_GetLogInfo, (int hPort, int logNo, unsigned char *type, double *time, char *info))
NO_DEVICE(PGS_QueryState, (int hPort, int *state, double *time, int *recCount, int *firstRec))
NO_DEVICE(PGS_GetRaceRecord, (int hPort, int index, char *record, double *time))

#define RECORD_LEN 256

static int copy_record(const char *encrypted, char *record)
{
	strncpy(record, encrypted, RECORD_LEN - 1);
	record[RECORD_LEN - 1] = '\0';
	return 1;
}

int PG_ParseRecordInfo2(const char *raceKey, const char *encrypted, char *record) { return copy_record(encrypted, record); }
int PG_ParseRecordInfo3(const char *raceKey, const char *encrypted, char *record) { return copy_record(encrypted, record); }
int PG_ParseRecordInfo5(const char *raceKey, const char *encrypted, char *record) { return copy_record(encrypted, record); }
