// Stand-in for ParcelFileDescriptor.detachFd(), which throws under Robolectric: it gives the
// descriptor's number and leaves the descriptor open for its new owner (the TUN worker, the daemon).
package com.BraveLia.stubs;

import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
    /** Detached files: held so that nothing closes their descriptors. */
    private static final List<Object> detached = new ArrayList<>();

    @RealObject
    private ParcelFileDescriptor realFd;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        ReflectionHelpers.<CloseGuard>getField(realFd, "mGuard").close();
        synchronized (detached) {
            detached.add(ReflectionHelpers.getField(this, "file"));
        }
        ReflectionHelpers.setField(ShadowParcelFileDescriptor.class, this, "closed", true);
        return fd;
    }
}
