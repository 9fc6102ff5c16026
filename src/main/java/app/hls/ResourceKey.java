/*
 * Value key built from two strings and a HeaderSet. Two keys are equal only when all three fields
 * match, with Objects.equals treating null as equal to null, and the hash combines the same three
 * fields so it agrees with equals. Fields are stored as given.
 */
package app.hls;

import java.util.Objects;

public final class ResourceKey {
   public final String primaryKey;
   public final String secondaryKey;
   public final HeaderSet params;

   public ResourceKey(String primaryKey, String secondaryKey, HeaderSet params) {
      this.primaryKey = primaryKey;
      this.secondaryKey = secondaryKey;
      this.params = params;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ResourceKey)) {
         return false;
      } else {
         ResourceKey key = (ResourceKey)other;
         return Objects.equals(this.primaryKey, key.primaryKey) && Objects.equals(this.secondaryKey, key.secondaryKey) && Objects.equals(this.params, key.params);
      }
   }

   @Override
   public final int hashCode() {
      return Objects.hash(this.primaryKey, this.secondaryKey, this.params);
   }
}
