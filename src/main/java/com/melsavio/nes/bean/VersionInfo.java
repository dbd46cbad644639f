package com.melsavio.nes.bean;

/**
 * The version.json of a game package.
 */
public class VersionInfo {
    public String timestamp;
}
