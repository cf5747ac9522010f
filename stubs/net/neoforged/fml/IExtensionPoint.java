// Stand-in for NeoForge's extension point marker (the loader is not served here).
package net.neoforged.fml;

public interface IExtensionPoint {
}
