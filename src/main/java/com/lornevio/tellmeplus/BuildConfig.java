package com.lornevio.tellmeplus;

public final class BuildConfig
{
    public final static boolean   DEBUG = true;
}
