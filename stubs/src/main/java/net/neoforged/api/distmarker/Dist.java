// Stand-in for the host class net.neoforged.api.distmarker.Dist.
package net.neoforged.api.distmarker;

/** Which side a program is: a game client or a dedicated server. */
public enum Dist { CLIENT, DEDICATED_SERVER }
