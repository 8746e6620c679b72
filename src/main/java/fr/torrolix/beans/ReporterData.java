package fr.torrolix.beans;

/**
 * A photo or video of the device gallery offered to the reporter form; uri is its file path.
 */
public class ReporterData implements Comparable<ReporterData> {

    public enum MediaType {
        IMAGE,
        VIDEO
    }

    public int id;
    public MediaType mediaType;
    public String uri;
    public long dateTaken;
    public String thumbnail;
    public int thumbId;

    public ReporterData(int id, MediaType mediaType, String uri, long dateTaken) {
        this.id = id;
        this.mediaType = mediaType;
        this.uri = uri;
        this.dateTaken = dateTaken;
    }

    /**
     * Newest first: the most recent shot comes at the top of the picker.
     */
    @Override
    public int compareTo(ReporterData other) {
        return Long.compare(other.dateTaken, this.dateTaken);
    }
}
