// Stand-in for an internal of the media player library that the app's build merged into its classes.
package extractor;
public interface Extractor {
    void init(ExtractorOutput output);
    void seek(long position, long timeUs);
    int read(ExtractorInput input, common.PositionHolder holder);
    boolean sniff(ExtractorInput input);
    java.util.List getSniffedFormats();
    Extractor reset();
    void release();
}
