/*
 * One kit as stored in kits.json; slots holds SNBT stack entries, and items holds the legacy list
 * still read for older kits.
 */
package com.mivedex.brcontrol.config;

import java.util.ArrayList;
import java.util.List;

public class KitDefinition {
    public String id = "default";
    public String displayName = "Default";
    public String iconItem = "minecraft:chest";
    public String iconStack = "";
    public int selectedHotbarSlot = 0;
    public List<KitItemSpec> items = new ArrayList<>();
    public List<KitSlotEntry> slots = new ArrayList<>();
}
