/*
 * Parses a whole-number radius and rejects values outside an inclusive range. The factories fill
 * missing bounds with the int extremes, so integer() accepts any int and integer(min) has no upper
 * limit.
 */
package velrifen.common.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A task radius in chunks, a whole number within a range.
 */
public class RadiusArgument implements ArgumentType<Integer> {
    final int min;
    final int max;

    private RadiusArgument(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static RadiusArgument integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static RadiusArgument integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static RadiusArgument integer(int min, int max) {
        return new RadiusArgument(min, max);
    }

    /**
     * Out of range values leave the cursor at the start of the number.
     */
    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        // Both bounds are inclusive: with integer(1, 32), 1 and 32 pass, 0 fails as too low
        // against 1 and 40 fails as too high against 32, and each error points at the typed
        // number.
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < this.min) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.integerTooLow().createWithContext(reader, value, this.min);
        }
        if (value > this.max) {
            reader.setCursor(start);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.integerTooHigh().createWithContext(reader, value, this.max);
        }
        return value;
    }
}
