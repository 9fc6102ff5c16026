// Stand-in for an internal of the media player library that the app's build merged into its classes.
package extractor;
public class ImageDecoder {
    public ImageDecoder(int signature, int signatureLength, String mimeType) {}
    public void init(ExtractorOutput output) {}
    public void seek(long position, long timeUs) {}
    public int read(ExtractorInput input, common.PositionHolder holder) { return 0; }
    public boolean sniff(ExtractorInput input) { return false; }
}
