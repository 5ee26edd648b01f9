// Stand-in for the host class net.minecraft.client.renderer.texture.TextureAtlasSprite.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

/** One sprite's region [u0,u1] x [v0,v1] of its atlas. */
public class TextureAtlasSprite {
    private final ResourceLocation name;
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    TextureAtlasSprite(ResourceLocation name, float u0, float v0, float u1, float v1) {
        this.name = name;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    /** The atlas u at fraction {@code f} (0..1) across the sprite. */
    public float getU(float f) {
        return u0 + (u1 - u0) * f;
    }

    public float getV(float f) {
        return v0 + (v1 - v0) * f;
    }

    /** A consumer that maps sprite-local uvs (0..1) into this sprite's atlas region. */
    public VertexConsumer wrap(VertexConsumer delegate) {
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                delegate.addVertex(x, y, z);
                return this;
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                delegate.setColor(r, g, b, a);
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                delegate.setUv(getU(u), getV(v));
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                delegate.setUv1(u, v);
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                delegate.setUv2(u, v);
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                delegate.setNormal(x, y, z);
                return this;
            }
        };
    }

    /**
     * This stub gives only the sprite's name, unlike the game's class, whose text also lists the
     * sprite's contents and its u0, u1, v0 and v1 bounds.
     */
    @Override
    public String toString() {
        return name.toString();
    }
}
