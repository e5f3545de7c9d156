// Stand-in for Paper's Command.
package org.bukkit.command;

public abstract class Command {

    protected Command(String name) {
    }
}
