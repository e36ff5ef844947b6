// Stand-in for TACZ's FireMode (not the real class).
package com.tacz.guns.api.item.gun;

public enum FireMode { AUTO, SEMI, BURST, UNKNOWN }
