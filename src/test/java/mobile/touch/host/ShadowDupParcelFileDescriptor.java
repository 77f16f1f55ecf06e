package mobile.touch.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The host's part: on a device a duplicated descriptor reads the same file (a video played from its descriptor).
 * Robolectric's stand-in gives a descriptor with no file behind it, so this one opens again the file that the
 * original descriptor has open (found through /proc/self/fd, as the kernel names it).
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDupParcelFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor descriptor) throws IOException {
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        return ParcelFileDescriptor.open(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toFile(), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
