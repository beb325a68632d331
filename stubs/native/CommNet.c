/*
 * Plain stand-in for CommNet.dll, the Windows port driver of the pigeon clocks and antenna pads
 * (model A/B/C, FABC V7..V16), loaded through JNA. Not the device's logic: there is no device here,
 * so opening gives the invalid handle -1, every call fails (false), and the error code is the
 * "off line" code the card reader uses (2054).
 */
#define ERROR_OFF_LINE 2054

int IFD_OpenPort(const char *port, const char *params) { return -1; }
int IFD_IsPortValid(int hPort) { return 0; }
int IFD_ClosePort(int hPort) { return 0; }
int IFD_SelectChannel(int hPort, const char *channel) { return 0; }
int IFD_GetChannelAddr(int hPort, char *devNo, char *addr) { return 0; }
int IFD_GetErrCode(int hPort) { return ERROR_OFF_LINE; }
