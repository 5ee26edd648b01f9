// Stand-in for the host class com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;

/** A named vertex layout; the stand-in's builders store the position of each vertex. */
public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** How vertices group into primitives. */
    public enum Mode {
        LINES, TRIANGLES, QUADS
    }
}
