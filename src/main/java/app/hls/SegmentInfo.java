/*
 * Immutable record of a track index, an offset, a URI and two format lists, with value-based
 * equality and hashing over all five fields.
 */
package app.hls;

import android.net.Uri;

import collections.ImmutableArray;
import com.google.common.collect.ImmutableList;

import java.util.Objects;

public final class SegmentInfo {
   public final int trackIndex;
   public final long offsetUs;
   public final Uri uri;
   public final ImmutableList primaryFormats;
   public final ImmutableList secondaryFormats;

   public SegmentInfo(int trackIndex, long offsetUs, Uri uri, ImmutableArray primaryFormats, ImmutableArray secondaryFormats) {
      this.trackIndex = trackIndex;
      this.offsetUs = offsetUs;
      this.uri = uri;
      // The inputs are copied into Guava ImmutableLists, so equality compares list contents in
      // order. A null element makes copyOf throw NullPointerException.
      this.primaryFormats = ImmutableList.copyOf(primaryFormats);
      this.secondaryFormats = ImmutableList.copyOf(secondaryFormats);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof SegmentInfo)) {
         return false;
      } else {
         SegmentInfo info = (SegmentInfo)other;
         return this.trackIndex == info.trackIndex
            && this.offsetUs == info.offsetUs
            && Objects.equals(this.uri, info.uri)
            && Objects.equals(this.primaryFormats, info.primaryFormats)
            && Objects.equals(this.secondaryFormats, info.secondaryFormats);
      }
   }

   @Override
   public final int hashCode() {
      // Objects.hash boxes trackIndex and offsetUs, so equal primitive values hash alike, matching
      // the == checks in equals.
      return Objects.hash(this.trackIndex, this.offsetUs, this.uri, this.primaryFormats, this.secondaryFormats);
   }
}
