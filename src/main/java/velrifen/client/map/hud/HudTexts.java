/*
 * Builds the text lines shown on the map HUD: in-game and wall-clock time, frame rate, dimension,
 * biome, block, chunk and region coordinates, and light levels. Every method is static and builds
 * a fresh Component from the current client state on each call. The position-based texts all read
 * HudMap.INSTANCE.position(), so they describe the same block. Methods that need the client level
 * either fall back to a default or return an empty text when there is no level loaded.
 */
package velrifen.client.map.hud;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;

import org.apache.commons.lang3.time.DurationFormatUtils;

import velrifen.MapConfigs;
import velrifen.base.api.TextUtil;
import velrifen.base.mixins.client.MinecraftMixin;

public class HudTexts {
  /**
   * Pattern strings in java.time DateTimeFormatter syntax, in 24-hour and 12-hour variants with
   * and without seconds or an AM/PM marker.
   */
  public static final String[] VALID_TIME_FORMATS = new String[]{"HH:mm:ss", "H:mm:ss", "HH:mm", "H:mm", "hh:mm:ss a", "h:mm:ss a", "hh:mm:ss ", "h:mm:ss", "hh:mm a", "h:mm a", "hh:mm", "h:mm"};

  public static Component getTime() {
    Level level = Minecraft.getInstance().level;
    // Day time is shifted by 6000 ticks because tick 0 of a Minecraft day is 06:00. For example,
    // dayTime 0 gives time 6000, and with no level loaded the text reads 06:00.
    long time = ((level == null ? 0 : level.getDayTime()) + 6000L) % 24000;
    // A day has 24000 ticks and 86400 seconds, so multiplying by 3.6 gives seconds since midnight,
    // despite the variable name. For example, 6000 gives 21600 s.
    long ms = (long)(time * 3.6);

    // formatDuration expects milliseconds, hence the extra factor of 1000. For example, 21600 s
    // formats as "06:00".
    return TextUtil.literal(DurationFormatUtils.formatDuration(ms * 1000L, "HH:mm")).append(" (").append(getTimeName(time)).append(")");
  }

  /**
   * Maps the shifted tick count to a period name. Evening covers 18000–20000, morning covers
   * 4000–6000, both inclusive, and day covers 6001–17999. Everything else, such as 20001–23999 or
   * 0–3999, is night. At exactly 6000 the morning check wins before the day check.
   */
  private static Component getTimeName(long time) {
    if (time >= 18000 && time <= 20000) return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.evening");
    if (time >= 4000 && time <= 6000) return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.morning");
    if (time > 6000 && time < 18000) return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.day");
    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.night");
  }


  public static Component getSystemTime() {
    // The pattern comes from the client config and is parsed again on each call. ofPattern throws
    // IllegalArgumentException if the configured string is not a valid pattern.
    return TextUtil.literal(DateTimeFormatter.ofPattern(MapConfigs.MiniMapClient.TIME_FORMAT.get()).format(LocalTime.now()));
  }

  public static Component fps() {
    String fps = Minecraft.getInstance().fpsString;
    int idx = fps.indexOf(" ");
    if (idx > 0) {
      fps = fps.substring(0, idx);
    }

    // The frame count passed to the translation comes from MinecraftMixin.getFramesPerSecond().
    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.fps", MinecraftMixin.getFramesPerSecond());
  }

  public static Component dimension() {
    Level level = Minecraft.getInstance().level;

    // Uses the overworld key when no level is loaded, so the HUD still shows a dimension name.
    return TextUtil.dimension(level == null ? Level.OVERWORLD : level.dimension());
  }

  public static Component biome() {
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) return TextUtil.empty();

    // Looks up the biome at the HUD position and resolves it to its registry key through the
    // connection's biome registry. registryOrThrow throws if that registry is missing.
    return TextUtil.biome(mc.getConnection().registryAccess().registryOrThrow(Registries.BIOME)
        .getKey(mc.level.getBiome(HudMap.INSTANCE.position()).value()));
  }

  public static Component position() {
    BlockPos position = HudMap.INSTANCE.position();

    // The fourth argument is the section index along Y, computed with an arithmetic shift that
    // floors. For example, y = -37 gives -3.
    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.position", position.getX(), position.getY(), position.getZ(), position.getY() >> 4);
  }

  public static Component chunkXYZ() {
    BlockPos position = HudMap.INSTANCE.position();

    // Shifting right by 4 floors toward negative infinity, so x = -1 lies in chunk -1, not chunk
    // 0.
    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.chunkxyz",
        position.getX() >> 4, position.getY() >> 4, position.getZ() >> 4);
  }

  public static Component chunkXYZRelative() {
    BlockPos position = HudMap.INSTANCE.position();

    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.chunkxyz.relative",
        position.getX() >> 4, position.getY() >> 4, position.getZ() >> 4,
        position.getX() & 15, position.getY() & 15, position.getZ() & 15);
  }

  public static Component chunkXZ() {
    BlockPos position = HudMap.INSTANCE.position();

    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.chunkxz", position.getX() >> 4, position.getZ() >> 4);
  }

  public static Component chunkXZRelative() {
    BlockPos position = HudMap.INSTANCE.position();

    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.chunkxz.relative",
        position.getX() >> 4, position.getZ() >> 4,
        position.getX() & 15, position.getZ() & 15);
  }

  public static Component region() {
    BlockPos position = HudMap.INSTANCE.position();

    // A shift of 9 groups blocks into 512-block regions. For example, x = 1000 gives region 1 and
    // x = -1 gives region -1.
    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.region", position.getX() >> 9, position.getZ() >> 9);
  }

  public static Component regionRelative() {
    BlockPos position = HudMap.INSTANCE.position();

    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.region.relative",
        position.getX() >> 9, position.getZ() >> 9,
        position.getX() & (512 - 1), position.getZ() & (512 - 1));
  }

  public static Component lightLevel() {
    BlockPos position = HudMap.INSTANCE.position();
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null) return TextUtil.empty();

    // The first value is the raw combined brightness with a sky darkening of 0. The sky and block
    // light layers follow separately, each from 0 to 15.
    return TextUtil.translate("gui.chunk_pregen.servermap.hud.overlays.light",
        level.getRawBrightness(position, 0),
        level.getBrightness(LightLayer.SKY, position),
        level.getBrightness(LightLayer.BLOCK, position));
  }
}
