/*
 * Plugs the document-management module into the host application. It reports a fixed id and
 * version, declares three rights, hands menu building for a user to MenuGenerator, and on start
 * registers the status timer listener with the application so the daily status job gets scheduled.
 * The application and listener arrive through the constructor, while the menu generator is
 * field-injected, so getMenu needs Spring injection to have completed.
 */
package bps.module.dms;

import bps.core.component.BPS;
import bps.core.module.Dependency;
import bps.core.module.Module;
import bps.core.util.MenuItem;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;
import bps.module.dms.component.MenuGenerator;
import bps.module.dms.component.scheduler.StatusTimerListener;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class DmsModule implements Module {

    /**
     * Also serves as the id of the top-level menu entry and as the key that the child menu entries
     * pass in their fifth argument.
     */
    public static final String ID = "dms";

    public static final String DMS_ADMIN = "DMS_ADMIN";

    public static final String DMS_USER = "DMS_USER";

    public static final String DMS_MANAGER = "DMS_MANAGER";

    @Autowired
    private MenuGenerator menuGenerator;

    private BPS bps;

    private StatusTimerListener statusTimerListener;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getVersion() {
        return "001.001";
    }

    public DmsModule(BPS application, StatusTimerListener bpsStatusTimerListener) {
        bps = application;
        statusTimerListener = bpsStatusTimerListener;
    }

    @Override
    public List<Right> getRights() {
        List<Right> rights = new ArrayList<>();
        rights.add(new Right(DMS_ADMIN));
        rights.add(new Right(DMS_MANAGER));
        rights.add(new Right(DMS_USER));
        return rights;
    }

    @Override
    public void onStart() {
        bps.addTimerListener(statusTimerListener);
    }

    @Override
    public void onClose() {

    }

    @Override
    public List<MenuItem> getMenu(User user) {
        return menuGenerator.generate(user);
    }

    @Override
    public List<Dependency> getDependencies() {
        return null;
    }

}
