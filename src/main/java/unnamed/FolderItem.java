/*
 * A plain holder for one folder's path, set after construction.
 */
package unnamed;

/**
 * A folder that holds videos, by its absolute path.
 */
public class FolderItem {
    private String path;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
}
