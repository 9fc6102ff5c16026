package app.image;

import collections.ImmutableArray;
import collections.ImmutableIterator;
import collections.ImmutableList;

import java.util.List;

import common.PositionHolder;

import extractor.Extractor;
import extractor.ExtractorInput;
import extractor.ExtractorOutput;
import extractor.ImageDecoder;

/**
 * Extractor for a single image. Variant 1 selects the BMP decoder and any other value the PNG
 * decoder, and every call is passed to that decoder.
 */
public final class ImageExtractor implements Extractor {
   public final int variant;
   public final ImageDecoder formatSpec;

   public ImageExtractor(int variant) {
      this.variant = variant;
      // This is the only switch where variant changes behaviour. The later switches call the same
      // decoder method in every branch.
      switch (variant) {
         case 1:
            ImageDecoder bmpDecoder = new ImageDecoder(16973, 2, "image/bmp");
            this.formatSpec = bmpDecoder;
            return;
         default:
            ImageDecoder pngDecoder = new ImageDecoder(35152, 2, "image/png");
            this.formatSpec = pngDecoder;
      }
   }

   private final void releaseInternal() {
   }

   private final void resetInternal() {
   }

   /**
    * Release does no work. Reset also does nothing and returns this same instance.
    */
   @Override
   public final void release() {
      int mode = this.variant;
   }

   @Override
   public final Extractor reset() {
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
   public final List getSniffedFormats() {
      // Always returns an empty list, whatever the variant.
      switch (this.variant) {
         default:
            ImmutableIterator iterator = ImmutableList.EMPTY_ITERATOR;
            ImmutableArray empty = ImmutableArray.EMPTY;
            return empty;
      }
   }

   @Override
   public final int read(ExtractorInput input, PositionHolder holder) {
      // The decoder's result is returned unchanged, so the result codes are the decoder's own.
      switch (this.variant) {
         case 0:
            return this.formatSpec.read(input, holder);
         default:
            return this.formatSpec.read(input, holder);
      }
   }

   @Override
   public final boolean sniff(ExtractorInput input) {
      switch (this.variant) {
         case 0:
            return this.formatSpec.sniff(input);
         default:
            return this.formatSpec.sniff(input);
      }
   }
}
