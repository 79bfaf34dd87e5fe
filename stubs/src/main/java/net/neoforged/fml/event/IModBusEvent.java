// Stand-in for the host game: marks the events that are posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
