package com.dalmerel.androidiap;

public final class R {
}
