// Stand-in for the host game: the client or the dedicated server.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

}
