package cc.obrolio;

import java.util.List;

/**
 * 列表内容变化的监听器接口。
 */
public interface ListListener {
    /**
     * 开始时调用。
     */
    void onStart2();
    /**
     * 当项目被添加到列表时调用。
     *
     * @param addedItems 本次添加的项目。
     */
    void onItemsAdded(List<String> addedItems);
    /**
     * 停止时调用。
     */
    void onStop();
    /**
     * 当项目被从列表移除时调用。
     *
     * @param removedItems 本次移除的项目。
     */
    void onItemsRemoved(List<String> removedItems);
}
