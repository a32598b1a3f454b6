package velrifen.common.networking.packets;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import velrifen.ChunkVelrifen;
import velrifen.base.api.TextUtil;
import velrifen.client.helpers.IWorldAcceptor;
import velrifen.common.networking.IPregenPacket;
import velrifen.common.networking.NetworkManager;
import velrifen.common.tracker.ServerTracker;
import velrifen.common.tracker.WorldTracker;
import velrifen.common.tracker.types.IWorldEntry;
import velrifen.common.utils.misc.PregenAction;

/**
 * Packets for listing and deleting world entries of a given type in one dimension. The int type
 * selects the IWorldEntry reader on both ends, so writer and reader must use the same value.
 */
public class TypePacket {

    public static class Request implements IPregenPacket {
        int type;
        ResourceKey<Level> dimension;
        public Request() {}

        public Request(int type, ResourceKey<Level> dimension)
        {
            this.type = type;
            this.dimension = dimension;
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            // Field order here must match read: type, then dimension id.
            buffer.m_130130_(this.type);
            buffer.m_130085_(this.dimension.m_135782_());
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            this.type = buffer.m_130242_();
            this.dimension = ResourceKey.m_135785_(Registry.f_122819_, buffer.m_130281_());
        }

        @Override
        public void process(Player player) {
            // A refused or unknown-dimension request still gets an empty Answer so the client
            // screen receives a reply.
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_SCANNING)) {
                player.m_5661_(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                NetworkManager.INSTANCE.sendToPlayer(new Answer(this.type), player);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(this.dimension);
            if (tracker == null) {
                NetworkManager.INSTANCE.sendToPlayer(new Answer(this.type), player);
                return;
            }
            NetworkManager.INSTANCE.sendToPlayer(new Answer(this.type, IWorldEntry.byLevel(this.type, tracker.getWorld())), player);
        }
    }

    public static class DeleteAction implements IPregenPacket {
        int type;
        ResourceKey<Level> dimension;
        IWorldEntry entry;
        public DeleteAction() {}
        public DeleteAction(int type, ResourceKey<Level> dimension, IWorldEntry entry)
        {
            this.type = type;
            this.dimension = dimension;
            this.entry = entry;
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(this.type);
            buffer.m_130085_(this.dimension.m_135782_());
            this.entry.write(buffer);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            this.type = buffer.m_130242_();
            this.dimension = ResourceKey.m_135785_(Registry.f_122819_, buffer.m_130281_());
            // The type must be read before the entry, because it picks the decoder for the rest of
            // the buffer.
            this.entry = IWorldEntry.byId(this.type).apply(buffer);
        }

        @Override
        public void process(Player player) {
            // Deletion only runs for a server-side player; anything else is dropped silently.
            if (!(player instanceof ServerPlayer))
                return;
            // Entries that refuse deletion are ignored before the permission check, so the player
            // gets no message for them.
            if (!this.entry.canDelete(false))
                return;
            if (!ChunkVelrifen.canDoAction(player, PregenAction.ALL_DELETION)) {
                player.m_5661_(TextUtil.translate("network.chunk_pregen.failures.no_permissions"), false);
                return;
            }
            WorldTracker tracker = ServerTracker.INSTANCE.getWorldTracker(this.dimension);
            if (tracker == null) {
                player.m_5661_(TextUtil.translate("network.chunk_pregen.failures.no_dimension"), false);
                return;
            }
            // The deleteWorld result is formatted into the chat message, and the deletion runs
            // while that message is being built.
            player.m_6352_(TextUtil.translate("gui.chunk_pregen.dimension_screen.deleted", NUMBERS.format(this.entry.deleteWorld(tracker, player)), this.entry.getName(tracker.getWorld().m_5962_())), Util.f_137441_);
            // The refreshed list is sent back so the open screen shows the state after the
            // deletion.
            NetworkManager.INSTANCE.sendToPlayer(new Answer(this.type, IWorldEntry.byLevel(this.type, tracker.getWorld())), player);
        }
    }

    public static class Answer implements IPregenPacket {

        int type;
        /**
         * Starts empty so the type-only constructor and read both have a list to use.
         */
        List<IWorldEntry> list = new ObjectArrayList<>();

        public Answer() {}
        public Answer(int type) {
            this.type = type;
        }

        public Answer(int type, List<IWorldEntry> list)
        {
            this.type = type;
            this.list = list;
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(this.type);
            IPregenPacket.writeCollection(buffer, this.list, IWorldEntry::write);
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            this.type = buffer.m_130242_();
            // Entries are appended to the existing list, so read expects a freshly built Answer.
            IPregenPacket.readCollection(buffer, this.list, IWorldEntry.byId(this.type));
        }

        @Override
        public void process(Player player) {
            processClient();
        }

        /**
         * Client-only code is kept in its own method so process does not touch client classes
         * directly.
         */
        @OnlyIn(Dist.CLIENT)
        public void processClient() {
            Screen screen = Minecraft.m_91087_().f_91080_;
            // Data is dropped if the player has already closed or switched the screen.
            if (screen instanceof IWorldAcceptor)
                ((IWorldAcceptor) screen).acceptWorldData(this.type, this.list);
        }
    }
}
