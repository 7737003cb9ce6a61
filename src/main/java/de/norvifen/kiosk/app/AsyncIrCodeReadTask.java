/*
 * Polls an ETIO device on a background thread and passes the reply buffer to ETIR.StudyKeyCode,
 * whose return value becomes the task's result. It opens the device, writes a three-byte command,
 * and then polls for a reply. Any exception is logged and makes the result null. Once the device
 * object exists, the finally block closes it on every path.
 */
package de.norvifen.kiosk.app;

import android.os.AsyncTask;

import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;

import et.song.jni.io.ETIO;
import et.song.jni.ir.ETIR;
import et.song.tg.face.IFinish;
import et.song.tg.face.ITg;

import java.util.Arrays;

public class AsyncIrCodeReadTask extends AsyncTask<Void, Void, byte[]> {
    private static final String TAG = LogUtils.makeLogTag(AsyncIrCodeReadTask.class);

    @Override
    protected byte[] doInBackground(Void... params) {
        ITg tg = null;
        try {
            byte[] out_buf = new byte[110];
            byte[] cmd = new byte[] { 0x30, 0x10, 0x40 };

            int timecount = 0, ret = 0;
            int timeout = 10000;
            byte[] in_buf;
            in_buf = new byte[out_buf.length];
            Arrays.fill(in_buf, (byte) 0);

            tg = new ETIO();
            // The callback only logs the open result, with a negative value logged as an error;
            // nothing here holds back the write that follows.
            tg.open(new IFinish() {
                public void OpenCallbk(int result) {
                    if (result < 0) Log.e(TAG, "open: " + result);
                    else Log.v(TAG, "opened: " + result);
                }
            });
            tg.write(cmd, cmd.length);

            // These 200 ms are not counted in timecount, so the whole wait can run to about 10.2
            // s.
            Thread.sleep(200);

            // poll the device until data arrives or the timeout is reached
            while (ret <= 0 && timecount <= timeout) {
                ret = tg.read(in_buf, in_buf.length);
                if (ret <= 0) {
                    Thread.sleep(20);
                    timecount += 20;
                }
            }
            // Runs after a timeout as well, because ret is not checked; StudyKeyCode then gets the
            // buffer as it stands.
            return ETIR.StudyKeyCode(in_buf, in_buf.length);
        }
        catch(Exception ex) {
            Log.e(TAG, "doInBackground", ex);
        }
        finally {
            // tg is still null only when the ETIO constructor threw, so there is nothing to close.
            if (tg != null) {
                try
                {
                    tg.close();
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "tg.close", ex);
                }
            }
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
    }

    @Override
    protected void onPostExecute(byte[] result) {
    }
}
