/*
 * Stand-in for the device's file system calls behind android.system.Os. Under Robolectric,
 * Os.chmod and Os.rename do nothing and Os.lstat reports every file as writable, so a driver
 * imported by DriverStore would never be moved into its slot nor pass its read-only check. This
 * shadow (named in robolectric.properties) does those three calls on the JVM's file system and
 * keeps Robolectric's other file calls.
 */
package org.selvevio.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxFiles extends ShadowLinux {
    /** Owner, group and other permission bits, read, write and execute, in st_mode order. */
    private static final PosixFilePermission[] BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE,
        PosixFilePermission.OTHERS_READ, PosixFilePermission.GROUP_EXECUTE,
        PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE,
        PosixFilePermission.OWNER_READ
    };

    @Implementation
    public void chmod(String path, int mode) throws ErrnoException {
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int bit = 0; bit < BITS.length; bit++) {
            if ((mode & (1 << bit)) != 0) {
                permissions.add(BITS[bit]);
            }
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            throw errno("chmod", e);
        }
    }

    @Implementation
    public void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw errno("rename", e);
        }
    }

    /** Robolectric's answer with the file's real type and permission bits. */
    @Override
    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        StructStat stat = super.lstat(path);
        int mode;
        try {
            mode = (Integer) Files.getAttribute(Paths.get(path), "unix:mode", LinkOption.NOFOLLOW_LINKS);
        } catch (IOException e) {
            throw errno("lstat", e);
        }
        return new StructStat(stat.st_dev, stat.st_ino, mode, stat.st_nlink, stat.st_uid,
                stat.st_gid, stat.st_rdev, stat.st_size, stat.st_atime, stat.st_mtime,
                stat.st_ctime, stat.st_blksize, stat.st_blocks);
    }

    private static ErrnoException errno(String call, IOException e) {
        return new ErrnoException(call + " " + e.getMessage(),
                e instanceof NoSuchFileException ? OsConstants.ENOENT : OsConstants.EIO);
    }
}
