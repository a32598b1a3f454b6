// Stand-in for Minecraft's ByteBufCodecs: the stream codecs this mod calls.
package net.minecraft.network.codec;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;

public interface ByteBufCodecs {
	int PLAYER_NAME_LENGTH = 16;

	/**
	 * A profile travels as its id and its name.
	 */
	StreamCodec<ByteBuf, GameProfile> GAME_PROFILE = StreamCodec.of((buffer, profile) -> {
		FriendlyByteBuf out = new FriendlyByteBuf(buffer);
		out.writeUUID(profile.getId());
		out.writeUtf(profile.getName(), PLAYER_NAME_LENGTH);
	}, buffer -> {
		FriendlyByteBuf in = new FriendlyByteBuf(buffer);
		return new GameProfile(in.readUUID(), in.readUtf(PLAYER_NAME_LENGTH));
	});
}
