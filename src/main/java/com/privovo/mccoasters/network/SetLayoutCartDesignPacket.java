package com.privovo.mccoasters.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Set the cart design used for the layout at {@code anchor}. An empty
 * {@link #designName} ({@link #CLEAR}) clears the layout's design.
 */
public record SetLayoutCartDesignPacket(BlockPos anchor, String designName)
    implements CustomPacketPayload {

  /** The {@link #designName} value meaning "no design". */
  public static final String CLEAR = "";

  public static final Type<SetLayoutCartDesignPacket> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("mccoasters", "set_layout_cart_design"));

  /**
   * Clearing has no separate flag. CLEAR goes over the wire as an ordinary zero-length string, so
   * the receiver must compare designName against CLEAR to tell a clear from a selection.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, SetLayoutCartDesignPacket> STREAM_CODEC =
      StreamCodec.composite(
          BlockPos.STREAM_CODEC,
          SetLayoutCartDesignPacket::anchor,
          ByteBufCodecs.STRING_UTF8,
          SetLayoutCartDesignPacket::designName,
          SetLayoutCartDesignPacket::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
