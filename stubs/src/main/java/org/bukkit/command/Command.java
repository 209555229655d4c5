// Stand-in for Bukkit's Command: handed to onCommand, which reads nothing from it.
package org.bukkit.command;

public class Command {
}
