// Stand-in for the host game: something a mod hands to the loader, such as a config screen factory.
package net.neoforged.fml;

public interface IExtensionPoint {
}
