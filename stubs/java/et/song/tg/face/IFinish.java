/*
 * Stand-in for et.song.tg.face.IFinish of the IR module's vendor SDK, which no registry serves.
 * Told how opening the IR device went.
 */
package et.song.tg.face;

public interface IFinish {

    /**
     * result is 0 or more when the device is open, below 0 when it could not be opened.
     */
    void OpenCallbk(int result);
}
