package bps.core.config;

import bps.core.component.BPS;
import bps.core.module.Module;
import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.Right;
import bps.module.admin.model.User;
import bps.module.dms.DmsModule;
import bps.module.org.model.Position;
import bps.module.org.model.UserPosition;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stand-in for the users and positions the platform's admin and org modules would hold.
 * Seeds the rights of every module and the people the module needs: admin, manager and user, each
 * with the password equal to the login, and two positions held by the manager and the user.
 * Runs on every start and adds only what is missing.
 */
@Component
public class SeedData implements CommandLineRunner {

    private final CommonRepository repository;

    private final BPS bps;

    public SeedData(CommonRepository repository, BPS bps) {
        this.repository = repository;
        this.bps = bps;
    }

    @Override
    @Transactional
    public void run(String... args) {
        for (Module module : bps.getModules()) {
            module.getRights().forEach(r -> right(r.getName()));
        }
        user("admin", "Anna", "Admin", DmsModule.DMS_ADMIN, DmsModule.DMS_MANAGER);
        User manager = user("manager", "Max", "Manager", DmsModule.DMS_MANAGER);
        User user = user("user", "Uwe", "User", DmsModule.DMS_USER);
        position("Head of department", manager);
        position("Clerk", user);
    }

    private Right right(String name) {
        Right right = repository.find(Right.class, new Filter().where(Condition.equal("name", name)));
        if (right == null) {
            right = new Right(name);
            repository.save(right);
        }
        return right;
    }

    private User user(String login, String firstName, String lastName, String... rights) {
        User user = repository.find(User.class, new Filter().where(Condition.equal("login", login)));
        if (user == null) {
            user = new User();
            user.setLogin(login);
            user.setPassword(login);
            user.setFirstName(firstName);
            user.setLastName(lastName);
            user.setAcronym(login.substring(0, 2).toUpperCase());
            user.setEmail(login + "@localhost");
            user.setLanguage("en");
            for (String name : rights) {
                user.getRights().add(right(name));
            }
            repository.save(user);
        }
        return user;
    }

    private void position(String title, User holder) {
        if (repository.find(Position.class, new Filter().where(Condition.equal("title", title))) == null) {
            Position position = new Position();
            position.setTitle(title);
            repository.save(position);
            UserPosition holding = new UserPosition();
            holding.setUser(holder);
            holding.setPosition(position);
            repository.save(holding);
        }
    }
}
