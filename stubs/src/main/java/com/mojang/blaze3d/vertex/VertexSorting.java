// Stand-in for the host interface com.mojang.blaze3d.vertex.VertexSorting.
package com.mojang.blaze3d.vertex;

/** How translucent quads are ordered before drawing (a name only: nothing is drawn). */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() { };
}
