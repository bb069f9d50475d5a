/*
 * A stand-in for the Live2D Cubism SDK for Java (Cubism Framework), which no registry serves.
 * Only the members this app calls are here.
 */
package com.live2d.sdk.cubism.framework.id;

import java.util.HashMap;
import java.util.Map;

public final class CubismIdManager {
    private final Map<String, CubismId> ids = new HashMap<>();

    /** The same name always gives the same id. */
    public synchronized CubismId getId(String id) {
        CubismId found = ids.get(id);
        if (found == null) {
            found = new CubismId(id);
            ids.put(id, found);
        }
        return found;
    }
}
