/*
 * Stand-in for et.song.jni.io.ETIO of the IR module's vendor SDK (a device behind a native
 * library), which no registry serves. A plain stand-in device: it keeps the last code sent to it
 * and, once the learn command (as AsyncIrCodeReadTask writes it) has been sent, hands that code back
 * as the learned one on that connection. There is one device, so the last code is shared by every
 * ETIO.
 */
package et.song.jni.io;

import android.util.Log;

import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;

import java.util.Arrays;

public class ETIO implements ITg {

    private static final String TAG = "ETIO";

    // Puts the connection into learning: a read then hands back the last code sent.
    private static final byte[] LEARN_COMMAND = new byte[] { 0x30, 0x10, 0x40 };

    private static final Object device = new Object();

    // The last code sent, null until one is.
    private static byte[] lastCode = null;

    private boolean opened = false;

    private boolean learning = false;

    @Override
    public void open(IFinish finish) {
        opened = true;
        finish.OpenCallbk(0);
    }

    @Override
    public int write(byte[] buf, int len) {
        if (!opened) {
            return -1;
        }
        byte[] data = Arrays.copyOf(buf, Math.min(len, buf.length));
        synchronized (device) {
            if (Arrays.equals(data, LEARN_COMMAND)) {
                learning = true;
            } else {
                lastCode = data;
                Log.v(TAG, "sent code of " + data.length + " bytes");
            }
        }
        return data.length;
    }

    @Override
    public int read(byte[] buf, int len) {
        if (!opened) {
            return -1;
        }
        synchronized (device) {
            if (!learning || lastCode == null) {
                return 0;
            }
            int count = Math.min(Math.min(len, buf.length), lastCode.length);
            System.arraycopy(lastCode, 0, buf, 0, count);
            learning = false;
            return count;
        }
    }

    @Override
    public void close() {
        opened = false;
        learning = false;
    }
}
