// Stand-in for Brigadier's CommandExceptionType (not the real interface): a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
