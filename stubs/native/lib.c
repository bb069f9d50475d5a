/*
 * Stand-in for the native library that cc.axyz.obrolio.utils.Utils loads by an empty name (System.loadLibrary(""),
 * which the host maps to lib.so). The library is not in the tree; none of Utils' external functions is called,
 * so this stand-in only lets Utils load.
 */
