package com.dradevik.najwa;

public final class R {
}
