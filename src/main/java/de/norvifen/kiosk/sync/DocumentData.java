package de.norvifen.kiosk.sync;

/**
 * Raw body of a document download together with the Content-Type the server sent, which is null
 * when the response had none.
 */
public class DocumentData {

	private byte[] data;

	private String contentType;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
