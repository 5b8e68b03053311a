package unnamed;

/**
 * Called for each response of a download.
 */
public interface DownloadListener {

    DownloadResult downloadFile(DownloadResponse response);
}
