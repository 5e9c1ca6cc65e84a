// Stand-in for the Qt native side of BraveLiaService (see NativeSide).
package com.BraveLia.stubs;

import com.BraveLia.BraveLiaService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(BraveLiaService.class)
public class ShadowBraveLiaService extends ShadowService {
    @Implementation
    public void startTunWorker(int socketTun) {
        NativeSide.record("startTunWorker", socketTun);
    }
}
