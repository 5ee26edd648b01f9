// Stand-in for the host class net.minecraft.client.renderer.PostChain.
package net.minecraft.client.renderer;

/** A chain of post-processing passes (only named by the code). */
public class PostChain {
}
