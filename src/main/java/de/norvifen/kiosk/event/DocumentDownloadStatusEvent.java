/*
 * Reports the state of one document download. The status is set only at construction, while
 * progress, file path and content type are set afterwards on the same object, so a reader takes
 * the fields that match the status.
 */
package de.norvifen.kiosk.event;

public class DocumentDownloadStatusEvent {
    public enum Status {
        RUNNING,
        FINISHED,
        FAILED
    }

    /**
     * No setter exists, so a change of state needs a new event.
     */
    private Status status;
    /**
     * Percent 0 to 100, set while RUNNING.
     */
    private int progress;
    /**
     * Path of the downloaded file and its content type, set when FINISHED.
     */
    private String file;
    private String contentType;

    /**
     * Only the status is set here; progress stays 0, and file and content type stay null until
     * their setters run.
     */
    public DocumentDownloadStatusEvent( Status status ) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress( int progress ) {
        this.progress = progress;
    }

    public String getFile() {
        return file;
    }

    public void setFile( String file ) {
        this.file = file;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType( String contentType ) {
        this.contentType = contentType;
    }
}
