/*
 * Defines eight action identifiers: open kits, go to hub, and start/end or test/stop pairs.
 */
package com.mivedex.brcontrol.net;

public enum ActionType {
    OPEN_KITS,
    GO_HUB,
    START_BR,
    END_BR,
    START_DM,
    END_DM,
    ZONE_TEST,
    ZONE_STOP
}
