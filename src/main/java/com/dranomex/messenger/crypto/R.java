package com.dranomex.messenger.crypto;

public final class R {

    private R() {}
}
