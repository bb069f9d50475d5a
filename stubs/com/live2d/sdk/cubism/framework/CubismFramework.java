/*
 * A stand-in for the Live2D Cubism SDK for Java (Cubism Framework), which no registry serves.
 * Only the members this app calls are here.
 */
package com.live2d.sdk.cubism.framework;

import com.live2d.sdk.cubism.framework.id.CubismIdManager;

public final class CubismFramework {
    private static final CubismIdManager idManager = new CubismIdManager();

    private CubismFramework() {}

    public static CubismIdManager getIdManager() {
        return idManager;
    }
}
