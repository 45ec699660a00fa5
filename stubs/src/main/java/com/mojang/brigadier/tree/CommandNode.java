// Stand-in for Brigadier's command tree node: a literal word or a typed argument, its children and
// the command it runs.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    /**
     * A null type makes a literal node that matches its name.
     */
    public CommandNode(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public void addChild(CommandNode<S> child) {
        CommandNode<S> existing = children.get(child.name);
        if (existing == null) {
            children.put(child.name, child);
            return;
        }
        // Registering the same literal again merges the new branches into the existing node.
        if (child.command != null) {
            existing.command = child.command;
        }
        for (CommandNode<S> grandChild : child.children.values()) {
            existing.addChild(grandChild);
        }
    }

    public CommandNode<S> findLiteral(String word) {
        CommandNode<S> child = children.get(word);
        return child != null && child.type == null ? child : null;
    }

    public CommandNode<S> findArgument() {
        for (CommandNode<S> child : children.values()) {
            if (child.type != null) {
                return child;
            }
        }
        return null;
    }
}
