/*
 * Same completer-first input routing as ChatScreen, built on GuiSleepMP and with no initial text
 * passed in. Clicks, wheel steps and key presses reach the Completor created in func_73866_w_
 * before GuiSleepMP sees them, so the input and drawing methods need that call first. Key 1 sends
 * a stop-sleeping action to the server instead of closing the screen; submitting text still closes
 * it.
 */
package velrifen.impl.client.gui.chat;

import java.io.IOException;

import net.minecraft.client.gui.GuiSleepMP;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.play.client.CPacketEntityAction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;

import org.lwjgl.input.Mouse;

public class MPChatScreen extends GuiSleepMP implements IPregenChat {
    Completor completer;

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
        // Screen X is eventX * field_146294_l / field_71443_c, and Y counts down from
        // field_146295_m - 1.
        int mouseX = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
        int mouseY = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
        int scroll = Mouse.getDWheel() / 120;

        // Steps the completer declines are multiplied by 7 unless func_146272_n() is true, then
        // passed to func_146229_b.
        if (scroll != 0 && !this.completer.onScroll(mouseX, mouseY, -scroll)) {
            if (!func_146272_n()) {
                scroll *= 7;

            }
            this.field_146297_k.field_71456_v.func_146158_b().func_146229_b(scroll);
        }
        // Wheel events skip the superclass handler.
        if (Mouse.getEventDWheel() == 0) {
            super.func_146274_d();
        }
    }

    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (this.completer.onClick(mouseX, mouseY)) {
            return;
        }
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    protected void func_73869_a(char typedChar, int keyCode) throws IOException {

        boolean update = false;
        // Once the completer declines a key, update is true, so text changes below are followed by
        // requestUpdate.
        if (completer.onKeyPress(keyCode)) {
            return;
        } else {
            update = true;
        }

        // Key 1 only sends the wake packet, with no completer update; keys 28 and 156 submit
        // non-empty trimmed text and close with func_147108_a(null).
        if (keyCode == 1) {
            this.wakeFromSleep();
        } else if (keyCode != 28 && keyCode != 156) {
            if (keyCode == 200) {
                this.func_146402_a(-1);
            } else if (keyCode == 208) {
                this.func_146402_a(1);
            } else if (keyCode == 201) {
                // Keys 201 and 209 move by func_146232_i() - 1 in either direction.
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

            this.field_146297_k.func_147108_a(null);
        }
    }

    /**
     * Sends CPacketEntityAction with STOP_SLEEPING for field_71439_g through field_71174_a; the
     * screen itself stays open.
     */
    private void wakeFromSleep() {
        NetHandlerPlayClient nethandlerplayclient = this.field_146297_k.field_71439_g.field_71174_a;
        nethandlerplayclient.func_147297_a(new CPacketEntityAction(this.field_146297_k.field_71439_g, CPacketEntityAction.Action.STOP_SLEEPING));
    }

    public static class Completor extends AdvancedTabCompleter {


        public Completor(GuiTextField textFieldIn) {
            super(textFieldIn, false);
        }

        @Override
        public BlockPos func_186839_b() {
            // Block position of a BLOCK hit in field_71476_x, else null.
            return (this.mc.field_71476_x != null && this.mc.field_71476_x.field_72313_a == RayTraceResult.Type.BLOCK) ? this.mc.field_71476_x.func_178782_a() : null;
        }

    }
}
