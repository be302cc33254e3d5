package bps.core.module;

import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;

import java.util.List;

/**
 * A platform module. Every Module bean is collected by {@link bps.core.component.BPS}, which calls
 * {@link #onStart()} once the context is up and {@link #onClose()} on shutdown.
 */
public interface Module {

    String getId();

    String getVersion();

    List<Right> getRights();

    void onStart();

    void onClose();

    /**
     * The menu entries the user may see; may be null.
     */
    List<MenuItem> getMenu(User user);

    /**
     * The modules this one depends on; may be null.
     */
    List<Dependency> getDependencies();
}
