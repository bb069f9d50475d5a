/*
 * A stateless Function0 whose invoke always yields Boolean.FALSE; callers can share the single
 * INSTANCE.
 */
package cc.axyz.obrolio.activity;

import kotlin.jvm.functions.Function0;

/**
 * 永远返回 Boolean.FALSE 的函数。
 */
public final class FalseSupplier implements Function0 {
    public static final FalseSupplier INSTANCE = new FalseSupplier();
    @Override
    public Object invoke() {
        return Boolean.FALSE;
    }
}
