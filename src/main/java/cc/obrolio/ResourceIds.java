/*
 * Holds two fixed arrays of attribute resource ids: five in layoutAttrs and four in styleAttrs.
 */
package cc.obrolio;

/**
 * 属性资源 id 数组。
 */
public abstract class ResourceIds {
    public static final int[] layoutAttrs = new int[]{2130968937, 2130969079, 2130969080, 2130969081, 2130969082};
    public static final int[] styleAttrs = new int[]{2130968689, 2130968690, 2130968692, 2130968693};
}
