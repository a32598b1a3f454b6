package velrifen.common.base;

import java.util.UUID;

import net.neoforged.bus.api.Event;

/**
 * Events posted on the game bus when stored or running tasks are stopped or removed.
 */
public abstract class PregenTaskEvent extends Event {

    /**
     * One running task was stopped; it stays stored and can be continued.
     */
    public static class Stopped extends PregenTaskEvent {
        UUID taskId;

        public Stopped(UUID taskId) {
            this.taskId = taskId;
        }

        public UUID getTaskId() {
            return this.taskId;
        }
    }

    /**
     * Every running task was stopped.
     */
    public static class StoppedAll extends PregenTaskEvent {
    }

    /**
     * Every stored task of one storage was removed.
     */
    public static class Cleared extends PregenTaskEvent {
    }

    /**
     * One stored task was removed, because it finished or was deleted.
     */
    public static class Removed extends PregenTaskEvent {
        IBaseTask<?> task;

        public Removed(IBaseTask<?> task) {
            this.task = task;
        }

        public IBaseTask<?> getTask() {
            return this.task;
        }
    }
}
