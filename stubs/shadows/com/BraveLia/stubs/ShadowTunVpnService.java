// Stand-in for VpnService.protect(int), which answers false under Robolectric: it succeeds for an
// open descriptor only.
package com.BraveLia.stubs;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int socket) {
        return socket >= 0 && Files.exists(Paths.get("/proc/self/fd/" + socket), LinkOption.NOFOLLOW_LINKS);
    }
}
