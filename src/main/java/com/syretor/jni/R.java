package com.syretor.jni;

public final class R {
    private R() {
    }
}
