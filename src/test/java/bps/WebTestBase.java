package bps;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.User;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

import org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors;

/**
 * The program as it is wired, on an in-memory database, with the seeded people, also served on a
 * random port so a test can have a page rendered. Every test class shares the one context, so tests
 * make their own data with unique names.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:bps;DB_CLOSE_DELAY=-1",
        "spring.mail.port=3025",
        "bps.timer.delay=86400000"})
@AutoConfigureMockMvc
public abstract class WebTestBase {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected CommonRepository repository;

    @Autowired
    private UserDetailsService userDetailsService;

    /** Signs the request in as one of the seeded people: admin, manager or user. */
    protected RequestPostProcessor as(String login) {
        return SecurityMockMvcRequestPostProcessors.user(userDetailsService.loadUserByUsername(login));
    }

    /** The stored seeded person. */
    protected User user(String login) {
        return repository.find(User.class, new Filter().where(Condition.equal("login", login)));
    }

    /** The rights list value the document form posts for a person: "0_userId_full name". */
    protected String right(String login) {
        User user = user(login);
        return "0_" + user.getId() + "_" + user.getFullName();
    }
}
