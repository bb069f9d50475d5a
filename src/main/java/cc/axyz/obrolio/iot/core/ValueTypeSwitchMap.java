/*
 * Declares an empty abstract class with no members, so it holds no state.
 */
package cc.axyz.obrolio.iot.core;

public abstract class ValueTypeSwitchMap {
}
