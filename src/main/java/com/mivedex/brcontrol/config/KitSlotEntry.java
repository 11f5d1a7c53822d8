/*
 * A kit entry holding a slot label, an index and the stack as SNBT text.
 */
package com.mivedex.brcontrol.config;

public class KitSlotEntry {
    public String slotType = "inventory";
    public int slot = 0;
    public String stack = "";
}
