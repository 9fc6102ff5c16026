/*
 * Runnable that reloads the HLS playlist through its owner. Both mode values call loadPlaylist, so
 * running it needs the same fields set beforehand: prepared, playlist URI, holder and loader.
 */
package app.hls;

public final class PlaylistRefreshTask implements Runnable {
   public final int mode;
   public final HlsPlaylistLoader owner;

   public PlaylistRefreshTask(HlsPlaylistLoader owner, int mode) {
      this.mode = mode;
      this.owner = owner;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            HlsPlaylistLoader loader = this.owner;
            loader.loadPlaylist();
            return;
         default:
            HlsPlaylistLoader other = this.owner;
            other.loadPlaylist();
      }
   }
}
