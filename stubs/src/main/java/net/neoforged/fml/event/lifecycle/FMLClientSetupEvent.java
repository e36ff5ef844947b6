// Stand-in for FML's FMLClientSetupEvent (not the real class): posted on the mod bus for the client side.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
