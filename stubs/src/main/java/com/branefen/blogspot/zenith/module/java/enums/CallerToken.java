package com.branefen.blogspot.zenith.module.java.enums;

/**
 * Stand-in for Zenith's caller tokens: who asks the module manager.
 */
public enum CallerToken {
    ZENITH
}
