// Stand-in for the host game: the background worker and the operating system.
package net.minecraft;

import java.io.File;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class Util {
    /** Work handed to the I/O worker runs at once on the caller's thread, so its effects are in place afterwards. */
    private static final ExecutorService IO_POOL = new AbstractExecutorService() {
        @Override public void execute(Runnable command) { command.run(); }
        @Override public void shutdown() { }
        @Override public List<Runnable> shutdownNow() { return List.of(); }
        @Override public boolean isShutdown() { return false; }
        @Override public boolean isTerminated() { return false; }
        @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
    };

    private Util() {}

    public static ExecutorService ioPool() { return IO_POOL; }

    public static OS getPlatform() { return OS.UNKNOWN; }

    public enum OS {
        UNKNOWN;

        /** The desktop is a device; no file browser is opened on the stand-in. */
        public void openFile(File file) {
        }
    }
}
