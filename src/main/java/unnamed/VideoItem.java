/*
 * Holds one video's media store fields as a plain bean that callers read and change through getter
 * and setter pairs, with no checks on any value. The ten-argument constructor fills every field
 * except dateAdded, which stays 0 until setDateAdded is called.
 */
package unnamed;

/**
 * One video of the media store. The file name is the store's display name and the format its
 * mime type. Album and artist are not kept: nothing reads them.
 */
public class VideoItem {
    private int id;
    private String title;
    private String displayName;
    private String fileName;
    private String format;
    private String path;
    private String resolution;
    private long size;
    private long duration;
    private long dateAdded;

    /**
     * Leaves every field at its default of 0 or null, so the caller fills it through the setters.
     */
    public VideoItem() {
    }

    /**
     * album and artist are accepted and dropped. displayName is stored in both displayName and
     * fileName, so the two start equal and differ only after one of their setters is called.
     */
    public VideoItem(int id, String title, String album, String artist, String displayName, String mimeType,
                     String path, String resolution, long size, long duration) {
        this.id = id;
        this.title = title;
        this.displayName = displayName;
        this.fileName = displayName;
        this.format = mimeType;
        this.path = path;
        this.resolution = resolution;
        this.size = size;
        this.duration = duration;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFormat() { return format; }
    public void setFormat(String format) { this.format = format; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getResolution() { return resolution; }
    public void setResolution(String resolution) { this.resolution = resolution; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getDuration() { return duration; }
    public void setDuration(long duration) { this.duration = duration; }
    public long getDateAdded() { return dateAdded; }
    public void setDateAdded(long dateAdded) { this.dateAdded = dateAdded; }
}
