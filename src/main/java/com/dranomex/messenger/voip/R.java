package com.dranomex.messenger.voip;

public final class R {

    private R() {}
}
