/*
 * Stand-in for et.song.tg.face.ITg of the IR module's vendor SDK, which no registry serves. The
 * connection to the IR device.
 */
package et.song.tg.face;

public interface ITg {

    /**
     * Opens the device and tells finish how it went.
     */
    void open(IFinish finish);

    /**
     * Sends the first len bytes of buf to the device. Returns the number sent, or below 0 when the
     * device is not open.
     */
    int write(byte[] buf, int len);

    /**
     * Reads what the device has received into buf, at most len bytes. Returns the number read, 0
     * when nothing has arrived, or below 0 when the device is not open.
     */
    int read(byte[] buf, int len);

    void close();
}
