/*
 * Stand-in for what a device's ParcelFileDescriptor does and Robolectric's shadow does not (see
 * README): detachFd hands over the raw descriptor number, and dup opens the same file again
 * instead of copying it, so writes through a duplicate reach the document.
 */
package stubs;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowParcelFileDescriptorFd extends ShadowParcelFileDescriptor {
    /** A detached descriptor belongs to its taker: keeping its owner here stops the GC closing it. */
    private static final List<ShadowParcelFileDescriptorFd> DETACHED = new CopyOnWriteArrayList<>();

    @Implementation
    protected int detachFd() {
        DETACHED.add(this);
        return getFd();
    }

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor descriptor) throws IOException {
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        return ParcelFileDescriptor.open(
                new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
