/*
 * Tracks an image by its hash, along with a default file path and an optional set of paths keyed
 * by width and height. getFile(width, height) looks up the exact width and height pair and falls
 * back to the default filename when none is stored. For example, after addFilename("s.png", 100,
 * 50), a request for 100 by 50 gives s.png, while 200 by 100 gives the default. The setters and
 * addFilename return this so that calls can be chained.
 */
package de.norvifen.kiosk.sync;

import com.annimon.stream.Optional;

import java.io.File;

import org.apache.commons.collections4.map.MultiKeyMap;

public class Image extends BaseElement {

    private String hash;

    private String filename;

    /**
     * Keyed by width and then height. Putting a second filename for the same pair replaces the
     * first.
     */
    private MultiKeyMap<Integer, String> scaledFilenames = new MultiKeyMap<>();

    private String contentType;


    public Image(String hash) {
        this.hash = hash;
    }


    public String getHash() {
        return hash;
    }

    public Image setHash(String hash) {
        this.hash = hash;
        return this;
    }

    /**
     * Returns null only when there is no entry for the pair and no default filename. getFile then
     * turns that null into an empty Optional.
     */
    private String getFilename(int width, int height) {
        final String scaledFilename = scaledFilenames.get(width, height);
        return scaledFilename == null ? filename : scaledFilename;
    }

    public Image setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    public Image addFilename(String scaledFilename, int width, int height) {
        scaledFilenames.put(width, height, scaledFilename);
        return this;
    }

    /**
     * Ignores any scaled entries and wraps only the default filename. The Optional is empty while
     * setFilename has not been given a non-null name.
     */
    public Optional<File> getFile() {
        return Optional.ofNullable(filename).map(File::new);
    }

    public Optional<File> getFile(int width, int height) {
        return Optional.ofNullable(getFilename(width, height)).map(File::new);
    }

    public String getContentType() {
        return contentType;
    }

    public Image setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }


    @Override
    public String toString() {
        return "Image{" +
                "hash='" + hash + '\'' +
                ", filename='" + filename + '\'' +
                ", scaledFilenames=" + scaledFilenames +
                ", contentType='" + contentType + '\'' +
                '}';
    }
}
