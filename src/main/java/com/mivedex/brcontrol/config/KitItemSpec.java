/*
 * Legacy kit item with its registry id, count, slot name and optional SNBT, built by
 * createLegacyStack.
 */
package com.mivedex.brcontrol.config;

public class KitItemSpec {
    public String item = "minecraft:stone";
    public int count = 1;
    public String slot = "inventory";
    public String nbt = "";
}
