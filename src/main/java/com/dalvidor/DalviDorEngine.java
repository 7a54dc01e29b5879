/*
 * Keeps one shared instance that loads the sdtapi native library when the class is first
 * initialized and forwards calls to its native methods. OpenReader stores the given port in shared
 * state, and the wrapper methods pass that stored value on, so OpenReader must run before them.
 * CloseReader resets the stored port to -1. ReadIDCardAll chains find, select and read, and stops
 * at the first step that does not return the expected status.
 */
package com.dalvidor;

import android.util.Log;

/*
 * Wraps the native sdtapi reader library
 */
public class DalviDorEngine {

    private static String TAG = DalviDorEngine.class.getName();
    /**
     * Volatile is what makes the double-checked locking in getInstance work, because another
     * thread cannot see a half-built instance.
     */
    private static volatile DalviDorEngine sInstance = null;
    /**
     * Holds -1 until OpenReader runs. Every caller of the singleton shares this value.
     */
    private int fd = -1;

    static {
        // A failed load is only logged, so the class still initializes and the failure shows up
        // later, when a native method is called.
        try {
            System.loadLibrary("sdtapi");
            Log.d(TAG, "loadLibrary libsdtapi succeed!");
        } catch (Throwable ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Singleton construct function
     */
    private DalviDorEngine() {
    }

    /**
     * Use double check mechanism to avoid multi thread error
     */
    public static DalviDorEngine getInstance() {
        if (sInstance == null) {
            synchronized (DalviDorEngine.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (sInstance == null) {
                    sInstance = new DalviDorEngine();
                }
            }
        }
        return sInstance;
    }

    /**
     * open reader
     *
     * @param fd fd
     * @return result of SDT_OpenPort
     */
    public int OpenReader(int fd) {
        this.fd = fd;
        return SDT_OpenPort(fd);
    }

    /**
     * close reader
     *
     * @return result of SDT_ClosePort
     */
    public int CloseReader() {
        int ret = SDT_ClosePort(fd);
        // The stored port is reset even when the native close reports an error.
        fd = -1;
        return ret;
    }

    /**
     * check the state of the SAM
     * @return state
     */
    public int CheckDevState() {
        // Each wrapper passes 0 as iIfOpen.
        return SDT_GetSAMStatus(fd, 0);
    }

    /*
     * find card
     */
    public int FindIDCard() {

        // The buffer is local and dropped after the call, so callers get only the status code.
        byte pucManaInfo[] = new byte[4];

        return SDT_StartFindIDCard(fd, pucManaInfo, 0);
    }

    /*
     * select  card
     */
    public int SelectIDCard() {

        byte pucManaMsg[] = new byte[8];
        return SDT_SelectIDCard(fd, pucManaMsg, 0);
    }

    /*
     * read card data
     */
    public int ReadIDCard(byte[] pucCHMsg, int[] puiCHMsgLen, byte[] pucPHMsg, int[] puiPHMsgLen, byte[] pucFPMsg,
            int[] puiFPMsgLen) {
        return SDT_ReadBaseFPMsg(fd, pucCHMsg, puiCHMsgLen, pucPHMsg, puiPHMsgLen, pucFPMsg, puiFPMsgLen, 0);
    }

	/*
     * find card and read card
	 */

    public int ReadIDCardAll(byte[] pucCHMsg, int[] puiCHMsgLen, byte[] pucPHMsg, int[] puiPHMsgLen, byte[] pucFPMsg,
            int[] puiFPMsgLen) {
        int ret = FindIDCard();
        // Only 0x9f from find leads to select, and only 0x90 from select leads to read. Any other
        // value is returned unchanged, so the caller can tell which step stopped the chain and the
        // buffers stay untouched.
        if (ret == 0x9f) {
            ret = SelectIDCard();
            if (ret == 0x90) {
                ret = SDT_ReadBaseFPMsg(fd, pucCHMsg, puiCHMsgLen, pucPHMsg, puiPHMsgLen, pucFPMsg, puiFPMsgLen, 0);
            }
        }
        return ret;
    }

	/*
	 * native sdtapi interface
	 */
    public native int SDT_GetCOMBaud(int port, int[] puiBaudRate);

    /**
     * These native methods take the port as an argument, and they neither read nor update the
     * stored fd.
     */
    public native int SDT_SetCOMBaud(int port, int uiCurrBaud, int uiSetBaud);

    public native int SDT_OpenPort(int port);

    public native int SDT_OpenPort_Serial(byte[] str);

    public native int SDT_ClosePort(int port);

    public native int SDT_ResetSAM(int port, int iIfOpen);

    public native int SDT_SetMaxRFByte(int port, int ucByte, int iIfOpen);

    public native int SDT_GetSAMStatus(int port, int iIfOpen);

    public native int SDT_GetSAMID(int port, byte[] pucSAMID, int iIfOpen);

    public native int SDT_GetSAMIDToStr(int port, byte[] pcSAMID, int iIfOpen);

    public native int SDT_StartFindIDCard(int port, byte[] pucIIN, int iIfOpen);

    public native int SDT_SelectIDCard(int port, byte[] pucSN, int iIfOpen);

    public native int SDT_ReadBaseMsg(int port, byte[] pucCHMsg, int[] puiCHMsgLen, byte[] pucPHMsg, int[] puiPHMsgLen,
            int iIfOpen);

    public native int SDT_ReadBaseMsgToFile(int port, String pcCHMsgFileName, int[] puiCHMsgFileLen,
            String pcPHMsgFileName, int[] puiPHMsgFileLen, int iIfOpen);

    public native int SDT_ReadBaseFPMsg(int port, byte[] pucCHMsg, int[] puiCHMsgLen, byte[] pucPHMsg, int[] puiPHMsgLen,
            byte[] pucFPMsg, int[] puiFPMsgLen, int iIfOpen);

    public native int SDT_ReadBaseFPMsgToFile(int port, String pcCHMsgFileName, int[] puiCHMsgFileLen,
            String pcPHMsgFileName, int[] puiPHMsgFileLen, String pcFPMsgFileName, int[] puiFPMsgFileLen, int iIfOpen);

    public native int SDT_ReadNewAppMsg(int port, byte[] pucAppMsg, int[] puiAppMsgLen, int iIfOpen);
}
