// Stand-in for the host class com.mojang.blaze3d.vertex.DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

/** The vertex layouts the code names. */
public final class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");

    private DefaultVertexFormat() {
    }
}
