package com.valdetec.devicecarbon;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.valdetec.devicecarbon.permission.C2D_MESSAGE";
    }
}
