/*
 * Builds the document-management menu for one user from their rights. Any of the three module
 * rights yields a main header plus folder and wiki links. Admin or manager adds approval-request
 * and generic-report links. Admin alone adds a separate master-data header with category,
 * classification, tag, notification-template and settings links. Entries are appended in display
 * order, each header ahead of the entries whose fifth argument repeats its id.
 */
package bps.module.dms.component;

import bps.core.util.MenuItem;
import bps.module.admin.model.User;
import bps.module.dms.DmsModule;
import bps.module.dms.controller.ApprovalRequestController;
import bps.module.dms.controller.CategoryController;
import bps.module.dms.controller.ClassificationController;
import bps.module.dms.controller.FolderController;
import bps.module.dms.controller.GlobalSettingsController;
import bps.module.dms.controller.TagController;
import bps.module.dms.controller.WikiController;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MenuGenerator {

    public List<MenuItem> generate(User user) {
        List<MenuItem> result = new ArrayList<>();
        // A user holding none of the three rights falls through both blocks and gets an empty
        // list. A user with only DMS_USER gets three entries, a manager five, and an admin eleven.
        if (user.hasRight(DmsModule.DMS_ADMIN) || user.hasRight(DmsModule.DMS_MANAGER) ||
                user.hasRight(DmsModule.DMS_USER)) {
            // Header entry built with null for the link, patterns and fifth argument; the entries
            // that follow pass DmsModule.ID in that fifth position.
            result.add(new MenuItem(DmsModule.ID, "dms.menu.main", null, null, null, "fa fa-files-o"));
            // Lists the folder path both with and without the trailing slash; approval requests
            // use the same pair.
            result.add(new MenuItem(FolderController.getID(), "dms.menu." + FolderController.getID(), "dms/" + FolderController.getID() + "/",
                    new String[]{"dms/" + FolderController.getID() + "/", "dms/" + FolderController.getID()},
                    DmsModule.ID, "fa fa-folder-o"));
            result.add(new MenuItem(WikiController.getID(), "dms.menu." + WikiController.getID(), "dms/" + WikiController.getID(),
                    new String[]{"dms/" + WikiController.getID()},
                    DmsModule.ID, "fa fa-folder-o"));

            if (user.hasRight(DmsModule.DMS_ADMIN) || user.hasRight(DmsModule.DMS_MANAGER)) {
                result.add(new MenuItem(ApprovalRequestController.getID(), "dms.menu." + ApprovalRequestController.getID(), "dms/approval-requests/",
                        new String[]{"dms/approval-requests/", "dms/approval-requests"},
                        DmsModule.ID, "fa fa-file-o"));
                result.add(new MenuItem("dms.reports.generic", "dms.menu.reports.generic", "dms/report/generic/list",
                        new String[]{"dms/report/generic"},
                        DmsModule.ID, "fa fa-list-ol"));
            }
        }

        // Checked apart from the first block, so DMS_ADMIN alone is enough for the master-data
        // section. Its entries hang off their own header id dms.menu.master rather than
        // DmsModule.ID.
        if (user.hasRight(DmsModule.DMS_ADMIN)) {
            result.add(new MenuItem("dms.menu.master", "dms.menu.master", null, null, null, "fa fa-files-o"));
            result.add(new MenuItem(CategoryController.getID(), "dms.menu." + CategoryController.getID(), "dms/master/category/",
                    new String[]{"dms/master/category/"},
                    "dms.menu.master", "fa fa-list-alt"));
            result.add(new MenuItem(ClassificationController.getID(), "dms.menu." + ClassificationController.getID(), "dms/master/classification/",
                    new String[]{"dms/master/classification/"}, "dms.menu.master",
                    "fa fa-list-alt"));
            result.add(new MenuItem(TagController.getID(), "dms.menu." + TagController.getID(), "dms/master/tag/",
                    new String[]{"dms/master/tag/"}, "dms.menu.master", "fa fa-tags"));
            result.add(new MenuItem("dms.notification.notification-template", "dms.menu.notification.notification-templates", "dms/notification/notification-template/list",
                    new String[]{"dms/notification/"}, "dms.menu.master", "fa fa-exclamation-circle"));
            result.add(new MenuItem(GlobalSettingsController.getID(), "dms.menu." + GlobalSettingsController.getID(), "dms/settings/",
                    new String[]{"dms/settings/"}, "dms.menu.master", "fa fa-cog"));
        }
        return result;
    }

}
