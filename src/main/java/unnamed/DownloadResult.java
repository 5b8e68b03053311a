/*
 * Returned by a DownloadListener: the download's id and whether it was cancelled.
 */
package unnamed;

public class DownloadResult {

    public int id;
    public boolean cancelled;

    public DownloadResult(int id) {
        this.id = id;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
