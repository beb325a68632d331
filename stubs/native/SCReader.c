/*
 * Plain stand-in for SCReader.dll, the Windows driver of the DXQ-1 card reader, loaded through JNA
 * (DeviceService.SCREADER, cardreader.CardReader.SCREADER). Not the device's logic: there is no
 * reader here, so opening fails with a negative handle, every call fails, and the last error is the
 * code the Java side names CARDREADER_ERROR_CODE_OFF_LINE.
 */
#define ERROR_OFF_LINE 2054L

long SC_OpenReader(const char *port, const char *option) { return -1; }
int SC_CheckPort(long hPort) { return 0; }
void SC_CloseReader(long hPort) { }
long SC_GetLastError(void) { return ERROR_OFF_LINE; }
int SC_DoBell(long hPort, long on, long off, long repeat) { return 0; }
