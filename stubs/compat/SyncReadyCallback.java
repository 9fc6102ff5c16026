// Stand-in for an internal of the media player library that the app's build merged into its classes.
package compat;
public class SyncReadyCallback implements Runnable { public void run() {} }
