package com.branefen.blogspot.zenith.module.java.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for Zenith's default config of a module: each key with the value at the same index.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultConfig {
    String[] keys();
    String[] values();
}
