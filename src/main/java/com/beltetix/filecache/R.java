package com.beltetix.filecache;

public final class R {
}
