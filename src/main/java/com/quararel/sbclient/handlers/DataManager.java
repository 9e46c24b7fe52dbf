package com.quararel.sbclient.handlers;

import com.quararel.sbclient.core.OpenVpnService;

public class DataManager {

    /**
     * A byte count as B, KiB, MiB...
     */
    public static String formatSize(long size) {
        return OpenVpnService.humanReadableByteCount(size, false);
    }
}
