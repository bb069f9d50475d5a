/*
 * A stand-in for the Live2D Cubism SDK for Java (Cubism Framework), which no registry serves.
 * Only the members this app calls are here.
 */
package com.live2d.sdk.cubism.framework.motion;

public interface IFinishedMotionCallback {
    void execute(ACubismMotion motion);
}
