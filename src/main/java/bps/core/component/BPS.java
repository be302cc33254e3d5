package bps.core.component;

import bps.core.module.Module;
import bps.core.module.TimerListener;
import bps.core.util.MenuItem;
import bps.module.admin.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * The platform: holds every {@link Module} bean, starts them once the context is up, closes them
 * on shutdown, runs the registered {@link TimerListener}s on each scheduler tick and builds the
 * menu of all modules for a user.
 */
@Component
public class BPS implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BPS.class);

    /**
     * Resolved on first use: the modules take BPS in their constructors.
     */
    private final ObjectProvider<List<Module>> moduleProvider;

    private volatile List<Module> modules;

    private final List<TimerListener> timerListeners = new CopyOnWriteArrayList<>();

    private final AtomicBoolean started = new AtomicBoolean();

    public BPS(ObjectProvider<List<Module>> moduleProvider) {
        this.moduleProvider = moduleProvider;
    }

    /**
     * Every Module bean (an empty list when there is none).
     */
    public List<Module> getModules() {
        List<Module> result = modules;
        if (result == null) {
            List<Module> found = moduleProvider.getIfAvailable();
            result = found == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(found));
            modules = result;
        }
        return result;
    }

    /**
     * Starts every module once, on the first refresh of the context.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (!started.compareAndSet(false, true)) {
            return;
        }
        for (Module module : getModules()) {
            LOGGER.info("Starting module {} {}", module.getId(), module.getVersion());
            module.onStart();
        }
    }

    @PreDestroy
    public void close() {
        if (!started.get()) {
            return;
        }
        List<Module> list = modules;
        if (list == null) {
            return;
        }
        for (Module module : list) {
            try {
                module.onClose();
            } catch (RuntimeException e) {
                LOGGER.error("Closing module {} failed", module.getId(), e);
            }
        }
    }

    public void addTimerListener(TimerListener listener) {
        if (listener != null && !timerListeners.contains(listener)) {
            timerListeners.add(listener);
        }
    }

    @Scheduled(fixedDelayString = "${bps.timer.delay:60000}")
    public void tick() {
        runTimers(System.currentTimeMillis());
    }

    /**
     * For each listener: when isTime(now), onTimer(now). A failing listener is logged and the next
     * one still runs.
     */
    public synchronized void runTimers(long now) {
        for (TimerListener listener : timerListeners) {
            try {
                if (listener.isTime(now)) {
                    LOGGER.debug("Running timer {}", listener.getListenerName());
                    listener.onTimer(now);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Timer {} failed", listener.getListenerName(), e);
            }
        }
    }

    /**
     * The menus of all modules for the user, in module order.
     */
    public List<MenuItem> getMenu(User user) {
        List<MenuItem> result = new ArrayList<>();
        for (Module module : getModules()) {
            List<MenuItem> items = module.getMenu(user);
            if (items != null) {
                result.addAll(items);
            }
        }
        return result;
    }
}
