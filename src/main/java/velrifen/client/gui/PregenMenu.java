/*
 * Builds a client screen with three tabs, and each tab holds sub-tabs whose activator buttons
 * switch between lists of widgets. On each init the screen asks the server for permissions, copies
 * the overlay settings from PregenConfig into the widget states, and rebuilds every tab and
 * sub-tab before reapplying the selected tab. The constructor asks the server for task data, and
 * tick repeats that request every 20 ticks; the replies land in receiveData and
 * receivePermissions. Each frame, renderBack first turns permission-gated widgets on or off and
 * then draws a panel sized for the current sub-tab, and renderFront draws its labels. Widget
 * callbacks either write to PregenConfig and save it, send a numbered CommandPacket.Action, or
 * open another screen.
 */
package velrifen.client.gui;

import carbonconfiglib.CarbonConfig;
import carbonconfiglib.gui.api.IModConfig;
import carbonconfiglib.gui.impl.carbon.ModConfigs;
import carbonconfiglib.gui.base.helpers.Align;
import carbonconfiglib.gui.screens.ConfigListScreen;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import velrifen.PregenConfig;
import velrifen.base.api.TextUtil;
import velrifen.base.impl.BasePregenScreen;
import velrifen.base.impl.comp.CycleButton;
import velrifen.base.impl.comp.PregenButton;
import velrifen.base.impl.comp.PregenButtonGroup;
import velrifen.base.impl.comp.PregenCheckBox;
import velrifen.base.impl.comp.PregenSlider;
import velrifen.client.gui.commands.DeleteCommandScreen;
import velrifen.client.gui.commands.GenCommandScreen;
import velrifen.client.gui.commands.TaskScreen;
import velrifen.common.networking.packets.CommandPacket;
import velrifen.common.utils.config.internal.PregenOverlay;
import velrifen.common.utils.misc.PregenAction;

public class PregenMenu extends BasePregenScreen{

    /**
     * Factory that makes a new menu on each call, so each caller gets fresh state and a fresh data
     * request.
     */
    public static Supplier<Screen> MENU = PregenMenu::new;

    /**
     * Tab bar; selecting a tab button calls setMenu with that button's position, and menus holds
     * one Menu per tab in the same order (info, server data, commands).
     */
    protected PregenButtonGroup group = new PregenButtonGroup(this::setMenu);
    protected Menu[] menus = new Menu[] {new Menu(), new Menu(), new Menu()};

    ///Overlay Menu
    PregenCheckBox.CheckboxState pregenOverlay = new PregenCheckBox.CheckboxState(false, true).withStateListener(this::togglePregen);
    /**
     * Poll-rate slider state, labelled through ticks; moving it writes the value to the pregen
     * overlay config through setPregenPollRate.
     */
    PregenSlider.SliderState pregenPollRate = new PregenSlider.SliderState(1, 1, 20, this::ticks).setListener(this::setPregenPollRate);
    
    /**
     * Cycles through 0, 1 and 2, labelled by autoListenState; the value comes from receiveData and
     * changes go to the server through setChatListenState.
     */
    CycleButton.CycleState<Integer> listenState = new CycleButton.CycleState<>(0, (Function<Integer, Component>)this::autoListenState, new Integer[] {0, 1, 2});
    /**
     * Two-state toggle labelled by listening; like listenState, it mirrors server data and sends
     * an action when changed.
     */
    CycleButton.CycleState<Boolean> listening = new CycleButton.CycleState<>(false, (Function<Boolean, Component>)this::listening, new Boolean[] {false, true});

    PregenCheckBox.CheckboxState trackerOverlay = new PregenCheckBox.CheckboxState(false, false).withStateListener(this::toggleTracker);
    PregenSlider.SliderState trackerPollRate = new PregenSlider.SliderState(1, 1, 20, this::ticks).setListener(this::setTrackerPollRate);
    /**
     * Dimension picker that starts at the overworld, offers the keys from dimensions(), and is
     * overwritten from the config in loadSettings.
     */
    CycleButton.CycleState<ResourceKey<Level>> dimension = new CycleButton.CycleState<>(Level.OVERWORLD, TextUtil::dimension, dimensions());

    /**
     * Groups each gated widget under the action it needs; updatePermissions walks this map every
     * frame to set each widget's active flag.
     */
    protected EnumMap<PregenAction, List<AbstractWidget>> permissions = new EnumMap<>(PregenAction.class);

    /**
     * Actions the server allows, replaced as a whole by each receivePermissions call; until the
     * first reply it is empty, so every gated widget renders inactive.
     */
    protected EnumSet<PregenAction> allowedActions = EnumSet.noneOf(PregenAction.class);

    /**
     * True until the first receiveData after an init; that first reply also refreshes the labels
     * of the two server-driven cycle buttons.
     */
    boolean update = true;
    private int totalTasks = 0;
    private int runningTasks = 0;
    private int pausedTasks = 0;
    
    /**
     * Requests task data right away, so the counters can fill before the first 20-tick refresh in
     * tick.
     */
    public PregenMenu() {
        super(TextUtil.guiConstructor());
        sendToServer(new CommandPacket.Request());     
    }
    
    /**
     * Copies the saved settings into the widget states, both overlays' enabled flag and poll rate
     * plus the detail dimension. The stored dimension string goes through ResourceLocation.parse,
     * which throws on a malformed id, so a bad config value stops init here.
     */
    protected void loadSettings() {
        PregenConfig config = PregenConfig.INSTANCE;
        PregenOverlay overlay = config.pregenOverlay;        
        this.pregenOverlay.setChecked(overlay.enabled());            
        this.pregenPollRate.set(overlay.pollRate());
        
        overlay = config.trackerOverlay;
        this.trackerOverlay.setChecked(overlay.enabled());            
        this.trackerPollRate.set(overlay.pollRate());
        dimension.setValue(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(config.detailDimension.get())));
    }
    
    @Override
    public void init() {
        // Permissions are requested again on every init, and update is re-armed so the next data
        // reply refreshes the cycle labels.
        this.sendToServer(new CommandPacket.RequestPerms());
        this.update = true;      
        // Loading settings before the tabs are built means the states already hold config values
        // when the widgets are created from them.
        this.loadSettings();
        super.init();        
        // Clearing the tab bar, and each Menu in the add methods, stops a repeated init from
        // stacking duplicate buttons.
        group.clear();
        
        addInfoMenu();
        addServerDataMenu();
        addCommandMenu();
        
        button(-40, -30, 80, 18, Align.CENTER, Align.END, TextUtil.translate("gui.chunk_pregen.retrogen_selector.back"), b -> this.onClose());
        // Reapplies visibility for whichever tab the group reports as active, because the rebuilt
        // widgets would otherwise keep their default visibility.
        setMenu(group.getActiveIndex());
    }

    /**
     * Adds the first tab button and rebuilds its three sub-tabs: pregen overlay, tracker overlay
     * and misc. Each addMenu call returns the list that the next widgets join, and those widgets
     * are shown only while that sub-tab is selected.
     */
    protected void addInfoMenu() {
        this.group.addButton(button(15, 15, 40, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.info"), emptyAction()));            

        this.menus[0].clear();
        List<AbstractWidget> list = this.menus[0].addMenu(button(getX(0), 35, 90, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.pregen_overlay"), emptyAction()));
        list.add(checkbox(180, 72, 14, 14, this.pregenOverlay));
        list.add(slider(134, 88, 60, 14, this.pregenPollRate));  
        list.add(button(134, 104, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.open"), this::openPregenConfig));
        
        list = this.menus[0].addMenu(button(110, 35, 95, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.tracker_overlay"), emptyAction()));
        list.add(checkbox(180, 72, 14, 14, this.trackerOverlay));
        list.add(slider(134, 88, 60, 14, this.trackerPollRate));
        // withSelectScreen is applied to this dimension cycle button only; a change saves the
        // chosen dimension through setDetailedDimension.
        list.add(cycleButton(114, 104, 80, 14, this.dimension, this::setDetailedDimension).withSelectScreen());
        list.add(button(134, 120, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.open"), this::openTrackerConfig));  
        
        list = this.menus[0].addMenu(button(getX(1), 35, 40, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.misc"), emptyAction()));
        list.add(cycleButton(134, 72, 60, 14, this.listenState, this::setChatListenState));
        list.add(cycleButton(134, 88, 60, 14, this.listening, this::setListening));        
        list.add(button(134, 104, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.open"), this::openConfig));
    }

    /**
     * Second tab, for world-data viewers and the disk viewer. Every button here goes through
     * permission, so each one is inactive unless the server allowed its action; the chunk viewer
     * needs CHUNK_SCANNING and the disk viewer needs DISK_SCAN, while the rest need ALL_SCANNING.
     */
    protected void addServerDataMenu() {
        this.group.addButton(button(60, 15, 75, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.server_data"), emptyAction()));

        this.menus[1].clear();
        List<AbstractWidget> list = this.menus[1].addMenu(button(15, 35, 75, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.world_data"), emptyAction()));
        list.add(permission(PregenAction.ALL_SCANNING, button(104, 72, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.open"), this::openEntityViewer)));
        list.add(permission(PregenAction.ALL_SCANNING, button(104, 88, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.open"), this::openBlockViewer)));
        list.add(permission(PregenAction.ALL_SCANNING, button(104, 104, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.open"), this::openTileViewer)));
        list.add(permission(PregenAction.CHUNK_SCANNING, button(104, 120, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.open"), this::openChunkViewer)));
        list.add(permission(PregenAction.ALL_SCANNING, button(104, 136, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.open"), this::openStructureViewer)));

        
        list = this.menus[1].addMenu(button(95, 35, 40, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.misc"), emptyAction()));
        list.add(permission(PregenAction.DISK_SCAN, button(114, 72, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.open"), this::openDiskViewer)));
    }

    /**
     * Third tab: task creators, selectors, and bulk task actions. All of these are gated by
     * COMMANDS except the retrogen selector button, which stays active for everyone.
     */
    protected void addCommandMenu() {
        this.group.addButton(button(getX(2), 15, 60, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.commands"), emptyAction()));

        this.menus[2].clear();
        List<AbstractWidget> list = this.menus[2].addMenu(button(15, 35, 95, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.task_generators"), emptyAction()));
        list.add(permission(PregenAction.COMMANDS, button(129, 72, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.create"), this::openGenerationCreator)));
        list.add(permission(PregenAction.COMMANDS, button(129, 88, 60, 14, TextUtil.translate("gui.chunk_pregen.menu.create"), this::openDeletionCreator)));
        
        list = this.menus[2].addMenu(button(115, 35, 60, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.selectors"), emptyAction()));
        list.add(permission(PregenAction.COMMANDS, button(129, 72, 70, 14, TextUtil.translate("gui.chunk_pregen.menu.view_tasks"), this::openTaskList)));
        list.add(button(129, 88, 70, 14, TextUtil.translate("gui.chunk_pregen.menu.select"), this::openRetrogen));

        list = this.menus[2].addMenu(button(180, 35, 50, 16, Align.START, Align.START, TextUtil.translate("gui.chunk_pregen.menu.actions"), emptyAction()));
        list.add(permission(PregenAction.COMMANDS, button(129, 72, 90, 14, TextUtil.translate("gui.chunk_pregen.menu.pause"), this::pauseAll)));
        list.add(permission(PregenAction.COMMANDS, button(129, 88, 90, 14, TextUtil.translate("gui.chunk_pregen.menu.resume"), this::resumeAll)));
        list.add(permission(PregenAction.COMMANDS, button(129, 104, 90, 14, TextUtil.translate("gui.chunk_pregen.menu.stop"), this::stopAll)));
        list.add(permission(PregenAction.COMMANDS, button(129, 120, 90, 14, TextUtil.translate("gui.chunk_pregen.menu.continue"), this::continueAny)));
        list.add(permission(PregenAction.COMMANDS, button(129, 136, 90, 14, TextUtil.translate("gui.chunk_pregen.menu.remove"), this::removeAll)));
    }
    
    /**
     * Gives the x position of a few tab and sub-tab buttons: 0 gives 15, 1 gives 210, 2 gives 140,
     * and any other index gives -1.
     */
    protected int getX(int index) {
        switch(index) {
            case 0:
                return 15;
            case 1:
                return 210;
            case 2:
                return 140;
            default:
                return -1;
        }
    }
    
    @Override
    public void tick() {
        super.tick();
        // Every 20th tick it asks for fresh task data, so the counters in the actions sub-tab keep
        // updating while the screen is open.
        if (this.tick % 20 == 0) {
            this.sendToServer(new CommandPacket.Request());
        }        
    }
    
    /**
     * Registers a widget under an action and installs a tooltip that explains the missing
     * permission only while the widget is inactive. It returns the same widget so it can be
     * wrapped inline when adding to a list.
     */
    protected <T extends PregenButton> T permission(PregenAction action, T widget) {
        this.permissions.computeIfAbsent(action, a -> new ObjectArrayList<>()).add(widget);
        widget.setTooltip((Function<PregenButton, Component>)this::permission);
        return widget;
    }
    
    /**
     * Takes the server's task and listening data. Task counts are only stored here and shown later
     * by renderMenu; the two cycle states get their values set, but updateText is called only on
     * the first reply after each init.
     */
    public void receiveData(int listeningState, boolean listening, int totalTasks, int runningTasks, int pausedTasks) {  
        this.listenState.setValue(listeningState);
        this.listening.setValue(listening);
        this.totalTasks = totalTasks;
        this.runningTasks = runningTasks;
        this.pausedTasks = pausedTasks;
        if (this.update) {
            this.update = false;
            this.listening.updateText();
            this.listenState.updateText();
        }
    }
    
    /**
     * Replaces the allowed set instead of merging, so an action the server drops is removed at
     * once.
     */
    public void receivePermissions(List<PregenAction> actions) {
        this.allowedActions.clear();
        this.allowedActions.addAll(actions);
    }
    
    /**
     * Sets active from the allowed set for every widget in the map. Because renderBack calls this
     * each frame, a permission reply takes effect on the next frame.
     */
    private void updatePermissions() {
        for(Map.Entry<PregenAction, List<AbstractWidget>> entry : this.permissions.entrySet()) {
            boolean result = this.allowedActions.contains(entry.getKey());
            for(AbstractWidget widget : entry.getValue()) {
                widget.active = result;
            }
        }
    }
    
    @Override
    public void renderBack(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        this.updatePermissions();
        renderBackground(graphics, mouseX, mouseY, partialTicks);

        int index = group.getActiveIndex();
        // Any tab index outside 0 to 2 is passed with sub-tab -1 instead of being used to index
        // menus.
        renderMenuBackground(graphics, index, index >= 0 && index < menus.length ? menus[index].getIndex() : -1);        
    }

    @Override
    public void renderFront(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        int index = group.getActiveIndex();
        renderMenu(graphics, index, index >= 0 && index < menus.length ? menus[index].getIndex() : -1);
    }
    
    /**
     * Picks the panel size from the tab and sub-tab. Tab 0 is 200 wide and 138 tall on sub-tab 1,
     * otherwise 122 tall. On tab 1, sub-tab 0 gives 170 by 152 and sub-tab 1 gives 180 by 92. Any
     * other tab index falls into the last branch: 205 wide on sub-tab 1, 225 on sub-tab 2 and 195
     * otherwise, and 155 tall on sub-tab 2, otherwise 108.
     */
    protected void renderMenuBackground(GuiGraphics graphics, int index, int subIndex) {
        if (index == 0) {
            drawColorRegion(graphics.pose(), 15, 55, 200, subIndex == 1 ? 138 : 122, -905311734);
        }
        else if (index == 1){
            drawColorRegion(graphics.pose(), 15, 55, subIndex == 1 ? 180 : 170, subIndex == 0 ? 152 : subIndex == 1 ? 92 : 140, -905311734);
        }else {
            drawColorRegion(graphics.pose(), 15, 55, subIndex == 1 ? 205 : subIndex == 2 ? 225 : 195, subIndex == 2 ? 155 : 108, -905311734);
        }        
    }

    /**
     * Draws the title and row labels for the selected sub-tab; row y values match the widgets
     * placed in the add methods. In each tab the final else also catches sub-tab -1 or any index
     * not matched above.
     */
    protected void renderMenu(GuiGraphics graphics, int index, int subIndex) {
        if (index == 0) { 
            if (subIndex == 0) {
                drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.menu.pregen_overlay"), 18, 58, Align.START, -1);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.enabled"), 18, 72, 160, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.poll_delay"), 18, 88, 114, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.more_settings"), 18, 104, 114, 12, Align.START, -1, 52323);
                }
            else if (subIndex == 1) {
                drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.menu.tracker_overlay"), 18, 58, Align.START, -1);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.enabled"), 18, 72, 160, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.poll_delay"), 18, 88, 114, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.detailed_dim"), 18, 104, 114, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.more_settings"), 18, 120, 114, 12, Align.START, -1, 52323);
            }
            else {
                drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.menu.misc_entry"), 18, 58, Align.START, -1);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.chat_state"), 18, 72, 114, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.listening"), 18, 88, 114, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.base_config"), 18, 104, 94, 12, Align.START, -1, 52323);
            }
        }
        else if (index == 1){
            if (subIndex == 0) {
                drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.menu.world_data"), 18, 58, Align.START, -1);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.entities"), 18, 72, 84, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.blocks"), 18, 88, 84, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.tiles"), 18, 104, 84, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.chunks"), 18, 120, 84, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.structures"), 18, 136, 84, 12, Align.START, -1, 52323);
            }
            else {
                drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.menu.misc_entry"), 18, 58, Align.START, -1);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.disk_viewer"), 18, 72, 94, 12, Align.START, -1, 52323);
            }
        }
        else {
            if (subIndex == 0) {
                drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.menu.task_generators"), 18, 58, Align.START, -1);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.generation_tasks"), 18, 72, 109, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.deletion_tasks"), 18, 88, 109, 12, Align.START, -1, 52323);
            }
            else if (subIndex == 1) {
                drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.menu.selectors"), 18, 58, Align.START, -1);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.task_list"), 18, 72, 109, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.retrogen_selector"), 18, 88, 109, 12, Align.START, -1, 52323);
            }
            else {
                drawUnalignedText(graphics, TextUtil.translate("gui.chunk_pregen.menu.actions"), 18, 58, Align.START, -1);
                // Counts come from the three stored totals. For example, with total 5, running 3
                // and paused 1, the rows read running 2, paused 1, active 3, queued 2 and stored
                // 5.
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.running_tasks", this.runningTasks - this.pausedTasks), 18, 72, 109, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.paused_tasks", this.pausedTasks), 18, 88, 109, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.active_tasks", this.runningTasks), 18, 104, 109, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.queued tasks", this.totalTasks - this.runningTasks), 18, 120, 109, 12, Align.START, -1, 52323);
                drawUnalignedScrollText(graphics, TextUtil.translate("gui.chunk_pregen.menu.stored_tasks", this.totalTasks), 18, 136, 109, 12, Align.START, -1, 52323);
            }
        }        
    }

    @Override
    public void onClose() {
        // Passes null to setScreen instead of returning to another screen.
        this.setScreen(null);
    }
    

    /**
     * Checkbox listener: stores the pregen overlay flag and saves the config straight away, so
     * each toggle is written as it happens.
     */
    private void togglePregen(boolean value) {
        PregenConfig config = PregenConfig.INSTANCE;
        config.pregenOverlay.enabled(value);
        config.save();
    }

    /**
     * Slider listener: writes the slider's current value as the pregen overlay poll rate and
     * saves.
     */
    private void setPregenPollRate(PregenSlider slider) {
        PregenConfig config = PregenConfig.INSTANCE;
        config.pregenOverlay.pollRate(slider.get());
        config.save();
    }

    private void openPregenConfig(Button button) {
        // Opens the local config location for this config handler under the path client,
        // pregen-overlay.
        CarbonConfig.openLocalConfigFolder(IModConfig.carbon("chunkpregen", PregenConfig.INSTANCE.getHandler()), new String[] {"client", "pregen-overlay"});
    }
    
    private void setListening(CycleButton<Boolean> state) {
        // Sends action 8 when the value is true and 9 when it is false.
        this.sendToServer(new CommandPacket.Action(8 + (state.getValue() ? 0 : 1)));
    }
    
    private void setChatListenState(CycleButton<Integer> state) {
        // Sends 5 plus the cycle value, so the values 0, 1 and 2 send actions 5, 6 and 7.
        this.sendToServer(new CommandPacket.Action(5 + state.getValue()));
    }
    
    private void openConfig(Button button) {
        // orElseThrow raises NoSuchElementException if no mod container with id chunkpregen is
        // loaded.
        ModConfigs config = new ModConfigs(ModList.get().getModContainerById("chunkpregen").orElseThrow());
        config.addConfig(PregenConfig.INSTANCE.getHandler());
        this.setScreen(new ConfigListScreen(this, config));
    }
    
    protected void openGenerationCreator(Button button) {
        this.setScreen(new GenCommandScreen(this));
    }

    private void openDeletionCreator(Button button) {
        this.setScreen(new DeleteCommandScreen(this));
    }
    
    private void openTaskList(Button button) {
        this.setScreen(new TaskScreen(this));
    }
    
    private void openRetrogen(Button button) {
        this.setScreen(new RetrogenScreen(this));
    }
    
    /**
     * The buttons below each send a fixed action id: 0 from pause, 1 from resume, 2 from stop, 3
     * from continue and 4 from remove. Ids 5 to 9 are used by the listening controls above.
     */
    private void pauseAll(Button button) {
        this.sendToServer(new CommandPacket.Action(0));
    }
    
    private void resumeAll(Button button) {
        this.sendToServer(new CommandPacket.Action(1));
    }
    
    private void stopAll(Button button) {
        this.sendToServer(new CommandPacket.Action(2));
    }
    
    private void continueAny(Button button) {
        this.sendToServer(new CommandPacket.Action(3));
    }
    
    private void removeAll(Button button) {
        this.sendToServer(new CommandPacket.Action(4));
    }
    
    private void toggleTracker(boolean value) {
        PregenConfig config = PregenConfig.INSTANCE;
        config.trackerOverlay.enabled(value);
        config.save();
    }
    
    private void setTrackerPollRate(PregenSlider slider) {
        PregenConfig config = PregenConfig.INSTANCE;
        config.trackerOverlay.pollRate(slider.get());
        config.save();
    }
    
    /**
     * Stores the dimension as its location string, the same form that loadSettings parses back
     * with ResourceLocation.parse.
     */
    private void setDetailedDimension(CycleButton<ResourceKey<Level>> state) {
        PregenConfig config = PregenConfig.INSTANCE;
        config.detailDimension.set(state.getValue().location().toString());
        config.save();
    }    
    
    private void openTrackerConfig(Button button) {
        CarbonConfig.openLocalConfigFolder(IModConfig.carbon("chunkpregen", PregenConfig.INSTANCE.getHandler()), new String[] {"client", "tracker-overlay"});
    }
    
    /**
     * The entity, block and tile viewers all open DimensionScreen and differ only in the number
     * they pass: 1, 3 and 0.
     */
    private void openEntityViewer(Button button) {
        this.setScreen(new DimensionScreen(1, this));
    }

    private void openBlockViewer(Button button) {
        this.setScreen(new DimensionScreen(3, this));
    }

    private void openTileViewer(Button button) {
        this.setScreen(new DimensionScreen(0, this));
    }
    
    private void openChunkViewer(Button button) {
        this.setScreen(new ChunkScreen(this));
    }
    
    private void openStructureViewer(Button button) {
        this.setScreen(new StructureScreen(this));
    }
    
    private void openDiskViewer(Button button) {
        this.setScreen(new DiskScreen(this));
    }
    
    /**
     * Enables only the tab at index and disables the others; an index outside 0 to 2 disables
     * every tab.
     */
    public void setMenu(int index) {
        for(int i = 0; i < this.menus.length; i++) {
            if(i == index) {
                this.menus[i].enable();
            } else {
                this.menus[i].disable();
            }            
        }
    }  
    
    /**
     * Tooltip source installed by permission: it returns null while the button is active, so only
     * inactive buttons show the permission text.
     */
    private Component permission(PregenButton button) {
        return button.active ? null : TextUtil.translate("gui.chunk_pregen.menu.tooltip.permission");
    }

    protected Component ticks(int value) {
        // Uses the plural key only above 1, so a value of 1 or less gets the singular key.
        return TextUtil.translate(value > 1 ? "gui.chunk_pregen.menu.ticks" : "gui.chunk_pregen.menu.tick", value);
    }

    private Component listening(boolean value) {
        return TextUtil.translate(value ? "gui.chunk_pregen.menu.yes" : "gui.chunk_pregen.menu.no");
    }
    
    private Component autoListenState(int index) {
        // Maps 0 to active, 2 to passive, and every other value, here 1, to ignoring.
        return TextUtil.translate(index == 0 ? "gui.chunk_pregen.menu.listen_state.active" : index == 2 ? "gui.chunk_pregen.menu.listen_state.passive" : "gui.chunk_pregen.menu.listen_state.ignoring");
    }
    
    /**
     * One tab's contents. menuItems holds the sub-tab activator buttons, and widgets holds one
     * list per activator in the same order, so the sub-tab group's active index also selects the
     * list to show.
     */
    public static class Menu {
        
        /**
         * Selecting a sub-tab button calls this Menu's own setMenu with that button's position.
         */
        PregenButtonGroup subMenus = new PregenButtonGroup(this::setMenu);
        List<AbstractWidget> menuItems = new ObjectArrayList<>();
        List<List<AbstractWidget>> widgets = new ObjectArrayList<>();
        
        /**
         * Adds the activator to both the group and menuItems, then appends an empty list at the
         * same position and returns it for the caller to fill.
         */
        public List<AbstractWidget> addMenu(PregenButton activator) {
            this.subMenus.addButton(activator);
            this.menuItems.add(activator);
            List<AbstractWidget> result = new ObjectArrayList<>();
            this.widgets.add(result);
            return result;
        }
        
        public void clear() {
            this.subMenus.clear();
            this.menuItems.clear();
            this.widgets.clear();
        }
        
        /**
         * Hides every sub-tab list by passing -1, which matches no position, and hides the
         * activator buttons as well.
         */
        public void disable() {
            this.setMenu(-1);
            for(AbstractWidget entry : menuItems) {
                entry.visible = false;
            }
        }
        
        public void enable() {
            // Shows the sub-tab the group already has active, so switching tabs returns to the
            // sub-tab last chosen on that tab.
            this.setMenu(this.subMenus.getActiveIndex());
            for(AbstractWidget entry : menuItems) {
                entry.visible = true;
            }
        } 
        
        /**
         * Shows the list at index and hides every other list; an index that matches no list hides
         * them all.
         */
        private void setMenu(int index) {
            int m = this.widgets.size();
            for(int i = 0; i < m; i++) {
                boolean visible = index == i;
                for(AbstractWidget widget : this.widgets.get(i)) {
                    widget.visible = visible;
                }
            }
        }
        
        public int getIndex() {
            return this.subMenus.getActiveIndex();
        }
    }
    
}
