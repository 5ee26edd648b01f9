// Stand-in for the host class net.neoforged.neoforgespi.language.IModInfo.
package net.neoforged.neoforgespi.language;

/** A mod's metadata. */
public interface IModInfo {
    String getModId();

    String getVersion();
}
