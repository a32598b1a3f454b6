// Stand-in for DataFixerUpper's DataFixer: upgrades saved data of older versions; the stand-in game writes and reads
// one version only, so nothing is upgraded and no member is called.
package com.mojang.datafixers;

public interface DataFixer {
}
