package com.evbenix.ZalvovanSSecurity;

public final class R
{
    private R()
    {
    }
}
