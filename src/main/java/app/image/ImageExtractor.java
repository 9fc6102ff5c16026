/*
 * Media3 Extractor for one still image that forwards init, seek, read and sniff to a single
 * SingleSampleExtractor chosen at construction. Variant 1 builds it for "image/bmp", and any other
 * variant builds it for "image/png". Sniff failure details are always empty.
 */
package app.image;

import collections.ImmutableArray;
import collections.ImmutableIterator;
import collections.ImmutableList;

import java.io.IOException;
import java.util.List;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SingleSampleExtractor;

public final class ImageExtractor implements Extractor {
   /**
    * After construction every switch on variant calls the same formatSpec method in each branch,
    * so variants differ only in how the inner extractor is set up.
    */
   public final int variant;
   public final SingleSampleExtractor formatSpec;

   public ImageExtractor(int variant) {
      this.variant = variant;
      switch (variant) {
         case 1:
            // Each branch passes its own constant, the value 2 and its MIME type. The result is
            // the only extractor this instance ever uses.
            SingleSampleExtractor bmpDecoder = new SingleSampleExtractor(16973, 2, "image/bmp");
            this.formatSpec = bmpDecoder;
            return;
         default:
            SingleSampleExtractor pngDecoder = new SingleSampleExtractor(35152, 2, "image/png");
            this.formatSpec = pngDecoder;
      }
   }

   private final void releaseInternal() {
   }

   private final void resetInternal() {
   }

   /**
    * Release does no work, and getUnderlyingImplementation returns this same instance.
    */
   @Override
   public final void release() {
      int mode = this.variant;
   }

   @Override
   public final Extractor getUnderlyingImplementation() {
      int mode = this.variant;
      return this;
   }

   @Override
   public final void init(ExtractorOutput output) {
      switch (this.variant) {
         case 0:
            this.formatSpec.init(output);
            return;
         default:
            this.formatSpec.init(output);
      }
   }

   @Override
   public final void seek(long position, long timeUs) {
      switch (this.variant) {
         case 0:
            this.formatSpec.seek(position, timeUs);
            return;
         default:
            this.formatSpec.seek(position, timeUs);
      }
   }

   @Override
   public final List getSniffFailureDetails() {
      switch (this.variant) {
         default:
            ImmutableIterator iterator = ImmutableList.EMPTY_ITERATOR;
            ImmutableArray empty = ImmutableArray.EMPTY;
            return empty;
      }
   }

   @Override
   public final int read(ExtractorInput input, PositionHolder holder) throws IOException {
      switch (this.variant) {
         case 0:
            return this.formatSpec.read(input, holder);
         default:
            return this.formatSpec.read(input, holder);
      }
   }

   @Override
   public final boolean sniff(ExtractorInput input) throws IOException {
      switch (this.variant) {
         case 0:
            return this.formatSpec.sniff(input);
         default:
            return this.formatSpec.sniff(input);
      }
   }
}
