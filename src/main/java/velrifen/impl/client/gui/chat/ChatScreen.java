/*
 * Replaces the standard chat input with one that lets a Completor see mouse clicks, wheel
 * scrolling and key presses first, falling back to GuiChat handling only when the completer does
 * not consume them. The completer is built from the text field in func_73866_w_, and every other
 * instance method dereferences it, so that call must come first. Completions passed to
 * func_184072_a and drawing in func_73863_a go to the same completer.
 */
package velrifen.impl.client.gui.chat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.input.Mouse;

public class ChatScreen extends GuiChat implements IPregenChat {
    Completor completer;

    /**
     * The new screen starts with whatever text getChatString picks from the given chat.
     */
    public ChatScreen(GuiChat chat) {
        super(getChatString(chat));
    }

    /**
     * Returns "/" when Minecraft's field_71462_r is null and field_74323_J.func_151470_d() is
     * true; otherwise reads the given chat's private default text, which ReflectionHelper finds
     * under either listed name.
     */
    private static String getChatString(GuiChat chat) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71462_r == null && mc.field_71474_y.field_74323_J.func_151470_d()) {
            return "/";
        }
        return (String) ReflectionHelper.getPrivateValue(GuiChat.class, chat, "defaultInputFieldText", "field_146410_g");
    }

    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        this.completer = new Completor(this.field_146415_a);
    }

    @Override
    public void func_184072_a(String... newCompletions) {
        this.completer.func_186840_a(newCompletions);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        super.func_73863_a(mouseX, mouseY, partialTicks);
        this.completer.render(mouseX, mouseY, this.field_146289_q);
    }

    @Override
    public void func_146274_d() throws IOException {
        // Raw mouse coordinates are scaled to screen units and Y is flipped: eventX 400 with
        // field_146294_l 427 and field_71443_c 854 gives 200, and eventY 0 maps to field_146295_m
        // - 1.
        int mouseX = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
        int mouseY = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
        // Integer division: a wheel delta of 240 gives 2, while anything under 120 in size gives 0
        // and skips scrolling.
        int scroll = Mouse.getDWheel() / 120;

        // The completer gets the negated step first; if it declines, the step is multiplied by 7
        // unless func_146272_n() is true, so 2 becomes 14.
        if (scroll != 0 && !this.completer.onScroll(mouseX, mouseY, -scroll)) {
            if (!func_146272_n()) {
                scroll *= 7;

            }
            this.field_146297_k.field_71456_v.func_146158_b().func_146229_b(scroll);
        }
        // The superclass handler runs only for events without wheel movement, so wheel input is
        // handled by the code above alone.
        if (Mouse.getEventDWheel() == 0) {
            super.func_146274_d();
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // A click the completer consumes never reaches GuiChat.
        if (this.completer.onClick(mouseX, mouseY)) {
            return;
        }
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    protected void func_73869_a(char typedChar, int keyCode) throws IOException {

        boolean update = false;
        // Keys the completer consumes end here; every other key sets update, so the non-submit
        // branches below finish with requestUpdate.
        if (completer.onKeyPress(keyCode)) {
            return;
        } else {
            update = true;
        }

        // Key 1 closes via func_147108_a(null) with no completer update; keys 28 and 156 submit
        // the trimmed text if not empty and close; 200 and 208 call func_146402_a with -1 and 1.
        if (keyCode == 1) {
            this.field_146297_k.func_147108_a((GuiScreen) null);
        } else if (keyCode != 28 && keyCode != 156) {
            if (keyCode == 200) {
                this.func_146402_a(-1);
            } else if (keyCode == 208) {
                this.func_146402_a(1);
            } else if (keyCode == 201) {
                // Keys 201 and 209 scroll by func_146232_i() - 1 one way or the other: with 20
                // they move 19 or -19.
                this.field_146297_k.field_71456_v.func_146158_b().func_146229_b(this.field_146297_k.field_71456_v.func_146158_b().func_146232_i() - 1);
            } else if (keyCode == 209) {
                this.field_146297_k.field_71456_v.func_146158_b().func_146229_b(-this.field_146297_k.field_71456_v.func_146158_b().func_146232_i() + 1);
            } else {
                this.field_146415_a.func_146201_a(typedChar, keyCode);
            }
            if (update) {
                completer.requestUpdate();
            }
        } else {
            String s = this.field_146415_a.func_146179_b().trim();

            if (!s.isEmpty()) {
                this.func_175275_f(s);
            }

            this.field_146297_k.func_147108_a((GuiScreen) null);
        }
    }

    public static class Completor extends AdvancedTabCompleter {


        public Completor(GuiTextField textFieldIn) {
            super(textFieldIn, false);
        }

        @Override
        public BlockPos func_186839_b() {
            // Yields the block position of field_71476_x only when it is a BLOCK hit; null or any
            // other type gives null.
            return (this.mc.field_71476_x != null && this.mc.field_71476_x.field_72313_a == RayTraceResult.Type.BLOCK) ? this.mc.field_71476_x.func_178782_a() : null;
        }

    }
}
