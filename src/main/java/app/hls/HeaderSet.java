/*
 * Immutable value made of a name and three maps. Each map is copied into a Guava ImmutableMap on
 * construction, so later changes to the HashMaps passed in don't show through, and null keys or
 * values make the constructor throw. Equality and the hash cover all four fields, so equal sets
 * can serve as keys, as they do inside ResourceKey.
 */
package app.hls;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Objects;

public final class HeaderSet {
   public final String name;
   public final ImmutableMap headers;
   public final ImmutableMap trailers;
   public final ImmutableMap options;

   public HeaderSet(String name, HashMap headers, HashMap trailers, HashMap options) {
      this.name = name;
      this.headers = ImmutableMap.copyOf(headers);
      this.trailers = ImmutableMap.copyOf(trailers);
      this.options = ImmutableMap.copyOf(options);
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof HeaderSet)) {
         return false;
      } else {
         HeaderSet set = (HeaderSet)other;
         return Objects.equals(this.name, set.name)
            && Objects.equals(this.headers, set.headers)
            && Objects.equals(this.trailers, set.trailers)
            && Objects.equals(this.options, set.options);
      }
   }

   @Override
   public final int hashCode() {
      return Objects.hash(this.name, this.headers, this.trailers, this.options);
   }
}
