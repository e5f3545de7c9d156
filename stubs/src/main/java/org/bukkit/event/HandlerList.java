// Stand-in for Paper's HandlerList; the stand-in server finds listeners itself.
package org.bukkit.event;

public class HandlerList {
}
