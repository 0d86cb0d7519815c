// Stand-in for the game engine (UE4): loads the native callbacks built from stubs/engine/ue4engine.c and hands
// the tests and the host what the com.evbenix classes reported to the engine.
package com.evbenix;

import java.io.File;

public final class UE4Engine {
    static {
        System.load(new File(System.getProperty("ue4engine.lib", "target/native/libue4engine.so")).getAbsolutePath());
    }

    private UE4Engine() {
    }

    /** The calls recorded since the last take, one a line: "name" or "name:arg[:arg]". */
    public static native String takeCalls();
}
