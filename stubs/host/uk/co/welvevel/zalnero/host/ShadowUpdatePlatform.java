/*
 * Kernel keeps each opened file's attributes in a weak map keyed by descriptor so fstat answers
 * from that record, while Session keeps every write in one buffer and commit hands those bytes
 * with the session id to InstallerHost.
 */
package uk.co.welvevel.zalnero.host;

import static android.system.OsConstants.ELOOP;
import static android.system.OsConstants.ENOENT;
import static android.system.OsConstants.O_ACCMODE;
import static android.system.OsConstants.O_NOFOLLOW;
import static android.system.OsConstants.O_RDONLY;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.system.ErrnoException;
import android.system.StructStat;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for what Android's kernel and installer service do where Robolectric lacks it: open
 * (O_NOFOLLOW, directories), fstat/stat with a file's real device, inode, mode and size; a
 * SessionInfo's installer, size and creation time; a session that keeps its staged bytes and, once
 * committed, answers through its status receiver (InstallerHost).
 */
public final class ShadowUpdatePlatform {
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
    public static class Kernel extends ShadowLinux {
        private static final Map<FileDescriptor, StructStat> OPEN = Collections.synchronizedMap(new WeakHashMap<>());

        private static StructStat of(String path, LinkOption... o) throws ErrnoException {
            try {
                Map<String, Object> a = Files.readAttributes(Path.of(path), "unix:dev,ino,mode,size", o);
                return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"), 1, 0, 0, 0, (Long) a.get("size"),
                        0, 0, 0, 4096, 0);
            } catch (IOException e) {
                // Any failure to read the attributes becomes ENOENT, unlike the kernel, which
                // reports the real cause such as EACCES.
                throw new ErrnoException("stat", ENOENT);
            }
        }

        /** A directory gets a handle without a kernel descriptor; it is only fstat'ed, fsync'ed, closed. */
        @Implementation
        protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            LinkOption[] o = (flags & O_NOFOLLOW) == 0 ? new LinkOption[0] : new LinkOption[] {LinkOption.NOFOLLOW_LINKS};
            if (o.length > 0 && Files.isSymbolicLink(Path.of(path))) throw new ErrnoException("open", ELOOP);
            try {
                FileDescriptor fd = Files.isDirectory(Path.of(path)) ? new FileDescriptor()
                        : new RandomAccessFile(path, (flags & O_ACCMODE) == O_RDONLY ? "r" : "rw").getFD();
                OPEN.put(fd, of(path, o));
                return fd;
            } catch (IOException e) {
                throw new ErrnoException("open", ENOENT);
            }
        }

        /** The opened file as it was when opened. */
        @Implementation
        protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
            return OPEN.containsKey(fd) ? OPEN.get(fd) : super.fstat(fd);
        }

        @Implementation
        public StructStat stat(String path) throws ErrnoException {
            return of(path);
        }
    }

    @Implements(PackageInstaller.class)
    public static class Installer extends ShadowPackageInstaller {
        @Implementation
        protected int createSession(PackageInstaller.SessionParams p) throws IOException {
            int id = super.createSession(p);
            var info = getSessionInfo(id);
            info.installerPackageName = RuntimeEnvironment.getApplication().getPackageName();
            info.sizeBytes = p.sizeBytes;
            info.createdMillis = System.currentTimeMillis();
            return id;
        }
    }

    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private final ByteArrayOutputStream staged = new ByteArrayOutputStream();

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) {
            // Name, offset and length are ignored: every write in the session lands in one buffer,
            // whereas Android stores each named file separately.
            return staged;
        }

        @Implementation
        protected void commit(IntentSender receiver) {
            InstallerHost.committed(ReflectionHelpers.getField(this, "sessionId"), receiver, staged.toByteArray());
        }
    }

    private ShadowUpdatePlatform() {}
}
