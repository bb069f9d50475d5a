/*
 * Holds shared objects created once when the class loads: RecorderControl objects for levels 3 to
 * 6, a PermissionChecker, and an InstalledAppsProvider whose app list is filled during loading.
 */
package cc.axyz.obrolio.mcp.board;

import kotlin.collections.CollectionsKt;
import unnamed.RecorderControl;

public final class BoardRegistry {
    public static final BoardRegistry INSTANCE = new BoardRegistry();

    public static final RecorderControl level3Instance = new RecorderControl(3);
    public static final RecorderControl level4Instance = new RecorderControl(4);
    public static final RecorderControl level5Instance = new RecorderControl(5);

    public static final PermissionChecker defaults = new PermissionChecker();

    public static final InstalledAppsProvider defaultConfig;

    public static final RecorderControl level6Instance;

    static {
        InstalledAppsProvider provider = new InstalledAppsProvider();
        // cachedApps holds an empty list until getUserApps returns, and its result then replaces
        // that list.
        provider.cachedApps = CollectionsKt.emptyList();
        provider.cachedApps = provider.getUserApps();
        defaultConfig = provider;
        level6Instance = new RecorderControl(6);
    }
}
