/*
 * Connects Spring Security to the stored User rows. Spring calls the user-details lookup during
 * form login, and the URL rules let only the sign-in page through without authentication. With
 * prePostEnabled, pre and post annotations on methods are checked against the authorities built
 * here.
 */
package bps.core.config;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.module.admin.model.User;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Stand-in for the platform's sign-in (the admin module is not part of this project): form login
 * against the User rows, plain-text passwords, authorities ROLE_ plus each right name.
 */
@Configuration
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    @Autowired
    private CommonRepository repository;

    @Bean
    @Override
    public UserDetailsService userDetailsService() {
        return login -> {
            // Only a user that is not deleted and has exactly this login matches; find returns the
            // first match or null.
            User user = repository.find(User.class, new Filter().where(Condition.equal("login", login),
                    Condition.equal("deleted", false)));
            if (user == null) {
                // Thrown for an unknown or deleted login, so the sign-in fails instead of yielding
                // a user.
                throw new UsernameNotFoundException(login);
            }
            // A right named X becomes the authority ROLE_X, which is the form that hasRole("X")
            // checks expect.
            return new org.springframework.security.core.userdetails.User(user.getLogin(), user.getPassword(),
                    user.getRights().stream().map(r -> new SimpleGrantedAuthority("ROLE_" + r.getName()))
                            .collect(Collectors.toList()));
        };
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // The first matching rule wins, so /login must be permitted before anyRequest; the true
        // flag sends every successful sign-in to / rather than to the page first requested.
        http.authorizeRequests()
                .antMatchers("/login").permitAll()
                .anyRequest().authenticated()
                .and().formLogin().loginPage("/login").defaultSuccessUrl("/", true).permitAll()
                .and().logout().permitAll()
                .and().csrf().disable();
    }
}
