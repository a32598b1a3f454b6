/*
 * Defines the packet contract and shared buffer helpers. An implementation writes its fields in
 * write, reads them back in the same order in read, and then handles them in process with the
 * player involved. Packets with no payload can extend IRequestPacket, whose read and write do
 * nothing. The static helpers frame maps and collections as a count followed by the entries, so
 * each read helper needs readers that match the layout the writer used.
 */
package velrifen.base.api.network;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.PacketBuffer;

public interface IPregenPacket
{
	void write(PacketBuffer buffer) throws IOException;

	void read(PacketBuffer buffer) throws IOException;

	void process(EntityPlayer player);
	
	default boolean needsMainThreads() { return true; }
	
	public interface IRequestPacket extends IPregenPacket
	{
		@Override
		default void write(PacketBuffer buffer) throws IOException {}

		@Override
		default void read(PacketBuffer buffer) throws IOException {}
	}
	
	public static NBTTagCompound readNBT(PacketBuffer buff)
	{
		try
		{
			return buff.func_150793_b();
		}
		catch(IOException e)
		{
			return new NBTTagCompound();
		}
	}
	
	public static <K, V> void writeMap(PacketBuffer buff, Map<K, V> elements, BiConsumer<PacketBuffer, K> keyWriter, BiConsumer<PacketBuffer, V> valWriter)
	{
		buff.func_150787_b(elements.size());
		for(Map.Entry<K, V> entry : elements.entrySet())
		{
			keyWriter.accept(buff, entry.getKey());
			valWriter.accept(buff, entry.getValue());
		}
	}
	
	public static <K, V> void readMap(PacketBuffer buff, Map<K, V> elements, Function<PacketBuffer, K> keyReader, Function<PacketBuffer, V> valReader)
	{
		int count = buff.func_150792_a();
		
		for(int i = 0; i < count; i++)
		{
			K key = keyReader.apply(buff);
			V val = valReader.apply(buff);
			
			// An entry where either reader returns null is dropped, but its bytes have already
			// been consumed, so the entries after it stay aligned and the map may end up smaller
			// than the count.
			if(key != null && val != null)
			{
				elements.put(key, val);
			}
		}
	}
	
	public static <T> void writeCollectionReverse(PacketBuffer buff, Collection<T> elements, BiConsumer<PacketBuffer, T> action)
	{
		// Swaps the argument order so a buffer-first writer can reuse writeCollection's
		// element-first callback.
		writeCollection(buff, elements, (T val, PacketBuffer pb) -> action.accept(pb, val));
	}
	
	public static <T> void writeCollection(PacketBuffer buff, Collection<T> elements, BiConsumer<T, PacketBuffer> action)
	{
		buff.func_150787_b(elements.size());
		for(T t : elements)
		{
			action.accept(t, buff);
		}
	}
	
	public static <T> void readCollection(PacketBuffer buff, Collection<T> list, Function<PacketBuffer, T> parser)
	{
		int count = buff.func_150792_a();
		
		for(int i = 0; i < count; i++)
		{
			T result = parser.apply(buff);
			// Null results are skipped the same way, so the collection can gain fewer elements
			// than the count read.
			if(result != null)
			{
				list.add(result);
			}
		}
	}
}
